package com.mivotro.vbroker.Logging;

import com.mivotro.j2se.util.StrUtil;
import com.mivotro.vbroker.orb.PseudoObject;
import com.mivotro.vbroker.properties.PropertyManager;

import java.net.InetAddress;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

import org.omg.CORBA.BAD_PARAM;

/**
 * Per-ORB registry of the vbroker logging handlers and their property observers. Handler and
 * observer state is per instance, but _appenderTable is static, so every registry in the JVM
 * shares one set of root logger appenders.
 */
public class LogRegistry extends PseudoObject
{

    //the orb id for this logging registry
    private String _orbId = null;

    //all kinds of logging handlers
    private BasicLoggingHandler _logHandler;

    private BasicLoggingHandler _orbHandler;

    private BasicLoggingHandler _agentHandler;

    private BasicLoggingHandler _cdrHandler;

    private BasicLoggingHandler _clientHandler;

    private BasicLoggingHandler _connectionHandler;

    private BasicLoggingHandler _seHandler;

    private BasicLoggingHandler _serverHandler;

    private BasicLoggingHandler _defaultHandler;

    private BasicLoggingHandler _namingHandler;

    private BasicLoggingHandler _gatekeeperHandler;

    private BasicLoggingHandler _timeHandler;

    // filter register handler for default handler
    private RegisterPropertyHandler _filterRegisterHandler;

    // logger observer for all kinds of loggers
    private LoggerObserverImpl _orbObserver;

    private LoggerObserverImpl _agentObserver;

    private LoggerObserverImpl _cdrObserver;

    private LoggerObserverImpl _clientObserver;

    private LoggerObserverImpl _connectionObserver;

    private LoggerObserverImpl _seObserver;

    private LoggerObserverImpl _serverObserver;

    // appenders from all kinds of loggers
    protected static Hashtable _appenderTable = new Hashtable();

    // access log4j layout registry
    protected Hashtable _layoutTable = new Hashtable();

    // logging handlers for a given filter name
    private Hashtable _loggerHandlerTable = new Hashtable();

    // logger observer may be shared by many loggers.
    private Hashtable _observerTable = new Hashtable();

    //Logger for RMI
    private static Log4JLogger _rmiLog = null;

    // property manager
    protected PropertyManager _pm;

    //standard output name
    private final String STDOUT = "stdout";

    private String _orbAppName = null;

    protected String _staticInfo = null;

    protected String _orbCataLog = null;
    protected ResourceBundle _catalog;

    public static final String SEPARATOR = ",";


    /**
     * All handlers exist and are bound to their properties once this returns. Later property
     * changes reach them through the observers registered in initProperties.
     */
    public LogRegistry(String orbId, PropertyManager pm)
    {
        _orbId = orbId;
        _pm = pm;
        initProperties();
    }

