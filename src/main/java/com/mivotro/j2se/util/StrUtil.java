package com.mivotro.j2se.util;

import java.util.ArrayList;

public class StrUtil
{
    /**
     * Splits text at each occurrence of sep, trims the parts and drops the empty ones. Null text
     * gives null.
     */
    public static String[] splitTrimed(String text, String sep)
    {
        if (text == null)
            return null;
        ArrayList parts = new ArrayList();
        int start = 0;
        while (start <= text.length())
        {
            int end = text.indexOf(sep, start);
            if (end < 0)
                end = text.length();
            String part = text.substring(start, end).trim();
            if (part.length() > 0)
                parts.add(part);
            start = end + sep.length();
        }
        return (String[]) parts.toArray(new String[parts.size()]);
    }
}
