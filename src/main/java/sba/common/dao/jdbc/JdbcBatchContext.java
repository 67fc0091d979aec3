package sba.common.dao.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import sba.common.dao.BatchContext;
import sba.common.dao.DaoException;
import sba.common.resource.JdbcConnectionRef;

/**
 * Batches consecutive executions of the same SQL on the same connection into one JDBC batch.
 * The pending batch executes when it reaches its size, when another SQL or connection comes,
 * and on {@link #executeBatch()}.
 */
public final class JdbcBatchContext implements BatchContext {
  
  private JdbcConnectionRef m_connRef;
  private String m_sql;
  private PreparedStatement m_stmt;
  /** The UpdateCountHandler (or null) of each pending statement. */
  private final List m_handlers = new ArrayList();
  
  /**
   * Executes the pending statements, handing each update count to its handler.
   */
  public void executeBatch() throws DaoException {
    if (m_stmt == null)
      return;
    try {
      int[] counts = m_stmt.executeBatch();
      for (int i = 0; i < counts.length; i++) {
        UpdateCountHandler handler = (UpdateCountHandler) m_handlers.get(i);
        if (handler != null)
          handler.handle(counts[i]);
      }
    } catch (SQLException exc) {
      throw DatabaseAdapter.getInstance(m_connRef.get()).newDaoException(exc);
    } finally {
      JdbcUtil.close(m_stmt);
      m_stmt = null;
      m_sql = null;
      m_connRef = null;
      m_handlers.clear();
    }
  }
  
  /**
   * Adds the statement to the pending batch.
   * @param handler receives the statement's update count, possibly null
   */
  void addBatch(JdbcConnectionRef connRef, String sql, Object[] params,
      UpdateCountHandler handler, int batchSize) throws DaoException {
    if (m_stmt != null && (connRef != m_connRef || !sql.equals(m_sql)))
      executeBatch();
    if (m_stmt == null) {
      m_stmt = StatementProcessor.prepare(connRef, sql);
      m_connRef = connRef;
      m_sql = sql;
    }
    StatementProcessor.setParameters(m_stmt, params, sql);
    try {
      m_stmt.addBatch();
    } catch (SQLException exc) {
      throw DatabaseAdapter.getInstance(connRef.get()).newDaoException(exc);
    }
    m_handlers.add(handler);
    if (m_handlers.size() >= batchSize)
      executeBatch();
  }
}