    private void initProperties()
    {
        // procId feeds only the static info string built below.
        int procId = _pm.getInt("vbroker.orb.procId");
        _orbAppName = _pm.getString("vbroker.orb.logger.appName");
        _staticInfo = getStaticInfo(procId);

        // get the catalog for this ORB.
        _orbCataLog = _pm.getString("vbroker.orb.logger.catalog");
        // ResourceBundle.getBundle throws MissingResourceException when no bundle matches the
        // configured catalog name, and that aborts construction.
        _catalog = ResourceBundle.getBundle(_orbCataLog);

        // create vbroker logger handlers
        _logHandler = new RootLoggingHandler(_orbAppName + ".orb_" + _orbId + ".vbroker.log", false, _pm, false, this);
        // A BAD_PARAM from any call in this block skips the rest of it, so the debug default below
        // is then not applied.
        try
        {
            // The observer is registered before the debug check so that the forced value below
            // reaches _logHandler.
            _pm.registerObserver(_logHandler, "vbroker.log.enable", (short) 0);
            // in debug version request all logging enabled
            if (_pm.getBoolean("vbroker.orb.debug"))
            {
                String[] values = _pm.getValueChain("vbroker.log.enable");

                // run through list of known value holders for a default -- and
                // verify that it does have a user effected value..
                int i;
                // i stops at the first entry in the value chain that is not a default or empty
                // holder. If i reaches values.length, the user never set the property; an empty
                // chain counts the same way.
                for (i = 0; i < values.length; i++)
                {
                    if (values[i].startsWith("Current") ||
                            values[i].startsWith("Default") ||
                            values[i].endsWith("No value"))
                    {
                        // skip
                    } else
                        break;
                }

                // if the loop found no values other than defaults, then set to true..
                if (i >= values.length)
                {
                    // Logging is switched on here only in debug mode and only when no user value
                    // exists, so an explicit user setting always wins.
                    _pm.setProperty("vbroker.log.enable", true);
                }
            }
        } catch (BAD_PARAM ex)
        {
            // ignore
        }

        try
        {
            _pm.registerObserver(_logHandler, "vbroker.log.logLevel", (short) 0);
            // vbroker.orb.logLevel is the fallback for vbroker.log.logLevel. It is copied only
            // when the latter has no user value, using the same test as the enable flag above.
            String logLevel = _pm.getString("vbroker.orb.logLevel");
            String[] values = _pm.getValueChain("vbroker.log.logLevel");

            // run through list of known value holders for a default -- and
            // verify that it does have a user effected value..
            int i;
            for (i = 0; i < values.length; i++)
            {
                if (values[i].startsWith("Current") ||
                        values[i].startsWith("Default") ||
                        values[i].endsWith("No value"))
                {
                    // skip
                } else
                    break;
            }

            // if the loop found no values other than defaults, then set to logLevel..
            if (i >= values.length)
            {
                _pm.setProperty("vbroker.log.logLevel", logLevel);
            }

        } catch (BAD_PARAM ex)
        {
            // ignore
        }

        // The log4j-style property goes through getLogLevel/setLog4JStyleLogLevel instead of the
        // default accessors, so both spellings drive the same handler level.
        _pm.registerObserver(_logHandler, "log4j.logger.vbroker.log", (short) 0, "getLogLevel", "setLog4JStyleLogLevel");


        // create default handler for register
        _filterRegisterHandler = new RegisterPropertyHandler("default", this);
        // The register list held here decides, in calculateLogEnableFlag, which filters are
        // switched on or off against the default handler.
        _pm.registerObserver(_filterRegisterHandler, "vbroker.log.default.filter.register", (short) 0);

        // create default filter handlers
        _defaultHandler = new BasicLoggingHandler(_orbAppName + ".orb_" + _orbId + ".vbroker.log.default.filter" + ".all",
                true, false, this);

        // The default handler is built with reportEnableStatus false; the per-filter handlers
        // below pass true.
        _pm.registerObserver(_defaultHandler, "vbroker.log.default.filter" + ".all.enable",
                (short) 0);

        // register observer for deprecated properties
        _pm.registerObserver(_defaultHandler, "log4j.logger.vbroker.log.default.filter.all",
                (short) 0, "getLogLevel", "setLog4JStyleLogLevel");

        // Handler names follow appName.orb_orbId.vbroker.log.default.filter.<filter>. With appName
        // "app" and orbId "0", this one is "app.orb_0.vbroker.log.default.filter.orb".
        _orbHandler = new BasicLoggingHandler(_orbAppName + ".orb_" + _orbId + ".vbroker.log.default.filter" + ".orb",
                true, true, this);

        _pm.registerObserver(_orbHandler, "vbroker.log.default.filter" + ".orb.enable",
                (short) 0);

        _pm.registerObserver(_orbHandler, "vbroker.log.default.filter" + ".orb.logLevel",
                (short) 0);

        // register observer for deprecated properties
        _pm.registerObserver(_orbHandler, "log4j.logger.vbroker.log.default.filter.orb",
                (short) 0, "getLogLevel", "setLog4JStyleLogLevel");

        _agentHandler = new BasicLoggingHandler(_orbAppName + ".orb_" + _orbId + ".vbroker.log.default.filter"
                + ".agent", true, true, this);

        // The agent handler's enable flag can be set from three properties: the .enable property
        // and two older debug flags, all mapped onto isEnable/setEnable.
        _pm.registerObserver(_agentHandler, "vbroker.log.default.filter" + ".agent.logLevel",
                (short) 0);

        // register observer for backward compatible property
        _pm.registerObserver(_agentHandler, "vbroker.agent.debug", (short) 0, "isEnable",
                "setEnable");

        // register observer for backward compatible property
        _pm.registerObserver(_agentHandler, "vbroker.locationservice.debug", (short) 0, "isEnable",
                "setEnable");

        _pm.registerObserver(_agentHandler, "vbroker.log.default.filter" + ".agent.enable",
                (short) 0);

        // register observer for deprecated properties
        _pm.registerObserver(_agentHandler, "log4j.logger.vbroker.log.default.filter.agent",
                (short) 0, "getLogLevel", "setLog4JStyleLogLevel");

        _cdrHandler = new BasicLoggingHandler(_orbAppName + ".orb_" + _orbId + ".vbroker.log.default.filter" + ".cdr",
                true, true, this);

        _pm.registerObserver(_cdrHandler, "vbroker.log.default.filter" + ".cdr.enable",
                (short) 0);

        _pm.registerObserver(_cdrHandler, "vbroker.log.default.filter" + ".cdr.logLevel",
                (short) 0);

        // register observer for deprecated properties
        _pm.registerObserver(_cdrHandler, "log4j.logger.vbroker.log.default.filter.cdr",
                (short) 0, "getLogLevel", "setLog4JStyleLogLevel");

        _clientHandler = new BasicLoggingHandler(_orbAppName + ".orb_" + _orbId + ".vbroker.log.default.filter"
                + ".client", true, true, this);

        _pm.registerObserver(_clientHandler, "vbroker.log.default.filter" + ".client.enable",
                (short) 0);

        _pm.registerObserver(_clientHandler, "vbroker.log.default.filter" + ".client.logLevel",
                (short) 0);

        // register observer for deprecated properties
        _pm.registerObserver(_clientHandler, "log4j.logger.vbroker.log.default.filter.client",
                (short) 0, "getLogLevel", "setLog4JStyleLogLevel");


        _connectionHandler = new BasicLoggingHandler(_orbAppName + ".orb_" + _orbId + ".vbroker.log.default.filter"
                + ".connection", true, true, this);

        _pm.registerObserver(_connectionHandler, "vbroker.log.default.filter" + ".connection.enable",
                (short) 0);

        _pm.registerObserver(_connectionHandler, "vbroker.log.default.filter" + ".connection.logLevel",
                (short) 0);

        // register observer for deprecated properties
        _pm.registerObserver(_connectionHandler, "log4j.logger.vbroker.log.default.filter.connection",
                (short) 0, "getLogLevel", "setLog4JStyleLogLevel");


        _seHandler = new BasicLoggingHandler(_orbAppName + ".orb_" + _orbId + ".vbroker.log.default.filter" + ".se",
                true, true, this);

        _pm.registerObserver(_seHandler, "vbroker.log.default.filter" + ".se.enable", (short) 0);

        _pm.registerObserver(_seHandler, "vbroker.log.default.filter" + ".se.logLevel",
                (short) 0);

        // register observer for deprecated properties
        _pm.registerObserver(_seHandler, "log4j.logger.vbroker.log.default.filter.se",
                (short) 0, "getLogLevel", "setLog4JStyleLogLevel");


        _serverHandler = new BasicLoggingHandler(_orbAppName + ".orb_" + _orbId + ".vbroker.log.default.filter"
                + ".server", true, true, this);

        _pm.registerObserver(_serverHandler, "vbroker.log.default.filter" + ".server.enable",
                (short) 0);


        // register observer for deprecated properties
        _pm.registerObserver(_serverHandler, "vbroker.poa.logLevel", (short) 0);

        // The server handler's level also follows vbroker.poa.logLevel, which is registered just
        // above as an older property.
        _pm.registerObserver(_serverHandler, "vbroker.log.default.filter" + ".server.logLevel",
                (short) 0);

        // register observer for deprecated properties
        _pm.registerObserver(_serverHandler, "log4j.logger.vbroker.log.default.filter.server",
                (short) 0, "getLogLevel", "setLog4JStyleLogLevel");


        _namingHandler = new BasicLoggingHandler(_orbAppName + ".orb_" + _orbId + ".vbroker.log.default.filter"
                + ".naming", true, true, this);

        _pm.registerObserver(_namingHandler, "vbroker.log.default.filter" + ".naming.enable", (short) 0);

        _pm.registerObserver(_namingHandler, "vbroker.log.default.filter" + ".naming.logLevel",
                (short) 0);

        // register observer for deprecated properties
        _pm.registerObserver(_namingHandler, "log4j.logger.vbroker.log.default.filter.naming",
                (short) 0, "getLogLevel", "setLog4JStyleLogLevel");


        _gatekeeperHandler = new BasicLoggingHandler(_orbAppName + ".orb_" + _orbId + ".vbroker.log.default.filter"
                + ".gatekeeper", true, true, this);

        _pm.registerObserver(_gatekeeperHandler, "vbroker.log.default.filter" + ".gatekeeper.enable", (short) 0);

        _pm.registerObserver(_gatekeeperHandler, "vbroker.log.default.filter" + ".gatekeeper.logLevel",
                (short) 0);

        // register observer for deprecated properties
        _pm.registerObserver(_gatekeeperHandler, "log4j.logger.vbroker.log.default.filter.gatekeeper",
                (short) 0, "getLogLevel", "setLog4JStyleLogLevel");


        _timeHandler = new BasicLoggingHandler(_orbAppName + ".orb_" + _orbId + ".vbroker.log.default.filter"
                + ".time", true, true, this);

        _pm.registerObserver(_timeHandler, "vbroker.log.default.filter" + ".time.enable", (short) 0);

        _pm.registerObserver(_timeHandler, "vbroker.log.default.filter" + ".time.logLevel",
                (short) 0);

        // register observer for deprecated properties
        _pm.registerObserver(_timeHandler, "log4j.logger.vbroker.log.default.filter.time",
                (short) 0, "getLogLevel", "setLog4JStyleLogLevel");
    }


