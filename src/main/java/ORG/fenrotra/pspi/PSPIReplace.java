/*
 * Sends a record to replace one on the server. buildRequest converts the record from setRecord
 * into USMARC bytes and places them, with date, under a replace sub-field. Any exception during
 * conversion or building is printed and buildRequest returns null instead of a packet.
 */
package ORG.fenrotra.pspi;

import ORG.fenrotra.RecordHandler.RecordHandler;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;

public class PSPIReplace extends PSPIObject {
    private int database = 1;
    private DataDir marcRecord = null;
    private long date = 0;

    public PSPIReplace(PSPIConnection conn) {
        super(conn);
    }

    public void setRecord(DataDir marcRecord) {
	this.marcRecord = marcRecord;
    }

    public void setDate(long date) {
	this.date = date;
    }

    public BerString buildRequest() {
        try {
            RecordHandler rh = RecordHandler.getHandler("USMARC");
            rh.Input(null);
            // The record must be set before buildRequest; conversion works on whatever marcRecord
            // holds at call time.
            byte[] record = rh.fromDataDir(marcRecord);

            // Add APDU to perform the operation
            DataDir reqDir = new DataDir(PS_REPLACE_REQUEST, (byte)1);

            // Add replace request
            DataDir sub = reqDir.add(PS_REPLACE_OLUC_TAG, 1);
            // Add required fields
            sub.add(PS_MARC_BIB_REC_TAG, 1, record);
            // date is 0 unless setDate was called.
            sub.add(PS_DATE_REPLACED_TAG, 1, date);

            // Convert request to packet
            return(new BerString(reqDir));
        } catch (Exception e) {
            e.printStackTrace();
            return(null);
        }
    }

    public void parseResponse(DataDir resDir) {
	System.out.println("PSPIReplace");
        // The reply is printed only when the inherited status is nonzero.
        if (status != 0)
            System.out.println("<resDir>\n" + resDir + "\n</resDir>");
    }
}
