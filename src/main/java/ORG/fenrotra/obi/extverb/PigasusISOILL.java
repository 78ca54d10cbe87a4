/*
 * Adds checks after the inherited ISOILL validation. localInfoTag, otherLocalInfo, and the pair
 * systemIdNumber and accountNo must not be present but empty; each failure raises FailurePage with
 * isoillRequestError.
 */
package ORG.fenrotra.obi.extverb;

import ORG.fenrotra.jassi.FailurePage;
import ORG.fenrotra.webz.ISOILL;
import ORG.fenrotra.webz.WebZErrors;

public class PigasusISOILL extends ISOILL {

    @Override
	protected void validateParms() throws FailurePage {
        final String method = "PigasusISOILL.validateParms()";
        user.out.println( 1, method, "Enter method." );

        super.validateParms();

        if (patron.localInfoTag != null) {
            if (patron.localInfoTag.length() == 0) {
                throw new FailurePage( WebZErrors.isoillRequestError, "The patron.localInfoTag must have the value 'auth'.  Notify your SiteSearch administrator." );
            }
        }
        // Either identifier is enough. The check fails only when both are non-null and both are
        // empty, so one null value skips it.
        if ((patron.systemIdNumber != null) && (patron.accountNo != null)) {
            if ((patron.systemIdNumber.length() == 0) && (patron.accountNo.length() == 0)) {
                throw new FailurePage( WebZErrors.isoillRequestError, "Please provide either your Username or Barcode." );
            }
        }
        // Checked last, so an empty pass phrase is reported only after the earlier fields pass.
        if (patron.otherLocalInfo != null) {
            if (patron.otherLocalInfo.length() == 0) {
                throw new FailurePage( WebZErrors.isoillRequestError, "Please enter your Pass Phrase." );
            }
        }

        user.out.println( 1, method, "Exit method." );
    }
}
