package ORG.fenrotra.dbbuilder;

import ORG.fenrotra.RecordHandler.MalformedRecordException;
import ORG.fenrotra.RecordHandler.RecordHandler;
import ORG.fenrotra.RecordHandler.UnrecognizedRecordHandlerException;
import ORG.fenrotra.util.IllegalParameterException;
import ORG.fenrotra.util.IniFile;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * This class uses the BERRecords class's methods of BER extraction to
 * extract the records from a partitioned database.
 * @see ORG.fenrotra.dbbuilder.BERRecords
 */
public class PartitionedBER extends BERRecords {
    
    /**
     * Default constructor.
     */
    public PartitionedBER() {}
    
    /**
     * Starts the class with a specific default locale.
     * @param language The (left-most part of the) Locale to use.
     * @param country the (right-most part of the) Locale to use.
     */
    public PartitionedBER(String language, String country) {
        super(language, country);
    }
    
    /**
     * Starts the class with a specific default locale.
     * @param locale The Locale to use.
     */
    public PartitionedBER(Locale locale) {
        super(locale);
    }
    
    /**
     * Extracts records from a partitioned database, one partition after
     * the other.
     * @param rd The RegisteredDatabase that represents the database to extract 
     * the records from.
     * @param numberOfRecords The maximum number of records to extract. Use
     * -1 to indicate no maximum.
     * @param skipRecords The number of records that should be skipped before
     * extraction starts.  The skipped records are not counted in the 
     * numberOfRecords.
     * @param os The output stream that receives the records.
     * @throws IOException if something goes wrong with the reading of the files.
     * @throws UnrecognizedRecordHandlerException when the appropriate 
     * handler cannot be found to handle the files being read.
     * @throws IllegalParameterException if something is wrong with the
     * specified parameters to this method.
     */
    public void extractBerRecords(RegisteredDatabase rd, 
                                  int numberOfRecords, 
                                  int skipRecords, 
                                  OutputStream os) 
        throws IOException, UnrecognizedRecordHandlerException, IllegalParameterException {
        // A database that is not partitioned is extracted by the superclass, so everything below
        // assumes at least one partition description.
        if (!rd.isPartitioned()) {
            super.extractBerRecords(rd, numberOfRecords, skipRecords, os);
            return;
        }
        // -1 becomes Integer.MAX_VALUE so that the single "records >= numberOfRecords" test also
        // covers the unlimited case.
        if (numberOfRecords == -1) numberOfRecords = Integer.MAX_VALUE;
        
        IniFile[] inis = rd.getPartitionDescriptions();
        // One "PDB" handler instance is reused for every partition, so its statistics are read
        // after each partition.
        RecordHandler rh = RecordHandler.getHandler("PDB");
        PartitionedHandler ph = new PartitionedHandler();
        ph.setClassName(rh);
        String fileName = null;
        byte[] record = null;
        int records = 0;
        int skipCount = 0;
        boolean malformed = false;
        
        BufferedOutputStream bos = new BufferedOutputStream(os, 16*1024);
        for (int i = 0; i < inis.length; i++) {
            fileName = inis[i].getStringValue("DB", "filename", "");
            // The same handler is re-pointed at each partition file in turn.
            rh.Input(fileName, inis[i]);
            
            // A partition ends when loadRecord returns null. A malformed record also leaves record
            // null but is flagged, so reading of the current partition goes on.
            do {
                record = null;
                malformed = false;
                try {
                    record = rh.loadRecord();
                }
                catch (MalformedRecordException mre) {
                    malformed = true;
                    try {
                        // The record number counts skipped and written records together. A failure
                        // while logging is ignored so that extraction goes on.
                        logEvent(mre, 
                                 getLocalizedString("exception.recordFormat")
                                    + getLocalizedString("record.number")
                                    + resolver.resolve(skipCount + records));
                    }
                    catch (Exception ex) {}
                }
                // skipCount stops growing at skipRecords + 1, and only then are records written.
                // With skipRecords = 2, the first two loads are dropped and the third is written.
                if (skipCount <= skipRecords && (record != null || malformed)) skipCount++;
                if (skipCount > skipRecords && record != null) {
                    bos.write(record, 0, record.length);
                    records++;
                }
                // Nulling record leaves the inner loop once the limit is reached; the break below
                // then leaves the partition loop.
                if (records >= numberOfRecords) {
                    record = null;
                    malformed = false;
                }
            } while (record != null || malformed);
            // Statistics are taken after each partition, including the one cut short by the limit.
            ph.add(rh);
            if (records >= numberOfRecords) break;
        }
        bos.flush();
        // Closing the buffered stream also closes the caller's stream os.
        bos.close();
        // The decrement turns skipCount back into the number skipped: skipRecords = 2 leaves
        // skipCount at 3, so 2 is reported.
        ph.setSkipRecords(--skipCount);
        logBerEvent(ph.generateReport("recordhandler.report"));
    }

    /**Record Handler reporting mechanism.*/
    public static class PartitionedHandler {
        
        /**Initialize all fields.*/
        public PartitionedHandler() {
            recordsRead = 0;
            recordsMade = 0;
            recordsConverted = 0;
            garbageBytes = 0;
            bytesRead = 0;
        }
        
        /**
         * Collects statistics from an instance of {@link ORG.fenrotra.RecordHandler.RecordHandler RecordHandler}.
         * The bytes read are summed up, the other values are taken over.
         * @param rh The record handler to get the statistics from.
         */
        public void add(RecordHandler rh) {
            // Only the byte count is summed over partitions; the other counts are overwritten, so
            // they hold the values from the last call.
            bytesRead += rh.getNumBytesRead();
            garbageBytes = rh.getNumGarbageBytesRead();
            recordsConverted = rh.getNumRecordsConverted();
            recordsMade = rh.getNumRecordsMade();
            recordsRead = rh.getNumRecordsRead();
        }
        
        /**
         * Sets the name of the RecordHandler used in processing file(s).
         * @param rh A RecordHandler instance.
         */
        public void setClassName(RecordHandler rh) {
            className = rh.getClass().getName();
        }
        
        /**
         * Set the skipRecord value in the report.  This specifies how many
         * records were skipped before extraction started.
         * @param skipRecords The number of records skipped.
         */
        public void setSkipRecords(int skipRecords) {
            this.skipRecords = skipRecords;
        }
        
        /**
         * Generates an extraction report based on the template given.
         * @param template The template used as part of the resolution method.
         * @return A string containing the resolved template with the tags 
         * replaced with actual values.
         */
        public String generateReport(String template) {
            // The order of this array must match the argument positions used in the report
            // template.
            Object[] args = {className,
                             new Integer(bytesRead),
                             new Integer(garbageBytes),
                             new Integer(recordsConverted),
                             new Integer(recordsMade),
                             new Integer(recordsRead),
                             new Integer(skipRecords),
                             System.getProperty("user.name", "unknown")
                            };
            return StringResolver.getResolver().resolve(template, args);
        }
        
        /**Name of the class.*/ String className = "";
        /**Number of bytes read in.*/ int bytesRead;
        /**Number of garbage bytes read.*/ int garbageBytes;
        /**Number of records converted.*/ int recordsConverted;
        /**The resulting number of records extracted.*/ int recordsMade;
        /**The number of records that were processed.*/ int recordsRead;
        /**The number of records skipped before extraction.*/ int skipRecords = 0;
    }
}
