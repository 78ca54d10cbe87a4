package ORG.fenrotra.pears.Bartlett;

import ORG.fenrotra.Newton.db.light.Header;
import ORG.fenrotra.RecordHandler.MalformedRecordException;
import ORG.fenrotra.RecordHandler.RecordHandler;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.db.TagPath;
import ORG.fenrotra.lock.LockClient;
import ORG.fenrotra.lock.LockResponse;
import ORG.fenrotra.pears.util.DBReporter;
import ORG.fenrotra.pears.util.MissingParameterException;
import ORG.fenrotra.pears.util.TransactionJournal;
import ORG.fenrotra.qparse.TermNormalizer;
import ORG.fenrotra.util.IniFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The database loader and indexer. It adds, replaces and deletes records and writes the database
 * in the Newton file format that Newton.db.light reads (see NewtonWriter), so what it builds is
 * what DbNewton searches.
 * <p>
 * A database is described by its description ini:
 * <pre>
 * [DB]
 * name = books
 * filename = site/dbs/books/books.hedr   the database file: the hedr file, which the "PDB"
 *                                        record handler reads
 * InputRecordType = USMARC               format of the records loaded (default BER)
 * recordIdTag = 1                        tag path of the field that identifies a record; a record
 *                                        whose id is already there replaces it
 * recordStatusTag = 0                    tag path of the field whose first character 'd' asks to
 *                                        delete the record with that id (the MARC leader status)
 * stopwords = "a an the"
 * [hdir] filename = ...                  also [post], [pdir], [indx]; by default the database
 *                                        file name with its "hedr" replaced (as HandleDB finds hdir)
 * [Indexes]
 * index1 = Title                         numbered indexes, each described in its own section:
 * [Title]
 * alternateId = 1                        the Newton index id (the alternateId of the map in the
 *                                        database ini that DbNewton reads)
 * structure = 2                          2 words, 1 phrase (the whole field)
 * fields = 245/1 245/2 246               tag paths (db.TagPath) of the text indexed
 * normalizer = ...                       the TermNormalizer (with its settings in this section)
 *                                        that makes terms of the text, as queries are normalised;
 *                                        by default ORG.fenrotra.qnorm.NewtonDbBaseTermNormalizer.
 *                                        A word index normalises each word of the text, a phrase
 *                                        index the whole text, with its spaces made single.
 * [Bartlett]
 * transactionJournalName = ...           journal of the updates not yet written (TransactionJournal)
 * badRecordMessageFile = ...             where bad records are reported (else the -b file, else out)
 * [LockServer] host, port, Key           lock server used with -fc / -f1c
 * [Partitions] Database1 = ...           a partitioned database: one description per partition;
 *                                        new records go to the last one
 * </pre>
 * Arguments (flag and value joined, e.g. -n500; -d also takes its value as the next argument):
 * the database name, -d description, -i input file, -c input format, -n number of records to
 * read, -s number to skip, -b log file, -f flags (c lock the database, 1 lock each record instead;
 * n is accepted). -w, -m and -t (the nips work area, their number and the threads of another
 * indexing engine) are accepted and not used: this loader builds every index in memory and
 * rewrites all five files on each run. Record numbers stay as they are: a deleted record leaves
 * an empty number, which a reorganisation (extract and reload) closes up.
 */
public class Bartlett
{
	private static final int ADD = 1, DELETE = 2;

	private String name, descFile, inputFile, format, logFile, flags = "";
	private int numToLoad = Integer.MAX_VALUE, numToSkip = 0;
	private IniFile ini;
	private Vector parts;
	private PrintStream out = System.out, badOut = null;
	private int numAdded, numReplaced, numDeleted, numBadRecs;
	private TransactionJournal journal;
	private LockClient lockClient;
	private String lockUser, lockKey;
	private Vector locked = new Vector();
	private boolean ok = false;

	private Bartlett() {
	}

