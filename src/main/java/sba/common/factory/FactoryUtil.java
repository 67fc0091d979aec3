package sba.common.factory;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import sba.common.exc.ExceptionLogger;
import sba.common.exc.SystemException;
import sba.common.util.ClassUtil;
import sba.common.util.StringUtil;

/**
 * Utility methods for handling factories.
 */
public abstract class FactoryUtil {

    /**
     * Returns an instance of the <CODE>implClassName</CODE> class, produced by its public
     * constructor or public static <CODE>getInstance</CODE> method matching the
     * <CODE>initArgs</CODE> parameter types.
     * <P>
     * This methods performs some runtime check:
     * <UL>
     * <LI>asserts that <CODE>interfaceClass</CODE> is an interface and a subtype
     * of <CODE>rootInterfaceClass</CODE>.
     * <LI>asserts that the <CODE>implClassName</CODE> class is a subtype
     * of <CODE>interfaceClass</CODE>.
     * <LI>asserts that a constructor or a <CODE>getInstance</CODE> method exists within
     * <CODE>implClassName</CODE> that matches the specified <CODE>initArgs</CODE> parameter types.
     * </UL>
     * 
     * @param rootInterfaceClass root interface, that identifies the set of interfaces
     *        that will be handled by this factory.
     * @param interfaceClass the common interface of the implementing class.
     * @param implClassName the name of the implementing class.
     * @param initArgs arguments to be passed to the initializer, possibly <CODE>null</CODE>
     *        if no initializer is needed.
     * @return an instance of the class implementing the specified service.
     * @throws FactoryException in case the specified <CODE>implClassName</CODE> cannot be loaded within the application
     *        ClassLoader or its construction is unsuccessful.
     * @throws IllegalArgumentException if a class does not implement the expected interface.
     */
    public static Object getInstance(Class rootInterfaceClass, Class interfaceClass, String implClassName, Object[] initArgs) throws FactoryException {
	final Class[] parameterTypes = ClassUtil.getParameterTypes(initArgs);
	AccessibleObject factoryObject = getFactoryObject(rootInterfaceClass, interfaceClass, implClassName, parameterTypes);
	return getInstanceFromFactoryObject(factoryObject, initArgs);
    }


    /**
     * Checks whether or not the specified interface is a subtype of the <CODE>rootInterfaceClass</CODE> interface.
     *
     * @param rootInterfaceClass the root interface.
     * @param interfaceClass the specified interface to check.
     * @throws IllegalArgumentException if the check fails.
     */
    public static void checkInterfaceSubtype(Class rootInterfaceClass, Class interfaceClass) throws IllegalArgumentException {
	if (!interfaceClass.isInterface()) {
	    String msg =  StringUtil.concat(interfaceClass.getName(), " is not an interface");
	    throw new IllegalArgumentException(msg);
	}
	
	// Passes when interfaceClass is rootInterfaceClass itself.
	String msg = checkSubtypeOf(interfaceClass, rootInterfaceClass);
	if (msg != null) 
	    throw new IllegalArgumentException(msg);

    }
    


