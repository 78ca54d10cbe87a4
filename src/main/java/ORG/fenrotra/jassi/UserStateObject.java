package ORG.fenrotra.jassi;

import ORG.fenrotra.access.AccessClient;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.jassi.access.AccessUserData;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.stats.Stats;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *   JaSSI User State Object.
 *   The UserState Object fills two functions within the JaSSI base
 *   framework.
 *   <UL>
 *     <LI> First the UserStateObject acts as a data store for any name
 *    String or name String value pair. It is a subclass of
 *    Java's Hashtable, and as such has all the normal Hashtable methods.
 *     <LI> Second the UserState Object servers as the repository for
 *  any Application specific information on a per user basis. This
 *  allows application writers to close out
 *  individual connections to data bases, threads, etc., when the
 *  User is finished with the transaction. It also allows the creation
 *  of resources at the time of the creation of the User specific data.
 *  </UL>
 * <P>
 *  WARNING. The UserStateObject is <b>not</b> synchronized to gaurd against
 *  a user with multiple Threads running at the same time. The normal case is a
 *  single user who will probably not be running simultaneous threads.
 * <P>
 *  <b>The UserStateObject class has special methods that are set up to hanlde
 *  temporary data that should only be accessed by the Object by using a Name
 *  that starts with the string "temp" and should only be accesed by the same
 *  Thread that puts it there.</b>
 *
 * @see UserStateObjectContainer
 * @see AccessServer
 * @see AccessRequest
 */
public class UserStateObject extends Hashtable {

    /**
     * Output branch for diagnostic messages specific to this
     *  UserStateObject.
     */
    public Log out;
    /**
     * The user ID of this UserStateObject.
     */
    public String userId;
    /**
     * The last transaction time of this UserStateObject.
     */
    private long lastTxnTime;  // last activity time in milliseconds
    /**
     * The timeout time of this UserStateObject.
     */
    private long timeout;      // time before Object times out
    /**
     * The capacity of this UserStateObject.
     */
    private static int capacity;       // initial number of entries
    /**
     * The trace level of this UserStateObject.
     */
    private static int traceLevel;

    /**
     * The name of the log .
     */
    private static String logName;     // unique name for this log
    /**
     * The directory of the log.
     */
    private static String logDir;
    /**
     * The name of the class to use for a log.
     */
    private static String logClass;  // name of class to use for a log
    /**
     * The temporary directory root.
     */
    private static String tempDirRoot;   // name of temporary directory root
    /**
     * The temporary session directory of the UserStateObject.
     */
    private String tempSessionDir = "";  // name of temporary session directory
    /**
     * The temporary file of the UserStateObject.
     */
    private File tempDirFile;
    /**
     * Applications specific context.
     * Hashtable to keep app specific context
     */
    private Hashtable applicationContext;
    /**
     * The user's Application specific History Vector.
     */
    private Vector history; // user's Application specific History

    /**
     * Per-request overrides that get consults before the main table; null means none.
     */
    private Hashtable overrideHash = null;

    // Synchronized user class
    /**
     * Constant for read only user sync.
     */
    public static final int RONLY = 1;
    /**
     * Constant for protected user sync mode.
     */
    public static final int PROTECTED = 2;
    /**
     * Constant for unprotected user sync mode.
     */
    public static final int UNPROTECTED = 3;
    /**
     * The sync table of the UserStateObject.
     */
    private Hashtable syncTable = null;

    /**
     * Persistent User Profiles Vector.
     */
    private Vector pups;

