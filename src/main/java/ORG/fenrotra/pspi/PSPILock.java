/*
 * Asks the server to lock the record with control number num and reads the lock reply.
 * buildRequest puts num under a lock sub-field, prints the request, and returns null if building
 * throws. parseResponse clears date and marcRecord first. It then reads the value at 211/167/155
 * into date and converts the record at 211/167/168 with the USMARC handler into marcRecord, adding
 * fields 1064 and 1065 when the reply holds them. If the reply lacks these, date stays 0 and
 * marcRecord stays null.
 */
package ORG.fenrotra.pspi;

import ORG.fenrotra.RecordHandler.RecordHandler;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;

import java.util.Vector;

public class PSPILock extends PSPIObject {
    private int database = 1;
    private long num = 1;
    private DataDir marcRecord = null;
    private long date = 0;

    public PSPILock(PSPIConnection conn) {
        super(conn);
    }

    public void setNum(long num) {
        this.num = num;
    }

    public long getNum() {
        return(num);
    }

    public DataDir marcRecord() {
        return(marcRecord);
    }

    public long date() {
        return(date);
    }

    public BerString buildRequest() {
        try {
            // Add APDU to perform the operation
            DataDir reqDir = new DataDir(PS_LOCK_REQUEST, (byte)1);

            // Add lock request; the database ID is not sent
            DataDir sub = reqDir.add(PS_LOCK_OLUC_TAG, 1);

            // Add required fields
            sub.add(PS_CONTROL_NUM_TAG, 1, num);

            // The request tree is printed to standard output before encoding, on every call.
            System.out.println("<reqDir>\n" + reqDir + "\n</reqDir>");
            // Convert request to packet
            return(new BerString(reqDir));
        } catch (Exception e) {
            e.printStackTrace();
            return(null);
        }
    }

    public void parseResponse(DataDir resDir) {
	System.out.println("PSPILock");
        if (status != 0) {
            System.out.println("<resDir>\n" + resDir + "\n</resDir>");
        }

        FormatBerUtil x = new FormatBerUtil();
        this.date = 0;
        this.marcRecord = null;
        // Only the first node on this path is read; later matches are ignored.
        Vector dirVector = x.fieldVector(resDir, "211/167/155");
        if (dirVector.size() > 0) {
            DataDir dateDir = (DataDir)dirVector.elementAt(0);
            this.date = dateDir.getInt();
        }

        dirVector = x.fieldVector(resDir, "211/167/168");
        if (dirVector.size() > 0) {
            DataDir marcDir = (DataDir)dirVector.elementAt(0);
            // Unlike PSPIFind, the raw record bytes are not kept; only the converted DataDir is
            // stored.
            byte[] record = marcDir.data();
            try {
                RecordHandler rh = RecordHandler.getHandler("USMARC");
                rh.Input(null);
                DataDir dir = rh.toDataDir(record);
                // These two lookups use the lock response path 211/167. When the
                // response lacks that path, fields 1064 and 1065 are not added.
                dirVector = 
                    x.fieldVector(resDir, "211/167/155");
                if (dirVector.size() > 0) {
                    DataDir dateReplaced = (DataDir)dirVector.elementAt(0);
                    dir.add(1064, 2, String.valueOf(dateReplaced.getLong()));
                }
                dirVector = 
                    x.fieldVector(resDir, "211/167/87");
                if (dirVector.size() > 0) {
                    DataDir dateUsed = (DataDir)dirVector.elementAt(0);
                    dir.add(1065, 2, String.valueOf(dateUsed.getLong()));
                }
                // Left null if conversion throws.
                this.marcRecord = dir;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
