/*
 * Runs the MUNSAVE verb after stdSetup, with the "delete" widget set to "false".
 */
package ORG.fenrotra.mantis.verbs;

import ORG.fenrotra.jassi.RequestManager;

public class MSCLONE extends MUNSAVE
{
	public MSCLONE(){}
	public MSCLONE(RequestManager r){}

	public void runit(RequestManager rMngr)
	{
		super.stdSetup(rMngr);
		// clones to save without delete
		widgets.addElement("delete", "false");
		super.runit(rMngr);
	}
}
