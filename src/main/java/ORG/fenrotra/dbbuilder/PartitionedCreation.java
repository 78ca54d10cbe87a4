package ORG.fenrotra.dbbuilder;

import ORG.fenrotra.pears.Bartlett.Bartlett;
import ORG.fenrotra.pears.util.DBReporter;
import ORG.fenrotra.pears.util.validate;
import ORG.fenrotra.util.IniFile;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
<p>This is a special instance of the IndexUtilities object which uses
configuration information regarding the partitions beneath it to perform the
method calls with specific parameters to the IndexUtilities methods.</p>
 */
public class PartitionedCreation extends IndexUtilities {

        /**Default constructor.*/
        public PartitionedCreation() {}
        
        /**
         * Construct a PartitionedCreation class with a locale.
         * @param language the left part of the Locale
         * @param country the right part of the Locale
         */
        public PartitionedCreation(String language, String country) {
            super(language, country);
        }
        
        /**
         * Construct a PartitionedCreation class with a locale.
         * @param locale the Locale that applies to this instance
         */
        public PartitionedCreation(Locale locale) {
            super(locale);
        }
        
        /**Validates the correct working of the partitions.
        @param rd the registered database against which the desc and base are located
        @return the DBBuilder diagnostics
        @throws IOException if there was an error reading or writing database files 
        or log files*/
        public String validateDatabase(RegisteredDatabase rd) throws IOException {
            // Timing starts before the partition check, but only the partitioned path reports it.
            long time = System.currentTimeMillis();
            if (!rd.isPartitioned()) 
                return super.validateDatabase(rd);
            // the validator writes to STDOUT/STDERR; that output is sent to the
            // database log file while validating
            PrintStream oldOut = System.out;
            PrintStream oldErr = System.err;
            String[] argsArray = null;
            IniFile[] inis = rd.getPartitionDescriptions();
            PartitionedDBReporter pdbr = new PartitionedDBReporter();
            validate validDb = null;
            String name = null;
            FileOutputStream fos = null;
            try {
                // The log file is opened in append mode. Replacing System.out and System.err
                // affects the whole JVM until they are restored below.
                fos = new FileOutputStream(rd.getLogDirectory() + File.separator + getLocalizedString("dbs.log.file"), true);
                BufferedOutputStream bos = new BufferedOutputStream(fos, 1024);
                System.setOut(new PrintStream(bos, false));
                // Standard error shares the same stream, so both outputs interleave in one log
                // file.
                System.setErr(System.out);
                for (int i = 0; i < inis.length; i++) {
                    // A partition without a "name" entry is validated as partition_<n>, counted
                    // from 1.
                    name = inis[i].getStringValue("DB", "name", "partition_" + (i+1));
                    // The ini path is attached directly to "-ini" with no space between them.
                    argsArray = new String[] {name, new StringBuffer("-ini").append(inis[i].fileName).toString(), "-all"};
                    try {
                        validDb = new validate(argsArray);
                        validDb.run();
                    }
                    catch (java.lang.RuntimeException re) {
                        rd.logDatabaseEvent(getLocalizedString("dbs.log.file"),
                                            resolver.resolve("validation.failure", new Object[] {
                                                rd.getDbbuilderName(),
                                                re
                                            }));
                        throw new IOException(resolver.resolve("validation.failure", new Object[] {
                                                rd.getDbbuilderName(),
                                                rd.getLogDirectory() + File.separator + getLocalizedString("dbs.log.file")
                                            }));
                    }
                    catch (Exception e) {
                        // Any other checked exception is wrapped, keeping only its toString text.
                        throw new IOException(getLocalizedString("exception.unknown") + " " + e.toString());
                    }
                    // Each partition's validation figures are added into the combined report.
                    pdbr.add(validDb.getDBReporter());
                }
            }
            catch (IOException ex) {
                throw ex;
            }
            finally {
                // The streams are restored in finally, so System.out and System.err come back even
                // after a failure. If the log file never opened, fos is null and the resulting
                // exception is swallowed here.
                try {
                    System.out.flush();
                    System.err.flush();
                    fos.close();
                }
                catch (Exception e) {
                }
                System.setOut(oldOut);
                System.setErr(oldErr);
            }
            pdbr.setName(rd.getDbbuilderName());
            time = System.currentTimeMillis() - time;
            // Milliseconds become seconds: 2500 ms is reported as 2.5.
            pdbr.setTime(time / 1000.0);
            rd.logDatabaseEvent(getLocalizedString("dbs.log.file"), pdbr.generateReport("validation.report"));
            // The same report is written to the log and returned.
            return pdbr.generateReport("validation.report");
        }
        
