package ORG.fenrotra.obi;

import ORG.fenrotra.access.AccessClient;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.jassi.access.AccessUserData;
import ORG.fenrotra.webz.ILLUserData;

import java.util.Locale;

/** Worker class for JASSI JavaPage interface.
    Perform initialization for searchzform page. */
public class initialize implements JavaPage {

    /** Constructor */
    public initialize() { }

    /** JavaPage interface implementation.
	@param rMngr The RequestManager for this page request */
    public void runit(RequestManager rMngr) {
	// Method name for debug logging.
	final String method = "initialize.runit()";

	UserStateObject user = rMngr.user;
	ILLUserData iUser = ILLUserData.get(user);
	DataPairs widgets = rMngr.action.widgets;
	AccessClient accessClient = null;
	boolean initFlag = user.getBoolean("ParamsInitialized");
	String next = null;
	String styletableName = null;
	StyleTable style = null;
	StyleTable displayGadgets = null;
	String defaultDbname = null;

	user.out.println(1,method,"Enter method.");

	if ( ! initFlag ) {
            // Determine which style defines the user's interface    
	  // Check for style widget first
	  styletableName = widgets.get("style");

	  // Get the UI style from the Access Client if no style widgets
	  if (styletableName == null || styletableName.length() == 0) {
	    accessClient = AccessUserData.get(user);
	    // If user has been authorized then check for interface
	    if ( accessClient.authorizedByIP() ||
		 accessClient.authorizedByName() ||
		 accessClient.authorizedByDNS()) {
	      // Check for interface value
	      if (user.out.traceOn(8))
		    user.out.println("User Authorized, try to get their style from access client");
	      styletableName = (String)accessClient.get("style","authos");
	    }
	    // The user must be using the login path - set UI style to default
	    if (styletableName == null || styletableName.length() == 0) {
	      styletableName = "default";
	    }
	  }
	  // Store user interface name in the UserStateObject
	  user.put("style", styletableName);
	  if (user.out.traceOn(8))
	    user.out.println("User Interface Style: "+styletableName);

	  // Load the style table
	  style = StyleTable.getStyle(styletableName);
	  // Save the UI style in the UserStateObject
	  if(style != null){
	    user.put("StyleTable", style);
	  }else{
	    // Try to get the styletable from the default
	    if (user.out.traceOn(8))
	      user.out.println("Styletable not found, using default");
	    user.put("style", "default");
	    styletableName  = "default";
	    style = StyleTable.getStyle("default");
	    user.put("StyleTable", style);
	  }

	  // Determine which language to support.    
	  // Check for language widget first
	  String userLanguage =  widgets.get("language");
	  if (user.out.traceOn(8))
	      user.out.println("initialize: user language= "+userLanguage);
	  
	  // Get the Language from the Access Client if no language widget
	  //  iff the user has not chosen a language
	  if ( accessClient == null )
	      accessClient = AccessUserData.get(user);

	  if (userLanguage != null) {
	      accessClient.setLocale(userLanguage);
	  }
	  
	  // Get the user choice
	  Locale userLocale = accessClient.getLocale();
	  String userLang = null;
	  if (userLocale != null)
	      userLang = userLocale.getLanguage();
	  
	  if (userLang != null) {
	      // Store user language choice in the UserStateObject
	      user.put("language", userLang);
	  }
	  if (user.out.traceOn(8))
	      user.out.println("initialize: language= "+userLang);
	  
	  // Load the Language table
	  StyleTable langStyle = null;
	  if ( userLang != null )
	      langStyle = StyleTable.getStyle("language", userLang);
	  
	  // Save the LangTable in the UserStateObject
	  if(langStyle != null){
	      user.put("LangTable", langStyle);
	  }else{
	      // Use the language default table
	      if (user.out.traceOn(8))
		  user.out.println("LangTable not found, using default");
	      langStyle = StyleTable.getStyle("language","default");
	      if (langStyle != null)
		  user.put("LangTable", langStyle);
	  }
	  
	  // Set language support flag
	  if ( langStyle != null )
	      user.put("supportLang", true);
	  else
	      user.put("supportLang", false);
	  
	  if (user.out.traceOn(8))
	      user.out.println("initialize: supportLang= "+
			       user.getBoolean("supportLang"));
	  
	  displayGadgets = StyleTable.getDisplayGadgets( styletableName );
	  if ( displayGadgets != null ) {
	    user.put("FmtDisplay", displayGadgets);
	  } else {
	    user.put("FmtDisplay", 
		     StyleTable.getDisplayGadgets("default"));
	  }
	 
          // Set default screen count to 1
          user.put("ScreenCount", 1);
	
          // Set the default search screen template.
	      user.put("CurrentSearchScreen", 
		       style.get("defaults", "defaultsearchscreen"));

	  user.put("active", 0);

	  // Sets the no limits warning field
	  user.put("NoLimitsSet", "");

	  // Sets the BookMarked empty records information field
	  boolean supportLang = user.getBoolean("supportLang");
	  if (supportLang)
	    user.put("BookMarkInfo",
		   "&LangTable.msgs.noBookMarkedRecords;");
	  else
	      user.put("BookMarkInfo", style.get("messages", 
					   "noBookMarkedRecords"));
	  // Initialize the topic area to empty string
	  user.put("topic", "");

 	  // Determine the default number of records to retrieve.
	  // If a results type other than alphabetic is configured, set the
	  // number of records initially retrieved to 0. Otherwise a
	  // search retrieval record set size of 10 is used.
	  String tmp = (String)style.get("DbResults","type");
	  if ( tmp != null && tmp.length() != 0 && 
	       !tmp.equalsIgnoreCase("alphabetic") )
	    user.put("defaultnumrecs", 0);
	  else
	      user.put("defaultnumrecs", 10);
	  // The search links of a record (&srchformat;, &srchfmtclass;, &srchnumrecs;) take the
	  // last search's settings; before the first search, and on the pages of a temporary
	  // search made first (the thesaurus), a search's defaults.
	  user.put("srchformat", "B");
	  user.put("srchfmtclass", "");
	  user.put("srchnumrecs", user.get("defaultnumrecs"));

	  // Setup the postprocess command.
	  // Check the current user state object for a defaultdb
	  if (user.get("defaultdb") != null) {
	    defaultDbname = (String)user.get("defaultdb");
	  }else{
	    // Use the default db for this UI style instead
	    defaultDbname = (String)style.get("defaults", "defaultdb");
	  }
	  if ( defaultDbname != null && defaultDbname.length() > 0 ) {
	    user.put("dbname",defaultDbname);
	    user.out.println(8,"Setting up post process command to perform Z39.50 connection for DB: "+defaultDbname);
	    rMngr.makePostProcess("/INIT?dbname="+defaultDbname);
	  }
	  user.put("ParamsInitialized", true);
	}

	/* Reset the ILL errorCount */
	if (iUser != null) iUser.resetCount();

	next = widgets.get("next");
	if ( next != null && next.length() > 0 ) {
	  rMngr.action.removeRawWidgetData("next");
	  rMngr.makeNext(next + rMngr.action.getRawWidgets());
	} else if ( rMngr.hasNext() )
	    rMngr.appendParmstoNext(rMngr.action.getRawWidgets());

	user.out.println(1, method, "Exit method.");
    }
}
