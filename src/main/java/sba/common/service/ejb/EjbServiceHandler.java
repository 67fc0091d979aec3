/*
 * Acts as a dynamic-proxy invocation handler that forwards calls on a Service interface to a
 * remote or local EJB. Construction looks up the EJB home through JNDI, retrying up to the
 * configured number of attempts and optionally sharing one InitialContext per provider URL. It
 * then creates the bean through a reflective create call and builds or reuses a cached pairing of
 * service methods to EJB interface methods. invoke sends each call through that pairing and locks
 * the bean when its home is not a stateless session. It attaches the bean to returned paginated
 * iterators and translates failures; a failure meaning the container discarded the bean drops the
 * reference, so the next call creates a new one. A no-argument close call, a failed construction
 * and finalization remove the bean and close any exclusive InitialContext, and serialization
 * carries a remote bean's Handle so the reference and mappings can be rebuilt on read.
 */
package sba.common.service.ejb;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.TransactionRolledbackLocalException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.TransactionRolledbackException;

import sba.common.dao.DataIterator;
import sba.common.dao.DataIteratorContainer;
import sba.common.dao.query.Query;
import sba.common.dao.query.QueryResult;
import sba.common.dao.query.Record;
import sba.common.exc.ApplicationException;
import sba.common.exc.ExceptionLogger;
import sba.common.exc.SystemException;
import sba.common.exc.UncheckedApplicationException;
import sba.common.factory.FactoryUtil;
import sba.common.logging.LoggerUtil;
import sba.common.service.Service;
import sba.common.service.ServiceAuthenticationHandler;
import sba.common.service.ServiceHandler;
import sba.common.util.ClassUtil;
import sba.common.util.ReferenceWrapper;
import sba.common.util.StringUtil;
import sba.common.util.StrongReferences;
import sba.common.util.TinyMap;

/**
 * Holds the bean reference, its lookup settings and its create arguments as instance state;
 * m_methodMappings doubles as the open/closed flag and is null once the service is closed.
 */
public final class EjbServiceHandler implements InvocationHandler, Serializable
{
    /**
     * The bean is created here rather than on first call, so a lookup or create failure surfaces
     * from the constructor, and the finally block releases whatever was already acquired.
     */
    public EjbServiceHandler(Class serviceInterface,
                             Object [] initArgs,
                             LookupInfo lookupInfo,
                             ServiceAuthenticationHandler authHandler)
            throws ApplicationException {
        // Rejects an interface that is not a Service subtype before any JNDI work is done.
        FactoryUtil.checkInterfaceSubtype(Service.class, serviceInterface);

        // An empty initArgs array is stored as null, while null and non-empty arrays go through
        // ClassUtil.getParameterValues; createEjbObject later derives create's parameter types
        // from m_initArgs and passes it as the arguments.
        m_initArgs = initArgs == null || initArgs.length != 0 ?
                     ClassUtil.getParameterValues(initArgs) : null;

        m_lookupInfo = lookupInfo;
        m_authHandler = authHandler;

        m_serviceInterfaceName = serviceInterface.getName();		
		
        // success stays false if getEjbObject or getMethodMappings throws, so the finally removes
        // a bean that was already created and closes an exclusive context.
        boolean success = false;
        try {
            m_ejbObject = getEjbObject();

            // getEjbObject() sets m_syncInvocation
            final boolean remoteEjb = m_ejbObject instanceof EJBObject;

            // The remote/local result picks the EJB interface suffix, but mappings are cached by
            // interface name, so the first handler built for an interface fixes the suffix for
            // every later one.
            m_methodMappings = getMethodMappings(serviceInterface, remoteEjb);
            success = true;
        } finally {
            if (! success) {
                remove(true);
            }
        }
    }

