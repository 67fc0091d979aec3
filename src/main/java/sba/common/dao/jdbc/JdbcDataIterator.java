package sba.common.dao.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import sba.common.dao.DaoException;
import sba.common.dao.DataIterator;
import sba.common.dao.query.PageWriter;
import sba.common.dao.query.PageWriterCapable;
import sba.common.logging.LoggerUtil;
import sba.common.resource.JdbcConnectionRef;

/**
 * Iterates over the rows of a query, each mapped by a RowMapper. It reads over a connection of
 * its own, so it outlives the service call; it closes itself after the last row.
 */
public final class JdbcDataIterator implements DataIterator, PageWriterCapable {
  
  private static final Logger sm_logger = LoggerUtil.getLogger(JdbcDataIterator.class);
  
  private final RowMapper m_mapper;
  private ResultSet m_rs;
  private Connection m_conn;
  /** Whether a row is read ahead and not yet returned. */
  private boolean m_readAhead;
  
  /**
   * Runs the query.
   * @param fetchSize rows fetched at once, 0 for the default
   * @param maxRows row limit, 0 for none
   */
  public JdbcDataIterator(JdbcConnectionRef connRef, String sql, Object[] params,
      RowMapper mapper, int fetchSize, int maxRows) throws DaoException {
    if (connRef == null || sql == null || mapper == null)
      throw new IllegalArgumentException();
    m_mapper = mapper;
    m_rs = StatementProcessor.getResultSet(connRef, this, sql, params, fetchSize, maxRows);
    try {
      m_conn = m_rs.getStatement().getConnection();
    } catch (SQLException exc) {
      close();
      throw new DaoException(exc);
    }
  }
  
  public boolean hasNext() throws DaoException {
    if (!m_readAhead && m_rs != null) {
      try {
        m_readAhead = m_rs.next();
      } catch (SQLException exc) {
        throw fail(exc);
      }
      if (!m_readAhead)
        close();
    }
    return m_readAhead;
  }
  
  /**
   * Returns the mapped row (null when the mapper wrote it into a page writer instead).
   */
  public Object next() throws DaoException {
    if (!hasNext())
      throw new NoSuchElementException();
    m_readAhead = false;
    try {
      return m_mapper.map(m_rs);
    } catch (SQLException exc) {
      throw fail(exc);
    }
  }
  
  public int availableNext() {
    return m_readAhead ? 1 : 0;
  }
  
  /**
   * Closes the result set, its statement and the connection.
   */
  public void close() {
    m_readAhead = false;
    JdbcUtil.close(m_rs);
    m_rs = null;
    if (m_conn != null)
      try {
        m_conn.close();
      } catch (SQLException exc) {
        sm_logger.log(Level.WARNING, "Cannot close JDBC connection", exc);
      } finally {
        m_conn = null;
      }
  }
  
  public boolean isPageWriterCapable() {
    return m_mapper instanceof PageWriterCapable &&
        ((PageWriterCapable) m_mapper).isPageWriterCapable();
  }
  
  /**
   * Hands the page writer to the mapper, which writes the rows into it from now on.
   */
  public void setPageWriter(PageWriter pageWriter) {
    if (!isPageWriterCapable())
      throw new IllegalStateException();
    ((PageWriterCapable) m_mapper).setPageWriter(pageWriter);
  }
  
  /** Closes the iterator after a failure and returns the exception to throw. */
  private DaoException fail(SQLException exc) {
    DaoException daoExc = DatabaseAdapter.getInstance(m_conn).newDaoException(exc);
    close();
    return daoExc;
  }
}
