package com.mivotro.vbroker.util;

/**
 * A thread that never keeps the VM alive.
 */
public class DaemonThread extends Thread {

  public DaemonThread() {
    setDaemon(true);
  }

  public DaemonThread(String name) {
    super(name);
    setDaemon(true);
  }
}
