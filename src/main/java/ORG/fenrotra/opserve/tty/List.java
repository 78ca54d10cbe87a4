/*
 * Prints a table of server states reported by the OpServe, with one column per enabled item and
 * one row per server. The constructor builds the column Items, keyed by lower-cased title. It then
 * reads the column order from the "List" section of the ini file, or falls back to seven default
 * columns. invoke sends a "list" uiCmd request through SSAdmin and turns the reply into
 * ServerState rows. computeColWidths then widens each Item before addHeader and addValue pad every
 * cell to that width, and the widths are reset afterwards. enableItem and disableItem edit the
 * same static column order that invoke reads.
 */
package ORG.fenrotra.opserve.tty;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.opserve.opserve.OpRequestThread;
import ORG.fenrotra.opserve.opserve.ServerState;
import ORG.fenrotra.util.IniFile;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

class List extends Cmd {
	/**
	 * Column formatters keyed by lower-cased title; the field is static and reassigned by every
	 * constructor call, so all List instances share the table built last.
	 */
	protected static Hashtable items;
	/**
	 * Lower-cased titles of the columns to print, in print order; invoke looks each one up in
	 * items.
	 */
	protected static Vector enabledItems;

	// begin constructors

	public List(IniFile ini) {
		items = new Hashtable();
		items.put(SERVER.toLowerCase(), new Item(SERVER));
		items.put(HOST.toLowerCase(), new Item(HOST));
		items.put(PORT.toLowerCase(), new Item(PORT));
		items.put(OPPORT.toLowerCase(), new Item(OPPORT));
		items.put(VERSION.toLowerCase(), new Item(VERSION));
		items.put(TOTAL_MEMORY.toLowerCase(), new Item(TOTAL_MEMORY));
		items.put(USED_MEMORY.toLowerCase(), new Item(USED_MEMORY));
		items.put(CONNECTED_CLIENTS.toLowerCase(), new Item(CONNECTED_CLIENTS));
		items.put(TRANSACTION_RATE.toLowerCase(), new Item(TRANSACTION_RATE));
		items.put(RESPONSE_TIME.toLowerCase(), new Item(RESPONSE_TIME));
		items.put(LOAD_FACTOR.toLowerCase(), new Item(LOAD_FACTOR));
		items.put(SESSIONS.toLowerCase(), new Item(SESSIONS));
		items.put(FILES.toLowerCase(), new Item(FILES));
		items.put(THREADS.toLowerCase(), new Item(THREADS));
		items.put(STATUS.toLowerCase(), new Item(STATUS));

		String item;
		String itemName;
		enabledItems = new Vector();
		int i;
		// Reads Item1, Item2, ... and stops at the first missing key, so a gap in the numbering
		// ends the list; for example Item1=host, Item2=bogus and no Item3 gives [host] with i
		// ending at 3.
		for (i=1; i<Integer.MAX_VALUE; i++) {
			item = new StringBuffer().append("Item").append(i).toString();
			itemName = ini.getValue("List", item);
			if (itemName == null)
				break;

			// Unknown names are skipped silently, and no duplicate check is made, so a name listed
			// twice prints as two columns.
			if (items.containsKey(itemName.toLowerCase()))
				enabledItems.addElement(itemName.toLowerCase());
		}

		// i stays at 1 only when Item1 itself is absent; if Item1 exists but every name is
		// unknown, i is at least 2 and the list stays empty with no defaults.
		if (i < 2) {
			// items are keyed by their lower-case titles
			enabledItems.addElement(SERVER.toLowerCase());
			enabledItems.addElement(HOST.toLowerCase());
			enabledItems.addElement(PORT.toLowerCase());
			enabledItems.addElement(OPPORT.toLowerCase());
			enabledItems.addElement(LOAD_FACTOR.toLowerCase());
			enabledItems.addElement(RESPONSE_TIME.toLowerCase());
			enabledItems.addElement(TRANSACTION_RATE.toLowerCase());
		}
	}

