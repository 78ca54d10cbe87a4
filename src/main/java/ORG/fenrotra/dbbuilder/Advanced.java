/*
 * Carries out maintenance jobs on registered databases: recommitting transaction journals,
 * converting input records to a BER file, exporting stored records back to their native record
 * format, and reporting a database file's last modification time. Conversion and export both pull
 * records one at a time from a RecordHandler, turn each into a DataDir before writing it out, and
 * then log counts taken from the handler's counters. Conversion events go to the log file named by
 * the static BER_CONV_LOG, which each constructor sets from the localized "ber.log" entry, so the
 * most recently built instance decides the path for every instance. Database events go through the
 * RegisteredDatabase's own log.
 */
package ORG.fenrotra.dbbuilder;

import ORG.fenrotra.RecordHandler.MalformedRecordException;
import ORG.fenrotra.RecordHandler.RecordHandler;
import ORG.fenrotra.RecordHandler.UnrecognizedRecordHandlerException;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.pears.util.TransactionJournal;
import ORG.fenrotra.util.IllegalParameterException;
import ORG.fenrotra.util.IniFile;

import java.io.BufferedOutputStream;
import java.io.CharConversionException;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

public class Advanced extends PearsMenuCommand {
    /**
     * Static, so it is shared by every instance; each constructor overwrites it, and logBerEvent
     * and viewBerConversionLog read it.
     */
    protected static String BER_CONV_LOG;

    public Advanced() {
        BER_CONV_LOG = getLocalizedString("ber.log");
    }

    public Advanced(String language, String country) {
        super(language, country);
        BER_CONV_LOG = getLocalizedString("ber.log");
    }

    public Advanced(Locale locale) {
        super(locale);
        BER_CONV_LOG = getLocalizedString("ber.log");
    }

    /**
     * Recommits the journal named under Bartlett/transactionJournalName in the description file,
     * then every file ending in ".journal" in the directory holding the database file. Results are
     * combined with &=, so one failure makes the result false but the remaining journals are still
     * tried. For example, with no named journal and two ".journal" files where the second fails,
     * count is 2 and the result is false.
     */
    public boolean recommitJournal(RegisteredDatabase rd) {
        boolean ret = true;
        int count = 0;
        try {
            IniFile ini = new IniFile(rd.getDescFile());
            String journal = ini.getStringValue("Bartlett", "transactionJournalName", "");
            if (!journal.equals(""))
                ret = recommitJournal(ini.getStringValue("Bartlett", "transactionJournalName", rd.getDbbuilderName() + ".journal"));
            // Count is incremented only when a named journal recommits. Count stays 0 when no
            // journal is named or the named one fails, and the directory holds no ".journal"
            // files.
            if (ret && !journal.equals(""))
                count++;
        } catch (IOException iox) {
            // A description file that cannot be read is only logged; the directory scan below
            // still runs.
            try {
                rd.logDatabaseEvent(getLocalizedString("dbs.log.file"), getLocalizedString("exception.unknown"));
            } catch (Exception e) {
            }
        }
        File parent = (new File(rd.getDatabaseFile())).getParentFile();
        // listFiles returns null when the path is not a directory or cannot be read; the empty
        // array keeps the loop from failing.
        File list[] = parent.listFiles();
        if (list == null)
            list = new File[0];
        for (int i = 0; i < list.length; i++) {
            if (list[i].getAbsolutePath().endsWith(".journal")) {
                ret &= recommitJournal(list[i].getAbsolutePath());
                count++;
            }
        }

        // The success message is written only when every journal recommitted and at least one was
        // processed.
        if (ret && count > 0)
            try {
                rd.logDatabaseEvent(getLocalizedString("dbs.log.file"), resolver.resolve("adv.commit.success", new Object[] {
                    rd.getDbbuilderName()
                }));
            } catch (IOException io) {
                try {
                    logEvent(io, getLocalizedString("exception.unknown"));
                } catch (Exception e) {
                }
            }
        // Finding no journal at all is reported as false, even though nothing failed.
        if (count == 0) {
            try {
                rd.logDatabaseEvent(getLocalizedString("dbs.log.file"), getLocalizedString("adv.commit.nojournals"));
            } catch (Exception e) {
            }
            ret = false;
        }
        return ret;
    }

    /**
     * Opens the journal, resyncs it and commits it in that order; any IOException is logged with
     * the journal name and turned into false rather than thrown.
     */
    public boolean recommitJournal(String transactionJournalName) {
        if (transactionJournalName == null)
            return false;
        try {
            TransactionJournal tj = new TransactionJournal(transactionJournalName);
            tj.resync();
            tj.commit();
            return true;
        } catch (IOException iox) {
            try {
                logEvent(iox, getLocalizedString("exception.unknown") + iox.toString() + transactionJournalName);
            } catch (Exception e) {
            }
            return false;
        }
    }

