package ORG.fenrotra.pspi;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;

/**
 * Logon sends the number and password with fixed values in fields 10, 111, 19 and 318.
 */
public class PSPILogon extends PSPIObject {
    private int logon = 100012300;
    private String passwd = "abcd";

    public PSPILogon(PSPIConnection conn, int logon, String passwd) {
        super(conn);
        // Constructor arguments always replace the field defaults.
        this.logon = logon;
        this.passwd = passwd;
    }

    public BerString buildRequest() {
	// Add APDU to perform the operation
        DataDir reqDir = new DataDir(62, (byte)1);

	// Add logon fields to request
        reqDir.add(11,
                1, logon);
        reqDir.add(10,
                1, 1);
        reqDir.add(111,
                1, 1);
        reqDir.add(19,
                1, 2);
        reqDir.add(78,
                1, passwd);
        reqDir.add(318,
                1, "CatMEWin");

	// Convert request to packet
	BerString berRec = new BerString(reqDir);
	return(berRec);
    }

    public void parseResponse(DataDir resDir) {
	System.out.println("PSPILogon");
    }

    /**
     * Prints the database IDs (field 24) among dir's children, only when fldid equals id; other
     * children are skipped.
     */
    private void showPermissions(int id, String label, int fldid, DataDir dir) {
        if (fldid != id) return;
        System.out.println("Found " + label);
        for (DataDir subdir = dir.child(); subdir != null;
            subdir = subdir.next()) {
            // database ID field
            if (subdir.fldid() == 24) {
                System.out.println("    Database: " + subdir.getInt());
            }
        }
    }
}
