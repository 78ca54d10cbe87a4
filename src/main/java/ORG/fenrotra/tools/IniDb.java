/*
 * Builds IniDb objects from older ini layouts, or from the newer per-database layout, and writes
 * them back out as per-database and per-server ini files. The static loaders fill three shared
 * tables: servers, keyed by lower-cased name; newtonDbs, for physical parts not yet claimed; and
 * iniDbs, for the databases that get written. The lookups in loadIrpservIni and loadWebzIni find
 * earlier entries only if loadNewtonIni, and then loadIrpservIni, ran before them, matching by
 * dbid or by lower-cased name. loadDatabaseIni instead clears all three tables and rebuilds them
 * from one list of per-database inis. writeServerInis and writeDbInis render each object through
 * toIniString, which reads the same tables to resolve the parts of logical databases.
 */
package ORG.fenrotra.tools;

import ORG.fenrotra.qparse.DbAttributes;
import ORG.fenrotra.qparse.IndexMap;
import ORG.fenrotra.qparse.Map;
import ORG.fenrotra.qparse.StopWord;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.util.IniFileSection;
import ORG.fenrotra.webz.Db;
import ORG.fenrotra.webz.Format;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One object per database in any of the layouts, adding to Db the fields those layouts carry;
 * type, which is 0 until a loader sets it, decides which fields toIniString writes.
 */
public class IniDb extends Db {
	protected String serverName;
	/**
	 * Server for serverName, shared through the servers table with every database that names the
	 * same server.
	 */
	protected IniServer remoteServer;
	private DbAttributes attributes;
	/**
	 * Format names; empty when a new-style ini defines none, and possibly null after loadWebZStuff
	 * when its keys are absent.
	 */
	protected String fullRecordFmt, briefRecordFmt;
	/**
	 * Hides the inherited table of the same name. This one keeps only format names, in order,
	 * while super.fmtClassTable maps each name to its Format and is read through super when
	 * new-style output is written.
	 */
	protected Vector fmtClassTable = new Vector(3);
	/**
	 * Written by toIniString when sorting is on; it may be the shared defaultMarcSort, so a change
	 * to it reaches every MARC database that fell back to it.
	 */
	protected IniSort sort;
	/**
	 * Built by the first constructor call and shared by all instances after that.
	 */
	private static IniSort defaultMarcSort = null;
	// newton stuff.
	protected String hedr, hdir, post, indx, pdir;
	/**
	 * Matched against other databases' includes; old-style inis give it, while new-style loading
	 * derives it from the name.
	 */
	protected int dbid;
	/**
	 * Ids of a logical database's parts; getPhysicalNames turns them back into part file names.
	 */
	protected int[] includes;
	/**
	 * Format names read from [Formats] or from the irpserv section; old-style output writes them
	 * under #-prefixed keys.
	 */
	protected String marcformat, briefmarcformat, textformat, brieftextformat,
		briefberformat;
	protected String docorderformat;
	protected String remoteZRecordSyntax;
	/**
	 * The new-style database ini it was loaded from; its sections IniDb keeps no fields for are
	 * written out as they stand.
	 */
	private IniFile dbIni;
	/**
	 * One of the four constants below, or 0 when no loader chose one; with 0, toIniString writes
	 * no ZBaseDbType and toString no search class.
	 */
	private int type;
	private static final int NEWTONPHYSICAL = 1;
	private static final int NEWTONLOGICAL = 2;
	private static final int REMOTEZ = 3;
	private static final int ALTAVISTA = 4;
	/**
	 * Physical databases not yet claimed. Old-style loading keys them by dbid as text,
	 * loadPhysicalDbs by lower-cased name, and an entry is removed once a later loader moves it to
	 * iniDbs.
	 */
	protected static Hashtable newtonDbs = new Hashtable(30);
	/**
	 * Databases that doit writes out, keyed by lower-cased name or zName.
	 */
	protected static Hashtable iniDbs = new Hashtable(30);
	/**
	 * Servers by lower-cased name; the 'zbase' entry is the local server and writeServerInis never
	 * writes it.
	 */
	protected static Hashtable servers = new Hashtable(5);
	/**
	 * Raw sort_field values from the irpserv ini, kept until loadWebZSort turns each into the
	 * fields of a sort key.
	 */
	private Vector irpservSorts = new Vector(3);
	/**
	 * Set only by loadDatabaseIni; it chooses the [Formats] layout in toIniString and the list
	 * layout in writeDbInis.
	 */
	private static boolean newStyleIni = false;

	/**
	 * Seeds the shared state on first use: a 'zbase' server already marked initialised, so no
	 * loader reads it from an ini, and the MARC sort that loadWebZSort falls back to. Because
	 * loadDatabaseIni clears servers, the next construction puts 'zbase' back.
	 */
	public IniDb() {
		if (!servers.containsKey("zbase")) {
			IniServer s = new IniServer("ZBase");
			s.zInitted = true;
			servers.put("zbase", s);
		}
		if (defaultMarcSort == null) {
			defaultMarcSort = new IniSort();
			defaultMarcSort.setSyntax("MARC");
			// At most 25 records sort automatically and 100 on request; each addKey name/id pair
			// gets its fields from the setFields call that follows it.
			defaultMarcSort.setMaxAutoSortRecords(25);
			defaultMarcSort.setMaxSortRecords(100);
			defaultMarcSort.setSortAttributesFlag(false);
			defaultMarcSort.addKey("Title", "4");
			defaultMarcSort.setFields("4", "245/1");
			defaultMarcSort.addKey("Author", "1003");
			defaultMarcSort.setFields("1003", "100/1 700/1,4,5");
			defaultMarcSort.addKey("Date", "30");
			defaultMarcSort.setFields("30", "260/3");
		}
	}

