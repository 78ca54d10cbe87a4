/*
 * Runs a find query against database 1 and keeps the first record in the reply. buildRequest wraps
 * the text set by setQuery, with the database ID, into a find request. parseResponse looks up
 * fields in the reply by slash-separated paths. It keeps the record's raw bytes in marcData and a
 * USMARC-parsed DataDir in marcRecord, and adds two number fields to that DataDir when the reply
 * carries them.
 */
package ORG.fenrotra.pspi;

import ORG.fenrotra.RecordHandler.RecordHandler;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;

import java.util.Vector;

public class PSPIFind extends PSPIObject {
    private int database = 1;
    private String query_string = null;
    private DataDir marcRecord = null;
    private byte[] marcData = null;
    private long num = 1;
    /**
     * Each buildRequest call overwrites this with a new request tree.
     */
    private DataDir reqDir = null;

    public PSPIFind(PSPIConnection conn) {
        super(conn);
    }

    public void setNum(long num) {
        this.num = num;
    }

    public long getNum() {
        return(num);
    }

    public void setQuery(String q) {
        this.query_string = q;
    }

    public DataDir marcRecord() {
        return(marcRecord);
    }

    public byte[] marcData() {
        return(marcData);
    }

    public BerString buildRequest() {
	// Add APDU to perform the operation
        reqDir = new DataDir(PS_FIND_REQUEST, (byte)1);

	// Add database ID to request
	reqDir.add(PS_DATABASE_ID_TAG, 1, database);

	// Add required fields
        DataDir queryDir = reqDir.add(PS_QUERY_FIND_TAG, 1);
	// The query text is sent unchanged, for example "bn 0387176942" when PSPITest runs without
	// arguments.
	queryDir.add(PS_FIND_STRING_TAG, 1,
            query_string);

	// Convert request to packet
	return(new BerString(reqDir));
    }

    public void parseResponse(DataDir resDir) {
	System.out.println("PSPIFind");
        if (status != 0) {
            System.out.println("<resDir>\n" + resDir + "\n</resDir>");
        }

        // content of PSPI message is one marc record
        FormatBerUtil x = new FormatBerUtil();
        // fieldVector returns every node that matches the path; only the first match is used as
        // the record.
        Vector dirVector = 
            x.fieldVector(resDir, "131/132/175/167/168");
        // A response without a record (no hits, an error) leaves no record from an earlier find.
        marcData = null;
        marcRecord = null;
        if (dirVector.size() > 0) {
            DataDir marcDir = (DataDir)dirVector.elementAt(0);
            byte[] record = marcDir.data();
            // The raw bytes are stored before conversion, so marcData is set even when USMARC
            // parsing later throws and marcRecord stays null.
            this.marcData = record;
            try {
                RecordHandler rh = RecordHandler.getHandler("USMARC");
                rh.Input(null);
                DataDir dir = rh.toDataDir(record);
                // These two lookups share the parent path 131/132/175/167 with the record and
                // differ only in the last field id.
                dirVector = 
                    x.fieldVector(resDir, "131/132/175/167/155");
                if (dirVector.size() > 0) {
                    DataDir dateReplaced = (DataDir)dirVector.elementAt(0);
                    // The number is read as a long and stored as its decimal text; for example,
                    // 12345 becomes the string "12345" in field 1064.
                    dir.add(1064, 2, String.valueOf(dateReplaced.getLong()));
                }
                dirVector = 
                    x.fieldVector(resDir, "131/132/175/167/87");
                if (dirVector.size() > 0) {
                    DataDir dateUsed = (DataDir)dirVector.elementAt(0);
                    dir.add(1065, 2, String.valueOf(dateUsed.getLong()));
                }
                // Set only when conversion succeeded; on an exception marcRecord stays null.
                this.marcRecord = dir;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
