/*
 * Prepares a new Mantis session. It picks the page JavaScript by browser type, maps the numeric
 * user status to an interface level, resets a set of session keys and then fills button markup
 * from the style table's "buttons" section. It also sets two cookies and records the lock and
 * ZBroker server locations. runit drives all of this. The four private getters share the cached
 * lsl and zbsl fields, so an Ops answer found by one getter is reused by its partner and by later
 * calls on the same instance.
 */
package ORG.fenrotra.mantis.obi;

import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.JaSSI;
import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.mantis.MantisInit;
import ORG.fenrotra.ops.OpsClient;
import ORG.fenrotra.ops.ServerLocation;

public class mantisinit implements JavaPage {
  /**
   * Cached "Lock" location from the Ops client, shared by getLockServerHost and getLockServerPort.
   * While it is null, each call to either getter asks Ops again.
   */
  private ServerLocation lsl = null;
  /**
   * Cached "ZBroker" location, shared by getZBrokerServerHost and getZBrokerServerPort in the same
   * way lsl is shared.
   */
  private ServerLocation zbsl =  null;
  /**
   * Set by runit before any getter runs; the getters trace through user.out, so they depend on
   * this assignment.
   */
  UserStateObject user = null;

  public void runit(RequestManager rMngr) {
    user = rMngr.user;
    DataPairs widgets = rMngr.action.widgets;
    StyleTable style = (StyleTable)user.get("StyleTable");
    String method = "mantisinit.runit()";
    String browser = null;
    String level = null;
    int userStatus = 1;


    user.out.println(1,method,"Enter method.");

    user.put("RequestManager",rMngr);

    // A session with no browser value is treated as "other", which also guarantees the cast and
    // equals call below work on a non-null string.
    if (user.get("browser") == null) {
      user.put("browser","other");
    }

    browser = (String)user.get("browser");

    // Both branches store their result under "javascript": "other" browsers get an inline doFocus
    // plus empty handler stubs, and every other browser value gets a script tag loading Mantis.js.
    if (browser.equals("other")) {

      // inline focus routine and no-op handler stubs instead of Mantis.js

      StringBuffer js = new StringBuffer();


    	js.append("<script language=\"JavaScript\">\n");
    	js.append("  function doFocus(){\n");
    	js.append("          var set=\"false\";\n");

    	// next line needed for new api where we can't focus on html link

    	js.append("          var f2 = &focus; +3;\n");
    	// The generated doFocus first tries the element named by focusElement. It then tries the
    	// one named by the focus field unless that is "-1" or the unreplaced "&focus;" token. In
    	// that case, if nothing was focused yet, it scans the form for a text, select-one or
    	// textarea element whose name equals the focus value.
    	js.append("          if(eval('document.f.focusElement')){\n");
    	js.append("                el = getFormElement(document.f.focusElement.value)\n");
    	js.append("                el.focus();\t\n");
    	js.append("                //window.scrollBy(100, -30);\n");
    	js.append("                set = \"true\";\n");
    	js.append("                //return;\n");
    	js.append("          }\n");
    	js.append("          if ( (document.f.focus.value != \"-1\") && \n" );
    	js.append("               (document.f.focus.value != \"&focus;\") ) {\n");
    	js.append("                 el = getFormElement(document.f.focus.value)\n");
    	js.append("                 if(el!='false'){\n");
    	js.append("                    el.focus();\n");
    	js.append("                    window.scrollBy(-200, -30);\n");
    	js.append("                    set = \"true\";\n");
    	js.append("                 }//if\n");
    	js.append("          } else if (set == \"false\" ) {\n");
    	js.append("                 if(set==\"false\"){\n");
    	js.append("                     for(i=0;i<document.f.elements.length;i++) {\n");
    	js.append("                           if((document.f.elements[i].type=='text'|| document.f.elements[i].type=='select-one' || document.f.elements[i].type=='textarea') && document.f.elements[i].name == document.f.focus.value ){\n");
    	js.append("                                 document.f.elements[i].focus();\n");
    	js.append("                                 break;\n");
    	js.append("                           }//if\n");
    	js.append("                           else if( document.f.elements[i].name == f2 ){ // for the http link which is no longer a element of f, focus on its selection list instead\n");
    	js.append("                                 document.f.elements[i].focus();// do not break since selection comes before the real element\n");
    	js.append("                                }\n");
    	js.append("                     }//for\n");
    	js.append("                  }//if\n");
    	js.append("          }//else\n");
    	js.append(" }//doFocus\n");
    	js.append("\n");
    	js.append("\n");
    	js.append("<!--\n");

    	// no-op stubs for the handlers that Mantis.js would otherwise
    	// define, so that pages calling them do not raise js errors

    	js.append("  function doSort(a){}\n");
    	js.append("  function doSubmit(a){}\n");
    	js.append("  function focusHandler(a, b, c){}\n");
    	js.append("  function keyHandler(a){}\n");
    	js.append("  function keyUp(a){}\n");
    	js.append("  function keyUpHandler(){}\n");
    	js.append("  function scrollHandler(){}\n");
    	js.append("  function skipFocus(a, b){}\n");
    	js.append("//-->\n");
    	js.append("</script>\n");

      user.put("javascript",js.toString());



    }
    else {
      user.put("javascript","<script language=\"JavaScript\" src=\"/html/mantis/Mantis.js\"></script>\n");
    }

    // map the user's status onto an interface level

    userStatus = user.getInt("userStatus",10);
    // A missing userStatus defaults to 10 and therefore yields admin. The value 1 yields patron,
    // and any other value, for example 5 or 0, yields cataloger.
    if (userStatus == 10) {
      // admin
      level = "admin";
    }
    else if (userStatus == 1) {
      // patron
      level = "patron";
    }
    else {
      // cataloger
      level = "cataloger";
    }


//-- initialize values
    user.put("userLevel",level);
    // These resets must stay before the style-table fills below; in the reverse order the button
    // markup would be wiped back to empty strings.
    user.put("resultset","");
    user.put("currecno","");
    user.put("recno","");
    user.put("MenuLink","");
    user.put("AddNewBaseTemplateMARC","");
    user.put("AddNewBlankRecordMARC","");
    user.put("AddNewBaseTemplate","");
    user.put("AddNewBlankRecord","");
    user.put("AddNewRecord","");
    user.put("AdminInterface","");
    user.put("templateArea","");
    user.put("toApplet","");
    user.put("MARCEditButton","");
    user.put("editButton","");
    user.put("editTextArea","");
    user.put("MARCEditApplet","");
    user.put("editApplet","");
    user.put("editAppletTextArea","");
    user.put("editTemplate","");
    user.put("updateButton","");
    user.put("deleteButton","");
    user.put("exporttofileButton","");
    user.put("exporttobrowserButton","");
    user.put("viewButton","");
    user.put("viewOrigButton","");
    user.put("viewPopButton","");
    user.put("viewLongButton","");
    user.put("viewWideButton","");
    user.put("editTemplateButton","");
    user.put("baseTemplateButton","");
    user.put("xbaseTemplateButton","");
    user.put("cloneRecordButton","");
    user.put("xcloneRecordButton","");
    user.put("displayButton","");
    user.put("viewResource","");
    user.put("breakFrame","");
    user.put("xtoApplet","");
    user.put("xMARCEditButton","");
    user.put("xeditButton","");
    user.put("xeditTextArea","");
    user.put("xMARCEditApplet","");
    user.put("xeditApplet","");
    user.put("xeditAppletTextArea","");
    user.put("xupdateButton","");
    user.put("xdeleteButton","");
    user.put("xexporttofileButton","");
    user.put("xexporttobrowserButton","");
    user.put("xviewButton","");
    user.put("xviewPopButton","");
    user.put("xviewLongButton","");
    user.put("xviewWideButton","");
    user.put("xdisplayButton","");

    // button markup from the style table
    user.put("AddNewRecord",style.get("buttons","AddNewRecord"));
    user.put("AddNewBlankRecord",style.get("buttons","AddNewBlankRecord"));
    user.put("AddNewBaseTemplate",style.get("buttons","AddNewBaseTemplate"));
    user.put("AddNewBaseTemplateMARC",style.get("buttons","AddNewBaseTemplateMARC"));
    user.put("AddNewBlankRecordMARC",style.get("buttons","AddNewBlankRecordMARC"));
    user.put("editDefault",style.get("buttons","editDefault"));
    user.put("editTemplateButton",style.get("buttons","editTemplateButton"));
    user.put("templateArea",style.get("buttons","templateArea"));
    user.put("viewResource",style.get("buttons","viewResource"));


    // The x-prefixed session keys receive the markup stored under the unprefixed style name, so
    // style entry deleteButton lands in xdeleteButton while the session key deleteButton stays
    // empty from the reset.
    user.put("xbaseTemplateButton",style.get("buttons","baseTemplateButton"));
    user.put("xcloneRecordButton",style.get("buttons","cloneRecordButton"));
    user.put("xdeleteButton",style.get("buttons","deleteButton"));
    user.put("xdisplayButton",style.get("buttons","displayButton"));
    user.put("xeditButton",style.get("buttons","editButton"));
    user.put("xeditTextArea",style.get("buttons","editTextArea"));
    user.put("xexportMARCButton",style.get("buttons","exportMARCButton"));
    user.put("xMARCEditButton",style.get("buttons","MARCEditButton"));
    user.put("xupdateButton",style.get("buttons","updateButton"));
    user.put("xexporttofileButton",style.get("buttons","exporttofileButton"));
    user.put("xexporttobrowserButton",style.get("buttons","exporttobrowserButton"));

    user.put("xviewButton",style.get("buttons","viewButton"));
    user.put("xviewLongButton",style.get("buttons","viewLongButton"));
    user.put("xviewOrigButton",style.get("buttons","viewOrigButton"));
    user.put("xviewPopButton",style.get("buttons","viewPopButton"));
    user.put("xviewWideButton",style.get("buttons","viewWideButton"));


    //-- the following buttons are based on userStatus level
    if (level.equals("admin")) {
      // Only admins receive the AdminInterface, editTemplate and SelectRecords markup. Catalogers
      // get AdminInterface set to empty again, and patrons keep the empty values from the reset.
      user.put("AdminInterface",style.get("buttons","AdminInterface"));
      user.put("editTemplate",style.get("buttons","editTemplate"));
      user.put("SelectRecords",style.get("buttons","SelectRecords"));
    }
    else if (level.equals("cataloger")) {
      user.put("AdminInterface","");
    }

    // create a cookie for the homepage containing the value for "/"
    rMngr.putHttpResponseHeader("Set-cookie","homepage=/;path=/WebZ;domain=.library.example;expires=Friday, 10-Dec-99 08:00:00 GMT;Version=2");
    // create a cookie carrying the session context
    rMngr.putHttpResponseHeader("Set-cookie",
        "path=/WebZ;"+
    		(String)user.get("context")+";"+
				"domain=.library.example;"+
				"expires=Friday, 10-Dec-99 08:00:00 GMT;"+
				"Version=1");

    // Each location is looked up only when the session lacks that key, so a repeated
    // initialization keeps earlier values. A getter whose Ops call throws returns null, and that
    // null is what gets passed to user.put.
    if (!user.containsKey("lockServerPort"))
       user.put("lockServerPort",getLockServerPort());
    if (!user.containsKey("lockServerHost"))
       user.put("lockServerHost",getLockServerHost());

    if (!user.containsKey("zBrokerServerPort"))
       user.put("zBrokerServerPort",getZBrokerServerPort());
    if (!user.containsKey("zBrokerServerHost"))
       user.put("zBrokerServerHost",getZBrokerServerHost());

    user.out.println(1,method,"Exit method.");
  }


