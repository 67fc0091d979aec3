package sba.common.service;

import sba.common.dao.DaoException;
import sba.common.dao.DataIterator;

/**
 * Keeps the data iterators returned by the calls of a service, so that they are
 * closed when the service ends.
 */
public interface DataIteratorsManager {
  /**
   * Registers a data iterator and returns the one the caller gets in its place.
   */
  DataIterator register(DataIterator dataIterator) throws DaoException;

  /**
   * Closes all the registered data iterators.
   */
  void close();

  /**
   * Returns the number of registered data iterators.
   */
  int size();
}
