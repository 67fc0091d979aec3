package sba.common.dao.jdbc;

import sba.common.dao.DaoException;

/**
 * A statement found or changed another number of rows than expected.
 */
public class UnexpectedRowCountException extends DaoException {
  
  public UnexpectedRowCountException(String message) {
    super(message);
  }
}
