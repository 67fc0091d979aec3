package sba.common.service;

/**
 * Root interface of service interfaces. The implementor of the service interface
 * <code>a.b.FooService</code> is the class <code>a.b.FooServiceImpl</code>.
 */
public interface Service {
  /**
   * Ends this service and releases its resources.
   */
  void close();
}
