package sba.common.service;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.aopalliance.intercept.ConstructorInterceptor;
import org.aopalliance.intercept.ConstructorInvocation;
import org.aopalliance.intercept.Interceptor;
import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

import sba.common.dao.DaoException;
import sba.common.dao.DataIterator;
import sba.common.dao.DataIteratorContainer;
import sba.common.dao.EmptyDataIterator;
import sba.common.exc.ApplicationException;
import sba.common.exc.ExceptionLogger;
import sba.common.exc.LoggableException;
import sba.common.exc.SystemException;
import sba.common.exc.UncheckedApplicationException;
import sba.common.factory.FactoryException;
import sba.common.factory.FactoryUtil;
import sba.common.logging.LoggerUtil;
import sba.common.resource.TransactionRolledbackException;
import sba.common.resource.TransactionSynchronization;
import sba.common.util.ClassUtil;
import sba.common.util.StringUtil;
import sba.common.util.StrongReferences;

/**
 * <code>ServiceHandler</code> is a base class for {@link #invoke(Object, Method,
 * Object[]) handling} calls to service methods.
 * This handler takes care of opening and closing the service context before and
 * after service method invocation. It also delegates invocation to AOP service
 * interceptors obtained from
 * {@link AspectManager#getServiceInterceptors(Class)}.
 */