    /**
     * Only a method named close called with no arguments is intercepted; a close overload with
     * parameters takes the normal mapped path.
     */
    public Object invoke(Object proxy, Method originalMethod, Object [] args)
            throws Exception {

        // Intercept service termination only
        if ((args == null || args.length == 0) &&
            originalMethod.getName().equals("close")) {
            // Clearing the mappings before removing marks the handler closed, so later calls fail
            // with IllegalStateException instead of silently recreating a bean.
            m_methodMappings = null;
            remove(true);
            return null;
        }

        if (m_methodMappings == null) {
            throw new IllegalStateException("Closed Service");
        }

        // Attempt to call remapped Service method
        final Method method = (Method) m_methodMappings.get(originalMethod);
        // For example toString: the proxy passes the Method declared by Object, which an
        // interface's getMethods never returns, so the handler's own toString answers.
        if (method == null) {
            // Methods without an EJB mapping are invoked on this handler
            return originalMethod.invoke(this, args);
        }

        // The reference is null after a discarded bean was dropped; recreating it also recomputes
        // m_syncInvocation. Threads sharing this proxy share the one new bean, and each call keeps
        // the reference it started with, though another thread may drop it meanwhile.
        final Object ejbObject;
        synchronized (this) {
            if (m_ejbObject == null) {
                m_ejbObject = getEjbObject();
            }
            ejbObject = m_ejbObject;
        }

        // time holds the start timestamp only when FINE logging is on, and is then overwritten
        // with the elapsed milliseconds.
        long time = 0;
        try {
            if (sm_logger.isLoggable(Level.FINE)) {
                time = System.currentTimeMillis();
            }

            // Normalize empty argument arrays
            if (args != null && args.length == 0) {
                // From here on args is either null or non-empty, the form that Method.invoke,
                // initQueryResult and logReturn receive.
                args = null;
            }

            final Object returnValue;
            // Any remote bean whose metadata is not stateless session is called under a lock on
            // the bean reference, so threads sharing this proxy take turns; stateless session
            // beans and all local beans are called concurrently.
            if (m_syncInvocation) {
                synchronized (ejbObject) {
                    returnValue = method.invoke(ejbObject, args);
                }
            } else {
                returnValue = method.invoke(ejbObject, args);
            }

            // A paginated iterator returned directly is given the bean it came from with the flag
            // true; iterators inside a container get the flag only when the container is not a
            // QueryResult.
            if (returnValue instanceof PaginatedDataIterator) {
                final PaginatedDataIterator iterator = (PaginatedDataIterator)
                                                       returnValue;
                iterator.setEjbRemote((EjbRemote) ejbObject, true);
            } else if (returnValue instanceof DataIteratorContainer) {
                handleDataIteratorContainer((DataIteratorContainer) returnValue,
                                            args, ejbObject);
            }

            if (sm_logger.isLoggable(Level.FINE)) {
                time = System.currentTimeMillis() - time;
                logReturn(Level.FINE, method, args, returnValue, time);
            }
            return returnValue;
        } catch (Throwable t) {
            // Method.invoke wraps the bean's own exception in InvocationTargetException, so it is
            // unwrapped before classification; other throwables such as IllegalAccessException are
            // classified as they are.
            if (t instanceof InvocationTargetException) {
                t = t.getCause();
            }

            // getInvocationException rethrows an Error directly, so an Error skips the FINE return
            // log below; it may also drop the bean reference as a side effect.
            final Exception invocationExc = getInvocationException(t);

            if (sm_logger.isLoggable(Level.FINE)) {
                time = System.currentTimeMillis() - time;
                logReturn(Level.FINE, method, args, invocationExc.toString(),
                          time);
            }

            throw invocationExc;
        }
    }

    /**
     * For example an interface named a.b.Foo gives "a.b.Foo (EJB Service)".
     */
    public String toString() {
        return StringUtil.concat(m_serviceInterfaceName, " (EJB Service)");
    }

    /**
     * Removes the bean when the handler is collected without being closed; remove nulls every
     * field it releases, so running it after close does nothing.
     */
    protected void finalize() throws Throwable {
        remove(true);
        super.finalize();
    }

    //////////////////////////////: PRIVATE /////////////////////////////////

    /**
    * Creates the EJB and sets m_syncInvocation.
    */
    private Object getEjbObject() throws ApplicationException {
        // m_syncInvocation is assigned only after create returned a non-null bean, so a failed
        // attempt leaves the previous value in place.
        Object ejbHome = null;
        Object ejbObject = null;
        try {
            ejbHome = lookupEjbHome();
            ejbObject = createEjbObject(ejbHome);

            if (ejbObject == null) {
                throw new SystemException(
                        "Abnormal EJB Container behaviour: EJBHome/EJBLocalHome.create() returned null");
            }
            m_syncInvocation = requiresSynchronizedInvocation(ejbHome);
            return ejbObject;
        } finally {
            // Only when a home was found but no bean resulted does this call remove(true), which
            // releases the exclusive InitialContext that lookupEjbHome may have opened.
            if (ejbHome != null && ejbObject == null) {
                // Could not create EJBObject => close context if any
                remove(true);
            }
        }
    }
	
