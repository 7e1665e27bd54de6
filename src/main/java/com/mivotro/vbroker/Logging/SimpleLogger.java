package com.mivotro.vbroker.Logging;

public class SimpleLogger
{
    /**
     * Appends a 16-byte address as eight colon-separated hexadecimal groups.
     */
    public static void formatIPV6address(byte[] adr, StringBuffer buf)
    {
        for (int i = 0; i < 16; i += 2)
        {
            if (i > 0)
                buf.append(':');
            buf.append(Integer.toHexString(((adr[i] & 0xff) << 8) | (adr[i + 1] & 0xff)));
        }
    }
}
