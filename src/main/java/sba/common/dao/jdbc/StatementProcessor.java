/*
 * Static helpers that run SQL through JDBC for the DAO layer: queries returned as an iterator, as
 * one unique row or as an existence test, and updates or stored-procedure calls run at once or
 * queued in a batch context. Each entry point replaces a null connection reference with the one
 * from ServiceContext. prepare then picks a callable statement for SQL starting with '{',
 * setParameters binds the argument array (converting dates, times and numbers and registering out
 * parameters), and after an update setOutParameters copies returned values back into those
 * parameter objects. SQLExceptions are rethrown as DaoException.
 */
package sba.common.dao.jdbc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import sba.common.dao.BatchContext;
import sba.common.dao.DaoException;
import sba.common.dao.DataIterator;
import sba.common.exc.SystemException;
import sba.common.logging.LoggerUtil;
import sba.common.resource.JdbcConnectionRef;
import sba.common.resource.ResourceException;
import sba.common.resource.ServiceContext;
import sba.common.util.DateUtil;
import sba.common.util.PlainJavaObjectConvertible;
import sba.common.util.StringUtil;

public final class StatementProcessor {
  
  /**
   * Used as the fetch size when a caller gives 0 or less, and as the batch size when a batch
   * context is given a size below 2.
   */
  static final int DEFAULT_PACKET_SIZE = 200;
  private static final Logger sm_logger = LoggerUtil.getLogger(StatementProcessor.class);
  
  public static DataIterator select(JdbcConnectionRef connRef, String sql, Object[] params,
      RowMapper mapper) throws DaoException {
    return select(connRef, sql, params, mapper, 0, 0, false);
  }
  
  public static DataIterator select(JdbcConnectionRef connRef, String sql, Object[] params,
      RowMapper mapper, boolean listIterator) throws DaoException {
    return select(connRef, sql, params, mapper, 0, 0, listIterator);
  }
  
  public static DataIterator select(JdbcConnectionRef connRef, String sql, Object[] params,
      RowMapper mapper, int fetchSize) throws DaoException {
    return select(connRef, sql, params, mapper, fetchSize, 0, false);
  }
  
  public static DataIterator select(JdbcConnectionRef connRef, String sql, Object[] params,
      RowMapper mapper, int fetchSize, boolean listIterator) throws DaoException {
    return select(connRef, sql, params, mapper, fetchSize, 0, listIterator);
  }
  
  /**
   * All the overloads above end here, passing 0 for fetch size and max rows; a true listIterator
   * always throws. The iterator gets the SQL and parameters and runs the query itself.
   */
  public static DataIterator select(JdbcConnectionRef connRef, String sql, Object[] params,
      RowMapper mapper, int fetchSize, int maxRows, boolean listIterator) throws DaoException {
    if (listIterator)
      throw new SystemException("Not implemented");
    return new JdbcDataIterator(getConnRef(connRef), sql, params, mapper, fetchSize, maxRows);
  }
  
  public static Object selectUnique(JdbcConnectionRef connRef, String sql, Object[] params,
      RowMapper mapper) throws DaoException, UnexpectedRowCountException {
    if (sql == null || mapper == null)
      throw new IllegalArgumentException();
    connRef = getConnRef(connRef);
    ResultSet rs = null;
    try {
      // Max rows and fetch size of 2 are enough to tell one row from several without reading
      // further: zero rows returns null, and a second row throws UnexpectedRowCountException.
      rs = getResultSet(connRef, null, sql, params, 2, 2);
      if (!rs.next())
        return null;
      Object result = mapper.map(rs);
      if (rs.next())
        throw new UnexpectedRowCountException("Non unique record");
      return result;
    } catch (SQLException exc) {
      throw new DaoException(exc);
    } finally {
      JdbcUtil.close(rs);
    }
  }
  
  public static boolean exists(JdbcConnectionRef connRef, String sql, Object[] params)
      throws DaoException {
    if (sql == null)
      throw new IllegalArgumentException();
    connRef = getConnRef(connRef);
    ResultSet rs = null;
    try {
      // Max rows of 1, since only whether a first row exists matters.
      rs = getResultSet(connRef, null, sql, params, 1, 1);
      return rs.next();
    } catch (SQLException exc) {
      throw new DaoException(exc);
    } finally {
      JdbcUtil.close(rs);
    }
  }
  
