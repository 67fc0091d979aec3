package example;

import sba.common.dao.DaoException;
import sba.common.dao.query.QueryResult;
import sba.common.service.Service;

/** Stores and queries the items (books and discs) of query.xml. */
public interface ShopService extends Service {

  /** Inserts a row of the record: (field id, value) pairs. */
  void add(String recordId, Object[] fieldAndValues) throws DaoException;

  /** Books of at least minPages pages, by title. */
  QueryResult books(int minPages);

  /** All items, each row as its own subtype. */
  QueryResult items();
}
