package ORG.fenrotra.mantis.verbs;

import ORG.fenrotra.access.IClient;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.jassi.Action;
import ORG.fenrotra.jassi.DataPair;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.JaSSI;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.access.AccessUserData;
import ORG.fenrotra.lock.LockResponse;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.mantis.EditSessionInfo;
import ORG.fenrotra.mantis.HookData;
import ORG.fenrotra.mantis.MantisUtil;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.mantisbase.util.TagFile;
import ORG.fenrotra.mantisbase.util.XMLTranslater;
import ORG.fenrotra.webz.Verb;
import ORG.fenrotra.xml.om.Document;
import ORG.fenrotra.xml.om.Element;
import ORG.fenrotra.xml.util.XMLOutputStream;
import ORG.fenrotra.z39.DbPresentData;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
This is the base class for verbs mview, mdisplay, medit, mexport.
**/

public class MVerb extends Verb {
  public static final String SUCCESS = "0";
  public static final String NOLOCKBACKUP = "1";
  public static final String NOLOCKUPDATE = "2";
  
  protected int actionNode = -1;
  protected String action = "";
  protected String app_page = null;
  protected String autho = null;
  protected boolean dirtyTemplate = false;
  protected int editTimeout = 300;
  protected String editsessionid = "";
  protected Hashtable esi_user = null;
  protected String lockServerPort = null;
  protected String lockServerHost = null;
  protected RequestManager rMngr = null;
  protected StyleTable style = null;
  protected String templateName = null;
  protected IClient accessClient = null;  // needed in both edit and view
  private boolean outOfSync = false;
  
  public static final String EDITCMD = "MEDIT";
  public static final String VIEWCMD = "MVIEW";
  public static final String DISPLAYCMD = "MDISPLAY";
  public static final String EXPORTCMD = "MEXPORT";
  
  public MVerb() { }
  public MVerb(RequestManager rMngr) {
    }
  
  protected EditSessionInfo doInit() {
    return initMUser();
  }
  
  /**
   * Lock the requested record for this user.
   *
   * @return true if record was successfully locked by this user
   */
  protected boolean getLock(EditSessionInfo esi, int editTimeout, 
		String operation) {
    boolean gotLock = true;
    LockResponse lr = null;
    String curuser = (String)user.get("autho");
    String luser = "";
    StringBuffer requser = new StringBuffer();
    StringBuffer buf = new StringBuffer();
    if(esi.newRecord) return true;
    if(esi.lockKey != null && !esi.equals("")) {
      if(user.out.traceOn(8)) 
        user.out.println("getLock(): found exsisting lock ="+esi.lockKey);
      return true;
    }
    esi.setRecId(user);
    esi.lockKey = "record:"+esi.dbname+":"+esi.minfo.recid;
    esi.userKey = ((String)user.get("autho"))+":"+
    		  ((String)user.get("sessionid"));
    ESLock eslock = new ESLock(esi, "lock", editTimeout*1000);
    eslock.runit(rMngr);
    int errCode = user.getInt("code");
    if (errCode != 0) {
      esi.lockKey = null;
      if(user.out.traceOn(8)) {
        user.out.println("Couldn't lock the record.\n<br>\n");
        user.out.println("DbName = " + esi.dbname + "<br>");
        user.out.println("User   = " + esi.userKey + "<br>");
        user.out.println("Record = " + esi.lockKey + "<br>");
      }
      user.put("MantisHdrMsg", noLockWarnMsg(operation, esi.userKey));
      return false;
    }
    return true;
  }
  
