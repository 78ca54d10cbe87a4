/*
 * Creates, lists, deletes and restores backups of registered databases. Each backup is stored
 * under the database's backup directory, in a subfolder named after its dbbuilder name. It is a
 * file named by its creation time in milliseconds, holding BER records. Beside it sits a folder
 * with the same name plus "Dir", holding copies of the desc ini file and its include files.
 * createBackup calls getLockClient, lockDatabase, the extraction and the ini copying, then
 * unlockDatabase. The fields uniqueID and lockKey carry the lock identity between these calls, so
 * getLockClient must run before locking or unlocking.
 */
package ORG.fenrotra.dbbuilder;

import ORG.fenrotra.RecordHandler.UnrecognizedRecordHandlerException;
import ORG.fenrotra.lock.LockClient;
import ORG.fenrotra.lock.LockResponse;
import ORG.fenrotra.pears.util.MissingParameterException;
import ORG.fenrotra.util.IllegalParameterException;
import ORG.fenrotra.util.IniFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class DatabaseBackup extends PearsMenuCommand {
    private String uniqueID;        // for locking, set by getLockClient() and retrieved in lockDatabase() and unlockDatabase()
    /**
     * Falls back to the database's dbbuilder name when the LockServer section has no Key entry; it
     * must be the same value for lock and unlock.
     */
    private String lockKey;         // taken from the LockServer section of the desc file, retrieved in getLockClient()

    public DatabaseBackup() {
    }

    public DatabaseBackup(String language, String country) {
        super(language, country);
    }

    public DatabaseBackup(Locale locale) {
        super(locale);
    }

    /**
     * Get the backup files of every registered database.
     * The backups are named using <code>long</code>'s, as created by <code>java.util.Date.getTime()</code>.
     * @return a Hashtable of File[] corresponding with dbbuilderNames
     */
    public Hashtable listBackupsForAllDatabases() throws IOException, ClassNotFoundException {
        RegisteredDatabase[] dbs = null;  // Available Databases
        // A null result from the registration means no databases, which yields an empty table
        // rather than an exception.
        dbs = new Registration(getLanguage(),getCountry()).getRegisteredDbs();
        if (dbs == null)
            return new Hashtable(); // empty
        // Keys are dbbuilder names; a database without backups still gets an entry, mapped to an
        // empty array.
        Hashtable hashtable=new Hashtable(dbs.length);
        File[] temp=null;
        for(int i=0; i<dbs.length; i++) {
            temp=listBackups(dbs[i]);
            hashtable.put(dbs[i].getDbbuilderName(),temp);
        }
        return hashtable;
    }

    /**
     * Get the backup files of a database.
     * The backups are named using <code>long</code>'s, as created by <code>java.util.Date.getTime()</code>.
     * @return a File[] for the requested RegisteredDatabase.
     */
    public File[] listBackups(RegisteredDatabase rd) {
        File dir=new File(rd.getBackupDirectory());
        // The backup folder is the backup directory plus the dbbuilder name, e.g. "/b" and "cat"
        // give "/b/cat".
        dir=new File(dir,rd.getDbbuilderName());
        File[] backups=dir.listFiles();
        // listFiles returns null when the folder is missing or is not a directory; that case is
        // treated as having no backups.
        if(backups==null)
            backups=new File[0];
        int count=0;
        // Two passes, first counting and then filling, so the result is sized exactly; subfolders
        // such as the "<time>Dir" ini copies are left out, e.g. entries "1000" and "1000Dir" yield
        // only "1000".
        for(int i=0; i<backups.length; i++) {
            if (!backups[i].isDirectory())
                ++count;
        }
        if(count==0) {
            return new File[0];  // empty
        }
        File[] ret=new File[count];
        count=0;
        for(int i=0; i<backups.length; i++) {
            if (!backups[i].isDirectory())
                ret[count++]=backups[i];
        }
        return ret;
    }

    /**
     * Delete a specific backup for a Database.
     * @param rd the database whose backup is deleted
     * @param date the <code>java.util.Date</code> time of the backup that needs to be deleted
     */
    public void deleteBackup(RegisteredDatabase rd, long date) throws IOException {
        // Collects every path that could not be removed; deletion carries on past failures so as
        // much as possible is removed before reporting.
        Vector missedFiles=new Vector(5);
        File dir=new File(rd.getBackupDirectory());
        dir=new File(dir,rd.getDbbuilderName());
        // The backup file name is the decimal form of the millisecond time passed in.
        File file=new File(dir,Long.toString(date));
        if(file.exists()) {
            if(!file.delete())
                missedFiles.addElement(file.getCanonicalPath());
        }

        // now delete the ini files
        file=new File(file.getAbsolutePath()+"Dir");
        if(file.exists() && file.isDirectory()) {
            // The folder's files are deleted before the folder itself, because File.delete fails
            // on a non-empty directory.
            File[] inis=file.listFiles();
            if(inis!=null) {
                for(int i=0; i<inis.length; i++) {
                    if(!inis[i].delete())
                        missedFiles.addElement(inis[i].getAbsolutePath());
                }
            }
            if(!file.delete()) {
                missedFiles.addElement(file.getAbsolutePath());
            }
        }
        // All failures are written to the database log and then thrown together in one
        // IOException; only a complete delete logs the resolved backup date.
        if(missedFiles.size()>0) {
            StringBuffer exception=new StringBuffer(getLocalizedString("exception.incompleteDelete"));
            exception.append(":"+lsep);
            for(int i=0; i<missedFiles.size(); i++) {
                exception.append((String)missedFiles.elementAt(i)+lsep);
            }
            rd.logDatabaseEvent(getLocalizedString("dbs.log.file"), exception.toString());
            throw new IOException(exception.toString());
        } else {
          rd.logDatabaseEvent(getLocalizedString("dbs.log.file"),"Deleted Database Backup from "+resolver.resolve(new Date(date))+lsep);
        }
    }

    /**
     * Save the database as BER records to a backup in the database's backup directory.
     * The desc ini file and its include files are also saved.
     * @param rd the database to back up
     * @return a <code>File</code> variable which references the location of the backup.
     */
    public File createBackup(RegisteredDatabase rd) throws IOException {
      File ret=null;
      LockClient lockClient=null;

      // Any exception while getting the client is caught here. If the client is
      // null, unlockDatabase() does nothing.
      try {
         // Any failure to build the client leaves it null, so the backup proceeds without a lock;
         // lockDatabase and unlockDatabase do nothing with a null client.
         lockClient = getLockClient(rd);

      } catch (Exception e) {
      }
      lockDatabase(lockClient);

      try {

      var file=new File(rd.getDatabaseFile());
      // Checks that the data exists before anything is written: first the database file, then the
      // FileName entry of the DB section of the desc file, which defaults to the same database
      // file path. The located file is only tested, not read here.
      if(!file.exists()) {
        file=new File(rd.getDescFile());
        if(!file.exists()) {
          throw new FileNotFoundException(
            resolver.resolve("exception.descNotFound",new Object[]{rd.getDbbuilderName(),rd.getDescFile()})
           );
        } else {
          var iniFile=new IniFile(file.getCanonicalPath());
          file=new File(iniFile.getStringValue("DB","FileName",rd.getDatabaseFile()));
          if(!file.exists()) {
            throw new FileNotFoundException(getLocalizedString("exception.fileNotFound")+" "+file.getAbsolutePath());
          }
        }
      }
        long time=System.currentTimeMillis();
        // copyTime names the backup file and is logged; time is later overwritten with the elapsed
        // duration.
        long copyTime=time;
        ret=new File(rd.getBackupDirectory()+File.separator+rd.getDbbuilderName());
        ret.mkdirs();
        ret=new File(ret,Long.toString(copyTime));

        var fos=new FileOutputStream(ret);
        try {
          // The two record-handler exceptions are wrapped as IOException to fit this method's
          // throws clause.
          new BERRecords(getLanguage(),getCountry()).extractBerRecords(rd,Integer.MAX_VALUE,0,fos);
        } catch (UnrecognizedRecordHandlerException urhe) {
          throw new IOException(urhe.toString());
        } catch (IllegalParameterException ipe) {
          throw new IOException(ipe.toString());
        } finally {
          try {
            fos.close();
          } catch (IOException ignored) {
          }
        }
        try {
          fos.flush();
          fos.close();
          fos=null;
        } catch (Exception ignored) {
          ;
        }

        //////////////////// now create the ini files...
        File iniCopy=new File(ret.getCanonicalPath()+"Dir");
        iniCopy.mkdirs();

        var origIni=new File(rd.getDescFile());
        // Ini files are stored by base name only; restoreFromBackup later matches them back by
        // that name.
        copyFile(new File(rd.getDescFile()), new File(iniCopy,origIni.getName()).getCanonicalPath());
        Vector includes = new IniFile(rd.getDescFile(),true).getAllIncludeFileNames();
        // A null include list is treated as having no includes.
        if(includes==null)
          includes=new Vector();
        for(int i=0; i<includes.size(); i++) {
          origIni=new File((String)includes.elementAt(i));
          copyFile(origIni,new File(iniCopy,origIni.getName()).getCanonicalPath());
        }
        try {
          // Elapsed milliseconds become seconds for the log, e.g. 2500 ms is logged as 2.5.
          time=System.currentTimeMillis()-time;
        	rd.logDatabaseEvent(getLocalizedString("dbs.log.file"),
	          "Database Backup success  for date: " + resolver.resolve(new Date(copyTime))+" "+lsep +
	          "\tBackup completion time (seconds):" + resolver.resolve((double)time/1000.0));
          } catch (IOException ioe) { // we retain the backup...
          }
      } finally {
        // Runs on success and on every exception after locking, releasing the lock taken with the
        // same uniqueID and lockKey.
        unlockDatabase(lockClient);
      }
      return ret;
    }

    /**
     * Restore the database to a previous state contained in a backup.
     * @param date the backup to use. Note that this is a <code>long</code> corresponding to a <code>java.util.Date</code>.
     * @param restoreIniFile if true, the ini file used for the backup will be restored from disk
     */
    public void restoreFromBackup(RegisteredDatabase rd, long date, boolean restoreIniFile)
      throws UnrecognizedRecordHandlerException, IOException, FileNotFoundException, MissingParameterException
      {
      try {

        // the backup file for the given date, under the backup root
        File file=new File(rd.getBackupDirectory(),rd.getDbbuilderName());
        file=new File(file,Long.toString(date));

        if(!file.exists())
          throw new FileNotFoundException(getLocalizedString("exception.fileNotFound")+" "+file.getCanonicalPath());
        // Without ini restoration the current database files are removed at once. With it,
        // deletion waits until the backup ini folder has been confirmed listable, so a missing
        // folder fails before anything is removed.
        if(!restoreIniFile)
          deleteDatabaseFiles(rd);
        if(restoreIniFile) {
          File backupIni=null;
          File iniDir=new File(file.getAbsolutePath()+"Dir");
          File[] backupInis=iniDir.listFiles();
          if(backupInis==null) {
            throw new FileNotFoundException(getLocalizedString("exception.fileNotFound")+" "+iniDir.getCanonicalPath());
          }
          deleteDatabaseFiles(rd);

          // now go through list of current inis and use backups to restore to current ones, making backups of current ones at same time
          var origIni=new File(rd.getDescFile());
          Vector v = new IniFile(rd.getDescFile(),true).getAllIncludeFileNames();
          // The list to restore is every include file plus the desc file itself.
          v.addElement(origIni.getCanonicalPath());
          for(int i=0; i<v.size(); i++) {
            boolean found=false;
            origIni=new File((String)v.elementAt(i));
            // Backups are matched to current ini files by base name.
            for(int j=0; j<backupInis.length; j++) {
              if(backupInis[j].getName().equals(origIni.getName())) {
                backupIni=backupInis[j];
                found=true;
                break;
              }
            }
            // A missing copy aborts the restore, but ini files earlier in the list have already
            // been replaced.
            if(!found) {
              throw new FileNotFoundException(
              getLocalizedString("exception.fileNotFound")+" "+new File(iniDir,origIni.getName()).getAbsolutePath()
              );
            }
            int count = 1;
            // The current ini is kept under a free name: first "<path>bak", then "<path>1",
            // "<path>2" and so on, e.g. if "app.inibak" exists the next try is "app.ini1".
            var backOrigIni=new File(origIni.getAbsolutePath()+"bak");
            while(backOrigIni.exists()) {
              backOrigIni=new File(origIni.getAbsolutePath()+Integer.toString(count++));
            }
            // A failed rename stops the restore before the current ini is overwritten.
            if (!origIni.renameTo(backOrigIni)) {
              throw new IOException(resolver.resolve("exception.rename",new Object[]{origIni.getName(),backOrigIni.getName()}));
            }

            //now copy over the backup
            copyFile(backupIni,origIni.getAbsolutePath());
          }
        }

        // Rebuilds the database by loading the BER backup file in "BER" format through
        // CreationAndMaintenance.
        new CreationAndMaintenance(getLanguage(),getCountry()).updateDatabase(rd,file.getCanonicalPath(),1,Integer.MAX_VALUE,0,"BER");

      } catch (FileNotFoundException fnfe) {
        rd.logDatabaseEvent(getLocalizedString("dbs.log.file"), "Database Restore failed: " + fnfe.getMessage());
        throw fnfe;
      } catch (Exception iox) {
        iox.printStackTrace();
        rd.logDatabaseEvent(getLocalizedString("dbs.log.file"), "Database Restore failed: " + iox.getMessage());
        throw new IOException(iox.getMessage());
      }
    }

    /**
     * Removes a database's data files but keeps its ini files. It deletes the file named by every
     * section's "filename" entry, the transaction journal named in the Bartlett section, the
     * database file, and every ".journal" file beside the database file.
     */
    private void deleteDatabaseFiles(RegisteredDatabase rd) throws FileNotFoundException, IOException {
      // this removes all files except the ini files themselves
      var ini=new File(rd.getDescFile());
      if(!ini.exists()) {
        throw new FileNotFoundException(
          resolver.resolve("exception.descNotFound",new Object[]{rd.getDbbuilderName(),rd.getDescFile()})
         );
      }
      var iniFile=new IniFile(rd.getDescFile());
      Enumeration sections=iniFile.getSections();
      Vector missedFiles=new Vector(10);
      String filename=null;
      File file=null;

      while(sections.hasMoreElements()) {
        String section=(String)sections.nextElement();
        filename=iniFile.getStringValue(section,"filename","");
        // A section with no filename entry owns no file and is skipped.
        if(filename.length()==0)
          continue;
        file=new File(filename);
        if(file.exists()) {
          if(!file.delete())
            missedFiles.addElement(filename);
        }
      }
      // The journal name defaults to the dbbuilder name plus ".pdb.journal" when the entry is
      // absent.
      file=new File(iniFile.getStringValue("Bartlett","transactionJournalName",rd.getDbbuilderName()+".pdb.journal"));
      if(file.exists()) {
        if(!file.delete())
          missedFiles.addElement(file.getAbsolutePath());
      }
      file=new File(rd.getDatabaseFile());
      if(file.exists()) {
        if(!file.delete())
          missedFiles.addElement(file.getAbsolutePath());
      }
      // The directory of the database file is scanned for any further journals.
      file=file.getParentFile();
      File[] journals=file.listFiles();
      if(journals!=null) {
        for(int i=0; i<journals.length; i++) {
          if(journals[i].getName().endsWith(".journal")) {
            // A directory whose name ends in ".journal" and cannot be deleted is not reported as
            // missed.
            if(!journals[i].delete() && !journals[i].isDirectory())
              missedFiles.addElement(journals[i].getAbsolutePath());
          }
        }
      }

      // Missed paths are joined after the localized message, separated by spaces.
      if(missedFiles.size()>0) {
        StringBuffer sb=new StringBuffer(
          getLocalizedString("exception.incompleteDelete")
        );
        sb.append(' ');
        for(int i=0; i<missedFiles.size(); i++) {
          sb.append((String)missedFiles.elementAt(i));
          sb.append(' ');
        }
        throw new IOException(sb.toString());
      }
    }

    /**
     * copies orig file to destination file
     */
    protected void copyFile(File orig, String destination) throws IOException {
        FileInputStream fis=null;
        FileOutputStream fos=null;
        // Missing parent folders of the destination are created first.
        File file=new File(destination);
        file=file.getParentFile();
        file.mkdirs();
        try {
            var buffer=new byte[2048];
            // The source length is read once, and 2048-byte chunks are copied until that many
            // bytes have been read.
            long size=orig.length();
            long read = 0, current = 0;
            fis=new FileInputStream(orig);
            fos=new FileOutputStream(destination);
            while(read<size) {
                current=fis.read(buffer);
                fos.write(buffer,0,(int) current);
                read+=current;
            }
        } catch(IOException iox) {
            // Copy errors are rethrown with the localized unknown-error text prefixed to the
            // original message.
            throw new IOException(getLocalizedString("exception.unknown") + iox.getMessage());
        } finally {
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
                fis.close();
            } catch (Exception ne) {
            }
            fis=null;
            fos=null;
        }
    }

    /**
     * Configures the lock server from the desc file, then builds a client from its LockServer
     * section, with Port defaulting to -1. Each call sets a fresh uniqueID from the current time.
     * Errors reading the section or building the client are logged and give null. An IOException
     * from setLockServer is rethrown with host null and port -1, since neither has been read yet.
     */
    private LockClient getLockClient(RegisteredDatabase rd) throws IOException {
      int port = -1;
      String host = null;

      try {
         setLockServer(rd.getDescFile(), rd);
         uniqueID = "SSDOT_LOCK: " + System.currentTimeMillis();

         try {
            var iniFile = new IniFile(rd.getDescFile());
            host = iniFile.getStringValue("LockServer", "Host");
            port = iniFile.getIntValue("LockServer", "Port", -1);
            lockKey = iniFile.getStringValue("LockServer", "Key", rd.getDbbuilderName());

            return new LockClient(host, port);

         } catch (Exception e) {
            rd.logDatabaseEvent(getLocalizedString("dbs.log.file"),e.getMessage());
            return null;
         }
      } catch (IOException io) {
         throw new IOException(resolver.resolve("exception.lockClient",new Object[]{host,new Integer(port)}));
      }
   }

	/**
	 * Does nothing for a null client; otherwise releases the lock using the uniqueID and lockKey
	 * set by getLockClient.
	 */
	private void unlockDatabase(LockClient lockClient) throws IOException {
		if (lockClient != null) {
			lockClient.unlock(uniqueID, lockKey);
		}
	}

	/**
	 * Standard error goes to the null device while locking, chosen as "NUL" when os.name starts
	 * with "Win" and "/dev/null" otherwise, and is restored in the finally block.
	 */
	private void lockDatabase(LockClient lockClient) throws IOException  {
		PrintStream oldErr = System.err;
		String nullDev = "/dev/null";

		if(System.getProperty("os.name", "").startsWith("Win"))
			nullDev = "NUL";

		try {
			System.setErr(new PrintStream(new BufferedOutputStream
				(new FileOutputStream(nullDev), 1024), false));
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		}

		try {
			if (lockClient != null) {
				LockResponse response = null;
				try {
					// On the first attempt, status 2 or any exception returns at once with no
					// error and no retries.
					response = lockClient.lock(uniqueID, lockKey, "backup database method in progress");
					if (response.status == 2) {
						lockClient = null;
						return;
					}
				} catch (Exception e) {
					lockClient = null;
					return;
				}

				// Retries once a second until the status is 0. Status 2 during a retry also
				// returns without error. The break triggers when i reaches 31, so at most 31
				// retries follow the first attempt.
				int i = 0;
				while (response.status != 0) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ire) {}

					response = lockClient.lock(uniqueID, lockKey, "backup database method in progress");
					if (response.status == 2) {
						lockClient = null;
						return;
					}
					++i;

					if (i > 30) // wait at most 30 seconds
						break;
				}

				// still no lock after retrying
				if (response.status != 0) {
					// Reached only when the retries ran out with a non-zero status, so the caller
					// gets no backup without the lock.
					throw new IOException(getLocalizedString("exception.lockFailed"));
				}
			}
		} finally {
			System.err.flush();
			// The redirected stream is closed only if redirection succeeded; if setErr failed,
			// System.err is still the original and is left open.
			PrintStream nullErr = System.err;
			System.setErr(oldErr);
			if (nullErr != oldErr)
				nullErr.close();
		}
	}
}
