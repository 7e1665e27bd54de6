package com.mivotro.vbroker.Logging;

import java.io.IOException;
import java.util.Hashtable;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;
import org.omg.CORBA.INITIALIZE;

public class Log4JHelper
{
    static final String PATTERN = "%d{ISO8601} %p %c - %m%n";

    /**
     * Gives the appender stored under name in the registry's appender table, creating it first if
     * needed: "stdout" is the console, any other name is the path of a file appended to.
     */
    public static Appender createRootLoggerAppender(String name, LogRegistry registry, boolean vbroker)
    {
        Hashtable table = registry.getAppenderTable();
        synchronized (table)
        {
            Appender appender = (Appender) table.get(name);
            if (appender != null)
                return appender;
            Layout layout = new PatternLayout(PATTERN);
            if (name.equals("stdout"))
                appender = new ConsoleAppender(layout);
            else
            {
                try
                {
                    appender = new FileAppender(layout, name, true);
                } catch (IOException e)
                {
                    throw new INITIALIZE("Cannot open log file " + name + ": " + e);
                }
            }
            appender.setName(name);
            table.put(name, appender);
            return appender;
        }
    }
}