    /**
     * Without a provider URL, or with context caching off, each handler opens its own
     * InitialContext, authenticates on every lookup and keeps the context for remove to close;
     * otherwise one ReferenceWrapper per provider URL is shared by all handlers of this class.
     */
    private Object lookupEjbHome() {
        final String providerUrl = m_lookupInfo.m_jndiProps == null ? null :
                                  (String) m_lookupInfo.m_jndiProps.get
                                  ("java.naming.provider.url");

        Object ejbHome;
        Hashtable jndiProperties = m_lookupInfo.m_jndiProps;
        ReferenceWrapper initialContextRef = null;

        if (providerUrl == null || ! m_lookupInfo.m_contextCache) {
            // Exclusive InitialContext (no InitialContext cache)
            if (m_authHandler != null) {
                jndiProperties = addAuthenticationProperties(jndiProperties,
                                                             m_authHandler);
            }
            initialContextRef = new ReferenceWrapper(null);
            ejbHome = doLookupEjbHome(initialContextRef, jndiProperties);
            // Reached only after a successful lookup, so the wrapper holds the open context that
            // remove must later close.
            m_ejbInitialContext = (InitialContext) initialContextRef.get();
            return ejbHome;
        }
		
        // Static cache control
        synchronized (EjbServiceHandler.class) {

            // Create InitialContext cache lazily
            if (sm_contextCache == null) {
                sm_contextCache = new TinyMap();
            }

            // Get shared InitialContext wrapper for this AppServerURL
            initialContextRef = (ReferenceWrapper) sm_contextCache.
                                                    get(providerUrl);
            if (initialContextRef == null) {
                // InitialContext wrapper not yet created
                initialContextRef = new ReferenceWrapper(null);
                sm_contextCache.put(providerUrl, initialContextRef);
            }
        }

        // Per Application Server InitialContext protection
        synchronized (initialContextRef) {
            // Credentials are added when an auth handler exists and either the shared context is
            // not created yet or single-auth is off; with single-auth on, later handlers reuse the
            // first handler's authenticated context without sending their own credentials.
            if (m_authHandler != null &&
                (initialContextRef.get() == null ||
                 ! m_lookupInfo.m_contextSingleAuth)) {
                    // Either first time access for this AppServerURL or
                    // multiple authentication is required
                    jndiProperties = addAuthenticationProperties(
                                             jndiProperties, m_authHandler);
            }

            // Holding the wrapper's lock serializes lookups on one provider URL, so only one
            // thread at a time creates, reuses or replaces the shared context.
            ejbHome = doLookupEjbHome(initialContextRef, jndiProperties);
        } // end of synchronized InitialContext access

        return ejbHome;
    }
	
    /**
     * Makes up to m_lookupAttempts tries; each reuses the wrapper's context if present, else
     * creates one from jndiProperties. A failure clears the wrapper and closes the context, so the
     * next try builds a fresh one; with 3 attempts and a stale cached context, try 1 fails on it
     * and try 2 creates a new context.
     */
    private Object doLookupEjbHome(ReferenceWrapper initialContextRef,
                                   Hashtable jndiProperties) {
        // Allow a limited number of lookup attempts
		
        Object ejbHome = null;
        InitialContext initialContext = null;
        Exception retryExc = null;

        for (int i = 0; i < m_lookupInfo.m_lookupAttempts; ++i) {
            try {
                if (sm_logger.isLoggable(Level.FINER)) {
                    String msg = (initialContextRef.get() == null) ?
                                     "creating InitialContext" :
                                     "reutilizing InitialContext";
                        msg = StringUtil.concat("Lookup #",
                                                Integer.toString(i + 1),
                                                " (", msg, "): ",
                                                m_lookupInfo.toString());
                        sm_logger.finer(msg);
                }

                if (initialContextRef.get() == null) {
                    initialContext = new InitialContext(jndiProperties);
                } else {
                    initialContext = (InitialContext) initialContextRef.get();
                }

                ejbHome = initialContext.lookup(m_lookupInfo.m_jndiName);
                if (ejbHome == null) {
                    // A null lookup result becomes a NamingException so it takes the same retry
                    // path as a failed lookup.
                    throw new NamingException("Abnormal EJB Container behaviour: InitialContext.lookup() returned null");
                }

                // The wrapper is set only after a successful lookup, which keeps a freshly created
                // but unused context out of the shared cache.
                initialContextRef.set(initialContext);
                return ejbHome;
            } catch (Exception exc) {
                retryExc = exc;
                initialContextRef.set(null); // invalidate InitialContext

                sm_logger.log(Level.FINER, null, exc);

                try {
                    sm_logger.finer("Closing InitialContext which originated the exception");
                    // If the InitialContext constructor threw on this try, initialContext still
                    // holds the previous try's context or null; any failure from close, including
                    // that case, is logged and ignored.
                    initialContext.close();
                } catch (Throwable ignore) {
                    sm_logger.log(Level.FINER, null, ignore);
                }
            }
        } // end of i loop

        assert retryExc != null;
        // The last try's exception becomes the cause; the message is LookupInfo.toString, which
        // hides the principal and credentials.
        throw new SystemException(m_lookupInfo.toString(), retryExc);
    }
	
