package sba.common.resource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.transaction.Status;

import sba.common.dao.DaoException;
import sba.common.dao.DataIterator;

/**
 * A JDBC connection of a {@link ServiceContext}, got from java.sql.DriverManager.
 */
public final class JdbcConnectionRef {
  
  private final ServiceContext m_context;
  private final String m_url;
  private final String m_user;
  private final String m_password;
  /** The context's connection, null until the first get() and after close(). */
  Connection m_conn;
  
  /**
   * Returns the context's connection, opened on the first call; while the context's transaction
   * is active it is opened with auto-commit off.
   */
  public Connection get() throws DaoException {
    if (m_conn == null) {
      Connection conn = open();
      try {
        if (m_context.getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION)
          conn.setAutoCommit(false);
      } catch (SQLException exc) {
        try {
          conn.close();
        } catch (SQLException closeExc) {
          exc.setNextException(closeExc);
        }
        throw new DaoException(exc);
      }
      m_conn = conn;
    }
    return m_conn;
  }
  
  /**
   * Returns a new connection for that iterator, out of the context and its transaction: it
   * outlives the service call, and the iterator closes it.
   */
  public Connection _get(DataIterator owner) throws DaoException {
    if (owner == null)
      throw new IllegalArgumentException();
    return open();
  }
  
  JdbcConnectionRef(ServiceContext context, String url, String user, String password) {
    m_context = context;
    m_url = url;
    m_user = user;
    m_password = password;
  }
  
  /** Closes the context's connection, if open. */
  void close() throws SQLException {
    Connection conn = m_conn;
    m_conn = null;
    if (conn != null)
      conn.close();
  }
  
  private Connection open() throws DaoException {
    try {
      return DriverManager.getConnection(m_url, m_user, m_password);
    } catch (SQLException exc) {
      throw new DaoException(exc);
    }
  }
}