  /**
   * Find the module and submodule events within the request.
   *
   * @return DataPairs with module, submodule, and node values if found,
   * with values in this order: [module, <submodule>, [<modulenode>]]
   */
  /*
   * The module variable is set from the module values encountered in the
   * request.  Certain module values take precidence over other values.
   */
  protected DataPairs getModule() {
    return getModule(rMngr.action.widgets);
  }
  protected DataPairs getModule(RequestManager rMngr) {
    return getModule(rMngr.action.widgets);
  }
  protected DataPairs getModule(DataPairs dp) {
    String module = null;
    String modulenode = null;
    String submodule = null;
    String url_key = null;
    String num = null;
    DataPair swidget = null;
    DataPairs mvalues = null;
    for(Enumeration Enum=dp.elements(); Enum.hasMoreElements(); ) { 
      swidget = (DataPair)Enum.nextElement(); 
      url_key = swidget.name();
      if(url_key.endsWith(".x")) {
        if(url_key.startsWith("expand")) {
          module = EDITCMD;
          submodule = "expand";
          // get the full number and drop the ".x"
          modulenode = url_key.substring(6,url_key.length()-2);
          continue;
        }
        if(url_key.startsWith("hook")) {
          module = EDITCMD;
          continue;
        }
        if(url_key.startsWith("wider")) {
          module = EDITCMD;
          submodule = url_key.substring(0,5);
          modulenode = url_key.substring(5,url_key.length()-2);
          continue;
        }
        if(url_key.startsWith("collapse") || 
           url_key.startsWith("narrower") ||
           url_key.startsWith("decrease") ||
           url_key.startsWith("increase")) {
          module = EDITCMD;
          submodule = url_key.substring(0,8);
          modulenode = url_key.substring(8,url_key.length()-2);
          continue;
        }
        if(url_key.startsWith("rep") || url_key.startsWith("rem")) {
          module = EDITCMD;
          submodule = url_key.substring(0,3);
          modulenode = url_key.substring(3,url_key.length()-2);
          continue;
        }
        if(url_key.startsWith("view")) {
          module = VIEWCMD;
          submodule = url_key.substring(0,4);
          modulenode = url_key.substring(4,url_key.length()-2);
          continue;
        }
        if(url_key.startsWith("DC")) {
          module = "DC";
          continue;
        }
        if(url_key.startsWith("MARC")) {
          module  = "MARC";
          continue;
        }
        if(url_key.startsWith("go")) {
         // tag only if not set by a previous widget, or it has a "-" prefix,
         // or it is already "go"
          if(module==null || 
		((module!=null&&module.startsWith("-"))||module.equals("go"))) {
            module  = "go";
            continue;
	  }
          continue;
        }
        // when we get here there is usually stuff that is not meant for
        // this servlet
        // so we will remove the trailing .x to avoid passing it along
        module = url_key.substring(0, url_key.length()-2);
      }
    }
    // if we didn't find a . in the widgets look for the other types
    if(module == null || module.trim().equals("")) {
      // this is a myaction specified module
      url_key = widgets.get("myaction");
      if(url_key == null) url_key = "";
      // clear out any existing auth_focus
      user.remove("auth_focus");
      if(url_key.startsWith("rep") || url_key.startsWith("rem")) {
        module = EDITCMD;
        submodule = url_key.substring(0,3);
        modulenode = url_key.substring(3,url_key.length());
      } else {
        if (url_key.indexOf("auth") != -1) {
          // try to get out the authorization node

          int s = url_key.indexOf("auth");
          int n = Integer.parseInt(url_key.substring(s+4, url_key.length()));
          user.put("auth_focus", n);
          module = url_key;
        } else {
          module = url_key;
          
          if(user.out.traceOn(8)) {
            user.out.println("ATTENTION: unknown myaction = " + module);
          }

        }
      }
    }
    // if we didn't find it there then look for senders param
    if(module == null  || module.trim().equals("")) {
      module = dp.get("module");
      if (module.regionMatches(true, 0, "mview", 0, 5)) {
        submodule = module.substring(5);
        module = VIEWCMD;
      }
    }
    if(submodule == null  || submodule.trim().equals("")) 
      submodule = dp.get("submodule");
    if(modulenode == null  || modulenode.trim().equals("")) 
      modulenode = dp.get("modulenode");
    // return the values found
    if(module != null  && !module.trim().equals("")) {
      if(module.endsWith("File")) {
        module = module.substring(0,7);
        submodule = "File";
      }
      if(module.endsWith("BROWSER")) {
        module = module.substring(0,7);
        submodule = "Browser";
      }
      mvalues = new DataPairs(); 
      mvalues.addElement("module", module);
      if(submodule != null  && !submodule.trim().equals("")) 
        mvalues.addElement("submodule", submodule);
      if(modulenode != null  && !modulenode.trim().equals("")) 
        mvalues.addElement("modulenode", modulenode);
      if(Log.out.traceOn(8)) {
        Log.out.println("module values = '"+mvalues+"'");
      }  
    }
    return mvalues;
  } // getModule()
  
