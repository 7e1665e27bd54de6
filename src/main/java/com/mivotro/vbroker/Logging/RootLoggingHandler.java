/*
 * Root handler whose createLogger builds a Log4JLogger from the registry's catalog and static
 * info. It then has the registry create the root appenders and attaches each appender in the
 * static table, which every LogRegistry shares.
 */
package com.mivotro.vbroker.Logging;

import com.mivotro.vbroker.properties.PropertyManager;
import com.mivotro.vbroker.util.VBLogLevel;

import java.util.Enumeration;

import org.apache.log4j.Appender;

public class RootLoggingHandler extends BasicLoggingHandler
{

    PropertyManager _pm;


    public RootLoggingHandler(String name, boolean enabledValue,
                              PropertyManager pm, boolean reportEnableStatus,
                              LogRegistry registry)
    {
        super(name, enabledValue, reportEnableStatus, registry);
        _pm = pm;
    }

    protected void createLogger()
    {
        // A level already set wins. Otherwise the level string is converted, and with neither
        // present the level is DEBUG.
        if ((_logLevel == null) && (_logLevelStr != null))
        {
            _logLevel = VBLogLevel.toLevel(_logLevelStr);
        } else if (_logLevel == null)
        {
            // default log level for the logger
            _logLevel = VBLogLevel.DEBUG;
        }

        _logger = new Log4JLogger(_name, _enabledValue, _logLevel, _registry._catalog, _registry._staticInfo);

        // create the root logger appenders
        _registry.createAppenders();

        // setup root logger with all of the appenders..
        for (Enumeration enumeration = LogRegistry._appenderTable.elements(); enumeration.hasMoreElements();)
            _logger.getLogger().addAppender((Appender) enumeration.nextElement());
    }
}
