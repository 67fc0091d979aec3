package sba.common.service.ejb;

import java.io.Serializable;

/**
 * A page of a paginated data iterator: either its rows as objects, or the bytes
 * a page writer wrote for them, with their row count.
 */
public final class DataIteratorPage implements Serializable {
    /**
     * @param rows the rows, or null for a byte page
     * @param bytes the page bytes, or null for a page of rows
     */
    DataIteratorPage(Object[] rows, byte[] bytes, int rowCount, boolean lastPage) {
        m_rows = rows;
        m_bytes = bytes;
        m_rowCount = rowCount;
        m_lastPage = lastPage;
    }

    /**
     * Tells whether no page follows this one.
     */
    public boolean isLastPage() {
        return m_lastPage;
    }

    final Object[] m_rows;
    final byte[] m_bytes;
    final int m_rowCount;
    private final boolean m_lastPage;
}
