/*
 * Runs the RemoteZ normalization, then replaces each spaced double dash " -- " in the first term
 * with a single space.
 */
package ORG.fenrotra.qnorm;

import ORG.fenrotra.qparse.TermNormalizer;
import ORG.fenrotra.util.Util;

public class SirsiPhraseNormalizer extends RemoteZTermNormalizer implements TermNormalizer {
public String[] filterit(String query) {
	String[] q = super.filterit(query);
	if (q != null && q[0] != null)
		q[0] = Util.replaceString(q[0]," -- "," ");
	return q;
    }
}
