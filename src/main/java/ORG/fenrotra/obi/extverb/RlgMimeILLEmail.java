/*
 * After the inherited ILLMIMEEmail validation, fails with FailurePage code 71 when clientName or
 * clientIdentifier is present but empty.
 */
package ORG.fenrotra.obi.extverb;

import ORG.fenrotra.jassi.FailurePage;
import ORG.fenrotra.webz.ILLMIMEEmail;

public class RlgMimeILLEmail extends ILLMIMEEmail {
	@Override
	protected void validateParms() throws FailurePage {
		final String method = "RlgMimeILLEmail.validateParms()";
		user.out.println( 1, method, "Enter method." );

		super.validateParms();

		// Null fields are skipped, and the name is checked first.
		if (patron.clientName != null) {
			if (patron.clientName.length() == 0) {
				throw new FailurePage( 71, "Please provide your name." );
			}
		}
		if (patron.clientIdentifier != null) {
			if (patron.clientIdentifier.length() == 0) {
				throw new FailurePage( 71, "Please enter your Id Number." );
			}
		}

		user.out.println( 1, method, "Exit method." );
	}
}
