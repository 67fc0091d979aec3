package sba.common.service;

import java.lang.reflect.Method;

import sba.common.service.aop.TransactionInterceptor;

/** The advisor of environment.properties: TxService's construction and tx* methods only. */
public class TxInterceptor extends TransactionInterceptor {
  public boolean matches(Class clazz) {
    return clazz == TxService.class;
  }

  public boolean matches(Method method, Class targetClass) {
    return method == null || method.getName().startsWith("tx");
  }
}
