/*
 * Maps keys to DSAssoc holders; adding under an existing key replaces the old holder, and atKey
 * gives null for an absent key.
 */
package com.mivotro.vbroker.ds;

import java.util.Hashtable;

public class DSDictionary {
  private Hashtable _assocs = new Hashtable();

  public DSAssoc atKey(Object key) {
    return (DSAssoc) _assocs.get(key);
  }

  public DSAssoc addAssoc(Object key, Object value) {
    DSAssoc assoc = new DSAssoc(value);

    _assocs.put(key, assoc);
    return assoc;
  }

  public void removeKey(Object key) {
    _assocs.remove(key);
  }
}
