/*
 * Lets one object act as a Spring AOP advisor together with its own pointcut, class filter, method
 * matcher and advice, so each getter hands back the same instance. Subclasses supply only the two
 * static matches checks. Matching is decided once per class and method, never per call from
 * arguments, and one advisor is shared rather than made per advised instance.
 */
package sba.common.service.aop;

import java.lang.reflect.Method;

import org.aopalliance.aop.Advice;
import org.springframework.aop.ClassFilter;
import org.springframework.aop.MethodMatcher;
import org.springframework.aop.Pointcut;
import org.springframework.aop.PointcutAdvisor;

public abstract class AbstractPointcutAdvisor implements PointcutAdvisor, Pointcut, ClassFilter,
  MethodMatcher, Advice {
//---------------------------------------------------------------------------*/
//public: PROXY
//---------------------------------------------------------------------------*/

  public final Advice getAdvice() {
    return this;
  }

//---------------------------------------------------------------------------*/

  public final boolean isPerInstance() {
    // Returning false marks the advice as shared by all advised objects instead of tied to one
    // instance.
    return false;
  }

//---------------------------------------------------------------------------*/
//public: PROXY: Pointcut
//---------------------------------------------------------------------------*/

  public final Pointcut getPointcut() {
    return this;
  }

//---------------------------------------------------------------------------*/

  public final ClassFilter getClassFilter() {
    return this;
  }

//---------------------------------------------------------------------------*/

  public final MethodMatcher getMethodMatcher() {
    return this;
  }

//---------------------------------------------------------------------------*/
//public: PROXY: Pointcut: ClassFilter
//---------------------------------------------------------------------------*/

  public abstract boolean matches(Class clazz);

//---------------------------------------------------------------------------*/
//public: PROXY: Pointcut: MethodMatcher
//---------------------------------------------------------------------------*/

  public final boolean isRuntime() {
    // Because matching is static, Spring relies on the two-argument matches only and does not ask
    // for the argument-aware check.
    return false;
  }

//---------------------------------------------------------------------------*/

  public abstract boolean matches(Method method, Class targetClass);

//---------------------------------------------------------------------------*/

  public final boolean matches(Method method, Class clazz, Object[] methodArgs) {
    // Reaching this would mean a runtime match was requested although isRuntime is false, so it
    // fails with an assertion error.
    throw new AssertionError();
  }
}
