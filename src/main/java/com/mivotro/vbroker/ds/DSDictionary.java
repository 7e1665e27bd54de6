package com.mivotro.vbroker.ds;

import java.util.Hashtable;

public class DSDictionary {
  private Hashtable _assocs = new Hashtable();

  public DSAssoc atKey(Object key) {
    return (DSAssoc) _assocs.get(key);
  }

  public void addAssoc(Object key, Object value) {
    _assocs.put(key, new DSAssoc(key, value));
  }

  public void removeKey(Object key) {
    _assocs.remove(key);
  }
}
