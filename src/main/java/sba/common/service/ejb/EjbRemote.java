package sba.common.service.ejb;

import java.rmi.RemoteException;

import sba.common.dao.DaoException;

/**
 * Paging methods of a remote service bean; the remote interface of a service bean
 * extends both <code>javax.ejb.EJBObject</code> and this interface.
 */
public interface EjbRemote {
    /**
     * Returns the next {@link DataIteratorPage} of the data iterator with that id.
     */
    Object _getNextDataIteratorPage(int iteratorId) throws DaoException, RemoteException;

    /**
     * Closes the data iterator with that id before its last page was read.
     */
    void _closeDataIterator(int iteratorId) throws RemoteException;
}
