package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.access.IClient;
import ORG.fenrotra.jassi.DataPair;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.jassi.access.AccessUserData;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.mantis.EditSessionInfo;
import ORG.fenrotra.mantis.ElementInfoObject;
import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.qparse.Map;
import ORG.fenrotra.webz.ZDb;
import ORG.fenrotra.webz.ZUserData;
import ORG.fenrotra.xml.om.Element;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

public class RBInfoDisplay extends MantisHook {

	private String[] statusList = null;
	protected IClient accessClient = null;

	public String display(String action,
			ElementInfoObject eio,
			MantisXML xmltree,
			boolean editable,
			boolean templateEditor,
			StringBuffer buf,
			String id)
	{
		if (templateEditor) return null;

		Element root = xmltree.getDoc().getRoot();
		Element elroot = xmltree.getDoc().getRoot();
		Element RBinfo = MantisXML.findChild(root, "RB:Info");
		Element hinfo = MantisXML.findChild(RBinfo, "RB:HarvestInfo");

		Element rinfo = MantisXML.findChild(hinfo, "RB:RedirectChain");

		//Grab the other elements
		Element elid = MantisXML.findChild(elroot, "ID");

		Element ellastmodby = MantisXML.findChild(eio.self, "RB:LastModifiedBy");
		Element elcreateddate = MantisXML.findChild(eio.self, "RB:CreateDate");
		Element eluseddate = MantisXML.findChild(eio.self, "RB:UsedDate");
		Element elcreatedby = MantisXML.findChild(eio.self, "RB:CreatedBy");
		Element elversion = MantisXML.findChild(eio.self, "RB:Version");
		Element elstatus = MantisXML.findChild(eio.self, "RB:Status");
		Element elreplaceddate = MantisXML.findChild(eio.self, "RB:ReplacedDate");

		Element elstatusvalue = MantisXML.findChild(elstatus, "RB:StatusValue");
		String statusValueId = "";
		//Populate some of the variables.
		boolean fStatusUpdate = true;
		String autho = (String)xmltree.getEntity("autho");
		String dbname = xmltree.mu.dbname;
		String recid = "";
		String inst = (String)xmltree.getEntity("institutionCode");
		String status = MantisXML.getValue(elstatus, "RDF:Value");
		String version = MantisXML.getValue(elversion);
		String createddate = reformatDate(MantisXML.getValue(elcreateddate));
		String replaceddate = reformatDate(MantisXML.getValue(elreplaceddate));
		String useddate = reformatDate(MantisXML.getValue(eluseddate));
		String createdby = MantisXML.getValue(elcreatedby);
		String lastmodby = MantisXML.getValue(ellastmodby);

		String redirs = "";
		Enumeration redirects = rinfo.getElements();
		StringBuffer out = new StringBuffer();
		Element redir = null; Element redirURL = null; Element localstatus_el = null;
		String current_date = null; String localstatus = null; String url = null;
		String editsessionid = null; String moddate = null; String modby = null; String modstr = "<i>Modified: ";
		String displayMethod = (String) xmltree.getEntity("displayMethod");
		UserStateObject user = (UserStateObject)xmltree.getUser();
		EditSessionInfo esi = null;

		setupStatus(xmltree);
		accessClient = (IClient) AccessUserData.get(user);

		//Get the url's and populate a print string for them
		while (redirects.hasMoreElements())
		{
			redir = (Element)redirects.nextElement();
			redirURL = MantisXML.findChild(redir, "RB:RedirectURL");
			url = MantisXML.getValue(redirURL);
			if (url != null)
			{
				String cmd = "<a href=\"/WebZ/CorcQuery?&context;:next=&StyleTable.pages.briefDisplay;:entitytoprecno=1:entitycurrecno=1:entitytempjds=TRUE:index=ip%3d:term="+URLEncoder.encode(url)+"\" target=\"frame3\">" + "<img border=\"0\" src=\"/images/mantis/search.gif\"" + " alt=\"Search on this item\"></a>" ;

				if (!url.equals(""))
				{redirs += cmd+ "<a href=\"" + escapeHtml(url) + "\">" + escapeHtml(url) + "</a><br>\n";}
			}
		}

		redirs = "<b>URL Redirect Chain</b><br><font size=-1>"+redirs+"</font>";
		//put the entity so it can be printed later.
		xmltree.putEntity("redirectchain", redirs);

		/*Figure out if the current user has
				       access to change status*/
		if (!accessClient.checkAutho("edit", dbname, "db"))
		{
			System.out.println("Failed Autho Check");
			fStatusUpdate = false;
		}


		if (elstatusvalue != null)
		{
			localstatus = MantisXML.getValue(elstatusvalue);
			status = localstatus;
		}

		statusValueId = xmltree.getElementID(elstatusvalue);

		//Get the edit session info and set the record id appropriately.
		editsessionid = xmltree.getPost("editsessionid");
		if (editsessionid == null) editsessionid = (String) xmltree.getEntity("editsessionid");

		esi = EditSessionInfo.getEditSessionInfo(editsessionid, user);
		esi.setup(xmltree.getRequestManager(),"");

		//For a new record take the record id from the edit session.
		if (esi.newRecord) recid = esi.minfo.recid;
		else {
			//If we're editing a record get the record id
			if (elid == null) {
				Enumeration enumer = elroot.getElements();
				while (enumer.hasMoreElements())
				{
					Element group = (Element)enumer.nextElement();
					if (group != null && group.getTagName() != null && group.getTagName().toString().equals("MANTIS:Group"))
					{
						Element tmpid = MantisXML.findChild(group, "MARC:Tag001");
						if (tmpid != null)
						{
							recid = esi.minfo.recid;
							break;
						}
					}
				}
			}
			else recid = esi.minfo.recid;

			//If the last record id is null then that means this is a newly edited record.
			if (args.get("lastid") == null) addArg("lastid", recid);
			/*If the last id isn't equal to the current id
					then the id has changed*/
			else if (!args.get("lastid").equals(recid)) removeArg("lastid");
		}

		//Now get the current date
		current_date = current_yyyymmdd();
		/*If we're creating a newly inserted record
	  then put the current date in.*/
		if (esi.newRecord && createddate != null)
		{
			if(createddate.equals("") || createddate.equals("null"))
			{
				createddate = current_date;
				xmltree.setValue(elcreateddate, createddate);
			}
		}

		//Was this record ever set to a date.
		if (replaceddate.equals("")) {replaceddate = current_date; xmltree.setValue(elreplaceddate, replaceddate); }

		//Was this record ever set to a date
		if (useddate.equals("")) {useddate = current_date; xmltree.setValue(eluseddate, useddate); }

		//Was the creator ever set?
		if (createdby.equals("")) {createdby = autho; xmltree.setValue(elcreatedby, createdby); }


		//For MARC, "marc" or textarea templates open a table
		if (xmltree.mu.MARC || xmltree.mu.templateName.endsWith("marc") ||
				xmltree.mu.templateName.equals("textarea"))
		{ out.append("<table>\n"); }

		//Check to see which date is later used or replaced
		moddate = useddate; modby = lastmodby;
		if (modby == null) modby = "";

		/*If the replaced date is later than the used date
		  then set the modidied date to replaced date.*/
		if (dateLessThan(useddate, replaceddate))
			{ moddate = replaceddate; modstr ="<i>System: "; modby = "OCL"; }
		if(dbname != null && (dbname.equals("corc3") || dbname.equals("Portal")))
		{
			out.append("<tr align=left><td><i>Record ID: </td><td>" + recid + "</td>");
		}
		else out.append("<tr align=left><td><i>Record ID: </td><td>" + recid + "</td>");

		out.append("<td>&nbsp;&nbsp;&nbsp;</td>");
		out.append(  "<td>&nbsp;<i>Created: </td><td>" + createdby + "</td><td>&nbsp;&nbsp;" + createddate + "</td></tr>\n");
		out.append("<tr align=left><td><i>Status: </td><td>");
		if (displayMethod != null && displayMethod.equals("EDIT"))
		{
			//Decide what status to print depending on whether or not
			//the user has access to change them.
			if (fStatusUpdate)
			{
				out.append("\n<select name=\"" + statusValueId + "\">");
				for (int i = 0; i < statusList.length; i++)
				{
					out.append("\n<option value=\"" + statusList[i] + "\"");
					if (localstatus != null && localstatus.equals(statusList[i])) out.append( " selected>");
					else out.append(">");
					out.append(statusList[i] + "</option>");
				}


				out.append("\n</select>");
			}
			else out.append("\n " + localstatus + " ");
		}
		else out.append("\n " + localstatus + " ");
		out.append("\n</td>");
		out.append("<td>&nbsp;&nbsp;&nbsp;</td>");
		out.append("<td>&nbsp;"  + modstr + "</td><td>" + modby + "</td><td>&nbsp;&nbsp;" + moddate + "</td></tr>\n");
		out.append("</table>\n");



		out.append("<br>\n");
		out.append("<table border=1 width=\"600\" cellpadding=\"0\" cellspacing=\"0\">\n");
		return out.toString();

	}
	public boolean run(String action, Element el, MantisXML xmltree)
	{
		String editsessionid = (String) xmltree.getEntity("editsessionid");
		EditSessionInfo esi = EditSessionInfo.getEditSessionInfo(editsessionid, xmltree.getUser());

		//Some of these methods must be run in order. Be careful.
		handleClone(action, el, xmltree, esi);
		updateVersion(action, el, xmltree);
		handleStatusUpdate(action, el, xmltree);
		handleStatusDelete(action,el,xmltree);
		handleLastModBy(action, el, xmltree, esi);
		handleCreatedBy(action, el, xmltree, esi);
		handleSetStatus(action, el, xmltree);
		handleRemoveStatus(action, el, xmltree);
		return isError();
	}

