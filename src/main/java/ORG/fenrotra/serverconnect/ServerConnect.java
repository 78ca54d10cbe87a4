package ORG.fenrotra.serverconnect;

import ORG.fenrotra.util.IniFile;

/**
 * A server the web gateway talks to. ServerMngr loads each class named by
 * [<server>] initClass, creates it with its no-arg constructor and calls init.
 */
public interface ServerConnect
{
	/**
	 * Sets the server up from the ini section named serverName.
	 */
	public void init(String serverName, IniFile ini);

	/**
	 * The type of the server, e.g. "Z39" or "ILL".
	 */
	public String serverType();
}