public abstract class ServiceHandler
  implements InvocationHandler,
             Serializable,
             ConstructorInvocation,
             MethodInvocation
{
  //*************************************************************************
  // _INTERNAL_USAGE holds the StrongReferences class.
  //*************************************************************************
  public static final Object _INTERNAL_USAGE = StrongReferences.class;

  private Object  m_implementor;
  private Class   m_serviceInterfaceClass;
  // The interceptors and their masks (keyed by Method) are taken again from the AspectManager.
  private transient Interceptor[] m_aopInterceptors;
  private transient Map     m_aopMethodInterceptorsMasks;
  /**
   * Index of the next interceptor to consider. It is a byte, so the interceptor array must stay
   * within byte range.
   */
  private byte    m_aopInterceptorIndex;
  /**
   * Bit 63 selects the interceptor at m_aopInterceptorIndex. The mask shifts left once per
   * interceptor, so only the first 64 interceptors can ever be selected.
   */
  private long    m_aopMethodInterceptorMask;
  // m_aopAccessibleObject contains either a Method or a Constructor.
  private transient AccessibleObject m_aopAccessibleObject; // set again by each call
  private Object[] m_aopArguments; 

  private static final Interceptor[] EMPTY_INTERCEPTORS = new Interceptor[0];
  private static final Logger sm_logger =
    LoggerUtil.getLogger(ServiceHandler.class);

  /**
   * Invoke a service method with the specified arguments. This method is called
   * from a dynamic proxy method invocation.
   * May re-throw an ApplicationException, an UncheckedApplicationException, or
   * a SystemException.
   */
  public final Object invoke(Object proxy,
                             Method method, Object[] args) throws Exception
  {
    // A proxy call to a no-argument method passes null args; the empty array keeps args.length and
    // the reflective calls working.
    if (args == null)
      args = ClassUtil.EMPTY_VALUES;

    // Only a no-argument close() ends the service; any close overload with arguments is an
    // ordinary call.
    boolean closeMethod = (args.length == 0 &&
                           method != null && method.getName().equals("close"));
    Object returnValue = null;
    Exception raisedException = null;
    Error raisedError = null;
    boolean openedServiceContext = false;
    long    time=0;

    try {
      openServiceContext(method);
      openedServiceContext = true;

      /* for logging services performance */
      if (sm_logger.isLoggable(Level.FINE))
        time = System.currentTimeMillis();

      // init passes the interface class as proxy and a null method, so this call creates the
      // implementor instead of calling it.
      if (proxy instanceof Class)
        create((Class)proxy, args);
      else {
        // Without interceptors the mask map may be null, so it is read only on the intercepted
        // path.
        if (m_aopInterceptors.length == 0)
          returnValue = method.invoke(m_implementor, args);
        else {
          m_aopAccessibleObject = method;
          m_aopArguments = args;
          m_aopInterceptorIndex = 0;
          // Every proxied method needs a mask entry. A missing one unboxes null and surfaces as a
          // SystemException wrapping a NullPointerException.
          m_aopMethodInterceptorMask = ((Long)(m_aopMethodInterceptorsMasks.get(method))).longValue();
          returnValue = proceed();
        }

        // Non-empty iterators are registered with a manager created on demand, so cleanup can
        // close them later. Empty ones are replaced by the shared EmptyDataIterator and are never
        // registered.
        if (returnValue instanceof DataIterator) {
          DataIterator dataIterator = (DataIterator)returnValue;
          returnValue = dataIterator.hasNext() ?
                          getDataIteratorsManager(true).register(dataIterator):
                          EmptyDataIterator.getInstance();
        } else if (returnValue instanceof DataIteratorContainer)
          registerDataIterators((DataIteratorContainer)returnValue, args);
      }

      /* for logging services performance */
      if (sm_logger.isLoggable(Level.FINE)) {
        time = System.currentTimeMillis() - time;
        logReturn(Level.FINE, proxy, method, args, returnValue, time);
      }
    } 
    catch (Throwable  t) {
      // Application, unchecked application and system exceptions are kept
      // as is; any other Throwable is wrapped with a SystemException. An Error
      // is rethrown only after the service is cleaned and its context closed;
      // until then a SystemException stands for it.
      try {
        raisedException = getSystemException(t);
      }
      catch (Error e) {
        raisedError = e;
        raisedException = new SystemException(e);
      }

      // this is just for logging
      if (sm_logger.isLoggable(Level.FINEST)) {
        time = System.currentTimeMillis() - time;
        logReturn(Level.FINE, proxy, method, args, raisedException.toString(), time);
      }
    }

    boolean raisedSysExc = (raisedException != null &&
                            !(raisedException instanceof ApplicationException));

    if (closeMethod || raisedSysExc) {
      /**
       * Clean the object when the 'close()' method was called, or when a
       * system exception was thrown.
       */
      boolean doClose = (openedServiceContext && !closeMethod);
      raisedException = prepareToBeDiscarded(doClose, raisedException);
    }

    if (openedServiceContext) {
      try {
        /**
         * The transaction isn't rolled back if an ApplicationException
         * was thrown.
         */
        raisedSysExc = (raisedException != null &&
                        !(raisedException instanceof ApplicationException));

        closeServiceContext(raisedSysExc);
      }
      catch (TransactionRolledbackException e) {
        // keep the cause
        raisedException = (Exception)(e.initCause(raisedException));
      }
      catch (Throwable  closeError) {
        // The first failure wins; later ones are only logged.
        if (raisedException == null)
          raisedException = getSystemException(closeError);
        else // this error is in addition to an already handled exception.
          logNonLoggableException(closeError);
      }
    }

    if (raisedError != null)
      throw raisedError;

    if (raisedException != null) {
      // The call failed, or closing its context did (a transaction still active was rolled back):
      // no return value => throw it!!!
      throw raisedException;
    }

    return returnValue;
  }

  /**
   * Get this object's transactional synchronization, if it implements
   * {@link TransactionSynchronization TransactionSynchronization}.
   */
  public TransactionSynchronization getTransSync() {
    // During creation m_implementor is still null, so the context opened for it gets no
    // synchronization.
    return (m_implementor instanceof TransactionSynchronization ?
            (TransactionSynchronization)m_implementor : null);
  }

  /**
   * Get this object's passivation implementation, if it implements
   * {@link ServicePassivation ServicePassivation}.
   */
  public ServicePassivation getServicePassivation() {
    return (m_implementor instanceof ServicePassivation ?
            (ServicePassivation)m_implementor : null);
  }

  public AccessibleObject getStaticPart() {
    return m_aopAccessibleObject;
  }

  public Method getMethod() {
    return (Method)m_aopAccessibleObject;
  }

  public Constructor  getConstructor() {
    return (Constructor)m_aopAccessibleObject;
  }

  public Object getThis() {
    return m_implementor;
  }

  public Object[] getArguments() {
    return m_aopArguments;
  }

  /**
   * Interceptors call proceed() again to continue the chain. The position lives in fields, so a
   * handler runs one intercepted call at a time. Example: with three interceptors and mask
   * 0xA000000000000000 (binary 101 in the top bits), interceptors 0 and 2 run and interceptor 1 is
   * skipped.
   */
  public Object  proceed() throws Throwable  {
    while (m_aopInterceptorIndex < m_aopInterceptors.length) {
      // use and shift the leftmost bit
      if (m_aopMethodInterceptorMask < 0) {
        m_aopMethodInterceptorMask <<= 1;
        // m_implementor is null only while create() is building it, so the chain ends in the
        // factory object rather than a service method.
        return (m_implementor == null ?
                ((ConstructorInterceptor)m_aopInterceptors[m_aopInterceptorIndex++]).construct(this):
                ((MethodInterceptor)m_aopInterceptors[m_aopInterceptorIndex++]).invoke(this));
      } else {
        m_aopMethodInterceptorMask <<= 1;
        m_aopInterceptorIndex++;
      }
    }

    return (m_implementor == null ?
            FactoryUtil.getInstanceFromFactoryObject(m_aopAccessibleObject, m_aopArguments):
            ((Method)m_aopAccessibleObject).invoke(m_implementor, m_aopArguments));
  }

  private void create(Class  serviceInterfaceClass, Object[] initArgs)
    throws Throwable
  {
    // For interface a.b.FooService, the implementor looked up is a.b.FooServiceImpl.
    final String implementorName = StringUtil.concat(serviceInterfaceClass.getName(),
                                                     "Impl");
    
    try {
      Class[] parameterTypes = ClassUtil.getParameterTypes(initArgs);

      m_aopAccessibleObject =
         FactoryUtil.getFactoryObject(Service.class,
                                      serviceInterfaceClass, implementorName,
                                      parameterTypes);

      m_serviceInterfaceClass = serviceInterfaceClass;
      Object[] interceptorsAndMasks = AspectManager.getInstance().
                       getServiceInterceptors(serviceInterfaceClass);

      if (interceptorsAndMasks == null)
        m_aopInterceptors = EMPTY_INTERCEPTORS;
      else {
        // Element 0 holds the interceptors and element 1 the per-method masks; the null key holds
        // the construction mask.
        m_aopInterceptors = (Interceptor[])(interceptorsAndMasks[0]);
        m_aopMethodInterceptorsMasks = (Map)interceptorsAndMasks[1];
        m_aopMethodInterceptorMask = ((Long)(m_aopMethodInterceptorsMasks.get(null))).longValue();
      }

      m_aopArguments = initArgs;
      m_aopInterceptorIndex = 0;

      // Construction goes through the same interceptor chain as method calls and ends in the
      // factory object.
      m_implementor = proceed();
    }
    catch (FactoryException factoryError) {
      // rethrow the original exception thrown internally by the factory method
      Throwable cause = factoryError.getCause();

      // Surfaces the exception thrown by the factory method itself rather than the factory
      // wrapper.
      if (cause != null)
        throw cause;
      else
        throw factoryError;
    }
  }

  private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
    stream.defaultReadObject();
    Object[] interceptorsAndMasks = AspectManager.getInstance().getServiceInterceptors(m_serviceInterfaceClass);
    m_aopInterceptors = (interceptorsAndMasks == null ? EMPTY_INTERCEPTORS : (Interceptor[])(interceptorsAndMasks[0]));
    m_aopMethodInterceptorsMasks = (interceptorsAndMasks == null ? null : (Map)interceptorsAndMasks[1]);
  }

  /**
   * Initializes this service-handler.
   * The service implementor is also created.
   */
  protected void init(Class  serviceInterfaceClass, Object[] initArgs)
    throws ApplicationException
  {
    try {
      // Runs creation inside an opened service context, like any other call.
      invoke(serviceInterfaceClass, null, initArgs);
    }
    catch (ApplicationException e) {
      throw e;
    }
    catch (UncheckedApplicationException e){
      throw e;
    }
    catch (SystemException se) {
      throw se;
    }
    catch (Error e){
      throw e;
    }
    catch (Throwable  t) {
      // invoke declares Exception, so anything not of the four rethrown kinds is wrapped here.
      throw new SystemException(t);
    }
  }
  
  /**
   * Open a service context residing on the underlying service container.
   */
  protected abstract void openServiceContext(Method  method);

  /**
   * Close a service context residing on the underlying service container.
   */
  protected abstract void closeServiceContext(boolean raisedSysExc);

  /**
   * Returns a <code>DataIteratorsManager</code> which manages all the iterators
   * that belong to this session.
   * @param create indicates that the <code>DataIteratorsManager</code> should be
   * created if doesn't exist.
   */
  protected abstract DataIteratorsManager getDataIteratorsManager(boolean create);

  /**
   * Cleans up data iterators by closing the data iterators manager, if any.
   */
  private void cleanup() {
    DataIteratorsManager iteratorsManager = getDataIteratorsManager(false);

    if (iteratorsManager != null) {
      /* close all open data iterators */
      iteratorsManager.close();
    }
  }

  private void registerDataIterators(DataIteratorContainer container, Object[] args)
    throws DaoException
  {
    DataIterator[] iterators = container.getDataIterators();
    boolean setDataIterators;

    if (iterators != null && iterators.length > 0) {
      setDataIterators = false;
      for (int i=0; i<iterators.length; i++) {
        DataIterator    dataIterator = iterators[i];

        if (dataIterator != null) {
          dataIterator = (dataIterator.hasNext() ?
                          getDataIteratorsManager(true).register(iterators[i]):
                          EmptyDataIterator.getInstance());
          if (dataIterator != iterators[i]) {
            setDataIterators = true;
            iterators[i] = dataIterator;
          }
        }
      }

      if (setDataIterators)
        container.setDataIterators(iterators);
    }
  }
 
  /**
   * Prepares this service for being discarded.
   * Calls close() on the service implementor if doClose is true.
   * Releases all its resources.
   */
  private Exception prepareToBeDiscarded(boolean doClose,
                                         Exception raisedException)
  {
    if (doClose) {
      try {
        Service service = (Service)m_implementor;
        if (service != null)
          service.close();
      }
      catch (Throwable  closeError) {
        if (raisedException == null)
          raisedException = getSystemException(closeError);
        else // this error is in addition to an already handled exception.
          logNonLoggableException(closeError);
      }
    }

    // free allocated resource
    try {
      cleanup();
    }
    catch (Throwable  cleanupError) {
      // Cleanup runs even when close() failed; only the first failure is returned.
      if (raisedException == null)
        raisedException = getSystemException(cleanupError);
      else // this error is in addition to an already handled exception.
        logNonLoggableException(cleanupError);
    }

    return raisedException;
  }

  /**
   * @param method is null when logging a constructor/factory-method.
   */
  private void logReturn(Level level, Object proxy,
                         Method method, Object[] args,
                         Object returnValue, long elapsedMillis)
  {
    // this is just for logging
    try {
      // Any failure while formatting is swallowed, so logging cannot change the outcome of the
      // call.
      StringBuffer  sb = new StringBuffer(200);

      sb.append("Returning from ");

      if (method == null) {
        // the method is null when a factory-method is called
        sb.append("constructor/factory-method ");
        sb.append(((Class)proxy).getName());
      } else {
        sb.append("method ");
        sb.append(m_implementor.getClass().getName());
        sb.append('.');
        sb.append(method.getName());
      }

      sb.append('(');

      if (args == null || args.length == 0) {
        // do nothing
      } else {
        ClassUtil.appendArguments(sb, args);
      }

      sb.append(')');

      // method is null when logging a constructor.
      if (method != null){
        sb.append(" => ");
        sb.append(returnValue);
      }
      
      sb.append(" (");
      sb.append(elapsedMillis);
      sb.append(" msec)");
      
      sm_logger.log(level, sb.toString());
    } catch (Throwable ignore) {
      // log is not relevant here
    }
  }

  private static void logNonLoggableException(Throwable  exception) {
    if (!(exception instanceof LoggableException))
      ExceptionLogger.getInstance().log(exception);
  }

  /**
   * Returns the ApplicationException, UncheckedApplicationException or SystemException
   * thrown by the invoked method; any other exception is wrapped with a
   * SystemException, and errors are logged and rethrown.
   */
  public static Exception  getSystemException(Throwable  methodExc) {
    /** 
       An InvocationTargetException is unwrapped first.
       ApplicationException, UncheckedApplicationException and SystemException
       are returned as is (no logging).
       Errors are logged and rethrown as is.
       Any other Throwable is wrapped with a SystemException.
    */
    
    try 
    {          
      if (methodExc instanceof java.lang.reflect.InvocationTargetException)
        methodExc = ((java.lang.reflect.InvocationTargetException)methodExc).getTargetException();
        
      // Throwing and catching sorts the exception by type. A null target makes throw raise a
      // NullPointerException, which ends up wrapped in a SystemException.
      throw methodExc;
    } 
    catch(ApplicationException  e) 
    { 
      return e; 
    }
    catch(UncheckedApplicationException  e) 
    { 
      return e; 
    }
    catch(SystemException e) 
    { 
      return e; 
    } 
    catch(java.lang.Error  e) 
    { 
      // Errors are never returned; they are logged and rethrown to the caller.
      ExceptionLogger.getInstance().log(e);
      throw e;  
    }
    catch(Throwable  e) 
    { 
      return new SystemException(e); 
    }
  }
}