    /**
     * Generic constructor based on the Hashtable mechanism for generating
     * unique keys.
     *
     * @param sessionId The Id of the session.
     */
    public UserStateObject(String sessionId) {
        // capacity is static and comes from setCapacity before construction. If it is never set it
        // is 0, which Hashtable accepts; a negative value throws IllegalArgumentException.
        super(capacity);
        lastTxnTime = System.currentTimeMillis();
        applicationContext = new Hashtable(4);
        history = new Vector(10);
        syncTable = new Hashtable(100);
        userId = sessionId;

        // create log here....
        try {
            // logClass must be set with setLogClass before construction. When it is null, or
            // cannot be loaded or instantiated, ORG.fenrotra.log.UserLog is tried instead.
            Class userLogClass = Class.forName(logClass);
            out = (Log) userLogClass.newInstance();
        } catch (Exception e) {
            try {
                Class userLogClass = Class.forName("ORG.fenrotra.log.UserLog");
                out = (Log) userLogClass.newInstance();
            } catch (Exception e1) {
                Log.out.println("UserStateObject", "Failed to create user log for user " + sessionId + ".");
            }
        }

        // now open it...
        openLog(traceLevel);
        if (Log.out.traceOn(8)) {
            Log.out.println("UserStateObject", "New session started for user " + sessionId + ".");
        }

        // create a temporary session directory based on this userId...
        // all temporary files will be places in this directory as well as processed
        tempSessionDir = tempDirRoot + File.separator + sessionId;

        // create temporary session directory....
        try {
            tempDirFile = new File(tempSessionDir);
            // mkdir creates only the last path element and returns false if it already exists or
            // the parent is missing. Failure is only logged, and construction continues.
            boolean tDirCheck = tempDirFile.mkdir();
            if (tDirCheck) {
                out.println(8, "UserStateObject()", "Created temporary session directory = '" + tempSessionDir + "'.");
            } else {
                out.println(8, "UserStateObject()", "Could Not create temporary session directory = '" + tempSessionDir + "'.");
            }
        } catch (SecurityException e) {
            Log.out.printError(this, 1024, e, "Write Permissions Exception", "SecurityException creating user's Temporary Session Directory = " + tempSessionDir);
            out.println("UserStateObject()", "SecurityException creating Temporary Session Directory = " + tempSessionDir);
        }
    }

    /**
     * Retrieves an Object from the Synchronization table. This is
     *  the way that the Sync mode of a user is controlled.
     *
     * @param key The key to index into the Hashtable.
     *
     * @return The Object corresponding to the key in the Hashtable.
     */
    public Object getSync(String key) {
        Object obj = null;

        if (syncTable != null) {
            if (key != null) {
                obj = syncTable.get(key);
            } else {
                out.println("getSync", "Error unable to locate key");
            }
        }
        return obj;
    }

    /**
     * Retreives an integer value from the Synchronization table. This is
     *  the way that the Sync mode of a user is controlled.
     *
     * @param key The key to index into the Hashtable.
     *
     * @return The integer corresponding to the Object retrieved
     *  from the Hashtable or -1 if no entry is found.
     */
    public int getSyncInt(String key) {
        // setSync always stores an Integer; any other value under this key would throw
        // ClassCastException here.
        Integer iObj = (Integer) getSync(key);

        if (iObj != null) {
            return iObj.intValue();
        }
        // -1 matches none of RONLY, PROTECTED or UNPROTECTED (1 to 3), so an unknown key is in no
        // sync mode.
        return -1;
    }

    /**
     * Retreives a formatted string value from the Synchronization table.
     * This is the way that the Sync mode of a user is controlled.
     *
     * @param key The key to index into the Hashtable.
     *
     * @return The formatted string value of the syncTable.
     *  The returned string will be one of "RONLY", "PROTECTED",
     *  "UNPROTECTED", or "null".
     */
    public String getSyncString(String key) {
        String s = "null";

        // Any stored value other than 1, 2 or 3 yields "null", as does a missing key.
        if (isSync(key, RONLY)) {
            s = "RONLY";
        } else if (isSync(key, PROTECTED)) {
            s = "PROTECTED";
        } else if (isSync(key, UNPROTECTED)) {
            s = "UNPROTECTED";
        }
        return s;
    }

    /**
     * Returns true or false after checking the passed in syncMode
     * against the syncTable.
     *
     * @param key The key to check against in the syncTable.
     * @param syncMode The syncMode to check against.
     *
     * @return A boolean of whether the passed in syncMode
     *  was found in the syncTable.
     */
    public boolean isSync(String key, int syncMode) {
        int sync = getSyncInt(key);

        if (syncMode == sync) {
            return true;
        }
        return false;
    }

    /**
     * Removes an Object with the corresponding key
     * from the syncTable.
     *
     * @param key The key to remove Object from the syncTable.
     */
    public void removeSync(String key) {


        if (syncTable != null && key != null) {
            syncTable.remove(key);
        } else {
            // This branch is also reached for a null key, since the constructor always creates the
            // table.
            out.println("removeSync", "Error unable to locate key or Table");
        }
    }

