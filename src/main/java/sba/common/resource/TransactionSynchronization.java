package sba.common.resource;

/**
 * Implemented by a service implementor that wants to hear about the transactions of its service
 * context (see {@link SimpleUserTransaction}).
 */
public interface TransactionSynchronization {
  
  /** A transaction has just begun. */
  void afterBegin();
  
  /** The transaction is about to be committed. */
  void beforeCompletion();
  
  /** The transaction has ended, committed or rolled back. */
  void afterCompletion(boolean committed);
}