  public static void execute(JdbcConnectionRef connRef, String sql, Object[] params,
      UpdateCountHandler handler) throws DaoException {
    if (sql == null)
      throw new IllegalArgumentException();
    connRef = getConnRef(connRef);
    PreparedStatement stmt = null;
    try {
      stmt = prepare(connRef, sql);
      // setParameters reports whether any OutParameter was registered, so values are read back
      // only for calls that have them.
      boolean outParameters = setParameters(stmt, params, sql);
      int count = stmt.executeUpdate();
      if (outParameters)
        setOutParameters(stmt, params);
      if (handler != null)
        handler.handle(count);
    } catch (SQLException exc) {
      // Unlike the other methods, errors here are translated through the DatabaseAdapter for this
      // connection.
      throw DatabaseAdapter.getInstance(connRef.get()).newDaoException(exc);
    } finally {
      JdbcUtil.close(stmt);
    }
  }
  
  public static void execute(JdbcConnectionRef connRef, String sql, Object[] params,
      UpdateCountHandler handler, BatchContext batchCtx, int batchSize) throws DaoException {
    if (sql == null)
      throw new IllegalArgumentException();
    connRef = getConnRef(connRef);
    JdbcBatchContext jdbcBatchCtx = null;
    // Batching happens only for a JdbcBatchContext; any other or null context runs the statement
    // at once. A batch size of 0 or 1 becomes 200.
    if (batchCtx instanceof JdbcBatchContext) {
      jdbcBatchCtx = (JdbcBatchContext) batchCtx;
      if (batchSize < 2)
        batchSize = DEFAULT_PACKET_SIZE;
    }
    if (jdbcBatchCtx == null)
      execute(connRef, sql, params, handler);
    else
      jdbcBatchCtx.addBatch(connRef, sql, params, handler, batchSize);
  }
  
  public static BatchContext getBatchContext() {
    return new JdbcBatchContext();
  }
  
  static PreparedStatement prepare(JdbcConnectionRef connRef, String sql) throws DaoException {
    return prepare(connRef.get(), sql);
  }
  
