package sba.common.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import sba.common.dao.DataIterator;

/**
 * Keeps the registered data iterators as they are and closes them all on
 * {@link #close()}. An iterator already closed by its reader stays in the list;
 * closing it again is harmless.
 */
public class NonPaginatedDataIteratorsManager implements DataIteratorsManager, Serializable {
  public DataIterator register(DataIterator dataIterator) {
    m_iterators.add(dataIterator);
    return dataIterator;
  }

  /**
   * Closes every iterator, even when one fails; the first failure is rethrown.
   */
  public void close() {
    RuntimeException failure = null;

    for (int i = 0; i < m_iterators.size(); i++) {
      try {
        ((DataIterator)m_iterators.get(i)).close();
      } catch (RuntimeException exc) {
        if (failure == null)
          failure = exc;
      }
    }
    m_iterators.clear();

    if (failure != null)
      throw failure;
  }

  public int size() {
    return m_iterators.size();
  }

  private final List m_iterators = new ArrayList();
}