	/**
	 * Runs the loader: reads the database, loads the input and writes the database again.
	 * The counters and the reporters can be read afterwards.
	 */
	public Bartlett(String[] args) throws Exception {
		for(int i = 0; i < args.length; i++) {
			String a = args[i];
			if(i == 0 && !a.startsWith("-")) {
				name = a;
				continue;
			}
			if(a.length() < 2 || a.charAt(0) != '-')
				continue;
			String v = a.substring(2);
			if(v.length() == 0 && a.charAt(1) == 'd' && i + 1 < args.length)
				v = args[++i];
			switch(a.charAt(1)) {
				case 'd': descFile = v; break;
				case 'i': inputFile = v; break;
				case 'c': format = v; break;
				case 'n': numToLoad = Integer.parseInt(v); break;
				case 's': numToSkip = Integer.parseInt(v); break;
				case 'b': logFile = v; break;
				case 'f': flags = v; break;
				default: break;		// -w -m -t
			}
		}
		if(descFile == null)
			throw new MissingParameterException("no description file given (-d)");
		ini = new IniFile(descFile);
		if(name == null)
			name = ini.getValue("DB", "name", "db");
		if(format == null)
			format = ini.getValue("DB", "InputRecordType", "BER");
		parts = describe(ini, name, null);
		setUp();
		if(flags.indexOf('c') != -1 && lockClient != null && flags.indexOf('1') == -1)
			lock(lockKey);
		try {
			for(int i = 0; i < parts.size(); i++)
				((Part)parts.elementAt(i)).load();
			long mark = (journal != null) ? journal.mark() : 0;
			if(inputFile != null && numToLoad > 0)
				loadInput();
			writeAll();
			if(journal != null)
				journal.truncate(mark);
			ok = true;
		}
		finally {
			unlockAll();
		}
		EndReport();
	}

	/**
	 * A loader for the database whose file is pdb (one partition when the description is
	 * partitioned), with its records read; records are then added or deleted one call at a time.
	 */
	public static Bartlett newBartlett(String pdb, IniFile ini) throws Exception {
		Bartlett b = new Bartlett();
		b.ini = ini;
		b.descFile = ini.fileName;
		b.name = ini.getValue("DB", "name", new File(pdb).getName());
		b.parts = describe(ini, b.name, pdb);
		b.setUp();
		for(int i = 0; i < b.parts.size(); i++)
			((Part)b.parts.elementAt(i)).load();
		b.ok = true;
		return b;
	}

	private void setUp() throws IOException {
		String j = ini.getValue("Bartlett", "transactionJournalName");
		if(j != null)
			journal = new TransactionJournal(j);
		String bad = ini.getValue("Bartlett", "badRecordMessageFile", logFile);
		if(bad != null)
			badOut = new PrintStream(new FileOutputStream(bad, true), true);
		String host = ini.getValue("LockServer", "host");
		int port = ini.getIntValue("LockServer", "port", -1);
		if(flags.indexOf('c') != -1 && host != null && port > 0) {
			lockClient = new LockClient(host, port);
			lockUser = "Bartlett: " + System.currentTimeMillis();
			lockKey = ini.getValue("LockServer", "Key", name);
		}
	}

	// ------------------------------------------------------------------ what callers use

	public boolean OK() { return ok; }
	public int getNumAdded() { return numAdded; }
	public int getNumReplaced() { return numReplaced; }
	public int getNumDeleted() { return numDeleted; }
	public int getNumBadRecs() { return numBadRecs; }

	/** One reporter per database (per partition), as last written. */
	public DBReporter[] getDBReporters() {
		DBReporter[] r = new DBReporter[parts == null ? 0 : parts.size()];
		for(int i = 0; i < r.length; i++)
			r[i] = ((Part)parts.elementAt(i)).reporter;
		return r;
	}

	/** Sends the loader's messages to the file (appended). */
	public void setOut(String file) throws IOException {
		PrintStream p = new PrintStream(new FileOutputStream(file, true), true);
		if(out != System.out)
			out.close();
		out = p;
	}

	/** Accepted; indexing is done in one thread. */
	public void setNumBoscThreads(int n) {
	}

	/** Adds the record, or replaces the one with its id, and writes the database. */
	public void AddJustOneRecord(DataDir rec) throws IOException {
		Vector v = new Vector(1);
		v.addElement(rec);
		update(v, ADD);
	}

	/** Deletes the record with the id of rec and writes the database. */
	public void DeleteJustOneRecord(DataDir rec) throws IOException {
		Vector v = new Vector(1);
		v.addElement(rec);
		update(v, DELETE);
	}

	/** Adds or replaces every DataDir in recs and writes the database (also when recs is empty). */
	public void addRecords(Vector recs) throws IOException {
		update(recs, ADD);
	}

	private void update(Vector recs, int action) throws IOException {
		long mark = (journal != null) ? journal.mark() : 0;
		try {
			for(int i = 0; i < recs.size(); i++)
				apply((DataDir)recs.elementAt(i), action);
			writeAll();
			if(journal != null)
				journal.truncate(mark);
		}
		finally {
			unlockAll();
		}
	}