    /**
     * Register a new logger handler
     */
    public void registerLoggingHandler(String filterName, BasicLoggingHandler lh)
    {
        // A second registration under the same filter name replaces the first handler. Hashtable
        // rejects a null name or handler with NullPointerException.
        _loggerHandlerTable.put(filterName, lh);
    }

    /**
     * Check wether a LoggingHandler has been registered for a given filter
     */
    public boolean isLoggingHandlerExist(String filterName)
    {
        if (_loggerHandlerTable.get(filterName) != null)
            return true;

        return false;
    }

    /**
     * Create appenders for rootlogger
     */
    public void createAppenders()
    {
        // Precedence is vbroker.log.default.appenders, then vbroker.orb.logger.output, then the
        // appenders configured on the vbroker.log and default handlers. Only
        // vbroker.orb.logger.output entries are created with the vbroker flag set.
        String[] vbOutputs = StrUtil.splitTrimed(
                _pm.getString("vbroker.orb.logger.output", null),
                SEPARATOR);

        String[] log4jAppenders = StrUtil.splitTrimed(
                _pm.getString("vbroker.log.default.appenders", null),
                SEPARATOR);

        // create appenders from log4j properties if vbroker properties are
        // not used, otherwise create appenders from vbroker properties
        if ((log4jAppenders == null || log4jAppenders.length == 0) &&
                (vbOutputs == null || vbOutputs.length == 0))
        {
            // create appenders from vbroker.log and vbroker.log.default property groups
            if (_logHandler.getLog4JAppenders() != null)
                createAppenders(_logHandler.getLog4JAppenders(), false);

            // initProperties assigns _defaultHandler only after _logHandler, so it is checked for
            // null here.
            if ((_defaultHandler != null) && (_defaultHandler.getLog4JAppenders() != null))
                createAppenders(_defaultHandler.getLog4JAppenders(), false);

        } else
        {
            // create appenders from vbroker props
            if (log4jAppenders != null && log4jAppenders.length > 0)
                createAppenders(log4jAppenders, false);
            else
                createAppenders(vbOutputs, true);
        }


        // If no appender is created, we create stdout as default
        if (_appenderTable.size() == 0)
        {
            // Because _appenderTable is static, this stdout fallback is skipped whenever any
            // registry in the JVM has already created an appender.
            Log4JHelper.createRootLoggerAppender(STDOUT, this, true);
        }
    }

