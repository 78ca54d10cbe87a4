package ORG.fenrotra.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Settings read from an ini file:
 * <pre>
 * # a comment (a line starting with ';' is a comment too)
 * #include other.ini
 * [Section]
 * key = value
 * </pre>
 * The value is the rest of the line after the first '=', trimmed; quotes are kept. Sections and
 * keys are found whatever their case, and are handed out (getSections, getKeys) in lower case, in
 * the order they were first read. A key repeated in a section takes its last value.
 * <p>
 * Includes: a line <code>#include name</code> adds the sections and keys of that file wherever
 * this file has no value of its own (of several includes the first one read wins). A relative
 * include name is taken from the including file's directory; a missing include file is skipped.
 * <p>
 * File names: a relative name is looked up under <code>rootDir</code> when that is set (and the
 * name as given is used only when the file exists there but not under rootDir).
 * <p>
 * Writing: an IniFile opened with <code>IniFile(name, true)</code> is writable: putValue changes
 * its own lines (comments and layout are kept) and writeIniFile writes them back. Values that
 * came from include files are not written.
 */
public class IniFile
    implements RichProperties
{
    /** Directory that relative ini names are looked up in, with a trailing separator; or null. */
    public static String rootDir = null;

    /** The absolute path actually read, or null when read from a stream. */
    public String fileName = null;

    private String    origName = null;
    private boolean   writable = false;
    private Hashtable sections = new Hashtable();
    private Vector    sectionOrder = new Vector();
    private Vector    lines = new Vector();
    private Vector    includes = new Vector();

    /**
     * Reads the named file.
     * @exception FileNotFoundException when the file does not exist
     */
    public IniFile(String file)
        throws IOException
    {
        this(file, false);
    }

    /**
     * Reads the named file; with writable true, putValue and writeIniFile may change it.
     */
    public IniFile(String file, boolean writable)
        throws IOException
    {
        origName = file;
        this.writable = writable;
        File f = resolve(file).getAbsoluteFile();
        fileName = f.getPath();
        InputStream in = new FileInputStream(f);
        try
        {
            read(in, f.getParentFile());
        }
        finally
        {
            in.close();
        }
    }

    /** Reads the settings from a stream; the result is not writable. */
    public IniFile(InputStream in)
        throws IOException
    {
        read(in, null);
    }

    /** Sets rootDir; a trailing separator is added when missing. Null clears it. */
    public static void setRootDir(String dir)
    {
        if (dir != null && !dir.endsWith("/") && !dir.endsWith(File.separator))
            dir = dir + File.separator;
        rootDir = dir;
    }

    /** The name as it was given to the constructor. */
    public String origFilename()
    {
        return origName;
    }

    private static File resolve(String name)
    {
        File f = new File(name);
        if (rootDir != null && !f.isAbsolute())
        {
            File r = new File(rootDir, name);
            if (r.exists() || !f.exists())
                f = r;
        }
        return f;
    }

    private void read(InputStream in, File dir)
        throws IOException
    {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
        IniFileSection section = null;
        String line;
        while ((line = r.readLine()) != null)
        {
            lines.addElement(line);
            String t = line.trim();
            if (t.startsWith("#include") && t.length() > 8 && Character.isWhitespace(t.charAt(8)))
                include(t.substring(8).trim(), dir);
            else if (t.length() == 0 || t.startsWith("#") || t.startsWith(";"))
                continue;
            else if (t.startsWith("[") && t.endsWith("]"))
                section = section(t.substring(1, t.length() - 1).trim(), true);
            else if (section != null && t.indexOf('=') > 0)
            {
                int eq = t.indexOf('=');
                section.put(t.substring(0, eq).trim(), t.substring(eq + 1).trim());
            }
            // Other lines, and keys before the first section, are ignored.
        }
    }

    private void include(String name, File dir)
        throws IOException
    {
        File f = new File(name);
        if (dir != null && !f.isAbsolute())
            name = new File(dir, name).getPath();
        IniFile inc;
        try
        {
            inc = new IniFile(name);
        }
        catch (FileNotFoundException e)
        {
            includes.addElement(name);
            return;
        }
        includes.addElement(inc.fileName);
        includes.addAll(inc.includes);
        for (Enumeration e = inc.sectionOrder.elements(); e.hasMoreElements(); )
        {
            IniFileSection from = inc.getSection((String)e.nextElement());
            IniFileSection to = section(from.name(), true);
            String[] keys = from.getKeys();
            for (int i = 0; i < keys.length; i++)
                to.putIfAbsent(keys[i], from.getValue(keys[i]));
        }
    }

    private IniFileSection section(String name, boolean create)
    {
        if (name == null)
            return null;
        String lc = name.toLowerCase();
        IniFileSection s = (IniFileSection)sections.get(lc);
        if (s == null && create)
        {
            s = new IniFileSection(lc);
            sections.put(lc, s);
            sectionOrder.addElement(lc);
        }
        return s;
    }

    /** The section (any case), or null when it is absent. */
    public IniFileSection getSection(String name)
    {
        return section(name, false);
    }

    /** The section names (Strings, lower case) in file order. */
    public Enumeration getSections()
    {
        return ((Vector)sectionOrder.clone()).elements();
    }

    /** The paths of all included files, includes of includes too; empty when there are none. */
    public Vector getAllIncludeFileNames()
    {
        return (Vector)includes.clone();
    }

    /** The value, or null when the section or key is absent. */
    public String getValue(String section, String key)
    {
        IniFileSection s = getSection(section);
        return s == null ? null : s.getValue(key);
    }

    /** The value, or def (the same object) when it is absent or empty. */
    public String getValue(String section, String key, String def)
    {
        String v = getValue(section, key);
        return (v == null || v.length() == 0) ? def : v;
    }

    /** Same as <code>getValue(section, key, def)</code>. */
    public String getStringValue(String section, String key, String def)
    {
        return getValue(section, key, def);
    }

    /** The value; an absent value throws IniMissingValueException. */
    public String getStringValue(String section, String key)
        throws IniMissingValueException
    {
        String v = getValue(section, key);
        if (v == null)
            throw new IniMissingValueException("[" + section + "] " + key + " is missing");
        return v;
    }

    public int getIntValue(String section, String key, int def)
    {
        return toInt(getValue(section, key), def);
    }

    public long getLongValue(String section, String key, long def)
    {
        String v = getValue(section, key);
        try
        {
            return v == null ? def : Long.parseLong(v.trim());
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    public float getFloatValue(String section, String key, float def)
    {
        String v = getValue(section, key);
        try
        {
            return v == null ? def : Float.parseFloat(v.trim());
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    /** true/yes/on/1 and false/no/off/0 (any case); anything else, or no value, gives def. */
    public boolean getBooleanValue(String section, String key, boolean def)
    {
        return toBoolean(getValue(section, key), def);
    }

    static int toInt(String v, int def)
    {
        try
        {
            return v == null ? def : Integer.parseInt(v.trim());
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    static boolean toBoolean(String v, boolean def)
    {
        if (v == null)
            return def;
        v = v.trim();
        if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on") || v.equals("1"))
            return true;
        if (v.equalsIgnoreCase("false") || v.equalsIgnoreCase("no") || v.equalsIgnoreCase("off") || v.equals("0"))
            return false;
        return def;
    }

    /**
     * Sets the value in this file's own lines: the key's line is rewritten, or a new line is put
     * at the end of the section, or a new section is added at the end of the file.
     * @return false when the value cannot be stored (not opened writable, or a null name)
     */
    public boolean putValue(String section, String key, String value)
    {
        if (!writable || section == null || key == null)
            return false;
        if (value == null)
            value = "";
        String lcSection = section.toLowerCase(), lcKey = key.toLowerCase();
        boolean inSection = false;
        int insertAt = -1;
        for (int i = 0; i < lines.size(); i++)
        {
            String t = ((String)lines.elementAt(i)).trim();
            if (t.startsWith("[") && t.endsWith("]"))
            {
                inSection = t.substring(1, t.length() - 1).trim().toLowerCase().equals(lcSection);
                if (inSection && insertAt < 0)
                    insertAt = i + 1;
            }
            else if (inSection && !t.startsWith("#") && !t.startsWith(";") && t.indexOf('=') > 0)
            {
                String k = t.substring(0, t.indexOf('=')).trim();
                if (k.toLowerCase().equals(lcKey))
                {
                    lines.setElementAt(k + " = " + value, i);
                    section(section, true).put(key, value);
                    return true;
                }
                insertAt = i + 1;
            }
        }
        if (insertAt < 0)
        {
            lines.addElement("[" + section + "]");
            insertAt = lines.size();
        }
        lines.insertElementAt(key + " = " + value, insertAt);
        section(section, true).put(key, value);
        return true;
    }

    /** Writes this file's own lines back to fileName. */
    public void writeIniFile()
        throws IOException
    {
        if (fileName == null)
            throw new IOException("IniFile read from a stream has no file to write");
        BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "ISO-8859-1"));
        try
        {
            for (int i = 0; i < lines.size(); i++)
            {
                w.write((String)lines.elementAt(i));
                w.newLine();
            }
        }
        finally
        {
            w.close();
        }
    }

    /** One ini line, "key = value\n". A null value is written as empty. */
    public static String makeString(String key, String value)
    {
        return key + " = " + (value == null ? "" : value) + "\n";
    }

    /** One ini line, "key = true\n" or "key = false\n". */
    public static String makeBoolean(String key, boolean value)
    {
        return makeString(key, value ? "true" : "false");
    }

    /**
     * Like <code>makeBoolean(key, value)</code>, but a value equal to the default is written as a
     * comment ("#key = false\n"), so the reader's default applies.
     */
    public static String makeBoolean(String key, boolean value, boolean def)
    {
        return (value == def ? "#" : "") + makeBoolean(key, value);
    }
}