	public void EndReport() {
		out.println(name + ": " + numAdded + " added, " + numReplaced + " replaced, " + numDeleted
			+ " deleted, " + numBadRecs + " bad records");
		DBReporter[] r = getDBReporters();
		for(int i = 0; i < r.length; i++)
			if(r[i] != null)
				out.println("  " + ((Part)parts.elementAt(i)).name + ": " + r[i]);
		out.flush();
	}

	public void resetStats() {
		numAdded = numReplaced = numDeleted = numBadRecs = 0;
	}

	/** Lets go of the records held. */
	public void free() {
		unlockAll();
		if(parts != null)
			for(int i = 0; i < parts.size(); i++)
				((Part)parts.elementAt(i)).records = new Vector();
	}

	public void close() {
		free();
		if(badOut != null)
			badOut.close();
		badOut = null;
		if(out != System.out)
			out.close();
		out = System.out;
	}

	// ------------------------------------------------------------------ loading

	private void loadInput() throws Exception {
		RecordHandler rh = RecordHandler.getHandler(format);
		rh.Input(inputFile, ini);
		for(int i = 0; i < numToSkip; i++) {
			try {
				if(rh.loadRecord() == null)
					return;
			}
			catch(MalformedRecordException e) {
			}
		}
		int failures = 0;
		for(int n = 1; n <= numToLoad; n++) {
			try {
				byte[] raw = rh.loadRecord();
				if(raw == null)
					break;
				DataDir dir = rh.toDataDir(raw);
				Part p = (Part)parts.elementAt(0);
				String status = p.text(dir, p.statusPath);
				apply(dir, (status != null && status.startsWith("d")) ? DELETE : ADD);
				failures = 0;
			}
			catch(MalformedRecordException e) {
				bad(n + numToSkip, e.getMessage());
				// a handler that cannot get past a bad spot would go on for ever
				if(++failures > 100)
					break;
			}
		}
	}

	/**
	 * Journals the change, then adds, replaces or deletes in memory: a record whose id is in some
	 * partition changes there, a new one goes to the last partition.
	 */
	private void apply(DataDir dir, int action) throws IOException {
		byte[] rec = new BerString(dir).record();
		Part target = (Part)parts.lastElement();
		Integer recno = null;
		String id = null;
		for(int i = 0; i < parts.size() && recno == null; i++) {
			Part p = (Part)parts.elementAt(i);
			id = p.text(dir, p.idPath);
			if(id != null && (recno = (Integer)p.ids.get(id)) != null)
				target = p;
		}
		if(id != null && flags.indexOf('1') != -1)
			lock(lockKey + "/" + id);
		if(journal != null)
			journal.append(action, descFile, target.pdb, dir);
		if(action == DELETE) {
			if(recno == null) {
				bad(0, "no record " + id + " to delete");
				return;
			}
			target.records.setElementAt(null, recno.intValue() - 1);
			target.ids.remove(id);
			numDeleted++;
		}
		else if(recno != null) {
			target.records.setElementAt(rec, recno.intValue() - 1);
			numReplaced++;
		}
		else {
			target.records.addElement(rec);
			if(id != null)
				target.ids.put(id, Integer.valueOf(target.records.size()));
			numAdded++;
		}
	}

	private void bad(int recno, String why) {
		numBadRecs++;
		PrintStream p = (badOut != null) ? badOut : out;
		p.println(name + ": bad record" + (recno > 0 ? " " + recno : "") + ": " + why);
	}

	private void writeAll() throws IOException {
		for(int i = 0; i < parts.size(); i++)
			((Part)parts.elementAt(i)).write();
	}

	// ------------------------------------------------------------------ locking

	/**
	 * Status 0 is the lock; 2 (no lock server answering) goes on without one; a refusal is tried
	 * again once a second for 30 seconds.
	 */
	private void lock(String key) throws IOException {
		if(lockClient == null)
			return;
		LockResponse r = lockClient.lock(lockUser, key, "database update in progress");
		for(int i = 0; r.status == 1 && i < 30; i++) {
			try {
				Thread.sleep(1000);
			}
			catch(InterruptedException e) {
			}
			r = lockClient.lock(lockUser, key, "database update in progress");
		}
		if(r.status == 1)
			throw new IOException("cannot lock " + key);
		if(r.status == 0)
			locked.addElement(key);
	}

