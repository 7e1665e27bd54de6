/*
 * Holds the one value that a DSDictionary stores under a key.
 */
package com.mivotro.vbroker.ds;

public class DSAssoc {
  private Object _value;

  public DSAssoc(Object value) {
    _value = value;
  }

  public Object value() {
    return _value;
  }
}
