package ORG.fenrotra.pspi;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;

/**
 * Builds an add request that sends one MARC record under field 168, nested in field 41 next to the
 * CD name.
 */
public class PSPIAdd extends PSPIObject {
    private int database = 1;
    private DataDir marcRecord = null;
    private String CDName = null;

    public PSPIAdd(PSPIConnection conn) {
        super(conn);
    }

    public void setRecord(DataDir marcRecord) {
	this.marcRecord = marcRecord;
    }

    public void setCDName(String CDName) {
	this.CDName = CDName;
    }

    /**
     * Build APDU request
     */
    public BerString buildRequest() {
	long date = 19980823;

	// Add APDU to perform the operation
	DataDir reqDir = new DataDir(1, (byte)1);

	// Add database ID to request
	reqDir.add(24, 1, database);

	// Add required fields
	DataDir addDir = reqDir.add(41, 1);
	// CDName stays null unless setCDName was called before buildRequest.
	addDir.add(17, 1, CDName);
	DataDir marcDir = addDir.add(168, 1);
	marcDir.add(marcRecord);

	// Convert request to packet
	BerString berRec = new BerString(reqDir);
	return(berRec);
    }

    /**
     * parse response
     */
    public void parseResponse(DataDir resDir) {
	// The response is only printed; nothing from it is kept.
	System.out.println("<resDir>\n" + resDir + "\n</resDir>");
    }
}