	public String reformatDate(String dateString)
	{
		if (dateString.length() < 8) return dateString;
		if (dateString.indexOf("-") >= 0) return dateString;
		dateString = dateString.substring(0,4) + "-" +
				dateString.substring(4, 6) + "-" + dateString.substring(6);
		return dateString;
	}

	private static String escapeHtml(String s)
	{
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public boolean dateLessThan(String date1 , String date2)
	{
		if (date1.length() >= 10 && date2.length() >= 10) {
			Integer y1 = new Integer(date1.substring(0, 4));
			Integer y2 = new Integer(date2.substring(0, 4));
			Integer m1 = new Integer(date1.substring(5, 7));
			Integer m2 = new Integer(date2.substring(5, 7));
			Integer d1 = new Integer(date1.substring(8));
			Integer d2 = new Integer(date2.substring(8));

			if (date1.equals(date2)) return false;
			if (y1.intValue() > y2.intValue()) return false;
			if (y1.intValue() < y2.intValue()) return true;
			if (m1.intValue() > m2.intValue()) return false;
			if (m1.intValue() == m2.intValue() && d1.intValue() > d2.intValue()) return false;
			return true;}
		return false;
	}

	private String current_yyyymmdd()
	{
		// Retry up to 10 times if formatting throws a NullPointerException
		String dateString = null;
		for (int j = 0; j < 10; j++) {
			try{
				TimeZone tz = TimeZone.getTimeZone("EST");
				SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
				Date now = new Date();
				int index = -1;

				formatter.setTimeZone (tz);
				dateString = formatter.format( now );
				index = dateString.indexOf("+01:00");
				if (index > 0) {
					dateString = dateString.substring(0, index);
				}
				break;
			}
			catch(NullPointerException ep)
			{Log.out.println("NullPointerException in Date code.  Try " + j + " of 10");}
		}
		return dateString;
	}

	/*If this is the final save then set it to complete*/
	private void handleSetStatus(String action, Element el, MantisXML xmltree)
	{
		Element status_el = null; Element localstatus_el = null; Element localstatusvalue_el = null; Element localcompositestatus_el = null;
		String inst = ""; String localstatus = null; boolean doClone = false;

		//Check the action
		if (action.equals("setStatus"))
		{
			//Find the status element.
			status_el = MantisXML.findChild(el, "RB:Status");

			//Get the local status and set the value.
			doClone = true;
			localstatus_el = HookUtil.findLocalDataFor(status_el, inst, xmltree, doClone);
			if (localstatus_el == null) return;
			localstatusvalue_el = MantisXML.findChild(localstatus_el, "RB:StatusValue");
			localstatus = MantisXML.getRDFValue(localstatusvalue_el);
			if (localstatus != null && localstatus.equals("Complete")){
				xmltree.putEntity("statusAlreadySet", "");
				return;
			}
			xmltree.setValue(localstatusvalue_el, "Complete");

			//Now set the compoite status value
			localcompositestatus_el = MantisXML.findChild(localstatus_el, "RB:CompositeStatusValue");
			xmltree.setValue(localcompositestatus_el, inst + ":" + "Complete");
		}
	}


	private void handleRemoveStatus(String action, Element el, MantisXML xmltree)
	{
		Element status_el = null; Element value = null; Element localdata = null; String inst = ""; boolean doClone = true;
		String statusValue = null;
		if (action.equals("removeStatus"))
		{

			//Get the status element
			status_el = MantisXML.findChild(el, "RB:Status");
			value = MantisXML.findChild(status_el, "RDF:Value");

			//Get the local department
			doClone = true;
			localdata = HookUtil.findLocalDataFor(status_el, inst, xmltree, doClone);
			statusValue = MantisXML.getValue(localdata, "RB:StatusValue");
			if (statusValue.trim().equals("")) {
				xmltree.putEntity("noStatusToRemove", "");
				return;
			}
			//Remove the status value
			if ( value != null) status_el.removeChild(value);

			//Remove the local data from its parent
			localdata.getParent().removeChild(localdata);
			return;
		}

	}

	private void handleClone(String action, Element el, MantisXML xmltree, EditSessionInfo esi)
	{
		Element status_el = null; Element localstatus_el = null; String inst = "";
		if (esi != null && !esi.newRecord) return;
		else if (action.equals("cloneRecord"))
		{

			status_el = MantisXML.findChild(el, "RB:Status");

			//Get the local dept
			localstatus_el = HookUtil.findLocalDataFor(status_el, inst, xmltree, true);

			//Clear out the other local data
			HookUtil.cleanLocalData(status_el);

			//Add the local data
			status_el.addChild(localstatus_el, null);
		}
		else return;
	}

	private void handleCreatedBy(String action, Element el, MantisXML xmltree, EditSessionInfo esi)
	{
		Element elcreateddate = null;
		Element createdby_el = null;
		if (esi != null && !esi.newRecord) return;

		//Set the created on date
		elcreateddate = MantisXML.findChild(el, "RB:CreateDate");
		xmltree.setValue(elcreateddate, current_yyyymmdd());

		/*If we're creating a new record
		   then put the authorization
				   into the createdby field*/
		createdby_el = MantisXML.findChild(el, "RB:CreatedBy");
		xmltree.setValue(createdby_el, (String)xmltree.getEntity("autho"));
	}



	/*If we're updating, set last modified by and the related fields*/
	private void handleLastModBy(String action, Element el, MantisXML xmltree , EditSessionInfo esi)
	{
		String current_date = current_yyyymmdd();
		Element elreplaceddate = null;
		Element eluseddate = null;
		Element lastmod_el= null;
		Element lastmodid_el = null;
		Element lastTemplate_el = null;

		String instcode = (String)xmltree.getEntity("institutionCode");
		String uid = (String)xmltree.getEntity("uid");
		String autho = (String)xmltree.getEntity("autho");

		/*first update the record's replace date
		       when this method is invoked.*/
		if (esi != null && esi.newRecord)
		{
			current_date = current_yyyymmdd();
			elreplaceddate = MantisXML.findChild(el, "RB:ReplacedDate");
			xmltree.setValue(elreplaceddate, current_date);
			eluseddate = MantisXML.findChild(el, "RB:UsedDate");
			xmltree.setValue(eluseddate, current_date);
			lastmod_el = MantisXML.findChild(el, "RB:LastModifiedBy");
			xmltree.setValue(lastmod_el, "");
		}

		//if it has to do with editing
		if (!action.equals("update") &&
				!action.equals("MUPDATE") && !action.equals("delete") &&
				!action.equals("setStatus")) return;

		if (instcode == null || uid == null)
		{Log.out.println(64, "RBInfoDisplay:handleLastModBy", "Found null instcode.");
		Log.out.println(64, "RBInfoDisplay:handleLastModBy", "set instcode to " + autho);
		instcode = autho;
		uid = autho;}

		//otherwise if we're updating. Tag the last modified by of the instid
		lastmod_el = MantisXML.findChild(el, "RB:LastModifiedBy");
		xmltree.setValue(lastmod_el, autho);
		eluseddate = MantisXML.findChild(el, "RB:UsedDate");
		xmltree.setValue(eluseddate, current_date);
		lastmodid_el = MantisXML.findChild(el, "RB:LastModifiedByID");
		xmltree.setValue(lastmodid_el, uid);
		lastTemplate_el = MantisXML.findChild(el, "RB:LastSubmitTemplate");
		xmltree.setValue(lastTemplate_el, xmltree.mu.templateName);
	}

	//Special method for handling all issues regarding the record status.
	private void handleStatusUpdate(String action, Element el, MantisXML xmltree)
	{
		Element status_el = MantisXML.findChild(el, "RB:Status");
		Element localstatus_el = null; Element localcompositestatus_el = null; Element localstatusvalue_el = null;
		String confirm = xmltree.getPost("confirmUpdate"); String status = null; String localstatus = null;
		String inst = ""; boolean doClone = true;
		if (!action.equals("update"))return;

		//Only act once the update has been confirmed
		if (confirm != null && confirm.equals("true"))
		{
			//find the status element
			status_el = MantisXML.findChild(el, "RB:Status");

			/*Find the local status data for the the correct dept.
			     Don't clone it if there's no status value.*/
			status = MantisXML.getRDFValue(status_el);
			if (status == null || status.trim().equals("")) doClone = false;
			localstatus_el = HookUtil.findLocalDataFor(status_el, inst, xmltree, doClone);

			if (localstatus_el != null)
			{
				//now get the local status and set the the correct value
				localcompositestatus_el = MantisXML.findChild(localstatus_el, "RB:CompositeStatusValue");
				localstatusvalue_el = MantisXML.findChild(localstatus_el, "RB:StatusValue");
				localstatus = MantisXML.getRDFValue(localstatusvalue_el);
				xmltree.setValue(localstatusvalue_el, status);
				xmltree.setValue(localcompositestatus_el, inst + ":" + status);
			}

			/*Clear the top level status value unless it's a
			   private status and the record has private data.*/
			if (status == null || !status.startsWith("Private") ||
					!HookUtil.hasPrivate(status_el, xmltree, "CORC")) xmltree.setValue(status_el, "");
		}
	}

	private void handleStatusDelete(String action, Element el, MantisXML xmltree)
	{
		Element status_el = MantisXML.findChild(el, "RB:Status");
		String status;
		String confirm = xmltree.getPost("confirmDelete");
		status = MantisXML.getRDFValue(status_el);
		if (!action.equals("delete")) return;

		//Once the user has confirmed the delete
		// set the status to Deleted
		if (confirm != null && confirm.equals("true"))
		{xmltree.setValue(status_el, "Deleted");}
	}



	private void updateVersion(String action, Element el, MantisXML xmltree){
		if(action!=null && action.equals("cloneRecord")){
			Element elversion = MantisXML.findChild(el, "RB:Version");
			xmltree.setValue(elversion, "0");
		}
		/*If a start version has already been recorded
		   don't change the version again.*/
		String start_version = args.get("start_version");
		if (start_version != null && !start_version.equals(""))
			return;

		boolean setit = false;
		Element elversion = MantisXML.findChild(el, "RB:Version");
		String s = MantisXML.getValue(elversion);
		if (s != null && !s.trim().equals(""))  setit = true;
		else s = "1";
		//Only increment the version
		//if we're updating.

		if ((action.equals("update") &&
				xmltree.getPost("confirmUpdate") != null) ||
				(action.equals("delete") &&
						xmltree.getPost("confirmDelete") != null) ||
				action.equals("setStatus"))
		{
			//set the used date as well

			Element eluseddate = xmltree.getElement(el,"RB:UsedDate");
			removeArg("start_version");
			addArg("start_version", s);
			s = String.valueOf((Integer.parseInt(s) + 1));
			xmltree.setValue(elversion, s);
			xmltree.setValue(eluseddate, this.current_yyyymmdd());

		}
		if(!setit)xmltree.setValue(elversion, "0");
	}

	private String searchArchive(String recid)
	{

		return "<a " +
				"target=\"frame3\" " +
				"title=\"Search on this record number\" " +
				"href=\"/WebZ/CorcQuery?&context;:next=html/corc/corc-results.html:" +
				"entitytoprecno=1:entitycurrecno=1:entitytempjds=TRUE:dbname=corc3_arch:index=rn%3a:term=" + recid + "\">" +
				recid + "</a>";


	}

	private void setupStatus(MantisXML xmltree)
	{

		/*Try to get it from this the user's state object
		   first otherwise we'll have to get it from zdb.*/
		String userList = (String)xmltree.user.get("RecordStatusList");
		if (userList == null || userList.equals(""))
		{
			/*Get it from the current zuser and the current database.*/
			ZUserData zUser = ZUserData.get((UserStateObject)xmltree.user);
			ZDb zDb = zUser.getZDb("save");
			boolean isReviewer = false;
			Vector list = zDb.indexMap().getIndexList("limits");
			Map m = null; String limitName = null;
			DataPairs valueList = null;

			accessClient = (IClient) AccessUserData.get((UserStateObject)xmltree.user);
			if (accessClient.checkAutho(7)) isReviewer = true;

			/*Find the limit map called cataloging status.
			   If the user is a reviewer then use the reviewer version otherwise use the normal.*/
			for (int i = 0; i < list.size(); i++){
				m = (Map)list.elementAt(i);
				limitName = m.getName().toLowerCase();
				if (limitName.indexOf("status") != -1 &&
						((isReviewer && limitName.indexOf("rev") != -1)
								||  (!isReviewer && limitName.indexOf("cat") != -1))) break;
				m = null;
			}

			//get the corresponding values for it and set the status list.
			//it's in DataPairs form.
			valueList = (m != null) ? m.getRestrictorValues() : null;

			//if the value list isn't null or empty ..
			if (valueList != null && valueList.size() > 0)
			{
				StringBuffer sbList = new StringBuffer();
				DataPair value = null; String v = "";
				Enumeration ee = valueList.elements();
				statusList = new String[valueList.size()];
				int n = 0;
				for (int i = 0; ee.hasMoreElements(); i++)
				{
					value = (DataPair)ee.nextElement();
					if (value != null)
					{ v = value.get();
					if (!v.equals(""))
					{statusList[n++] = v; sbList.append(v + ",");}
					}
				}
				if (n < statusList.length)
				{
					String[] tmp = new String[n];
					System.arraycopy(statusList, 0, tmp, 0, n);
					statusList = tmp;
				}

				//store the list in the state object so it's reused later.
				xmltree.user.put("RecordStatusList", sbList.toString());
				Log.out.println(64, "RBInfoDisplay: set RecordStatusList to " +
					"UserStateObject {"+sbList.toString(), "} for " + xmltree.user.get("autho"));
			}
			else if (statusList == null) statusList = new String[0];
			return;
		}
		else if (statusList == null || statusList.length == 0)
		{
			StringTokenizer st = new StringTokenizer(userList, ",", false);
			int count = st.countTokens();
			statusList = new String[count];
			for (int i = 0; i < count; i++) statusList[i] = st.nextToken();
			Log.out.println(64, "RBInfoDisplay: get RecordStatusList from UserStateObject ", "");
			return;
		}
	}

}
