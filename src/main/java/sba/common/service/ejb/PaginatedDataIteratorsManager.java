package sba.common.service.ejb;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import sba.common.dao.DaoException;
import sba.common.dao.DataIterator;
import sba.common.dao.query.PageWriter;
import sba.common.dao.query.PageWriterCapable;
import sba.common.service.DataIteratorsManager;
import sba.common.util.StringUtil;

/**
 * Data iterators manager of a remote service bean. Each registered iterator is
 * replaced by a {@link PaginatedDataIterator} carrying its first page; a stateful
 * bean keeps the open iterator and hands out its later pages by id, while a stateless
 * one sends the whole result in the first page and keeps nothing.
 */
public final class PaginatedDataIteratorsManager implements DataIteratorsManager, Serializable {
    public PaginatedDataIteratorsManager(Boolean stateful) {
        m_stateful = stateful.booleanValue();
    }

    public DataIterator register(DataIterator dataIterator) throws DaoException {
        Entry entry = new Entry(dataIterator);
        DataIteratorPage page = null;
        try {
            page = entry.readPage(!m_stateful);
        } finally {
            if (page == null)
                entry.close();
        }
        int id = ++m_lastId;
        if (!page.isLastPage())
            m_entries.put(Integer.valueOf(id), entry);
        return new PaginatedDataIterator(id, page);
    }

    /**
     * Returns the next page of an iterator; the iterator is dropped after its last
     * page or a failure.
     */
    public Object getNextPage(int iteratorId) throws DaoException {
        Entry entry = (Entry)m_entries.get(Integer.valueOf(iteratorId));
        if (entry == null)
            throw new DaoException(StringUtil.concat("No open data iterator: ", Integer.toString(iteratorId)));
        DataIteratorPage page = null;
        try {
            page = entry.nextPage();
        } finally {
            if (page == null || page.isLastPage())
                close(iteratorId);
        }
        return page;
    }

    /**
     * Closes an iterator before its last page; an unknown id is ignored.
     */
    public void close(int iteratorId) {
        Entry entry = (Entry)m_entries.remove(Integer.valueOf(iteratorId));
        if (entry != null)
            entry.close();
    }

    /**
     * Closes every iterator, even when one fails; the first failure is rethrown.
     */
    public void close() {
        RuntimeException failure = null;
        for (Iterator it = m_entries.values().iterator(); it.hasNext();) {
            try {
                ((Entry)it.next()).close();
            } catch (RuntimeException exc) {
                if (failure == null)
                    failure = exc;
            }
        }
        m_entries.clear();
        if (failure != null)
            throw failure;
    }

    public int size() {
        return m_entries.size();
    }

    /** Rows of a page of objects. */
    private static final int PAGE_ROWS = 100;
    /** A byte page ends with the row that reaches this size. */
    private static final int PAGE_BYTES = 8192;

    private final boolean m_stateful;
    private int m_lastId;
    /** Open iterators: Integer id -> Entry. */
    private final Map m_entries = new HashMap();

    /**
     * An open server-side iterator, or, once serialized, the pages it still had.
     */
    private static final class Entry implements Serializable {
        Entry(DataIterator iterator) {
            m_iterator = iterator;
            if (iterator instanceof PageWriterCapable &&
                ((PageWriterCapable)iterator).isPageWriterCapable()) {
                m_writer = new PageWriter();
                ((PageWriterCapable)iterator).setPageWriter(m_writer);
            }
        }

        DataIteratorPage nextPage() throws DaoException {
            return m_pending.isEmpty() ? readPage(false) : (DataIteratorPage)m_pending.removeFirst();
        }

        /**
         * Reads a page (all the rows when whole) and closes the iterator at its end.
         */
        DataIteratorPage readPage(boolean whole) throws DaoException {
            List rows = m_writer == null ? new ArrayList() : null;
            int count = 0;
            boolean last;
            while (!(last = !m_iterator.hasNext()) &&
                   (whole || (rows == null ? m_writer.size() < PAGE_BYTES : count < PAGE_ROWS))) {
                // with a page writer the mapper writes the row and next() returns null
                Object row = m_iterator.next();
                if (rows != null)
                    rows.add(row);
                count++;
            }
            DataIteratorPage page;
            if (rows == null) {
                page = new DataIteratorPage(null, m_writer.toByteArray(), count, last);
                m_writer.reset();
            } else
                page = new DataIteratorPage(rows.toArray(), null, count, last);
            if (last)
                close();
            return page;
        }

        void close() {
            DataIterator iterator = m_iterator;
            m_iterator = null;
            if (iterator != null)
                iterator.close();
        }

        /**
         * The open iterator cannot be serialized: its rows are read into pending pages
         * first, so that they are still handed out, in order, after activation.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            try {
                while (m_iterator != null)
                    m_pending.add(readPage(false));
            } catch (DaoException exc) {
                throw new IOException(exc);
            }
            out.defaultWriteObject();
        }

        private transient DataIterator m_iterator;
        private transient PageWriter m_writer;
        private final LinkedList m_pending = new LinkedList();
    }
}