  /**
   * Uses lsl if already set, otherwise asks Ops for the "Lock" location. An exception from that
   * Ops call returns null without trying MantisInit. A null location, or a failure while reading
   * it, falls back to MantisInit.getLockServerHost(). The method is synchronized on the instance,
   * so two requests cannot both fill lsl at once.
   */
  private synchronized String getLockServerHost(){
    String lockServerHost = null;
    OpsClient ops = null;

    // ask Ops for the lock server location once and keep it for
    // later calls; fall back to MantisInit if Ops has none

     if (lsl == null) {
       try {
         ops = JaSSI.opsClient();
         lsl = ops.getServerLocation("Lock","");
       } catch (Exception e) {
         e.printStackTrace();
         return null;
       }
     }

     try {
       // lsl can still be null here when Ops answered without a location.
       if (lsl != null)
         lockServerHost = lsl.host;
       else
         lockServerHost = MantisInit.getLockServerHost();
     } catch (Exception e) {
       // the above locator failed due to some unknown exception
       e.printStackTrace();
       lockServerHost = MantisInit.getLockServerHost();
     }

     if (user.out.traceOn(8))
       user.out.println("lockServerHost = "+lockServerHost);
     return lockServerHost;
  }

  /**
   * Uses the same lookup and fallbacks as getLockServerHost but returns lsl.port as decimal text,
   * so port 4000 becomes "4000". Whichever of the two getters runs first performs the Ops query.
   */
  private synchronized String getLockServerPort() {
    String lockServerPort = null;
    OpsClient ops = null;

    if (lsl == null) {
      try {
        ops = JaSSI.opsClient();
        lsl = ops.getServerLocation("Lock","");
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
    }

    try {
      if (lsl != null)
        lockServerPort = Integer.toString(lsl.port);
      else
        lockServerPort = MantisInit.getLockServerPort();
    } catch (Exception e) {
      // the above locator failed due to some unknown exception
      e.printStackTrace();
      lockServerPort = MantisInit.getLockServerPort();
    }

    if (user.out.traceOn(8))
      user.out.println("lockServerPort = "+lockServerPort);

    return lockServerPort;
  }

  /**
   * ZBroker counterpart of getLockServerHost, caching the "ZBroker" location in zbsl. An Ops
   * exception returns null, and a missing location falls back to
   * MantisInit.getZBrokerServerHost().
   */
  private synchronized String getZBrokerServerHost() {
    String zBrokerServerHost = null;
    OpsClient ops = null;

    if (zbsl == null) {
      try {
        ops = JaSSI.opsClient();
        zbsl = ops.getServerLocation("ZBroker","");
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
    }

    try {
      if (zbsl != null)
        zBrokerServerHost = zbsl.host;
      else
        zBrokerServerHost = MantisInit.getZBrokerServerHost();
    } catch (Exception e) {
      // the above locator failed due to some unknown exception
      e.printStackTrace();
      zBrokerServerHost = MantisInit.getZBrokerServerHost();
    }

    if (user.out.traceOn(8))
      user.out.println("zBrokerServerHost = "+zBrokerServerHost);
    return zBrokerServerHost;
  }

  /**
   * Port counterpart for ZBroker: formats zbsl.port as text and shares zbsl with
   * getZBrokerServerHost, so only the first of the two queries Ops.
   */
  private synchronized String getZBrokerServerPort() {
    String zBrokerServerPort = null;
    OpsClient ops = null;
    if (zbsl == null) {
      try {
        ops = JaSSI.opsClient();
        zbsl = ops.getServerLocation("ZBroker","");
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
    }

    try {
      if (zbsl != null)
        zBrokerServerPort = Integer.toString(zbsl.port);
      else
        zBrokerServerPort = MantisInit.getZBrokerServerPort();
    } catch (Exception e) {
      // the above locator failed due to some unknown exception
      e.printStackTrace();
      zBrokerServerPort = MantisInit.getZBrokerServerPort();
    }

    if (user.out.traceOn(8))
      user.out.println("zBrokerServerPort = "+zBrokerServerPort);

    return zBrokerServerPort;
  }

}
