/*
 * Business interface of the item service, used by clients through EjbServiceHandler proxies and
 * implemented on the server by ItemServiceImpl.
 */
package sba.ejbtest;

import java.util.Map;

import sba.common.dao.DaoException;
import sba.common.dao.DataIterator;
import sba.common.dao.query.Query;
import sba.common.dao.query.QueryResult;
import sba.common.exc.ApplicationException;
import sba.common.service.Service;

public interface ItemService extends Service {
    String echo(String text) throws ApplicationException;

    Map groups();

    DataIterator items() throws DaoException;

    QueryResult query(Query query);
}
