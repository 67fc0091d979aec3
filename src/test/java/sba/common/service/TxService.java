package sba.common.service;

/** Its construction and tx* methods run in TxInterceptor's transaction. */
public interface TxService extends Service {
  /** {transaction status while constructed, status now}. */
  int[] statuses();
  int txStatus();
  void txInsert(int id, boolean fail);
}