  /**
   * Using the editsessionid parameter in the request, fetch the ESI.<br />
   * <br />
   * There are a number of objects that must be persisted across a REST search
   * session, therefore we persist them in a class ESI.  This class is stored 
   * in the user hashtable, and a unique editsessionid is stored that allows us
   * to get it back later.<br />
   * <br />
   * If there is no editsessionid yet we generate one and store it in the
   * user hashtable.
   *
   * @return EditSessionInfo object
   */
  /*
   * We do overrideHash() on user so that these ESI hashtable values remain 
   * separate
   * during a REST operation.  So we simply do:
   *
   *	user.setOverrideHash(esi.user);
   *
   * Then all subsequent user operations will go against this hashtable.
   */
  protected EditSessionInfo initMUser() {
    EditSessionInfo esi = null;
    boolean refetch = false;
    String counter = null;
    String pv = null;
    DataDir pd = null;
    MantisUtil mu = null;
    String module = widgets.get("module");
    
    String tNode = widgets.get("modulenode");
    int modulenode = -1;
    if (tNode != null) {
      modulenode = Integer.parseInt(tNode);
      if(user.out.traceOn(8)) {
        user.out.println("found modulenode = " + modulenode);
      }
    }
    // the have to find it in this order;
    if(module == null  || module.trim().equals("")) {
      module = widgets.get("submodule");
      if(user.out.traceOn(8)) {
        user.out.println("module == null tried submodule = "+ module);
      }
    } else {
      if(user.out.traceOn(8)) {
        user.out.println("module = "+ module);
      }
    }
    
    // now make sure we are workin w/ the esi for this edit session
    editsessionid = widgets.get("editsessionid"); 
    if (editsessionid == null || editsessionid.trim().equals("")) {
      // we have no edit session, create one
      editsessionid = String.valueOf(System.currentTimeMillis());
      user.put("editsessionid", editsessionid);
      EditSessionInfo.putEditSessionID(editsessionid, user, templateName);
    } else {
      // make sure that this esi still exists
      if (!EditSessionInfo.existsEditSessionID(editsessionid, user)) {
        String msg = "The editsessionid found in the request was not valid.  " +
        "It may have timed out.\n";
        System.out.println(msg);
        user.put("MantisHdrMsg", "<hr>" + msg);
        return null;
      }
    } 
    // clean out stale edit sessions
    EditSessionInfo.cleanEditSessionIDs(user, rMngr);
    
    esi = EditSessionInfo.getEditSessionInfo(editsessionid, user);
    if (esi == null || editsessionid == null) {
      System.out.println(
        "No editsessionid found in request or no object found.\n");
      user.put("MantisHdrMsg", "<hr>No editsessionid found in request or no " +
        "object found.\n"
      );
      return null;
    }
    esi_user = esi.user;
    user.setOverrideHash(esi.user);
    if (esi.lastTemplateName == null) 
      esi.lastTemplateName = "";
    if (templateName == null) templateName = esi.lastTemplateName;
    esi.templateName = templateName;
    
    // push this editsessionid up a level so it can be preconstructed in 
    // MantisForm
    user.put("editsessionid", editsessionid);
    
    
    if(user.out.traceOn(8)) {
      user.out.println("editsessionid = " + editsessionid);
      user.out.println("lastTemplateName ="+  esi.lastTemplateName);
      user.out.println("templateName = " +  templateName);
      user.out.println("esi.templateName = "+  esi.templateName);
    }
    // clean up if this is an old esi that was lost
    esi.clean();
    // a new record (blank or from a work form) opens in the database its link names, not in
    // that of the last search's record
    if(!"newblank".equals(module) && user.get("MantisDir") == null)
      esi.setup(rMngr, user, templateName);
    
    // Check esi.counter to see if we are trying to return to an older version
    // of the record
    counter = widgets.get("esicounter");
    if(user.out.traceOn(8)) {
      user.out.println("counter widget = " + counter);
      user.out.println("esi.counter = " + esi.counter);
    }
    if(counter != null && !counter.equals("") && 
	!counter.equals(Integer.toString(esi.counter))) {
      user.out.println("Count is out-of-sync");
      boolean breakOut = false;
      if(esi.pastDocuments.size()==0) {
        String pastDocMsg =
          "<center><font color=\"red\">You have requested an out of date " +
	  "version of this record.  You may either choose to edit this " +
	  "most recent version by selecting the edit option from the " +
	  "action drop down, " +
	  "or search the archive for past versions.</font></center>\n";
        user.put("MantisHdrMsg", pastDocMsg);
        action = "display";
        breakOut = true;
      }
      if(!breakOut) {
        int cint = Integer.parseInt(counter);
        int size = esi.pastDocuments.size();
        if(cint  <= size) {
          Document rebuild = (Document)esi.pastDocuments.elementAt(cint-1);
          pv = (String)esi.pastViews.elementAt(cint-1); 
          pd = null;
          if((cint-1) < esi.pastNatives.size()){
            pd = (DataDir)esi.pastNatives.elementAt(cint-1);
          }
          user.put("displayMethod", pv.substring(0,pv.indexOf(":")));
          esi.lastTemplateName = pv.substring(pv.indexOf(":")+1);
          // re-set up the xmltree
          if(user.get("defaultTemplate").equals("marc")) {
            esi.xmltree.mu.MARC = true;
          } else {
            esi.xmltree.mu.MARC = false;
          }
          esi.xmltree.remakeHash(rebuild.getRoot());
          esi.xmltree.setDoc(rebuild);
          esi.xmltree.native_dir = pd;
          esi.xmltree.mu = MantisUtil.getInfo(user, esi.lastTemplateName);
          if(!dirtyTemplate) {
            user.put("defaultTemplate", pv.substring(pv.indexOf(":")+1));
            templateName = (String)user.get("defaultTemplate");
            esi.lastTemplateName = (String)user.get("defaultTemplate");
          }
        }
        else {
          if(user.out.traceOn(8)) {
            user.out.println("Requesting past document "+counter+
              " but only have "+size+" entries int he vector");
          }
        }

      } else {
        if(user.out.traceOn(8)) 
          user.out.println(" Break out " + breakOut);
      }
    } else {
      if(user.out.traceOn(8)) 
        user.out.println("counter is sync'ed");
    }
    
    /*
     *  Found an esi, make sure the template that the document is based on
     *  is the same as the one we got called in with.
     */
    if(esi.xmltree == null || !esi.lastTemplateName.equals(templateName)) {
      if(esi.dbname != null  && !esi.dbname.equals("")) {
        if(user.out.traceOn(8)) 
          user.out.println("out of sync about to clear dbname");
        outOfSync = true;
        user.remove("displayMethod");
        user.remove("displaydbname");
        user.remove("dbname");
        user.put("displaydbname", esi.dbname);
        user.put("dbname", esi.dbname);
        user.put("displayMethod", esi.displayMethod);
        
      }
      
      mu = MantisUtil.getInfo(user, templateName);
      user.put("editTemplateButtonTemplate", mu.templatefile);
      DataDir user_dir = null;
      boolean rebuild = true;
      
      // if there is no tree yet, find the record data to build it from
      if(esi.xmltree == null) {
        esi.setUpdate(false);
        if(module != null  && module.equals("newblank")) {
          esi.setUpdate(true);
          esi.setNewRecord(true);
          esi.doFromNative = false;
          user_dir = new DataDir(0, 1);
          action = "defaultEdit";
        } else {
          if(module != null  && module.equals("MSAVE")) {
            esi.setUpdate(true);
            esi.doFromNative = false;
            user_dir = esi.save_data;
          } else {
	    if(action.equals("newbase")) {
              if(user.get("editbasetemplate")!=null && 
			user.get("editbasetemplate").equals("false"))
		user.remove("editbasetemplate");
              else
                esi.user.put("editbasetemplate", "true");
              esi.setUpdate(true);
              esi.setNewRecord(true);
              esi.doFromNative = true;
              user_dir = (DataDir)user.get(mu.dbname + ".basetemplate");
              if(user_dir==null) {
                Log.out.println("*** base template not found");
                user_dir = new DataDir(0, 1);
              } else {
                user_dir = (DataDir)user_dir.clone();
                // check to see if this is MARC; don't do it for others
                if(((mu.MARC)||(mu.templateName.endsWith("marc")))&&
                  (mu.dbname.equalsIgnoreCase("PSPIRemote"))) {
                  user_dir.add(1, 2, "ocm00000000");
                  DataDir child = user_dir.find(0, -1);
                  if(child != null) {
                    child.replace("n" + child.getString().substring(1));
                  }
                }
              }
              action = "defaultEdit";
	    } else {
              user_dir = (DataDir)user.get("MantisDir");
              if(user_dir != null) {
                esi.setUpdate(true);
                esi.setNewRecord(true);
                user_dir = 
                  MantisXML.toNative(user_dir, null, mu.templatedoc.getRoot(), 
                    mu.trans.tf, user, mu);
                DataDir BaseTemplate_dir = null;
                if(user.get("dobasemerge")!=null) {
                  if(user.get(mu.dbname+".basetemplate")==null) {
                    BaseTemplate_dir = new DataDir(0, 1);
                    user.put(mu.dbname+".basetemplate", BaseTemplate_dir);
                  } else {
                    BaseTemplate_dir = 
                      (DataDir)user.get(mu.dbname+".basetemplate");
                  }
                  user.remove("dobasemerge");
                  DataDir tmp_dir = (DataDir)BaseTemplate_dir.clone();
                  if(tmp_dir!=null && tmp_dir.child()!=null) {
                    user_dir.add(tmp_dir.child());
                  }
                } // end if
              }
            } // end else
          } // end else
        } // end else
        user.put("MantisDir", null);
        
        esi.user.put("PSPINewRecordIndicator", "true"); 
        
        /*
         *  Now make sure we have a ESI record that is built off the template
         *  passed into this verb.
         *  Get the first record from the return set as the basis for the ESI.
         *  Go get the resultset record if needbe.
         */
        if(user_dir == null) {
          esi.user.remove("PSPINewRecordIndicator");
          Vector records =(Vector)user.get("UnformattedRecordData");
          if(records!=null  && records.size()>0) {
            Object o = records.elementAt(0);
            if(o instanceof DataDir) 
              user_dir = (DataDir)o;
            else if(o instanceof DbPresentData) {
              DbPresentData dpd = (DbPresentData)o;
              user_dir = (DataDir)dpd.data;
            }
            esi.resultset = (String)user.get("resultset");
            esi.recno = (String)user.get("currecno");
            if(esi.resultset == null || esi.resultset.trim().equals("") ||
              esi.recno == null) {
              refetch = true;
            }
          }
        } // end if
          
        if(user_dir == null) {
	  String msg = "<center><font size=+2>Can't find a record to work " +
		"with...</font></center>";
          System.out.println(msg);
	  user.put("MantisHdrMsg", "<hr>" + msg);
          return esi;
        } // end if
      } // end if -- end if we have a new record, make it conform to the template
      DataDir native_dir = user_dir;
      esi.raw_data = user_dir;
      // Now, make sure the data are based on the template
      
      if(!esi.lastTemplateName.equals(templateName) && esi.xmltree!=null) {
        Log.out.println("User was updating so we better update the tree");
        esi.xmltree.updateTree(widgets,modulenode,module);
        user.put("esi", esi); 
        HookData hookd = esi.xmltree.doHooks("showTemplate:");  
        user.remove("esi");
        if(hookd.error) {
          action = "edit";
          user.put("defaultTemplate", esi.lastTemplateName.toLowerCase());
          user.put("MantisHdrMsg", 
		"<center><font color=red>An error occurred.  See below for " +
		"details.</font></center>");
          Log.out.println(
		"resetting action to " + action + " (hook error) .");
          esi.xmltree.updateTree(widgets, modulenode,module);
          templateName = esi.lastTemplateName.toLowerCase();
          esi.templateName = esi.lastTemplateName.toLowerCase();
          mu =  esi.xmltree.mu;
	  rebuild = false;
        } else {
  	  esi.doFromNative = true;
          user_dir = esi.xmltree.mu.trans.toDir(esi.xmltree.getDoc());
          DataDir d = new DataDir(9, 1);
          esi.xmltree.mu.trans.strip(esi.xmltree.mu.templatedir, 
		user_dir, d, "");
          user_dir = d;
          user_dir = 
	    MantisXML.toNative(user_dir,esi.xmltree.native_dir,esi.xmltree.
	    mu.templatedoc.getRoot(), esi.xmltree.mu.trans.tf, user, 
	    esi.xmltree.mu);
          // fields the template left does not hold stay as the record had them
          keepUntemplatedFields(user_dir, esi.xmltree.native_dir, esi.xmltree.mu);
          native_dir = user_dir;
        }
        
      }
      if(rebuild) { 
        if(user.out.traceOn(8)) {
	  user.out.println("rebuild is true");
        }
        // now unravel it based on the template
        Document xmldoc = new Document();
        Element xmldocrootelm = xmldoc.createElement(0, 
		mu.trans.recordSeparator);
        xmldoc.setEncoding("ASCII");
        xmldoc.setOutputStyle(XMLOutputStream.PRETTY );
        xmldoc.addChild(xmldocrootelm, null);
        DataDir[] ad = null;
        if(esi.doFromNative) {
          ad = MantisXML.fromNative(user_dir, mu.templatedoc.getRoot(), 
	mu.trans.tf, user, mu);
          user_dir = ad[0];
          native_dir = ad[1];
        }
        try {
          mu.trans.merge(mu.templatedoc.getRoot(), user_dir, 
            xmldoc.getRoot(), xmldoc);
        } catch(Exception e) {
          e.printStackTrace();
          System.out.println("<dir>\n" + user_dir + "\n</dir>");
        }
        esi.xmltree = new MantisXML(xmldoc, rMngr, mu);
        if(esi.doFromNative)
          esi.xmltree.native_dir = native_dir;
        else
          esi.xmltree.native_dir = null;
        esi.lastTemplateName = templateName;
        esi.templateName = templateName;
        esi.dbname = mu.dbname;
      } // end if
      if(refetch) 
        esi.refetch(rMngr, user);
    } else {
      // the tree matches the template; take the applet's document if one
      // was posted, otherwise update the tree from the request
      String xmldocFromApplet = widgets.get("xml");
      if(xmldocFromApplet != null && !xmldocFromApplet.trim().equals("")) {
        String tagdataFromApplet = widgets.get("tagdata");
        if(tagdataFromApplet == null) {
          String msg = "No tagdata posted from applet.";
          System.out.println(msg);
          user.put("MantisHdrMsg", "<hr>" + msg);
          return null;
        }
        tagdataFromApplet = tagdataFromApplet.replace('|', '\n');
        XMLTranslater trans = esi.xmltree.mu.trans;
        tagdataFromApplet = XMLTranslater.fromTransportString(tagdataFromApplet);
        TagFile tfFA = new TagFile(null, tagdataFromApplet);
        xmldocFromApplet = xmldocFromApplet.replace('|', '\n');
        Document xmldoc = trans.fromTransport(xmldocFromApplet, tfFA);
        esi.xmltree.setDoc(xmldoc);
      } else {
        if(action.equals("replast")) {
          action = "rep";
          actionNode = esi.xmltree.lastNode();
        }
        esi.xmltree.updateTree(widgets, modulenode, module);
      }
    }
    if(esi.dbname != null  && !esi.dbname.trim().equals(""))  {
      user.put("dbname", esi.dbname);
      user.put("displaydbname", esi.dbname);
    }
    return esi;
  } // end of initMUser()
  
