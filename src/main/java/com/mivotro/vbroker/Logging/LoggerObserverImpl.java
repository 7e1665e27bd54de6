/*
 * Keeps the last logger a handler gave it, null while its filter is off.
 */
package com.mivotro.vbroker.Logging;

import com.mivotro.vbroker.util.VBLogger;

public class LoggerObserverImpl implements LoggerObserver
{
    public VBLogger _logger;

    public void setLogger(VBLogger logger)
    {
        _logger = logger;
    }
}
