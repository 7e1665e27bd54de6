package com.mivotro.vbroker.ds;

public class DSAssoc {
  private Object _key;
  private Object _value;

  public DSAssoc(Object key, Object value) {
    _key = key;
    _value = value;
  }

  public Object value() {
    return _value;
  }
}
