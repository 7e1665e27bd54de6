package com.mivotro.vbroker.util;

/**
 * What the ORB's code logs through. A logger is handed out only while its filter is on.
 */
public interface VBLogger
{
    boolean isLoggingAllowed(VBLogLevel level);

    void debug(String msg);

    void debug(String msg, Throwable t);

    void warning(String source, String msg);

    void log(VBLogLevel level, String msg, Object a, Object b, Object c);
}
