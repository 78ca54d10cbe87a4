/*
 * Builds an empty new record from a named form in mantis/workform.ini and hands it to the editor.
 * An edit authorization check on the database comes first; if it fails, the request goes to the
 * display page and nothing is built. Each tag line from T1 to TNumTags becomes either a control
 * field holding a string or a data field with indicators and empty subfields. A few tags also add
 * extra fields. The finished directory is stored as MantisDir with a new-record flag, and the
 * request is sent on to MAddBaseTemplate when applyConstantData is Auto, or to MEDIT otherwise.
 */
package ORG.fenrotra.mantis.verbs;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.ecat.util.Util;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.mantis.MantisUtil;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.util.IniFile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class	LoadWorkForm
	extends MVerb
{
	private MantisXML	xmltree = null;
	private String		target = null;

	public LoadWorkForm()
    {
		// empty constructor
    }

	public LoadWorkForm(RequestManager rMngr, UserStateObject user)
    {
		}

	public void runit(RequestManager	rMngr)
    {
		String				method = "LoadWorkForm.runit()";
		// Root of the new record; each field is added as a child keyed by its tag number.
		DataDir				dir,MantisDir = new DataDir(0,1);
		DataDir				subdir;
		StringBuffer		output = new StringBuffer();
		user = rMngr.user;
		widgets = rMngr.action.widgets();
		String				form = widgets.get("form");
		String				dbname = null;

		MantisUtil			mu = null;
		String				sessionid = (String)user.get("sessionid");

		IniFile				ini = null;
		int					numTags = -1;
		boolean				mutable = false;
		int					tagNum = -1;
		String				tagLine = null;
		String				tag = null;
		StringBuffer		eight_byte_leader = null;

		// Used only for tag 008, whose value starts with a six-digit year-month-day string in this
		// zone.
		TimeZone tz = TimeZone.getTimeZone("EST");
		SimpleDateFormat formatter = new SimpleDateFormat ("yyMMdd");

		// When this widget is absent or empty, dbname stays null and is passed to the
		// authorization check as it is.
		String localDbname = widgets.get("dbname");


	  	super.stdSetup(rMngr);
		user.out.println(1, method, "Enter method.");
		if(localDbname != null && !localDbname.equals(""))
        {
		    if(user.out.traceOn(8)) {
              user.out.println("LoadWorkForm: setting dbname("+localDbname+")");
		      }
		    user.put("dbname",localDbname);
			  user.put("displaydbname",localDbname);
			  dbname=localDbname;
		    }
		// the form's database gives the tag numbers, not the last search's
		mu = MantisUtil.getInfo(user);
		try
        {
			if(user.out.traceOn(8)) {
			  if(dbname == null)
              user.out.println("dbname is null");
			  if(mu == null)
              user.out.println("mu is null");
			}
			//Authorization (Autho) check
			if(!accessClient.checkAutho("edit", dbname, "db")){
				String nextStr = null;
				user.out.println(64,method,
				                 "Failed Autho Check for dbname: "+dbname);
				user.put ("MantisHdrMsg",authWarnMsg("Edit",
				                                   accessClient.autho()));

				nextStr = (String)style.get("pages","display");
				user.put("authFlag", true);
				rMngr.makeNext (nextStr);
				return;
				}
			user.put("authFlag", true);

			if (mu.MARC)
			target="MARC";
			else
			target="Dublin Core";

			if(user.out.traceOn(8)) {
			  if(mu.trans == null)
              System.out.println("mu.trans is null");
			  else if(mu.trans.tf == null)
              System.out.println("mu.trans.tf is null");
			}
			// Tag numbers of the label, value and text nodes, looked up so that a literal label
			// can be nested under a field.
			int mantis_label_num = mu.trans.tf.getTagNum("MANTIS:label");
			int rdf_value_num = mu.trans.tf.getTagNum("RDF:Value");
			int pcdata_num = mu.trans.tf.getTagNum("PCDATA");

			ini = new IniFile(IniFile.rootDir+"mantis/workform.ini");
			// The form name is the section; a missing NumTags gives 0, so no fields are built.
			numTags = ini.getIntValue(form,"NumTags",0);
			for (int i = 1;i <= numTags;i++) {
				mutable = false;
				tagNum = -1;
				tagLine = ini.getValue(form,"T"+String.valueOf(i));
				if (tagLine.startsWith("\""))
				tagLine = tagLine.substring(1);
				if (tagLine.endsWith("\""))
				tagLine = tagLine.substring(0, tagLine.length()-1);

				// The first three characters are the tag. A pipe in the second or third position
				// marks the field as mutable, and the pipe is read as 0, so 6|0 becomes tag 600.
				tag = tagLine.substring(0,3);
				if (tag.indexOf("|") > 0) {
					mutable = true;
					tag = tag.replace('|','0');
					}
				tagNum = Integer.valueOf(tag).intValue();
				// Tags below 10 are control fields stored as plain strings.
				if (tagNum < 10) {  // Special case
					if (tagNum == 0) {
						// The leader takes characters 8 to 12 and 20 to 22 of the line, eight
						// characters in all.
						eight_byte_leader = new StringBuffer(
												tagLine.substring(8,13));
						eight_byte_leader.append(tagLine.substring(20,23));
						MantisDir.add(tagNum,2,eight_byte_leader.toString());
					} else if (tagNum == 8) {
						String dateString = null;
						int j = 0;

						//  retry loop for a NullPointerException sporadically thrown
						//  when formatter.format(now) is executed.
						while (j < 10) {
							try {
								formatter.setTimeZone(tz);
								Date now = new Date();
								dateString = formatter.format(now);
								int index = dateString.indexOf("+01:00");
								if(index > 0) {
									dateString = dateString.substring(0,index);
									}
							} catch (java.lang.NullPointerException ep) {
								Util.logMsg("NullPointerException in Date code.  Try "+j+" of 10");
								j++;
							continue;
							}
						break;
						}
						// The six-character date stands in for positions 3 to 8 of the line; the
						// rest follows unchanged.
						MantisDir.add(tagNum,2,dateString+tagLine.substring(9));
					} else {
						MantisDir.add(tagNum,2,tagLine.substring(3));
					}
				} else {
					// Before the 100 field, a 90 field with empty subfields 1 and 2 and a fixed
					// label is added, and a 49 field with a fixed subfield 1 value.
					if (tagNum == 100) {

						// Special translation required
						dir = MantisDir.add(90,1);
						dir.add(1,2,"");
						dir.add(2,2,"");
						DataDir xdir = dir.add(mantis_label_num,2);
						DataDir ydir = xdir.add(rdf_value_num,2);
						ydir.add(pcdata_num,2,"09\u00a6");

						// Special translation required
						dir = MantisDir.add(49,1);
						dir.add(1,2,"OCLC");
					}
					dir = MantisDir.add(tagNum,1);
					// Indicators are characters 4 and 5, with pipes replaced; two blanks become an
					// empty string.
					String ind = tagLine.substring(4,6);
					ind = replacePipes(ind);
					if (ind.equals("  "))
					ind = "";
					dir.add(0,2,ind);
	
					char sf;
					int sfnum;
					// Each equals sign is followed by a subfield letter that maps to a number, a
					// to 1 and c to 3. For example, =a =c adds empty subfields 1 and 3. At most
					// ten are read.
					int anchor = tagLine.indexOf("=");
					int loops = 0;
					while (anchor > 0 && loops < 10) {
						sf = tagLine.charAt(anchor+1);
						sfnum = sf - 96;
						dir.add(sfnum,2,"");
						anchor = tagLine.indexOf("=",anchor+1);
						++loops;
						}
					// The label holds the tag text as written, with its pipes replaced.
					if (mutable) {  // special translation required
						DataDir sdir = dir.add(mantis_label_num,2);
						DataDir tdir = sdir.add(rdf_value_num,2);
						tdir.add(pcdata_num,2,replacePipes(tagLine.substring(0,3)));
						}
					if (tagNum == 10) {  // Special Translation Required
						dir = MantisDir.add(40,1);
						dir.add(3,2,"OCL");
						}
					}

				}
			// Stored as a clone, and focus -1 is set, for the edit verb that runs next.
			user.put("PSPINewRecordIndicator", "true");
			user.put("MantisDir" , (DataDir)MantisDir.clone(false));
			user.put("focus", -1); 

			// Go through MAddBaseTemplate when constant data is applied automatically
			mu = MantisUtil.getInfo(user);
			String applyConstantData = (String)mu.data.get("applyConstantData");
			String redir = null;

			if ((applyConstantData != null) && 
		 	   (applyConstantData.equalsIgnoreCase("Auto"))){ 
				redir = "/WebZ/MAddBaseTemplate?sessionid="+sessionid+":action=defaultEdit" + 
					":form="+form;
			}else {
				redir = "/WebZ/MEDIT?sessionid="+sessionid+":action=defaultEdit"+
						":form="+form;
			}
			rMngr.makeNext(redir);
		} catch (Exception e){
			e.printStackTrace();
			output.append("LoadWorkForm caught an exception");
			user.put("output",output.toString());
		}

	
	}

		/**
		 * Each pipe becomes character 166; every other character is copied as is, so "1|" becomes
		 * 1 followed by character 166.
		 */
		public static String replacePipes (String str) {
		StringBuffer sbuf = new StringBuffer();
		int l = (str).length();
		int ch = -1;
	
		for (int i=0; i<l; i++) {	
			ch = (str).charAt(i); 
			if (ch == '|') {
				sbuf.append((char)166);
			} else {
				sbuf.append((char)ch);
			}
		}
		return sbuf.toString();

	}

}
