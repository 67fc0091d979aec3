package sba.common.dao;

/**
 * The data of an iterator were cut short on their way from the server: the iterator can give no
 * more valid elements.
 */
public class TruncatedDataIteratorException extends DaoException {
  
  public TruncatedDataIteratorException(String message) {
    super(message);
  }
}
