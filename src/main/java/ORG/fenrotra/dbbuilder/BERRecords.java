/*
 * Offers two BER record jobs, each usable from code or from a console menu in main: printing the
 * records of a BER file as readable DataDir text, and copying raw records out of a registered
 * database through the PDB record handler. Both log their results to the file named by the
 * localized "ber.log" entry via logBerEvent. When display output is aimed at System.out, it is
 * written to a temporary file instead, and the console helper pages through that file afterward
 * and then deletes it.
 */
package ORG.fenrotra.dbbuilder;

import ORG.fenrotra.RecordHandler.MalformedRecordException;
import ORG.fenrotra.RecordHandler.RecordHandler;
import ORG.fenrotra.RecordHandler.UnrecognizedRecordHandlerException;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.BufferedBerStream;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.util.IllegalParameterException;
import ORG.fenrotra.util.IniFile;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Locale;

public class BERRecords extends PearsMenuCommand {
    public BERRecords() {
    }

    public BERRecords(String language, String country) {
        super(language, country);
    }

    public BERRecords(Locale locale) {
        super(locale);
    }

    /**
     * Reads BER strings from berFile until readBerString returns null and prints each as a
     * numbered DataDir, UTF-8 encoded, to out. Returns the temporary file when out was System.out
     * and null otherwise; closing pw closes the stream written to in both cases.
     */
    public File displayBerRecords(File berFile, OutputStream out) throws FileNotFoundException, IOException {
        if (!berFile.exists())
            throw new FileNotFoundException(getLocalizedString("exception.fileNotFound") + " " + berFile.getAbsolutePath());
        File tmpFile = null;
        boolean returnTempFile = false;
        int recordCount = 1;
        PrintWriter pw = null;
        if (out == System.out) {
            // The temporary file is named by the current time in milliseconds under
            // java.io.tmpdir; deleteOnExit removes it at JVM exit if the caller has not already
            // done so.
            tmpFile = new File(System.getProperty("java.io.tmpdir"), Long.toString(System.currentTimeMillis()));
            tmpFile.deleteOnExit();
            out = new FileOutputStream(tmpFile);
            returnTempFile = true;
        }
        pw = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
        FileInputStream berIn = null;
        try {
            berIn = new FileInputStream(berFile);
            BufferedBerStream berStream = new BufferedBerStream(berIn);
            BerString berString = null;
            DataDir dir = null;
            while ((berString = berStream.readBerString()) != null) {
                dir = new DataDir(berString);
                // recordCount is printed and then incremented, so numbering starts at 1.
                pw.print(getLocalizedString("record.number") + resolver.resolve(recordCount++));
                pw.print(lsep);
                pw.print(dir.toString());
                pw.print(lsep);
            }
        } catch (IOException io) {
            try {
                pw.write(lsep);
                pw.write(lsep);
            } catch (Exception e) {
            }
        } finally {
            if (berIn != null) {
                try {
                    berIn.close();
                } catch (IOException e) {
                }
            }
        }
        // The pre-decrement undoes the final increment: after three records recordCount is 4 and
        // the report says 3.
        logBerEvent(resolver.resolve("ber.display.report", new Object[] {
            new Integer(--recordCount), System.getProperty("user.name")
        }));
        try {
            pw.flush();
            pw.close();
            pw = null;
        } catch (Exception e) {
        }
        if (returnTempFile)
            return tmpFile;
        return null;
    }