	// end constructors

	// begin member methods

	@Override
	public boolean invoke(String cmdName, StringTokenizer paramTokenizer,
	    SSAdmin ssadmin) {
		// Builds the request: method "uiCmd" with a UI parameter string of "list " followed by the
		// remaining tokens joined by buildParmStringBuf.
		DataDir req = new DataDir(OpRequestThread.OP_ROOT, 1);
		req.add(OpRequestThread.OP_METHOD, 0, "uiCmd");
		req.add(OpRequestThread.UI_PARMS, 0, new StringBuffer().append("list ").append(
				super.buildParmStringBuf(paramTokenizer)).toString());

		DataDir results = ssadmin.doRequest(new BerString(req));

		// A null reply makes fldid() throw NullPointerException, which ends the command with no
		// output; a reply with a different root field id prints a message instead, and both return
		// true.
		try {
			if (results.fldid() != OpRequestThread.OP_ROOT) {
				System.out.println("Malformed response from OpServe");
				return true;
			}
		} catch (NullPointerException n) {
			return true;
		}

		Vector servers = new Vector();
		ServerState state;
		// Only top-level children with field id 500 are searched, and each of their STATE_DIR
		// children becomes one ServerState row, in reply order.
		for (DataDir subdir = results.child(); subdir != null; subdir = subdir
		    .next()) {
			if (subdir.fldid() == 500) {
				for (DataDir serverDir = subdir.child(); serverDir != null; serverDir = serverDir
				    .next()) {
					if (serverDir.fldid() == ServerState.STATE_DIR) {
						state = new ServerState(serverDir);
						servers.addElement(state);
					}
				}
			}
		}

		// An empty result prints a message and returns before any column width is touched.
		if (servers == null || servers.size() < 1) {
			System.out
			    .println("There aren't any servers registered with the OpServe.");
			return true;
		}
		// Widths must be computed over all servers before any cell is padded, so every row of a
		// column lines up.
		computeColWidths(servers);

		StringBuffer hdr1 = new StringBuffer();
		StringBuffer hdr2 = new StringBuffer();

		// One buffer per server row; rows are built column by column alongside the two header
		// lines.
		int numServers = servers.size();
		StringBuffer[] srvLine = new StringBuffer[numServers];
		for (int j=0; j<numServers; j++)
			srvLine[j] = new StringBuffer();

		String itemName;
		Item anItem;
		int numItems = enabledItems.size();
		// For each enabled column in order, appends the centred title, the underline and each
		// server's padded value; the separators " | " and "-+-" are both three characters, so
		// headers and rows stay aligned, and none follows the last column.
		for (int i=0; i<numItems; i++) {
			itemName = (String) enabledItems.elementAt(i);
			anItem = (Item) items.get(itemName);
			anItem.addHeader(hdr1, hdr2);

			if (i < numItems-1) {
				hdr1.append(" | ");
				hdr2.append("-+-");
			}

			for (int j=0; j<numServers; j++) {
				anItem.addValue(srvLine[j], (ServerState) servers.elementAt(j));
				if (i < numItems-1)
					srvLine[j].append(" | ");
			}
		}

		// Header block: the line of centred titles, then the dashed underline, joined by the
		// platform line separator.
		System.out.println(new StringBuffer().append(hdr1).append(NL).append(hdr2));
		for (int j=0; j<numServers; j++) 
			System.out.println(srvLine[j]);

		/* reset the item's field widths */
		Enumeration theItems = items.elements();
		// Resets every Item, enabled or not, to its title length so widths from this call do not
		// carry into the next one.
		while (theItems.hasMoreElements()) {
			anItem = (Item) theItems.nextElement();
			anItem.resetWidth();
		}

		return true;
	}