	private void unlockAll() {
		for(int i = 0; i < locked.size(); i++)
			lockClient.unlock(lockUser, (String)locked.elementAt(i));
		locked.removeAllElements();
	}

	// ------------------------------------------------------------------ the databases

	/**
	 * The files of each database (partition) the description holds, as {name, hedr, hdir, post,
	 * pdir, indx}; used by the validator.
	 */
	public static String[][] databaseFiles(IniFile desc, String name) throws IOException {
		Vector v = describe(desc, name, null);
		String[][] f = new String[v.size()][];
		for(int i = 0; i < f.length; i++) {
			Part p = (Part)v.elementAt(i);
			f[i] = new String[] { p.name, p.files[0], p.files[1], p.files[2], p.files[3], p.files[4] };
		}
		return f;
	}

	/** The databases of a description: itself, or each of its [Partitions] (only pdb's if given). */
	private static Vector describe(IniFile ini, String name, String pdb) throws IOException {
		Vector v = new Vector();
		if(ini.getSection("Partitions") == null) {
			v.addElement(new Part(ini, name, pdb));
			return v;
		}
		String f;
		for(int i = 1; (f = ini.getValue("Partitions", "Database" + i)) != null; i++) {
			IniFile p = new IniFile(f);
			Part part = new Part(p, p.getValue("DB", "name", "partition_" + i), null);
			if(pdb == null || new File(part.pdb).getCanonicalPath().equals(new File(pdb).getCanonicalPath()))
				v.addElement(part);
		}
		if(v.isEmpty())
			throw new IOException("no partition of " + ini.fileName + (pdb != null ? " has the file " + pdb : ""));
		return v;
	}

	/** One index of a database, as its description gives it. */
	private static final class IndexDef
	{
		int id;
		boolean phrase;
		TagPath[][] paths;
		TermNormalizer norm;

		/** The terms of the text. */
		Vector terms(String text) {
			Vector v = new Vector();
			StringTokenizer st = new StringTokenizer(text);
			if(phrase && st.hasMoreTokens())
				st = new StringTokenizer(text, "\0");
			while(st.hasMoreTokens()) {
				String[] t = norm.filterit(st.nextToken());
				for(int i = 0; t != null && i < t.length; i++) {
					String term = String.join(" ", t[i].trim().split("\\s+"));
					if(term.length() > 0)
						v.addElement(term);
				}
			}
			return v;
		}
	}

	/** One database (or partition): its description, files and records. */
	private static final class Part
	{
		private static final String[] KINDS = { "hedr", "hdir", "post", "pdir", "indx" };
		String name, pdb;
		String[] files = new String[5];
		/** Record n is element n-1, its BER bytes; null when deleted. */
		Vector records = new Vector();
		Hashtable ids = new Hashtable();
		IndexDef[] indexes;
		TagPath[] idPath, statusPath;
		String[] stopwords;
		DBReporter reporter;

		Part(IniFile ini, String name, String pdb) throws IOException {
			this.name = name;
			if(pdb == null)
				pdb = ini.getValue("DB", "filename",
					new File(new File(ini.fileName).getParentFile(), name + ".pdb").getPath());
			this.pdb = pdb;
			files[0] = pdb;
			int h = pdb.lastIndexOf("hedr");
			for(int i = 1; i < 5; i++)
				files[i] = ini.getValue(KINDS[i], "filename", (h >= 0)
					? pdb.substring(0, h) + KINDS[i] + pdb.substring(h + 4) : pdb + "." + KINDS[i]);
			idPath = TagPath.getTagPath(ini.getValue("DB", "recordIdTag"));
			statusPath = TagPath.getTagPath(ini.getValue("DB", "recordStatusTag"));
			String s = ini.getValue("DB", "stopwords", "").replace('"', ' ').trim();
			stopwords = (s.length() == 0) ? new String[0] : s.split("\\s+");
			Vector v = new Vector();
			for(int i = 1; (s = ini.getValue("Indexes", "index" + i)) != null; i++) {
				IndexDef d = new IndexDef();
				d.id = ini.getIntValue(s, "alternateId", i);
				d.phrase = ini.getIntValue(s, "structure", 2) == 1;
				try {
					d.norm = (TermNormalizer)Class.forName(ini.getValue(s, "normalizer",
						"ORG.fenrotra.qnorm.NewtonDbBaseTermNormalizer")).getDeclaredConstructor().newInstance();
				}
				catch(Exception e) {
					throw new IOException("[" + s + "] normalizer: " + e);
				}
				d.norm.initNormalizer(ini, s, null);
				StringTokenizer st = new StringTokenizer(ini.getValue(s, "fields", ""));
				d.paths = new TagPath[st.countTokens()][];
				for(int j = 0; j < d.paths.length; j++) {
					String t = st.nextToken();
					if((d.paths[j] = TagPath.getTagPath(t)) == null)
						throw new IOException("[" + s + "] fields: " + t + " is no tag path");
				}
				v.addElement(d);
			}
			indexes = new IndexDef[v.size()];
			v.copyInto(indexes);
		}