    /**
     * Decides whether a filter's logger is on. With vbroker.log off, the result is always false.
     * With the default filter on, a logger is on unless its filter is registered and its own flag
     * is false, so an unregistered filter stays on even with its flag false. With the default
     * filter off, a logger is on only if its filter is registered and its flag is true.
     */
    protected boolean calculateLogEnableFlag(String filter, boolean logger)
    {
        // If vbroker.log is not enabled, then return false, no matter what
        boolean ret = _logHandler.isEnabled();
        if (!ret)
            return false;

        // If default is enabled, we have to check whether the current
        // logger has been filtered out.
        // If the default is not enabled, then check whether the current
        // logger has been enabled.
        if (_defaultHandler.isEnabled())
        {
            // if it is in register list and the logger has been disabled,
            // then it has been filtered out.
            if (_filterRegisterHandler.isRegistered(filter) && !logger)
                ret = false;
        } else // default is not enabled
        {
            // if it is in register list and logger is enabled, then enable 
            // this logger.
            if (!_filterRegisterHandler.isRegistered(filter) || !logger)
                ret = false;
        }
        return ret;
    }

    /*
     * Create appenders
     */
    private void createAppenders(String[] outputs, boolean vbroker)
    {
        // A null outputs array creates nothing.
        for (int i = 0; (outputs != null) && (i < outputs.length); i++)
            Log4JHelper.createRootLoggerAppender(outputs[i], this, vbroker);
    }