  protected String makeBody(int mode, EditSessionInfo esi) {
    String output = null;
    if(esi != null && esi.xmltree != null) {
      if(mode == 0) {
        user.put("displayMethod", "DISPLAY");
        output = esi.xmltree.toString(false,widgets,action);
      } else {
        user.put("displayMethod", "EDIT");
        output = esi.xmltree.toString(true,widgets, action);
      }
    } else {
      if(esi == null) {
        output = "<tr><td colspan=2>The esi is null.</td></tr>\n";
        Exception e = new Exception("esi is null");
        e.printStackTrace();
      } else {
        output = "<tr><td colspan=2>The xmltree is null.</td></tr>\n";
        Exception e = new Exception("xmltree is null");
        e.printStackTrace();
      }
    }
    return output;
  } // end of makeBody()
  
  /**
   * Adds to dir the fields of the record (native_dir) that the template does not hold, when it
   * has no wildcard, so that they stay as the record had them.
   **/
  protected static void keepUntemplatedFields(DataDir dir, DataDir native_dir, MantisUtil mu) {
    if (native_dir != null && mu.templatedir.find(mu.trans.mantiswildcardnum) == null)
      for (DataDir d = native_dir.child(); d != null; d = d.next())
        if (mu.templatedir.find(d.fldid()) == null)
          dir.add((DataDir)d.clone());
  }
  