	/**
	 * Removes only the first case-insensitive match; a legal item that is not enabled is left
	 * alone, and a name the ini file listed twice needs one call per copy.
	 */
	public void disableItem(String name) {
		if (name == null)
			return;

		if (!legalKey(name)) {
			System.out.println(new StringBuffer().append(name).append(
					" is not a legal item (skipping).").toString());
			return;
		}

		String enabledItem = null;
		int numEnabledItems = enabledItems.size();
		for (int i=0; i<numEnabledItems; i++) {
			enabledItem = (String) enabledItems.elementAt(i);
			if (name.equalsIgnoreCase(enabledItem)) {
				enabledItems.removeElementAt(i);
				break;
			}
		}
	}

	/**
	 * Stores the lower-cased name at the end of the order, so a newly enabled column prints last;
	 * an already enabled name keeps its position.
	 */
	public void enableItem(String name) {
		if (name == null)
			return;

		if (!legalKey(name)) {
			System.out.println(new StringBuffer().append(name).append(
					" is not a legal item (skipping).").toString());
			return;
		}

		name = name.toLowerCase();
		if (!enabledItems.contains(name))
			enabledItems.addElement(name);
	}

	// end member methods

	// begin private methods

	private boolean legalKey(String name) {
		// Case-insensitive scan of the item keys, giving the same answer as containsKey on the
		// lower-cased name, since all keys are lower-cased titles.
		for (Enumeration keys = items.keys(); keys.hasMoreElements();) {
			if (name.equalsIgnoreCase((String) keys.nextElement()))
				return true;
		}
		return false;
	}

	/**
	 * Widens every Item, enabled or not, to the longest string form of its value over all servers;
	 * numbers are measured through the int and float adjWidth overloads.
	 */
	private void computeColWidths(Vector servers) {
		int numServers = servers.size();
		ServerState theState;
		Item anItem;
		Enumeration theItems = items.elements();
		while (theItems.hasMoreElements()) {
			anItem = (Item) theItems.nextElement();
			for (int i=0; i<numServers; i++) {
				theState = (ServerState) servers.elementAt(i);

				// This title-to-field mapping must match the one in addValue, or cells are
				// truncated to a width measured from another field; Status is measured with
				// "Active" or "Quiesced", the same lengths as the upper-case words printed.
				if (SERVER.equalsIgnoreCase(anItem.title))
					anItem.adjWidth(theState.serverType);
				else if (HOST.equalsIgnoreCase(anItem.title))
					anItem.adjWidth(theState.hostname);
				else if (PORT.equalsIgnoreCase(anItem.title))
					anItem.adjWidth(theState.serverPort);
				else if (OPPORT.equalsIgnoreCase(anItem.title))
					anItem.adjWidth(theState.opPort);
				else if (VERSION.equalsIgnoreCase(anItem.title))
					anItem.adjWidth(theState.version);
				else if (TOTAL_MEMORY.equalsIgnoreCase(anItem.title))
					anItem.adjWidth(theState.totalMemory);
				else if (USED_MEMORY.equalsIgnoreCase(anItem.title))
					anItem.adjWidth(theState.usedMemory);
				else if (CONNECTED_CLIENTS.equalsIgnoreCase(anItem.title))
					anItem.adjWidth(theState.numConnectedClients);
				else if (TRANSACTION_RATE.equalsIgnoreCase(anItem.title))
					anItem.adjWidth(theState.transRate);
				else if (RESPONSE_TIME.equalsIgnoreCase(anItem.title))
					anItem.adjWidth(theState.responseTime);
				else if (LOAD_FACTOR.equalsIgnoreCase(anItem.title))
					anItem.adjWidth(theState.loadFactor);
				else if (SESSIONS.equalsIgnoreCase(anItem.title))
					anItem.adjWidth(theState.numSessions);
				else if (FILES.equalsIgnoreCase(anItem.title))
					anItem.adjWidth(theState.numOpenFileDesc);
				else if (THREADS.equalsIgnoreCase(anItem.title))
					anItem.adjWidth(theState.numThreads);
				else if (STATUS.equalsIgnoreCase(anItem.title)) {
					// since these are simple dummy field widths, we will
					// just obtain the max width between Active, Quiesced and UNKNOWN.
					if (theState.status == ServerState.ACTIVE)
						anItem.adjWidth("Active");
					else if (theState.status == ServerState.QUIESCED)
						anItem.adjWidth("Quiesced");
					else
						anItem.adjWidth("UNKNOWN");
				}
			}
		}
	}

