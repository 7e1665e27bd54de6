package com.mivotro.vbroker.Logging;

import com.mivotro.j2se.util.StrUtil;
import com.mivotro.vbroker.util.VBLogLevel;
import com.mivotro.vbroker.util.VBLogger;

import java.util.Vector;

/**
 * The property bean of one logging filter. Its observers get its logger while the filter is on and
 * null while it is off. With reportEnableStatus the filter's state comes from
 * LogRegistry.calculateLogEnableFlag, otherwise (the vbroker.log and default handlers) from its
 * own flag, and a change of that flag re-evaluates every filter.
 */
public class BasicLoggingHandler
{
    protected String _name;

    protected boolean _enabledValue;

    protected boolean _reportEnableStatus;

    protected VBLogLevel _logLevel;

    protected String _logLevelStr;

    protected Log4JLogger _logger;

    protected LogRegistry _registry;

    protected String[] _appenders;

    private Vector _observers = new Vector();

    public BasicLoggingHandler(String name, boolean enabledValue, boolean reportEnableStatus, LogRegistry registry)
    {
        _name = name;
        _enabledValue = enabledValue;
        _reportEnableStatus = reportEnableStatus;
        _registry = registry;
    }

    public boolean isEnable()
    {
        return _enabledValue;
    }

    public void setEnable(boolean enable)
    {
        _enabledValue = enable;
        updateEnableFlag();
        if (!_reportEnableStatus)
            _registry.updateEnableFlags();
    }

    public String getLogLevel()
    {
        return _logLevelStr;
    }

    /**
     * Takes a level name or number as LogUtil reads them; an unknown name raises BAD_PARAM.
     */
    public void setLogLevel(String logLevel)
    {
        _logLevelStr = LogUtil.NumberToString(LogUtil.StringToNumber(logLevel));
        setLevel(VBLogLevel.toLevel(_logLevelStr));
    }

    /**
     * Takes "LEVEL, appender1, appender2" as a log4j.logger property does. Appenders named after
     * the logger exists are added to it at once.
     */
    public void setLog4JStyleLogLevel(String value)
    {
        String[] parts = StrUtil.splitTrimed(value, LogRegistry.SEPARATOR);
        if (parts == null || parts.length == 0)
            return;
        VBLogLevel level = VBLogLevel.toLevel(parts[0]);
        _logLevelStr = level.toString();
        setLevel(level);
        _appenders = new String[parts.length - 1];
        System.arraycopy(parts, 1, _appenders, 0, _appenders.length);
        if (_logger != null)
            addAppenders();
    }

    private void addAppenders()
    {
        for (int i = 0; _appenders != null && i < _appenders.length; i++)
            _logger.getLogger().addAppender(Log4JHelper.createRootLoggerAppender(_appenders[i], _registry, false));
    }

    private void setLevel(VBLogLevel level)
    {
        _logLevel = level;
        if (_logger != null)
            _logger.getLogger().setLevel(level);
    }

    public String[] getLog4JAppenders()
    {
        return _appenders;
    }

    public boolean isEnabled()
    {
        if (!_reportEnableStatus)
            return _enabledValue;
        return _registry.calculateLogEnableFlag(_name.substring(_name.lastIndexOf('.') + 1), _enabledValue);
    }

    public void updateEnableFlag()
    {
        boolean enabled = isEnabled();
        if (enabled && _logger == null)
            createLogger();
        VBLogger logger = enabled ? _logger : null;
        Object[] observers = _observers.toArray();
        for (int i = 0; i < observers.length; i++)
            ((LoggerObserver) observers[i]).setLogger(logger);
    }

    public void registerObserver(LoggerObserver observer)
    {
        _observers.addElement(observer);
        updateEnableFlag();
    }

    /**
     * Without a level of its own the logger takes the level of the vbroker.log logger, its parent
     * in log4j's naming, and it writes to that logger's appenders besides its own.
     */
    protected void createLogger()
    {
        _logger = new Log4JLogger(_name, true, _logLevel, _registry._catalog, _registry._staticInfo);
        addAppenders();
    }
}
