package com.mivotro.vbroker.util;

/**
 * Sleeps until the condition holds, wakeup is called or the time is up. A wakeup that comes before
 * the sleep ends the next sleep at once.
 */
public class TimedWaiter {
  private WaitCondition _condition;
  private boolean _awake = false;

  public TimedWaiter(WaitCondition condition) {
    _condition = condition;
  }

  public synchronized void sleep(long ms) {
    long end = System.currentTimeMillis() + ms;

    while (!_awake && !_condition.evaluate()) {
      long left = end - System.currentTimeMillis();

      if (left <= 0)
        break;
      try {
        wait(left);
      }
      catch (InterruptedException e) {
        break;
      }
    }
    _awake = false;
  }

  public synchronized void wakeup() {
    _awake = true;
    notifyAll();
  }
}
