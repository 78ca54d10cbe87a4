/*
 * Extends the inherited ILLMIMEEmail validation, which runs first. It fails with FailurePage code
 * 71 when clientIdentifier or needBeforeDate is present but empty.
 */
package ORG.fenrotra.obi.extverb;

import ORG.fenrotra.jassi.FailurePage;
import ORG.fenrotra.webz.ILLMIMEEmail;

public class MnScuMimeILLEmail extends ILLMIMEEmail {
	@Override
	protected void validateParms() throws FailurePage {
		final String method = "MnScuMimeILLEmail.validateParms()";
		user.out.println( 1, method, "Enter method." );

		super.validateParms();

		// Null values pass. The identifier is checked first, so its message wins when both are
		// empty.
		if (patron.clientIdentifier != null) {
			if (patron.clientIdentifier.length() == 0) {
				throw new FailurePage( 71, "Please enter your Barcode." );
			}
		}

		if (patron.needBeforeDate != null) {
			if (patron.needBeforeDate.length() == 0) {
				throw new FailurePage( 71, "Please provide a Need By Date." );
			}
		}

		user.out.println( 1, method, "Exit method." );
	}
}
