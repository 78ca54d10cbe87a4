package ORG.fenrotra.util;

/**
 * Read access to sectioned settings, as <code>IniFile</code> gives them. Section and key names are
 * found whatever their case.
 */
public interface RichProperties
{
    /** Returns the value, or null when the section or key is absent. */
    public String getValue(String section, String key);

    /** Returns the value, or <code>def</code> (the same object) when it is absent or empty. */
    public String getValue(String section, String key, String def);

    /** Returns the value as an int, or <code>def</code> when it is absent or not a number. */
    public int getIntValue(String section, String key, int def);
}
