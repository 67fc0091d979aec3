package sba.common.service;

import java.lang.reflect.Proxy;

import sba.common.exc.ApplicationException;

/**
 * Creates local services.
 */
public final class ServiceFactory {
  /**
   * Returns a proxy of the service interface whose calls run through an
   * {@link UnmanagedServiceHandler}; the implementor <code>&lt;interface&gt;Impl</code>
   * is created with initArgs inside a service context.
   */
  public static Service newService(Class serviceInterface, Object[] initArgs)
    throws ApplicationException
  {
    return (Service)Proxy.newProxyInstance(serviceInterface.getClassLoader(),
                                           new Class[] { serviceInterface },
                                           new UnmanagedServiceHandler(serviceInterface, initArgs));
  }

  private ServiceFactory() {
  }
}
