/*
 * Defines eight log4j levels that carry syslog numbers, and parses a level name or number into one
 * of them.
 */
package com.mivotro.vbroker.util;

import org.apache.log4j.Level;

/**
 * The eight syslog-style levels, numbered 0 (EMERG) to 7 (DEBUG) as LogUtil numbers them.
 */
public class VBLogLevel extends Level
{
    /**
     * The first argument is the log4j level int that orders these levels; it is larger for more
     * severe levels.
     */
    public static final VBLogLevel EMERG = new VBLogLevel(60000, "EMERG", 0);
    public static final VBLogLevel ALERT = new VBLogLevel(55000, "ALERT", 1);
    public static final VBLogLevel CRIT = new VBLogLevel(50000, "CRIT", 2);
    public static final VBLogLevel ERR = new VBLogLevel(40000, "ERR", 3);
    /**
     * Its name is WARNING, so a plain "WARN" misses the name loop in toLevel and is caught by the
     * alias check after it.
     */
    public static final VBLogLevel WARN = new VBLogLevel(30000, "WARNING", 4);
    public static final VBLogLevel NOTICE = new VBLogLevel(25000, "NOTICE", 5);
    public static final VBLogLevel INFO = new VBLogLevel(20000, "INFO", 6);
    public static final VBLogLevel DEBUG = new VBLogLevel(10000, "DEBUG", 7);

    /**
     * Kept in syslog order, so index n is the level with syslog number n, which the numeric branch
     * of toLevel relies on.
     */
    private static final VBLogLevel[] LEVELS = {EMERG, ALERT, CRIT, ERR, WARN, NOTICE, INFO, DEBUG};

    protected VBLogLevel(int level, String name, int syslogEquivalent)
    {
        super(level, name, syslogEquivalent);
    }

    /**
     * Takes the names above, log4j's WARN, ERROR and FATAL, or a number 0-7; anything else gives
     * DEBUG, as log4j's own toLevel does.
     */
    public static VBLogLevel toLevel(String name)
    {
        if (name == null)
            return DEBUG;
        // Trimmed and upper-cased, so " notice " matches NOTICE.
        String s = name.trim().toUpperCase();
        for (int i = 0; i < LEVELS.length; i++)
        {
            if (LEVELS[i].toString().equals(s))
                return LEVELS[i];
        }
        if (s.equals("WARN"))
            return WARN;
        if (s.equals("ERROR"))
            return ERR;
        // FATAL maps to CRIT, not to EMERG.
        if (s.equals("FATAL"))
            return CRIT;
        try
        {
            int n = Integer.parseInt(s);
            // For example, "3" gives ERR, while "8" or "-1" fall through to DEBUG.
            if (n >= 0 && n < LEVELS.length)
                return LEVELS[n];
        } catch (NumberFormatException e)
        {
        }
        return DEBUG;
    }
}
