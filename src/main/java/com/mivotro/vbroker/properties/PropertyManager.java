/*
 * Builds a five-source PropertyChain at construction and reads typed values from it, converting
 * the string to int or boolean on every read. setProperty writes only the Current source, which
 * every read checks first, so it overrides all the others; addProperty can write any named source.
 * Each observer wraps a bean and a one-argument setter found by reflection and is stored per
 * property name in _observers. Registration calls the setter with the present value, and each
 * later setProperty calls it with the value the chain then yields.
 */
package com.mivotro.vbroker.properties;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.omg.CORBA.BAD_PARAM;

/**
 * The ORB's properties. A read takes the first source with a value: "Current" (setProperty),
 * "Arguments" ("-name value" pairs given to ORB.init), "Properties" (the props given to ORB.init),
 * "System" and "Default". Observers are beans whose setter is called with the property's value
 * when they register and again on each setProperty of that property.
 */
public class PropertyManager
{
    public static final String CURRENT = "Current";

    public static final String DEFAULT = "Default";

    /**
     * Name and value pairs at even and odd indexes; the loop in the constructor steps by two and
     * relies on the even length.
     */
    private static final String[] DEFAULTS = {
            "vbroker.orb.procId", "0",
            "vbroker.orb.logger.appName", "vbroker",
            "vbroker.orb.logger.catalog", "com.mivotro.vbroker.Logging.LogCatalog",
            "vbroker.orb.debug", "false",
            "vbroker.orb.logLevel", "DEBUG",
            "vbroker.log.enable", "false",
            "vbroker.orb.serviceLoaders", "com.borland.vbroker.ws.Init",
            "vbroker.ws.enable", "false",
            "vbroker.se.default", "iiop_tp",
            "vbroker.se.iiop_tp.host", "",
            "vbroker.se.iiop_tp.proxyHost", "null",
            "vbroker.se.iiop_tp.scms", "iiop_tp",
            "vbroker.se.iiop_tp.scm.iiop_tp.manager.type", "Socket_nio",
            "vbroker.se.iiop_tp.scm.iiop_tp.listener.type", "IIOP",
            "vbroker.se.iiop_tp.scm.iiop_tp.listener.port", "0",
            "vbroker.se.iiop_tp.scm.iiop_tp.listener.portRange", "0",
            "vbroker.se.iiop_tp.scm.iiop_tp.dispatcher.type", "ThreadPool",
    };

    private PropertyChain _chain;

    private Properties _current = new Properties();

    // property name -> Vector of Observer
    private Hashtable _observers = new Hashtable();

    public PropertyManager(String[] args, Properties props)
    {
        Properties arguments = new Properties();
        // For {"-a","1","b","-c","2"} this gives a=1 and c=2: "b" is skipped, and ++i consumes
        // each value. The next token is taken as the value even when it starts with "-". A
        // trailing "-x" with no token after it is ignored because i + 1 must be below the length.
        for (int i = 0; args != null && i + 1 < args.length; i++)
        {
            if (args[i] != null && args[i].startsWith("-") && args[i + 1] != null)
                arguments.setProperty(args[i].substring(1), args[++i]);
        }
        Properties given = new Properties();
        if (props != null)
        {
            // propertyNames also walks the given object's defaults, so they are flattened into
            // this copy. Keys whose getProperty is null, which happens for non-String values, are
            // left out.
            for (Enumeration e = props.propertyNames(); e.hasMoreElements();)
            {
                String name = e.nextElement().toString();
                if (props.getProperty(name) != null)
                    given.setProperty(name, props.getProperty(name));
            }
        }
        Properties defaults = new Properties();
        for (int i = 0; i < DEFAULTS.length; i += 2)
            defaults.setProperty(DEFAULTS[i], DEFAULTS[i + 1]);
        // System.getProperties() is the live system object, so later changes to system properties
        // show up in reads.
        _chain = new PropertyChain(new String[]{CURRENT, "Arguments", "Properties", "System", DEFAULT},
                new Properties[]{_current, arguments, given, System.getProperties(), defaults});
    }

    public PropertyChain getPropertyChain()
    {
        return _chain;
    }

    public String getString(String name)
    {
        return _chain.getProperty(name);
    }

    public String getString(String name, String dflt)
    {
        String value = _chain.getProperty(name);
        return value == null ? dflt : value;
    }

    public int getInt(String name)
    {
        return getInt(name, 0);
    }

    public int getInt(String name, int dflt)
    {
        String value = _chain.getProperty(name);
        // The value is trimmed and parsed on each read, so " 42 " gives 42; text that is not a
        // number throws BAD_PARAM.
        return value == null ? dflt : ((Integer) convert(int.class, name, value)).intValue();
    }

    public boolean getBoolean(String name)
    {
        String value = _chain.getProperty(name);
        // Boolean.valueOf is true only for "true" in any letter case; any other text, and a
        // missing value, give false.
        return value != null && ((Boolean) convert(boolean.class, name, value)).booleanValue();
    }