  /** 
   * Release the lock on this object (if it has one) 
   **/
  protected void releaseLock(EditSessionInfo esi) {
    ESLock eslock = new ESLock(esi, "unlock", 0);
    eslock.runit(rMngr);
    esi.lockClient = null;
    esi.lockKey = null;
  }
  
  // this is the default runit; subclasses may define their own
  
  public void runit(RequestManager rMngr) {
    final String method = "MVerb.runit()";
    this.rMngr = rMngr;
    user = rMngr.user;
    style = (StyleTable) user.get("StyleTable");
    widgets = this.rMngr.action.widgets();
    Action action = rMngr.action;
    String module = null;
    String submodule = null;
    String modulenode = null;
    DataPairs mvalues = getModule(widgets);
    JaSSI.getNameSpace();    
    StringBuffer nextBuf = new StringBuffer();
    EditSessionInfo esi = null;
    user.out.println(1, method, "Enter method.");
    
    // From the module value(s) found in the request determine the next 
    // module[/submodule[/node]] made.
    if(mvalues != null) {
      module = mvalues.get("module");
      if(module == null  || module.trim().equals("")) {  // Bad action name
        module = widgets.get("bad");
        nextBuf.append(module);
      } else {
        stdSetup(rMngr);
        esi = initMUser(); 
        esi = setupEditSession(esi);
        if (esi == null) return;
        user.put("esi", esi); 
        HookData hookd = esi.xmltree.doHooks(module);  
        user.remove("esi");
        if(hookd.next!=null) {
          Log.out.println("resetting next to '"+hookd.next+"'");
        }
        if(hookd.action!=null) {
          module =  hookd.action;
          Log.out.println("resetting module to '"+hookd.action+"'");
        }
        if(hookd.error) {
          module = EDITCMD;
          esi.templateName = esi.lastTemplateName.toLowerCase();
          user.put("defaultTemplate", esi.lastTemplateName.toLowerCase());
          user.put("MantisHdrMsg", 
	  "<center><font color=red>An error occurred.  See below for details." +
	  "</font></center>");
          Log.out.println("resetting action to "+action+" (hook error)");
        }
        // Check ("edited") has no verb of its own: back to the edit form
        if(module.equals("edited"))
          module = EDITCMD;
        nextBuf.append("/"+module);
        widgets.removeAll("module");
        
        // append the submodule and node to the rest of the action
        submodule = mvalues.get("submodule");
        if(submodule != null) { 
          widgets.addElement("submodule", submodule);
        }
        modulenode = mvalues.get("modulenode");
        if(modulenode != null) {
          widgets.addElement("modulenode", modulenode);
        }
        if(user.out.traceOn(8)) {
          user.out.println("widgets="+widgets.toString("=", ":"));
          user.out.println("\nrawwidgets="+action.getRawWidgets());
          user.out.println("\nnextbuf="+nextBuf.toString());
        }
        
        nextBuf.append(":" + widgets.toString("=", ":", true));
      }
    } else {
      // Bad action didn't find anything we knew about
      // pass through to servlet next with same and vars
      module = widgets.get("bad"); 
      nextBuf.append(module);
      
    }
    if(user.out.traceOn(8)) {
      user.out.println("MVerb module = '"+nextBuf.toString()+"'");
    }  
    rMngr.makeNext(nextBuf.toString());
    user.out.println(1, method, "Exit method.");
  } // end runit()
  