		/** Reads the records of the database files, when there are any. */
		void load() throws IOException {
			records = new Vector();
			ids = new Hashtable();
			if(!new File(files[0]).exists())
				return;
			Header h = new Header(files[0], files[1], null);
			try {
				int n = h.largest();
				for(int i = 1; i <= n; i++) {
					BerString b = h.get_record(i);
					records.addElement((b == null) ? null : b.record());
					String id = (b == null) ? null : text(new DataDir(b), idPath);
					if(id != null)
						ids.put(id, Integer.valueOf(i));
				}
			}
			finally {
				h.close();
			}
		}

		/** Indexes every record and writes the five files. */
		void write() throws IOException {
			Hashtable terms = new Hashtable();
			byte[][] recs = new byte[records.size()][];
			records.copyInto(recs);
			for(int n = 1; n <= recs.length; n++) {
				if(recs[n - 1] == null)
					continue;
				DataDir dir = new DataDir(new BerString(recs[n - 1]));
				for(int x = 0; x < indexes.length; x++) {
					int pos = 0;
					for(int p = 0; p < indexes[x].paths.length; p++) {
						Vector nodes = find(dir, indexes[x].paths[p]);
						for(int k = 0; k < nodes.size(); k++) {
							Vector words = indexes[x].terms(nodeText((DataDir)nodes.elementAt(k)));
							int fldid = indexes[x].paths[p][0].tag;
							for(int w = 0; w < words.size(); w++)
								term(terms, (String)words.elementAt(w), indexes[x].id).add(n, fldid, ++pos & 0xffff);
						}
					}
				}
			}
			NewtonWriter.Term[] t = new NewtonWriter.Term[terms.size()];
			terms.values().toArray(t);
			int[] ids = new int[indexes.length];
			for(int i = 0; i < ids.length; i++)
				ids[i] = indexes[i].id;
			reporter = new NewtonWriter().write(files[0], files[1], files[2], files[3], files[4],
				recs, t, ids, stopwords);
		}

		private static NewtonWriter.Term term(Hashtable terms, String word, int id) {
			byte[] b = word.getBytes();
			if(b.length > 200)
				b = Arrays.copyOf(b, 200);
			String key = id + ":" + new String(b);
			NewtonWriter.Term t = (NewtonWriter.Term)terms.get(key);
			if(t == null)
				terms.put(key, t = new NewtonWriter.Term(b, id));
			return t;
		}

		/** The text of the first node the path reaches, trimmed; null when none. */
		String text(DataDir dir, TagPath[] path) {
			if(path == null)
				return null;
			Vector v = find(dir, path);
			return v.isEmpty() ? null : nodeText((DataDir)v.firstElement()).trim();
		}

		/** Every node the path reaches, each step matching the tag of a child (any class). */
		static Vector find(DataDir dir, TagPath[] path) {
			Vector v = new Vector();
			v.addElement(dir);
			for(int s = 0; s < path.length; s++) {
				Vector next = new Vector();
				for(int i = 0; i < v.size(); i++)
					for(DataDir d = ((DataDir)v.elementAt(i)).child(); d != null; d = d.next())
						if(d.fldid() == path[s].tag)
							next.addElement(d);
				v = next;
			}
			return v;
		}

		/**
		 * A primitive node's text; a constructed node's children's texts, space-separated, but
		 * for children with tag 0 (in a MARC field, its indicators).
		 */
		static String nodeText(DataDir d) {
			if(d.form() == 0)
				return d.getString() == null ? "" : d.getString();
			StringBuffer sb = new StringBuffer();
			for(DataDir c = d.child(); c != null; c = c.next())
				if(c.fldid() != 0)
					sb.append(nodeText(c)).append(' ');
			return sb.toString();
		}
	}
}
