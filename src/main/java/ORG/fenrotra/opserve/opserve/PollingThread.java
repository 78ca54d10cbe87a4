package ORG.fenrotra.opserve.opserve;

import ORG.fenrotra.log.Log;
import ORG.fenrotra.log.StatsLog;
import ORG.fenrotra.util.IniFile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Background thread that loops forever. Each cycle sleeps, then either does the scheduled restart
 * or polls all servers, checks license totals, starts or stops servers by load, and writes the
 * load files.
 */
public class PollingThread extends Thread
{

	/* Local Variables */

	private static final String nL = System.getProperty("line.separator");

	/** Reset the polling period to this many milliseconds when
		the busiest server type is running > 90% of the max WebZ sessions - helps
		OpServe to keep up in high load conditions.
	**/
	private static final int HIGH_USAGE_POLLING_PERIOD = 30000;

	/** Used to initialize data when reading from the config file - if there is any
		problem with those config values, set the max user limits to this value
		basically forcing this to run in unrestricted mode.
	**/
	private static final int MAX_LICENSED_USERS = 99999999;
	private int pollingPeriod;
	private int pollingRetries;
	/**
	 * Static, so setNormalPeriod and every constructor call change it for all instances.
	 */
	private static int normalPollingPeriod;
	private OpServe opserve;

	private Vector webzServerTypes = new Vector();
	private Vector rbServerTypes = new Vector();
	private int maxWebZLicensedUsers = 0;
	private int maxRBLicensedUsers = 0;
	private Date pollDate;

	//-------------------------------------------------------------------------
	/**
	* PollingThread class constructor.
	* Parameter.
	* @param   ini	The INI file used to configure this class
	* @param   ops	The OpServe class instance
	*/
	public PollingThread(IniFile ini, OpServe ops)
	{

		// The default is 300 seconds, which becomes 300000 ms. A value above 2147483 seconds
		// overflows the int after the multiplication.
		normalPollingPeriod = ini.getIntValue("OpServe", "PollingPeriod", 300);
		normalPollingPeriod *= 1000;	// ini units are seconds

		this.pollingPeriod = normalPollingPeriod;

		this.pollingRetries =
			ini.getIntValue("OpServe", "PollingRetries", 5);

		opserve = ops;

		// Get the WebZLicense and RecordBuilderLicense sections from the INI file
		try {

			// The license limits come from OpServe. The INI sections below supply only the lists
			// of server types.
			maxWebZLicensedUsers = 	opserve.getMaxWebZSessions();
			maxRBLicensedUsers = 	opserve.getMaxRBSessions();

			// Seeds the hour the restart check compares against, so a restart cannot fire on the
			// first cycle unless the hour has changed since construction.
			pollDate = new Date();

			// Read in the server types of the WebZLicense section...

			String tmpServer = null;
			String tmpStr = null;

			// Reads ServerType0, ServerType1, ... and stops at the first missing index after 0.
			// With ServerType1, ServerType2 and ServerType4 present, only types 1 and 2 are read.
			for (int i = 0; true; i++)
			{
				tmpStr = new String("ServerType"+i);
				tmpServer = ini.getValue("WebZLicense", tmpStr);
				if (tmpServer != null)
					webzServerTypes.addElement(tmpServer);
				else
				{
					if (i <= 0)
						continue;	// numbering may start at 1
					else
						break;		// end of the list
				}
			}


			// Now read in the server types of the RecordBuilderLicense section

			for (int i = 0; true; i++)
			{
				tmpStr = new String("ServerType"+i);
				tmpServer = ini.getValue("RecordBuilderLicense", tmpStr);
				if (tmpServer != null)
					rbServerTypes.addElement(tmpServer);
				else
				{
					if (i <= 0)
						continue;	// numbering may start at 1
					else
						break;		// end of the list
				}
			}
		} // try
		catch (Exception e)
		{
			// On failure both limits are lifted. Any types read before the exception stay in the
			// lists.
			e.printStackTrace();
			// If there is some kind of problem, set both max licensed users to
			// MAX_LICENSED_USERS (99999999), essentially unrestricting the number
			maxWebZLicensedUsers = MAX_LICENSED_USERS;
			maxRBLicensedUsers = MAX_LICENSED_USERS;
		} // catch
	}  // PollingThread //

