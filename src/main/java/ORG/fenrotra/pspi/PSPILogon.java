/*
 * Builds a logon request from the authorization number and password given to the constructor. The
 * level and system fields are fixed at 1, the character-set field at 2, and the product name is
 * fixed. parseResponse only prints the class name and does not examine the reply.
 */
package ORG.fenrotra.pspi;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;

public class PSPILogon extends PSPIObject {
    /**
     * The constructor always overwrites both of these defaults.
     */
    private int logon = 100012300;
    private String passwd = "abcd";

    public PSPILogon(PSPIConnection conn, int logon, String passwd) {
        super(conn);
        this.logon = logon;
        this.passwd = passwd;
    }

    public BerString buildRequest() {
	// Add APDU to perform the operation
        DataDir reqDir = new DataDir(PS_LOGON_REQUEST, (byte)1);

	// Add logon fields to request
        reqDir.add(PS_AUTH_NUM_TAG,
                1, logon);
        reqDir.add(PS_AUTH_LEVEL_TAG,
                1, 1);
        reqDir.add(PS_PRISM_SYSTEM_TAG,
                1, 1);
        reqDir.add(PS_CHARACTER_SETS_TAG,
                1, 2);
        reqDir.add(PS_PASSWORD_TAG,
                1, passwd);
        reqDir.add(PS_PRODUCT_NAME_TAG,
                1, "CatMEWin");

	// Convert request to packet
	return(new BerString(reqDir));
    }

    public void parseResponse(DataDir resDir) {
	System.out.println("PSPILogon");
    }

    /**
     * Prints label and each database ID among dir's direct children, but only when fldid equals
     * id; for example, id 5 with fldid 7 returns at once and prints nothing.
     */
    private void showPermissions(int id, String label, int fldid, DataDir dir) {
        if (fldid != id) return;
        System.out.println("Found " + label);
        for (DataDir subdir = dir.child(); subdir != null;
            subdir = subdir.next()) {
            // database ID field
            if (subdir.fldid() == PS_DATABASE_ID_TAG) {
                System.out.println("    Database: " + subdir.getInt());
            }
        }
    }
}
