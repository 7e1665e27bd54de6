/*
 * Polled by TimedWaiter.sleep before each wait; true ends the sleep.
 */
package com.mivotro.vbroker.util;

public interface WaitCondition {
  boolean evaluate();
}
