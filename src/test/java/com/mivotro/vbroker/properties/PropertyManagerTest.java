/*
 * Tests PropertyManager, which merges values from command-line arguments, a Properties object,
 * system properties and built-in defaults, in that order of precedence, with values set later
 * overriding all of them. It also tests observer registration, in which a bean setter receives a
 * property's value converted to the setter's parameter type, first at registration when a value
 * already exists and again on each change.
 */
package com.mivotro.vbroker.properties;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;

public class PropertyManagerTest
{
    /**
     * Setters for x.enable and x.port are found from the last part of the property name; x.root
     * needs its setter named explicitly, since no setRoot exists.
     */
    public static class Bean
    {
        boolean _enable;
        int _port = -1;
        String _root;

        public void setEnable(boolean b) { _enable = b; }
        public void setPort(int p) { _port = p; }
        public void setRootDir(String r) { _root = r; }
    }

    @Test
    public void sourcesAreReadInOrderAndChained()
    {
        Properties props = new Properties();
        props.setProperty("a", "props");
        props.setProperty("b", "props");
        // The pair -a arg becomes property a with value arg, overriding props; the lone word plain
        // has no dash and sets nothing checked here.
        PropertyManager pm = new PropertyManager(new String[]{"-a", "arg", "plain"}, props);
        assertEquals("arg", pm.getString("a"));
        assertEquals("props", pm.getString("b"));
        // vbroker.orb.procId comes from the defaults although no source above sets it.
        assertEquals("0", pm.getString("vbroker.orb.procId"));
        assertNull(pm.getString("c"));
        // A missing property reads as null, 0 or false depending on the getter.
        assertEquals(0, pm.getInt("c"));
        assertFalse(pm.getBoolean("c"));

        pm.setProperty("a", "now");
        assertEquals("now", pm.getString("a"));
        // The chain lists the current value first, then each source in the order consulted, with
        // No value where a source lacks the key.
        assertArrayEquals(new String[]{"Current: now", "Arguments: arg", "Properties: props", "System: No value",
                "Default: No value"}, pm.getValueChain("a"));

        // vbroker.se.default exists only in Default until setProperty gives it a current value; c
        // is in no source, so the check is false for it too.
        assertTrue(pm.getPropertyChain().isOnlyDefinedInSource("vbroker.se.default", "Default"));
        pm.setProperty("vbroker.se.default", "iiop_tp,ws");
        assertFalse(pm.getPropertyChain().isOnlyDefinedInSource("vbroker.se.default", "Default"));
        assertFalse(pm.getPropertyChain().isOnlyDefinedInSource("c", "Default"));
        // Adding c to the Default source makes it readable, with the string 5 converted by getInt.
        pm.addProperty("c", "5", "Default");
        assertEquals(5, pm.getInt("c"));
    }

    @Test
    public void observersGetConvertedValuesAtRegistrationAndOnChange()
    {
        Properties props = new Properties();
        props.setProperty("x.enable", "true");
        PropertyManager pm = new PropertyManager(null, props);
        Bean bean = new Bean();
        // x.enable already holds true, so setEnable runs at registration; x.port and x.root have
        // no value yet, so their fields keep their initial values.
        pm.registerObserver(bean, "x.enable");
        pm.registerObserver(bean, "x.port", (short) 1);
        pm.registerObserver(bean, "x.root", (short) 0, "getRootDir", "setRootDir");
        assertTrue(bean._enable);
        assertEquals(-1, bean._port);
        assertNull(bean._root);

        pm.setProperty("x.port", "8080");
        pm.setProperty("x.root", "/r");
        // The boolean overload of setProperty reaches the observer just as the string ones do.
        pm.setProperty("x.enable", false);
        assertEquals(8080, bean._port);
        assertEquals("/r", bean._root);
        assertFalse(bean._enable);

        try
        {
            // A value that cannot be converted to int raises BAD_PARAM and leaves the bean's port
            // at its last good value.
            pm.setProperty("x.port", "eighty");
            fail();
        } catch (BAD_PARAM e)
        {
            assertEquals(8080, bean._port);
        }
        try
        {
            // Unlike x.port, which was also unset at registration, this name points to a
            // setMissing method that Bean lacks, so registration fails.
            pm.registerObserver(bean, "x.missing");
            fail();
        } catch (BAD_PARAM e)
        {
        }
    }
}