        /**
         * A <tt>DBReporter</tt> for a group of databases.
         */
        public static class PartitionedDBReporter {
            private int numRecs, numTerms, postingsLists;
            private int numRegions, numDataRegions, numIndxRegions, numMiscRegions;
            private int numAdded, numReplaced, numDeleted;
            private int numBadRecs, numProcessed, blocksize;
            private String name, file;
            private double time, size;
            private StringResolver resolver = StringResolver.getResolver();
            
            /**
             * Counts are summed over all added reporters. Size is added in megabytes: a 4096-byte
             * block size with 512 regions is 2,097,152 bytes, so 2.0 MB.
             */
            public void add(DBReporter reporter) {
                numRecs += reporter.getNumRecs();
                numTerms += reporter.getNumTerms();
                postingsLists += reporter.getNumPostingsLists();
                numRegions += reporter.getNumRegions();
                numDataRegions += reporter.getNumDataRegions();
                numIndxRegions += reporter.getNumIndxRegions();
                numMiscRegions += reporter.getNumMiscRegions();
                // size in megabytes
                double temp = (double) reporter.getBlocksize() * reporter.getNumRegions();
                temp /= 1024.0;
                temp /= 1024.0;
                size += temp;
            }
            
            /**
             * Update counters and the block size are set only while they are still zero, so the
             * first nonzero value is kept and later ones are ignored. numProcessed is computed
             * once, from the counters as they stand at that moment.
             */
            public void add(DBReporter reporter, Bartlett b) {
                add(reporter);
                if (numAdded == 0) numAdded += b.getNumAdded();
                if (numReplaced == 0) numReplaced += b.getNumReplaced();
                if (numDeleted == 0) numDeleted += b.getNumDeleted();
                if (numBadRecs == 0) numBadRecs += b.getNumBadRecs();
                if (numProcessed == 0) numProcessed += numAdded + numReplaced + numDeleted;
                if (blocksize == 0) blocksize = reporter.getBlocksize();
            }
            
            public void setTime(double time) {
                this.time = time;
            }
            
            public void setName(String name) {
                this.name = name;
            }
            
            public void setFile(String file) {
                this.file = file;
            }
            
            /**
             * The argument order must match the placeholders of the validation report template.
             */
            public String generateReport(String template) {
                return resolver.resolve(template, new Object[] {
                                                                name,
                                                                resolver.resolve(size),
                                                                new Integer(numRecs),
                                                                new Integer(numTerms),
                                                                new Integer(postingsLists),
                                                                new Integer(numRegions),
                                                                new Integer(numDataRegions),
                                                                new Integer(numIndxRegions),
                                                                new Integer(numMiscRegions),
                                                                new Double(time)
                                                               });
            }
            
            /**
             * The two templates receive separate argument lists. user.name has no default here, so
             * it is null when the property is unset.
             */
            public String generateUpdateReport(String template1, String template2) {
                StringBuffer sb = new StringBuffer();
                Object[] data1 = {name,
                                  file,
                                  new Integer(numAdded),
                                  new Integer(numReplaced),
                                  new Integer(numDeleted),
                                  new Integer(numProcessed),
                                  new Integer(numBadRecs),
                                  new Integer(numRecs),
                                  new Integer(numTerms)
                                 };
                Object[] data2 = {new Integer(postingsLists),
                                  new Integer(numRegions),
                                  new Integer(blocksize),
                                  resolver.resolve(size),
                                  System.getProperty("user.name")
                                 };
                sb.append(lsep);
                sb.append(resolver.resolve(template1, data1));
                sb.append(lsep);
                sb.append(resolver.resolve(template2, data2));
                sb.append(lsep);
                return sb.toString();
            }
        }

        /**
         * Reindexes every partition of the database given in <tt>rd</tt>
         * with the indexes given in <tt>indexIds</tt>, then validates the
         * database.
         * @param rd The RegisteredDatabase contain all the parameters needed
         * to perform the reindexing.
         * @param indexIds A list of Integers indicating which indexes should
         * be created into the form of a <tt>List</tt>.
         * @throws FileNotFoundException Should an indicated input file not exist.
         * @throws IOException Should an error occur during the reindexing or
         * during any other file I/O operation.
         * @return The validation report of the database.
         */
        public String reindexDatabase(RegisteredDatabase rd, List indexIds) throws FileNotFoundException, IOException {
            // One RegisteredDatabase is reused for every partition. Its name comes from the
            // partition ini, or partition_<n> when no name entry exists.
            if (!rd.isPartitioned()) return super.reindexDatabase(rd, indexIds);
            long time = System.currentTimeMillis();
            RegisteredDatabase partition = new RegisteredDatabase();
            partition.setLogDirectory(rd.getLogDirectory());
            partition.setBackupDirectory(rd.getBackupDirectory());
            IniFile[] inis = rd.getPartitionDescriptions();
            for (int i = 0; i < inis.length; i++) {
                partition.setDescFile(inis[i].fileName);
                String temp = inis[i].getStringValue("DB", "filename", "");
                partition.setDatabaseFile(temp);
                temp = inis[i].getStringValue("DB", "name", "partition_" + (i+1));
                partition.setDbbuilderName(temp);
                super.reindexDatabase(partition, indexIds);
            }
            // The logged time covers reindexing only; the validation below is timed separately.
            time = System.currentTimeMillis() - time;
            double t = time / 1000.0;
            rd.logDatabaseEvent(getLocalizedString("dbs.log.file"), getLocalizedString("reindex.completion.time") + " " + resolver.resolve(t));
            // After all partitions are reindexed, the whole database is validated, and that report
            // is returned.
            return validateDatabase(rd);
        }
        
