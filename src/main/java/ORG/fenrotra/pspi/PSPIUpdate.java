/*
 * Sends a record for update and reads back the server's version. buildRequest converts marcRecord
 * into USMARC bytes, places date and the record directly in the request without a sub-field,
 * prints the request, and returns null on any exception. parseResponse prints the reply. If a
 * record is found at 229/168, it replaces marcRecord with the parsed copy, so after a successful
 * round trip marcRecord() returns the server's version.
 */
package ORG.fenrotra.pspi;

import ORG.fenrotra.RecordHandler.RecordHandler;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;

import java.util.Vector;

public class PSPIUpdate extends PSPIObject {
    private int database = 1;
    private DataDir marcRecord = null;
    private long date = 19980824;

    public PSPIUpdate(PSPIConnection conn) {
        super(conn);
    }

    public void setRecord(DataDir marcRecord) {
	this.marcRecord = marcRecord;
    }

    public void setDate(long date) {
	this.date = date;
    }

    public DataDir marcRecord() {
        return(marcRecord);
    }

    public BerString buildRequest() {
        try {
            RecordHandler rh = RecordHandler.getHandler("USMARC");
            rh.Input(null);
            byte[] record = rh.fromDataDir(marcRecord);

	    // Add APDU to perform the operation
            DataDir reqDir = new DataDir(PS_UPDATE_REQUEST, (byte)1);

	    // Add required fields
            reqDir.add(PS_DATE_REPLACED_TAG, 1, date);
            // Fields go in the order date, then record, directly under the request node.
            reqDir.add(PS_MARC_BIB_REC_TAG, 1, record);

            System.out.println("<reqDir>\n" + reqDir + "\n</reqDir>");

	    // Convert request to packet
	    return(new BerString(reqDir));
        } catch (Exception e) {
            e.printStackTrace();
            return(null);
        }
    }


    public void parseResponse(DataDir resDir) {
	System.out.println("PSPIUpdate");
	System.out.println("<resDir>\n" + resDir + "\n</resDir>");

        // content of PSPI message is one marc record
        FormatBerUtil x = new FormatBerUtil();
        Vector dirVector = 
            x.fieldVector(resDir, "229/168");
        // Unlike PSPIFind and PSPILock, marcRecord is not cleared first; a reply without a record,
        // or a failed conversion, leaves the record that was sent.
        if (dirVector.size() > 0) {
            DataDir marcDir = (DataDir)dirVector.elementAt(0);
            byte[] record = marcDir.data();
            try {
                RecordHandler rh = RecordHandler.getHandler("USMARC");
                rh.Input(null);
                DataDir dir = rh.toDataDir(record);
                this.marcRecord = dir;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