    /**
     * Composes the name of the implementing class.
     * For instance, for the: <CODE>(com.example.MyService.class, "impl", "Impl")</CODE> input,
     * a <CODE>com.example.impl.MyServiceImpl</CODE> string is returned.
     *
     * @param baseClass the service interface the implementation of which is needed.
     * @param implSubpackage name of the sub-package where the implementation class resides.
     * @param implSuffix the suffix of the implementation class. For instance, in the <CODE>MyServiceImpl</CODE> instance,
     *        <CODE>MyService</CODE> is the <I>base</I> name of this service while and <CODE>Impl</CODE> is the suffix.
     *
     * @return the correct name of the implementing class, according to the specified parameters.
     */
    public static String composeClassName(Class baseClass, String implSubpackage, String implSuffix) {
	final String baseClassName = baseClass.getName();
	// Without a subpackage the suffix is simply appended: (MyService, null, "Impl") gives
	// com.example.MyServiceImpl; with both null the name is returned unchanged.
	if (implSubpackage == null) {
	    if (implSuffix == null)
		return baseClassName;
	
	    return StringUtil.concat(baseClassName, implSuffix);
	}

	if (implSuffix == null)
	    implSuffix = "";
	
		
	// A class in the default package has no dot; the subpackage then becomes the whole package,
	// e.g. impl.MyServiceImpl.
	int index = baseClassName.lastIndexOf('.');
	if (index < 0)
	    return StringUtil.concat(implSubpackage, ".", baseClassName, implSuffix);
	    
	// Exact final length, e.g. com.example.MyService (21) + impl (4) + dot (1) + Impl (4) = 30.
	int len = baseClassName.length() + implSubpackage.length() + 1 + implSuffix.length();
	StringBuffer sb = new StringBuffer(len);
	sb.append(baseClassName);
	// Both inserts go right after the last dot (index 11 gives position 12); inserting the dot
	// first and then the subpackage at the same position yields com.example.impl.MyService before
	// the suffix.
	sb.insert(index+1, '.');
	sb.insert(index+1, implSubpackage);
	sb.append(implSuffix);
	
	return sb.toString();
    }


    /**
     * Returns an accessible object (<CODE>Constructor</CODE> or <CODE>Method</CODE>) that can be
     * used to produce instances of this factory implementing class.
     * <P>
     * This method performs some runtime check:
     * <UL>
     * <LI>asserts that <CODE>interfaceClass</CODE> is an interface and a subtype
     * of <CODE>rootInterfaceClass</CODE>.
     * <LI>asserts that the <CODE>implClassName</CODE> class is a subtype
     * of <CODE>interfaceClass</CODE>.
     * <LI>asserts that a public constructor or a public static <CODE>getInstance</CODE> method
     * exists within <CODE>implClassName</CODE> that matches the specified parameter types.
     * </UL>
     * 
     * @param rootInterfaceClass the local interface that provides the context for this factory.
     * @param interfaceClass the common interface of the implementing class.
     * @param implClassName the name of the implementing class.
     * @param parameterTypes the parameter types to be passed to the initializer, possibly <CODE>null</CODE>
     *        if no initializer is needed.
     * @return the accessible object that can be used to produce instances of this factory implementing class.
     * @throws FactoryException in case of error in creating the accessible object.
     * @throws IllegalArgumentException if an argument is <CODE>null</CODE> or a class does not implement the expected interface.
     */
    public static AccessibleObject getFactoryObject(Class rootInterfaceClass, Class interfaceClass, String implClassName, Class[] parameterTypes) throws FactoryException {
	// All three are dereferenced below, so null is rejected up front.
	if (rootInterfaceClass == null || interfaceClass == null || implClassName == null)
	    throw new IllegalArgumentException();


	checkInterfaceSubtype(rootInterfaceClass, interfaceClass);

	
	// Empty types make both lookups below search for no-argument members.
	if (parameterTypes == null)
	    parameterTypes = ClassUtil.EMPTY_TYPES;

	Class implementorClass;
	try {
	    implementorClass = ClassUtil.forName(implClassName, interfaceClass);
	    String msg = checkSubtypeOf(implementorClass, interfaceClass);
	    if (msg != null)
		throw new IllegalArgumentException(msg);
	}
	catch (ClassNotFoundException exc) {
	    throw getFactoryException(exc);
	}
	catch (ExceptionInInitializerError exc) {
	    // A failing static initializer of the implementor surfaces here and is unwrapped by
	    // getFactoryException.
	    throw getFactoryException(exc);
	}

	try {
	    // A public constructor takes precedence over a getInstance method with the same parameter
	    // types.
	    Constructor constructor = implementorClass.getConstructor(parameterTypes);
	    int modifiers = constructor.getModifiers();
	    if ((modifiers & Modifier.PUBLIC) != 0)
		return constructor;
	} catch (NoSuchMethodException exc) {
	}

	try {
	    // getMethod also finds inherited public methods; the method must be static and declare a
	    // return type assignable to interfaceClass, otherwise it is ignored and the error below is
	    // thrown.
	    Method method = implementorClass.getMethod(GET_INSTANCE_METHOD_NAME, parameterTypes);
	    int modifiers = method.getModifiers();
	    if ((modifiers & Modifier.PUBLIC) != 0 && (modifiers & Modifier.STATIC) != 0) {
		Class returnType = method.getReturnType();
		String msg = checkSubtypeOf(returnType, interfaceClass);
		if (msg == null) 
		    return method;
	    }
	} catch (NoSuchMethodException exc) {
	}

	final StringBuffer sb = new StringBuffer(200);
	sb.append(implementorClass.getName());
	sb.append(" has no 'public constructor' nor 'public static method " + GET_INSTANCE_METHOD_NAME + "' ");

	if (parameterTypes.length == 0) {
	    sb.append("with no args");
	}
	else {
	    sb.append("with the specified args: ");
	    ClassUtil.appendParameterTypes(sb, parameterTypes);
	}
	throw new FactoryException(sb.toString());
    }

