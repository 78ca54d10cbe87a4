/*
 * Adds two checks after the inherited ISOILL validation, which runs first: a barcode
 * (clientIdentifier) or need-by date that is present but empty raises FailurePage with
 * isoillRequestError.
 */
package ORG.fenrotra.obi.extverb;

import ORG.fenrotra.jassi.FailurePage;
import ORG.fenrotra.webz.ISOILL;
import ORG.fenrotra.webz.WebZErrors;

public class MnScuISOILL extends ISOILL {
    @Override
	protected void validateParms() throws FailurePage {
        final String method = "MnScuISOILL.validateParms()";
        user.out.println( 1, method, "Enter method." );
        super.validateParms();

        // A null field is skipped and only an empty string fails. The barcode is checked before
        // the date, so its message wins.
        if (patron.clientIdentifier != null) {
            if (patron.clientIdentifier.length() == 0) {
                throw new FailurePage( WebZErrors.isoillRequestError, "Please enter your Barcode." );
            }
        }

        if (patron.needBeforeDate != null) {
            if (patron.needBeforeDate.length() == 0) {
                throw new FailurePage( WebZErrors.isoillRequestError, "Please provide a Need By Date." );
            }
        }

        user.out.println( 1, method, "Exit method." );
    }
}
