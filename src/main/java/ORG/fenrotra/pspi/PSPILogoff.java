package ORG.fenrotra.pspi;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;

/**
 * A logoff request is the bare APDU with no fields; the response is only logged.
 */
public class PSPILogoff extends PSPIObject {

    public PSPILogoff(PSPIConnection conn) {
        super(conn);
    }

    public BerString buildRequest() {
	// Add APDU to perform the operation
        DataDir reqDir = new DataDir(PS_LOGOFF_REQUEST, (byte)1);

	// Convert request to packet
	return(new BerString(reqDir));
    }

    public void parseResponse(DataDir resDir) {
	System.out.println("PSPILogoff");
    }
}
