package sba.common.dao.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import sba.common.logging.LoggerUtil;

/**
 * JDBC helpers; all null-safe, failures are logged, not thrown.
 */
public final class JdbcUtil {
  
  private static final Logger sm_logger = LoggerUtil.getLogger(JdbcUtil.class);
  
  /**
   * Closes the result set and its statement.
   */
  public static void close(ResultSet rs) {
    if (rs != null) {
      Statement stmt = null;
      try {
        stmt = rs.getStatement();
        rs.close();
      } catch (SQLException exc) {
        sm_logger.log(Level.WARNING, "Cannot close ResultSet", exc);
      }
      close(stmt);
    }
  }
  
  public static void close(Statement stmt) {
    if (stmt != null)
      try {
        stmt.close();
      } catch (SQLException exc) {
        sm_logger.log(Level.WARNING, "Cannot close Statement", exc);
      }
  }
  
  /**
   * Logs and clears the connection's warnings.
   */
  public static void checkWarnings(Connection conn) {
    if (conn != null)
      try {
        log(conn.getWarnings());
        conn.clearWarnings();
      } catch (SQLException exc) {
        sm_logger.log(Level.FINE, "Cannot check Connection warnings", exc);
      }
  }
  
  /**
   * Logs and clears the statement's warnings.
   */
  public static void checkWarnings(Statement stmt) {
    if (stmt != null)
      try {
        log(stmt.getWarnings());
        stmt.clearWarnings();
      } catch (SQLException exc) {
        sm_logger.log(Level.FINE, "Cannot check Statement warnings", exc);
      }
  }
  
  /**
   * Gives the driver a fetch size hint; a driver that refuses it is only logged.
   */
  public static void setFetchSize(ResultSet rs, int fetchSize) {
    try {
      rs.setFetchSize(fetchSize);
    } catch (SQLException exc) {
      sm_logger.log(Level.FINE, "Cannot set fetch size", exc);
    }
  }
  
  private static void log(SQLWarning warning) {
    for (; warning != null; warning = warning.getNextWarning())
      sm_logger.warning(warning.toString());
  }
  
  private JdbcUtil() {
  }
}
