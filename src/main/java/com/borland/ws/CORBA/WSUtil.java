package com.borland.ws.CORBA;

/**
 * The ORB and the root URL of the running ws engine; its WSResourceManager sets both.
 */
public final class WSUtil {
    public static org.omg.CORBA.ORB _orb;
    public static String _wsRoot;
}
