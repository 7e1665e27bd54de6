/*
 * Checks how logging properties switch loggers on and off, both through a full ORB and through a
 * LogRegistry built straight from properties. A registry keeps observers per subsystem, and an
 * observer's _logger is non-null only while logging is enabled for that subsystem. The tests read
 * those fields after setting properties, either at start-up or later through the PropertyManager,
 * and expect each change to reach the observers at once. Parsing of levels by name or number is
 * checked on its own.
 */
package com.mivotro.vbroker.Logging;

import static org.junit.Assert.*;

import com.mivotro.vbroker.properties.PropertyManager;
import com.mivotro.vbroker.util.VBLogLevel;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;

public class LogRegistryTest
{
    /**
     * Turns alternating key and value arguments into Properties; an odd count would index past the
     * end of the array.
     */
    private static Properties props(String... pairs)
    {
        Properties p = new Properties();
        for (int i = 0; i < pairs.length; i += 2)
            p.setProperty(pairs[i], pairs[i + 1]);
        return p;
    }

    private static LogRegistry registry(String... pairs)
    {
        // The registry is named t. updateEnableFlags is called so that the observers' loggers
        // reflect the given properties before a test reads them.
        LogRegistry r = new LogRegistry("t", new PropertyManager(new String[0], props(pairs)));
        r.updateEnableFlags();
        return r;
    }

    @Test
    public void orbInitConfiguresLoggersFromProperties() throws Exception
    {
        File log = File.createTempFile("vblog", ".log");
        log.deleteOnExit();
        // Sets level DEBUG, registers the connection and time subsystems as filters but disables
        // both, and uses a temp file as the default appender.
        com.mivotro.vbroker.orb.ORB orb = (com.mivotro.vbroker.orb.ORB) org.omg.CORBA.ORB.init(new String[0], props(
                "vbroker.log.enable", "true", "vbroker.log.logLevel", "DEBUG",
                "vbroker.log.default.filter.register", "connection,time",
                "vbroker.log.default.filter.connection.enable", "false",
                "vbroker.log.default.filter.time.enable", "false",
                "vbroker.log.default.appenders", log.getPath()));
        assertNotNull(orb._logger);
        // A logger outside the ORB instance, the static one in UtilImpl, follows the same
        // settings.
        assertTrue(com.mivotro.vbroker.rmi.CORBA.UtilImpl._logger.isLoggingAllowed(VBLogLevel.DEBUG));
        orb._logger.debug("orb debug line");
        // The debug line has to appear in the temp file, which shows the appender path was used.
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("orb debug line"));
        LogRegistry r = orb.getRegistry();
        // connection is disabled by its filter, while se, which is not in the register list, keeps
        // its logger.
        assertNull(r.getConnectionLoggerObserverInstance()._logger);
        assertNotNull(r.getSeLoggerObserverInstance()._logger);
        LoggerObserverImpl naming = new LoggerObserverImpl(), gatekeeper = new LoggerObserverImpl(),
                time = new LoggerObserverImpl();
        r.registerNamingLoggerObserver(naming);
        r.registerGatekeeperLoggerObserver(gatekeeper);
        // Observers registered after start-up get a logger at once unless their subsystem is
        // disabled, as time is here.
        r.registerTimeLoggerObserver(time);
        assertNotNull(naming._logger);
        assertNotNull(gatekeeper._logger);
        assertNull(time._logger);