	/**
	 * Numbered keys db0, db1, ... in [ZBaseDbs] each name a per-database ini. Key 0 may be absent,
	 * and reading stops at the first later gap: with db0 missing, db1 and db2 are both read, but a
	 * missing db2 hides db3.
	 */
	static void loadDatabaseIni(IniFile ini, boolean debug) {
		IniFile dbIni = null;
		String tmpStr, dbsection;
		// Marks the run as new-style and starts from empty tables, so entries from an earlier load
		// do not mix in.
		newStyleIni = true;
		iniDbs.clear();
		newtonDbs.clear();
		servers.clear();
		for (int i = 0;; i++) {
			// loop forever; break inside
			tmpStr = "db"+i;
			dbsection = ini.getValue("ZBaseDbs", tmpStr);
			// An entry naming dbs/doct.ini is handled like a missing key: skipped at index 0, and
			// the end of the list after that.
			if (dbsection == null || dbsection.equals("dbs/doct.ini")) {
				if (i > 0)
					break;
				continue;
			}
			try {
				dbIni = new IniFile(dbsection);
				String name = dbIni.getValue("database", "DbName");
				// A second entry with the same name, compared without case, is reported and
				// skipped.
				if (iniDbs.containsKey(name.toLowerCase()))
					System.out.println("iniDbs contains: "+name);
				else {
					IniDb db;
					// A logical database listed earlier may already have loaded this one as a part
					// through loadPhysicalDbs; it is then moved into iniDbs rather than loaded
					// again.
					if (newtonDbs.containsKey(name.toLowerCase())) {
						db = (IniDb)newtonDbs.get(name.toLowerCase());
						newtonDbs.remove(name.toLowerCase());
					} else {
						db = new IniDb();
						db.name = name;
						db.loadDbsIni(dbIni);
					}
					iniDbs.put((db.name()).toLowerCase(), db);
				}
			} catch (Exception e) {
				// Any failure, including a missing file or a missing DbName, is printed and the
				// loop goes on to the next entry.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills this object from a new-style per-database ini. name must be set beforehand because the
	 * dbid comes from it. The steps run in order: server, Db's own loading, then the fields read
	 * through super's tables.
	 */
	private void loadDbsIni (IniFile ini) {
		String tmp;
		// Present because the constructor put it back after loadDatabaseIni cleared the table.
		zServer = (IniServer)servers.get("zbase");
		serverName = ini.getValue("database", "serverName", "ZBase");
		remoteServer = (IniServer)servers.get(serverName.toLowerCase());
		// The first database naming a server loads that server's ini, and later ones reuse the
		// table entry. Failures are printed and loading goes on.
		if (remoteServer == null) {
			try {
				tmp = ini.getValue("database", "ServerIniFile");
				IniFile serverIni = new IniFile(tmp);
				remoteServer = new IniServer(serverName);
				servers.put(serverName.toLowerCase(), remoteServer);
				remoteServer.init(serverName, serverIni);
				System.out.println("New RemoteServer: \n"+
													 remoteServer.toIniString());
			} catch (Exception e) {
				System.out.println("Could not load the server for: "+
													 serverName);
				e.printStackTrace();
			}
		}

		// Must run before the getFormat calls and the copy of super.fmtClassTable below, which
		// read what it loads. The dbid set after it uses the same formula as loadPhysicalDbs, so a
		// logical database's includes match the ids of the parts loaded here.
		super.loadFromIniFile(ini);
		dbIni = ini;
		attributes = new DbAttributes("attributes", ini, false);
		// A new-style ini names no dbid: the name gives one (loadPhysicalDbs).
		dbid = name.toLowerCase().hashCode();

		dbIniFile = ini.fileName;

		if (zName != null)
			zName = ini.getValue("database", "remoteZDbName");
		recordSyntax = ini.getValue("database", "RecordSyntax",
																				"BER");
		// Maps the class name to a type constant; any other value leaves type as it was, which is
		// 0 for a fresh object.
		tmp = ini.getValue("database", "ZBaseDbType", "");
		if (tmp.equals("ORG.fenrotra.db.DbRemoteZ")) {
			type = REMOTEZ;
		} else if (tmp.equals("ORG.fenrotra.db.DbNewton")) {
			type = NEWTONPHYSICAL;
		} else if (tmp.equals("ORG.fenrotra.db.DbMerge")) {
			type = NEWTONLOGICAL;
		} else if (tmp.equals("ORG.fenrotra.db.DbAltaVista")) {
			type = ALTAVISTA;
		}


		Format f = super.getFormat("full");
		if (f != null)
			fullRecordFmt = f.name();
		else
			fullRecordFmt = "";
		f = super.getFormat("brief");
		if (f != null)
			briefRecordFmt = f.name();
		else
			briefRecordFmt = "";
		String name;
		// Only the names are kept here; the Format objects stay in super's table and are looked up
		// by name when the ini is written.
		for (Enumeration e = super.fmtClassTable.keys(); e.hasMoreElements();) {
			name = (String)e.nextElement();
			fmtClassTable.addElement(name);
		}

		marcformat = ini.getValue("Formats", "Z39fullMarc");
		briefmarcformat = ini.getValue("Formats", "Z39BriefMarc");
		textformat = ini.getValue("Formats", "Z39fulltext");
		brieftextformat = ini.getValue("Formats", "Z39briefText");
		briefberformat = ini.getValue("Formats", "Z39briefBER");
		remoteZRecordSyntax = ini.getValue("database", "RemoteZRecordSyntax");

		// A logical database loads its parts now, recursively through loadDbsIni, and a physical
		// one keeps its file values. Remote and other types need nothing more.
		switch (type) {
		case NEWTONLOGICAL:
			tmp = ini.getValue("database", "parts");
			loadPhysicalDbs(tmp);
			break;
		case NEWTONPHYSICAL:
			hedr = loadFileName(ini, "database", "hedr");
			hdir = loadFileName(ini, "database", "hdir");
			post = loadFileName(ini, "database", "post");
			indx = loadFileName(ini, "database", "indx");
			pdir = loadFileName(ini, "database", "pdir");
			break;
		}
		// toString reads many fields, and any exception it throws is printed rather than ending
		// the load.
		try {
			System.out.println("New Styledb:\n"+this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The list holds whitespace-separated ini file names; includes gets each part's dbid, which
	 * loadDbsIni makes from its name. A part already present in either table is skipped, so a
	 * part shared by several logical databases is loaded once.
	 */
	private void loadPhysicalDbs (String list) {
			// includes is sized to the token count. n advances only after a part's ini and dbName
			// have been read, so the ids of the parts that load sit at the front and any trailing
			// slots stay 0.
			StringTokenizer parts = new StringTokenizer(list);
			String iname, dbname;
			includes = new int[parts.countTokens()];
			int n = 0;
			while (parts.hasMoreTokens()) {
				iname = parts.nextToken();
				try {
					IniFile dbIni = new IniFile(iname);
					dbname = dbIni.getValue("database", "dbName");
					// The id is recorded even when the part is skipped below, so a part already
					// loaded still counts as included.
					includes[n++] = dbname.toLowerCase().hashCode();
					if (iniDbs.containsKey(dbname.toLowerCase()) ||
							newtonDbs.containsKey(dbname.toLowerCase())) {
						continue;
					}
					IniDb dbObj = new IniDb();
					dbObj.name = dbname;
					dbObj.loadDbsIni(dbIni);
					newtonDbs.put(dbObj.name().toLowerCase(), dbObj);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	}

	/**
	 * Makes one database per section that holds a dbid, skipping [newton] and sections without
	 * one, and stores it in newtonDbs under the dbid as text so that loadIrpservIni can claim it.
	 * Names are 'Local' plus the section name, the format names start empty, and scan and sort
	 * start enabled.
	 */
	static void loadNewtonIni(IniFile ini, boolean debug) {
		String section, value;
		for (Enumeration sections = ini.getSections();
				 sections.hasMoreElements();) {
			int id;
			section = (String)sections.nextElement();
			if (section.equals("newton"))
				continue;
			id = ini.getIntValue(section, "dbid", -1);
			if (id == -1)
				continue;
			IniDb db = new IniDb();
			db.dbid = id;
			db.name = ("Local"+section);
			db.longName = ini.getValue(section, "longname");
			db.zServer = (IniServer)servers.get("zbase");
			db.hedr = db.loadFileName(ini, section, "hedr");
			db.hdir = db.loadFileName(ini, section, "hdir");
			db.post = db.loadFileName(ini, section, "post");
			db.indx = db.loadFileName(ini, section, "indx");
			db.pdir = db.loadFileName(ini, section, "pdir");
			db.recordSyntax = "BER";
			db.fCanDoScan = true;
			db.fCanDoSort = true;
			db.marcformat = "";
			db.briefmarcformat = "";
			db.textformat = "";
			db.brieftextformat = "";
			db.briefberformat = "";

			// includes is split on commas and spaces, so '3, 7,9' gives {3, 7, 9}, and its
			// presence makes the database logical. A token that does not parse leaves its slot 0,
			// because the index is taken before parseInt runs.
			value = ini.getValue(section, "includes");
			if (value != null) {
				StringTokenizer dbTokens = new StringTokenizer(value, ", ");
				db.includes = new int[dbTokens.countTokens()];
				int i = 0;
				while (dbTokens.hasMoreTokens()) {
					try {
						db.includes[i++] = Integer.parseInt(dbTokens.nextToken());
					} catch (Exception ignore) {
					}
				}
				db.type = NEWTONLOGICAL;
			} else {
				db.type = NEWTONPHYSICAL;
			}
			newtonDbs.put(String.valueOf(id), db);
		}
	}

	/**
	 * Returns the value up to its first comma, so 'db/main.hdr,4' gives 'db/main.hdr'. A value
	 * without a comma comes back whole, and a missing key gives null.
	 */
	private String loadFileName(IniFile ini, String section, String which) {
		String name = ini.getValue(section, which);
		if (name == null)
			return name;
		int comma = name.indexOf(",");
		if (comma != -1)
			name = name.substring(0, comma);
		return name;
	}

/*
** get all databases from the ini file.
*/
	static void loadIrpservIni(IniFile ini, boolean debug) {
		// Reads database0, database1, ... from [databases], with the same start and stop rule as
		// loadDatabaseIni. A section's dbid claims the matching entry from newtonDbs, so its file
		// values and includes carry over; with no match, or no dbid, a new object is made. Each
		// result goes into iniDbs under its lower-cased zName, where loadWebzIni looks for it, and
		// a later section with the same zName replaces the earlier one.
		String tmpStr, dbsection = null;
		for (int i = 0;; i++) {
			tmpStr = (new String("database"+i));
			dbsection = ini.getValue("databases", tmpStr);
			if (dbsection == null) {
				if (i > 0)
					break;
				continue;
			}
			int dbid = ini.getIntValue(dbsection, "dbid", -1);
			IniDb db;
			if (dbid != -1) {
				db = (IniDb)newtonDbs.get(String.valueOf(dbid));
				if (db == null) {
					db = new IniDb();
					db.dbid = dbid;
				} else {
					newtonDbs.remove(String.valueOf(dbid));
				}
			} else {
				db = new IniDb();
			}
			db.loadIrpStuff(ini, dbsection);
			iniDbs.put(db.zName.toLowerCase(), db);
			if (debug)
				System.out.println("IRP: \n"+db);
		}
	}

	/**
	 * zName is the nickname, defaulting to the section name, while name and longName are the
	 * section name. The server section's type decides the server: 'newton' means the local ZBase
	 * server and keeps whatever type was found earlier, and anything else makes the database
	 * remote.
	 */
	private void loadIrpStuff(IniFile ini, String section) {
		String tmp;

/****** BASIC STUFF *********/
		zName = ini.getValue(section, "nickname", section);
		name = section;
		longName = section;

/****** FORMAT STUFF *********/
		marcformat = ini.getValue(section, "marcformat", "");
		briefmarcformat = ini.getValue(section,"briefmarcformat","");
		textformat = ini.getValue(section, "textformat", "");
		brieftextformat = ini.getValue(section,"brieftextformat","");
		briefberformat = ini.getValue(section,"briefberformat","");
		docorderformat = ini.getValue(section,"docorderformat","");

/****** SERVER STUFF *********/
		serverName = ini.getValue(section, "server");
		String serverType = ini.getValue(serverName, "type", "");
		if (serverType.equalsIgnoreCase("newton")) {
			serverName = "ZBase";
		} else {
			type = REMOTEZ;
		}
		IniServer theServer = (IniServer)servers.get(serverName.toLowerCase());
		if (theServer == null) {
			theServer = new IniServer(serverName);
			servers.put(serverName.toLowerCase(), theServer);
		}
		// A server shared by several databases is read from the ini once, but each database is
		// still registered with it.
		if (!theServer.zInitted) {
			theServer.loadIrpservIni(ini, serverName);
		}
		zServer = theServer;
		theServer.addDb(section, this);

/****** INDEX STUFF *********/
		if (!serverType.equals("irp")) {
			// An 'irp' server gets no index maps. Otherwise index0, index1, ... are read with the
			// usual start and stop rule, and when the list ends the maps found replace the index
			// map's list.
			String index = null;
			Vector imaps = new Vector(10);
			for (int i = 0;; i++) {
				tmp = (new String("index"+i));
				index = ini.getValue(section, tmp);
				if (index != null) {
					if (indexMap == null)
						loadBib1Map();
					int j = 0;
					StringTokenizer tokens = new StringTokenizer(index);
					Map map = new Map();

					while (tokens.hasMoreTokens()) {
						String t = tokens.nextToken();
						// Tokens are taken by position: alternate id, use, structure word, then
						// two flags. For example, '12 4 word t' gives alternate id 12, use 4 and
						// structure 2, and then 't' turns it into a range map of structure 5 named
						// 'u:4-s:5'. Numbers that do not parse are ignored.
						switch (j) {
						case 0:
							try {
								map.setalternateId(Integer.parseInt(t));
							} catch (Exception e) {
							}
							break;
						case 1:
							try {
								map.setUse(Integer.parseInt(t));
							} catch (Exception e) {
							}
							break;
						case 2:
							if (t.equals("word") || t.equals("any")) {
								map.setStructure(2);
							} else if (t.equals("phrase")) {
								map.setStructure(1);
							}
							break;
						case 3:
						case 4:
							if (t.equals("t") || t.equals("y")) {
								map.setStructure(5);
								map.setRangeFlag(true);
							}
							break;
						default:
							break;
						}
						j++;
					}
					if (map.getIndexValue() != -1) {
						map.setName("u:"+map.getUse()+"-s:"+map.getStructure());
						imaps.addElement(map);
					}
				} else if (i > 0) {
					// The list is replaced only when at least one map was accepted; with none, the
					// index map keeps what it had.
					if (imaps.size() > 0) {
						Map[] maps = new Map[imaps.size()];
						imaps.copyInto(maps);
						indexMap.setMap(maps);
					}
					break;
				}
			}
		}

/****** SORT STUFF *********/
		for (int i = 0;; i++) {
			// sort_field values are only collected here; loadWebZSort parses them once the webz
			// ini has supplied the key names.
			tmp = "sort_field"+i;
			String sortdata = ini.getValue(section, tmp);
			if (sortdata != null) {
				irpservSorts.addElement(sortdata);
			} else if (i > 0) {
				break;
			}
		}
	}

	/**
	 * Reads the webz list of databases and skips groups, which are sections with a VDBList. The
	 * lower-cased name value, defaulting to the section name, finds the object loadIrpservIni
	 * stored, so both inis describe one database; an unknown name gets a new object. A database
	 * that no earlier loader gave a type becomes remote.
	 */
	static void loadWebzIni(IniFile ini, boolean debug) {
		String tmpStr, dbsection = null, value, zname;
		IniDb db;
		for (int i = 0;; i++) {
			// loop forever; break inside
			tmpStr = new String("database"+i);
			dbsection = ini.getValue("databases", tmpStr);
			if (dbsection == null) {
				if (i > 0)
					break;
				continue;
			}
			value = ini.getValue(dbsection, "VDBList");
			if (value != null) {
				System.out.println("Skipping Group Db: "+dbsection);
				continue;
			}
			zname = ini.getValue(dbsection, "name", dbsection);
			db = (IniDb)iniDbs.get(zname.toLowerCase());
			if (db == null) {
				db = new IniDb();
				iniDbs.put(zname.toLowerCase(), db);
			}
			db.name = dbsection;
			db.zName = zname;
			db.longName = ini.getValue(dbsection, "longname", db.name);
			// When the section names its own ini, formats, indexes and sorts are read from the
			// same section name in that file; if the file fails to load, the main ini is used
			// instead.
			db.dbIniFile = ini.getValue(dbsection, "inifile");
			db.zServer = db.loadWebZServer(ini, dbsection);
			if (db.type == 0)
				db.type = REMOTEZ;
			IniFile dbini = ini;
			if (db.dbIniFile != null) {
				try {
					dbini = new IniFile(db.dbIniFile);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			db.loadWebZStuff(dbini, dbsection);
			if (debug)
				System.out.println("WebZ: \n"+db.toIniString());
		}
	}

	/**
	 * Returns null when the ini has no section for the server name, which defaults to 'ZBase'.
	 * Otherwise it creates the shared server if needed, loads it from this ini only once, and
	 * replaces serverName with the name the server reports.
	 */
	private IniServer loadWebZServer(IniFile ini, String section) {
		serverName = ini.getValue(section, "serverName", "ZBase");
		if (ini.getSection(serverName) == null)
			return null;
		remoteServer = (IniServer)servers.get(serverName.toLowerCase());
		if (remoteServer == null) {
			remoteServer = new IniServer(serverName);
			servers.put(serverName.toLowerCase(), remoteServer);
		}
		if (!remoteServer.webzInitted) {
			remoteServer.loadWebZIni(ini, serverName);
			serverName = remoteServer.serverName();
		}
		return remoteServer;
	}

	/**
	 * Reads formats, index maps, sort keys and stop words for one database, in that order;
	 * recordSyntax is read before the sort setup, which uses it.
	 */
	private void loadWebZStuff(IniFile ini, String section) {
		String tmpStr, fcl;
		// Retries with the database's own ini, because loadWebzIni looked for the server only in
		// the main one.
		if (zServer == null)
			zServer = loadWebZServer(ini, section);
		if (zServer != null)
			((IniServer)zServer).addDb(section, this);

/******FORMAT STUFF********/
		recordSyntax = ini.getValue(section, "RecordSyntax");
		fullRecordFmt = ini.getValue(section, "fullRecord");
		briefRecordFmt = ini.getValue(section, "truncatedrecord");
		// fcl0, fcl1, ... name format classes and are read with the usual start and stop rule.
		for (int i = 0;; i++) {
			tmpStr = new String("fcl"+i);
			fcl = ini.getValue(section, tmpStr);
			if (fcl != null) {
				fmtClassTable.addElement(fcl);
			} else if (i > 0) {
				break;
			}
		}

/******INDEX STUFF********/
		loadBib1Map();
		// Runs after loadBib1Map so that indexMap exists; that call has also replaced any
		// attributes from earlier loading with the index map alone.
		loadWebZIndexes(ini, section);

/******SORT STUFF********/
		loadWebZSort(ini, section);

/******STOPWORD STUFF********/
		try {
			// A quoted value loses its quotes and outer spaces. An empty or missing value makes
			// charAt throw, and the catch leaves the stop words unset.
			String tmp1 = ini.getValue(section, "stopwords", "");
			if (tmp1.charAt(0) == '"') {
				tmp1 = tmp1.replace('"', ' ');
				tmp1 = tmp1.trim();
			}
			indexMap.setStopWords(new StopWord(tmp1));
		} catch (Exception e) { }
	}

	/**
	 * Makes the index map (a new one when there is none) the database's Bib-1 attribute set, as
	 * [attributes] and [BIB1attributes] write it.
	 */
	private void loadBib1Map() {
		if (indexMap == null)
			indexMap = new IndexMap();
		indexMap.sectionName = "BIB1attributes";
		indexMap.OID = "1.2.840.10003.3.1";
		// Replaces any attributes read earlier, so toIniString writes this map as the only
		// attribute set.
		attributes = new DbAttributes();
		attributes.add(indexMap, indexMap.OID);
	}

	/**
	 * Turns each i_name<n> line, or z_name<n> when z_name0 or z_name1 exists, into one index map
	 * per structure the line names, then reads the defaults once the numbered keys end.
	 */
	private void loadWebZIndexes(IniFile ini, String section) {
		int i, j, id, phrase_id, use, thisStructure;
		boolean inames = true, range, plural;
		String tmp, tmp1, longname = null, abbrev = null, range_min, range_max,
		index, label = "i_name";
		Vector structList;
		String t;
		StringTokenizer tokens;
		Map map;

		// first, have they used the z_name convention instead? if so, switch
		// the label
		if (ini.getValue(section, "z_name0") != null ||
				ini.getValue(section, "z_name1") != null) {
			label = "z_name";
			inames = false;
		}

		structList = new Vector(3);
		for (i = 0;; i++) {
			tmp = new String(label+i);
			index = ini.getValue(section, tmp);
			if (index != null) {
				j = 0;
				// there may be quotes in the first token (desc).
				tokens = new StringTokenizer(index, "\"");
				// The long name is the text before the first quote, or between the first pair of
				// quotes when the line begins with one. The whitespace pass below then sees the
				// quoted words as unknown tokens and skips them.
				longname = tokens.nextToken();
				// now redo for the rest.
				tokens = new StringTokenizer(index);
				range_max = range_min = abbrev = null;
				phrase_id = id = use = thisStructure = -1;
				range = plural = false;
				// Per-line values are reset here so that nothing carries over from the previous
				// line.
				structList.removeAllElements();
				// Keywords take their value from the next token. id and phrase_id add word (2) and
				// phrase (1) structures unless they are 0, and word, phrase, adjlist, range or
				// date, and wordlist add 2, 1, 7, 5 and 6. abb keeps its value only when the value
				// starts with a quote.
				while (tokens.hasMoreTokens()) {
					t = tokens.nextToken();
					if (t.equalsIgnoreCase("abb")) {
						t = tokens.nextToken();
						if (t.charAt(0) == '"') {
							abbrev = t.replace('"', ' ');
							abbrev = abbrev.trim();
						}
					} else if (t.equalsIgnoreCase("use")) {
						try {
							use = Integer.parseInt(tokens.nextToken());
						} catch (Exception e) {
						}
					} else if (t.equalsIgnoreCase("id")) {
						try {
							if ((id = Integer.parseInt(tokens.nextToken())) != 0)
								structList.addElement("2");
						} catch (Exception e) {
						}
					} else if (t.equalsIgnoreCase("phrase_id")) {
						try {
							if ((phrase_id = Integer.parseInt(tokens.nextToken())) != 0)
								structList.addElement("1");
						} catch (Exception e) {
						}
					} else if (t.equalsIgnoreCase("word")) {
						structList.addElement("2");
					} else if (t.equalsIgnoreCase("phrase")) {
						structList.addElement("1");
					} else if (t.equalsIgnoreCase("adjlist")) {
						structList.addElement("7");
					} else if (t.equalsIgnoreCase("range") ||
								t.equalsIgnoreCase("date")) {
						structList.addElement("5");
						range = true;
					} else if (t.equalsIgnoreCase("wordlist")) {
						structList.addElement("6");
					} else if (t.equalsIgnoreCase("min")) {
						range_min = tokens.nextToken();
					} else if (t.equalsIgnoreCase("max")) {
						range_max = tokens.nextToken();
					} else if (t.equalsIgnoreCase("plural")) {
						t = tokens.nextToken();
						if (t.equalsIgnoreCase("1"))
							plural = true;
					}
				}

				// make a map for each structure found.
				int thisUse = -1;
				boolean phraseType = false;
				// For example, '"Title" abb "ti" id 4 phrase_id 1004' gives structures 2 then 1.
				// The first map gets use 4, name Title, abbreviation 'ti:' and alternate id 4; the
				// second gets use 1004, name TitlePhrase, abbreviation 'ti=' and alternate id
				// 1004.
				for (j = 0; j < structList.size(); j++) {
					try {
						thisStructure = Integer.parseInt(((String)structList.elementAt(j)));
					} catch (Exception e) {
						continue;
					}
					map = null;
					// A map that exists with the same use and structure, or with the same
					// alternate id, is updated in place; otherwise a new map is added.
					if (use != -1) {
						thisUse = use;
						map = indexMap.getMapbyUseStructure(use, thisStructure);
					} else if (phrase_id != -1 && thisStructure == 1) {
						// phrase - use phrase_id
						thisUse = phrase_id;
						map = indexMap.getMapbyAlternateIndex(phrase_id);
					} else if (id != -1) {
						thisUse = id;
						map = indexMap.getMapbyAlternateIndex(id);
					}
					if (map == null) {
						map = new Map();
						indexMap.addMap(map);
					}
					// Phrase-like structures put '=' after the abbreviation and take phrase_id as
					// their alternate id; the others put ':' and take id.
					if (thisStructure == 1 || thisStructure == 6 || thisStructure == 7)
						phraseType = true;
					else
						phraseType = false;
					map.setUse(thisUse);
					map.setStructure(thisStructure);
					if (abbrev != null && phraseType)
						map.setAbb(abbrev+"=");
					else if (abbrev != null)
						map.setAbb(abbrev+":");
					map.setLongName(longname);

					// The map name is the long name without spaces plus a structure suffix, so
					// 'Title Words' as a phrase gives TitleWordsPhrase.
					tokens = new StringTokenizer(longname);
					StringBuffer indexName = new StringBuffer();
					while (tokens.hasMoreTokens()) {
						indexName.append(tokens.nextToken());
					}
					switch (thisStructure) {
					case 1 :
						indexName.append("Phrase");
						break;
					case 5 :
						indexName.append("Range");
						break;
					case 6 :
						indexName.append("WordList");
						break;
					case 7 :
						indexName.append("AdjList");
						break;
					default :
						break;
					}
					map.setName(indexName.toString());
					if (!phraseType && id != -1)
						map.setalternateId(id);
					else if (phraseType && phrase_id != -1)
						map.setalternateId(phrase_id);
					map.setRangeFlag(range);
					map.setPluralFlag(plural);
					map.setRangeMin(range_min);
					map.setRangeMax(range_max);
				}
			} else if (i > 0) {
				// After the last line: the default operator is 1 unless set, there are no plural
				// endings, and both default maps come from 'default'.
				indexMap.setDefaultOperator(ini.getIntValue(section,"operator",1));
				indexMap.setPluralEndings(null);
				Map searchMap = null;
				Map browseMap = null;
				tmp1 = ini.getValue(section, "default", "");
				// 'default = 4 phrase' finds the map with use 4 and structure 1, and a structure
				// word not listed here means 2. 'default = 4' alone finds the map whose alternate
				// id is 4. No default, or no match, leaves both maps null.
				if (tmp1.length() > 0) {
					StringTokenizer s = new StringTokenizer(tmp1);
					id = -1;
					int dstruct = 2;
					String struct = null;
					try {
						id = Integer.parseInt(s.nextToken());
					} catch (Exception e) {
					}
					if (s.hasMoreTokens()) {
						struct = s.nextToken();
					}
					if (id != -1) {
						if (struct != null) {
							if (struct.equalsIgnoreCase("phrase"))
								dstruct = 1;
							else if (struct.equalsIgnoreCase("adjlist"))
								dstruct = 7;
							else if (struct.equalsIgnoreCase("wordlist"))
								dstruct = 6;
							else if (struct.equalsIgnoreCase("range") ||
									struct.equalsIgnoreCase("date"))
								dstruct = 5;
							searchMap =
								indexMap.getMapbyUseStructure(id, dstruct);
						} else {
							searchMap =
								indexMap.getMapbyAlternateIndex(id);
						}
						browseMap = searchMap;
					}
				}
				indexMap.setDefaultSearchMap(searchMap);
				indexMap.setDefaultBrowseMap(browseMap);
				break;
			}
		}
	}

	/**
	 * Needs recordSyntax and serverName set already, since the syntax and the sort-attributes flag
	 * come from them. Each sort_field line gives a key name: '"Title" zsortkey 4' adds key Title
	 * with id 4. After the last one, each collected irpserv value 'key type fields' assigns
	 * fields, so '4 string 245/1' gives key 4 the fields 245/1.
	 */
	private void loadWebZSort(IniFile ini, String section) {
		int i;
		int j;
		String tmp, t;

		sort = new IniSort();
		sort.setSyntax(recordSyntax);
		sort.setMaxAutoSortRecords(ini.getIntValue(section, "AutoSortThreshold", 0));
		sort.setMaxSortRecords(ini.getIntValue(section, "MaxSortThreshold", 0));
		sort.setSortAttributesFlag(ini.getBooleanValue(serverName, "UseSortAttributesField", false));
		String name = null, sortkey = null;
		for (i = 0;; i++) {
			tmp = "sort_field"+i;
			String sortdata = ini.getValue(section, tmp);
			if (sortdata != null) {
				StringTokenizer s = new StringTokenizer(sortdata, "\"");
				sortkey = null;
				name = s.nextToken();
				s = new StringTokenizer(s.nextToken());
				while (s.hasMoreTokens()) {
					t = s.nextToken();
					if (t.equalsIgnoreCase("zsortkey")) {
						sortkey = s.nextToken();
					}
				}
				if (name != null && sortkey != null)
					sort.addKey(name, sortkey);
			} else if (i > 0) {
				String type = null, fields = null;
				// Reuses i; the break below ends the outer loop as well.
				for (i = 0; i < irpservSorts.size(); i++) {
					StringTokenizer s =
						new StringTokenizer((String)irpservSorts.elementAt(i));
					j = 0;
					sortkey = fields = type = null;
					while (s.hasMoreTokens()) {
						tmp = s.nextToken();
						switch (j) {
						case 0:
							sortkey = tmp;
							break;
						case 1:
							type = tmp;
							break;
						case 2:
							fields = tmp;
							break;
						}
						j++;
					}
					sort.setFields(sortkey, fields);
				}
				// With no key names, a MARC database falls back to the shared default sort and any
				// other database loses sorting; any key name turns sorting on.
				if (sort.getNames() == null) {
					if (recordSyntax != null && recordSyntax.equals("MARC")) {
						sort = defaultMarcSort;
						fCanDoSort = true;
					} else {
						fCanDoSort = false;
					}
				} else {
					fCanDoSort = true;
				}
				break;
			}
		}
	}

	/*package*/
	static String getPhysicalNames(IniDb owner) {
		// Builds a space-separated list of 'dbs/<name>.ini' for each included dbid, looking in
		// iniDbs first and then in newtonDbs. Ids with no match are left out, and an empty result
		// gives null.
		boolean foundIt = false;
		StringBuffer str = new StringBuffer(100);
		for (int i = 0; i < owner.includes.length; i++) {
			IniDb dbObj;
			Enumeration e;
			foundIt = false;
			for (e = iniDbs.keys(); e.hasMoreElements() && !foundIt;) {
				String dbKey = (String)e.nextElement();
				dbObj = (IniDb)iniDbs.get(dbKey);
				if (dbObj != null && dbObj.dbid == owner.includes[i]) {
					if (str.length() > 0)
						str.append(" ");
					str.append("dbs"+File.separator+dbObj.name+".ini");
					foundIt = true;
					break;
				}
			}
			if (!foundIt) {
				for (e = newtonDbs.keys(); e.hasMoreElements() && !foundIt;) {
					String dbKey = (String)e.nextElement();
					dbObj = (IniDb)newtonDbs.get(dbKey);
					if (dbObj != null && dbObj.dbid == owner.includes[i]) {
						if (str.length() > 0)
							str.append(" ");
						str.append("dbs"+File.separator+dbObj.name+".ini");
						// make life simpler for us later, fill some stuff in...
						foundIt = true;
						dbObj.recordSyntax = owner.recordSyntax;
						dbObj.fCanDoScan = owner.fCanDoScan;
						dbObj.fCanDoSort = owner.fCanDoSort;
						dbObj.zServer = owner.zServer;
						dbObj.sort = owner.sort;
						dbObj.attributes = owner.attributes;
						dbObj.indexMap = owner.indexMap;
						dbObj.marcformat = owner.marcformat;
						dbObj.briefmarcformat = owner.briefmarcformat;
						dbObj.textformat = owner.textformat;
						dbObj.brieftextformat = owner.brieftextformat;
						dbObj.briefberformat = owner.briefberformat;
						break;
					}
				}
			}
		}
		if (str.length() > 0)
			return str.toString();
		else
			return null;
	}

	/**
	 * Writes each server except 'zbase' to servers/<server name>.ini under rootpath, adding a
	 * trailing separator when it is missing. A file that cannot be opened is reported and skipped.
	 */
	static public void writeServerInis(String rootpath) {
		IniServer sObj;
		String filename, server;
		Enumeration e = servers.keys();
		PrintStream out;
		if (!rootpath.endsWith(File.separator))
			rootpath += File.separator;
		while (e.hasMoreElements()) {
			server = (String)e.nextElement();
			sObj = (IniServer)servers.get(server);
			if (sObj == null ||
					server.equalsIgnoreCase("zbase"))
				continue;
			filename = rootpath+"servers"+File.separator+sObj.serverName()+".ini";
			try {
				out = new PrintStream(new FileOutputStream(filename));
			} catch (Exception e1) {
				System.out.println("Couldn't open server file: "+filename);
				e1.printStackTrace();
				continue;
			}
			out.println(sObj.toIniString());
			out.close();
			System.out.println("Successfully wrote: "+filename);
		}
	}

	/**
	 * Writes each database's own file through doit and builds databases.ini: a group section, then
	 * [ZBaseDbs] with db<n> entries for single databases.
	 */
	static public void writeDbInis(String rootpath) {
		String filename;
		PrintStream out;
		StringBuffer allDbList = new StringBuffer();
		int i;

		if (!rootpath.endsWith(File.separator))
			rootpath += File.separator;

		// old style ini: create a base group.
		if (!newStyleIni) {
			// Old-style loading makes no group objects, so one fixed entry pointing at
			// BaseGroup.ini is written. New-style output writes an entry for each group database,
			// but only when a default group exists.
			allDbList.append("[GroupDatabaseDefinitions]\n");
			allDbList.append("group1 = dbs");
			allDbList.append(File.separator);
			allDbList.append("BaseGroup.ini\n");
		} else if (getDefaultDbGroup() != null) {
			// new style
			allDbList.append("[GroupDatabaseDefinitions]\n");
			doit(rootpath, "group", allDbList, true, true);
		}
		allDbList.append("\n[ZBaseDbs]\n");

		// now do single dbs.
		doit(rootpath, "db", allDbList, false, true);

		doit(rootpath, "db", allDbList, false, false);

		filename = rootpath+"databases.ini";
		try {
			out = new PrintStream(new FileOutputStream(filename));
			out.println(allDbList.toString());
			out.close();
		} catch (Exception e1) {
			System.out.println("Couldn't open db file: "+filename);
			e1.printStackTrace();
			return;
		}
		System.out.println("Successfully wrote: "+filename);
	}

	/**
	 * Writes every group database (doDbGroup true) or every single one (false) to dbs/<name>.ini.
	 * When writeToList is set it also appends "<label><n>= dbs/<name>.ini", numbered from 1 in
	 * Hashtable order rather than load order.
	 */
	private static void doit(String rootpath, String label, StringBuffer allDbList,
		boolean doDbGroup, boolean writeToList) {
		String filename, dbname;
		PrintStream out;
		int i = 1;
		Enumeration e = iniDbs.keys();
		while (e.hasMoreElements()) {
			dbname = (String)e.nextElement();
			IniDb dbObj = (IniDb)iniDbs.get(dbname);
			// Null entries are skipped, and so is any entry whose group flag differs from
			// doDbGroup, so one call writes either groups or single databases.
			if (dbObj == null)
				continue;
			else if ((doDbGroup && !dbObj.fDbGroup) ||
							(!doDbGroup && dbObj.fDbGroup))
				continue;
			filename = rootpath+"dbs"+File.separator+dbObj.name+".ini";
			try {
				out = new PrintStream(new FileOutputStream(filename));
			} catch (Exception e1) {
				System.out.println("Couldn't open db file: "+filename);
				e1.printStackTrace();
				continue;
			}
			out.println(dbObj.toIniString());
			out.close();
			System.out.println("Successfully wrote: "+filename);
			if (writeToList) {
				allDbList.append(label);
				allDbList.append(String.valueOf(i));
				allDbList.append("= dbs");
				allDbList.append(File.separator);
				allDbList.append(dbObj.name);
				allDbList.append(".ini\n");
				i++;
			}
		}
	}

	/**
	 * Group databases get only the default-group flag and server. Others get syntax, capabilities,
	 * type-specific keys and, unless logical, a [Formats] section. Index lists and, when sorting
	 * is on, sort keys always follow; a new-style ini's [sort] with its key sections, [Holdings]
	 * and [ExtendedServices*] follow as they stand.
	 */
	public String toIniString() {
		StringBuffer str = new StringBuffer();
		str.append("[database]\n");
		str.append(IniFile.makeString("dbName", name));
		str.append(IniFile.makeString("longName",longName));
		if (!fDbGroup) {
			str.append(IniFile.makeString("recordSyntax", recordSyntax));
			str.append(IniFile.makeBoolean("SupportsSort", fCanDoSort));
			str.append(IniFile.makeBoolean("SupportsScan", fCanDoScan));
			// ComponentPostings comes from the server, which must be an IniServer.
			if (zServer != null)
				str.append(IniFile.makeBoolean("ComponentPostings",
							((IniServer)zServer).fComponentPostings, false));
			str.append(IniFile.makeBoolean("FullText", fFullText));
			if (fFullText)
				str.append(IniFile.makeString("FullTextRecordSyntax", "TEXT"));
			else
				str.append(IniFile.makeString("#FullTextRecordSyntax", ""));
			str.append(IniFile.makeBoolean("HideInMenus", false));
			str.append(IniFile.makeString("#HoldingsDbName", ""));
			// Type 0 and ALTAVISTA add no type-specific keys.
			switch (type) {
			case NEWTONPHYSICAL:
				str.append(IniFile.makeString("ZBaseDbType",
					"ORG.fenrotra.db.DbNewton"));
				str.append(IniFile.makeString("hedr", hedr));
				str.append(IniFile.makeString("hdir", hdir));
				str.append(IniFile.makeString("post", post));
				str.append(IniFile.makeString("indx", indx));
				str.append(IniFile.makeString("pdir", pdir));
				// Keys that IniDb keeps no fields for are copied from the new-style ini when they
				// have values; without that ini nothing is added.
				str.append(iniValues("database", new String[] {"updateType", "pdbFile",
					"descFile", "journalfile", "updatefile", "recnumfile"}));
				break;
			case NEWTONLOGICAL:
				str.append(IniFile.makeString("ZBaseDbType",
					"ORG.fenrotra.db.DbMerge"));
				// Resolves includes to part file names; getPhysicalNames also fills in settings on
				// parts it finds only in newtonDbs.
				str.append(IniFile.makeString("parts", getPhysicalNames(this)));
				break;
			case REMOTEZ:
				str.append(IniFile.makeString("ZBaseDbType",
					"ORG.fenrotra.db.DbRemoteZ"));
				str.append(IniFile.makeString("RemoteZDbName", zName));
				str.append(IniFile.makeString("RemoteZRecordSyntax", remoteZRecordSyntax));
				str.append(IniFile.makeBoolean("RemoteAuthorizationRequired",
					fRemoteAuthoRequired, false));
				str.append(IniFile.makeString("ServerName", serverName));
				str.append(IniFile.makeString("ServerIniFile",
					"servers"+File.separator+serverName+".ini"));
				break;
			}

			if (type != NEWTONLOGICAL) {
			str.append("\n[Formats]\n");
			// first map the formats.
			int classId = 1;
			// Old-style output gives a non-BER syntax the fixed MARC format classes. Otherwise the
			// full and brief names go under #-prefixed keys, as do each format class and the five
			// Z39 format names.
			if (!newStyleIni) {
				if (recordSyntax != null && !recordSyntax.equals("BER")) {
					str.append(IniFile.makeString("full",
								 "ORG.fenrotra.fmts.obi.MarcCatalogFullFmt"));
					str.append(IniFile.makeString("brief",
								 "ORG.fenrotra.fmts.obi.MarcCatalogBriefFmt"));
					str.append(IniFile.makeString("bookmark",
								 "ORG.fenrotra.fmts.obi.MarcCatalogBookmarkFmt"));
					str.append(IniFile.makeString("bookmarkfull",
								 "ORG.fenrotra.fmts.obi.MarcCatalogBookmarkFullFmt"));
					str.append(IniFile.makeString("dump",
								 "ORG.fenrotra.fmts.obi.RecordDumper"));
					str.append(IniFile.makeString("multifull",
								 "ORG.fenrotra.fmts.obi.MarcCatalogMultiFullFmt"));
					str.append(IniFile.makeString("isoill",
								 "ORG.fenrotra.fmts.obi.MarcISOILLFmt"));
					classId = 3;
				} else {
					str.append(IniFile.makeString("#full", fullRecordFmt != null ?
									 fullRecordFmt : ""));
					str.append(IniFile.makeString("#brief", briefRecordFmt != null ?
									 briefRecordFmt : ""));
				}
				if (fmtClassTable != null) {
					for (int i = 0; i < fmtClassTable.size(); i++) {
						if (fmtClassTable.elementAt(i) == null)
							continue;
						str.append(IniFile.makeString("# <formatname> ",
								 (String)fmtClassTable.elementAt(i)));
						classId++;
					}
				}
				str.append(IniFile.makeString("#Z39FullMarc", marcformat));
				str.append(IniFile.makeString("#Z39BriefMarc", briefmarcformat));
				str.append(IniFile.makeString("#Z39FullText", textformat));
				str.append(IniFile.makeString("#Z39BriefText", brieftextformat));
				str.append(IniFile.makeString("#Z39BriefBer", briefberformat));
			} else {
				// New-style output pairs each kept format name with the name of the Format that Db
				// holds for it, and skips names that have none.
				String name;
				Format f;
				if (fmtClassTable != null) {
					for (int i = 0; i < fmtClassTable.size(); i++) {
						if (fmtClassTable.elementAt(i) == null)
							continue;
						name = (String)fmtClassTable.elementAt(i);
						// write these out as <name> = <format name>
						f = (Format)super.fmtClassTable.get(name);
						if (f != null)
							str.append(IniFile.makeString(name, f.name()));
						classId++;
					}
				}
				str.append(IniFile.makeString("Z39FullMarc", marcformat));
				str.append(IniFile.makeString("Z39BriefMarc", briefmarcformat));
				str.append(IniFile.makeString("Z39FullText", textformat));
				str.append(IniFile.makeString("Z39BriefText", brieftextformat));
				str.append(IniFile.makeString("Z39BriefBer", briefberformat));
			}
			str.append("\n");
			}
		} else {
			// A group writes only whether it is the default group, plus its server.
			if (name.equals((getDefaultDbGroup()).name()))
				str.append(IniFile.makeBoolean("DefaultDbGroupDefinition", true));
			else
				str.append(IniFile.makeBoolean("DefaultDbGroupDefinition", false));
			str.append(IniFile.makeString("ServerName", serverName));
			str.append(IniFile.makeString("ServerIniFile",
				"servers"+File.separator+serverName+".ini"));
		}

		// the index lists
		str.append("[IndexLists]\n");
		str.append("tabbar = Title, Author, Keywords\n");
		str.append("long   = all\n");
		str.append("browse = phrases, words\n");
		str.append("#limits =\n\n");
		// attributes is written when present; the index map alone is written only when there are
		// no attributes.
		if (attributes != null)
			str.append(attributes.toIniString());
		else if (indexMap != null)
			str.append(indexMap.toIniString());

		if (fCanDoSort && sort != null)
			str.append(sort.toIniString());
		// The values of key1, key2, ... in [sort] name further sections, which are copied in that
		// order up to the first missing key.
		if (dbIni != null) {
			str.append(iniSection("sort"));
			for (int i = 1; dbIni.getValue("sort", "key"+i) != null; i++)
				str.append(iniSection(dbIni.getValue("sort", "key"+i).trim()));
			str.append(iniSection("Holdings"));
			str.append(iniSection("ExtendedServices"));
			str.append(iniSection("ExtendedServicesDbUpdate"));
		}
		return str.toString();
	}

	/**
	 * A section of the new-style ini as it stands; empty when there is none.
	 */
	private String iniSection(String section) {
		// Callers check dbIni before calling; it is read here without a check.
		IniFileSection s = dbIni.getSection(section);
		return (s == null) ? "" : "\n["+section+"]\n"+iniValues(section, s.getKeys());
	}

	/**
	 * The keys of a section of the new-style ini that have a value, as "key = value" lines.
	 */
	private String iniValues(String section, String[] keys) {
		StringBuffer str = new StringBuffer();
		for (int i = 0; dbIni != null && i < keys.length; i++)
			if (dbIni.getValue(section, keys[i]) != null)
				str.append(IniFile.makeString(keys[i], dbIni.getValue(section, keys[i])));
		return str.toString();
	}

	/**
	 * A readable dump for console output rather than ini syntax; loadDbsIni and loadIrpservIni
	 * print it.
	 */
	public String toString() {
		StringBuffer outStr = new StringBuffer();

		outStr.append("DatabaseName             = "+name+"\n");
		outStr.append("LongName                 = "+longName+"\n");
		outStr.append("Remote Z3950 Server Name = "+serverName+"\n");
		outStr.append("Remote Z3950 DbName      = "+zName+"\n");
		outStr.append("DbIniFile Name           = "+dbIniFile+"\n");
		outStr.append("RecordSyntax             = "+recordSyntax+"\n");
		switch (type) {
		case NEWTONLOGICAL:
			outStr.append("ZBaseSearchClass         = ORG.fenrotra.db.DbMerge\n");
			break;
		case NEWTONPHYSICAL:
			outStr.append("ZBaseSearchClass         = ORG.fenrotra.db.DbNewton\n");
			break;
		case REMOTEZ:
			outStr.append("ZBaseSearchClass         = ORG.fenrotra.db.DbRemoteZ\n");
			break;
		case ALTAVISTA:
			outStr.append("ZBaseSearchClass       = ORG.fenrotra.db.DbAltaVista\n");
			break;
		}
		outStr.append("Hedr                 = '"+hedr+"'\n");
		outStr.append("Hdir                 = '"+hdir+"'\n");
		outStr.append("Post                 = '"+post+"'\n");
		outStr.append("Pdir                 = '"+pdir+"'\n");
		outStr.append("Indx                 = '"+indx+"'\n");
		// includes is listed comma-separated, and only for databases that have it.
		if (includes != null) {
			outStr.append("Includes             = ");
			for (int i = 0; i < includes.length; i++) {
				if (i > 0)
					outStr.append(",");
				outStr.append(includes[i]);
			}
			outStr.append("\n");
		}
		outStr.append("Supports Full Text   = "+fFullText+"\n");
		if (holdingsDbName != null)
			outStr.append("Holdings Db Name     = "+holdingsDbName+"\n");
		outStr.append("CanDoScan            = "+fCanDoScan+"\n");
		outStr.append("CanDoSort            = "+fCanDoSort+"\n");
		if (sort != null)
			outStr.append(sort);
		outStr.append("Formats:\n");
		outStr.append("full   = "+fullRecordFmt+"\n");
		outStr.append("brief  = "+briefRecordFmt+"\n");
		if (fmtClassTable != null) {
			for (int i = 0; i < fmtClassTable.size(); i++) {
				if (fmtClassTable.elementAt(i) != null)
					outStr.append("A FormatClass = "+
							(String)fmtClassTable.elementAt(i)+"\n");
			}
		}
		outStr.append("Z39 Marc             = "+marcformat+"\n");
		outStr.append("Z39 BriefMarc        = "+briefmarcformat+"\n");
		outStr.append("Z39 Text             = "+textformat+"\n");
		outStr.append("Z39 BriefText        = "+brieftextformat+"\n");
		outStr.append("Z39 BriefBer         = "+briefberformat+"\n");
		outStr.append("DbGroup Definition   = "+fDbGroup+"\n");
		if (indexMap != null) {
			outStr.append("Index specs\n");
			outStr.append(indexMap+"\n");
		}
		return outStr.toString();
	}
}
