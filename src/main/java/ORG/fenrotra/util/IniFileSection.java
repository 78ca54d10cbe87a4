package ORG.fenrotra.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One section of an <code>IniFile</code>. Key names are kept in lower case, in the order they were
 * first read, and are found whatever the case they are asked for in.
 */
public class IniFileSection
{
    private String    name;
    private Hashtable values = new Hashtable();
    private Vector    order  = new Vector();

    IniFileSection(String name)
    {
        this.name = name;
    }

    /** Sets key (any case) to value, replacing an earlier value. */
    void put(String key, String value)
    {
        key = key.toLowerCase();
        if (values.put(key, value) == null)
            order.addElement(key);
    }

    /** Sets key to value only when it has no value yet. */
    void putIfAbsent(String key, String value)
    {
        if (values.get(key.toLowerCase()) == null)
            put(key, value);
    }

    /** The section name, in lower case. */
    String name()
    {
        return name;
    }

    /** The value of key, or null when it is absent. */
    public String getValue(String key)
    {
        if (key == null)
            return null;
        return (String)values.get(key.toLowerCase());
    }

    /** Same as <code>getValue(key)</code>. */
    public Object get(String key)
    {
        return getValue(key);
    }

    /** The value of key; an absent key throws IniMissingValueException. */
    public String getStringValue(String key)
        throws IniMissingValueException
    {
        String v = getValue(key);
        if (v == null)
            throw new IniMissingValueException("[" + name + "] " + key + " is missing");
        return v;
    }

    /** The value of key as an int, or def when it is absent or not a number. */
    public int getIntValue(String key, int def)
    {
        return IniFile.toInt(getValue(key), def);
    }

    /** The value of key as a boolean, or def when it is absent or not a boolean word. */
    public boolean getBooleanValue(String key, boolean def)
    {
        return IniFile.toBoolean(getValue(key), def);
    }

    /** The key names, in lower case, in file order. */
    public String[] getKeys()
    {
        String[] k = new String[order.size()];
        order.copyInto(k);
        return k;
    }

    /** The key names, in lower case, in file order. */
    public Enumeration keys()
    {
        return ((Vector)order.clone()).elements();
    }
}
