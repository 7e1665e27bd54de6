package com.mivotro.vbroker.ds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;

public class DSSet {
  private LinkedHashSet _elements = new LinkedHashSet();

  public synchronized void add(Object obj) {
    _elements.add(obj);
  }

  public synchronized void remove(Object obj) {
    _elements.remove(obj);
  }

  public synchronized boolean isEmpty() {
    return _elements.isEmpty();
  }

  /**
   * A snapshot, so the set may change while the caller walks it.
   */
  public synchronized Enumeration elements() {
    return Collections.enumeration(new ArrayList(_elements));
  }
}
