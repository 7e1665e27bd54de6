package com.mivotro.vbroker.Logging;

import com.mivotro.vbroker.util.VBLogLevel;
import com.mivotro.vbroker.util.VBLogger;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * A VBLogger over the log4j logger of the same name. A message that is a key of the catalog is
 * replaced by the catalog's text, and the arguments of log() fill its {0}, {1}, {2}.
 */
public class Log4JLogger implements VBLogger
{
    private Logger _logger;

    private boolean _enabled;

    private ResourceBundle _catalog;

    private String _staticInfo;

    public Log4JLogger(String name, boolean enabled, VBLogLevel level, ResourceBundle catalog, String staticInfo)
    {
        _logger = Logger.getLogger(name);
        // a null level makes the logger inherit its parent's
        _logger.setLevel(level);
        _enabled = enabled;
        _catalog = catalog;
        _staticInfo = staticInfo;
    }

    public Logger getLogger()
    {
        return _logger;
    }

    public boolean isLoggingAllowed(VBLogLevel level)
    {
        return _enabled && _logger.isEnabledFor(level);
    }

    public void debug(String msg)
    {
        log(VBLogLevel.DEBUG, msg, null, null, null);
    }

    public void debug(String msg, Throwable t)
    {
        write(VBLogLevel.DEBUG, msg, null, t);
    }

    public void warning(String source, String msg)
    {
        write(VBLogLevel.WARN, source + ": " + text(msg), null, null);
    }

    public void log(VBLogLevel level, String msg, Object a, Object b, Object c)
    {
        write(level, msg, (a == null && b == null && c == null) ? null : new Object[]{a, b, c}, null);
    }

    private void write(VBLogLevel level, String msg, Object[] args, Throwable t)
    {
        if (!isLoggingAllowed(level))
            return;
        String text = text(msg);
        if (args != null)
            text = MessageFormat.format(text, args);
        _logger.log(level, "[" + _staticInfo + "] " + text, t);
    }

    private String text(String msg)
    {
        if (msg != null && _catalog != null && _catalog.containsKey(msg))
            return _catalog.getString(msg);
        return msg;
    }
}