	// end private methods

	// begin private class
	/**
	 *
	 *          class Item
	 *
	 *  This class is the heart and soul of the List's output formatter.
	 *  An Item corresponds to an output column i.e. the Host item correspondes
	 *  to the column of hostnames. It's field width dynamically grows and shrinks
	 *  as necessary to reflect the computed column width.
	 *
	 *  Item aids in the printing of column headers and the objects of column
	 *  data.
	 */
	private class Item {
		/**
		 * Header text, and also the key that selects which ServerState field this column shows.
		 */
		private String title;
		/**
		 * Current column width; it only grows through adjWidth and falls back to minFieldWidth
		 * through resetWidth.
		 */
		private int fieldWidth;
		/**
		 * The title length, so the header always fits; for example "ConnClients" gives 11.
		 */
		private int minFieldWidth;
		/**
		 * Justification flags for makeStrValue: LEFT for text columns, RIGHT for numeric ones.
		 */
		private final boolean LEFT = true, RIGHT = false;

		public Item(String itemTitle) {
			title = itemTitle;
			fieldWidth = itemTitle.length();
			minFieldWidth = fieldWidth;
		}

		public void resetWidth() {
			fieldWidth = minFieldWidth;
		}

		/**
		 * Grows the width to the value's length and never shrinks it; a null value leaves it
		 * unchanged.
		 */
		public void adjWidth(String value) {
			if (value == null)
				return;
			int len = value.length();
			if (len > fieldWidth)
				fieldWidth = len;
		}

		/**
		 * Measures the decimal form, so 12345 needs at least 5 characters.
		 */
		public void adjWidth(int value) {
			String val = Integer.toString(value);
			adjWidth(val);
		}

		public void adjWidth(float value) {
			String val = Float.toString(value);
			adjWidth(val);
		}

		public void addHeader(StringBuffer line1, StringBuffer line2) {
			// Centres the title, and an odd spare space goes to the right; for width 9 and "Host",
			// leftPad is (9-4)/2=2 and rightPad is 9-2-4=3.
			int leftPad = (fieldWidth-title.length())/2;
			if (leftPad > 0)
				line1.append(fill(' ', leftPad));
			line1.append(title);
			int rightPad = fieldWidth-leftPad-title.length();
			if (rightPad > 0) 
				line1.append(fill(' ', rightPad));

			// The underline spans the full column width, not just the title.
			line2.append(fill('-', fieldWidth));
		}

