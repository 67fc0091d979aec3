package sba.common.service;

import java.lang.reflect.Method;

import sba.common.exc.ApplicationException;
import sba.common.resource.ServiceContext;
import sba.common.resource.TransAttribute;

/**
 * <code>UnmanagedServiceHandler</code> is a final class for handling calls to
 * service methods.
 * This handler takes care of opening and closing the service context before and
 * after service method invocation.
 * Service contexts are opened with a user transaction attribute.
 */
final class UnmanagedServiceHandler extends ServiceHandler {
  /**
   * Transient, so after deserialization the manager is null and is recreated only when an iterator
   * is registered.
   */
  private transient NonPaginatedDataIteratorsManager m_iteratorsManager;

  protected UnmanagedServiceHandler(Class serviceInterfaceClass,
                                    Object[] initArgs)
    throws ApplicationException
  {
    init(serviceInterfaceClass, initArgs);
  }
  
  protected void openServiceContext(Method method) {
    ServiceContext._openServiceContext(getTransAttribute(method), getTransSync());
  }

  protected void closeServiceContext(boolean raisedSysExc) {
    ServiceContext._closeServiceContext(raisedSysExc);
  }

  protected DataIteratorsManager getDataIteratorsManager(boolean create) {
    if (m_iteratorsManager == null && create)
      m_iteratorsManager = new NonPaginatedDataIteratorsManager();

    return m_iteratorsManager;
  }

  private TransAttribute getTransAttribute(Method  method) {
    // The method is ignored and may be null during creation; every context uses a user
    // transaction.
    return TransAttribute.USER_TRANSACTION;
  }
}
