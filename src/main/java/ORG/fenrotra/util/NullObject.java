package ORG.fenrotra.util;

/**
 * Stands for a null value where null cannot be stored, e.g. a null cell in a Hashtable.
 * Its text is the SQL literal NULL.
 */
public class NullObject
{
    public NullObject()
    {
    }

    public String toString()
    {
        return "NULL";
    }
}
