package com.mivotro.vbroker.orb;

/**
 * Per-thread ORB state; each thread has its own instance.
 */
public class ThreadLocal {
  private static final java.lang.ThreadLocal _current = new java.lang.ThreadLocal() {
    protected Object initialValue() {
      return new ThreadLocal();
    }
  };

  public static ThreadLocal current() {
    return (ThreadLocal) _current.get();
  }
}
