/*
 * Base for session beans that forward each business call to a ManagedServiceHandler built for a
 * service interface. Per-class metadata, namely the interface's methods in canonical order and
 * whether the bean is remote and stateful, is cached in a static map and loaded into a transient
 * field on create and on activate, so _invoke can turn a method index into a Method. The bean also
 * owns a lazily made data-iterator manager, paginated for remote beans, held in a
 * PassivableWrapper across passivation. Failures in container callbacks become runtime system
 * exceptions after open iterators are closed.
 */
package sba.common.service.ejb;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Map;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import sba.common.dao.DaoException;
import sba.common.exc.ApplicationException;
import sba.common.exc.ExceptionLogger;
import sba.common.exc.SystemException;
import sba.common.exc.UncheckedApplicationException;
import sba.common.resource.TransactionSynchronization;
import sba.common.service.DataIteratorsManager;
import sba.common.service.NonPaginatedDataIteratorsManager;
import sba.common.util.ClassUtil;
import sba.common.util.PassivableWrapper;
import sba.common.util.StrongReferences;

public abstract class EjbBean implements SessionBean {
//---------------------------------------------------------------------------*/
//public: SessionBean
//---------------------------------------------------------------------------*/

  public void setSessionContext(SessionContext context) {
    m_context = context;
  }

//---------------------------------------------------------------------------*/

  public void ejbPassivate() {
    // Service passivation and iterator passivation are both tried even if the first fails, and
    // only the first throwable is reported.
    Throwable thrownExc = null;

    try {
      if (m_serviceHandler.getServicePassivation() != null) {
        m_serviceHandler.getServicePassivation().passivate();
      }
    } catch (Throwable exc) {
      thrownExc = exc;
    }

    try {
      // An absent or empty manager is dropped rather than passivated; it is made again on demand.
      if ((m_iteratorsManager != null) &&
        (getDataIteratorsManager(false).size() > 0)) {
        m_iteratorsManager.passivate();
      } else {
        m_iteratorsManager = null;
      }
    } catch (Throwable exc) {
      if (thrownExc == null) {
        thrownExc = exc;
      }
    }

    if (thrownExc != null) {
      throw _getSystemException(thrownExc);
    }
  }

//---------------------------------------------------------------------------*/

  public void ejbActivate() {
    Throwable thrownExc = null;

    // The transient metadata is lost on passivation, so init reloads it before the handler is set
    // up again with this bean and the iterators are activated.
    try {
      init();
      m_serviceHandler.init(this);

      if (m_iteratorsManager != null) {
        m_iteratorsManager.activate();
      }
    } catch (Throwable exc) {
      thrownExc = exc;
    }

    try {
      if (m_serviceHandler.getServicePassivation() != null) {
        m_serviceHandler.getServicePassivation().activate();
      }
    } catch (Throwable exc) {
      if (thrownExc == null) {
        thrownExc = exc;
      }
    }

    if (thrownExc != null) {
      throw _getSystemException(thrownExc);
    }
  }

//---------------------------------------------------------------------------*/

  public void ejbRemove() {
    try {
      // A failing close is reported as a system exception, which also closes any open iterators.
      close();
    } catch (Throwable exc) {
      throw _getSystemException(exc);
    }
  }

//---------------------------------------------------------------------------*/
//public: REMOTE
//---------------------------------------------------------------------------*/

  public Object _getNextDataIteratorPage(int iteratorId) throws DaoException {
    try {
      // Makes the manager if needed; the cast expects the paginated kind that
      // getDataIteratorsManager makes for remote beans.
      PaginatedDataIteratorsManager iteratorsManager = (PaginatedDataIteratorsManager)
        getDataIteratorsManager(true);

      return iteratorsManager.getNextPage(iteratorId);
    } catch (DaoException exc) {
      // A DaoException reaches the caller as is; any other failure is wrapped.
      throw exc;
    } catch (Throwable exc) {
      throw _getSystemException(exc);
    }
  }

//---------------------------------------------------------------------------*/

  public void _closeDataIterator(int iteratorId) {
    try {
      PaginatedDataIteratorsManager iteratorsManager = (PaginatedDataIteratorsManager)
        getDataIteratorsManager(true);

      iteratorsManager.close(iteratorId);
    } catch (Throwable exc) {
      throw _getSystemException(exc);
    }
  }

//---------------------------------------------------------------------------*/
//protected
//---------------------------------------------------------------------------*/

  protected EjbBean() {
  }

//---------------------------------------------------------------------------*/

  protected abstract Object close() throws Exception;

//---------------------------------------------------------------------------*/

  protected abstract Class _getServiceInterface();

//---------------------------------------------------------------------------*/

  protected final void _doEjbCreate(Object[] initArgs) throws ApplicationException {
    // Needs the session context set first, since loading metadata for a new class reads it; the
    // container calls setSessionContext before ejbCreate.
    init();
    m_serviceHandler = new ManagedServiceHandler(_getServiceInterface(), initArgs, this);
  }

//---------------------------------------------------------------------------*/
// outcome => returned_object | application_exception
// return => outcome | system_exception
  protected final Object _invoke(int methodIndex, Object[] args) throws
  ApplicationException {
    try {
      // The index points into the canonically sorted interface methods, so index 0 is the first
      // method after sorting and callers must use that same order.
      return m_serviceHandler.invoke(null, m_ejbInfo.m_methods[methodIndex], args);
    } catch (ApplicationException exc) {
      throw exc;
    } catch (Error exc) {
      throw exc;
    } catch (Throwable exc) {
      throw (RuntimeException) exc;
    }
  }

//---------------------------------------------------------------------------*/

