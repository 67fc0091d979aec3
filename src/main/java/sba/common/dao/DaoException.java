/*
 * Checked exception for a failed data access, built from a message or a cause.
 */
package sba.common.dao;

/**
 * A data access failed.
 */
public class DaoException extends Exception {
  
  public DaoException(String message) {
    super(message);
  }
  
  public DaoException(Throwable cause) {
    super(cause);
  }
}