	//-------------------------------------------------------------------------

	/** Implements a Thread's run method: periodically polls the servers,
	checks the license limits, writes the load files and starts or stops
	servers according to their load.  Never returns.
	*/
	public void run(){
		String method = "PollingThread.run";

		ServerMap serverMap = this.opserve.getServerMap();
		HostMap hostMap = this.opserve.getHostMap();
		String loadDir = this.opserve.getLoadDir();



		Vector servers = new Vector();
		int i = 0;
		boolean bounced = false;

		while (true){

			bounced = false;
			//Sleep for a period of time, then wake up and poll.
			try{
				// The sleep comes first, so the first poll happens one full period after the
				// thread starts. An interrupt is only printed, and the cycle proceeds.
				sleep(pollingPeriod);
			}
			catch (Exception e){
				e.printStackTrace();
			}

			if(Log.out.traceOn(1))
				Log.out.println(method, "Start method.");

			// Check for ini set restart hour
			if (OpServe.restartHour() != -1) {
				Date d = new Date();
				// Fires on the first cycle that enters restartHour on a matching day (restartDay
				// -1 means any day; getDay counts Sunday as 0). Because pollDate is updated every
				// cycle, it fires at most once per hour change. A polling period longer than an
				// hour can step over the restart hour entirely.
				if ( (d.getHours() != this.pollDate.getHours()) &&
				    (d.getHours() == OpServe.restartHour()) &&
				    ((( OpServe.restartDay() == -1 ) || (OpServe.restartDay() == d.getDay()))) ){ //restart and reconnect to servers...
					Log.out.println(method,"AUTO Restart Time is Hit");
					servers.removeAllElements();
					Enumeration types = serverMap.getTypes();
					while (types.hasMoreElements()){
						String nextType = (String) types.nextElement();
						if (!nextType.equalsIgnoreCase("opserve")){  }
						serverMap.findServers(nextType, null, 0, null, servers);
					}

		            int numServers = servers.size();
					for (i = 0; i < numServers; i++){
						try {
							SiteSearchServer ssServer = (SiteSearchServer)servers.elementAt(i);
							String ssServerType = ssServer.getState().serverType.toLowerCase();
							Log.out.println(method,"STOP for: "+ssServerType);
							// We are not allowed to bounce ourself.
							if (!ssServerType.equalsIgnoreCase("opserve"))
								ssServer.stop(SiteSearchServer.STOP_IMMEDIATELY);
						}
						catch (Exception e) { }
					}


					// Let system catch up to servers going down...
					try { Thread.currentThread().sleep(5000); }
 					catch (Exception e) {  }


					// go through each of the server types and start up minium servers...
					types = serverMap.getTypes();
					while (types.hasMoreElements()){
						String nextType = (String) types.nextElement();
						// We are not allowed to bounce ourself.
						if ("opserve".equalsIgnoreCase(nextType)) {  }
						else {
							// Start a server if fewer than the minimum are running
							if (serverMap.fewerThanMinServers(nextType)){
								Log.out.println(method, "START "+nextType);
								serverMap.startServer(nextType, hostMap);
							}
						}
					}
					// Skips the normal poll for this cycle; polling resumes after the next sleep.
					bounced = true;
				}
				// Updated on every cycle while a restart hour is set, restart or not.
				this.pollDate = d;
			}

			if (!bounced) {

				Hashtable sessionTable = new Hashtable();
				SiteSearchServer ssServer = null;
				String tmpServer = null;
				
				// The vector is reused across cycles and may still hold servers from a restart, so
				// it is cleared first.
				servers.removeAllElements();
				serverMap.findServers(null, null, 0, null, servers);
				
				int serverCount = 0;
				int numServers = servers.size();
				int currentTotalWebZSessions = 0;
				int currentTotalRBSessions = 0;
				
				if(Log.out.traceOn(64))
					Log.out.println(method, 
						"Total number of servers running: "+numServers);

				for(i = 0; i < numServers; i++){
					ssServer = (SiteSearchServer)servers.elementAt(i);
					if(ssServer != null){
						//Go through all the registered servers and poll
						//them.  If one fails to respond, it is deleted.

						// Trying up to pollingRetries times to poll the server.
						boolean quitFlag = false;
						// The first successful poll ends the retries. If pollingRetries is 0 or
						// less, the server is neither polled nor deleted.
						for(int j = 0; (j < this.pollingRetries && !quitFlag); j++){
							try{
								ssServer.poll(pollingPeriod);
								ServerState theState = ssServer.getState();
								String type = theState.serverType.toLowerCase();
								// Sessions are summed per lowercased type. For example, two webz
								// servers reporting 3 and 5 sessions give webz = 8.
								Integer sessions = (Integer)sessionTable.get(type);
								if(sessions == null){
									sessionTable.put(type, new Integer(
										theState.numSessions));
								}
								else{
									sessionTable.put(type, 
										new Integer(sessions.intValue()
										+ theState.numSessions));
								}
								quitFlag = true;
							}
							catch (Exception e){
								// The server is deleted only after its last retry fails.
								if(j == (this.pollingRetries-1)){
									Log.out.println(method, 
										"Removing Server Info from "
										+ "OpServe" + nL
										+ "Server type: "
										+ ssServer.getState().serverType
										+ nL + "Hostname   : "
										+ ssServer.getState()
											.hostname + nL
										+ "Server port: "
										+ ssServer.getState()
											.serverPort + nL);
									ssServer.delete();
								}
							}
						}
					}
				}	// end for

		//
		// Check the number of current sessions for the WebZ site_search
		// based servers, versus the max allowable WebZ users
		//

				int maxCurrentSessions = 0;

				try {

					// Now go through the list of WebZ servers in the WebZLicense section
					// and collect the total currently running
					Enumeration webzTypes = this.webzServerTypes.elements();

					while (webzTypes.hasMoreElements())
					{
						// Lowercased to match the sessionTable keys. A licensed type with no
						// polled server adds nothing to the total.
						tmpServer = ((String)webzTypes.nextElement()).toLowerCase();
						Integer s = (Integer)sessionTable.get(tmpServer);

						if (s == null)
							continue;
						else
							currentTotalWebZSessions += s.intValue();			
					}

					// If we've exceeded the current license count, flag it.
					if (currentTotalWebZSessions > maxWebZLicensedUsers)
					{
						// Flag every WebZ type as over the license; its load file
						// is then written with a maximum of 1 session.

						Enumeration webzTypes2 = this.webzServerTypes.elements();	

						while (webzTypes2.hasMoreElements())
						{
							tmpServer = ((String)webzTypes2.nextElement()).toLowerCase();
							// Marks the type with the MAX_LICENSED_USERS sentinel, which the load
							// file loop turns into a limit of 1. This adds keys even for types
							// that were not polled, so those types get load files too. The
							// sentinel also pushes maxCurrentSessions past 90%, which switches to
							// fast polling.
							sessionTable.put(tmpServer, new Integer(MAX_LICENSED_USERS));
						}

	
						writeLicenseExceededStat("WebZ", currentTotalWebZSessions, maxWebZLicensedUsers);

						Log.out.println("PollingThread", "WebZ Maximum Simultaneous User License " +
							"Exceeded." + nL + "Current Total WebZ Sessions active      = " + 
							currentTotalWebZSessions + nL + 
							"Maximum Simultaneous WebZ Users allowed = " +
							maxWebZLicensedUsers + nL);

					} // if (we’ve exceeded our license)

				}
				catch (Exception e)
				{
					e.printStackTrace();
				} // catch

				if(Log.out.traceOn(64))
					Log.out.println(method, 
						"Current Total WebZ sessions: "+
						currentTotalWebZSessions);

		//
		// Check the number of current sessions for the Record Builder
		// based servers, versus the max allowable Record Builder users
		//
				try {

					// Now go through the list of record builder based servers in the RecordBuilder
					// License section and collect the total currently running
					Enumeration rbTypes = this.rbServerTypes.elements();

					while (rbTypes.hasMoreElements())
					{
						tmpServer = ((String)rbTypes.nextElement()).toLowerCase();
						// This runs after the WebZ check. A type listed in both sections that was
						// flagged there now counts as 99999999 sessions.
						Integer s = (Integer)sessionTable.get(tmpServer);

						if (s == null)
							continue;
						else
							currentTotalRBSessions += s.intValue();			
					}

					// If we've exceeded the current license count, flag it.

					if (currentTotalRBSessions > this.maxRBLicensedUsers)
					{

						// Flag every Record Builder type as over the license; its load
						// file is then written with a maximum of 1 session.
						
						Enumeration rbTypes2 = this.rbServerTypes.elements();
		
						while (rbTypes2.hasMoreElements())
						{
							tmpServer = ((String)rbTypes2.nextElement()).toLowerCase();
							sessionTable.put(tmpServer, new Integer(MAX_LICENSED_USERS));

						}

						writeLicenseExceededStat("Record Builder", currentTotalRBSessions, maxRBLicensedUsers);

						Log.out.println("PollingThread", "RecordBuilder Maximum Simultaneous User License " +
							"Exceeded." + nL + "Current Total RecordBuilder Sessions active      = " + 
							currentTotalRBSessions + nL + 
							"Maximum Simultaneous RecordBuilder Users allowed = " +
							maxRBLicensedUsers + nL);

					} // if (we’ve exceeded our license)
				}
				catch (Exception e)
				{
					e.printStackTrace();

				}
				if(Log.out.traceOn(64))
					Log.out.println(method, 
						"Current Total Record Builder sessions: "+
						currentTotalRBSessions);


		//-----------------------------------------------------------------------------

				// Go through the server types and start or stop servers
				// according to their load.

				Enumeration types = serverMap.getTypes();
		
				while (types.hasMoreElements()){
					String theType = (String) types.nextElement();
	
					if(Log.out.traceOn(64))
						Log.out.println("Type: "+theType);

					// Find all the servers for this type.
					Vector ssServers = new Vector();
					serverMap.findServers(theType, null, 0, null, ssServers);
					serverCount = ssServers.size();

					// Ask the server type if the number running 
					// is appropriate.
					ServerType st = serverMap.getServerType(theType);

					if(Log.out.traceOn(64)){
						Log.out.println(method, 
							"Current Server Type: "
							+ theType 
							+ " serverCount: " 
							+ ssServers.size());
					}

					// When the minimum is maintained, a server is started even if none of this
					// type are running. In that case the load calculation still runs with the
					// pre-start count.
					if(st.getMaintainMinimum() && st.fewerThanMinServers()){
						st.startServer(hostMap);
						System.out.println(theType
							+ ": new server started as number "
							+ "running was less than the minimum.");
					}
					else if (serverCount == 0){
						continue;
					}

					int load = 0;

					for(i = 0; i < serverCount; i++){
						SiteSearchServer ssServ = 
							(SiteSearchServer)ssServers.elementAt(i);

						// A server reporting no load factor counts as a load of 4
						if(ssServ.getState().loadFactor<1){ load += 4;}
						else { load += ssServ.getState().loadFactor;}

					}

					float serverLoad = ((float)load)/serverCount;

					// At most one server per type is stopped or started per cycle.
					switch (st.compareToThresholds(serverLoad)){
					case ServerType.SERVER_LOAD_LOW:
						//Stop a running server...
						Log.out.println(method,
							"Stopping server of type '" + theType 
							+ "' for indication " 
							+ "that the load(" + serverLoad 
							+ ") is below the minumum");
						serverMap.stopServer(theType, hostMap);
						break;

					case ServerType.SERVER_LOAD_HIGH:
						//Start a server...
						Log.out.println(method,
							"Starting another server of type '" + theType 
							+ "' for indication " 
							+ "that the load(" + serverLoad 
							+ ") is above the high load level");
						serverMap.startServer(theType, hostMap);
						break;

					default:
						break;
					}

				}

				// Write a load file for each polled type; a type flagged as over
				// its license gets a maximum of 1 session.  Also find the busiest type.
				Enumeration sessionTypes = sessionTable.keys();
				while (sessionTypes.hasMoreElements()){
					String type = ((String) sessionTypes.nextElement()).toLowerCase();
					// The opserve type gets no load file, but its sessions still count toward the
					// busiest type.
					if (!type.equalsIgnoreCase("opserve")){
						Integer numUsers = (Integer)sessionTable.get(type);
						if (numUsers.intValue() == MAX_LICENSED_USERS)
							serverMap.writeLoadFile(loadDir, type, 1, hostMap);
						else
							serverMap.writeLoadFile(loadDir, type, maxWebZLicensedUsers, hostMap);
					}
					int numSessions = ((Integer)sessionTable.get(type)).intValue();
					if (numSessions > maxCurrentSessions)
						maxCurrentSessions = numSessions;
				}

				// Uses integer arithmetic. With a limit of 250, 9*250/10 = 225, so 226 sessions
				// switch to 30000 ms. 9*99999999 still fits in an int.
				if ( maxCurrentSessions > (9*(this.maxWebZLicensedUsers))/10)
				{
					// If we are above 90% of our Web User licenses, poll
					// a lot faster to keep up...
					this.pollingPeriod = HIGH_USAGE_POLLING_PERIOD;
				}
				else
				{

					// reset - come down off the highwire...
					this.pollingPeriod = normalPollingPeriod;
				}

				// Ask the StatsLog to roll over if needed - don't wait for the
				// next log message from some server to start a new file
				StatsLog.out.rollOver(System.currentTimeMillis());

				if(Log.out.traceOn(1)) {
					Log.out.println(method,"Exit method.");
				}
	
			} // if (!bounced)
		}	// end while(true)
	}  // run //  