        /**This method deletes the database given together with all of its
        partitions.
        
        @param rd the RegisteredDatabase that decribes the database and all
        resources belonging to it.
        @throws IOException if one or more files associated with the database cannot be deleted
        @throws NonExistentDatabaseException if 'rd' does not correspond to a
        registered database
        @throws ClassNotFoundException should a needed class not be loadable*/
        public void deleteDatabase(RegisteredDatabase rd) throws IOException, 
                                                                 NonExistentDatabaseException, 
                                                                 ClassNotFoundException {
            if (!rd.isPartitioned()) {
                super.deleteDatabase(rd);
                return;
            }
            int exceptions = 0;
            RegisteredDatabase partition = new RegisteredDatabase();
            partition.setLogDirectory(rd.getLogDirectory());
            IniFile[] inis = rd.getPartitionDescriptions();
            StringBuffer sb = new StringBuffer();
            String name = null;
            for (int i = 0; i < inis.length; i++) {
                partition.setDescFile(inis[i].fileName);
                name = inis[i].getStringValue("DB", "name", "partition_" + (i+1));
                partition.setDbbuilderName(name);
                // The default database file sits next to the partition ini as <name>.pdb; an ini
                // at /data/p1/p.ini with name "books" gives /data/p1/books.pdb. A "filename" entry
                // overrides this default.
                name = new StringBuffer(new File(inis[i].fileName).getParentFile().getAbsolutePath()).append(File.separator).append(name).append(".pdb").toString();
                name = inis[i].getStringValue("DB", "filename", name);
                partition.setDatabaseFile(name);
                // the partition has to be registered before it can be deleted;
                // on failure retry with random names
                boolean valid = false;
                int j = 0;
                // There are at most 11 attempts. After each failure the name becomes "_partition_"
                // plus a number from 0 to 99, and from the sixth failure on the database file name
                // is randomized too. After the last attempt the delete is tried anyway.
                while (!valid) {
                    j++;
                    try {
                        new Registration().addDbs(partition);
                        valid = true;
                    }
                    catch (Exception nupe) {}
                    if (!valid) partition.setDbbuilderName("_partition_" + (int)(100 * Math.random()));
                    if (!valid && j > 5) partition.setDatabaseFile("_partition_" + (int)(100 * Math.random()));
                    if (j > 10) break;
                }
                // An IOException from one partition is collected, and the remaining partitions are
                // still deleted. Other exceptions propagate at once.
                try {
                    super.deleteDatabase(partition);
                }
                catch (IOException iox) {
                    sb.append(partition.getDbbuilderName() + " " + iox.toString());
                    sb.append(lsep);
                    exceptions++;
                }
            }
            // The parent registration is removed even when some partitions failed. The exception
            // message starts with the failure count, followed by one line per failed partition.
            new Registration().removeDbs(rd);
            if (exceptions > 0) throw new IOException(new StringBuffer().append(exceptions).append(lsep).append(sb.toString()).toString());
        }
        
    /**
     * Reads a database name from standard input and reindexes that database
     * with the indexes 1 and 2.
     * @param args possible command-line arguments.  None are used.
     * @throws Exception when anything goes wrong.
     */
    public static void main(String[] args) throws Exception {
            PartitionedCreation pc = new PartitionedCreation();
            RegisteredDatabase rd = null;
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            while (rd == null) {
                System.out.println("Database Name:  ");
                String response = in.readLine();
                if (response == null) return;
                response = response.trim();
                // An empty answer ends the program without reindexing.
                if (response.equals("")) return;
                try {
                    // A failed lookup leaves rd null, so the prompt repeats.
                    rd = new Registration().getDatabaseByName(response);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Vector v = new Vector();
            v.addElement(new Integer(1));
            v.addElement(new Integer(2));
            try {
                pc.reindexDatabase(rd, v);
            }
            catch (Exception e) {
               e.printStackTrace();
            }
    }
}