        // run-time changes reach the handlers
        PropertyManager pm = orb.getPropertyManager();
        // Re-enabling the connection filter at run time gives its observer a logger.
        pm.setProperty("vbroker.log.default.filter.connection.enable", true);
        assertNotNull(r.getConnectionLoggerObserverInstance()._logger);
        pm.setProperty("vbroker.log.logLevel", "ERR");
        assertFalse(orb._logger.isLoggingAllowed(VBLogLevel.DEBUG));
        assertTrue(orb._logger.isLoggingAllowed(VBLogLevel.ERR));
        // Disabling logging clears the loggers checked earlier, including an observer registered
        // after start-up and the static one.
        pm.setProperty("vbroker.log.enable", false);
        assertNull(orb._logger);
        assertNull(r.getSeLoggerObserverInstance()._logger);
        assertNull(naming._logger);
        assertNull(com.mivotro.vbroker.rmi.CORBA.UtilImpl._logger);
    }

    @Test
    public void blankDefaultAppendersLeaveTheLoggerOutputs() throws Exception
    {
        File log = File.createTempFile("vbout", ".log");
        log.deleteOnExit();
        // A blank default appender list counts as none. vbroker.orb.logger.output then decides
        // where the ORB logger writes and becomes an appender of the root logger.
        LogRegistry r = registry("vbroker.log.enable", "true", "vbroker.log.default.appenders", " ",
                "vbroker.orb.logger.output", log.getPath());
        assertNotNull(r.getOrbLoggerObserverInstance()._logger);
        assertTrue(r.isAppender4RootLogger(log.getPath()));
    }

    @Test
    public void logEnableOffGivesEveryObserverNull()
    {
        // An explicit vbroker.log.enable false wins over vbroker.orb.debug true.
        LogRegistry r = registry("vbroker.log.enable", "false", "vbroker.orb.debug", "true");
        assertNull(r.getOrbLoggerObserverInstance()._logger);
        assertNull(r.getSeLoggerObserverInstance()._logger);
        assertNull(r.getConnectionLoggerObserverInstance()._logger);
    }

    @Test
    public void debugSwitchesLoggingOnOnlyWithoutUserValue()
    {
        // With no vbroker.log.enable given, vbroker.orb.debug true sets it to true. With neither
        // property set, the ORB observer has no logger.
        LogRegistry r = registry("vbroker.orb.debug", "true");
        assertTrue(r.getPropertyManager().getBoolean("vbroker.log.enable"));
        assertNotNull(r.getOrbLoggerObserverInstance()._logger);
        assertNull(registry().getOrbLoggerObserverInstance()._logger);
    }

    @Test
    public void orbLogLevelIsCopiedOnlyWithoutUserValue()
    {
        // The ORB level 3 is copied into the unset vbroker.log.logLevel. WARN is number 4 (see
        // StringToNumber("warning") below), which is above 3, so WARN is not logged.
        LogRegistry r = registry("vbroker.log.enable", "true", "vbroker.orb.logLevel", "3");
        assertEquals("3", r.getPropertyManager().getString("vbroker.log.logLevel"));
        assertFalse(r.getOrbLoggerObserverInstance()._logger.isLoggingAllowed(VBLogLevel.WARN));
        // A user's own vbroker.log.logLevel is kept instead of the ORB level.
        r = registry("vbroker.log.enable", "true", "vbroker.orb.logLevel", "ERR", "vbroker.log.logLevel", "INFO");
        assertEquals("INFO", r.getPropertyManager().getString("vbroker.log.logLevel"));
        assertTrue(r.getOrbLoggerObserverInstance()._logger.isLoggingAllowed(VBLogLevel.INFO));
    }

    @Test
    public void calculateLogEnableFlagFollowsDefaultFilterAndRegisterList()
    {
        // The register list is split on commas and trimmed, and blank entries are skipped. With
        // the all filter left on, a listed name follows the flag passed in, while an unlisted name
        // such as orb is on regardless of it.
        LogRegistry on = registry("vbroker.log.enable", "true", "vbroker.log.default.filter.register", " se, ,cdr ");
        assertTrue(on.calculateLogEnableFlag("cdr", true));
        assertFalse(on.calculateLogEnableFlag("cdr", false));
        assertTrue(on.calculateLogEnableFlag("orb", false));

        // With filter.all.enable false, listed names still follow the flag, but unlisted names are
        // off.
        LogRegistry off = registry("vbroker.log.enable", "true", "vbroker.log.default.filter.register", "se",
                "vbroker.log.default.filter.all.enable", "false");
        assertTrue(off.calculateLogEnableFlag("se", true));
        assertFalse(off.calculateLogEnableFlag("se", false));
        assertFalse(off.calculateLogEnableFlag("orb", true));

        // Without vbroker.log.enable, every name is off whatever flag is passed.
        LogRegistry none = registry("vbroker.log.default.filter.register", "se");
        assertFalse(none.calculateLogEnableFlag("se", true));
        assertFalse(none.calculateLogEnableFlag("orb", true));
    }

    @Test
    public void logLevelsByNameOrNumber()
    {
        // Levels can be given by name or as a decimal number: warning maps to 4, and the number 12
        // prints as DEBUG.
        assertEquals(4, LogUtil.StringToNumber("warning"));
        assertEquals(12, LogUtil.StringToNumber("12"));
        assertEquals("DEBUG", LogUtil.NumberToString(12));
        BasicLoggingHandler h = new BasicLoggingHandler("x.y", true, false, null);
        h.setLogLevel("2");
        assertSame(VBLogLevel.CRIT, h._logLevel);
        h.setLogLevel("notice");
        assertSame(VBLogLevel.NOTICE, h._logLevel);
        try
        {
            // An unknown level name throws BAD_PARAM and leaves the previous level in place.
            h.setLogLevel("verbose");
            fail();
        } catch (BAD_PARAM e)
        {
            assertSame(VBLogLevel.NOTICE, h._logLevel);
        }
        // The log4j style value is a level followed by comma-separated appender names, each
        // trimmed.
        h.setLog4JStyleLogLevel("ERROR, stdout , f.log");
        assertSame(VBLogLevel.ERR, h._logLevel);
        assertArrayEquals(new String[]{"stdout", "f.log"}, h.getLog4JAppenders());
    }
}
