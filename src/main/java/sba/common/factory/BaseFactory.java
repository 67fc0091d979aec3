package sba.common.factory;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;

import java.lang.reflect.AccessibleObject;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import sba.common.logging.LoggerUtil;

/**
 * Base class of the factories in the framework.
 */
public abstract class BaseFactory {

    /**
     * Returns the instance of the implementor class of the specified interface class. 
     * The implementor class is the one registered via {@link #registerImplementorClasses} or,
     * if none is registered, the one returned by {@link #getDefaultImplementorClass}.
     * No constructor arguments are passed.
     * <P>
     * If the specified interface class is not found in the factory object map or the map stores a <CODE>String</CODE>
     * in association with it, the method instantiates the corresponding factory object.
     * 
     * @param interfaceClass the interface class which instance will be returned.
     * @return an instance of the implementor class of <CODE>interfaceClass</CODE>.
     * @throws FactoryException in case of error in collaborating with the {@link FactoryUtil}.
     */
    protected final Object baseGetInstance(Class interfaceClass) throws FactoryException {
	// A value in this map is either absent (use the default implementor), a String class name
	// registered but not yet resolved, or an already resolved Constructor or Method.
	Object factoryObject = m_factoryObjects.get(interfaceClass.getName());
	if (factoryObject == null || factoryObject instanceof String) {
	    factoryObject = getFactoryObject(interfaceClass, (String) factoryObject);
	    // Replaces the name with the resolved object so later calls skip resolution; two threads
	    // may resolve concurrently, and either result is kept.
	    m_factoryObjects.put(interfaceClass.getName(), factoryObject);
	}
	// Any registered value other than a Constructor or Method fails this cast.
	return FactoryUtil.getInstanceFromFactoryObject((AccessibleObject) factoryObject, null);
    }


    /**
     * Registers the specified map entries into the map used to find the implementor classes
     * of root interfaces. 
     * <P>
     * No syntax and consistency check is performed against the specified collection.
     * 
     * @param implementorClasses set of name-value pairs, where the name is the name of the interface and the value is either 
     * the name of its implementor class or a <CODE>Constructor</CODE>/<CODE>Method</CODE> instance.
     * 
     */
    protected final void registerImplementorClasses(Map implementorClasses) {
	// Overwrites existing entries for the same interface names; entries given as class names are
	// resolved on next use.
	m_factoryObjects.putAll(implementorClasses);
    }


    
    protected BaseFactory(Class baseInterfaceClass) {
	m_baseInterfaceClass = baseInterfaceClass;
    }
    
    /**
     * Returns the name of the default implementing class of the specified root interface, which
     * must provide either a public constructor with no arguments or a public static
     * <CODE>getInstance()</CODE> method.
     * <P>
     * Returning <CODE>null</CODE> is an error.
     * 
     * @param rootInterfaceClass the root interface class.
     * @return the name of the default implementing class.
     */
    protected abstract String getDefaultImplementorClass(Class rootInterfaceClass);

    

    private Object getFactoryObject(final Class interfaceClass, String implementorClassName) throws FactoryException {
	boolean defaultImplementor = false;
	if (implementorClassName == null) {
	    defaultImplementor = true;
	    implementorClassName = getDefaultImplementorClass(interfaceClass);
	    // The default implementor is required when nothing was registered, so null is rejected
	    // here.
	    if (implementorClassName == null)
		throw new FactoryException("ERROR DE IMPLEMENTACIÓN: " + getClass().getName() + ": retorna clase de implementación por defecto nula"); 
	}
	
	// Guarded so the argument array is built only when FINEST logging is on.
	if (sm_logger.isLoggable(Level.FINEST)){
	    final String msg = "Clase de implementación: {0} ({1})";
	    final String type = defaultImplementor ? "default" : "especificada explícitamente";
	    final String[]args = {implementorClassName, type};
	    sm_logger.log(Level.FINEST, msg, args);
	}
	
	// Null parameter types: only a no-argument constructor or getInstance() qualifies.
	return FactoryUtil.getFactoryObject(m_baseInterfaceClass, interfaceClass, implementorClassName, null);
    }
   
    

    
    private Class m_baseInterfaceClass;

    private Map m_factoryObjects = new ConcurrentHashMap();

    
    private static final Logger sm_logger = LoggerUtil.getLogger(BaseFactory.class);

    
}
