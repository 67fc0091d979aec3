/*
 * Remote view of the item bean: the ItemService methods, each also declaring RemoteException, with
 * groups, items and query also allowing ApplicationException.
 */
package sba.ejbtest.ejb;

import java.rmi.RemoteException;
import java.util.Map;

import javax.ejb.EJBObject;

import sba.common.dao.DataIterator;
import sba.common.dao.query.Query;
import sba.common.dao.query.QueryResult;
import sba.common.exc.ApplicationException;
import sba.common.service.ejb.EjbRemote;

public interface ItemServiceRemote extends EJBObject, EjbRemote {
    void close() throws RemoteException;

    String echo(String text) throws ApplicationException, RemoteException;

    Map groups() throws ApplicationException, RemoteException;

    DataIterator items() throws ApplicationException, RemoteException;

    QueryResult query(Query query) throws ApplicationException, RemoteException;
}
