package sba.common.dao;

import java.io.Serializable;
import java.util.NoSuchElementException;

/**
 * The shared iterator without elements; it stays a singleton through serialization.
 */
public final class EmptyDataIterator implements DataIterator, Serializable {
  
  private static final EmptyDataIterator sm_instance = new EmptyDataIterator();
  
  public static EmptyDataIterator getInstance() {
    return sm_instance;
  }
  
  public boolean hasNext() {
    return false;
  }
  
  public Object next() {
    throw new NoSuchElementException();
  }
  
  public int availableNext() {
    return 0;
  }
  
  public void close() {
    // holds no resources
  }
  
  private EmptyDataIterator() {
  }
  
  private Object readResolve() {
    return sm_instance;
  }
}
