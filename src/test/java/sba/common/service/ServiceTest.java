/*
 * JUnit tests for local services made by ServiceFactory. They check that construction and every
 * call run inside a service context that is closed afterwards. They also check that returned
 * iterators stay open until the service closes, and that user transactions commit or roll back
 * with their synchronization callbacks. Exceptions must come out as the tests expect, and
 * TxInterceptor must put transactions around TxService's construction and tx* methods. Each test
 * starts from the person table that TestDb.reset leaves, which the counts show holds three rows.
 */
package sba.common.service;

import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.sql.Connection;

import javax.transaction.Status;

import org.aopalliance.intercept.MethodInvocation;
import org.junit.Before;
import org.junit.Test;

import sba.common.TestDb;
import sba.common.dao.DataIterator;
import sba.common.dao.EmptyDataIterator;
import sba.common.dao.query.QueryResult;
import sba.common.exc.ApplicationException;
import sba.common.exc.SystemException;
import sba.common.exc.UncheckedApplicationException;
import sba.common.resource.ServiceContext;
import sba.common.resource.TransAttribute;
import sba.common.resource.TransactionRolledbackException;

public class ServiceTest {

  /**
   * Resets the database before each test so that counts start at three.
   */
  @Before
  public void reset() throws Exception {
    TestDb.reset();
  }

  @Test
  public void creationAndEachCallRunInAServiceContext() throws Exception {
    assertEquals("a", local("a").init());
    assertEquals("#7", local(7).init());
    // The factory's ApplicationException reaches the caller unwrapped.
    try {
      local(-1);
      fail();
    } catch (ApplicationException e) {
      assertEquals("negative", e.getMessage());
    }
    Object[] probe = local("a").probe();
    // The connection used during the call has already been closed, because the call's context has
    // ended.
    assertTrue(((Connection) probe[0]).isClosed());
    assertEquals(3, ((Number) probe[1]).intValue());
    assertEquals(3, ((Number) probe[2]).intValue());
    // Between calls no context is open, so getInstance throws IllegalStateException.
    try {
      ServiceContext.getInstance();
      fail();
    } catch (IllegalStateException e) {
    }
  }

  @Test
  public void returnedIteratorsOutliveTheCallUntilClose() throws Exception {
    LocalService s = local("a");
    DataIterator names = s.select("id > 1");
    QueryResult people = s.people();
    assertSame(EmptyDataIterator.getInstance(), s.select("id < 0"));
    assertEquals("Bob", names.next());
    people.next();
    assertEquals("Ann", people.getValue("name"));
    // Closing the service also closes both iterators it returned, so neither has any more rows.
    s.close();
    assertFalse(names.hasNext());
    assertFalse(people.hasNext());
  }

  @Test
  public void userTransactionsAndExceptions() throws Throwable {
    LocalService s = local("a");
    s.insert(10, false);
    assertEquals("begin,before,true", s.events());
    DataIterator names = s.select("id > 0");
    try {
      s.insert(11, true);
      fail();
    } catch (SystemException e) {
      assertTrue(e.getCause() instanceof IllegalStateException);
    }
    // After a rollback the log has no beforeCompletion entry.
    assertEquals("begin,false", s.events());
    // Three base rows plus id 10 make 4; id 11 was rolled back.
    assertEquals(4, count());
    // a system exception discards the service's iterators
    assertFalse(names.hasNext());
    // Application exceptions, checked or unchecked, and SystemException pass through unchanged,
    // while IOException comes out as a SystemException whose cause is the original.
    Exception[] raised = {new ApplicationException("a"), new UncheckedApplicationException("u"),
        new SystemException("s"), new IOException("io")};
    for (Exception exc : raised)
      try {
        s.raise(exc);
        fail();
      } catch (Exception e) {
        assertSame(exc, exc instanceof IOException ? ((SystemException) e).getCause() : e);
      }
    // an Error goes on as it is, once the call's context is closed
    AssertionError error = new AssertionError("e");
    assertSame(error, assertThrows(AssertionError.class, () -> s.raise(error)));
    // The Error left no context open behind it.
    assertThrows(IllegalStateException.class, ServiceContext::getInstance);
    // a call that returns with its transaction still active fails, as the transaction is rolled back
    assertThrows(TransactionRolledbackException.class, s::begin);
  }

  @Test
  public void interceptorWrapsMatchedMethodsAndConstruction() throws Throwable {
    TxService t = (TxService) ServiceFactory.newService(TxService.class, null);
    // The field initializer ran inside the interceptor's transaction, while statuses() does not
    // start with "tx" and so runs without one.
    assertArrayEquals(new int[] {Status.STATUS_ACTIVE, Status.STATUS_NO_TRANSACTION}, t.statuses());
    assertEquals(Status.STATUS_ACTIVE, t.txStatus());
    t.txInsert(20, false);
    try {
      t.txInsert(21, true);
      fail();
    } catch (SystemException e) {
    }
    // Three base rows plus id 20 make 4; id 21 was rolled back by the interceptor.
    assertEquals(4, count());
    // inside an active transaction an intercepted call joins it and leaves it active
    ServiceContext._openServiceContext(TransAttribute.USER_TRANSACTION, null);
    try {
      ServiceContext.getInstance().getUserTransaction().begin();
      // The proxy answers every MethodInvocation method with null, so invoke performs only the
      // interceptor's transaction handling.
      new TxInterceptor().invoke((MethodInvocation) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class[] {MethodInvocation.class}, (proxy, method, args) -> null));
      assertEquals(Status.STATUS_ACTIVE, ServiceContext.getInstance().getUserTransaction().getStatus());
    } finally {
      ServiceContext._closeServiceContext(true);
    }
  }

  /**
   * Builds a LocalService with a single constructor argument, which may be a String or an Integer.
   */
  private static LocalService local(Object init) throws ApplicationException {
    return (LocalService) ServiceFactory.newService(LocalService.class, new Object[] {init});
  }

  /**
   * Counts rows through a fresh service, so the count runs in its own call and context.
   */
  private static int count() throws Exception {
    return ((Number) local("a").probe()[2]).intValue();
  }
}