  /*
   * Sets a button if the user has authorization for that button; the
   * value is taken from the user's "x" + button entry.
   */
  public void setButton(String button) {
    setButton(button, esi_user);
  }
  public void setButton(String button, Hashtable edit_user) {
    String val = (String) (user.get("x" + button));
    String dbName = (String) user.get("dbname");
    int buttonInt = 0;
    if(button.equals("displayButton"))   buttonInt=1;
    if(button.equals("editButton"))   buttonInt=2;
    if(button.equals("updateButton"))   buttonInt=3;
    if(button.equals("deleteButton"))   buttonInt=4;
    if(button.equals("cloneRecordButton"))   buttonInt=5;
    if(button.equals("viewButton"))   buttonInt=6;
    if(button.equals("viewPopButton"))   buttonInt=7;
    if(button.equals("viewLongButton"))   buttonInt=8;
    if(button.equals("viewWideButton"))   buttonInt=9;
    if(button.equals("viewOrigButton"))   buttonInt=10;
    if(button.equals("MARCEditButton"))   buttonInt=11;
    if(button.equals("exporttofileButton"))   buttonInt=12;
    if(button.equals("exporttobrowserButton"))   buttonInt=13;
    
    if (val != null) {
      switch(buttonInt) {
        case 1:  if (accessClient.checkAutho(1)) 
                   edit_user.put(button, val); break;
        case 2:  if (accessClient.checkAutho(3)) 
                   edit_user.put(button, val); break;
        case 3:  if (accessClient.checkAutho("write", dbName, "db")) 
                   edit_user.put(button, val); break;
        case 4:  if (accessClient.checkAutho("delete", dbName, "db")) 
                   edit_user.put(button, val); break;
        case 5:  if (accessClient.checkAutho(3)) 
                   edit_user.put(button, val); break;
        case 6:  if (accessClient.checkAutho(10)) 
                   edit_user.put(button, val); break;
        case 7:  if (accessClient.checkAutho(10)) 
                   edit_user.put(button, val); break;
        case 8:  if (accessClient.checkAutho(10)) 
                   edit_user.put(button, val); break;
        case 9:  if (accessClient.checkAutho(10)) 
                   edit_user.put(button, val); break;
        case 10: if (accessClient.checkAutho(10)) 
                   edit_user.put(button, val); break;
        case 11:  if (accessClient.checkAutho(3)) 
                    edit_user.put(button, val); break;
        case 12:  if (accessClient.checkAutho(3)) 
                    edit_user.put(button, val); break;
        case 13:  if (accessClient.checkAutho(3)) 
                    edit_user.put(button, val); break;
        default: edit_user.put(button, val); break;
      }
    } else {
      System.out.println("No value for button: " + button);
    }
  }
  