    /**
     * Puts a new Object onto the syncTable with the specified
     * key. This is the way that the Sync mode of a user is controlled.
     *
     * @param key The key in the syncTable to put new Object into.
     * @param syncMode The new Object to be added.
     */
    public void setSync(String key, int syncMode) {
        if (syncTable != null) {
            if (key != null) {
                // put looks up RONLY under the current thread's name, so only entries keyed by a
                // thread name affect writes.
                syncTable.put(key, new Integer(syncMode));
            } else {
                out.println("setSync", "Error unable to locate key");
            }
        }
    }

    /**
     * Gets the History Vector object of the UserStateObject.
     * This Vector should be used to add an object for each action
     * taken against the servlet.
     *
     * @return The history Vector of the UserStateObject.
     */
    public Vector history() {
        return history;
    }

    /**
     * The getter of the Log.
     *
     * @return The Log.
     */
    public final Log out() {
        return out;
    }

    /**
     * Allows users to set the initial capacity of
     *  the UserStateObject.
     *
     * @param c The capacity to assign to the UserStateObject.
     */
    public static final void setCapacity(int c) {
        capacity = c;
    }

    /**
     *  Allows users to set the timeout of the UserStateObject.
     *
     * @param t The timeout time of the Session.
     */
    public final void setTimeout(int t) {
        // assume t is in seconds, change to milliseconds
        timeout = t * 1000;
    }

    /**
     * The getter method for the timeout.
     *
     * @return The timeout of the UserStateObject.
     */
    public final long timeout() {
        return timeout;
    }

    /**
     * The setter method for the timeout.
     *
     * @param t The long value of the timeout.
     */
    public final void setTimeout(long t) {
        // This overload stores milliseconds as given. The int overload takes seconds and
        // multiplies by 1000, e.g. 30 becomes 30000.
        timeout = t;
    }

    /**
     * Sets the last transaction time.
     *  Normally called when a user is being serviced.
     */
    public final void setLastTxnTime() {
        lastTxnTime = System.currentTimeMillis();
    }

    /**
     * The getter method for the last transaction time.
     *
     * @return The last transaction time of the user as a long.
     */
    public final long getLastTxnTime() {
        return lastTxnTime;
    }

    /**
     * Sets the name of the log.
     *
     * @param name The name to set the log to.
     */
    public static final void setLogName(String name) {
        logName = name;
    }

    /**
     * Sets the directory of the log
     *
     * @param d The directory string of the log.
     */
    public static final void setLogDir(String d) {
        logDir = d;
    }

    /**
     * Sets the class of the log
     *
     * @param c The class string of the log.
     */
    public static final void setLogClass(String c) {
        logClass = c;
    }

    /**
     * Sets the temporary directory root.
     *
     * @param s The directory root for temporary files.
     */
    public static final void setTempDirRoot(String s) {
        tempDirRoot = s;
    }

    /**
     * Gets the temporary session directory of the UserStateObject.
     *
     * @return The temporary session directory.
     */
    public final String getTempSessionDir() {
        return tempSessionDir;
    }

    /**
     * The getter method for the HttpMessage.
     *
     * @return The DataPairs object of the HttpMessage coming into the UserStateObject.
     */
    public final DataPairs getHttpMsg() {
        // This reads through the overridden get, so an override hash entry named "httpMsg" takes
        // precedence. A value that is not DataPairs throws ClassCastException.
        return (DataPairs) get("httpMsg");
    }

    /**
     * Sets the trace level of the log.
     *
     * @param t The trace level as an int.
     */
    public static final void setTraceLevel(int t) {
        traceLevel = t;
    }

    /**
     * Gets the traceLevel.
     * @return int
     */
    public static int getTraceLevel() {
        return traceLevel;
    }

    /**
     * Hashtable to keep Application specific context.
     *
     * @return The Hashtable which stores application specific context information.
     */
    public Hashtable applicationContext() {
        return applicationContext;
    }

