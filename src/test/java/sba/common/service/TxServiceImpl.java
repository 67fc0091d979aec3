/*
 * Test service whose construction and tx* methods run in TxInterceptor's transaction, and which
 * reports the user transaction status.
 */
package sba.common.service;

import sba.common.dao.DaoException;
import sba.common.dao.jdbc.StatementProcessor;
import sba.common.resource.ServiceContext;

public class TxServiceImpl implements TxService {
  /**
   * Runs during construction, so it records the status inside the interceptor's transaction; the
   * test expects STATUS_ACTIVE.
   */
  private final int m_builtStatus = status();

  public int[] statuses() {
    return new int[] {m_builtStatus, status()};
  }

  public int txStatus() {
    return status();
  }

  public void txInsert(int id, boolean fail) {
    try {
      StatementProcessor.execute(null, "INSERT INTO person(id) VALUES(?)", new Object[] {id}, null);
    } catch (DaoException exc) {
      throw new IllegalStateException(exc);
    }
    if (fail)
      throw new IllegalStateException("fail");
  }

  public void close() {
  }

  private static int status() {
    return ServiceContext.getInstance().getUserTransaction().getStatus();
  }
}
