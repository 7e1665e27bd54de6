package com.mivotro.vbroker.util;

import org.apache.log4j.NDC;

/**
 * Tags the log lines of the current thread with a context name.
 */
public class LoggingNDC {

  public static void push(String context) {
    NDC.push(context);
  }

  public static void remove() {
    NDC.remove();
  }
}
