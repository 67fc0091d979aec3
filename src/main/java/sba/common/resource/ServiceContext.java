package sba.common.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Status;

import sba.common.logging.LoggerUtil;
import sba.common.util.StringUtil;

/**
 * The context of a service call: its transaction and its JDBC connections. Contexts are kept per
 * thread, in a stack, so service calls can nest; each context has resources of its own.
 */
public final class ServiceContext {
  
  private static final ThreadLocal sm_contexts = new ThreadLocal();
  private static final Logger sm_logger = LoggerUtil.getLogger(ServiceContext.class);
  
  final TransactionSynchronization m_transSync;
  private final SimpleUserTransaction m_userTransaction = new SimpleUserTransaction(this);
  /** JdbcConnectionRef by connection id, the default connection under null. */
  final Map m_connRefs = new HashMap();
  
  /**
   * Opens a new innermost context on this thread.
   * @param transAttribute USER_TRANSACTION, the only one: the implementor demarcates its
   *        transactions through getUserTransaction()
   * @param transSync notified of the context's transactions, possibly null
   */
  public static void _openServiceContext(TransAttribute transAttribute,
      TransactionSynchronization transSync) {
    ArrayList stack = (ArrayList) sm_contexts.get();
    if (stack == null)
      sm_contexts.set(stack = new ArrayList());
    stack.add(new ServiceContext(transSync));
  }
  
  /**
   * Closes the innermost context: rolls back its still-active transaction and closes its
   * connections.
   * @param raisedSysExc whether the call raised a system exception; when it did not, a roll-back
   *        is reported with a TransactionRolledbackException
   */
  public static void _closeServiceContext(boolean raisedSysExc) {
    ArrayList stack = getStack();
    ServiceContext context = (ServiceContext) stack.remove(stack.size() - 1);
    if (stack.isEmpty())
      sm_contexts.remove();
    try {
      if (context.m_userTransaction.getStatus() != Status.STATUS_NO_TRANSACTION) {
        context.m_userTransaction.rollback();
        if (!raisedSysExc)
          throw new TransactionRolledbackException(
              "Transaction still active at the end of the service call: rolled back");
      }
    } finally {
      context.closeConnections();
    }
  }
  
  /**
   * Returns the innermost open context of this thread.
   * @throws IllegalStateException if none is open
   */
  public static ServiceContext getInstance() {
    ArrayList stack = getStack();
    return (ServiceContext) stack.get(stack.size() - 1);
  }
  
  public SimpleUserTransaction getUserTransaction() {
    return m_userTransaction;
  }
  
  /** Returns the reference to the default connection (settings <code>jdbc.*</code>). */
  public JdbcConnectionRef getJdbcConnectionRef() throws ResourceException {
    return getJdbcConnectionRef(null);
  }
  
  /**
   * Returns the reference to the connection of that id (settings
   * <code>jdbc.&lt;connectionId&gt;.*</code>); the connection opens on its first use.
   * @throws ResourceException if the connection's URL is not set
   */
  public JdbcConnectionRef getJdbcConnectionRef(String connectionId) throws ResourceException {
    JdbcConnectionRef connRef = (JdbcConnectionRef) m_connRefs.get(connectionId);
    if (connRef == null) {
      String prefix = connectionId == null ? "jdbc." : StringUtil.concat("jdbc.", connectionId, ".");
      Environment env = Environment.getInstance();
      String url = env.getString(prefix + "url", null);
      if (url == null)
        throw new ResourceException(StringUtil.concat("Missing setting: ", prefix, "url"));
      connRef = new JdbcConnectionRef(this, url, env.getString(prefix + "user", null),
          env.getString(prefix + "password", null));
      m_connRefs.put(connectionId, connRef);
    }
    return connRef;
  }
  
  private ServiceContext(TransactionSynchronization transSync) {
    m_transSync = transSync;
  }
  
  private static ArrayList getStack() {
    ArrayList stack = (ArrayList) sm_contexts.get();
    if (stack == null)
      throw new IllegalStateException("No open ServiceContext");
    return stack;
  }
  
  private void closeConnections() {
    for (Iterator it = m_connRefs.values().iterator(); it.hasNext();) {
      try {
        ((JdbcConnectionRef) it.next()).close();
      } catch (Exception exc) {
        sm_logger.log(Level.WARNING, "Cannot close JDBC connection", exc);
      }
    }
  }
}
