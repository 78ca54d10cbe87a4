/*
 * Adds one check after the inherited ISOILL validation: a clientIdentifier that is present but
 * empty raises FailurePage with isoillRequestError asking for an Id Number, while null passes.
 */
package ORG.fenrotra.obi.extverb;

import ORG.fenrotra.jassi.FailurePage;
import ORG.fenrotra.webz.ISOILL;
import ORG.fenrotra.webz.WebZErrors;

public class TlcISOILL extends ISOILL {
    @Override
	protected void validateParms() throws FailurePage {
        final String method = "TlcISOILL.validateParms()";
        user.out.println( 1, method, "Enter method." );
        super.validateParms();


        if (patron.clientIdentifier != null) {
            if (patron.clientIdentifier.length() == 0) {
                throw new FailurePage( WebZErrors.isoillRequestError, "Please enter your Id Number." );
            }
        }

        user.out.println( 1, method, "Exit method." );
    }

}
