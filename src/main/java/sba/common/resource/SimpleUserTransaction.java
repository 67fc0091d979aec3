package sba.common.resource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import sba.common.exc.SystemException;
import sba.common.logging.LoggerUtil;

/**
 * The transaction of a {@link ServiceContext}, over the context's JDBC connections: while it is
 * active they run with auto-commit off. Each connection commits on its own (no two-phase commit).
 * The context's {@link TransactionSynchronization}, if any, is notified.
 */
public final class SimpleUserTransaction implements UserTransaction {
  
  private static final Logger sm_logger = LoggerUtil.getLogger(SimpleUserTransaction.class);
  
  private final ServiceContext m_context;
  private int m_status = Status.STATUS_NO_TRANSACTION;
  
  /**
   * @throws NotSupportedException if a transaction is already active (no nesting)
   */
  public void begin() throws NotSupportedException {
    if (m_status != Status.STATUS_NO_TRANSACTION)
      throw new NotSupportedException("Transaction already active");
    m_status = Status.STATUS_ACTIVE;
    try {
      for (Iterator it = m_context.m_connRefs.values().iterator(); it.hasNext();) {
        Connection conn = ((JdbcConnectionRef) it.next()).m_conn;
        if (conn != null)
          conn.setAutoCommit(false);
      }
    } catch (SQLException exc) {
      throw new SystemException(exc);
    }
    if (m_context.m_transSync != null)
      m_context.m_transSync.afterBegin();
  }
  
  /**
   * Commits, after beforeCompletion(); rolls back instead when the transaction is marked
   * rollback-only, or when beforeCompletion() fails.
   * @throws RollbackException if it rolled back instead
   * @throws IllegalStateException if no transaction is active
   */
  public void commit() throws RollbackException {
    checkActive();
    boolean commit = false;
    try {
      if (m_status == Status.STATUS_ACTIVE && m_context.m_transSync != null)
        m_context.m_transSync.beforeCompletion();
      commit = m_status == Status.STATUS_ACTIVE;
    } finally {
      complete(commit);
    }
    if (!commit)
      throw new RollbackException("Transaction marked rollback-only: rolled back");
  }
  
  /**
   * @throws IllegalStateException if no transaction is active
   */
  public void rollback() {
    checkActive();
    complete(false);
  }
  
  /**
   * @throws IllegalStateException if no transaction is active
   */
  public void setRollbackOnly() {
    checkActive();
    m_status = Status.STATUS_MARKED_ROLLBACK;
  }
  
  /**
   * @return a javax.transaction.Status code: STATUS_NO_TRANSACTION, STATUS_ACTIVE or
   *         STATUS_MARKED_ROLLBACK
   */
  public int getStatus() {
    return m_status;
  }
  
  /**
   * Transactions over plain JDBC connections have no timeout.
   */
  public void setTransactionTimeout(int seconds) {
    throw new UnsupportedOperationException("Transaction timeouts are not supported");
  }
  
  SimpleUserTransaction(ServiceContext context) {
    m_context = context;
  }
  
  private void checkActive() {
    if (m_status == Status.STATUS_NO_TRANSACTION)
      throw new IllegalStateException("No active transaction");
  }
  
  /**
   * Ends the transaction: commits (or rolls back) each connection and turns its auto-commit back
   * on, then calls afterCompletion(). After a failed commit the other connections roll back.
   */
  private void complete(boolean commit) {
    SQLException error = null;
    for (Iterator it = m_context.m_connRefs.values().iterator(); it.hasNext();) {
      Connection conn = ((JdbcConnectionRef) it.next()).m_conn;
      if (conn == null)
        continue;
      try {
        if (commit && error == null)
          try {
            conn.commit();
          } catch (SQLException exc) {
            error = exc;
            conn.rollback();
          }
        else
          conn.rollback();
        conn.setAutoCommit(true);
      } catch (SQLException exc) {
        if (error == null)
          error = exc;
        else
          sm_logger.log(Level.WARNING, "Cannot end the transaction on a connection", exc);
      }
    }
    m_status = Status.STATUS_NO_TRANSACTION;
    if (m_context.m_transSync != null)
      m_context.m_transSync.afterCompletion(commit && error == null);
    if (error != null)
      throw new SystemException(error);
  }
}