    /**
     * Copies raw PDB records, unconverted, from the database file to os after skipping
     * skipRecords; a numberOfRecords of -1 means no limit. os is closed when done, and also when
     * the handler cannot be set up.
     */
    public void extractBerRecords(RegisteredDatabase rd, int numberOfRecords, int skipRecords, OutputStream os) throws
        IOException, UnrecognizedRecordHandlerException, IllegalParameterException {
        RecordHandler rh = null;
        IniFile iniFile = null;
        byte record[] = null;
        BufferedOutputStream bos = new BufferedOutputStream(os, 16384);
        boolean opened = false;
        try {
            rh = RecordHandler.getHandler("PDB");
            iniFile = new IniFile(rd.getDescFile());
            rh.Input(rd.getDatabaseFile(), iniFile);
            opened = true;
        } finally {
            // If getHandler, reading the description file or Input throws, os is closed here and
            // the exception propagates.
            if (!opened) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
        if (numberOfRecords == -1)
            numberOfRecords = 0x7fffffff;
        // A malformed record counts as skipped and skipping goes on.
        for (int i = 0; i < skipRecords; i++) {
            try {
                record = rh.loadRecord();
            } catch (MalformedRecordException e) {
                continue;
            }
            if (record == null)
                break;
            record = null;
        }

        int i = 0;
        do {
            if (i >= numberOfRecords)
                break;
            try {
                record = rh.loadRecord();
                if (record == null)
                    break;
                bos.write(record, 0, record.length);
                i++;
            } catch (MalformedRecordException mre) {
                try {
                    logEvent(mre, getLocalizedString("exception.recordFormat") + getLocalizedString("record.number") + resolver.resolve(i + 1));
                } catch (Exception e) {
                }
            }
            record = null;
        } while (true);
        try {
            bos.flush();
            bos.close();
        } catch (Exception e) {
        }
        bos = null;
        if (rh != null)
            logBerEvent(generateRecordHandlerReport(rh, skipRecords));
    }

    /**
     * Resolves the log path from "ber.log" on every call, and closes the stream if a write fails
     * before reporting through logEvent.
     */
    protected void logBerEvent(String event) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(getLocalizedString("ber.log"), true);
            fos.write(resolver.resolve(new Date()).getBytes());
            fos.write(lsep.getBytes());
            fos.write(event.getBytes());
            fos.write(lsep.getBytes());
            fos.close();
            fos = null;
        } catch (Exception e) {
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException ex) {
            }
            try {
                logEvent(e, getLocalizedString("exception.unknown"));
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Fills "recordhandler.report" through resolver with the handler's class name, its counters,
     * skipRecords and the user name; a null handler gives null.
     */
    protected String generateRecordHandlerReport(RecordHandler rh, int skipRecords) {
        if (rh == null)
            return null;
        Object args[] = {
            rh.getClass().getName(), new Integer(rh.getNumBytesRead()), new Integer(rh.getNumGarbageBytesRead()), new Integer(rh.getNumRecordsConverted()), new Integer(rh.getNumRecordsMade()), new Integer(rh.getNumRecordsRead()), new Integer(skipRecords), System.getProperty("user.name")
        };
        return resolver.resolve("recordhandler.report", args);
    }

    /**
     * Runs the menu loop: each answer is matched against the localized responses for display,
     * extract and exit. End of input or an empty line returns, and anything else prints an
     * invalid-selection message before the menu repeats.
     */
    public static void main(String args[]) throws Exception {
        System.out.println("\n\n\n\n\n");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        BERRecords ber = new BERRecords();
        do {
            System.out.print(ber.getLocalizedString("ber.menu"));
            String response = in.readLine();
            if (response == null)
                return;
            if (response.equals(ber.getLocalizedString("ber.display.response")))
                doDisplayRecords(in, ber);
            else
            if (response.equals(ber.getLocalizedString("ber.extract.response")))
                doExtractRecords(in, ber);
            else
            if (response.equals(ber.getLocalizedString("ber.exit.response")))
                ber.exitSsdot();
            else
            if ("".equals(response)) {
                return;
            } else {
                System.out.println(ber.getLocalizedString("menu.invalidSelection"));
            }
            System.out.println("\n\n\n\n\n");
        } while (true);
    }

    /**
     * Asks for a BER file until one exists, and an empty answer cancels; then asks for an output
     * path. An empty path selects the console, which makes displayBerRecords return a temporary
     * file that is shown screenFull lines at a time.
     */
    private static void doDisplayRecords(BufferedReader in, BERRecords ber) throws Exception {
        File file = null;
        while (file == null) {
            System.out.print(ber.getLocalizedString("ber.display.menu1") + " ");
            String response = in.readLine();
            if (response.equals(""))
                return;
            file = new File(response);
            if (!file.exists()) {
                System.out.println(ber.getLocalizedString("exception.fileNotFound") + " " + file.getAbsolutePath());
                file = null;
            }
        }

        System.out.print("\n" + ber.getLocalizedString("ber.display.menu2") + " ");
        String response = in.readLine();
        OutputStream os;
        if ("".equals(response))
            os = System.out;
        else
            os = new FileOutputStream(response);
        try {
            File tmpFile = ber.displayBerRecords(file, os);
            if (tmpFile != null) {
                BufferedReader br = new BufferedReader(new FileReader(tmpFile));
                int count = 0;
                int screenFull;
                try {
                    // Page size comes from the localized "screenFull" entry; a missing or
                    // non-numeric value falls back to 13 lines.
                    screenFull = Integer.parseInt(ber.getLocalizedString("screenFull"));
                } catch (Exception e) {
                    screenFull = 13;
                }
                String line;
                while ((line = br.readLine()) != null) {
                    System.out.println(line);
                    count++;
                    if (count % screenFull == 0) {
                        System.out.print("\nPress [ENTER] to continue or 'q' to quit: ");
                        response = in.readLine();
                        if (response.equalsIgnoreCase("q"))
                            break;
                    }
                }
                br.close();
                // The temporary file is removed at once rather than waiting for deleteOnExit.
                tmpFile.delete();
            }
        } catch (FileNotFoundException fnfe) {
            System.out.println(fnfe.getMessage());
        }
        return;
    }

    /**
     * Prompts for a database name until Registration finds it, then for a record count and a skip
     * count, where an empty answer keeps -1 (all records) or 0, and finally for the output file
     * path passed to extractBerRecords.
     */
    private static void doExtractRecords(BufferedReader in, BERRecords ber) throws Exception {
        RegisteredDatabase rd = null;
        int numrecs = -1;
        int skiprecs = 0;
        boolean valid = false;
        while (!valid) {
            System.out.print("\n" + ber.getLocalizedString("ber.extract.menu1") + " ");
            String response = in.readLine();
            if (response.equals(""))
                return;
            try {
                rd = (new Registration(ber.getLanguage(), ber.getCountry())).getDatabaseByName(response);
                valid = true;
            } catch (NonExistentDatabaseException nede) {
                System.out.print(ber.getLocalizedString("exception.noSuchDatabase"));
                System.out.println(" : " + response);
            }
        }

        valid = false;
        while (!valid) {
            System.out.print("\n" + ber.getLocalizedString("ber.extract.menu2") + " ");
            String response = in.readLine();
            if (response.equals(""))
                valid = true;
            else
            try {
                numrecs = Integer.parseInt(response);
                valid = true;
            } catch (NumberFormatException nfe) {
                System.out.println(ber.getLocalizedString("exception.numberFormat"));
            }
        }

        valid = false;
        while (!valid) {
            System.out.print("\n" + ber.getLocalizedString("ber.extract.menu3") + " ");
            String response = in.readLine();
            if (response.equals(""))
                valid = true;
            else
                try {
                    skiprecs = Integer.parseInt(response);
                    valid = true;
                } catch (NumberFormatException nfe) {
                    System.out.println(ber.getLocalizedString("exception.numberFormat"));
                }
        }

        System.out.print("\n" + ber.getLocalizedString("ber.extract.menu4") + " ");
        String response = in.readLine();
        ber.extractBerRecords(rd, numrecs, skiprecs, new FileOutputStream(response));
        System.out.println("\n" + ber.resolver.resolve("ber.successfulExtract", new Object[] {(new File(response)).getCanonicalPath()}));
    }
}