    public String[] getValueChain(String name)
    {
        return _chain.getValueChain(name);
    }

    public void addProperty(String name, String value, String source)
    {
        // Valid sources are Current, Arguments, Properties, System and Default; any other name
        // throws BAD_PARAM. Writing to System changes the JVM's system properties, because that
        // source is the live object.
        Properties props = _chain.getSource(source);
        if (props == null)
            throw new BAD_PARAM("Unknown property source " + source);
        props.setProperty(name, value);
    }

    public void setProperty(String name, boolean value)
    {
        setProperty(name, String.valueOf(value));
    }

    /**
     * Sets the value in "Current" (null removes it), then calls the property's observers with the
     * value now read.
     */
    public void setProperty(String name, String value)
    {
        if (value == null)
            _current.remove(name);
        else
            _current.setProperty(name, value);
        Vector observers = (Vector) _observers.get(name);
        // The value is read back after the write. After a removal it can come from a lower source;
        // when no source holds it, no observer is called.
        String now = getString(name);
        if (observers == null || now == null)
            return;
        // The observers are copied to an array so that an observer registering during update does
        // not disturb this loop.
        Object[] list = observers.toArray();
        for (int i = 0; i < list.length; i++)
            ((Observer) list[i]).update(name, now);
    }

    public void registerObserver(Object obj, String name)
    {
        registerObserver(obj, name, (short) 0);
    }

    public void registerObserver(Object obj, String name, short flags)
    {
        registerObserver(obj, name, flags, null, null);
    }

    /**
     * A null setter means "set" and the last part of the name, capitalised (vbroker.log.enable ->
     * setEnable). The flags and the getter name are accepted as callers give them; reading the
     * bean back is never needed here.
     */
    public void registerObserver(Object obj, String name, short flags, String getter, String setter)
    {
        if (setter == null)
        {
            // "vbroker.log.enable" gives "setEnable". A name with no dot uses the whole name,
            // because lastIndexOf returns -1.
            String last = name.substring(name.lastIndexOf('.') + 1);
            setter = "set" + Character.toUpperCase(last.charAt(0)) + last.substring(1);
        }
        // The setter is looked up before anything is stored, so a missing setter throws BAD_PARAM
        // and nothing is registered.
        Observer observer = new Observer(obj, findSetter(obj, setter));
        // Locking the table keeps two first registrations of one name from each creating a Vector,
        // which would lose one of them.
        synchronized (_observers)
        {
            Vector observers = (Vector) _observers.get(name);
            if (observers == null)
                _observers.put(name, observers = new Vector());
            observers.addElement(observer);
        }
        // The first value is delivered outside the lock; when the property has no value, the
        // setter is not called.
        String value = getString(name);
        if (value != null)
            observer.update(name, value);
    }

    private static Method findSetter(Object obj, String setter)
    {
        // getMethods lists public methods, inherited ones included, in no set order, so when
        // several overloads fit, which one is chosen is not fixed.
        Method[] methods = obj.getClass().getMethods();
        for (int i = 0; i < methods.length; i++)
        {
            Class[] types = methods[i].getParameterTypes();
            if (methods[i].getName().equals(setter) && types.length == 1 &&
                    (types[0] == String.class || types[0] == boolean.class || types[0] == int.class))
                return methods[i];
        }
        throw new BAD_PARAM("No method " + setter + "(String|boolean|int) in " + obj.getClass().getName());
    }

    private static Object convert(Class type, String name, String value)
    {
        if (type == boolean.class)
            return Boolean.valueOf(value.trim());
        if (type == int.class)
        {
            try
            {
                return Integer.valueOf(value.trim());
            } catch (NumberFormatException e)
            {
                throw new BAD_PARAM("Property " + name + " is not a number: " + value);
            }
        }
        // Any other type gets the string unchanged, which is what String setters receive.
        return value;
    }

    private static class Observer
    {
        Object _obj;

        Method _setter;

        Observer(Object obj, Method setter)
        {
            _obj = obj;
            _setter = setter;
        }

        void update(String name, String value)
        {
            try
            {
                // The value is converted to the setter's parameter type on every update.
                _setter.invoke(_obj, new Object[]{convert(_setter.getParameterTypes()[0], name, value)});
            } catch (InvocationTargetException e)
            {
                // A RuntimeException thrown by the setter is rethrown as it is; any other
                // exception is wrapped in BAD_PARAM.
                if (e.getCause() instanceof RuntimeException)
                    throw (RuntimeException) e.getCause();
                throw new BAD_PARAM(_setter.getName() + " failed for " + name + ": " + e.getCause());
            } catch (IllegalAccessException e)
            {
                throw new BAD_PARAM(_setter.getName() + " is not accessible: " + e);
            }
        }
    }
}