    /**
     * Open the user log.
     *
     * @param traceLevel The trace level to set the log to before it is opened.
     */
    public void openLog(int traceLevel) {
        // set the trace level
        out.putTraceLevel(traceLevel);
        // open the log
        out.open(userId, logName, logDir);
    }

    /**
     * Delete the UserStateObject. Closes the user's access client, tells each
     * application context to delete itself, records the final SHUTDOWN history
     * entry, writes the stats, removes the temporary session files and clears
     * this object.
     *
     * @see UserStateObjectContainer
     */
    public void delete() {
        // close the user's access client ...
        try {
            // Any exception here is only printed, including a NullPointerException from a null
            // client, so the rest of delete still runs.
            AccessClient accessClient = AccessUserData.get(this);
            accessClient.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // tell each application context to delete itself...
        Enumeration e = applicationContext.elements();
        // Every value in applicationContext must implement UserApplicationContext. A
        // ClassCastException, or an exception thrown by a delete call, stops the remaining
        // cleanup.
        while (e.hasMoreElements()) {
            UserApplicationContext ct = (UserApplicationContext) e.nextElement();
            ct.delete(this);
        }
        // create the final SHUTDOWN History entry
        UserHistory entry = new JaSSIUserHistory(UserHistory.SHUTDOWN);
        // The SHUTDOWN entry is added before the history is logged and written to stats, so both
        // include it.
        history.addElement(entry);

        // print history to log if traceOn...
        if (out.traceOn(8)) {
            out.println("User's History");
            for (int i = 0; i < history.size(); i++) {
                out.println((UserHistory) history.elementAt(i));
            }
        }

        // write out stats
        Stats.statsOut.write(this, history);

        // cleanup...
        out.println("UserStateObject.delete()", "Deleting temporary session files.");

        //cleanup temporary session files
        String[] buf = tempDirFile.list();
        String fileName = "";

        // The contents are removed first because File.delete fails on a non-empty directory.
        deleteFiles(buf, tempSessionDir);

        tempDirFile.delete();
        out.println("UserStateObject.delete()", "Deleted temporary session directory = '" + tempSessionDir + "'.");

        // cleanup this stateObject
        super.clear();
    }

    /**
     * Deletes files inside of a directory under the tempDirFile.
     *
     * @param buf The directory that contains the files to delete.
     * @param root The root directory.
     */
    private void deleteFiles(String[] buf, String root) {
        String fileName = "";

        // File.list returns null when the path is not a readable directory; then nothing is
        // deleted.
        if (buf != null) {
            for (int i = 0; i < buf.length; i++) {
                // need to check here for nested directories
                fileName = root + File.separator + buf[i];
                File tFile = new File(fileName);
                // Recurse first so a subdirectory is empty before its own delete. Delete failures
                // are not reported.
                if (tFile.isDirectory()) {
                    deleteFiles(tFile.list(), fileName);
                }
                // delete File
                tFile.delete();
            }
        } else {
            return;
        }
    }

    /**
     * Put method to add objects to the UserStateObject.
     *
     * @param name The name of the Object to be added.
     * @param obj The Object to add to the UserStateObject.
     * @return The old value of the Object in the UserStateObject.
     */
    public final Object put(Object name, Object obj) {
        Object objRet = null;

        // Read-only mode is looked up under the current thread's name in the sync table. A refused
        // put only logs and returns null; this includes a put of a null value meant as a removal.
        if (isSync(Thread.currentThread().getName(), RONLY)) {
            Log.out.printError(this, 1024, new Exception("UserState read Only"), "UserState Read Only", "Attempting a put to the UserStateObject when the user is only allowed read access. The save of any data in the user is denied.");
            return null;
        }
        // remove null data
        if (obj == null) {
            // Hashtable rejects null values, so a null value removes the name instead of storing
            // it.
            remove(name);
            return null;
        }

        // Names are cast to String, so other key types throw ClassCastException. Names starting
        // with "temp" go to the calling thread's table, stored under "tmpHash" plus the thread
        // name. Since "tmpHash" does not start with "temp", those tables live in the main table.
        // When the thread has no such table, the value is dropped and null is returned.
        if (((String) name).startsWith("temp")) {
            Hashtable tmp = getTempHash();

            if (tmp != null) {
                objRet = tmp.put(name, obj);  // put temp data into Temporary hashtable
            }
        } else {
            objRet = super.put(name, obj);
        }
        return objRet;
    }

    /**
     * Put method to handle integer data.
     *
     * @param name The name of the Object to be added.
     * @param value The value of the object to be added.
     * @return The old value of the Object in the UserStateObject.
     */
    public final Object put(Object name, int value) {
        return put(name, new Integer(value));
    }

    /**
     * Put method to handle boolean data.
     *
     * @param name The name of the Object to be added.
     * @param value The new value of the Object to be added.
     * @return The old value of the Object in the UserStateObject.
     */
    public final Object put(Object name, boolean value) {
        return put(name, new Boolean(value));
    }

    /**
     * The getter method of the Persistent User Profile(PUP).
     *
     * @return The persistent user profile Vector.
     */
    public Vector getPUP() {
        // null until the first putPUP.
        return pups;
    }

    /**
     * Put method to handle persistent user profile objects.
     *
     * @param name The name of the object to be added.
     * @param obj The new object to be added.
     * @return The old value of the Object in the Persistent User Profile or null.
     */
    public final Object putPUP(Object name, Object obj) {
        // if it's not persisted, add it to the pups Vector
        if (pups == null) {
            pups = new Vector();
        }
        // The linear scan keeps each name listed once, compared with equals; a name already listed
        // is just stored again.
        for (int i = 0; i < pups.size(); i++) {
            if (pups.elementAt(i).equals(name)) {
                return put(name, obj);
            }
        }
        // The name is listed before the put, so it stays listed even when the put is refused or
        // dropped.
        pups.addElement(name);
        return put(name, obj);
    }

    /**
     * Removes a persistent user profile with the passed in name.
     *
     * @param name The name of the object to be removed.
     * @return The removed object.
     */
    public final Object removePUP(Object name) {
        // if it's persisted, remove it from the pups Vector
        if (pups != null && pups.contains(name)) {
            // The value is removed even when the name was not listed.
            pups.removeElement(name);
        }
        return remove(name);
    }

    /**
     * Removes Persistent User Data(PUD) with the passed in name.
     *
     * @param name The name of the object to be removed from the named Persistent User Data(PUD).
     * @return The removed object.
     */
    public final Object removePUD(String name) {
        // The PUD name list is kept in this same table under "PUD" and read through get, so an
        // override hash can shadow it.
        Vector puds = (Vector) get("PUD");
        if (puds != null && puds.contains(name)) {
            puds.removeElement(name);
            // The Vector was changed in place. Storing it again keeps it under "PUD" and passes it
            // through the read-only check.
            put("PUD", puds);
        }
        return remove(name);
    }

    /**
     * Put Persistent User Data(PUD).  It adds the object to the
     * Persistent User Data and the UserStateObject.
     *
     * @param name The name of the Persistent User Data.
     * @param obj The object to be added to the Persistent User Data.
     *
     * @return The old value of the Object in the UserStateObject or null.
     */
    public final Object putPUD(String name, String obj) {
        // if it's not persisted, add it to the puds Vector
        Vector puds = (Vector) get("PUD");
        if (puds == null) {
            puds = new Vector();
        }
        for (int i = 0; i < puds.size(); i++) {
            if (puds.elementAt(i).equals(name)) {
                return put(name, obj);
            }
        }
        puds.addElement(name);
        // The list is saved before the value, so a new name is recorded even if storing the value
        // is then refused.
        put("PUD", puds);
        return put(name, obj);
    }

    /**
     * Put Persistent User Data(PUD) for DataDir objects.
     * It adds the object to the Persistent User Data and the UserStateObject.
     *
     * @param name The name of the Persistent User Data.
     * @param d The object to be added to the Persistent User Data.
     *
     * @return The old value of the Object in the UserStateObject or null.
     */
    public final Object putPUD(String name, DataDir d) {
        // if it's not persisted, add it to the puds Vector
        Vector puds = (Vector) get("PUD");
        if (puds == null) {
            puds = new Vector();
        }
        for (int i = 0; i < puds.size(); i++) {
            if (puds.elementAt(i).equals(name)) {
                return put(name, d);
            }
        }
        puds.addElement(name);
        // Same order as the String overload: the list is saved first, then the value.
        put("PUD", puds);
        return put(name, d);
    }

    /**
     * Get method to retrieve objects by name.
     *
     * @param name The name of the Object to retrieve from the UserStateObject.
     *
     * @return The Object in the UserStateObjet and null if the name isn't found.
     */
    public final Object get(Object name) {
        // No request manager is passed, so gadgets reached through dotted names use the current
        // thread's manager.
        return get(name, null);
    }

    /**
     * Get method to retrieve objects by name.
     *
     * @param name The name of the Object to retrieve from the UserStateObject.
     * @param rMngr The RequestManager of the user.
     *
     * @return The Object in the UserStateObjet and null if the name isn't found.
     */
    public final Object get(Object name, RequestManager rMngr) {
        Object obj = null;
        int idx = -1;
        Hashtable ht = null;
        StyleTable style = null;
        String t = name.toString();

        // Dotted names go through a style table. "PWOCLC.SITE" takes the StyleTable stored here
        // under "PWOCLC" and asks it for "SITE", which it lowercases and looks up at its top
        // level. "PWOCLC.sec.key" reads key "key" from that table's section "sec".
        idx = t.indexOf(".");  // string as tab.key...
        if (idx != -1) {
            // This prefix lookup is case sensitive, unlike the lookup inside the style table. A
            // value under the prefix that is not a StyleTable throws ClassCastException.
            style = (StyleTable) super.get(t.substring(0, idx));
            if (style != null) {
                // StyleTable.get returns "" rather than null for a missing key. So when the prefix
                // names a style table, the plain lookup below is normally skipped.
                obj = style.get(t.substring(idx + 1), rMngr);
            }
        }

        // if obj is null then try getting the old way
        if (obj == null) {
            // The name must be a String here; any other type throws ClassCastException.
            if (((String) name).startsWith("temp")) {
                ht = getTempHash();  // get temp data using Temporary hashtable
                if (ht == null) {
                    return null;
                }
                obj = ht.get(name);
            } else {
                // first look to see if we have an override hash
                if (overrideHash != null) {
                    obj = overrideHash.get(name);
                }
                if (obj == null) {
                    obj = super.get(name);
                }
            }
        }

        // convert to a string if it's an Integer object
        if (obj instanceof java.lang.Integer) {
            return obj.toString();
        }

        return obj;
    }

    /**
     * Adds an over-ride Hashtable for this request.
     *
     * @param oh the override Hashtable.
     */
    public final void setOverrideHash(Hashtable oh) {
        overrideHash = oh;
    }

    /**
     * Get the integer value of an Object in the UserState if
     * you are reasonably certain it is an Object.
     *
     * @param name The object to check for.
     * @param defaultVal The default value to return in case of errors.
     *
     * @return An int value of the found object, or defaultVal.
     */
    public final int getInt(Object name, int defaultVal) {
        int val = 0;

        try {
            // Only a missing name, or a value that is not an Integer or numeric String, maps to
            // defaultVal. For example "abc" gives defaultVal and "42" gives 42.
            val = getInt(name);
        } catch (NullPointerException e) {
            val = defaultVal;
        } catch (ClassCastException e) {
            val = defaultVal;
        }
        return val;
    }

    /**
     * Get the integer value of an Object in the UserState if
     * you are reasonably certain it is an Object.
     *
     * @param name The name of object to retrieve
     *
     * @return An int value of the found object.
     * @exception NullPointerException
     * @exception ClassCastException
     */
    public final int getInt(Object name) throws NullPointerException, ClassCastException {

        Object obj = get(name);

        if (obj == null) {
            throw new NullPointerException("Unknown key " + (String) name);
        }

        // now check which Object we got back if it isn't an integer

        if (obj instanceof java.lang.Integer) {
            return ((Integer) obj).intValue();
        } else if (obj instanceof String) {
            try {
                // parseInt accepts no surrounding spaces or decimals, so "12 " or "1.5" ends in
                // ClassCastException.
                return Integer.parseInt((String) obj);
            } catch (NumberFormatException ee) {
                throw new ClassCastException("The String " + (String) name + " is not an Integer");
            }
        } else {
            throw new ClassCastException((String) name + " is not an Integer");
        }
    }

    /**
     * Retrieves a boolean value in the UserState if
     * you are reasonably certain it is an Object.
     *
     * @param name The named object to check for.
     *
     * @return The Boolean value, or false if the object is missing or not a Boolean.
     */
    public final boolean getBoolean(Object name) {
        // Only a Boolean value counts; a stored String "true" returns false.
        Object obj = get(name);

        if (obj == null) {
            return false;
        }

        if (obj instanceof Boolean) {
            return ((Boolean) obj).booleanValue();
        } else {
            return false;
        }
    }

    /**
     * Removes an Object from the UserState.
     *
     * @param name The name of the Object to remove.
     *
     * @return The removed Object.
     */
    public final Object remove(Object name) {
        Object objRet = null;

        // Temp names are removed only from the calling thread's table. Unlike put, no read-only
        // check is made here.
        if (((String) name).startsWith("temp")) {
            Hashtable tmp = getTempHash();

            if (tmp != null) {
                objRet = tmp.remove(name);
            }
        } else {
            objRet = super.remove(name);
        }

        return objRet;
    }

    /**
     * Tests the UserState for the state element of
     * the passed in name.
     *
     * @param name The name of the Object to check for.
     *
     * @return A boolean of if the named Object is found.
     */
    public boolean containsKey(Object name) {
        // Only the main table or the thread's temp table is checked; the override hash and dotted
        // style names are ignored. So get can find a value that this reports as missing.
        if (((String) name).startsWith("temp")) {
            Hashtable tmp = getTempHash();

            if (tmp != null) {
                return tmp.containsKey(name);
            } else {
                return false;
            }
        }
        return super.containsKey(name);
    }

    /**
     * Returns size of temporary data in number of temporary data items stored.
     *
     * @return The size of the temporary data.
     */
    public int tempSizeData() {
        // This counts only the calling thread's temp entries; other threads' tables are not
        // included.
        Hashtable tmp = getTempHash();

        if (tmp != null) {
            return tmp.size();
        } else {
            return 0;
        }
    }

    /**
     * Formats the string version of the Object in the UserState.
     *
     * @param separator The separator to use.
     *
     * @return The UserStateObject as a String.
     */
    public String toString(String separator) {
        StringBuffer buf = new StringBuffer();

        buf.append("User Session: " + userId + separator);
        buf.append("-------------------" + separator);
        buf.append("StateHash Hashtable" + separator);
        buf.append("-------------------" + separator);

        String entity;
        for (Enumeration entities = keys(); entities.hasMoreElements();) {
            entity = (String) entities.nextElement();
            // indexOf != 0 skips keys beginning with "tmpHash", the per-thread temp tables. Values
            // are read through get, so override hash entries, dotted style names and the
            // Integer-to-String conversion all apply.
            if (entity.indexOf("tmpHash") != 0) {
                buf.append("Entity= '" + entity + "' ");
                buf.append("Data= '" + get(entity) + "'" + separator);
            }
        }

        buf.append("----------------------" + separator);
        buf.append("TempStateHash Hashtable" + separator);
        buf.append("----------------------" + separator);

        // Only the calling thread's temp data is listed.
        Hashtable tmp = getTempHash();

        if (tmp != null) {
            for (Enumeration entities = tmp.keys(); entities.hasMoreElements();) {
                entity = (String) entities.nextElement();
                buf.append("Entity= '" + entity + "' ");
                buf.append("Data= '" + tmp.get(entity) + "'" + separator);
            }
        }
        return buf.toString();
    }

    /**
     * The string version of the UserStateObject.
     *
     * @return The UserStateObject as a string.
     */
    public String toString() {
        return toString(System.getProperty("line.separator"));
    }

    /**
     * Returns the thread specific temporary hashtable.
     *
     * @return The current thread specific temporary hashtable for this state object
     */
    private final synchronized Hashtable getTempHash() {
        // first get the current Thread
        Thread tCurrent = Thread.currentThread();

        // now try to get the temp hash for the thread
        return (Hashtable) get("tmpHash" + tCurrent.getName());
    }

    /**
     *  This method writes the stats to the Stats Object.
     *
     */
    public final void writeStats() {
        // Unlike delete, this adds no SHUTDOWN entry before writing.
        Stats.statsOut.write(this, history);
    }

}
