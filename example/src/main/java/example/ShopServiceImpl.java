/*
 * Implements the shop service over the shared QueryManager and its "shop" group. The constructor
 * creates one item table for both kinds of item, with a kind column and both pages and minutes
 * columns. add inserts through the manager into that group. The two query methods build Query
 * objects on the group's records and return the manager's results.
 */
package example;

import sba.common.dao.DaoException;
import sba.common.dao.jdbc.StatementProcessor;
import sba.common.dao.jdbc.query.QueryManager;
import sba.common.dao.query.FieldOperator;
import sba.common.dao.query.FieldOrder;
import sba.common.dao.query.Group;
import sba.common.dao.query.Query;
import sba.common.dao.query.QueryResult;
import sba.common.dao.query.Record;
import sba.common.dao.query.RecordField;
import sba.common.dao.query.SimpleCondition;

/** Implementor of ShopService, created by ServiceFactory inside a service context. */
public class ShopServiceImpl implements ShopService {

  private final QueryManager m_qm = QueryManager.getInstance();
  private final Group m_shop = (Group) m_qm.getGroups().get("shop");

  /** Creates the table of query.xml's items. */
  public ShopServiceImpl() throws DaoException {
    // Books and discs share this table, so each row leaves the other kind's column empty, and the
    // primary key rejects a repeated id.
    StatementProcessor.execute(null, "CREATE TABLE item(id INT PRIMARY KEY, kind CHAR(1),"
        + " title VARCHAR(40), pages INT, minutes INT)", null, null);
  }

  public void add(String recordId, Object[] fieldAndValues) throws DaoException {
    m_qm.insert("shop", recordId, fieldAndValues, null, 0);
  }

  public QueryResult books(int minPages) {
    Record book = m_shop.getRecord("book");
    Query query = new Query(book);
    // Matches rows whose pages value is at least minPages.
    query.setCondition(new SimpleCondition(field(book, "pages"), FieldOperator.GREATER_OR_EQUAL,
        new Object[] { minPages }, false));
    query.setOrder(new FieldOrder[] { new FieldOrder(field(book, "title"), false) });
    return m_qm.getQueryResult("shop", query, null);
  }

  public QueryResult items() {
    Query query = new Query(m_shop.getRecord("item"));
    // Polymorphic mode returns each row of the item record as its own subtype, such as book or
    // disc.
    query.setPolymorphic(true);
    return m_qm.getQueryResult("shop", query, null);
  }

  /** Nothing of its own to release: the service's handler closes the returned results. */
  public void close() {
  }

  private static sba.common.dao.query.Field field(Record record, String id) {
    // Unwraps the plain Field that conditions and orders take from the record's field of that id.
    return ((RecordField) record.getRecordFields().get(id)).getField();
  }
}
