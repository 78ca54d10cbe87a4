/*
 * Authorizes a session through the session's IClient, either by the client's IP address or by user
 * name and password. It then refreshes the user's searchable databases and re-initializes the
 * session. A new authorization sets dbAuthorizationStatus to 2 (IP) or 3 (name), and only then is
 * the database list fetched and passed to ZUserData.resetDbList. Each failure stores the client's
 * error code and message, ensures a default style, and goes to the bad widget's page. On success,
 * a database chosen earlier that is no longer available leads to an error frame; otherwise the
 * next widget decides the page.
 */
package ORG.fenrotra.mantis.obi;

import ORG.fenrotra.access.IClient;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.jassi.access.AccessUserData;
import ORG.fenrotra.obi.initialize;
import ORG.fenrotra.webz.ZDb;
import ORG.fenrotra.webz.ZUserData;

import java.lang.reflect.Array;
import java.util.Vector;

public class RBAuthorize implements JavaPage{

	public RBAuthorize()
	{
	}

	public void runit(RequestManager rMngr)
	{
		String method = "RBAuthorize.runit()";
		UserStateObject user = rMngr.user;
		DataPairs widgets = rMngr.action.widgets;
		IClient accessClient = (IClient)AccessUserData.get(user);
		ZUserData zUser = ZUserData.get(user);
		StyleTable style = null;
		int dbAuthorizationStatus = 0;
		Vector dbList = null;

		user.out.println(8, method, "Enter method.");

		// get input information from call
		String autho = widgets.get("autho");
		String system = widgets.get("system");
		// The name last authorized in this session. A different autho forces a new name login even
		// when the client already counts as authorized by name.
		String previousAutho = (String)user.get("autho");
		String password = widgets.get("password");
		String displayDbName = (String)user.get("displaydbname");
		String dbname = (String)user.get("dbname");     // global db name
		String ip = null;

		// Reset so that a successful pass leaves no earlier error code or message.
		user.put("code", 0);
		user.put("authomsg", "");

		// Missing autho and password means IP authorization. If the client is already authorized
		// by IP, nothing is redone and the status stays 0, so the database list is kept.
		if((autho == null) && (password == null))
		{
			if(accessClient.authorizedByIP() == false)
			{
				DataPairs httpmsg = rMngr.getHttpMsg();
				ip = httpmsg.get("Peer-Address");
				if(user.out.traceOn(8)) user.out.println("RBAuthorize by IP address: " + ip);
				if (accessClient.authorizeByIP(ip) == false)
				{
					// Print a message and store error code
					user.put("code", accessClient.authorizeErrorCode());
					user.put("authomsg", accessClient.authorizeErrorMessage());
					if(user.out.traceOn(8)) user.out.println("Invalid authorization. error Code= " + accessClient.authorizeErrorCode() + " " + accessClient.authorizeErrorMessage());

					if(!user.containsKey("style")){
						user.put("style", "default");
						if((style = StyleTable.getStyle("default")) != null) user.put("StyleTable", style);
					}

					rMngr.makeNext(widgets.get("bad"));
					if(user.out.traceOn(8)) user.out.println("Bad IP Address");
					return;
				}
				dbAuthorizationStatus = 2;
			}
		}
		else if((accessClient.authorizedByName() == false) || (autho == null) || (!autho.equals(previousAutho)))
		{
			if(user.out.traceOn(8)) user.out.println("RBAuthorize by name autho: " + autho + " system: " + system);
			if (accessClient.authorizeByName(autho, system, password) == false)
			{
				user.put("code", accessClient.authorizeErrorCode());
				user.put("authomsg", accessClient.authorizeErrorMessage());
				if(user.out.traceOn(8)) user.out.println("Invalid authorization. error Code= " + accessClient.authorizeErrorCode() + " " + accessClient.authorizeErrorMessage());

				if(user.containsKey("style") == false){
					user.put("style", "default");
					if((style = StyleTable.getStyle("default")) != null) user.put("StyleTable", style);
				}

				rMngr.makeNext(widgets.get("bad"));
				accessClient.close();
				return;
			}
			dbAuthorizationStatus = 3;
			//
			// Retrieve the users data
			//
			user.put("autho", (String)accessClient.get("autho", null));
			user.put("system", (String)accessClient.get("system", null));
			user.put("password", (String)accessClient.get("pwd", null));
			user.put("uid", (String)accessClient.get("uid", null));
			user.put("institutionCode", (String)accessClient.get("instsym", null));
			user.put("userStatus", (Integer)accessClient.get("interfacelevel", null));
			user.put("userResourceKey", (String)accessClient.get("userresourcekey", null));

			String defaultDB = (String)accessClient.get("defaultdb", null);
			// The default database is kept only when it names a known database. For example,
			// defaultdb "books" survives only if ZDb.getSortedNames contains "books"; otherwise
			// the session gets null.
			String[] allDbs=ZDb.getSortedNames();
			if(defaultDB != null) {
				boolean setDefault = false;
				for(int i =0; i< Array.getLength(allDbs); i++) {
					if(allDbs[i].equals(defaultDB)) {
						user.put("defaultdb", defaultDB);
						setDefault = true;
					}
				}
				if(setDefault == false) {
					System.out.println(defaultDB + " is not a database in system");
					user.put("defaultdb", null);
				}
			}
			else {
				user.put("defaultdb", null);
			}

			if(user.out.traceOn(8)) user.out.println("login by "+(String)user.get("autho")+" "+(String)user.get("uid")+".");

			accessClient.loadPersistentUserProfile();
		}

		//
		// Authorization was successful
		//
		if(user.out.traceOn(8)) user.out.println("Authorization succeeded.");

		//
		// If new authorization set up database access selections
		//
		if(dbAuthorizationStatus > 0)
		{
			if(user.out.traceOn(8)) user.out.println("Reset the user's database list");
			// A null list is handled the same way as a rejected login.
			if ((dbList = (Vector)accessClient.getDbList()) == null)
			{
				user.put("code", accessClient.authorizeErrorCode());
				user.put("authomsg", accessClient.authorizeErrorMessage());
				if(user.out.traceOn(8)) user.out.println("Invalid database list. error Code= " + accessClient.authorizeErrorCode() + " " + accessClient.authorizeErrorMessage());

				if(!user.containsKey("style")) {
					user.put("style", "default");
					if((style = StyleTable.getStyle("default")) != null) user.put("StyleTable", style);
				}

				rMngr.makeNext(widgets.get("bad"));
				accessClient.close();
				return;
			}
			if(user.out.traceOn(8)) user.out.println("dbList.size() = " + dbList.size());
			if(user.out.traceOn(8)) user.out.println(autho + " can search "+dbList.toString());
			// The status tells resetDbList whether the list follows IP (2) or name (3)
			// authorization.
			zUser.resetDbList(dbList, dbAuthorizationStatus);
		}

		//
		// Re-initiliaze the session
		//
		JavaPage ize = new initialize();
		ize.runit(rMngr);

		// displayDbName and dbname were read before authorization, so these checks test the
		// databases selected on entry against the user's reset database list.
		if((displayDbName!= null)&& (zUser.getZDb(displayDbName)== null)) {
			rMngr.makeNext("error/dbnotavailframe.html");
		}
		else if((dbname!= null)&& (zUser.getZDb(dbname)== null)) {
			rMngr.makeNext("error/dbnotavailframe.html");
		}
		else{
			String next = widgets.get("next");
			if((next != null) && (next.length() > 0)) {
				// next is removed from the raw widget string before that string is appended to
				// next. This passes the remaining request parameters on without repeating next.
				rMngr.action.removeRawWidgetData("next");
				rMngr.makeNext(next + rMngr.action.getRawWidgets());
			}
		}

		user.out.println(8, method, "Exit method.");
	}
}