    /**
     * Delegates with no description file, so the handler is set up from the input file alone.
     */
    public void convertToBer(String inputFileName, String outputFileName, String inputDataFormat) throws IOException,
        UnrecognizedRecordHandlerException, IllegalParameterException {
        convertToBer(inputFileName, outputFileName, inputDataFormat, null);
    }

    /**
     * Reads records from inputFileName with the handler registered for inputDataFormat, wraps each
     * as a BerString built from its DataDir and appends it to outputFileName, which is created or
     * truncated first. Start, end, the count of records written, elapsed seconds and the handler's
     * counters go to the BER conversion log.
     */
    public void convertToBer(String inputFileName, String outputFileName, String inputDataFormat, String descFileName) throws
        IOException, FileNotFoundException, UnrecognizedRecordHandlerException, IllegalParameterException {
        long time = System.currentTimeMillis();
        logBerEvent("\t" + (new File(inputFileName)).getCanonicalPath() + " conversion started by " + System.getProperty("user.name"));
        FileOutputStream fos = new FileOutputStream(outputFileName);
        new BufferedOutputStream(fos, 16384);
        BerString berString = null;
        RecordHandler rh = null;
        byte record[] = null;
        int recNum = 0;
        try {
            // A missing description file is rejected only after the output file has been opened,
            // so that file is left empty.
            if (descFileName != null && !(new File(descFileName)).exists())
                throw new FileNotFoundException(getLocalizedString("exception.fileNotFound") + " " + descFileName);
            rh = RecordHandler.getHandler(inputDataFormat);
            if (descFileName == null)
                rh.Input(inputFileName);
            else
                rh.Input(inputFileName, new IniFile(descFileName));
            // The loop ends when loadRecord returns null; the bound only caps it at
            // Integer.MAX_VALUE passes.
            for (int i = 0; i < 2147483647; i++)
                try {
                    record = rh.loadRecord();
                    if (record == null)
                        break;
                    berString = new BerString(rh.toDataDir(record));
                    berString.writeBerString(fos);
                    recNum++;
                    record = null;
                } catch (MalformedRecordException mre) {
                    logBerEvent("\t" + getLocalizedString("exception.recordFormat") + mre.toString());
                } catch (NullPointerException npe) {
                    break;
                } catch (CharConversionException cce) {
                    logBerEvent("\t" + getLocalizedString("exception.recordFormat") + " " + cce.toString());
                }
        } finally {
            // Runs even when the handler cannot be created; close failures are swallowed so the
            // timing and report still get logged.
            try {
                fos.flush();
                fos.close();
                fos = null;
            } catch (Exception e) {
            }
            // Elapsed milliseconds become seconds, e.g. 2500 ms is logged as 2.5 seconds.
            time = System.currentTimeMillis() - time;
            logBerEvent("\t" + (new File(inputFileName)).getCanonicalPath() + " conversion ended by " + System.getProperty("user.name")
                + lsep + "\t" + resolver.resolve(recNum) + " BER records created in " + resolver.resolve(((double)time) / 1000D, 10) + " seconds.");
            // rh is null if getHandler failed, in which case the report is null.
            logBerEvent(generateRecordHandlerReport(rh, 0));
        }
    }

    /**
     * Only wraps the path; the file need not exist if nothing has been logged yet.
     */
    public File viewBerConversionLog() {
        return new File(BER_CONV_LOG);
    }

