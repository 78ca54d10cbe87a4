/*
 * Mirrors PSPILock for releasing a lock. buildRequest puts num under an unlock sub-field, prints
 * the request, and returns null if building throws. parseResponse prints the whole reply on every
 * call and stores nothing from it.
 */
package ORG.fenrotra.pspi;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;

public class PSPIUnLock extends PSPIObject {
    private int database = 1;
    private long num = 1;
    private long date = 0;

    public PSPIUnLock(PSPIConnection conn) {
        super(conn);
    }

    public void setNum(long num) {
        this.num = num;
    }

    public long getNum() {
        return(num);
    }

    public long date() {
        return(date);
    }

    public void setDate(long date) {
	this.date = date;
    }

    public BerString buildRequest() {
        try {
            // Add APDU to perform the operation
            DataDir reqDir = new DataDir(PS_UNLOCK_REQUEST, (byte)1);

            // Add unlock request; the database ID is not sent
            DataDir sub = reqDir.add(PS_UNLOCK_OLUC_TAG, 1);

            // Add required fields
            sub.add(PS_CONTROL_NUM_TAG, 1, num);

            // The request is printed before encoding, as in PSPILock.
            System.out.println("<reqDir>\n" + reqDir + "\n</reqDir>");
            // Convert request to packet
            return(new BerString(reqDir));
        } catch (Exception e) {
            e.printStackTrace();
            return(null);
        }
    }

    public void parseResponse(DataDir resDir) {
	System.out.println("PSPIUnLock");
	System.out.println("<resDir>\n" + resDir + "\n</resDir>");
    }
}
