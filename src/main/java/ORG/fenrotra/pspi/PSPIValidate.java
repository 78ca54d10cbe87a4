/*
 * Asks the server to validate a record and reports the errors it returns. buildRequest sends the
 * record as USMARC bytes with a fixed date and database ID 1, and returns null if conversion
 * throws. parseResponse stores the reply. displayValidationErrors reads the messages from that
 * stored reply, so it needs a reply to have been parsed first.
 */
package ORG.fenrotra.pspi;

import ORG.fenrotra.RecordHandler.RecordHandler;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;

public class PSPIValidate extends PSPIObject {
    private int database = 1;
    private DataDir marcRecord = null;
    private DataDir resDir = null;

    public PSPIValidate(PSPIConnection conn) {
        super(conn);
    }

    public void setRecord(DataDir marcRecord) {
        this.marcRecord = marcRecord;
    }

    public BerString buildRequest() {
	int date = 19980824;
        try {
            RecordHandler rh = RecordHandler.getHandler("USMARC");
            rh.Input(null);
            byte[] record = rh.fromDataDir(marcRecord);

            // Add APDU to perform the operation
            DataDir reqDir = new DataDir(PS_VALIDATE_REQUEST, (byte)1);

            // Add required fields
            reqDir.add(PS_MARC_BIB_REC_TAG, 1, record);
            // The date is a fixed local value; there is no setter for it.
            reqDir.add(PS_DATE_REPLACED_TAG,
                1, date);

            // Add database ID to request
            reqDir.add(PS_DATABASE_ID_TAG, 1, database);

            // Convert request to packet
            return(new BerString(reqDir));
        } catch (Exception e) {
            e.printStackTrace();
            return(null);
        }
    }

    public void parseResponse(DataDir resDir) {
	System.out.println("PSPIValidate");
        System.out.println("<resDir>\n" + resDir + "\n</resDir>");
        // Each response replaces the stored reply, so displayValidationErrors only reports on the
        // latest one.
        this.resDir = resDir;
    }

    public String displayValidationErrors() {
        // Returns null before any reply is stored, and an empty string when the reply holds no
        // validation-error fields.
        if (resDir == null) return(null);

        StringBuffer sb = new StringBuffer();
        // collect the messages (field 38) of every error under field 84
        for (DataDir dir = resDir.child(); dir != null; dir = dir.next()) {
            if (dir.fldid() != PS_VALIDATION_ERROR_TAG) continue;
            // The second level is one node per error, and the third level holds that error's
            // fields; only the text fields are read.
            for (DataDir errDir = dir.child(); errDir != null;
                errDir = errDir.next()) {
                for (DataDir msgDir = errDir.child(); msgDir != null;
                    msgDir = msgDir.next()) {
                    if (msgDir.fldid() != PS_ERR_TEXT_TAG) continue;
                    // Each message ends with a newline; for example, two errors with messages a
                    // and b give "a\nb\n".
                    sb.append(msgDir.getString() + "\n");
                }
            }
        }
        return(sb.toString());
    }
}
