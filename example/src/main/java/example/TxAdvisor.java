package example;

import java.lang.reflect.Method;

import sba.common.service.aop.TransactionInterceptor;

/** Runs the creation and every method of every service in a transaction. */
public class TxAdvisor extends TransactionInterceptor {

  public boolean matches(Class clazz) {
    return true;
  }

  public boolean matches(Method method, Class targetClass) {
    return true;
  }
}
