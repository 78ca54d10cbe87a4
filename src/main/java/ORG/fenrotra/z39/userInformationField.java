package ORG.fenrotra.z39;

import ORG.fenrotra.ber.DataDir;

/**
 * The Init userInformationField: [11] explicitly tagging one EXTERNAL.
 */
public class userInformationField extends DataDir
{
	public userInformationField(External ext) {
		super(11, 2);
		daddDir(ext);
	}
}
