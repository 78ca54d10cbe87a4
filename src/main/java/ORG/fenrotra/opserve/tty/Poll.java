/*
 * Runs the base Cmd handling under the name "Poll", then prints the server table through the List
 * command with the same parameters.
 */
package ORG.fenrotra.opserve.tty;

import java.util.StringTokenizer;

class Poll extends Cmd {

	// begin member methods

	@Override
	public boolean invoke(String cmdName, StringTokenizer paramTokenizer,
	    SSAdmin ssadmin) {
		try { // begin try
			// A tokenizer can be read only once, so the parameters are copied to a string and each
			// call gets a fresh tokenizer over it.
			StringBuffer params = new StringBuffer();
			while (paramTokenizer.hasMoreTokens()) {
				params.append(" ").append(paramTokenizer.nextToken());
			}
			paramTokenizer = new StringTokenizer(params.toString());
			super.invoke("Poll", paramTokenizer, ssadmin);
			StringBuffer name = new StringBuffer();
			List listCmd = (List) SSAdmin.getCmd("List", name);
			paramTokenizer = new StringTokenizer(params.toString());
			listCmd.invoke("List", paramTokenizer, ssadmin);
		} // end try
		catch (Exception e) {
			// Any failure, including the cast to List, is printed with a stack trace, and the
			// command still returns true.
			System.out.println(new StringBuffer().append(
					"The poll command failed: ").append(e).toString());
			e.printStackTrace();
		} // end catch

		return true;
	}

	// end member methods
}
