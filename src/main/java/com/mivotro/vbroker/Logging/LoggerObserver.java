package com.mivotro.vbroker.Logging;

import com.mivotro.vbroker.util.VBLogger;

/**
 * Told by a logging handler which logger to use; null while its filter is off.
 */
public interface LoggerObserver
{
    void setLogger(VBLogger logger);
}