    /**
     * Looks up a public create method on the home's runtime class whose parameter types equal
     * those derived from m_initArgs, and invokes it reflectively with those same values.
     */
    private Object createEjbObject(Object ejbHome) throws ApplicationException {
        final Class [] parameterTypes = ClassUtil.getParameterTypes(m_initArgs);

        if (sm_logger.isLoggable(Level.FINER)) {
            logEjbCreate(Level.FINER, parameterTypes);
        }

        try {
            // getMethod needs an exact parameter type match, so a create taking a supertype of an
            // argument's type is not found and ends in the NoSuchMethodException branch.
            final Method method = ejbHome.getClass().getMethod("create",
                                                               parameterTypes);
            return method.invoke(ejbHome, m_initArgs);
        } catch (NoSuchMethodException exc) {
            final StringBuffer sb = new StringBuffer(200);
            sb.append(m_serviceInterfaceName);
            sb.append(": Implementation class has no public constructor, nor public static factory method (getInstance), ");
            if (parameterTypes == null || parameterTypes.length == 0) {
                sb.append("with no parameters");
            } else {
                sb.append("with the supplied parameters: ");
                ClassUtil.appendParameterTypes(sb, parameterTypes);
            }
            throw new SystemException(sb.toString());
        } catch (Throwable t) {
            // Rethrowing the result of getSystemException lets it leave with its own type;
            // anything that is not an ApplicationException, UncheckedApplicationException or Error
            // is cast to SystemException.
            try {
                throw ServiceHandler.getSystemException(t);
            } catch (ApplicationException ae) {
                throw ae;
            } catch (UncheckedApplicationException ue) {
                throw ue;
            } catch (Error e) {
                throw e;
            } catch (Throwable other) {
                throw (SystemException) other;
            }
        }
    }

    /**
     * With close true the container is asked to remove the bean; with false the reference is only
     * forgotten, for a bean the container already discarded. The reference is cleared even if
     * remove fails, an exclusive InitialContext is closed, and a shared cached context is left
     * open.
     */
    private synchronized void remove(boolean close) {
        // Best-effort basis

        if (m_ejbObject != null) {
            try {
                if (close) {
                    sm_logger.finer("Invoking EJBObject/EJBLocalObject.remove()");
                    if (m_ejbObject instanceof EJBObject) {
                        ((EJBObject) m_ejbObject).remove();
                    } else {
                        ((EJBLocalObject) m_ejbObject).remove();
                    }
                }
            } catch (Throwable t) { // also catches RemoteException, etc.
                sm_logger.log(Level.FINER, null, t);
            } finally {
                m_ejbObject = null;
            }
        }

        if (m_ejbInitialContext != null) {
            try {
                sm_logger.finer("Closing EJB's exclusive InitialContext (no InitialContext cache)");
                m_ejbInitialContext.close();
            } catch (Throwable t) {
                sm_logger.log(Level.FINER, null, t);
            } finally {
                m_ejbInitialContext = null;
            }
        }
    }

