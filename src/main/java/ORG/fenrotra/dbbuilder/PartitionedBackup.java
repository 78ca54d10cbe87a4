package ORG.fenrotra.dbbuilder;

import ORG.fenrotra.RecordHandler.UnrecognizedRecordHandlerException;
import ORG.fenrotra.pears.util.MissingParameterException;
import ORG.fenrotra.util.IniFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * This class extends the DatabaseBackup class since partitioned databases
 * have underlying partitions that must all be backed up.
 */
public class PartitionedBackup extends DatabaseBackup {

    /**Default constructor.*/
    public PartitionedBackup() {}
    
    /**
     * Construct a backup class with a locale.
     * @param language the left part of the Locale
     * @param country the right part of the Locale
     */
    public PartitionedBackup(String language, String country) {
        super(language, country);
    }
    
    /**
     * Construct a backup class with a locale.
     * @param locale the Locale that applies to this backup
     */
    public PartitionedBackup(Locale locale) {
        super(locale);
    }
    
    /**Creates a backup of all the partitions and the ini file.
    @param rd The registered database representing the database to be backed
    up.
    @throws IOException if backing up is interrupted or a file cannot be found or
    written to.
    @return A File object referring to the directory containing the backup
    files.*/
    public File createBackup(RegisteredDatabase rd) throws IOException {
        if (!rd.isPartitioned()) {
            return super.createBackup(rd);
        }
        // The backup lives in <backupDirectory>/<dbbuilderName>/<milliseconds>. restoreFromBackup
        // and deleteBackup rebuild the same path from the timestamp.
        long time = System.currentTimeMillis();
        File ret = null;
        
        File file = new File(rd.getBackupDirectory(), rd.getDbbuilderName());
        file = new File(file, Long.toString(time));
        file.mkdirs();
        // One RegisteredDatabase is reused for every partition; its name, desc file and database
        // file are overwritten on each pass.
        RegisteredDatabase partition = new RegisteredDatabase();
        partition.setLogDirectory(rd.getLogDirectory());
        // Each partition is backed up beneath the timestamp directory, under the name
        // partition_<n> counted from 1. restoreFromBackup looks the partitions up under these same
        // names.
        partition.setBackupDirectory(file.getCanonicalPath());
        partition.setZbaseFile(rd.getZbaseFile());
        IniFile[] inis = rd.getPartitionDescriptions();
        String name = null;
        for (int i = 0; i < inis.length; i++) {
            partition.setDbbuilderName("partition_" + (i+1));
            partition.setDescFile(inis[i].fileName);
            name = inis[i].getStringValue("db", "filename", "");
            partition.setDatabaseFile(name);
            ret = super.createBackup(partition);
        }
        File dest = new File(file.getAbsolutePath());
        dest = new File(dest, new File(rd.getDescFile()).getName());
        // The database's own ini file is copied into the timestamp directory under its original
        // file name, where restoreFromBackup expects it.
        copyFile(new File(rd.getDescFile()), dest.getCanonicalPath());
        
        // The timestamp directory is returned, not the result of any single partition backup.
        return file;
    }
    
    /**Scans the current backup directory to determine which databases are
    currently backed up.  The backup directory names are in the format
    &lt;milliseconds since 1970&gt;.
    @param rd The RegisteredDatabase representing the database whose backups are
    to be listed.*/
    public File[] listBackups(RegisteredDatabase rd) {
        // Any exception from the partition check yields an empty list instead of propagating.
        try {
            if (!rd.isPartitioned()) {
                return super.listBackups(rd);
            }
        }
        catch (Exception t) {
            return new File[0];
        }
        
        File dir = new File(rd.getBackupDirectory(), rd.getDbbuilderName());
        File[] list = dir.listFiles();
        if (list == null) return new File[0];
        int count = 0;
        int index = 0;
        
        // The first pass counts directories so the result array has exact size; the second fills
        // it in listFiles order, unsorted. Plain files are left out.
        for (int i = 0; i < list.length; i++) {
            if (list[i].isDirectory()) count++;
        }
        
        File[] ret = new File[count];
        for (int i = 0; i < list.length; i++) {
            if (list[i].isDirectory()) 
                ret[index++] = list[i];
        }
        
        return ret;
    }
    
