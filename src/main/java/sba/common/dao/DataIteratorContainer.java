package sba.common.dao;

/**
 * A service method result that holds data iterators: the service registers them (and may replace
 * them) before returning the result.
 */
public interface DataIteratorContainer {
  
  DataIterator[] getDataIterators();
  
  void setDataIterators(DataIterator[] dataIterators);
}
