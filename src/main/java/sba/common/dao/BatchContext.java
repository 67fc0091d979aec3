package sba.common.dao;

/**
 * The caller's handle on statements batched for execution (see
 * {@link sba.common.dao.jdbc.StatementProcessor#getBatchContext()}).
 */
public interface BatchContext {
  
  /**
   * Executes the statements still pending.
   */
  void executeBatch() throws DaoException;
}