		/**
		 * Picks the field by title; text is left-justified and numbers right-justified, and the
		 * transaction rate is rounded to two decimals, so 3.14159 becomes rint(314.159)/100.0 =
		 * 3.14.
		 */
		public void addValue(StringBuffer line, ServerState state) {
			if (title.equalsIgnoreCase(SERVER))
				line.append(makeStrValue(state.serverType, LEFT));
			else if (title.equalsIgnoreCase(HOST))
				line.append(makeStrValue(state.hostname, LEFT));
			else if (title.equalsIgnoreCase(PORT))
				line.append(makeStrValue(state.serverPort, RIGHT));
			else if (title.equalsIgnoreCase(OPPORT))
				line.append(makeStrValue(state.opPort, RIGHT));
			else if (title.equalsIgnoreCase(VERSION))
				line.append(makeStrValue(state.version, LEFT));
			else if (title.equalsIgnoreCase(TOTAL_MEMORY))
				line.append(makeStrValue(state.totalMemory, RIGHT));
			else if (title.equalsIgnoreCase(USED_MEMORY))
				line.append(makeStrValue(state.usedMemory, RIGHT));
			else if (title.equalsIgnoreCase(CONNECTED_CLIENTS))
				line.append(makeStrValue(state.numConnectedClients, RIGHT));
			else if (title.equalsIgnoreCase(TRANSACTION_RATE))
				line.append(
					makeStrValue(Math.rint(state.transRate * 100.0F) / 100.0, RIGHT));
			else if (title.equalsIgnoreCase(RESPONSE_TIME))
				line.append(makeStrValue(state.responseTime, RIGHT));
			else if (title.equalsIgnoreCase(LOAD_FACTOR))
				line.append(makeStrValue(state.loadFactor, RIGHT));
			else if (title.equalsIgnoreCase(SESSIONS))
				line.append(makeStrValue(state.numSessions, RIGHT));
			else if (title.equalsIgnoreCase(FILES))
				line.append(makeStrValue(state.numOpenFileDesc, RIGHT));
			else if (title.equalsIgnoreCase(THREADS))
				line.append(makeStrValue(state.numThreads, RIGHT));
			else if (title.equalsIgnoreCase(STATUS)) {
				if (state.status == ServerState.ACTIVE)
					line.append(makeStrValue("ACTIVE", LEFT));
				else if (state.status == ServerState.QUIESCED)
					line.append(makeStrValue("QUIESCED", LEFT));
				else
					line.append(makeStrValue("UNKNOWN", LEFT));
			}
		}

		/**
		 * An exact fit is returned unchanged, a longer value is cut to its first fieldWidth
		 * characters, and a shorter one is padded; "42" at width 4 with RIGHT gives "  42".
		 */
		private final String makeStrValue(String val, boolean leftJust) {
			int len = val.length();
			if (len == fieldWidth)
				return val;

			if (len > fieldWidth)
				return val.substring(0, fieldWidth);

			String pad = fill(' ', fieldWidth-len);
			if (leftJust == LEFT)
				return new StringBuffer().append(val).append(pad).toString();
			else
				return new StringBuffer().append(pad).append(val).toString();
		}

		private final String makeStrValue(int val, boolean leftJust) {
			return makeStrValue(Integer.toString(val), leftJust);
		}

		private final String makeStrValue(long val, boolean leftJust) {
			return makeStrValue(Long.toString(val), leftJust);
		}

		private final String makeStrValue(double val, boolean leftJust) {
			return makeStrValue(Double.toString(val), leftJust);
		}

		/**
		 * Returns n copies of c; zero or a negative n gives an empty string.
		 */
		private String fill(char c, int n) {
			StringBuffer buf = new StringBuffer();
			for (int k=0; k<n; k++)
				buf.append(c);
			return buf.toString();
		}
	};

	// end private class

	// begin class constants

	protected final String spaces = "                                     ";
	protected final String dashes = "-------------------------------------";
	/**
	 * The line separator is read once when the class loads and is used between the two header
	 * lines.
	 */
	protected static String NL = System.getProperty("line.separator");

	/**
	 * The titles double as header text and, lower-cased, as the item keys matched against ini Item
	 * names.
	 */
	protected static final String SERVER = "Server";
	protected static final String HOST = "Host";
	protected static final String PORT = "Port";
	protected static final String OPPORT = "OpPort";
	protected static final String VERSION = "Version";
	protected static final String TOTAL_MEMORY = "TotMem";
	protected static final String USED_MEMORY = "UsedMem";
	protected static final String CONNECTED_CLIENTS = "ConnClients";
	protected static final String TRANSACTION_RATE = "TransRate";
	protected static final String RESPONSE_TIME = "ResTime";
	protected static final String LOAD_FACTOR = "Load";
	protected static final String SESSIONS = "Sessions";
	protected static final String FILES = "Files";
	protected static final String THREADS = "Threads";
	protected static final String STATUS = "Status";

	// end class constants
}
