package ORG.fenrotra.ops;

import ORG.fenrotra.util.IniFile;

/**
 *
 * An OpsClient provides access to ops functionality for servers
 * written in java. In this context, a server is a process that
 * accepts connections over the network, and provides responses to
 * the sender via the same connection.
 *
 */

public interface OpsClient {

	/**
	 * Initializes the client from the server's configuration.
	 *
	 * @param ini - the server's ini file
	 */
	public void init(IniFile ini)
			throws Exception;

	/**
	 * sets the port number on which the server is running or
	 * listening
	 * @param port - the port number of the server
	 */
	public void setServerPort(int port);


	/**
	 * Registers the server.
	 *
	 * @param serverPort -- the port the server listens on
	 */
	public void register(int serverPort)
			throws Exception;

	/**
	 * Unregisters the server.
	 */
	public void unRegister()
			throws Exception;


	/**
	 * For updating the server activeness, replaces register
	 * for updates.
	 *
	 * @param force -- whether to send the update even if the load factor is unchanged
	 */
	public void updateStatus(boolean force)
			throws Exception;

	/**
	 * Raises an alert.
	 *
	 * @param feature -- the alert data
	 */
	public void alert(Object feature) throws Exception;

	/**
	 * Sets the number of sessions on the current server.
	 *
	 * @param sessionCount - the number of sessions
	 *
	 */
	public void  setSessionCount(int sessionCount);


	/**
	 *sets the session begin stamp
	 */
	public void beginSession(Object subServer);


	/**
	 * Set the processing unit to a specific value
	 * @param fdValue - the value to set the processing units
	 */
	public void setFD(int fdValue);


	/**
	 * Increase the processing units by one
	 */
	public void incrFD();

	/**
	 * Decrease the processing units by one
	 */
	public void decrFD();

	/**
	 * Sets the number of connected clients in the current server
	 * @param clients - the number of connected clients
	 */
	public void setConnectedClients(int clients);


	/**
	 *sets the session end stamp
	 */
	public void  endSession(Object subServer);


	/**
	 * Increases the number of connected clients in the current server
	 * by one
	 */
	public void incrConnectedClients();

	/**
	 * Decrease the number of connected clients in the current server
	 */
	public void decrConnectedClients();

	/**
	 * updates transaction duration and transaction rate
	 */
	public void updateTransRate();

	/**
	 * updates response time
	 * @param newTimer - time in milliseconds
	 */
	public void responseTime(long newTimer);

	/**
	 *
	 * Returns the ServerLocation for the given server type and host ID.
	 *
	 * @param serverType -- the server's type
	 *
	 * @param hostID --  the host ID, or null.
	 */
	public ServerLocation getServerLocation(String serverType,
	                                        String hostID)
			throws Exception;



	/**
	 * Listens for ops commands.
	 */
	public void listenForOpsCommands();

	/**
	 * Return the hostid
	 */
	public String getHostID();
}
