package ORG.fenrotra.tools;

import ORG.fenrotra.util.IniFile;

import java.util.Vector;

/**
 * The sort settings of a database that IniDb writes out: record syntax, thresholds and the sort
 * keys (keyEntry), as a [sort] section naming one section per key:
 * <pre>
 * [sort]
 * syntax = MARC
 * AutoSortThreshold = 25
 * MaxSortThreshold = 100
 * UseSortAttributesField = false
 * key1 = titleKey
 * [titleKey]
 * name = Title
 * use = 4
 * parm1 = 245/1
 * </pre>
 */
class IniSort
{
    private String syntax;
    private int maxAutoSortRecords, maxSortRecords;
    private boolean sortAttributes;
    private Vector keys = new Vector();

    IniSort()
    {
    }

    void setSyntax(String syntax)
    {
        this.syntax = syntax;
    }

    void setMaxAutoSortRecords(int n)
    {
        maxAutoSortRecords = n;
    }

    void setMaxSortRecords(int n)
    {
        maxSortRecords = n;
    }

    void setSortAttributesFlag(boolean b)
    {
        sortAttributes = b;
    }

    void addKey(String name, String sortKey)
    {
        keys.addElement(new keyEntry(name, sortKey));
    }

    /**
     * Gives the key whose use is sortKey its fields (tag paths, space-separated); a key not added
     * before, or no fields, changes nothing.
     */
    void setFields(String sortKey, String fields)
    {
        for (int i = 0; i < keys.size() && fields != null; i++) {
            keyEntry k = (keyEntry)keys.elementAt(i);
            if (k.sortKey.equals(sortKey))
                k.saveFields(fields);
        }
    }

    /** The names of the keys; null when there are none. */
    String[] getNames()
    {
        if (keys.size() == 0)
            return null;
        String[] names = new String[keys.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = ((keyEntry)keys.elementAt(i)).name;
        return names;
    }

    String toIniString()
    {
        StringBuffer str = new StringBuffer("\n[sort]\n");
        str.append(IniFile.makeString("syntax", syntax));
        str.append(IniFile.makeString("AutoSortThreshold", String.valueOf(maxAutoSortRecords)));
        str.append(IniFile.makeString("MaxSortThreshold", String.valueOf(maxSortRecords)));
        str.append(IniFile.makeBoolean("UseSortAttributesField", sortAttributes));
        for (int i = 0; i < keys.size(); i++)
            str.append(IniFile.makeString("key" + (i + 1), ((keyEntry)keys.elementAt(i)).name.toLowerCase() + "Key"));
        str.append("\n");
        for (int i = 0; i < keys.size(); i++) {
            keyEntry k = (keyEntry)keys.elementAt(i);
            if (k.fields == null)
                k.saveFields("");
            str.append(k.toIniString());
        }
        return str.toString();
    }

    public String toString()
    {
        StringBuffer str = new StringBuffer("Sort: syntax=" + syntax + ", auto sort up to "
            + maxAutoSortRecords + ", sort up to " + maxSortRecords + " records\n");
        for (int i = 0; i < keys.size(); i++)
            str.append(keys.elementAt(i));
        return str.toString();
    }
}
