/*
 * Converts log levels between the eight names EMERG to DEBUG and the numbers 0 to 7. Both static
 * methods read the public, non-final name fields, so reassigning one of those fields changes both
 * the name StringToNumber accepts and the name NumberToString returns.
 */
package com.mivotro.vbroker.Logging;

import org.omg.CORBA.BAD_PARAM;

    public class LogUtil
    {
        public static String EMERG = "EMERG";
        public static String ALERT = "ALERT";
        public static String CRIT = "CRIT";
        public static String ERR = "ERR";
        public static String WARNING = "WARNING";
        public static String NOTICE = "NOTICE";
        public static String INFO = "INFO";
        public static String DEBUG = "DEBUG";


        /**
         * A numeric string is returned as parsed, with no range check, so "12" gives 12. Otherwise
         * the name is matched ignoring case, so "warning" gives 4, and any other name throws
         * BAD_PARAM.
         */
        public static int StringToNumber(String logLevel)
        {
            try
            {
                return Integer.parseInt(logLevel);
            }
            catch (Exception e)
            {
                if (logLevel.toUpperCase().equals(EMERG))
                    return 0;
                else if (logLevel.toUpperCase().equals(ALERT))
                    return 1;
                else if (logLevel.toUpperCase().equals(CRIT))
                    return 2;
                else if (logLevel.toUpperCase().equals(ERR))
                    return 3;
                else if (logLevel.toUpperCase().equals(WARNING))
                    return 4;
                else if (logLevel.toUpperCase().equals(NOTICE))
                    return 5;
                else if (logLevel.toUpperCase().equals(INFO))
                    return 6;
                else if (logLevel.toUpperCase().equals(DEBUG))
                    return 7;
                else
                    throw new BAD_PARAM("Unknown log level " + logLevel);
            }
        }

        /**
         * Values outside 0 to 7 fall to DEBUG, so 12 and -1 both give "DEBUG". Passing "12"
         * through StringToNumber and then this method therefore also ends at "DEBUG".
         */
        public static String NumberToString(int level)
        {
            String logLevel = null;
            switch (level)
            {
                case 0:
                    logLevel = EMERG;
                    break;
                case 1:
                    logLevel = ALERT;
                    break;
                case 2:
                    logLevel = CRIT;
                    break;
                case 3:
                    logLevel = ERR;
                    break;
                case 4:
                    logLevel = WARNING;
                    break;
                case 5:
                    logLevel = NOTICE;
                    break;
                case 6:
                    logLevel = INFO;
                    break;
                case 7:
                    logLevel = DEBUG;
                    break;
                default:
                    logLevel = DEBUG;
                    break;
            }
            return logLevel;
        }
    }
