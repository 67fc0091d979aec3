package sba.common.service.ejb;

import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.util.NoSuchElementException;

import sba.common.dao.DaoException;
import sba.common.dao.DataIterator;
import sba.common.dao.query.PageReader;
import sba.common.dao.query.PageReaderCapable;
import sba.common.exc.SystemException;

/**
 * Client side of a data iterator returned by a remote service bean. It arrives
 * with its first page and fetches the later ones from the bean. Rows of a byte page
 * are read by the page reader, with this iterator as the input over the page bytes.
 */
public final class PaginatedDataIterator extends ElementsReader
    implements DataIterator, PageReaderCapable, Serializable {

    PaginatedDataIterator(int iteratorId, DataIteratorPage firstPage) {
        m_iteratorId = iteratorId;
        m_firstPage = firstPage;
    }

    /**
     * Connects this iterator to the bean that returned it.
     * @param standalone false when it belongs to a QueryResult, which sets its
     * page reader
     */
    public void setEjbRemote(EjbRemote ejbRemote, boolean standalone) {
        init(m_iteratorId, m_firstPage, ejbRemote);
        m_firstPage = null;
        m_standalone = standalone;
        try {
            // hands back the first page, without a remote call
            nextPage();
        } catch (DaoException exc) {
            throw new SystemException(exc);
        }
    }

    public void setPageReader(PageReader pageReader) {
        m_pageReader = pageReader;
    }

    public boolean hasNext() throws DaoException {
        while (m_rowsLeft == 0) {
            if (m_page == null || m_page.isLastPage())
                return false;
            nextPage();
        }
        return true;
    }

    public Object next() throws DaoException {
        if (!hasNext())
            throw new NoSuchElementException();
        m_rowsLeft--;
        if (m_page.m_bytes == null)
            return m_page.m_rows[m_page.m_rowCount - m_rowsLeft - 1];
        if (m_pageReader == null)
            throw new IllegalStateException(m_standalone ? "Byte pages need a page reader" :
                                            "Page reader not set yet");
        try {
            return m_pageReader.read(this);
        } catch (IOException exc) {
            throw new DaoException(exc);
        }
    }

    /**
     * Returns the rows left in the current page.
     */
    public int availableNext() {
        return m_rowsLeft;
    }

    /**
     * Closes the server-side iterator, unless its last page was received.
     */
    public void close() {
        if (m_page != null)
            super.close();
        m_page = null;
        m_rowsLeft = 0;
    }

    /**
     * Reads the next byte of the current page.
     */
    public byte readByte() throws IOException {
        if (m_byteIndex == m_page.m_bytes.length)
            throw new EOFException();
        return m_page.m_bytes[m_byteIndex++];
    }

    private void nextPage() throws DaoException {
        m_page = getNextPage();
        m_rowsLeft = m_page.m_rowCount;
        m_byteIndex = 0;
    }

    private final int m_iteratorId;
    /** Set on the server, handed to the reader by setEjbRemote. */
    private DataIteratorPage m_firstPage;
    private transient boolean m_standalone;
    private transient PageReader m_pageReader;
    private transient DataIteratorPage m_page;
    private transient int m_rowsLeft;
    private transient int m_byteIndex;
}