    /**
     * Check whether an appender has been registered for rootlogger
     */
    public boolean isAppender4RootLogger(String appenderName)
    {
        // This looks in the static table, so appenders created by any registry count.
        if (_appenderTable.get(appenderName) != null)
            return true;

        return false;
    }

    /**
     * Re-evaluates every handler's enable flag. RegisterPropertyHandler.setRegister calls this
     * after the register list changes, because the flags depend on that list. Handlers that are
     * still null are skipped.
     */
    public void updateEnableFlags()
    {
        // orb logger
        if (_orbHandler != null)
        {
            _orbHandler.updateEnableFlag();
        }

        // agent
        if (_agentHandler != null)
        {
            _agentHandler.updateEnableFlag();
        }

        // cdr
        if (_cdrHandler != null)
        {
            _cdrHandler.updateEnableFlag();
        }

        // client
        if (_clientHandler != null)
        {
            _clientHandler.updateEnableFlag();
        }

        // connection
        if (_connectionHandler != null)
        {
            _connectionHandler.updateEnableFlag();
        }

        // se
        if (_seHandler != null)
        {
            _seHandler.updateEnableFlag();
        }

        // server
        if (_serverHandler != null)
        {
            _serverHandler.updateEnableFlag();
        }

        // naming
        if (_namingHandler != null)
        {
            _namingHandler.updateEnableFlag();
        }

        // gatekeeper
        if (_gatekeeperHandler != null)
        {
            _gatekeeperHandler.updateEnableFlag();
        }

        // time service
        if (_timeHandler != null)
        {
            _timeHandler.updateEnableFlag();
        }

        // each registered one
        Enumeration enu = _loggerHandlerTable.elements();
        // Handlers added through registerLoggingHandler are refreshed after the built-in ones.
        while (enu.hasMoreElements())
        {
            ((BasicLoggingHandler) enu.nextElement()).updateEnableFlag();
        }
    }

    // register observer for each kind of loggers
    public void registerVbrokerLoggerObserver(LoggerObserver observer)
    {
        _logHandler.registerObserver(observer);
    }

    public void registerOrbLoggerObserver(LoggerObserver observer)
    {
        _orbHandler.registerObserver(observer);
    }

    public void registerAgentLoggerObserver(LoggerObserver observer)
    {
        _agentHandler.registerObserver(observer);
    }

    public void registerCdrLoggerObserver(LoggerObserver observer)
    {
        _cdrHandler.registerObserver(observer);
    }

    public void registerClientLoggerObserver(LoggerObserver observer)
    {
        _clientHandler.registerObserver(observer);
    }

    public void registerConnectionLoggerObserver(LoggerObserver observer)
    {
        _connectionHandler.registerObserver(observer);
    }

    public void registerSeLoggerObserver(LoggerObserver observer)
    {
        _seHandler.registerObserver(observer);
    }

    public void registerServerLoggerObserver(LoggerObserver observer)
    {
        _serverHandler.registerObserver(observer);
    }

    public void registerNamingLoggerObserver(LoggerObserver observer)
    {
        _namingHandler.registerObserver(observer);
    }

    public void registerGatekeeperLoggerObserver(LoggerObserver observer)
    {
        _gatekeeperHandler.registerObserver(observer);
    }

    public void registerTimeLoggerObserver(LoggerObserver observer)
    {
        _timeHandler.registerObserver(observer);
    }

    public void registerLoggerObserver(String filter, LoggerObserver observer)
    {
        // An observer for a filter with no registered handler is dropped without error.
        BasicLoggingHandler lh = (BasicLoggingHandler) _loggerHandlerTable.get(filter);
        if (lh == null)
            return;
        lh.registerObserver(observer);
    }

    // get orb app name
    public String getOrbAppName()
    {
        return _orbAppName;
    }

    // get orb id
    public String getOrbId()
    {
        return _orbId;
    }

