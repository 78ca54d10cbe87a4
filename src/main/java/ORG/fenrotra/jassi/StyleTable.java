package ORG.fenrotra.jassi;

import ORG.fenrotra.log.Log;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Style Table.
 *
 * <p>
 *  If you are building output in the JaSSI servlet you can use StyleTables
 *  for the data being converted into output via an output scheme(xsl, tlt).
 *  These tables are meant for data that does <B>not</B> change between
 *  Sessions and ARE shared between the various Users of WebXPrism. For
 *  data that is unique per user use the userStateObject.
 *
 *  <P>
 *  Then elements are retreived via the general <code>get</code> method and the
 *  specific <code>getXXX</code> methods. The <i>name</i> of an element in this
 *  hashtable is in the form <b>TableName.key</b>. So an element in the PWOCLC Style
 *  Table would be specified as "PWOCLC.SITE". You can also retreive a Hashtable
 *  of Style Tables by calling the method <code>getStyleTables</code>.
 *  <P>
 * <b>Default Name</b><br>
 *      The first table saved under a name other than 'Default' is also saved
 *      as the 'Default' Style Table.
 *
 *  @see ScreenElements
 */
public class StyleTable extends Hashtable {

    /**
     * Keeps track of saved Style Tables.
     */
    private static Hashtable savedStyleTables = new Hashtable(4);
    /**
     * Keeps track of saved Gadget Tables.
     */
    private static Hashtable savedDisplayGadgets = new Hashtable(4);
    /**
     * Keeps track of saved Categories of StyleTables.
     */
    private static Hashtable savedCategory = new Hashtable(2);

    /**
     * Constructs a new StyleTable object.
     *
     * @param capacity  The capacity of the new StyleTable object.
     */
    public StyleTable(int capacity) {
        super(capacity);
    }

    /**
     *  Saves a hashtable of values(StyleTable) under a particular identifier. This is particularly
     *  useful when multiple languages are supported for instance see the JaSSI Resource
     *  class for this usage when identifying which language is being sent to for output.
     *
     *  <p><B>Default Name</B><br>
     *      - The first table saved under a name other than 'Default' is also saved
     *   as the 'Default' Style Table.
     *
     *  @param name The identifier to save this Style Table under.
     *  @param table The Style Table to save.
     */
    public static void saveStyle(String name, StyleTable table) {
        // The size check must come before the put below. Only a save into an empty registry also
        // sets "default", and a table first saved as "default" gets no second entry. Names are
        // lowercased, so lookups ignore case; a null name throws NullPointerException.
        if (!name.toLowerCase().equals("default") && savedStyleTables.size() == 0) {
            savedStyleTables.put("default", table);
        }
        savedStyleTables.put(name.toLowerCase(), table);
    }

    /**
     *  Saves a hashtable of values(StyleTable) under a particular identifier and grouped
     *  under a specific category. This is particularly
     *  useful when multiple languages are supported for instance see the JaSSI Resource
     *  class for this usage when identifying which language is being sent to for output.
     *
     *  <p><B>Default Name</B><br>
     *      - The first table saved in a category under a name other than 'Default'
     *   is also saved as that category's 'Default' Style Table.
     *
     *  @param category The category to save this style under.
     *  @param name The identifier to save this Style Table under.
     *  @param table The Style Table to save.
     */
    public static void saveStyle(String category, String name, StyleTable table) {
        Hashtable savedTables = (Hashtable) savedCategory.get(category.toLowerCase());
        if (savedTables == null) {
            savedTables = new Hashtable(2);
            savedCategory.put(category.toLowerCase(), savedTables);

        }
        // This is the saveStyle default rule applied per category: the first non-default name in
        // each category also becomes that category's "default".
        if (!name.toLowerCase().equals("default") && savedTables.size() == 0) {
            savedTables.put("default", table);
        }
        savedTables.put(name.toLowerCase(), table);
    }

    /**
     *  Retreives a saved Style Table.
     *
     *  @param name The identifier of the Style Table.
     *
     *  @return The <i>name</i> Style Table.
     */
    public static StyleTable getStyle(String name) {
        return (StyleTable) savedStyleTables.get(name.toLowerCase());
    }

    /**
     *  Retreives a saved Style Table.
     *
     *  @param category The category of the Style Table.
     *  @param name The identifier of the Style Table.
     *
     *  @return The <i>name</i> Style Table.
     */
    public static StyleTable getStyle(String category, String name) {
        Hashtable savedTables = (Hashtable) savedCategory.get(category.toLowerCase());
        // A category that was never saved returns null, as does an unknown name.
        if (savedTables == null) {
            return null;
        }
        return (StyleTable) savedTables.get(name.toLowerCase());
    }