  /**
   * SQL starting with '{' uses JDBC call escape syntax, e.g. "{call p(?)}", and needs prepareCall;
   * all other SQL is prepared normally. Both are forward-only and read-only. Warnings are checked
   * in finally, so they are examined even when preparing fails.
   */
  static PreparedStatement prepare(Connection conn, String sql) throws DaoException {
    if (sql == null || sql.length() < 1)
      throw new IllegalArgumentException(sql);
    try {
      if (sql.charAt(0) == '{')
        return conn.prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY,
            ResultSet.CONCUR_READ_ONLY);
      return conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
          ResultSet.CONCUR_READ_ONLY);
    } catch (SQLException exc) {
      throw new DaoException(exc);
    } finally {
      JdbcUtil.checkWarnings(conn);
    }
  }
  
  /**
   * Array position i binds to placeholder i+1. A null element throws IllegalArgumentException, so
   * SQL nulls must be passed as NullArgument. Returns whether any out parameter was registered.
   * The SQL and parameters are logged at FINER.
   */
  static boolean setParameters(PreparedStatement stmt, Object[] params, String sql)
      throws DaoException, IllegalArgumentException {
    if (sm_logger.isLoggable(Level.FINER)) {
      String msg = StringUtil.concat("SQL: ", StringUtil.squeeze(sql), "; Parameters: ",
          StringUtil.toString(params));
      sm_logger.finer(msg);
    }
    try {
      if (params == null)
        return false;
      boolean outParametersFlag = false;
      CallableStatement callStmt = null;
      Object value = null;
      for (int i = 0, j = 1; i < params.length; i++, j++) {
        value = params[i];
        if (value != null) {
          // An OutParameter requires a CallableStatement. A negative scale registers the type
          // without a scale. A plain out parameter binds nothing and moves to the next
          // placeholder, while an in-out one binds its current value, or setNull with its JDBC
          // type when that value is null.
          if (value instanceof OutParameter) {
            if (!outParametersFlag) {
              if (!(stmt instanceof CallableStatement))
                throw new IllegalArgumentException();
              outParametersFlag = true;
              callStmt = (CallableStatement) stmt;
            }
            OutParameter param = (OutParameter) value;
            if (param.getScale() < 0)
              callStmt.registerOutParameter(j, param.getJdbcType());
            else
              callStmt.registerOutParameter(j, param.getJdbcType(), param.getScale());
            if (value instanceof InOutParameter) {
              value = param.getValue();
              if (value == null) {
                stmt.setNull(j, param.getJdbcType());
                continue;
              }
            } else
              continue;
          }
          
          // Real value
          if (value instanceof PlainJavaObjectConvertible) {
            // Converted before the type checks below, so the converted value is bound by the same
            // rules as any plain value.
            value = ((PlainJavaObjectConvertible) value).toPlainJavaObject();
          }
          
          if (value instanceof NullArgument)
            stmt.setNull(j, ((NullArgument) value).getJdbcType());
          else if (value instanceof Calendar)
            stmt.setTimestamp(j, DateUtil.toTimestamp((Calendar) value));
          else if (value.getClass() == Date.class)
            stmt.setTimestamp(j, DateUtil.toTimestamp((Date) value));
          else if (value instanceof Time) {
            Time time = (Time) value;
            long millis = time.getTime();
            // A Time outside DateUtil's valid range has its date reset to 1970-01-01, keeping the
            // calendar's hour, minute and second. The caller's Time object is changed in place by
            // setTime.
            if (millis < DateUtil.MIN_VALID_TIME || millis > DateUtil.MAX_VALID_TIME) {
              // Move the time of day onto 1970-01-01
              Calendar cal = DateUtil.newEpochCalendar();
              cal.setTimeInMillis(millis);
              cal.set(Calendar.YEAR, 1970);
              cal.set(Calendar.MONTH, Calendar.JANUARY);
              cal.set(Calendar.DAY_OF_MONTH, 1);
              time.setTime(cal.getTimeInMillis()); // Recalculate epoch value
            }
            stmt.setTime(j, time);
          } else if (value instanceof Number) {
            // Byte and Short use their typed setters and BigInteger is bound as a BigDecimal;
            // other Number types go to setObject.
            if (value instanceof Byte)
              stmt.setByte(j, (Byte) value);
            else if (value instanceof Short)
              stmt.setShort(j, (Short) value);
            else if (value instanceof BigInteger)
              stmt.setBigDecimal(j,
                  new BigDecimal((BigInteger) value));
            else
              stmt.setObject(j, value);
          } else
            stmt.setObject(j, value);
        } else
          throw new IllegalArgumentException(
              StringUtil.concat("params[", Integer.toString(i), "]: null"));
      }
      return outParametersFlag;
    } catch (SQLException exc) {
      throw new DaoException(exc);
    }
  }
  
  /**
   * Reads each OutParameter back from position i+1, matching the numbering used in setParameters;
   * non-callable statements and null params are skipped.
   */
  static void setOutParameters(PreparedStatement stmt, Object[] params) throws DaoException {
    if (params != null && stmt instanceof CallableStatement) {
      CallableStatement callStmt = (CallableStatement) stmt;
      try {
        OutParameter param = null;
        for (int i = 0; i < params.length; i++) {
          if (params[i] instanceof OutParameter) {
            param = (OutParameter) params[i];
            param.setValue(callStmt.getObject(i + 1));
          }
        }
      } catch (SQLException exc) {
        throw new DaoException(exc);
      }
    }
  }
  
  /**
   * A query run for an iterator takes its connection through connRef._get(iterator); other queries
   * use connRef.get(). A fetch size of 0 or less becomes 200, and a positive maxRows caps it, so
   * maxRows 2 with fetch size 200 gives 2. On success the caller owns the returned result set.
   */
  static ResultSet getResultSet(JdbcConnectionRef connRef, DataIterator iterator, String sql,
      Object[] params, int fetchSize, int maxRows) throws DaoException {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      if (iterator == null)
        conn = connRef.get();
      else
        conn = connRef._get(iterator);
      
      stmt = prepare(conn, sql);
      setParameters(stmt, params, sql);
      
      if (fetchSize <= 0)
        fetchSize = DEFAULT_PACKET_SIZE;
      
      if (maxRows > 0) {
        stmt.setMaxRows(maxRows);
        if (fetchSize > maxRows)
          fetchSize = maxRows;
      }
      rs = stmt.executeQuery();
      
      if (fetchSize > 0)
        JdbcUtil.setFetchSize(rs, fetchSize);
      
      return rs;
    } catch (SQLException exc) {
      throw new DaoException(exc);
    } finally {
      // Warnings are checked on both the connection and the statement whether or not the query
      // succeeded.
      JdbcUtil.checkWarnings(conn);
      JdbcUtil.checkWarnings(stmt);
      // On a failure no result set closes them later: the statement is closed here, and so is the
      // connection opened for the iterator.
      if (rs == null) {
        JdbcUtil.close(stmt);
        if (iterator != null && conn != null)
          try {
            conn.close();
          } catch (SQLException exc) {
            sm_logger.log(Level.WARNING, "Cannot close JDBC connection", exc);
          }
      }
    }
  }
  
  /**
   * Private constructor: the class is used only through its static methods.
   */
  private StatementProcessor() {
  }
  
  /**
   * A null reference is replaced by the one from ServiceContext; a ResourceException from that
   * lookup becomes a DaoException.
   */
  private static JdbcConnectionRef getConnRef(JdbcConnectionRef connRef) throws DaoException {
    if (connRef == null)
      try {
        connRef = ServiceContext.getInstance().getJdbcConnectionRef();
      } catch (ResourceException exc) {
        throw new DaoException(exc);
      }
    return connRef;
  }
}