    /**
     * Attaches the bean to each paginated iterator inside the container, and for a QueryResult
     * also passes the query's record on.
     */
    private void handleDataIteratorContainer(DataIteratorContainer container,
                                             Object[] args, Object ejbObject) {
        final boolean isQueryResult = container instanceof QueryResult;
        final DataIterator [] dataIterators = container.
                                      getDataIterators();

        if (dataIterators != null) {
            DataIterator dataIterator;
            for (int i = 0; i < dataIterators.length; ++i) {
                dataIterator = dataIterators[i];
                // The second argument is false for iterators inside a QueryResult and true for
                // those of any other container.
                if (dataIterator instanceof PaginatedDataIterator) {
                    ((PaginatedDataIterator) dataIterator).
                           setEjbRemote((EjbRemote) ejbObject,
                           ! isQueryResult);
                }
            }
        }

        if (isQueryResult) {
            initQueryResult((QueryResult) container, args);
        }
    }

    /**
     * Uses the Record of the first Query argument; with no Query argument, or a null record, the
     * result is left untouched. For args ("x", q1, q2), q1's record is used.
     */
    private void initQueryResult(QueryResult queryResult,
                                 Object [] args) {
        Record record = null;
        Object arg;

        if (args != null) {
            for (int i = 0; i < args.length; ++i) {
                arg = args[i];
                if (arg instanceof Query) {
                    record = ((Query) arg).getRecord();
                    break;
                }
            }
        }

        if (record != null) {
            queryResult.initPostDeserialization(record);
        }
    }

    /**
     * The remote bean's Handle is fetched just for the write, so defaultWriteObject writes it with
     * the other non-transient fields, and it is cleared again afterwards.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        sm_logger.finest("Serializing");

        if (m_ejbObject instanceof EJBObject) {
            // Serialize the EJB handle for remote EJBObjects
            try {
                m_ejbHandle = ((EJBObject) m_ejbObject).getHandle();
                stream.defaultWriteObject();
            } finally {
                // Memory conscious
                m_ejbHandle = null;
            }
        }
    }

    private void readObject(ObjectInputStream stream)
            throws IOException, ClassNotFoundException {

        sm_logger.finest("Deserializing");

        // m_syncInvocation and the lookup fields come back from the default read; m_methodMappings
        // and m_ejbInitialContext are transient and start null.
        stream.defaultReadObject();

        // A non-null handle means a remote bean was written; the bean is re-obtained from the
        // handle and replaces whatever reference the default read restored.
        if (m_ejbHandle != null) {
            try {
                m_ejbObject = m_ejbHandle.getEJBObject();

                // Method mappings come from the static cache for this interface, and are built
                // there when no handler for it was built in this JVM yet (a handle is remote)
                m_methodMappings = getMethodMappings(m_serviceInterfaceName);
                if (m_methodMappings == null) {
                    m_methodMappings = getMethodMappings(Class.forName(m_serviceInterfaceName,
                            true, Thread.currentThread().getContextClassLoader()), true);
                }

                assert m_methodMappings != null;
            } finally {
                // Memory conscious
                m_ejbHandle = null;
            }
        }
    }

    /**
     * Converts the bean's failure into the exception invoke throws, and marks as discarded the
     * failures after which the container no longer holds the bean. A RemoteException whose detail
     * is a remote-origin SystemException passes that exception through and drops the bean; with
     * another origin the bean is kept; any other RemoteException is wrapped and drops the bean.
     */
    private Exception getInvocationException(Throwable t) {
        boolean discarded = false;
        Exception returnExc = null;

        // Rethrown Error's
        try {
            // Rethrowing and catching by type classifies t; subclasses come first because
            // NoSuchObjectException and TransactionRolledbackException extend RemoteException, and
            // the two Local exceptions extend EJBException.
            throw t;
        } catch (Error err) {
            ExceptionLogger.getInstance().log(err);
            throw err;
        } catch (ApplicationException appExc) {
            returnExc = appExc;
        } catch (UncheckedApplicationException unchAppExc) {
            returnExc = unchAppExc;
        } catch (SystemException sysExc) {
            returnExc = sysExc;
        } catch (NoSuchObjectException exc) {
            discarded = true;
            returnExc = new SystemException(exc);
        } catch (TransactionRolledbackException exc) {
            discarded = true;
            // The nested detail is wrapped when present, otherwise the rolled-back exception
            // itself.
            final Throwable cause = exc.detail == null ? exc : exc.detail;
            returnExc = new sba.common.resource.TransactionRolledbackException(cause);
        } catch (RemoteException exc) {
            Throwable cause = exc.detail;
            if (cause != null && cause instanceof SystemException) {
                // Propagate SystemException from remote tier without wrapping
                final SystemException sysExc = (SystemException) cause;
                if (sysExc.isRemoteOrigin()) {
                    discarded = true;
                }
                returnExc = sysExc;
            } else {
                discarded = true;
                returnExc = new SystemException(exc);
            }
        } catch (NoSuchObjectLocalException exc) {
            discarded = true;
            returnExc = new SystemException(exc);
        } catch (TransactionRolledbackLocalException exc) {
            discarded = true;
            // The exception the container reports as the cause is preferred over the local
            // exception itself.
            Throwable cause = exc.getCausedByException() == null ?
                                 exc : exc.getCausedByException();
            returnExc = new sba.common.resource.TransactionRolledbackException(cause);
        } catch (EJBException exc) {
            discarded = true;
            // Propagate SystemException from EJB tier without wrapping
            Throwable cause = exc.getCausedByException();
            if (cause != null && cause instanceof SystemException) {
                returnExc = (SystemException) cause;
            } else {
                returnExc = new SystemException(exc);
            }
        } catch (Throwable other) {
            returnExc = new SystemException(other);
        }

        if (discarded) {
            // Discarded EJBObject
            sm_logger.finer("EJBObject/EJBLocalObject was discarded by the EJB Container");
            // remove(false) skips the container remove call and nulls m_ejbObject, so the next
            // invoke creates a new bean; it also closes an exclusive InitialContext, which the
            // next lookup reopens.
            remove(false);
        }
        return returnExc;
    }