  protected EditSessionInfo setupEditSession(EditSessionInfo esi) {
    String orig_action = null;
    String tmpeditsessionid = null;
    String portal = "";
    HookData hookd = null;
    String dbname = null;
    
    // if null then we are probably a newsession request
    if (esi == null) {
      if(user.out.traceOn(8)) 
        user.out.println("esi == null");
      // no edit session (timed out: initMUser put why in MantisHdrMsg): the display page tells it,
      // with the request's session and none of the values of the session used last
      user.setOverrideHash(null);
      user.put("editsessionid", editsessionid);
      rMngr.makeNext((String) style.get("pages", "display"));
      return null;
    }
    
    esi.setRecId(rMngr.user);
    // no record found to work with (initMUser said so): the display page tells it, and every verb
    // stops there instead of failing on the missing record
    if (esi.xmltree == null) {
      rMngr.makeNext((String) style.get("pages", "display"));
      return null;
    }
    
    tmpeditsessionid = widgets.get("editsessionid");
    if (user.out.traceOn(8)) {
      user.out.println("tmpeditsessionid=" + tmpeditsessionid);
      user.out.println("esi.newRecord=" + esi.newRecord);
    }
    
    if ( (!esi.newRecord || 
            (esi.user.get("editbasetemplate") != null)) && 
      (tmpeditsessionid == null || tmpeditsessionid.trim().equals(""))) {
      Hashtable editrecs = (Hashtable) user.get("editsessionIDs");
      
      // lookup this record in edit sessions to make sure we are not trying 
      // to edit it twiced
      // get this template for the record mu
      
      MantisUtil mu = MantisUtil.getInfo(user, templateName);
      String esikey = "";
      if (esi.user.get("editbasetemplate") != null) {
        esikey = "constantdata";
      } else {
        esikey = mu.dbname + ":" + esi.minfo.recid;
      }
      
      if (editrecs != null && !mu.readOnly) {
        String esID = (String) editrecs.get(esikey);
        if (esID != null) {
          if (user.out.traceOn(8)) {
            user.out.println("Found an old ESI that matches: " + esikey);
            user.out.println("old editsessionid = " + editsessionid);
          }
          editsessionid = esID;
          if (user.out.traceOn(8)) {
            user.out.println("reset editsessionid = " + editsessionid);
          }
          esi.clean();
          widgets.replaceElement("editsessionid", editsessionid);
          // rebuild the esi
          esi = initMUser();
        }
      }
      if (editrecs == null) {
        editrecs = new Hashtable();
      }
      editrecs.put(esikey, editsessionid);
      
      //replace it in the user hash
      user.put("editsessionIDs", editrecs);
      
    }
    if(esi == null) return null;
    dbname = esi.dbname;
    
    esi.xmltree.setWidgets(widgets);
    
    // fire off all the hooks, passing the action in
    orig_action = action;
    // do hooks now modifies widgets if it must
    user.put("esi", esi); 
    hookd = esi.xmltree.doHooks(action);  
    user.remove("esi");
    if(Log.out.traceOn(8)) {
      Log.out.println(autho+" UpdateXML[2]: after hooks:" +
        System.currentTimeMillis());
    }
    if(hookd.next!=null) {
      Log.out.println("resetting next to '"+hookd.next+"'");
    }
    if(hookd.action!=null) {
      action =  hookd.action;
      Log.out.println("resetting action to '"+hookd.action+"'");
    }
    if(hookd.error) {
      action = "edit";
      esi.templateName = esi.lastTemplateName.toLowerCase();
      user.put("defaultTemplate", esi.lastTemplateName.toLowerCase());
      user.put("MantisHdrMsg", 
	"<center><font color=red>An error occurred.  See below for details." +
	"</font></center>");
      Log.out.println("resetting action to "+action+" (hook error)");
    }
    
    // decide which buttons to display
    doButtonsStart(esi, action);
    
    return esi;
  } // end setupEditSession
  
  // steps that must be donein each verb
  protected void stdSetup(RequestManager rMngr) {
    String method = "stdSetup()";
    String tmp = null;
    String strEditTimeout=null;
    String nestedHdrMsg=null;
    
    this.rMngr = rMngr;
    user = rMngr.user;
    accessClient = (IClient) AccessUserData.get(user);
    
    //if we were buffering output for a nested session
    nestedHdrMsg = (String) user.get("nestedHdrMsg");
    //is so reset MantisHdrMsg
    if (nestedHdrMsg != null) {
      user.put("MantisHdrMsg", nestedHdrMsg);
      nestedHdrMsg = null;
      user.remove("nestedHdrMsg");
    } else {
      user.put("MantisHdrMsg", "");
    }
    
    autho = (String) user.get("autho");
    style = (StyleTable) user.get("StyleTable");
      user.out.println(1, method, autho + " " +
		     "[1]: entry time:" + System.currentTimeMillis());
    
    widgets = rMngr.action.widgets();
    tmp = widgets.get("MantisHdrMsg");
    if (tmp != null) {
      user.put("MantisHdrMsg", tmp);
    }
    
    strEditTimeout = (String) style.get("defaults", "editTimeout");
    try {
      editTimeout = Integer.parseInt(strEditTimeout);
    } catch (Exception e) {
      Log.out.println("Couldn't parseInt on '" + strEditTimeout + "'");
      Log.out.println("Edit the styleTable file and fis [defaults]/" +
		      "editTimeout.");
      editTimeout = 300;
    }
    
      user.out.println(1, method, autho + " " + "[1]: exit");
    
  }
  
