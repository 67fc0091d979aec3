package sba.common.dao.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import sba.common.dao.DaoException;
import sba.common.util.StringUtil;

/**
 * Turns database errors into DaoExceptions. One generic adapter serves every database.
 */
public final class DatabaseAdapter {
  
  private static final DatabaseAdapter sm_instance = new DatabaseAdapter();
  
  /**
   * Returns the adapter for the database of that connection.
   */
  public static DatabaseAdapter getInstance(Connection conn) {
    return sm_instance;
  }
  
  /**
   * Returns a DaoException whose message holds the SQL state and error code, caused by exc.
   */
  public DaoException newDaoException(SQLException exc) {
    String msg = StringUtil.concat(exc.getMessage(), " [SQLState=", exc.getSQLState(),
        ", ErrorCode=", Integer.toString(exc.getErrorCode()), "]");
    return (DaoException) new DaoException(msg).initCause(exc);
  }
  
  private DatabaseAdapter() {
  }
}