    /**
     * Writes "Invoking EJBObject/EJBLocalObject.create(...)" with the parameter types; any
     * formatting failure is swallowed so logging cannot change the outcome of create.
     */
    private void logEjbCreate(Level level, Class [] parameterTypes) {
        try {
            final StringBuffer sb = new StringBuffer(200);
            sb.append("Invoking EJBObject/EJBLocalObject.create(");
            if (parameterTypes != null && parameterTypes.length != 0) {
                ClassUtil.appendParameterTypes(sb, parameterTypes);
            }
            sb.append(')');
            sm_logger.log(level, sb.toString());
        } catch (Throwable ignore) {}
    }

    /**
     * Writes lines like "Returning from method a.B.find(args) => result (12 msec)"; on failure
     * invoke passes the exception's toString as returnValue. Formatting errors are swallowed.
     */
    private void logReturn(Level level,
                           Method method,
                           Object [] args,
                           Object returnValue,
                           long elapsedMillis) {
        try {
            final StringBuffer sb = new StringBuffer(200);
            sb.append("Returning from method ");
            sb.append(m_serviceInterfaceName);
            sb.append('.');
            sb.append(method.getName());
            sb.append('(');
            if (args != null && args.length != 0) {
                ClassUtil.appendArguments(sb, args);
            }
            sb.append(')');
            sb.append(" => ");
            sb.append(returnValue);
            sb.append(" (");
            sb.append(elapsedMillis);
            sb.append(" msec)");
            sm_logger.log(level, sb.toString());
        } catch (Throwable ignore) {}
    }

    /**
     * Only a remote home whose metadata says stateless session gets unsynchronized calls; a local
     * home always does, and if the metadata call fails, calls are synchronized.
     */
    private boolean requiresSynchronizedInvocation(Object ejbHome) {
        final boolean syncInvocation;
        if (ejbHome instanceof EJBHome) {
            try {
                syncInvocation = ! ((EJBHome) ejbHome).getEJBMetaData().
                                                     isStatelessSession();
            } catch (RemoteException exc) {
                // paranoid
                return true;
            }
        } else {
            syncInvocation = false;
        }
        return syncInvocation;
    }
	
    //////////////////////////////: STATIC /////////////////////////////////

