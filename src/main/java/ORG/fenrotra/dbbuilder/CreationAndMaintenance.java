/*
 * Runs maintenance jobs for a registered database: reloading it through Bartlett, validating it,
 * reorganizing it, deleting it, and showing or removing its log files. updateDatabase is the core
 * step. It turns its parameters into Bartlett flag strings and asks the running zbase servers to
 * enter update mode. It sends System.out and System.err into the database log while Bartlett runs,
 * then restores both streams and builds a report. databaseReorganization and convertNewtonToPears
 * both finish by calling updateDatabase. The inherited pearsObj field holds the Bartlett instance
 * during an update and is cleared afterwards, and the process-wide standard streams are swapped
 * and must be restored on every path.
 */
package ORG.fenrotra.dbbuilder;

import ORG.fenrotra.RecordHandler.UnrecognizedRecordHandlerException;
import ORG.fenrotra.opserve.tty.OpsClient;
import ORG.fenrotra.pears.Bartlett.Bartlett;
import ORG.fenrotra.pears.util.DBReporter;
import ORG.fenrotra.pears.util.MissingParameterException;
import ORG.fenrotra.pears.util.validate;
import ORG.fenrotra.util.IllegalParameterException;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.util.IniFileSection;
import ORG.fenrotra.util.IniMissingValueException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * The constants below form two separate groups: log-file actions for logFiles and locking types
 * for updateDatabase. The values 1 and 2 appear in both groups, so a constant from one group must
 * not be passed where the other is expected.
 */
