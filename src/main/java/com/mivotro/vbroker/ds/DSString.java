/*
 * Wraps one string as a key: two instances are equal, and hash alike, exactly when their strings
 * are equal, and toString gives the string back.
 */
package com.mivotro.vbroker.ds;

/**
 * The text of a DSName.
 */
public class DSString {
  private String _string;

  public DSString(String string) {
    _string = string;
  }

  public String string() {
    return _string;
  }

  public boolean equals(Object obj) {
    return obj instanceof DSString && _string.equals(((DSString) obj)._string);
  }

  public int hashCode() {
    return _string.hashCode();
  }

  public String toString() {
    return _string;
  }
}
