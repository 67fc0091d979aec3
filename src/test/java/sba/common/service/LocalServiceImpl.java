/*
 * Test service that does JDBC work inside the service context and logs the transaction callbacks
 * it receives as a TransactionSynchronization. ServiceTest builds it through ServiceFactory with
 * one argument: a String gives init "a", while an Integer 7 gives "#7", so Integer arguments reach
 * getInstance. The insert method starts and commits a user transaction around one row, and the
 * synchronization methods append to a shared log that events() hands back and clears.
 */
package sba.common.service;

import java.sql.Connection;
import java.sql.ResultSet;

import sba.common.dao.DataIterator;
import sba.common.dao.jdbc.StatementProcessor;
import sba.common.dao.jdbc.query.QueryManager;
import sba.common.dao.query.Group;
import sba.common.dao.query.Query;
import sba.common.dao.query.QueryResult;
import sba.common.exc.ApplicationException;
import sba.common.resource.ServiceContext;
import sba.common.resource.TransactionSynchronization;

public class LocalServiceImpl implements LocalService, TransactionSynchronization {
  private final String m_init;
  /**
   * Log of synchronization callbacks since the last events() call; a committed transaction leaves
   * "begin,before,true" and a rolled-back one "begin,false".
   */
  private String m_events = "";

  public LocalServiceImpl(String init) {
    ServiceContext.getInstance(); // fails outside a service context
    m_init = init;
  }

  /**
   * A negative value fails with ApplicationException("negative"); 7 becomes "#7". A null value
   * throws NullPointerException at intValue.
   */
  public static LocalService getInstance(Integer init) throws ApplicationException {
    if (init.intValue() < 0)
      throw new ApplicationException("negative");
    return new LocalServiceImpl("#" + init);
  }

  public String init() {
    return m_init;
  }

  /**
   * Returns the context's connection, the person count read through that connection directly, and
   * the same count read through StatementProcessor; the test checks the connection is closed once
   * the call returns.
   */
  public Object[] probe() throws Exception {
    Connection conn = ServiceContext.getInstance().getJdbcConnectionRef().get();
    ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM person");
    // Moves to the one row that COUNT(*) always yields.
    rs.next();
    return new Object[] {conn, rs.getObject(1),
        StatementProcessor.selectUnique(null, "SELECT COUNT(*) FROM person", null, r -> r.getObject(1))};
  }

  /**
   * The where text goes into the SQL as it is, and each row maps to its name; the test expects the
   * shared EmptyDataIterator when nothing matches.
   */
  public DataIterator select(String where) throws Exception {
    return StatementProcessor.select(null, "SELECT name FROM person WHERE " + where + " ORDER BY id",
        null, r -> r.getString(1));
  }

  /**
   * Runs a Query over the "main" group's person record through QueryManager.
   */
  public QueryResult people() throws Exception {
    Group main = (Group) QueryManager.getInstance().getGroups().get("main");
    return QueryManager.getInstance().getQueryResult("main", new Query(main.getRecord("person")), null);
  }

  public void insert(int id, boolean fail) throws Exception {
    ServiceContext.getInstance().getJdbcConnectionRef().get(); // open before the transaction begins
    ServiceContext.getInstance().getUserTransaction().begin();
    StatementProcessor.execute(null, "INSERT INTO person(id) VALUES(?)", new Object[] {id}, null);
    // Throwing here skips the commit; the test then expects the log "begin,false", the row gone,
    // and the exception wrapped in SystemException.
    if (fail)
      throw new IllegalStateException("fail");
    ServiceContext.getInstance().getUserTransaction().commit();
  }

  public void raise(Throwable exc) throws Throwable {
    throw exc;
  }

  public void begin() throws Exception {
    ServiceContext.getInstance().getUserTransaction().begin();
  }

  /**
   * Returns the log and empties it, so each check sees only the callbacks since the previous one.
   */
  public String events() {
    String events = m_events;
    m_events = "";
    return events;
  }

  public void afterBegin() {
    m_events += "begin,";
  }

  public void beforeCompletion() {
    m_events += "before,";
  }

  public void afterCompletion(boolean committed) {
    // The boolean is appended with no comma, so it ends the log, as in "begin,before,true".
    m_events += committed;
  }

  public void close() {
  }
}
