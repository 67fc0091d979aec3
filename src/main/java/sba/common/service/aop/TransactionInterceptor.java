/*
 * Wraps advised constructor and method calls in a SimpleUserTransaction taken from the
 * ServiceContext singleton. Both interceptor entry points feed one static helper, which proceeds
 * with the invocation, commits on normal return and rolls back on any throwable before rethrowing
 * it. Subclasses pick the classes and methods that get this advice through the inherited matches
 * checks.
 */
package sba.common.service.aop;

import javax.transaction.Status;

import org.aopalliance.intercept.ConstructorInterceptor;
import org.aopalliance.intercept.ConstructorInvocation;
import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

import sba.common.resource.ServiceContext;
import sba.common.resource.SimpleUserTransaction;

public abstract class TransactionInterceptor extends AbstractPointcutAdvisor implements
  ConstructorInterceptor, MethodInterceptor {

//---------------------------------------------------------------------------*/
//public: PROXY: JOIN POINT INTERCEPTOR
//---------------------------------------------------------------------------*/

  public Object construct(ConstructorInvocation invocation) throws Throwable {
    // The flag selects which invocation type the helper casts to before proceeding.
    return invoke(invocation, false);
  }

//---------------------------------------------------------------------------*/

  public Object invoke(MethodInvocation invocation) throws Throwable {
    return invoke(invocation, true);
  }

//---------------------------------------------------------------------------*/
//private
//---------------------------------------------------------------------------*/

  private static Object invoke(Object invocation, boolean isMethod) throws Throwable {
    // Begins a transaction only when none is active, so a call inside an existing transaction
    // joins it, and leaves its end to the one that began it.
    SimpleUserTransaction ut = ServiceContext.getInstance().getUserTransaction();
    // Records whether this call opened the transaction, so only that call commits or rolls it
    // back.
    boolean began = false;

    try {
      if (ut.getStatus() == Status.STATUS_NO_TRANSACTION) {
        ut.begin();
        began = true;
      }

      Object returnValue;

      if (isMethod) {
        returnValue = ((MethodInvocation) invocation).proceed();
      } else {
        returnValue = ((ConstructorInvocation) invocation).proceed();
      }

      // Commits only if a transaction is still open, since the invoked code may already have ended
      // it.
      if (began && ut.getStatus() != Status.STATUS_NO_TRANSACTION) {
        ut.commit();
      }

      return returnValue;
    } catch (Throwable exc) {
      // A failure thrown by commit also lands here, so a transaction still open after it is rolled
      // back.
      if (began && ut.getStatus() != Status.STATUS_NO_TRANSACTION) {
        ut.rollback();
      }

      // The original throwable is rethrown unchanged.
      throw exc;
    }
  }
}
