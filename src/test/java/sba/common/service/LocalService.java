package sba.common.service;

import sba.common.dao.DataIterator;
import sba.common.dao.query.QueryResult;

public interface LocalService extends Service {
  /** The argument the implementor was built from. */
  String init();
  /** {the context's connection, persons counted over it, persons counted by StatementProcessor}. */
  Object[] probe() throws Exception;
  /** Names of the persons matching the condition, by id. */
  DataIterator select(String where) throws Exception;
  /** All persons of record "person". */
  QueryResult people() throws Exception;
  /** Inserts a person in a user transaction begun on an open connection; fail throws before the commit. */
  void insert(int id, boolean fail) throws Exception;
  void raise(Throwable exc) throws Throwable;
  /** Begins a user transaction and leaves it open. */
  void begin() throws Exception;
  /** The transaction callbacks heard since the last call. */
  String events();
}
