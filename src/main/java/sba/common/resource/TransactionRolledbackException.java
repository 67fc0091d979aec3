package sba.common.resource;

import sba.common.exc.SystemException;

/**
 * The transaction of a service call was rolled back instead of committed.
 */
public class TransactionRolledbackException extends SystemException {
  
  /**
   * Leaves the cause unset, so the caller can still attach it with initCause.
   */
  public TransactionRolledbackException(String message) {
    super(message);
  }
  
  public TransactionRolledbackException(Throwable cause) {
    super(cause);
  }
}