    private static Hashtable addAuthenticationProperties(
                                 Hashtable jndiProperties,
                                 ServiceAuthenticationHandler authHandler) {
        // Returns a copy of jndiProperties, or a new table when it is null, holding the auth
        // handler's principal and credentials, so the caller's table, possibly LookupInfo's own,
        // stays unchanged.
        if (sm_logger.isLoggable(Level.FINER)) {
            final String msg = StringUtil.concat(
                    "Invoking ServiceAuthenticationHandler: ",
                    authHandler.toString());
            sm_logger.finer(msg);
        }

        // Never modify the shared JNDI properties
        jndiProperties = jndiProperties == null ? new Hashtable() :
                         (Hashtable) jndiProperties.clone();
        // Hashtable rejects null values, so a null principal or credentials makes put throw
        // NullPointerException.
        jndiProperties.put("java.naming.security.principal",
                           authHandler.getPrincipal());
        jndiProperties.put("java.naming.security.credentials",
                           authHandler.getCredentials());
        return jndiProperties;
    }

    /**
     * The lock-free read serves the common case, and the check under the lock ensures only one
     * thread builds and stores the map for an interface name; remoteEjb matters only for that
     * first build.
     */
    private static Map getMethodMappings(Class serviceInterface,
                                         boolean remoteEjb) {
        Map mappings = (Map) sm_methodMappings.get(serviceInterface.getName());
        if (mappings == null) {
            synchronized (sm_methodMappings) {
                // Double check under lock
                mappings = (Map) sm_methodMappings.
                                     get(serviceInterface.getName());
                if (mappings == null) {
                    mappings = newMethodMappings(serviceInterface, remoteEjb);
                    sm_methodMappings.put(serviceInterface.getName(),
                                          mappings);
                }
            }
        }
        return mappings;
    }

    /**
     * Returns null when no mapping for the name was built by this class yet.
     */
    private static Map getMethodMappings(String serviceInterfaceName) {
        return (Map) sm_methodMappings.get(serviceInterfaceName);
    }

    /**
     * Pairs each service method with the same-position EJB interface method after both are sorted
     * canonically; counts must be equal and names must match pair by pair, else SystemException.
     * The service side uses getMethods, which includes inherited methods, while the EJB side uses
     * getDeclaredMethods, so the EJB interface must declare every method itself.
     */
    private static Map newMethodMappings(Class serviceInterface,
                                         boolean remoteEjb) {
        final String classSuffix = remoteEjb ? "Remote" : "Local";
        final Class ejbInterface = getEjbInterface(serviceInterface, classSuffix);

        final Method [] serviceMethods = serviceInterface.getMethods();
        final Method [] ejbMethods = ejbInterface.getDeclaredMethods();
        if (serviceMethods.length != ejbMethods.length) {
            throw new SystemException(new StringBuffer().
                    append("Service methods mismatch: ").
                    append(serviceInterface.getName()).
                    append(" vs. ").
                    append(ejbInterface.getName()).toString());
        }

        // Both method sets are paired by canonical order
        ClassUtil.sortCannonically(serviceMethods);
        ClassUtil.sortCannonically(ejbMethods);

        final Map mappings;
        // Up to 8 methods use TinyMap and larger sets use HashMap; 5 methods give TinyMap(5), 12
        // give HashMap(12).
        if (serviceMethods.length <= 8) {
            mappings = new TinyMap(serviceMethods.length);
        } else {
            mappings = new HashMap(serviceMethods.length);
        }

        for (int i = 0; i < serviceMethods.length; ++i) {
            // Only names are compared, so overloads rely on the canonical sort for their pairing;
            // parameter types are not checked here.
            if (! serviceMethods[i].getName().equals(ejbMethods[i].getName())) {
                throw new SystemException(new StringBuffer().
                        append("Service methods mismatch: (").
                        append(i).
                        append("): ").
                        append(serviceInterface.getName()).
                        append(" vs. ").
                        append(ejbInterface.getName()).toString());
            }
            mappings.put(serviceMethods[i], ejbMethods[i]);
        }
        return mappings;
    }

    /**
     * Builds the EJB interface name from the service interface, the "ejb" part and the Remote or
     * Local suffix, and loads it relative to the service interface; any failure becomes a
     * SystemException.
     */
    private static Class getEjbInterface(Class serviceInterface, String classSuffix) {
        try {
            final String className = FactoryUtil.composeClassName(
                                         serviceInterface, "ejb", classSuffix);
            return ClassUtil.forName(className, serviceInterface);
        } catch (Throwable t) {
            throw (SystemException) ServiceHandler.getSystemException(t);
        }
    }

    // Caches Method mappings (key=service interface name)
    private static final Map sm_methodMappings =
                         new ConcurrentReaderHashMap();