  protected final RuntimeException _getSystemException(Throwable exc) {
    // Open iterators are closed before the failure is reported so they are not left open.
    cleanup();

    RuntimeException ret = null;

    // UncheckedApplicationException and SystemException are returned as they are, so they are not
    // wrapped twice; any other throwable becomes a new SystemException.
    if (exc instanceof UncheckedApplicationException) {
      ret = (UncheckedApplicationException) exc;
    } else if (exc instanceof SystemException) {
      ret = (SystemException) exc;
    } else {
      ret = new SystemException(exc);
    }

    return ret;
  }

//---------------------------------------------------------------------------*/

  protected final TransactionSynchronization _getTransSync() {
    return m_serviceHandler.getTransSync();
  }

//---------------------------------------------------------------------------*/
//package
//---------------------------------------------------------------------------*/

  SessionContext getSessionContext() {
    return m_context;
  }

//---------------------------------------------------------------------------*/

  DataIteratorsManager getDataIteratorsManager(boolean create) {
    // With create false nothing is made and null comes back when no manager exists, which lets
    // passivation and cleanup check without making one.
    if (m_iteratorsManager == null && create) {
      DataIteratorsManager iteratorsManager;

      // Remote beans get a paginated manager told whether the bean is stateful; local beans get a
      // non-paginated one.
      if (m_ejbInfo.m_remote) {
        iteratorsManager = new PaginatedDataIteratorsManager(m_ejbInfo.m_stateful);
      } else {
        iteratorsManager = new NonPaginatedDataIteratorsManager();
      }

      m_iteratorsManager = new PassivableWrapper(iteratorsManager);
    }

    return (m_iteratorsManager == null) ? null :
      (DataIteratorsManager) m_iteratorsManager.get();
  }

//---------------------------------------------------------------------------*/
//private
//---------------------------------------------------------------------------*/

  private void cleanup() {
    try {
      // Errors here are swallowed so that cleanup never replaces the failure being reported.
      DataIteratorsManager iteratorsManager = getDataIteratorsManager(false);

      if (iteratorsManager != null) {
        iteratorsManager.close();
      }
    } catch (SystemException exc) {
      // a SystemException has logged itself
    } catch (Throwable exc) {
      ExceptionLogger.getInstance().log(exc);
    }
  }

//---------------------------------------------------------------------------*/

  private void init() {
    String ejbClassName = getClass().getName();
    // A first lookup runs without the lock, then a second one under the lock makes sure only one
    // thread builds the info for a class.
    m_ejbInfo = (EjbInfo) sm_ejbInfoMap.get(ejbClassName);

    if (m_ejbInfo == null) {
      synchronized (sm_ejbInfoMap) {
        m_ejbInfo = (EjbInfo) sm_ejbInfoMap.get(ejbClassName);

        if (m_ejbInfo == null) {
          // Only the first bean class registered in this JVM sets the server-side system property.
          if (sm_ejbInfoMap.isEmpty()) {
            System.setProperty("system.server.side", "true");
          }

          m_ejbInfo = getEjbInfo();
          sm_ejbInfoMap.put(ejbClassName, m_ejbInfo);
        }
      }
    }
  }

//---------------------------------------------------------------------------*/

  private EjbInfo getEjbInfo() {
    Class ejbClass = getClass();
    EjbInfo ejbInfo = new EjbInfo();
    ejbInfo.m_methods = _getServiceInterface().getMethods();
    // Class.getMethods returns methods in no set order, so sorting keeps method indexes stable.
    ClassUtil.sortCannonically(ejbInfo.m_methods);

    try {
      ejbInfo.m_stateful = !m_context.getEJBObject().getEJBHome()
        .getEJBMetaData().isStatelessSession();
      ejbInfo.m_remote = Boolean.TRUE;
    } catch (IllegalStateException ignore) {
      ejbInfo.m_stateful = null;
      ejbInfo.m_remote = Boolean.FALSE;
    } catch (RemoteException exc) {
      throw new SystemException(exc);
    }

    StrongReferences.add(ejbClass);

    return ejbInfo;
  }

//---------------------------------------------------------------------------*/
//private: DATA TYPES
//---------------------------------------------------------------------------*/

  private static final class EjbInfo {
    Method[] m_methods;
    Boolean m_remote; // true if remote, false otherwise
    Boolean m_stateful; // null for not remote; true|false = is stateful
  }

  /**
   * Shared by every instance and keyed by the bean's class name, so each class builds its info
   * once.
   */
  private static final Map sm_ejbInfoMap = new ConcurrentReaderHashMap();

//---------------------------------------------------------------------------*/
//private: DATA MEMBERS
//---------------------------------------------------------------------------*/

  private transient EjbInfo m_ejbInfo; // not passivable
  private ManagedServiceHandler m_serviceHandler;
  private PassivableWrapper m_iteratorsManager;
  private SessionContext m_context;
}
