package sba.common.dao;

/**
 * An iterator over the results of a data access, which holds resources until closed.
 */
public interface DataIterator {
  
  boolean hasNext() throws DaoException;
  
  /**
   * @throws java.util.NoSuchElementException past the last element
   */
  Object next() throws DaoException;
  
  /**
   * Returns how many next() calls can be done without blocking (an estimate, at most).
   */
  int availableNext();
  
  /**
   * Releases the iterator's resources; closing again does nothing.
   */
  void close();
}
