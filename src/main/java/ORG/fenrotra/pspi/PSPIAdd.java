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
	DataDir reqDir = new DataDir(PS_ADD_REQUEST, (byte)1);

	// Add database ID to request
	reqDir.add(PS_DATABASE_ID_TAG, 1, database);

	// Add required fields
	DataDir addDir = reqDir.add(PS_ADD_CD_TAG, 1);
	// CDName stays null unless setCDName was called before buildRequest.
	addDir.add(PS_CD_NAME_TAG, 1, CDName);
	DataDir marcDir = addDir.add(PS_MARC_BIB_REC_TAG, 1);
	marcDir.add(marcRecord);

	// Convert request to packet
	return(new BerString(reqDir));
    }

    /**
     * parse response
     */
    public void parseResponse(DataDir resDir) {
	// The response is only printed; nothing from it is kept.
	System.out.println("<resDir>\n" + resDir + "\n</resDir>");
    }
}
