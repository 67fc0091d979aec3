/*
 * Remote home that creates the bean's remote view; creation may fail with ApplicationException.
 */
package sba.ejbtest.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

import sba.common.exc.ApplicationException;

public interface ItemServiceHome extends EJBHome {
    ItemServiceRemote create() throws ApplicationException, CreateException, RemoteException;
}