    // Static initial context cache
    private static Map sm_contextCache;

    // Logger
    private static final Logger sm_logger = LoggerUtil.getLogger(
            EjbServiceHandler.class);

static { // keep a strong reference to this class
    StrongReferences.add(EjbServiceHandler.class);
}

    //////////////////////// SERIALIZABLE INSTANCE /////////////////////////

    private ServiceAuthenticationHandler m_authHandler;
    /**
     * The caller's reference is kept and its fields are read on every lookup, so later changes to
     * it affect beans recreated after a discard.
     */
    private LookupInfo m_lookupInfo;

    /**
     * Null when create takes no arguments; reused each time the bean is recreated.
     */
    private Object [] m_initArgs;
    /**
     * Kept as a name so it serializes and keys the static mapping cache.
     */
    private String m_serviceInterfaceName;

    // Key=service interface Method
    // Value=EJB interface Method
    private transient Map m_methodMappings; // not part of serialized state

    /**
     * Null after close or after the container discarded the bean; invoke reads and replaces it
     * under this handler's monitor, the same lock remove holds.
     */
    private Object m_ejbObject;
    /**
     * Recomputed whenever a bean is created; true for a remote home whose bean is not stateless
     * session.
     */
    private boolean m_syncInvocation;
    /**
     * Non-null only while writeObject or readObject runs.
     */
    private Handle m_ejbHandle;
    private transient InitialContext m_ejbInitialContext; // the original closes it in remove()

    //////////////////// INNER CLASS - LOOKUP INFORMATION //////////////////

    public static final class LookupInfo implements Cloneable, Serializable {
        //////////////////////////////: PUBLIC /////////////////////////////////	
        public Object clone() {
            // The JNDI table is copied so the clone's properties can change independently, though
            // the values inside are shared.
            try {
                LookupInfo clone = (LookupInfo) super.clone();
                if (m_jndiProps != null) {
                    clone.m_jndiProps = (Hashtable) m_jndiProps.clone();
                }
                return clone;
            } catch (CloneNotSupportedException exc) {
                // Never thrown
                throw (InternalError) new InternalError().initCause(exc);
            }
        }

        /**
         * Produces text like "lookup-attempts:2, context-cache:true, context-single-auth:false,
         * jndi-name:ejb/Foo, jndi-properties:{k=v, java.naming.security.credentials=<HIDDEN>}".
         */
        public String toString() {
            final StringBuffer sb = new StringBuffer(500);
            sb.append("lookup-attempts:");
            sb.append(m_lookupAttempts);
            sb.append(", context-cache:");
            sb.append(m_contextCache);
            sb.append(", context-single-auth:");
            sb.append(m_contextSingleAuth);
            sb.append(", jndi-name:");
            sb.append(m_jndiName);
            sb.append(", jndi-properties:");
            if (m_jndiProps == null) {
                sb.append("{}");
            } else {
                String key;
                String value;
                Map.Entry entry = null;

                final Iterator entries = m_jndiProps.entrySet().iterator();
                sb.append('{');
                while (entries.hasNext()) {
                    // entry is null only before the first entry, so the separator goes between
                    // entries and never before the first.
                    if (entry != null) {
                        sb.append(", ");
                    }
                    entry = (Map.Entry) entries.next();
                    key = entry.getKey().toString();
                    sb.append(key);
                    sb.append('=');

                    // Hide security principal and credentials
                    value = String.valueOf(entry.getValue());
                    if (key.equals("java.naming.security.principal") ||
                        key.equals("java.naming.security.credentials")) {

                        value = "<HIDDEN>";
                    }

                    sb.append(value);
                }
                sb.append('}');
            }
            return sb.toString();
        }

        //////////////////////// FULLY INITIALIZED INSTANCE /////////////////////////

        public int m_lookupAttempts = 1;
        /**
         * Has effect only with a provider URL in m_jndiProps; then handlers share one
         * InitialContext per URL.
         */
        public boolean m_contextCache = false;
        /**
         * Matters only with the cache: credentials are then added only when the shared context is
         * first created.
         */
        public boolean m_contextSingleAuth = false;
        public String m_jndiName;
        /**
         * Null means no provider URL, which forces an exclusive InitialContext per handler.
         */
        public Hashtable m_jndiProps; // optional
    } // end of static inner class LookupInfo
} // end of class EjbServiceHandler