    /**
     * Returns an instance from the specified accessibe object (<CODE>Constructor</CODE> or <CODE>Method</CODE>)
     * that can be used to produce instances of this factory implementing class. 
     * 
     * @param factoryObject the accessible object, as returned by {@link #getFactoryObject}.
     * @param initArgs arguments to be passed to the initializer the factory object.
     * @return an instance of the implementing class identified by this factory object.
     * @throws FactoryException in case of error in creating the accessible object.
     */
    public static Object getInstanceFromFactoryObject(AccessibleObject factoryObject, Object[] initArgs) throws FactoryException {
	initArgs = ClassUtil.getParameterValues(initArgs);
	try {
	    final Object instance;
	    if (factoryObject instanceof Constructor) {
		Constructor constructor = (Constructor) factoryObject;
		instance = constructor.newInstance(initArgs);
	    }
	    else if (factoryObject instanceof Method) {
		Method method = (Method) factoryObject;
		// Null target, since getFactoryObject only returns static getInstance methods.
		instance = method.invoke(null, initArgs);
	    }
	    else {
		// getFactoryObject only produces a Constructor or a Method; with assertions off, any other
		// object yields null.
		assert(false) : factoryObject.getClass().getName();
		instance = null;
	    }
	    
	    return instance;
	} catch (IllegalAccessException exc) {
	    throw getFactoryException(exc);
	} catch (IllegalArgumentException exc) {
	    throw getFactoryException(exc);
	} catch (InstantiationException exc) {
	    throw getFactoryException(exc);
	} catch (InvocationTargetException exc) {
	    // getFactoryException unwraps the target's own exception from InvocationTargetException.
	    throw getFactoryException(exc);
	} catch (ExceptionInInitializerError exc) {
	    throw getFactoryException(exc);
	}
    }


    /**
     * Checks whether the second class is a supertype of the first class
     * (can also be the same class).
     * 
     * @param subtype the class that should be subtype of <CODE>supertype</CODE>.
     * @param supertype the class of the supertype.
     * @return a non null <CODE>String</CODE> if the classes do not meet the
     *         requirements, <CODE>null</CODE> if the check is successful.
     */
    public static String checkSubtypeOf(Class subtype, Class supertype) {
	String msg = null;
	if (subtype != supertype && !supertype.isAssignableFrom(subtype))
	    msg = StringUtil.concat(subtype.getName(), " is not a subtype of ", supertype.getName());
	return msg;
    }


    /**
     * Declared to return so callers can write throw getFactoryException(exc), but Errors and
     * SystemExceptions are thrown from here directly. Only one level of cause is unwrapped.
     */
    static FactoryException getFactoryException(Throwable exc) {
	if (exc.getCause() != null) 
	    exc = exc.getCause();
	
	// immediately rethrow errors and system exceptions
	if (exc instanceof Error) {
	    // Errors are logged here and rethrown as they are, never converted to FactoryException.
	    ExceptionLogger.getInstance().log(exc);
	    throw ((Error) exc);
	}
	if (exc instanceof SystemException)
	    throw ((SystemException) exc);
	return new FactoryException((Exception)exc);
    }
    



    private static final String GET_INSTANCE_METHOD_NAME = "getInstance";


}