public class CreationAndMaintenance 
	extends PearsMenuCommand
{
	
	/** delete log files */
	public final static int DELETE_LOG_FILES = 1;
	/** view log files */
	public final static int VIEW_LOG_FILES   = 2;
	/** print log files */
	public final static int PRINT_LOG_FILES  = 4;
	/** exit ssdot */
    public final static int EXIT_SSDOT       = 8;
    
    /** lock the db rather than records when updating */
    public final static int LOCK_DATABASE = 1;
    /** lock the records--not the db */
    public final static int LOCK_RECORD = 2;
	
	public CreationAndMaintenance () {
		super();
	}
	
	/**
	 * Passes the language and country to PearsMenuCommand; databaseReorganization and
	 * deleteDatabase read them back with getLanguage and getCountry to build helpers with the same
	 * pair.
	 */
	public CreationAndMaintenance (String language, String country) {
		super(language, country);
	}
	
	public CreationAndMaintenance (Locale locale) {
		super(locale);
	}
	

	/**
	 * updates the database and writes to the registered database's log file
	 * @param rd the registered database
	 * @param inputFileName the input file name (record extractor output file
	 *        or update file)
	 * @param lockingType see above
	 * @param numberOfRecords maximum number of records to update.
	 * @param skipRecords number of records to skip
	 * @param inputFormat explicit format to bartlett ("DB" or "MARC" or "BER"
	 *        or "XML"). This is handled as a literal "-c" parameter. This value
	 *        is null by default, since normally 'handlers.ini' determines the 
	 *        input format
	 * @return the contents of the report
	 * @throws IOException if anything goes wrong
	 * @see LOCK_DATABASE
	 * @see LOCK_RECORD
	 */	
	public String updateDatabase(RegisteredDatabase rd, 
			String inputFileName, 
			int lockingType, 
			int numberOfRecords, 
			int skipRecords,
			String inputFormat
	) throws IOException, FileNotFoundException, MissingParameterException, 
		IllegalParameterException, UnrecognizedRecordHandlerException 
	{
		String s = null;
		// Both streams are saved before any redirection so that every exit path below can put them
		// back.
		PrintStream oldStdOut = System.out;
		PrintStream oldStdErr = System.err;
		FileOutputStream fos = null;

		// Each key is a flag and each value is appended to it without a space when the array is
		// built, so "-n" with 500 becomes "-n500"; the flags come out in Hashtable enumeration
		// order, not insertion order.
		Hashtable args = new Hashtable(10);
		if (inputFormat != null) args.put("-c", inputFormat);
		// Each call gets its own working directory under the temp directory, named by the current
		// milliseconds; its "nips" path is passed with -w.
		File nipsDir = new File(System.getProperty("java.io.tmpdir"));
		nipsDir = new File(nipsDir, Long.toString(System.currentTimeMillis()));
		nipsDir.mkdirs();
		args.put("-w", new File(nipsDir, "nips").getAbsolutePath());
		args.put("-m", getLocalizedString("max.nips"));
		if(!rd.isPartitioned()) args.put("-t", getLocalizedString("num.cpus"));
		args.put("-d", rd.getDescFile());
		args.put("-i", new File(inputFileName).getCanonicalPath());
		// Integer.MAX_VALUE means no record limit, so -n is left out; likewise a skip count of 0
		// leaves out -s.
		if (numberOfRecords != Integer.MAX_VALUE)
		    args.put("-n", Integer.toString(numberOfRecords));
		if (skipRecords != 0)
		    args.put("-s", Integer.toString(skipRecords));
		args.put("-b", new File(rd.getLogDirectory(), getLocalizedString("dbs.log.file")).getAbsolutePath());

		// Locking flags are sent only for a non-partitioned database; any lockingType other than
		// LOCK_RECORD, including LOCK_DATABASE, gives "cn".
		if(!rd.isPartitioned()) {
			// record locking passes "1cn" to bartlett, database locking "cn"
			if (lockingType == LOCK_RECORD)
				args.put("-f", "1cn");
			else
				args.put("-f", "cn");
		}
		String[] argsArray = (String[]) null;
		// Slot 0 holds the dbbuilder name ahead of the flags, so the array is one longer than the
		// table.
		argsArray    = new String[args.size()+1];
		argsArray[0] = rd.getDbbuilderName();
		
		Enumeration enumer = args.keys();
		int count = 1;
		for (int i = 0; i < args.size(); i++) {
		    String temp = (String) enumer.nextElement();
		    argsArray[count++] = temp + args.get(temp);
		}
		
		// Set here as well as after redirection so that the elapsed time in the finally block is
		// still computed if anything fails before then.
		long completionTime = System.currentTimeMillis();
		int recNum = 0;
		try {
			// Update mode is requested before any check, so the finally block always sets "normal"
			// again, even when the description file is missing.
			setZbaseMode(rd, "update");
			
			if(!new File(rd.getDescFile()).exists()) throw 
				new FileNotFoundException(resolver.resolve(
					"exception.descNotFound", 
					new Object[] {rd.getDbbuilderName(), rd.getDescFile() }));

			// A lock server is set for every partition description, or for the single description
			// file; a FileNotFoundException keeps its text, while any other failure is replaced by
			// a generic localized message.
			try {
				if(rd.isPartitioned()) {
					IniFile[] inis = rd.getPartitionDescriptions();
					for(int i=0; i < inis.length; i++) {
						setLockServer(inis[i].fileName, rd);
					}
				} else {
					setLockServer(rd.getDescFile(), rd);
				}
			} catch(FileNotFoundException fnfe) {
				throw new IOException(fnfe.toString());
			} catch(Exception e) {
				throw new IOException(getLocalizedString("exception.lockFailed"));
			}
			IniFile iniFile = new IniFile(rd.getDescFile());
			// The log is opened in append mode; it is the same file Bartlett receives through -b.
			fos = new FileOutputStream(
				rd.getLogDirectory() + File.separator + getLocalizedString("dbs.log.file"), 
				true
			);
			BufferedOutputStream bos = new BufferedOutputStream(fos, 1024);
			// From here until the finally block, everything Bartlett prints to either stream goes
			// into the log through a 1024-byte buffer without autoflush, which is why both streams
			// are flushed before being restored.
			System.setOut(new PrintStream(bos, false));
			System.setErr(System.out);
   			completionTime = System.currentTimeMillis();
			rd.logDatabaseEvent(getLocalizedString("dbs.log.file"), 
				"\t" + getLocalizedString("dbs.create.started"));
			try {
				// Bartlett is built from the argument array, and its reporters are read once it
				// returns.
				pearsObj = new Bartlett(argsArray);
			} catch(Exception re) {
				System.out.flush();
				System.err.flush();
				System.setOut(oldStdOut);
				System.setErr(oldStdErr);
				try {
				if(pearsObj != null) pearsObj.close();
				} catch(Exception e) {}
				StringWriter sw = new StringWriter();
				try {
					PrintWriter pw  = new PrintWriter(sw);
					re.printStackTrace(pw);
				} catch(Exception e) {}
				try { rd.logDatabaseEvent(getLocalizedString("dbs.log.file"), sw.toString());
				} catch(IOException e) {}
				File file = new File(rd.getLogDirectory());
					file = new File(file, getLocalizedString("dbs.log.file"));
				throw new IOException(resolver.resolve("exception.update", new Object[] { file.getCanonicalPath() }));
			} finally {
				try {
					System.out.flush();
					System.err.flush();
				} catch(Exception e) {}
				System.setOut(oldStdOut);
				System.setErr(oldStdErr);
			}
			DBReporter[] reporters         = pearsObj.getDBReporters();
			// The report is named after the dbbuilder; its file is the database file, or the
			// localized "partitioned" label when the data lives in partitions.
			PartitionedCreation.PartitionedDBReporter pr = new PartitionedCreation.PartitionedDBReporter();
				pr.setName(rd.getDbbuilderName());
				if(!rd.isPartitioned()) {
					pr.setFile(rd.getDatabaseFile());
				} else {
					pr.setFile(getLocalizedString("partitioned"));
				}
			// A null reporter array returns this literal text without logging a report; the outer
			// finally still closes Bartlett and restores normal mode.
			if (reporters == null) return "DBReporter is null.";
			for(int i=0; i < reporters.length; i++) pr.add(reporters[i], pearsObj);
			s = pr.generateUpdateReport("bartlett.report","bartlett.report.continue");
			try {
				rd.logDatabaseEvent(getLocalizedString("dbs.log.file"), s);
			} catch (Exception e2) {
				System.out.println(e2.toString());
			}
			return s;
		} finally {
			if(pearsObj != null) {
				try { pearsObj.close(); } catch(Exception e) {}
				pearsObj = null;
			}
			if(fos != null) {
				try { fos.close(); } catch(IOException e) {}
			}
			try {
				setZbaseMode(rd, "normal");
			} catch(IOException iox) {
				logEvent(iox, "exception.unknown");
			}
		    // completionTime becomes elapsed milliseconds; for example 2500 ms is logged as 2.5
		    // seconds.
		    completionTime = System.currentTimeMillis() - completionTime;
		    double time = ((double)completionTime/1000);
			rd.logDatabaseEvent(getLocalizedString("dbs.log.file"), 
					"\t" + getLocalizedString("dbs.created") + " "+ 
					getLocalizedString("completion.time") + 
					" " + resolver.resolve(time));
		}
	}
	
	private void setZbaseMode(RegisteredDatabase rd, String mode) 
		throws IOException
	{
		// A missing zbase file is logged and the method returns quietly, so the update goes ahead
		// without a mode change.
		if(!new File(rd.getZbaseFile()).exists()) {
			rd.logDatabaseEvent(getLocalizedString("dbs.log.file"),
				getLocalizedString("exception.fileNotFound") + rd.getZbaseFile());
			rd.logDatabaseEvent(getLocalizedString("dbs.log.file"), 
				resolver.resolve("creation.update.notRunning", new Object[] { 
						"zbase" 
				}));
			return;
		}
		rd.logDatabaseEvent(getLocalizedString("dbs.log.file"), 
			resolver.resolve("creation.update.setModeStart", new Object[] {
				mode
			}));
		
		// When neither server type has an entry in the ops directory, both are logged as not
		// running and nothing is sent.
		if(!(isRunning("zbase") || isRunning("zbaserb"))) {
			rd.logDatabaseEvent(getLocalizedString("dbs.log.file"), 
				resolver.resolve("creation.update.notRunning", new Object[] {
						"zbase"
					}));
			rd.logDatabaseEvent(getLocalizedString("dbs.log.file"), 
				resolver.resolve("creation.update.notRunning", new Object[] {
						"zbaserb"
					}));
			return;
		}	
		
		OpsClient opsClient = null;
		// The placeholders take the server type, the mode and the database name; with zbase,
		// update and mydb the command reads "update -t zbase updatemode mydb".
		String updateMessage = "update -t {0} {1}mode {2}";
		
		if(!new File(rd.getZbaseFile()).exists()) {
			rd.logDatabaseEvent(getLocalizedString("dbs.log.file"),
				getLocalizedString("exception.noZbaseName"));
			return;
		}
		IniFile iniFile = new IniFile(rd.getZbaseFile());
		// The database name comes from the [database] section of the zbase file; if it is missing
		// or empty, the method logs the problem and returns.
		String dbname = iniFile.getStringValue("database", "dbName", null);
		if(dbname == null || dbname.length() == 0) {
				rd.logDatabaseEvent(getLocalizedString("dbs.log.file"),
					getLocalizedString("exception.noZbaseName"));
				return;
		} 
		// The ops client is configured from ini/SSAdmin.ini under webz.root.
		opsClient = OpsClient.get(
			getLocalizedString("webz.root") +
			File.separator + "ini" + File.separator + "SSAdmin.ini"
		);
		
		// Each server type is checked on its own, so the command goes to every running one, and a
		// stopped one is only logged.
		if(isRunning("zbase")) {
			opsClient.execCmd(
				resolver.resolve(updateMessage, 
					new Object[] {
						"zbase", mode, dbname
					}
				)
			);
			rd.logDatabaseEvent(getLocalizedString("dbs.log.file"), 
				resolver.resolve("creation.update.modeSet", new Object[] {
					"zbase",
					mode
				}));
		} else {
			rd.logDatabaseEvent(getLocalizedString("dbs.log.file"), 
				resolver.resolve("creation.update.notRunning", new Object[] {
					"zbase"
				}));
		}
		if(isRunning("zbaserb")) {
			opsClient.execCmd(
				resolver.resolve(updateMessage, 
					new Object[] {
						"zbaserb", mode, dbname
					}
				)
			);
			rd.logDatabaseEvent(getLocalizedString("dbs.log.file"), 
				resolver.resolve("creation.update.modeSet", new Object[] {
					"zbaserb",
					mode
				}));
		} else {
			rd.logDatabaseEvent(getLocalizedString("dbs.log.file"), 
				resolver.resolve("creation.update.notRunning", new Object[] {
					"zbaserb"
				}));
		}
	}
	
	/**
	 * Matches by name prefix in the ops directory under webz.root. A file starting with "zbaserb"
	 * is not counted when asking for "zbase".
	 */
	private boolean isRunning(String type) 
		throws IOException
	{
		File opsDir = new File(getLocalizedString("webz.root"));
		opsDir  = new File(opsDir.getCanonicalPath() + 
			File.separator + "ops" );
		// A missing ops directory is logged as an event and counts as not running.
		if(!opsDir.exists()) {
			logEvent(new FileNotFoundException(
				getLocalizedString("exception.fileNotFound") + 
				" " + opsDir.getAbsolutePath()),
				"exception.unknown");
			return false;
		}
		File[] loadFiles = opsDir.listFiles();
		// listFiles returns null when the directory cannot be read, which is also treated as not
		// running.
		if(loadFiles == null) return false;
		for(int i=0; i < loadFiles.length; i++) {
			// For type "zbase", a file named "zbaserb.pid" passes the first test but fails the
			// second, so it is skipped; for type "zbaserb" the same file matches.
			if(loadFiles[i].getName().startsWith(type) &&
				(type.equals("zbaserb") || !loadFiles[i].getName().startsWith("zbaserb"))) return true;
		}
		return false;
	}

	/** validate a database, storing the report in the registered DB's log file
	 * @param rd the registered database
	 * @return the validation report (also saved in the db log file)
	 */
	public String validateDatabase(RegisteredDatabase rd) throws IOException 
	{
		// Timing starts before the log is opened, so the reported time includes setup and the
		// whole validation run.
		long time = System.currentTimeMillis();
		FileOutputStream fos       = null;
		PrintStream oldStdOut      = null;
		PrintStream oldStdErr      = null;

		try {
			// The description path is appended directly to "-ini" with no space, in the same style
			// updateDatabase uses for its flags.
			String[] argsArray = new String[] {
				rd.getDbbuilderName(),
				"-ini" + rd.getDescFile(),
				"-all"
			};
			fos = new FileOutputStream(
				rd.getLogDirectory() + File.separator + getLocalizedString("dbs.log.file"), 
				true
			);
			BufferedOutputStream bos = new BufferedOutputStream(fos, 1024);
			// The streams are saved only after the log opens; if opening fails these stay null and
			// the finally block leaves the console streams alone.
			oldStdOut = System.out;
			oldStdErr = System.err;
			System.setOut(new PrintStream(bos, false));
			System.setErr(System.out);
			validate validDb = null;
			try {
				validDb  = new validate(argsArray);
				validDb.run();
			} catch(RuntimeException re) {
				rd.logDatabaseEvent(
					getLocalizedString("dbs.log.file"),
					resolver.resolve("validation.failure", new Object[] {
						rd.getDbbuilderName(), re 
					})
				);
				throw new IOException(
					resolver.resolve("validation.failure", new Object[] {
						rd.getDbbuilderName(),
						rd.getLogDirectory() + File.separator + getLocalizedString("dbs.log.file")
					})
				);
			} catch(Exception e) {
				throw new IOException(getLocalizedString("exception.unknown") + " " + e.toString());
			}
			DBReporter reporter = validDb.getDBReporter();
			time = System.currentTimeMillis() - time;
			// Size in megabytes is block size times region count divided by 1024 twice; for
			// example 4096 × 512 = 2,097,152 bytes gives 2.0.
			double size         = ((double)reporter.getBlocksize()) * reporter.getNumRegions();
				size /= 1024;
				size /= 1024;				
			String report = resolver.resolve("validation.report", new Object[] {
				rd.getDbbuilderName(),
				resolver.resolve(size),
				new Integer(reporter.getNumRecs()),
				new Integer(reporter.getNumTerms()),
				new Integer(reporter.getNumPostingsLists()),
				new Integer(reporter.getNumRegions()),
				new Integer(reporter.getNumDataRegions()),
				new Integer(reporter.getNumIndxRegions()),
				new Integer(reporter.getNumMiscRegions()),
				new Double(time/1000.0)
			});
			rd.logDatabaseEvent(getLocalizedString("dbs.log.file"), report);
			return report;
		} finally {
			// The redirected streams are flushed before restoring so that buffered validator
			// output reaches the log before it is closed.
			System.out.flush();
			System.err.flush();
			if(oldStdOut != null) System.setOut(oldStdOut);
			if(oldStdErr != null) System.setErr(oldStdErr);
			if(fos != null) {
				try { fos.close(); } catch(IOException e) {}
			}
		}
	}

	public String databaseReorganization(RegisteredDatabase rd) 
	    throws IOException,
		    UnrecognizedRecordHandlerException,
		    FileNotFoundException,
		    MissingParameterException,
		    IllegalParameterException
	{
		long time = System.currentTimeMillis();
		// A failure to clear old logs is only recorded and does not stop the reorganization.
		try { deleteLogFiles(rd); } catch(Exception e) {
			try {rd.logDatabaseEvent(getLocalizedString("dbs.log.file"), 
				getLocalizedString("exception.unknown") + lsep + 
				e.getMessage()); } catch(IOException e2) {}
		}
		// Extracted records go to a temp file named by the start time; deleteOnExit covers the
		// case where updateDatabase throws and the delete below is never reached.
		File file = new File(System.getProperty("java.io.tmpdir"), Long.toString(time)+".reorg.ssdot");
			file.deleteOnExit();
		FileOutputStream fos       = new FileOutputStream(file);
		PartitionedBER partBER     = new PartitionedBER(getLanguage(), getCountry());
		// Integer.MAX_VALUE with a skip of 0 extracts every record.
		partBER.extractBerRecords(rd, Integer.MAX_VALUE, 0, fos);
		try {
			fos.flush(); fos.close(); fos = (FileOutputStream)null;
		} catch(Exception e) {}
		
		// For a non-partitioned database, only the database file is removed before the reload.
		if(!rd.isPartitioned()) {
		
			(new File(rd.getDatabaseFile())).delete();
		} else {
			// A partitioned database is deleted and registered again before the reload. A failure of
			// either is logged; the database is registered again even when the deletion fails, and
			// the update still runs, as the extracted records are kept only in the temporary file.
			try {
				deleteDatabase(rd);
			} catch(Exception e) {
				try {rd.logDatabaseEvent(getLocalizedString("dbs.log.file"), e.getMessage()); } catch(IOException e2) {}
			}
			try {
				new Registration().addDbs(rd);
			} catch(Exception e) {
				try {rd.logDatabaseEvent(getLocalizedString("dbs.log.file"), e.getMessage()); } catch(IOException e2) {}
			}
		}
		// The reload uses database locking, BER input, no record limit and no skip, rebuilding the
		// database from the extracted file.
		String report = updateDatabase(rd, file.getCanonicalPath(), LOCK_DATABASE, 
				Integer.MAX_VALUE, 0, "BER");
		file.delete();
		time = System.currentTimeMillis() - time;
		try {
			rd.logDatabaseEvent(getLocalizedString("dbs.log.file"),
				"Database Reorg success" + lsep +
				"\tReorg completion time (seconds):" + 
				resolver.resolve( (double)time/1000 )
			);
		} catch(IOException iox) {
			// ignore.
		}
		return report;
	}

	/** delete a database
	 * @param rd the registered database
	 */
	public void deleteDatabase(RegisteredDatabase rd) 
		throws IOException, NonExistentDatabaseException, ClassNotFoundException
	{
		// Paths that could not be deleted are collected here and reported together at the end,
		// after the database has been unregistered.
		Vector missedFiles = new Vector(10);
		File file = new File(rd.getBackupDirectory());
		file      = new File(file, rd.getDbbuilderName());
		Vector backups = new Vector(10);
		File[] temp    = file.listFiles();
		// A missing backup directory lists as null and is treated as empty.
		if(temp == null) temp = new File[0];
		backups.addAll(Arrays.asList(temp));
		
		// The vector grows as subdirectories are listed, so the loop walks the whole backup tree.
		// Plain files are deleted here, the subdirectories below (the last listed, deepest, first).
		for(int i=0; i < backups.size(); i++) {
			File backup      = (File)backups.elementAt(i);
			if(backup.isDirectory()) {
				temp    = backup.listFiles();
				if(temp != null) backups.addAll(Arrays.asList(temp));
			} else {
				if(!backup.delete()) missedFiles.addElement(backup.getCanonicalPath());
			}
		}
		// Walking the vector backwards removes the deepest directories first, because children
		// were appended after their parents, so each directory is already empty when its turn
		// comes.
		for(int i=backups.size() - 1; i >= 0; i--) {
			File backup      = (File)backups.elementAt(i);
			if(backup.isDirectory() && !backup.delete()) missedFiles.addElement(backup.getCanonicalPath());
		}
		if(file.exists()) {
			if(!file.delete()) missedFiles.addElement(file.getCanonicalPath());
		}
		
		// Only entries directly in the log directory are deleted; a non-empty subdirectory fails
		// and is recorded as missed.
		file = new File(rd.getLogDirectory());
		File[] logs = file.listFiles();
		if(logs != null) {
			for(int i=0; i < logs.length; i++) {
				if(!logs[i].delete()) missedFiles.addElement(logs[i].getCanonicalPath());
			}
		}
		
		if(new File(rd.getDescFile()).exists()) {
			IniFile iniFile        = new IniFile(rd.getDescFile());
			IniFile includeFile    = (IniFile)null;
			IniFileSection section = (IniFileSection)null;
			Enumeration sections   = iniFile.getSections();
			// The "null" default stands in for a missing transactionJournalName, and a file with
			// that name is never deleted.
			file = new File(iniFile.getStringValue("Bartlett", "transactionJournalName", "null"));
			if(!file.getName().equals("null") && file.exists()) {
				if(!file.delete())missedFiles.addElement(file.getCanonicalPath());
			}
			while(sections.hasMoreElements()) {
				section = iniFile.getSection((String)sections.nextElement());
				// Sections without a filename key raise an exception that is caught, so those
				// sections are skipped.
				try {
					file = new File(section.getStringValue("filename"));
					if(file.exists()) {
						if(!file.delete()) missedFiles.addElement(file.getCanonicalPath());
					}
				}catch(NullPointerException npe) { 
				} catch(IniMissingValueException imve) {
				}
			}
			// Each existing include file has its sections' filename entries deleted the same way;
			// include files that do not exist are skipped.
			Vector includes = iniFile.getAllIncludeFileNames();
			if(includes != null) {
				for(int i=0; i < includes.size(); i++) {
					if(new File((String)includes.elementAt(i)).exists()) {
						includeFile = new IniFile((String)includes.elementAt(i));
						sections    = includeFile.getSections();
						while(sections.hasMoreElements()) {
							section = includeFile.getSection((String)sections.nextElement());
							try {
								file = new File(section.getStringValue("filename"));
								if(file.exists()) {
									if(!file.delete()) missedFiles.addElement(file.getCanonicalPath());
								}
							} catch(NullPointerException npe) {
							} catch(IniMissingValueException imve) {
							}
						}
					}
				}
			}
			iniFile = (IniFile)null;
			section = (IniFileSection)null;
		}
		// After the database file, every file in its directory whose name ends with "journal" is
		// removed as well.
		file = new File(rd.getDatabaseFile());
		if(file.exists()) if(!file.delete()) missedFiles.addElement(file.getCanonicalPath());
		file = file.getParentFile();
		
		temp    = file.listFiles();
		if(temp != null) {
			for(int i=0; i < temp.length; i++) {
				if(temp[i].getName().endsWith("journal")) {
					if(!temp[i].delete()) missedFiles.addElement(temp[i].getCanonicalPath());
				}
			}
		}
		// Unregistration happens before the missed-file check, so the database leaves the registry
		// even when some files remain.
		Registration reg = new Registration(getLanguage(), getCountry());
			reg.removeDbs(rd);
			reg = (Registration)null;
		if(missedFiles.size() > 0) {
			StringBuffer sb = new StringBuffer(getLocalizedString("exception.incompleteDelete"));
			 sb.append(lsep);
			for(int i=0; i < missedFiles.size(); i++) {
				sb.append((String)missedFiles.elementAt(i));
				sb.append(lsep);
			}
			// The message lists each path that could not be deleted on its own line, after the
			// localized heading.
			throw new IOException(sb.toString());
		}
	}


	/**
	 * Manages log files for the ssdot package.
	 * The action is specified by the <code>functions</code> integer:
	 * @param functions the log file function
	 * <ul>
	 * <li><code>DELETE_LOG_FILES</code> deletes all files in the 
	 * log directory of the registered database
	 * <li><code>VIEW_LOG_FILES</code> returns a temporary
	 * file containing all the log files
	 * <li><code>PRINT_LOG_FILES</code> prints the log files
	 * to os
	 * <li><code>EXIT_SSDOT</code> exits ssdot
	 * </ul>
	 * @return the temporary file for <code>VIEW_LOG_FILES</code>, otherwise null
	 */    
	public File logFiles(int functions, OutputStream os, RegisteredDatabase rd) 
	    throws IOException
	{
		// Only an exact match runs an action; VIEW_LOG_FILES is the only one that returns a file,
		// and every other value returns null.
		File ret = (File)null;
		if( functions == PRINT_LOG_FILES) printLogFiles(rd, os);
		if( functions == VIEW_LOG_FILES ) ret = viewLogFiles(rd);
		if( functions == DELETE_LOG_FILES ) deleteLogFiles(rd);
		if( functions == EXIT_SSDOT ) exitSsdot();
		return ret;
	}
            
	/**
	 * deletes all log files in the ssdot log directory
	 */
	private void deleteLogFiles(RegisteredDatabase rd) 
	{
		File logDir  = new File(rd.getLogDirectory());
		if (!logDir.exists()) return;
		File[] logs  = logDir.listFiles();
		if(logs == null) return;
		// Results of delete are not checked, so files that cannot be removed stay without notice.
		for(int i=0; i < logs.length; i++) logs[i].delete();
	}
            
	/**
	 * writes every log file, newest first, to os
	 */
	private void printLogFiles(RegisteredDatabase rd, OutputStream os) 
	    throws IOException
	{
		File logDir  = new File(rd.getLogDirectory());
		File[] logs = (File[]) null;
		BufferedReader br  = null;
		String line  = null;
		if (!logDir.exists()) return;
		logs = logDir.listFiles();
		if(logs == null) return;
		// timeSort orders oldest first, so walking the array backwards prints the newest log
		// first.
		logs = timeSort(logs);
		for (int i = logs.length - 1; i >= 0; i--) {
			// Each log is framed by asterisk lines and headed by its canonical path and
			// last-modified time; text is encoded with the platform default charset.
			os.write(lsep.getBytes());
			os.write((
				"***************************************************************" + 
				lsep
			).getBytes());
			os.write(logs[i].getCanonicalPath().getBytes());
			os.write(lsep.getBytes());
			os.write(getLocalizedString("last.mod").getBytes());
			os.write(
			    resolver.resolve(new Date(logs[i].lastModified())).getBytes()
			);
			os.write((lsep + lsep).getBytes());
			// The file is copied line by line and each line ends with lsep, so original line
			// endings are replaced.
			br = new BufferedReader(new FileReader(logs[i]));
			while ((line =  br.readLine())!=null) os.write((line + lsep).getBytes());
			os.write((
				"***************************************************************" + 
				lsep
			).getBytes());
			os.write(lsep.getBytes());
			br.close();
			br = (BufferedReader) null;
			os.flush();
		}
	}

	/**
	 * sorts the files in place by last-modified time, oldest first
	 */
	private static File[] timeSort(File[] files)
	{
		// This is an insertion sort from the right: everything after position i is already sorted,
		// and files[i] moves right past strictly older files. With times [30,10,20], i=1 leaves 10
		// in place, then i=0 shifts 10 and 20 left and puts 30 last, giving [10,20,30]; equal
		// times stop the shift, so ties keep their order.
		for(int i = files.length - 2; i >= 0; i--) {
			long temp  = files[i].lastModified();
			File ftemp = files[i];
			int j;
			for(j = i + 1; j < files.length && files[j].lastModified() < temp; j++) {
				files[j - 1] = files[j];
			}
			files[j - 1] = ftemp;
		}
		return files;
	}
            
	/**
	 * writes all log files into a temporary file and returns it
	 */
	private File viewLogFiles(RegisteredDatabase rd) 
		throws IOException
	{
		
		// The temp file is named by the current milliseconds with an ".ss" suffix, and is removed
		// when the JVM exits unless the caller removes it earlier.
		File file = new File(System.getProperty("java.io.tmpdir"), 
				Long.toString(System.currentTimeMillis())+".ss");
		file.deleteOnExit();
		FileOutputStream fos       = new FileOutputStream(file);
		printLogFiles(rd, fos);
		fos.flush();
		fos.close(); fos = (FileOutputStream)null;
		return file;
	}

   /**
    * Converts a Newton database by updating from it in "DB" format and
    * makes a note in the registered database log file.
    * @param rd the registered database
    * @param hedrFile the hedr file
    * @param lockingType see above
    * @param numberOfRecords the number of records to process
    * @param skipRecords the number of records to skip
    * @return the contents of the report
    * @see LOCK_DATABASE
    * @see LOCK_RECORD
    */
    public String convertNewtonToPears(RegisteredDatabase rd, 
    		String hedrFile, int lockingType, 
    	    int numberOfRecords, int skipRecords) 
    	throws 
    		UnrecognizedRecordHandlerException,
    		IOException,
    		FileNotFoundException,
    		MissingParameterException,
    		IllegalParameterException
    {
        long time = System.currentTimeMillis();
    	// "DB" is passed to Bartlett as "-cDB", which overrides the format handlers.ini would
    	// otherwise choose; the logged time covers the whole update, and a failure to log it is
    	// ignored.
    	String report = updateDatabase(rd, hedrFile, lockingType, numberOfRecords, skipRecords, "DB");
		time = System.currentTimeMillis() - time;
		try {
		rd.logDatabaseEvent(getLocalizedString("dbs.log.file"),
			"Newton Conversion success" + lsep +
				"\tConversion completion time (seconds):" +
				resolver.resolve((double)time/1000 )
		);
		} catch(IOException iox) {
			// ignore.
		}
		return report;
    }
}
