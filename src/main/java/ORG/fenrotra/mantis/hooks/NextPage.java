/*
 * Copies the non-blank next arg into the hook's next field, leaving it unchanged when missing or
 * blank, and logs each step to standard output.
 */
package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.xml.om.Element;

public class NextPage extends MantisHook {
	public boolean run(String action, Element el, MantisXML xmltree) {
		System.out.println("NextPage.run()");
		
		String next = args.get("next");
		System.out.println("next = '" + next + "'");
		if(next != null
				&&
						!next.trim().equals(""))
		{
			System.out.println("setting next = '" + next + "'");
			this.next = next;
		}
		
		return isError();
	}
}