	// Sets the "normal" polling period without restarting the app
	public static void setNormalPeriod(long msec)
	{
		// A long above Integer.MAX_VALUE wraps when cast. The new value takes effect when run next
		// resets the period after a normal poll, not during the current sleep.
		normalPollingPeriod = (int)msec;
	} // setNormalPeriod //

	/**
	 * Writes one 15-field comma-separated stats line. Fields 4–8 and 10–14 stay empty. The date
	 * and time use the default time zone. Any failure is only printed.
	 */
	private void writeLicenseExceededStat(String licenseType, int sessions, int maxsessions)
	{
		try
		{
			Date dateString = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
			dateFormat.setTimeZone(TimeZone.getDefault());

			String dateNow = dateFormat.format(dateString);

			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
			timeFormat.setTimeZone(TimeZone.getDefault());
			String timeNow = timeFormat.format(dateString);

			//-------------------------------------------------------------------
             // The 15 stats defined in correct order are as follows:
		 	// 1 date . 2 time . 3 server . 4 host . 5 port . 6 diag . 7 DB
             // 8 base . 9 numHits . 10 totalTime . 11 searchTime
             // 12 receiveTime . 13 sendTime . 14 sessions . 15 errorDescription
             // The session count goes in field 9 and the limit in field 15.

            StringBuffer s = new StringBuffer();
            s.append(dateNow);
            s.append(",");
            s.append(timeNow);
            s.append(",");
            s.append(licenseType + " License");
            s.append(",");
            s.append(",");
            s.append(",");
            s.append(",");
            s.append(",");
            s.append(",");
            s.append(sessions);
            s.append(",");
            s.append(",");
            s.append(",");
            s.append(",");
            s.append(",");
            s.append(",");
            s.append(maxsessions + " User License limit exceeded");

            StatsLog.out.println(s.toString());
   		}
   		catch (Exception e)
   		{
            e.printStackTrace();
        }

	} // writeLicenseExceededStat //
}  // end of PollingThread //
