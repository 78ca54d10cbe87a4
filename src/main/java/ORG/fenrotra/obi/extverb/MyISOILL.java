/*
 * Runs the inherited ISOILL validation and then requires name, status, identification number and
 * department. Any of these that is present but empty raises FailurePage with isoillRequestError
 * and the matching prompt.
 */
package ORG.fenrotra.obi.extverb;

import ORG.fenrotra.jassi.FailurePage;
import ORG.fenrotra.webz.ISOILL;
import ORG.fenrotra.webz.WebZErrors;

public class MyISOILL extends ISOILL {

    @Override
	protected void validateParms() throws FailurePage {
        final String method = "MyISOILL.validateParms()";
        user.out.println( 1, method, "Enter method." );

        super.validateParms();

        // Checks run in this order, and the first empty field stops validation, so only one prompt
        // is shown. A null field is not checked.
        if (patron.clientName != null) {
            if (patron.clientName.length() == 0) {
                throw new FailurePage( WebZErrors.isoillRequestError, "Please enter your name." );
            }
        }
        if (patron.clientStatus != null) {
            if (patron.clientStatus.length() == 0) {
                throw new FailurePage( WebZErrors.isoillRequestError, "Please enter your status." );
            }
        }
        if (patron.clientIdentifier != null) {
            if (patron.clientIdentifier.length() == 0) {
                throw new FailurePage( WebZErrors.isoillRequestError, "Please enter your Identification number." );
            }
        }
        if (patron.clientDepartment != null) {
            if (patron.clientDepartment.length() == 0) {
                throw new FailurePage( WebZErrors.isoillRequestError, "Please enter your department." );
            }
        }

        user.out.println( 1, method, "Exit method." );
    }
}
