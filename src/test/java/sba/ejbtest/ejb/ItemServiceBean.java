/*
 * Stateful bean with bean-managed transactions, exposed through ItemServiceHome. Each business
 * method forwards to _invoke with a method index and its arguments, and ejbCreate calls
 * _doEjbCreate.
 */
package sba.ejbtest.ejb;

import java.util.Map;

import javax.ejb.RemoteHome;
import javax.ejb.Stateful;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;

import sba.common.dao.DataIterator;
import sba.common.dao.query.Query;
import sba.common.dao.query.QueryResult;
import sba.common.exc.ApplicationException;
import sba.common.service.ejb.EjbBean;
import sba.ejbtest.ItemService;

@Stateful(name = "ItemService")
@RemoteHome(ItemServiceHome.class)
@TransactionManagement(TransactionManagementType.BEAN)
public class ItemServiceBean extends EjbBean {
    public void ejbCreate() throws ApplicationException {
        _doEjbCreate(null);
    }

    protected Class _getServiceInterface() {
        return ItemService.class;
    }

    /**
     * The indexes 0 to 4 follow the alphabetical order of the method names: close, echo, groups,
     * items, query.
     */
    public Object close() throws Exception {
        return _invoke(0, null);
    }

    public String echo(String text) throws ApplicationException {
        return (String) _invoke(1, new Object[] { text });
    }

    public Map groups() throws ApplicationException {
        return (Map) _invoke(2, null);
    }

    public DataIterator items() throws ApplicationException {
        return (DataIterator) _invoke(3, null);
    }

    public QueryResult query(Query query) throws ApplicationException {
        return (QueryResult) _invoke(4, new Object[] { query });
    }
}
