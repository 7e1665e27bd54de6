package com.mivotro.vbroker.ds;

/**
 * Holds an object so that it is found by identity, whatever its own equals says.
 */
public class DSWrapper {
  private Object _obj;

  public DSWrapper(Object obj) {
    _obj = obj;
  }

  public Object obj() {
    return _obj;
  }

  public boolean equals(Object obj) {
    return obj instanceof DSWrapper && ((DSWrapper) obj)._obj == _obj;
  }

  public int hashCode() {
    return System.identityHashCode(_obj);
  }
}