  public void stdClose(EditSessionInfo esi) {
    doButtonsEnd(esi, action);
    
    // up the esi counter
    if (esi.doingUpdate) {
      user.put("esicounter", ++esi.counter);
    } else {
      user.put("esicounter", "");
    }
  
    // reference back to last esi
    if (esi.xmltree != null) {
      Document d = esi.xmltree.addMantisTreeID(esi.xmltree.getDoc());
      esi.pastDocuments.addElement(d);
      String pv = (String)user.get("displayMethod")+":"+
		(String)user.get("defaultTemplate");
      esi.pastViews.addElement(pv);
      if(esi.xmltree.native_dir!=null) {
        esi.pastNatives.addElement(esi.xmltree.native_dir.clone(true));
      } else {
        esi.pastNatives.addElement(null);
      }
    }
    
  } // end of stdClose(EditSessionInfo)
  
  public String toString() {
    StringBuffer output = new StringBuffer();
    
    return output.toString();
  }
  
  public void unSetButton(String button) {
    esi_user.put(button, "");
  }
  
  void unSetAllButton() {
    unSetButton("displayButton");
    unSetButton("editButton");
    unSetButton("cloneRecordButton");
    unSetButton("deleteButton");
    unSetButton("updateButton");
    unSetButton("viewButton");
    unSetButton("viewPopButton");
    unSetButton("viewLongButton");
    unSetButton("viewWideButton");
    unSetButton("viewOrigButton");
    unSetButton("MARCEditButton");
    unSetButton("exporttofileButton");
    unSetButton("exporttobrowserButton");
  }
  
  private void doButtonsStart(EditSessionInfo esi, String action) {
    /*
     * Buttons that need to be done before we get into the form tails.
     * esi_user must be set.
     */
    if (!esi.doingUpdate) {
      unSetButton("updateButton");
    }
    
    if (!esi.xmltree.mu.readOnly) {
      setButton("toApplet");
      setButton("editApplet");
      setButton("editButton");
      setButton("MARCEditApplet");
      setButton("MARCEditButton");
      setButton("editAppletTextArea");
      setButton("editTextArea");
      setButton("deleteButton");
      setButton("exporttofileButton");
      setButton("exporttobrowserButton");
      setButton("cloneRecordButton");
      setButton("baseTemplateButton");
      if (esi.doingUpdate) {
        setButton("updateButton");
      }
    }
    
    if (action.equals("edit")) {
      unSetButton("editButton");
    }
    
    if (action.equals("export")) {
      unSetButton("exporttofileButton");
      unSetButton("exporttobrowserButton");
    }
    
    setButton("viewButton");
    setButton("viewPopButton");
    setButton("viewOrigButton");
    setButton("displayButton");
    
    // MARC templates get the MARC export button, others the long/wide views
    if (esi.xmltree.mu.MARC || esi.xmltree.mu.templateName.endsWith("marc")) {
      setButton("exportMARCButton");
    } else {
      unSetButton("exportMARCButton");
      setButton("viewLongButton");
      setButton("viewWideButton");
    }
  } // end of doButtonsStart(EditSessionInfo, String)
  
  private void doButtonsEnd(EditSessionInfo esi, String action) {
    /*
     * Buttons that need to be done this close to the action and after the 
     * EditSessionInfo is updated.  esi_user must be set.
     */
    
    // if we are just looking then there shouldn't be an update button
    if (!esi.doingUpdate) {
      unSetButton("updateButton");
    }
    
    if (action.equals("edit")) {
      unSetButton("editButton");
    }
    
    // if new record then do not display a delete button
    if (esi.newRecord && esi.doingUpdate) {
      unSetButton("deleteButton");
      unSetButton("cloneRecordButton");
    }
        
  }
  
  /**
   * Basic authorization error warning.
   *@return warning messge formatted in an html snippet.  
   */
  public String authWarnMsg(String operation, String autho) {
    StringBuffer buf = new StringBuffer();
    
    buf.append("<a name=\"anchor\"></a><center>");
    buf.append("<font color=\"red\"><b>");
    buf.append(operation);
    buf.append(" failed: </b>");
    buf.append("<i>Authorization error</i><br>");
    buf.append("<b>");
    buf.append(autho);
    buf.append("</b> is not allowed to ");
    buf.append(operation);
    buf.append(" records.</font></center>\n");
    
    return buf.toString();
  }
  
  /**
   *@return error message formatted in an html snippet.
   */
  public String noLockWarnMsg(String operation, String autho) {
    StringBuffer buf = new StringBuffer();
    
    buf.append("<a name=\"anchor\"></a><center>");
    buf.append("<font color=\"red\"><b>");
    buf.append(operation);
    buf.append(" failed: </b>");
    buf.append("<i>Exclusive Lock Error</i><br>");
    buf.append("The requested record was not locked. ");
    buf.append("</font></center>\n");
    
    return buf.toString();
  }
  
}