    /**
     * Reads records from the database file through the PDB handler, skips skipRecords of them,
     * then writes up to numberOfRecords converted back to the format named by DB/InputRecordType
     * (default "BER"). The native handler gets a null input stream because it is used only for
     * fromDataDir. Closing bos also closes os. Returns a short localized report; the fuller
     * reports go to the database log.
     */
    public String batchRecordExport(RegisteredDatabase rd, int numberOfRecords, int skipRecords, OutputStream os) throws
        IOException, FileNotFoundException, UnrecognizedRecordHandlerException, IllegalParameterException {
        long time = System.currentTimeMillis();
        IniFile iniFile = null;
        RecordHandler pdb = null;
        RecordHandler nativeFormat = null;
        DataDir dataDir = null;
        byte record[] = null;
        String originalSyntax = null;
        StringBuffer sb = null;
        int recNum = 0;
        int badRecords = 0;

        BufferedOutputStream bos = new BufferedOutputStream(os, 16384);
        if (!(new File(rd.getDescFile())).exists())
            throw new FileNotFoundException(resolver.resolve("exception.descNotFound", new Object[] {
                rd.getDbbuilderName(), rd.getDescFile()
            }));
        iniFile = new IniFile(rd.getDescFile());
        originalSyntax = iniFile.getStringValue("DB", "InputRecordType", "BER");
        pdb = RecordHandler.getHandler("PDB");
        nativeFormat = RecordHandler.getHandler(originalSyntax);
        pdb.Input(rd.getDatabaseFile(), iniFile);
        nativeFormat.Input((InputStream) null, iniFile);
        // record is reset on each pass; a malformed record during skipping counts as skipped and
        // skipping goes on.
        for (int i = 0; i < skipRecords; i++) {
            try {
                record = pdb.loadRecord();
            } catch (MalformedRecordException mre) {
                rd.logDatabaseEvent(getLocalizedString("dbs.log.file"), mre.toString());
                badRecords++;
                continue;
            }
            if (record == null)
                break;
            record = null;
        }

        // There is no -1 case here; a zero or negative numberOfRecords writes nothing.
        do {
            if (recNum >= numberOfRecords)
                break;
            try {
                record = pdb.loadRecord();
                if (record != null) {
                    dataDir = pdb.toDataDir(record);
                    record = nativeFormat.fromDataDir(dataDir);
                    bos.write(record, 0, record.length);
                    recNum++;
                } else {
                    break;
                }
            } catch (MalformedRecordException mre) {
                rd.logDatabaseEvent(getLocalizedString("dbs.log.file"), mre.toString());
                badRecords++;
            } catch (EOFException eof) {
                rd.logDatabaseEvent(getLocalizedString("dbs.log.file"), eof.toString());
                break;
            }
        } while (true);
        try {
            bos.flush();
            bos.close();
            bos = null;
        } catch (IOException e) {
            throw e;
        }
        rd.logDatabaseEvent(getLocalizedString("dbs.log.file"), " " + nativeFormat.toString());
        time = System.currentTimeMillis() - time;
        NumberFormat nf = NumberFormat.getInstance(new Locale(getCountry(), getLanguage()));
        nf.setMaximumFractionDigits(4);
        // Milliseconds to seconds for the log message, e.g. 1234 ms becomes 1.234.
        double t = (double)time / 1000D;
        rd.logDatabaseEvent(getLocalizedString("dbs.log.file"), resolver.resolve("adv.export.logMessage", new Object[] {
            new Double(t), originalSyntax, new Integer(recNum), new Integer(badRecords)
        }));
        rd.logDatabaseEvent(getLocalizedString("dbs.log.file"), generateRecordHandlerReport(pdb, skipRecords));
        rd.logDatabaseEvent(getLocalizedString("dbs.log.file"), generateRecordHandlerReport(nativeFormat, 0));
        // skipRecords is passed so the terse report can add skipped records to the made count.
        return generateTerseRecordHandlerReport(nativeFormat, skipRecords);
    }

    /**
     * Fills the localized "recordhandler.report" pattern with the handler's class name, byte,
     * garbage and record counters, the skip count and the current user name, in that argument
     * order; a null handler gives null.
     */
    private String generateRecordHandlerReport(RecordHandler rh, int skipRecords) {
        if (rh == null)
            return null;
        Object args[] = {
            rh.getClass().getName(), new Integer(rh.getNumBytesRead()), new Integer(rh.getNumGarbageBytesRead()), new Integer(rh.getNumRecordsConverted()), new Integer(rh.getNumRecordsMade()), new Integer(rh.getNumRecordsRead()), new Integer(skipRecords), System.getProperty("user.name")
        };
        return MessageFormat.format(getLocalizedString("recordhandler.report"), args);
    }

    /**
     * Same arguments as the full report except the sixth, which is records made plus skipRecords
     * instead of the handler's read count; e.g. 40 made after skipping 10 reports 50. The pattern
     * is "recordhandler.shortreport", resolved through resolver.
     */
    private String generateTerseRecordHandlerReport(RecordHandler rh, int skipRecords) {
        if (rh == null)
            return null;
        Object args[] = {
            rh.getClass().getName(), new Integer(rh.getNumBytesRead()), new Integer(rh.getNumGarbageBytesRead()), new Integer(rh.getNumRecordsConverted()), new Integer(rh.getNumRecordsMade()), new Integer(rh.getNumRecordsMade() + skipRecords), new Integer(skipRecords), System.getProperty("user.name")
        };
        return resolver.resolve("recordhandler.shortreport", args);
    }

    /**
     * Uses the database file's modification time; returns null when the file does not exist.
     */
    public Date retrieveLatestUpdateTime(RegisteredDatabase rd) {
        File file = new File(rd.getDatabaseFile());
        if (!file.exists())
            return null;
        else
            return new Date(file.lastModified());
    }

    /**
     * Appends two lines, a resolver-formatted timestamp and the event, each followed by lsep, in
     * the platform default encoding; a failure is passed to logEvent and never thrown.
     */
    protected void logBerEvent(String event) {
        try {
            FileOutputStream fos = new FileOutputStream(BER_CONV_LOG, true);
            fos.write(resolver.resolve(new Date()).getBytes());
            fos.write(lsep.getBytes());
            fos.write(event.getBytes());
            fos.write(lsep.getBytes());
            fos.close();
            fos = null;
        } catch (Exception e) {
            try {
                logEvent(e, getLocalizedString("exception.unknown"));
            } catch (Exception ex) {
            }
        }
    }
}