    /**
     * Delete the backup of a partitioned database.
     * @param rd The RegisteredDatabase.
     * @param date The date of the backup.
     * @throws IOException If the backup cannot be deleted, throws an exception
     * indicating which files/directories could not be deleted.
     */
    public void deleteBackup(RegisteredDatabase rd, long date) throws IOException {
        if (!rd.isPartitioned()) {
            super.deleteBackup(rd, date);
            return;
        }
        
        Vector missedFiles = new Vector(5);
        File file = new File(rd.getBackupDirectory(), rd.getDbbuilderName());
        file = new File(file, Long.toString(date));
        // A missing backup returns quietly, without logging.
        if (!file.exists()) return;
        Vector files = new Vector(20);
        Vector dirs = new Vector(10);
        
        File[] list = file.listFiles();
        if (list != null) files.addAll((Collection) Arrays.asList(list));
        dirs.addElement(file);
        File f;
        // files are deleted first; the collected directories are deleted afterwards, deepest first
        while (files.size() > 0) {
            f = (File)files.elementAt(files.size() - 1);
            if (f.isDirectory()) {
                list = f.listFiles();
                if (list != null) files.addAll((Collection) Arrays.asList(list));
                files.remove(f);
                // During the first phase dirs is not null, so directories are only collected.
                // Their contents are pushed onto files to be deleted first.
                if (dirs != null)
                    dirs.addElement(f);
                else if (!f.delete())
                    missedFiles.addElement(f);
            }
            else {
                if (f.exists()) if (!f.delete())
                    missedFiles.addElement(f);
                files.remove(f);
            }
            // Once all files are gone, the collected directories become the work list. Because it
            // is taken from the end, subdirectories go before the directories that contain them.
            if (files.size() == 0 && dirs != null) {
                files = dirs;
                dirs = null;
            }
        }
        // Every path that could not be deleted is logged and then thrown, one path per line.
        if (missedFiles.size() > 0) {
            StringBuffer exception = new StringBuffer(getLocalizedString("exception.incompleteDelete"));
            exception.append(":" + lsep);
            for (int i = 0; i < missedFiles.size(); i++)
                exception.append(((File)missedFiles.elementAt(i)).getCanonicalPath() + lsep);
            rd.logDatabaseEvent(getLocalizedString("dbs.log.file"), exception.toString());
            throw new IOException(exception.toString());
        }
        rd.logDatabaseEvent(getLocalizedString("dbs.log.file"), new StringBuffer("Deleted Database Backup from ").append(resolver.resolve(new Date(date))).append(lsep).toString());
    }
    
    /**
     * Restores a specified partitioned database from a backup.  If requested,
     * the ini file is restored too, after the current one has been renamed
     * with a "bak" suffix.
     * @param rd The RegisteredDatabase to restore.
     * @param date The date indicating which backup is to be used.
     * @param restoreIniFile Whether the ini file should also be restored or not.
     * @throws UnrecognizedRecordHandlerException if a proper record handler
     * couldn't be found.
     * @throws IOException if anything goes wrong with file-related operations.
     * @throws FileNotFoundException if a required file couldn't be found in the
     * backup.
     * @throws MissingParameterException if a required parameter is missing in
     * the specified database's initialization file/map.
     */
    public void restoreFromBackup(RegisteredDatabase rd, long date, boolean restoreIniFile)
        throws UnrecognizedRecordHandlerException, IOException, FileNotFoundException, MissingParameterException {
        if (!rd.isPartitioned()) {
            super.restoreFromBackup(rd, date, restoreIniFile);
            return;
        }
        RegisteredDatabase partition = new RegisteredDatabase();
        partition.setLogDirectory(rd.getLogDirectory());
        File file = new File(rd.getBackupDirectory());
        file = new File(file, rd.getDbbuilderName());
        file = new File(file, Long.toString(date));
        // Partition backups are looked up beneath the timestamp directory that createBackup made.
        partition.setBackupDirectory(file.getCanonicalPath());
        partition.setZbaseFile(rd.getZbaseFile());
        IniFile[] inis = rd.getPartitionDescriptions();
        String name = null;
        
        for (int i = 0; i < inis.length; i++) {
            partition.setDbbuilderName("partition_" + (i+1));
            partition.setDescFile(inis[i].fileName);
            name = inis[i].getStringValue("DB", "filename", "");
            partition.setDatabaseFile(name);
            // The partition directory is expected to hold one backup; the first one listed is
            // used. If it holds none, the index fails and is reported as a corrupted backup with
            // the partition number counted from 1.
            File[] backups = listBackups(partition);
            try {
                super.restoreFromBackup(partition, Long.parseLong(backups[0].getName()), restoreIniFile);
            }
            catch (ArrayIndexOutOfBoundsException aioobe) {
                throw new IOException(resolver.resolve("corrupted.backup", new Object[] {new Integer(i+1)}));
            }
        }
        
        if (restoreIniFile) {
            File backupIni = new File(rd.getBackupDirectory());
            backupIni = new File(backupIni, rd.getDbbuilderName());
            backupIni = new File(backupIni, Long.toString(date));
            File origIni = new File(rd.getDescFile());
            // The current ini file is renamed out of the way first. For "db.ini" the tries are
            // "db.inibak", then "db.inibak1", then "db.inibak12", since each suffix is added to
            // the previous name.
            File rename = new File(origIni.getAbsolutePath() + "bak");
            int suffix = 1;
            while (rename.exists()) {
                rename = new File(rename.getAbsolutePath() + Integer.toString(suffix));
                suffix++;
            }
            origIni.renameTo(rename);
            // The ini file is restored from the timestamp directory, where createBackup copied it.
            copyFile(new File(backupIni, origIni.getName()), origIni.getCanonicalPath());
        }
    }
}