    /**
     *  Obtain a Hashtable of all saved style tables.
     *
     *  @return <i>Hashtable</i> The table of all saved Style Tables.
     */
    public static Hashtable getStyleTables() {
        // Returns the shared static registry itself, not a copy, so changes made through it affect
        // every user.
        return savedStyleTables;
    }

    /**
     * Clones the StyleTable object.
     *
     * @return The clone of the current StyleTable object.
     */
    public Object clone() {
        // Hashtable.clone is shallow, so the clone shares its section Hashtables with this table.
        // A put(section, key, data) on either one changes the entry seen by both.
        return (StyleTable) super.clone();
    }

    /**
     * Merges two StyleTables into one.
     *
     * @param styleData A temp StyleTable object which is merged into the current StyleTable object.
     */
    public void mergeInStyle(StyleTable styleData) {
        Enumeration e = styleData.keys();
        while (e.hasMoreElements()) {
            // Because key is typed String, this calls the get(String) overload: the key is
            // lowercased and split at a dot, and a Class value is run, before copying. Whole
            // top-level entries are copied, so an incoming section replaces the existing one
            // rather than being merged key by key.
            String key = (String) e.nextElement();
            put(key, styleData.get(key));
        }
    }

    /**
     *  Obtain a Hashtable of grouped Style Tables.
     *
     *  @param category The category of Grouped saved Style Tables.
     *
     *  @return <i>Hashtable</i> The table of grouped Style Tables.
     */
    public static Hashtable getStyleTables(String category) {
        // null when the category was never saved.
        return (Hashtable) savedCategory.get(category.toLowerCase());
    }

    /**
     *  Saves a hashtable of values(StyleTable) under a particular identifier. This is particularly
     *  useful when multiple languages are supported for instance see the JaSSI Resource
     *  class for this usage when identifying which language is being sent to for output.
     *
     *  <p><B>Default Name</B><br>
     *      - The first table saved under a name other than 'Default' is also saved
     *      as the 'Default' Gadget Table.
     *
     *  @param name The identifier to save this Style Table under.
     *  @param table The Style Table to save.
     */
    public static void saveDisplayGadgets(String name, StyleTable table) {
        // The first non-default save into an empty gadget registry also becomes "default".
        if (!name.toLowerCase().equals("default") && savedDisplayGadgets.size() == 0) {
            savedDisplayGadgets.put("default", table);
        }
        savedDisplayGadgets.put(name.toLowerCase(), table);
    }

    /**
     *  Obtain a Hashtable of Gadgets.
     *
     *  @param name The name the Gadget Table was saved under.
     *
     *  @return <i>StyleTable</i> of Gadget elements.
     */
    public static StyleTable getDisplayGadgets(String name) {
        return (StyleTable) savedDisplayGadgets.get(name.toLowerCase());
    }

    /**
     *  Obtain all of the Gadget tables.
     *
     *  @return Hashtable of Gadgets to be retrieved by name.
     */
    public static Hashtable getDisplayGadgetsTables() {
        // Returns the shared registry itself, not a copy.
        return savedDisplayGadgets;
    }

    /**
     * Generic method to access elements in the Style Table.
     *  Default execute is set to <b>true</b>.
     *
     * @param key The key to the hashtable of elements in the Style Table.
     *
     * @return <i>Object</i> The object corresponding to the key.
     */
    public Object get(String key) {
        // Same as get(key, true, null): Class values are run, and the request manager comes from
        // the current thread.
        return get(key, true);
    }

    /**
     * Generic method to access elements in the Style Table.
     *  Default execute is set to <b>true</b>.
     *
     * @param key The key to the hashtable of elements in the Style Table.
     * @param rMngr The RequestManager of the user.
     *
     * @return <i>Object</i> The object corresponding to the key.
     */
    public Object get(String key, RequestManager rMngr) {
        return get(key, true, rMngr);
    }

    /**
     * Generic method to access elements in the Style Table.
     *
     * @param key The key to the hashtable of elements in the Style Table.
     * @param execute set to false if a GadgetBuilder item is being requested
     *      and you dont want that item to run.
     *
     * @return <i>Object</i> The object corresponding to the key.
     */
    public Object get(String key, boolean execute) {
        return get(key, execute, null);
    }

