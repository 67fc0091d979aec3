package sba.common.dao.jdbc;

import sba.common.dao.DaoException;

/**
 * Receives the update count of an executed statement.
 */
public interface UpdateCountHandler {
  
  void handle(int count) throws DaoException;
}
