package sba.common.service;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.aopalliance.aop.AspectException;
import org.aopalliance.intercept.Interceptor;
import org.springframework.aop.PointcutAdvisor;

import sba.common.factory.FactoryException;
import sba.common.factory.FactoryUtil;
import sba.common.resource.Environment;
import sba.common.util.StrongReferences;

/**
 * Manages the interceptors of a Service according to the pointcut advisors listed in the
 * <CODE>aop.pointcutAdvisors</CODE> environment property.
 */
class AspectManager {

    /**
     * Returns the interceptors and the per-method interceptor masks of the specified service
     * interface, or <CODE>null</CODE> if no pointcut advisor is configured. Results are cached.
     */
    public Object[] getServiceInterceptors(Class serviceInterface) {
	// Null when the property is missing or lists no names.
	if (m_pointcutAdvisors == null)
	    return null;
	
	Object[] interceptorsAndMasks = (Object[]) m_interceptorsPerService.get(serviceInterface);
	if (interceptorsAndMasks == null) {
	    // Reads take no lock; the synchronized re-check makes newInterceptors run at most once per
	    // interface.
	    synchronized (m_interceptorsPerService) {
		interceptorsAndMasks = (Object[]) m_interceptorsPerService.get(serviceInterface);
		if (interceptorsAndMasks == null) {
		    interceptorsAndMasks = newInterceptors(serviceInterface);
		    m_interceptorsPerService.put(serviceInterface, interceptorsAndMasks);
		}
	    }
	}
	return interceptorsAndMasks;
    }



    
    public static AspectManager getInstance() {
	return sm_instance;
    }



    private AspectManager() {
	final String advisorClassNames = Environment.getInstance().getString(PROPERTY_NAME, null);
	if (advisorClassNames == null) {
	    m_pointcutAdvisors = null;
	}
	else {
	    // Advisor class names may be separated by commas, semicolons or whitespace.
	    final StringTokenizer tok = new StringTokenizer(advisorClassNames, TOKENIZER_SEPARATORS);
	    final int count = tok.countTokens();
	    if (count == 0) {
		m_pointcutAdvisors = null;
	    }
	    else {
		m_pointcutAdvisors = new PointcutAdvisor[count];
		int i = 0;
		try {
		    for (; i < count; i++) {
			// Each advisor class needs a public no-argument constructor or static getInstance, and
			// must implement PointcutAdvisor.
			m_pointcutAdvisors[i] = (PointcutAdvisor) FactoryUtil.getInstance(PointcutAdvisor.class, PointcutAdvisor.class, tok.nextToken(), null); 
		    }
		} catch (FactoryException exc) {
		    // This constructor runs in the static initializer, so a failure here surfaces as
		    // ExceptionInInitializerError on first use of the class.
		    throw new AspectException(null, exc);
		}
	    }
	}
    }

    

    private Object[] newInterceptors(Class serviceInterface) {
	final List pointcutAdvisors = new ArrayList();
	for (int i = 0; i < m_pointcutAdvisors.length; i++) {
	    PointcutAdvisor pointcutAdvisor = m_pointcutAdvisors[i];
	    if (pointcutAdvisor.getPointcut().getClassFilter().matches(serviceInterface))
		pointcutAdvisors.add(pointcutAdvisor);
	}
	// Each interceptor takes one bit of a long mask, which caps the count at 64.
	if (pointcutAdvisors.size() > MAX_INTERCEPTORS)
	    throw new AspectException("Too many AOP interceptors. Service: " + serviceInterface.getName() + " (maximum: "+MAX_INTERCEPTORS+")");
	
	Interceptor[] interceptors = new Interceptor[pointcutAdvisors.size()];
	for (int i = 0; i < interceptors.length; i++) 
	    interceptors[i] = (Interceptor) ((PointcutAdvisor)pointcutAdvisors.get(i)).getAdvice();


	Method[] serviceMethods = serviceInterface.getMethods();
	// one entry per service method, plus one entry under the null key
	Map methodInterceptorsMasks = new HashMap(1 + serviceMethods.length);
	// Index -1 adds an entry under the null key, matched with a null method.
	for (int i = -1; i < serviceMethods.length; i++) {
	    final Method method = i == -1 ? null : serviceMethods[i];
	    long methodInterceptorsMask = 0;
	    for (int j = 0; j < interceptors.length; j++) {
		methodInterceptorsMask <<= 1;
		if (((PointcutAdvisor) pointcutAdvisors.get(j)).getPointcut().getMethodMatcher().matches(method, serviceInterface))
		    methodInterceptorsMask |= 1;
	    }
	    // Bits are built with the first advisor lowest and then moved to the top: with 3
	    // interceptors matching the first and third, 0b101 shifted by 61 sets bits 63 and 61. With
	    // no interceptors the shift is 64, which Java reduces to 0, leaving the mask 0.
	    methodInterceptorsMask <<= (Long.SIZE - interceptors.length);
	    methodInterceptorsMasks.put(method, new Long(methodInterceptorsMask));
	}
	
	// Element 0 is the Interceptor array; element 1 maps each Method, and null, to its Long mask.
	return new Object[] { interceptors, methodInterceptorsMasks };
    }




    
    /** The configured pointcut advisors, or <CODE>null</CODE> if none is configured. */
    private final PointcutAdvisor[] m_pointcutAdvisors;
    private final Map m_interceptorsPerService = new ConcurrentReaderHashMap();

    private final static AspectManager sm_instance = new AspectManager();


    /**
     * These are compile-time constants, so the constructor run by the sm_instance initializer
     * above already sees them; computed values here would still be null at that point.
     */
    private final static String PROPERTY_NAME = "aop.pointcutAdvisors";
    private final static String TOKENIZER_SEPARATORS = ",; \t\n\r\f";
    // each service method is given a long value, that identifies the set of interceptors to be applied.
    // Each bit represents the involvement of an advisor in a method. The most significant bit is
    // associated to the first advisor applied to a method.
    //
    // This long value is cached for each service method, using the Method as key.
    private final static int MAX_INTERCEPTORS = 64; // 64-bit long

    static {
	StrongReferences.add(sm_instance);
    }
}