    /**
     * Generic method to access elements in the Style Table.
     * Takes in a string in the form Table.Key and uses
     * this to call the secondary get method for StyleTables
     * which takes in a table and a key.
     *
     * @param key The key to the hashtable of elements in the Style Table.
     * @param execute set to false if a GadgetBuilder item is being requested
     *      and you dont want that item to run.
     * @param rMngr The RequestManager of the user.
     *
     * @return <i>Object</i> The object corresponding to the key.
     */
    public Object get(String key, boolean execute, RequestManager rMngr) {
        String whichtable = null;
        int pos;
        // The key is split at the first dot only. "PWOCLC.SITE" gives section "PWOCLC" and key
        // "SITE"; "a.b.c" gives section "a" and key "b.c". With no dot the section stays null and
        // the key is looked up at the top level.
        if ((pos = key.indexOf(".")) != -1) {
            whichtable = key.substring(0, pos);
            key = key.substring(pos + 1);
        }
        // now which one to use
        return get(whichtable, key, execute, rMngr);
    }

    /**
     * Generic method to access elements in the Style Table.
     * Default execute is set to <b>true</b>.
     *
     * @param section The section in the hashtable of elements of the Style Table.
     * @param key The key to the hashtable of elements in the Style Table.
     *
     * @return <i>Object</i> The object corresponding to the key.
     */
    public Object get(String section, String key) {
        return get(section, key, true, null);
    }

    /**
     * Generic method to access elements in the Style Table.
     * Default execute is set to <b>true</b>.
     *
     * @param section The section in the hashtable of elements of the Style Table.
     * @param key The key to the hashtable of elements in the Style Table.
     * @param rMngr The RequestManager of the user.
     *
     * @return <i>Object</i> The object corresponding to the key.
     */
    public Object get(String section, String key, RequestManager rMngr) {
        return get(section, key, true, rMngr);
    }

    /**
     *  Generic method to access elements in the Style Table.
     *
     * @param section The section in the hashtable of elements of the Style Table.
     * @param key The key to the hashtable of elements in the Style Table.
     * @param execute set to false if a GadgetBuilder item is being requested
     *         and you don't want that item to run.
     * @param rMngr The RequestManager of the user.
     *
     * @return <i>Object</i> The object corresponding to the key.
     */
    public Object get(String section, String key, boolean execute, RequestManager rMngr) {

        Object o = null;
        String output = null;

        // Keys and sections are lowercased on both put and get, so lookups ignore case. A null key
        // throws NullPointerException.
        key = key.toLowerCase();

        if (section != null) {
            section = section.toLowerCase();
            Hashtable table = (Hashtable) super.get(section);

            if (table != null) {
                o = table.get(key);
            }
        } else {
            // put(section, key, data) stores each section's Hashtable at the top level, so an
            // undotted section name returns the whole section.
            o = super.get(key);
        }

        // A missing section or key yields an empty string, never null. Callers cannot tell a
        // missing entry from a stored empty string.
        if (o == null) {
            return "";
        }

        // A Class value is treated as a GadgetBuilder: each lookup makes a new instance and
        // returns the String from buildit. With execute false the class is not instantiated and ""
        // is returned.
        if (o instanceof Class) {
            try {
                if (execute) {
                    Thread t = Thread.currentThread();
                    GadgetBuilder g = (GadgetBuilder) ((Class) o).newInstance();
                    if (rMngr == null) {
                        // Without an explicit manager, the one registered under the current
                        // thread's name is used.
                        rMngr = JaSSI.getRequestManager(t.getName());
                    }
                    output = g.buildit(rMngr, section);
                } else {
                    output = "";
                }
            } catch (Exception e) {
                // Any Exception is logged and turned into an empty string, including a
                // ClassCastException when the class is not a GadgetBuilder. Section is null here
                // for undotted keys.
                Log.out.printError(this, 1024, e, "Gadget Error", "Unable to run the Gadget class: " + section);
                output = "";
            }
            // we got a String reply
            return output;
        }
        // not a Class, just return the object
        return o;
    }

    /**
     *  Generic method to put elements in the Style Table.
     *
     * @param section The section in the hashtable of elements of the Style Table.
     * @param key The key to the hashtable of elements in the Style Table.
     * @param data The data to be added to the key in the hashtable in the Style Table.
     */
    public void put(String section, String key, Object data) {
        // Without a section nothing is stored. Section names are lowercased.
        if (section == null) {
            return;
        }  // forces a section to be supplied
        String sc = section.toLowerCase();
        Hashtable t = (Hashtable) super.get(sc);
        if (t == null) {
            t = new Hashtable(10);
        }
        // The section table is registered before the key check, so a null key still creates an
        // empty section.
        super.put(sc, t);
        if (key == null) {
            return;
        }
        // null data will remove the key
        if (data == null) {
            // Null data removes the key; the section table stays even when it becomes empty.
            t.remove(key.toLowerCase());
        } else {
            t.put(key.toLowerCase(), data);
        }
    }

}