    // get property manager
    public PropertyManager getPropertyManager()
    {
        return _pm;
    }

    // get the ORB cat log
    public String getOrbCataLog()
    {
        return _orbCataLog;
    }

    // get the ORB static info
    public String getStaticInfo()
    {
        return _staticInfo;
    }

    // get common appender table
    public Hashtable getAppenderTable()
    {
        return _appenderTable;
    }

    // get a logger observer instance with given name
    public synchronized LoggerObserverImpl getLogObserverInstance(String name)
    {
        // One observer is kept per name. If no handler is registered for the name yet, the
        // observer is still cached but stays unattached, and later calls return that same
        // unattached instance.
        LoggerObserverImpl observer = (LoggerObserverImpl) _observerTable.get(name);
        if (observer == null)
        {
            observer = new LoggerObserverImpl();
            registerLoggerObserver(name, observer);
            _observerTable.put(name, observer);
        }
        return observer;
    }

    // get individual logger observers
    public synchronized LoggerObserverImpl getOrbLoggerObserverInstance()
    {
        // Synchronized so the observer is created and registered with its handler only once; every
        // later call returns the same instance.
        if (_orbObserver != null)
            return _orbObserver;
        _orbObserver = new LoggerObserverImpl();
        registerOrbLoggerObserver(_orbObserver);
        return _orbObserver;
    }

    public synchronized LoggerObserverImpl getAgentLoggerObserverInstance()
    {
        if (_agentObserver != null)
            return _agentObserver;
        _agentObserver = new LoggerObserverImpl();
        registerAgentLoggerObserver(_agentObserver);
        return _agentObserver;
    }

    public synchronized LoggerObserverImpl getCdrLoggerObserverInstance()
    {
        if (_cdrObserver != null)
            return _cdrObserver;
        _cdrObserver = new LoggerObserverImpl();
        registerCdrLoggerObserver(_cdrObserver);
        return _cdrObserver;
    }

    public synchronized LoggerObserverImpl getClientLoggerObserverInstance()
    {
        if (_clientObserver != null)
            return _clientObserver;
        _clientObserver = new LoggerObserverImpl();
        registerClientLoggerObserver(_clientObserver);
        return _clientObserver;
    }

    public synchronized LoggerObserverImpl getConnectionLoggerObserverInstance()
    {
        if (_connectionObserver != null)
            return _connectionObserver;
        _connectionObserver = new LoggerObserverImpl();
        registerConnectionLoggerObserver(_connectionObserver);
        return _connectionObserver;
    }

    public synchronized LoggerObserverImpl getSeLoggerObserverInstance()
    {
        if (_seObserver != null)
            return _seObserver;
        _seObserver = new LoggerObserverImpl();
        registerSeLoggerObserver(_seObserver);
        return _seObserver;
    }

    public synchronized LoggerObserverImpl getServerLoggerObserverInstance()
    {
        if (_serverObserver != null)
            return _serverObserver;
        _serverObserver = new LoggerObserverImpl();
        registerServerLoggerObserver(_serverObserver);
        return _serverObserver;
    }

    public static String getStaticInfo(int procId)
    {
        byte[] adr = null;
        try
        {
            // Any failure to resolve the local host leaves adr null and falls through to the
            // fallback below instead of propagating.
            adr = InetAddress.getLocalHost().getAddress();
        }
        catch (Exception e)
        {
        }

        StringBuffer buf = new StringBuffer();
        NumberFormat nf = NumberFormat.getInstance();

        if (adr != null)
        {
            // we have an IP address

            nf.setGroupingUsed(false);

            nf.setMinimumIntegerDigits(3);

            // A 16-byte address is IPv6; any other length is formatted as four IPv4 octets.
            if (adr.length == 16)
            {
                // IPV6 format
                SimpleLogger.formatIPV6address(adr, buf);
            } else
            {
                // Java bytes are signed, so octets above 127 arrive negative and are shifted by
                // 256; for example, -64 becomes 192.
                for (int i = 0; i < 4; i++)
                {
                    // byte->int
                    buf.append(nf.format(adr[i] >= 0 ? adr[i] : adr[i] + 256));
                    if (i != 3) buf.append(".");
                }
            }
        } else
        {
            buf.append("127.0.0.1");
        }
        buf.append(SEPARATOR);
        nf.setMinimumIntegerDigits(8);
        buf.append(nf.format(procId));

        return buf.toString();
    }
}
