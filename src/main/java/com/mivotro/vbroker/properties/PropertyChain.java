/*
 * Looks a property up across parallel arrays, where _names[i] names _sources[i] and array order is
 * lookup order. getProperty returns the first non-null value, getSource finds a source by its
 * exact name, getValueChain reports the value in every source, and isOnlyDefinedInSource tells
 * where a value lives.
 */
package com.mivotro.vbroker.properties;

import java.util.Properties;

/**
 * The named property sources in the order a read consults them; the first one holding a value
 * gives it.
 */
public class PropertyChain
{
    private String[] _names;

    private Properties[] _sources;

    public PropertyChain(String[] names, Properties[] sources)
    {
        _names = names;
        _sources = sources;
    }

    public String getProperty(String name)
    {
        for (int i = 0; i < _sources.length; i++)
        {
            String value = _sources[i].getProperty(name);
            if (value != null)
                return value;
        }
        return null;
    }

    public Properties getSource(String source)
    {
        for (int i = 0; i < _names.length; i++)
        {
            if (_names[i].equals(source))
                return _sources[i];
        }
        // An unknown source name gives null.
        return null;
    }

    // one "<source>: <value>" or "<source>: No value" per source, in reading order
    public String[] getValueChain(String name)
    {
        String[] chain = new String[_sources.length];
        for (int i = 0; i < _sources.length; i++)
        {
            String value = _sources[i].getProperty(name);
            chain[i] = _names[i] + ": " + (value == null ? "No value" : value);
        }
        return chain;
    }

    /**
     * True only when at least one source holds the name and every source that holds it is the one
     * named; when no source holds it, the result is false.
     */
    public boolean isOnlyDefinedInSource(String name, String source)
    {
        boolean found = false;
        for (int i = 0; i < _sources.length; i++)
        {
            if (_sources[i].getProperty(name) != null)
            {
                if (!_names[i].equals(source))
                    return false;
                found = true;
            }
        }
        return found;
    }
}
