package ORG.fenrotra.webz;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.jassi.DataPair;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.FailurePage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.SuccessPage;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.qparse.Map;
import ORG.fenrotra.qparse.ParseException;
import ORG.fenrotra.util.Util;
import ORG.fenrotra.z39.AccessControl;
import ORG.fenrotra.z39.DbResults;
import ORG.fenrotra.z39.Diagnostic1;

import java.io.UnsupportedEncodingException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Handles the search action. It builds the query from the request widgets, runs the search,
 * optionally sorts, then presents the first records and stores them for display.
 */
public class QUERY extends ZQueryHandler {
   protected DbResults sResults[];
   protected String localformat;
   private boolean deletingResultSet;
   private String rankedQuery;
   private String rankOID;
   private boolean someWorked;
   private int recordCount = 0;
   private String addnlSearchOID;
   boolean resume;  // set by SETDBAUTHO to resume the search access control stopped

   
  /**
   * Used to deal with queries which come in through the UI  
   */
   @Override
   public void runit(RequestManager rMngr) {
     widgets=rMngr.action.widgets();
     prunit(rMngr);
   }

  /**
   * Used to deal with queries which come in through the UI
   * This interface lets you modify the request that came in.
   * The String URLCmd modifies the original request.
   */
   public void runit(RequestManager rMngr,String URLCmd) {
     // The action's widgets are saved and put back so that the rewritten request applies only to
     // this search.
     DataPairs savewidgets=rMngr.action.widgets;
     rMngr.action.init(URLCmd);
     widgets=rMngr.action.widgets();
     prunit(rMngr);
     rMngr.action.widgets=savewidgets;
   }
   
/**
 * Perform the Query action 
 */
   private void prunit(RequestManager rMngr){
     String        method="QUERY.runit()";
     String        nextPage=null;
     
     user=rMngr.user;
     //:LOG:
     user.out.println(1,method,"Enter method.");     
     zUserData=ZUserData.get(user);
     // Everything from picking the result set name to the present runs under this user's session
     // lock. Two requests from one user cannot interleave on the same session or take the same
     // result set number.
     synchronized (zUserData.zSessions) {
     user.put("msg", "");
                user.put("code", 0);
                user.put("zcode", 0);
                user.put("zmsg","");
                user.put("qmsg", "");

     // what is the highest numbered resultSet defined so far?
     // if there are no assigned result sets, this will be -1
     // so the next one will be 1.
     // if a user has totally overwritten resultsetnames, this won't work
     // we'll find out later ??
     
     deletingResultSet=false;
     // For example, if result set 4 is the highest so far, this search creates "5".
     int lastRes=zUserData.getIntLastResultSet(true);

     if( resume )
     {
      // a resumed search keeps the result set name it was started with
     }
     else if( lastRes != -1 )
     {
      lastRes++;
      resultSetName=Integer.toString(lastRes);
     }
     else
     {
      resultSetName="1";
     }
     
     int status = 0;
     
     try {
        // A resumed search completes the history entry of the search that access control stopped.
        if (!resume)
          WebZUserHistory.add(user,WebZUserHistory.SEARCH);
        super.initZUser(false);

        // A fresh search, unless SETDBAUTHO starts this one to resume the search that access
        // control stopped.
        if ( zUserData.accessControlInterruptedCommand == 0 || !resume)
        {
          // A new search replaces the query fields a stopped search left, so it is not resumed.
          zUserData.accessControlInterruptedCommand = 0;
          user.remove("UnformattedRecordData");
          user.put("query", "");
          user.put("displayquery", "");
          user.put("fmtclass", "");
          user.put("srchfmtclass", "");
          user.put("postings", 0);
          parseParms();
          if(deletingResultSet == true)
           doDeleteResultSet();
          doQuery();
        }
        // resume a search that was interrupted by access control
        else
        {
          resumeQuery();
          // Cleared so that the next request starts a new search.
          zUserData.accessControlInterruptedCommand = 0;
        }
     }
     catch (SuccessPage e)
     {
       // A SuccessPage means no hits, but at least one database answered without error. The
       // nonzero status 29 still skips sort and present and shows the "next" page.
       status = 29;
       nextPage = setUpPage("next",status,
                                WebZErrors.msg(user.getBoolean("supportLang"), status));
       // Cleared because the interrupted search has finished, with no hits.
       zUserData.accessControlInterruptedCommand = 0;
     }
     catch (FailurePage e) {
      if(Log.out.traceOn(64)) Log.out.printError(this,1024,e,e.toString(),"QUERY failed: status= "+e.code+" msg= "+e.msg);
      status = e.code;
      // Code 5 marks the search as waiting on access control. Setting 3 makes this QUERY, which
      // SETDBAUTHO starts again, take the resumeQuery branch instead of a new search, and the
      // query fields are left in place for it.
      if (e.code == 5)
       {
        zUserData.accessControlInterruptedCommand = 3;
        user.put("saveQuery", this);
       }
      else
       {
        user.remove("UnformattedRecordData");
        user.put("query", "");
        user.put("displayquery", "");
        user.put("fmtclass", "");
        user.put("srchfmtclass", "");
        user.put("postings", 0);
        user.put("resultset", resultSetName);
       }
      
      //:LOG:
      user.out.println(method,"QUERY Failed: status = " + status + " message= " + e.msg);
      nextPage = setUpPage("bad",status,e.msg);
     }
     catch (Exception e) {
      Log.out.printError(this,1024,e,e.toString(),"Error in doQuery");
      user.remove("UnformattedRecordData");
      user.put("query", "");
      user.put("displayquery", "");
      user.put("fmtclass", "");
      user.put("srchfmtclass", "");
      user.put("postings", 0);
      user.put("resultset", resultSetName);

      //:LOG:
      if(traceMsgs) user.out.println(method,"QUERY threw exception: "+e);
      status = 24;
      nextPage=setUpPage("bad",status,
                              WebZErrors.msg(user.getBoolean("supportLang"), status));
     } finally {
       WebZUserHistory.update(user,WebZUserHistory.SEARCH,zDb,resultSetName,
			      sResults,inputQueryInfo,localformat,fmtClass, 
			      recordCount,dbGroupSearch,tempDb,ranked,status,user.getInt("zcode"),
                  (String)user.get("qmsg"),bytesOut,bytesIn);
       // Any nonzero status ends the request here, after the history entry is written. Sort and
       // present run only for a search that completed.
       if ( status != 0){
	    if (tempDb) restoreDbState(); 
	    if (nextPage != null) rMngr.makeNext(nextPage);
	    return;
       }
     }

     status=0;

      if (sorting)
      {
        try {
          super.doSort(true);
          user.put("sortstatus",0);
         }
        catch (FailurePage e) {
         status=e.code;
         user.put("sortstatus",e.code);
         user.put("sortmsg",e.msg);

         //:LOG:
         if(Log.out.traceOn(64)) Log.out.printError(this,1024,e,e.toString(),"Failure in query sorting");
         user.out.println(method,"Sort Failed: status = " + status + " message= " + e.msg);
        }
       catch(Exception e) {
         Log.out.printError(this,1024,e,e.toString(),"error in Query sorting");
         if(traceMsgs) user.out.println(method,"doSort threw exception: "+e);
         status = 53;
         user.put("sortstatus", status);
         user.put("sortmsg", WebZErrors.msg(user.getBoolean("supportLang"), status));
       }
      finally {
       // This part reports that the sort has failed
       if ( status != 0){
         WebZUserHistory.update(user,WebZUserHistory.SORT,resultSetName,resultSetName,
				null,null,zUserData.isTemp(resultSetName),status,0,0,0);
       }
      }
     }

     // Reset so that a failed sort does not stop the present. The sort failure is already kept in
     // sortstatus and in history.
     status=0;
     boolean presenting=false;
     try {
       // History entry 5 is opened only when the search returned fewer records than asked for,
       // which is when a separate present is sent.
       if ( (numrecs - z39session.search.Present.numberOfRecordsReturned) > 0 ) {
	 WebZUserHistory.add(user,WebZUserHistory.PRESENT);
	 presenting = true;
       }
       
       doPresent();
       recordCount=z39session.search.Present.numberOfRecordsReturned;
       nextPage=setUpPage("next",0,"");
     }
     catch (FailurePage e) {
        if(Log.out.traceOn(64)) Log.out.printError(this,1024,e,e.toString(),"FETCH in QUERY FAILED");
        recordCount=z39session.search.Present.numberOfRecordsReturned;
        status = e.code;
        // Above because we could have retrieved some records exit anyway
        nextPage=setUpPage("bad",e.code,e.msg);
     }
     catch (Exception e) {
       Log.out.printError(this,1024,e,e.toString(),"error in present in QUERY");
       
       // :LOG:
       if(traceMsgs) user.out.println(method,"doPresent threw exception: "+e);
       status = 24;
       nextPage = setUpPage("bad",status,
			    WebZErrors.msg(user.getBoolean("supportLang"), status));
     }
     finally {
       
       if (presenting) {
	 WebZUserHistory.update(user,WebZUserHistory.PRESENT,dbname,resultSetName,
				localformat,fmtClass,1,recordCount,status,user.getInt("zcode"),
				bytesOut,bytesIn);
       }
       if (tempDb) restoreDbState();
       if (nextPage!=null) rMngr.makeNext(nextPage);
       else {
        if(traceMsgs) user.out.println(method,"Oops No next or bad provided");
       }
     }
     }
     user.out.println(1,method,"Exit method.");
   }

  /**
   * Pull in and interpret all the argument strings
   */
   protected void parseParms() throws FailurePage {
      String        method="QUERY.parseParms()";
      String        tmpStr=null;
      
      //:LOG:
      user.out.println(1,method,"Enter method.");

         // What format to display via WebZ, this is the WebZ abbreviation for the
         // ESN to use: F full, B brief, S full text, etc
      if ((format = widgets.get("format")) == null)
         format="B";

      //fmtClass
      if ((fmtClass = widgets.get("fmtclass")) == null)
	    fmtClass="";
      user.put("srchfmtclass",fmtClass);

      recno = widgets.getInt("recno",1);

         //how many records to pull back
      numrecs = widgets.getInt("numrecs",-1);
      // When numrecs is not given, brief format shows 10 records and any other format shows 1.
      if(numrecs ==-1) { // the default
         if (!format.equals("B"))
            numrecs=1;
         else
            numrecs=10;
      }

      //restrict summary records
      tmpStr = widgets.get("restrictsumm");
      if((tmpStr != null) && (tmpStr.equalsIgnoreCase("true")) )
      {
        addnlSearchOID = "1.2.840.10003.10.1000.17.3";
      }

      // Java binds && tighter than ||, so sorting turns on when key1 is non-empty, or dedup is "1"
      // or "true", or the database dedups every search. Because of short-circuiting, dedup is not
      // read once key1 qualifies.
      if ((tmpStr = widgets.get("key1")) != null &&
	    tmpStr.length() > 0 ||
	    (tmpStr = widgets.get("dedup")) != null &&
	    (tmpStr.equals("1") || tmpStr.equals("true")) ||
	    zDb.dedup().autoDedupEverySearch()) {
        sorting = true;
      }

      user.put("dbname",dbname);
      user.put("dbgroup",zDb.name());
      user.put("longdbname",zDb.longName());
      user.put("resultset",resultSetName);
      user.put("format",format);
      user.put("numrecs",numrecs);
      user.put("srchnumrecs",numrecs);
      user.put("srchformat",format);

      // A single record is a full-record view, so its position goes to fullrecno instead of recno.
      if (numrecs > 1)
         user.put("recno",recno);
      else
         user.put("fullrecno",recno);
      // A temporary search's page numbers its records from its own first (ttoprecno).
      if (tempDb)
         user.put("toprecno",recno);

      user.put("returnednumrecs", 0);

      user.remove("searchresults");   // remove any search results first

         //default success sort status
      user.put("sortstatus",0);

     FailurePage failurePage = null;

      // What kind of query? To get the parsed form

      Widgets2Infix doInfix = null;

      try {

         doInfix = (Widgets2Infix) zServer.widgets2Infix.newInstance();
        inputQueryInfo=doInfix.widgets2infix(user,widgets,zDb,false);

         //:LOG:
        if(inputQueryInfo==null || inputQueryInfo.size()==0 || !inputQueryInfo.contains("query")) {
           user.out.println(8,method,"Could not parse input query string from request.");
           failurePage= new FailurePage(20,WebZErrors.msg(user.getBoolean("supportLang"), 20));
        }
        else {
      
           // braces are turned into parentheses before parsing
           String q =  inputQueryInfo.get("query");
           // Braces are swapped only when both kinds appear: "{a}" becomes "(a)", while a lone "{"
           // is left as it is.
           if((q.indexOf("{") != -1) && (q.indexOf("}") != -1)){
	      q = q.replace('{','(');
	      q = q.replace('}',')');
           }
           q = Util.collapseString(q,"\\");
           user.put("query",q);
	   boolean utf8EncodeInput = user.getBoolean("UTF8EncodeInput");
	   // The display query is encoded as UTF-8 and decoded with the platform default charset. With
	   // a single-byte default, a character such as "é" becomes two characters.
	   if(utf8EncodeInput) {
	     byte[] queryb = null;
	     String queryutf8 = inputQueryInfo.get("displayquery");
	       try {
		 queryb = queryutf8.getBytes("UTF8");
		 queryutf8 = new String(queryb);
		 user.put("displayquery",queryutf8);
	       }
	       catch (UnsupportedEncodingException ioexc) {
		 ioexc.printStackTrace();		  
	       }
	   }
	   else
		 user.put("displayquery",inputQueryInfo.get("displayquery"));
           String defaultOperator = widgets.get("defaultoperator");
           if(defaultOperator == null || defaultOperator.length() == 0)
              defaultOperator = (String)user.get("defaultoperator") ;

	//:LOG:
          if(zDb.zServer().queryType() == 0) {

             zQueryTerm = inputQueryInfo.get("query");
             //Add Limit if present
             String l = inputQueryInfo.get("limit");
             if (l != null && l.length() > 0)
                  zQueryTerm = "(" + zQueryTerm + ") and " + l;

          if(user.out.traceOn(8)) {
                user.out.println(method,"Type-0 queryTerm: <"+zQueryTerm+">");
             }
          }
          else zQueryTerm = super.parse(inputQueryInfo,zDb,defaultOperator);
        }
      }
        catch(ParseException e) {
           user.put("qmsg", e.getMessage());
           failurePage=new FailurePage(21,WebZErrors.msg(user.getBoolean("supportLang"), 21));
        }
        catch(Exception e) {
         Log.out.printError(this,1024,e,e.toString(),"Parsing Query to infix failed in QUERY");
           user.out.println(8,method,"parsing query to infix failed: "+e.toString());
           failurePage=new FailurePage(21,WebZErrors.msg(user.getBoolean("supportLang"), 21));
        }

        // Built inside the try and thrown only after it, so the parse handlers above never see it.
        if(failurePage != null)
          throw failurePage;

        if(traceMsgs) user.out.println(method,"Parsed query: "+zQueryTerm);

        // was zQueryterm created properly?
        if(zQueryTerm == null) {
           user.out.println(8,"parser errno: "+super.getErrMsg());
           if( super.getErrMsg() != null)
              user.put("qmsg", super.getErrMsg());
           throw new FailurePage(22,WebZErrors.msg(user.getBoolean("supportLang"), 22));
        }

         //Ranked Results?
        tmpStr = widgets.get("rank");
        if ( (tmpStr != null) && (tmpStr.length() > 0) ) {
          ranked = true;
          if ( tmpStr.equalsIgnoreCase("relevance") ) {
            rankedQuery = zQueryTerm;
            rankOID = "1.2.840.10003.6.1000.17.2";
          }
          else if (tmpStr.equalsIgnoreCase("definedoid") ) {
            rankedQuery = zQueryTerm;
            rankOID = widgets.get("rankId");
          }
          else if ( tmpStr.equalsIgnoreCase("complex") ) {

            DataPairs rankWidgets = new DataPairs();
            rankOID = widgets.get("rankId");
            // Copies every widget named "rank" plus a suffix under the bare suffix, so "rankterm"
            // becomes "term". rankId is copied too, as "Id". A widget named exactly "rank" is
            // skipped.
            for (int ii=0; ii<widgets.size(); ii++) {
              DataPair w = (DataPair) widgets.elementAt(ii);
              if( w.name().startsWith("rank") && (w.name().length()>4) )
                rankWidgets.addElement(w.name().substring(4), w.get());
            }
            // A failure here is only logged. The search still runs with rankOID already set and
            // rankedQuery not assigned by this branch.
            try {
              if ( doInfix == null)
                doInfix = (Widgets2Infix) zServer.widgets2Infix.newInstance();
              DataPairs rankInfo=doInfix.widgets2infix(user, rankWidgets,zDb,false);
              if(zDb.zServer().queryType() == 0)
                rankedQuery = rankInfo.get("query");
              else
                rankedQuery = super.parse(rankInfo,zDb,"and");
            }
            catch(Exception e) {
              user.out.println("Exception from creating complex rank query");
              user.out.println(e);
            }
          }
          else {
            Map map = zDb.indexMap().getMapbyAbb(tmpStr);
            if (map != null) {
              Vector vals = map.getRestrictorValues();
              if ( (vals!=null) && vals.size() > 0 ) {
                rankedQuery = null;
                // Takes the first restrictor value that yields non-empty text, using the part
                // after the first colon if there is one: "x:y" gives "y".
                for (int k=0; k<vals.size() && ((rankedQuery == null)||(rankedQuery.length()==0)); k++) {
                  int searchval = ((DataPair) vals.elementAt(k)).get().indexOf(":");
                  if (searchval != -1)
                     rankedQuery = ((DataPair)vals.elementAt(k)).get().substring(searchval+1);
                  else
                     rankedQuery = ((DataPair) vals.elementAt(k)).get();
                }
              }
              else
                rankedQuery=map.getRangeMin("0");
              // Type-0 servers get the rank term as "abb {value}"; the other query types get
              // "value/index".
              if (rankedQuery!=null) {
                if(zDb.zServer().queryType() == 0)
                  rankedQuery =  map.getAbb() + " {" + rankedQuery + "}";
                else
                  rankedQuery += "/"+map.getIndex();
                
                rankOID = "1.2.840.10003.6.1000.17.3";
              }
              else
                user.out.println(8,method,"Rank specified for '"+tmpStr+
                                 "', but no valid restrictors found for it. NO RANK PERFORMED");
            }
          }
        }

// check deleteing the default result set
      if( !resultSetName.equals("1") && zServer.fMustDeleteFirst()==true)
      {
        deletingResultSet=true;
      }
      
      user.out.println(1,method,"Exit method.");
   }

  /**
   * Delete existing resultset
   * Throws FailurePage on failures and terminal diagnostics
   */
   protected void doDeleteResultSet() throws FailurePage {
      String        method="QUERY.doDeleteResultSet()";

      WebZUserHistory.add(user,WebZUserHistory.DELETE);
      try {
         // A reference id is sent, and the counter advanced, only when the server uses them;
         // otherwise 0 is sent.
         z39session.delete.doDelete((zServer.fUseRefId() ? z39session.refId++ : 0),1,null);
      }
      catch (Exception n) {
        throw new FailurePage(60,WebZErrors.msg(user.getBoolean("supportLang"), 60)); 
      }
      catch (Diagnostic1 d) {
        // zmsg takes the server's addinfo, else a language-table entity for the condition, else
        // the standard diagnostic text.
        user.put("zcode",d.condition());
        if (d.addinfo() != null)
          user.put("zmsg",d.addinfo());
        else if (user.getBoolean("supportLang"))
          user.put("zmsg","&LangTable.z3950error.msgs" + d.condition() + ";");
        else
          user.put("zmsg",Diagnostic1.msg(d.condition()));
       throw new FailurePage(61,WebZErrors.msg(user.getBoolean("supportLang"), 61));
      }
      finally {
        // The delete is recorded in history whether it succeeds or fails.
        WebZUserHistory.update(user,WebZUserHistory.DELETE,0,user.getInt("zcode"),
			       z39session.delete.requestLength,z39session.delete.responseLength);
      }
   }

  /**
   * Pass the query off to the underlying real search servlets
   * Throws FailurePage on failures and terminal diagnostics
   */
   protected void doQuery() throws FailurePage, SuccessPage {
     String        method="QUERY.doQuery()";
     DataDir Z39attributesPlusTerm = null;

     //:LOG:
     user.out.println(1,method,"Enter method.");

      //If we use default name or not
      if (!zServer.fUseElementSetNames()){
            //This means use default session name - so don't send it
            localformat = null;
      } else
            localformat = format;

         // which record syntax - need to support more.
         //  localsyntax records gets syntax for full and brief records
         //  any other full text types (like FULLTEXT in single term special searches)
         //  should be negotiated, Exchange Record in Init is the current "full text" record syntax
      String localsyntax =  zDb.recordSyntax();

         //for all T (full text) records use set name thier database provides
         //  Note: this works right now since full text type searches are handled for a single database at a time (like via singletermgen displays)
         //  if this changes need to return record syntax in the db results structure
         //or need to use one for all
      if (localformat!= null && localformat.equalsIgnoreCase("t"))
        localsyntax = zDb.fullTextRecordSyntax();

      StringBuffer zName=new StringBuffer();
      dbGroupSearch = zDb.isDbGroupDefinition();

      if(dbGroupSearch==true) {

        if (!zServer.fCanDoMultiDbSearch()) {
               //:LOG:
           user.out.println(8,method,"Exception DoSEARCH FAILED DbGroup search requested on server that can't support");
           user.out.println(1,method,"Exit method.");
           throw new FailurePage(23,WebZErrors.msg(user.getBoolean("supportLang"), 23));
        }

        // The database list is split on whitespace. Unknown names are skipped and the rest are
        // joined by single spaces as server names. If none is known, zName stays empty.
        StringTokenizer nameTokens = new StringTokenizer(dbname);

       int cnt = 0;
       try {
	 while( nameTokens.hasMoreTokens() ) {
        String name = nameTokens.nextToken();
	   ZDb db=zUserData.getZDb(name);
	   if( db == null ) {
	     //:LOG:
	     user.out.println(8,method,"dbname("+name+") is NOT found, skipping it.");
	     continue;
	   }
        if( zName.length() > 0 ) zName.append(" ");
        zName.append( db.zName() );
		   }
	 }
       catch( NoSuchElementException e ) { }
      } else
	 zName.append(zDb.zName());

      // An OID set from restrictsumm wins over the server's summary default.
      if( addnlSearchOID == null && zServer.fSummaryDbResults()) {
         addnlSearchOID="1.2.840.10003.10.1000.17.2";
      }

         //:LOG: catch it all
        if(traceMsgs) user.out.println(method,"Search '"+dbname+"' for '"+zQueryTerm+"'\n"+
                                    "  ZName         : '"+zName.toString()+"'\n"+
                                    " format(ESN)   : '"+format+"'\n"+
                                    " syntax        : '"+localsyntax+"'\n"+
                                    " sortFlag      : '"+sorting+"'\n"+
                                    " resultSet     : '"+resultSetName+"'\n"+
                                    " rankedQuery   : '"+rankedQuery+"'\n"+
                                    " rankOID       : '"+rankOID+"'\n"+
                                    " AddnlSearchOID: '"+addnlSearchOID+"'\n"+
                                    " on Server    : '"+zServer.serverName()+"'");

      try {
         boolean fDecodeIntoBer=true;
         int localnumrecs=numrecs;
         // Zero piggybacked records are requested when the server cannot piggyback, cannot dedup,
         // or a sort follows, so doPresent fetches every record afterwards.
         if( zServer.fNoPiggybackedPresents() || !zServer.fCanDoDedup() || sorting ) localnumrecs=0;

        // Servers that only allow the default result set name get "default" instead of the
        // numbered name.
        z39session.search.doSearch((zServer.fUseRefId() ? z39session.refId++ : 0),zServer.smallSetUpperBound(),zServer.largeSetLowerBound(),
                                    localnumrecs,zServer.replaceIndicator(),(zServer.fUseDefaultResultSetName() ? "default" : resultSetName),
                                    zName.toString(),localformat,localformat,localsyntax, zQueryTerm,
                                    zServer.queryType(), addnlSearchOID, Z39attributesPlusTerm,
                                    zDb.partialSearchParms(), zDb.partialSearchOID(),
                                    rankedQuery, rankOID, fDecodeIntoBer);

      }
      catch(AccessControl a) {
         user.out.println(8,method,"AccessControl DoSEARCH  sending in autho/password");
         try {
          super.doAccessControl(a);
                  if (z39session.search.Present.numberOfRecordsReturned > 0)
                     z39session.search.Present.decodeRecords();

         }
         catch (SuccessPage ss) {
	    // SuccessPage and FailurePage from access control are rethrown as they are, so the page it
	    // set up reaches prunit.
	    throw ss;
         }
         catch (FailurePage ff) {
	    throw ff;
         }
         catch (Exception ee) {
               //:LOG:
	   user.out.println(8,method,"Exception DoSEARCH AccessControl -  need to set error codes");
           user.out.println(1,method,"Exit method.");
           Log.out.printError(this,1024,ee,ee.toString(),"Do Access Control in doSearch");
	   throw new FailurePage(24,WebZErrors.msg(user.getBoolean("supportLang"), 24));
         } 
	 catch(Diagnostic1 dd) {
	   user.put("zcode",dd.condition());
	   if (dd.addinfo() != null)
	      user.put("zmsg",dd.addinfo());
	   else if (user.getBoolean("supportLang"))
	      user.put("zmsg","&LangTable.z3950error.msgs" + dd.condition() + ";");
	   else
	      user.put("zmsg",Diagnostic1.msg(dd.condition()));
            user.out.println(8,method,"Diagnostic1 from AccessCntrl:Exception DoSEARCH FAILED: need to set error codes");
            user.out.println(1,method,"Exit method.");
            throw new FailurePage(25,WebZErrors.msg(user.getBoolean("supportLang"), 25));
         }
      }
      catch(Exception e) {
            //:LOG:
         user.out.println(8,method,"Exception DoSEARCH FAILED -  need to set error codes");
         user.out.println(1,method,"Exit method.");
         Log.out.printError(this,1024,e,e.toString(),"doSearch in QUERY failed");
         throw new FailurePage(24,WebZErrors.msg(user.getBoolean("supportLang"), 24));
      }
      catch(Diagnostic1 d) {
         user.put("zcode",d.condition());
         if (d.addinfo() != null)
            user.put("zmsg",d.addinfo());
         else if (user.getBoolean("supportLang"))
            user.put("zmsg","&LangTable.z3950error.msgs" + d.condition() + ";");
         else
            user.put("zmsg",Diagnostic1.msg(d.condition()));
            //:LOG:
         user.out.println(8,method,"Diagnostic1:Exception DoSEARCH FAILED: need to set error codes");
        user.out.println(1,method,"Exit method.");
         throw new FailurePage(25,WebZErrors.msg(user.getBoolean("supportLang"), 25));
      }
   
    finally {
       // Byte counts are taken even when the search throws, for the history entry written in
       // prunit.
       bytesOut = z39session.search.requestLength;
       bytesIn = z39session.search.responseLength;

       // Set records returned here -- the same as done in saveSearchResults
       if(z39session.search.Present != null ) {
          recordCount=z39session.search.Present.numberOfRecordsReturned;
       }

     }
      // Reached only when the search threw nothing.
      saveSearchResults();
      user.out.println(1,method,"Exit method.");
  }

  /**
   *  continue a search that was interrupted by access control
   */
   protected void resumeQuery() throws SuccessPage, FailurePage {
     String        method="QUERY.resumeQuery()";

      //:LOG:
     user.out.println(1,method,"Enter method.");
        try {
          // Continues with the access-control request saved from the interrupted search.
          super.doAccessControl(z39session.search.accessControl);

            if (z39session.search.Present.numberOfRecordsReturned > 0)
                  z39session.search.Present.decodeRecords();
            saveSearchResults();
         }
        catch (SuccessPage ss) {
	    throw ss;
         }
        catch (FailurePage ff) {
	   throw ff;
         }
        catch (Exception ee) {
               //:LOG:
	   user.out.println(8,method,"Exception DoSEARCH Continue AccessControl -  need to set error codes");
           user.out.println(1,method,"Exit method.");
           Log.out.printError(this,1024,ee,ee.toString(),"Access Control in doSearch Continue failed");
	   throw new FailurePage(24,WebZErrors.msg(user.getBoolean("supportLang"), 24));
        } catch(Diagnostic1 dd) {
	   user.put("zcode",dd.condition());
	   if (dd.addinfo() != null)
	      user.put("zmsg",dd.addinfo());
	   else if (user.getBoolean("supportLang"))
	      user.put("zmsg","&LangTable.z3950error.msgs" + dd.condition() + ";");
	   else
	      user.put("zmsg",Diagnostic1.msg(dd.condition()));
               //:LOG:
            user.out.println(8,method,"Diagnostic1 from AccessCntrl Exception DoSEARCH FAILED: need to set error codes");
            user.out.println(1,method,"Exit method.");
           throw new FailurePage(25,WebZErrors.msg(user.getBoolean("supportLang"), 25));
        }
       user.out.println(1,method,"Exit method.");
  }

  /**
   *  Save the search results where they are accessible 
   *  Throws FailurePage on failures and terminal diagnostics
   */

    private void saveSearchResults() throws SuccessPage, FailurePage {
        String method="QUERY.saveSearchResults()";

         if(user.out.traceOn(8)) {
            user.out.println(8,z39session.search.resultCount+" records found");
            user.out.println(8,z39session.search.Present.numberOfRecordsReturned+" records returned");
            user.out.println(8,"search.status: "+z39session.search.searchStatus+" resultSetstatus: "+z39session.search.resultSetStatus);
            user.out.println(8," error code: "+z39session.search.errorCode+" error msg: "+z39session.search.errorMsg);
            user.out.println(8,"Present error code: "+z39session.search.Present.errorCode+" Present error msg: "+z39session.search.Present.errorMsg);
            if (z39session.search.dbResults != null) {
              for (int j=0; j<z39session.search.dbResults.length; j++)
                 user.out.println(8,"dbResults["+j+"] "+z39session.search.dbResults[j]);
            }
        }

         //Setup user stuff - just in case
         user.put("zcode",z39session.search.errorCode);
         if ( z39session.search.errorCode > 0 ) {
           if( z39session.search.errorMsg != null )
              user.put("zmsg",z39session.search.errorMsg);
           else 
              user.put("zmsg",Diagnostic1.msg(z39session.search.errorCode));
        }
         user.put("postings",z39session.search.resultCount);

         //save away the search results
         postings = z39session.search.resultCount;
         sResults = z39session.search.dbResults;
         // Servers that return no per-database results get one synthetic entry for dbname. It
         // carries the total count, fetchOffset 1, and a diagnostic when the search reported an
         // error.
         if(sResults == null) {
               sResults=new DbResults[1];
               sResults[0]=new DbResults();
               sResults[0].dbName=new String[1];
               sResults[0].dbName[0]=dbname;
               sResults[0].count = z39session.search.resultCount;
               sResults[0].fetchOffset = 1;
               if ( z39session.search.errorCode > 0 || z39session.search.errorMsg != null)
                 sResults[0].diagnostic =
                            new Diagnostic1(   z39session.search.errorCode,
                                               z39session.search.errorMsg  );
         }
         else {
            for(int j=0; j<sResults.length; j++){
               // Server-side names are mapped back to local database names, in slot 0 of each
               // entry's name array.
               sResults[j].dbName[0]= zUserData.getDbNameFromZName(sResults[j].dbName());
            }
         }
         // These extra search results are kept only on the first entry.
         sResults[0].oclc7 = z39session.search.oclc7;
         sResults[0].oclc8 = z39session.search.oclc8;
         sResults[0].componentResults = z39session.search.componentResults;

         user.put("searchresults",sResults);            //note: this should be resultSet specific TBD!!

         //Success or failure?
         if((z39session.search.searchStatus == 0 &&
               z39session.search.resultSetStatus == 3) ||
               z39session.search.resultCount == 0 ||
                     z39session.search.errorCode > 0 || z39session.search.errorMsg != null ) {

            if(user.out.traceOn(8)){
               user.out.println(method,"Search Failed! :-(\n"
                                 +"errorCode="+z39session.search.errorCode+", message='"+z39session.search.errorMsg+"' "
                                 +"searchStatus: "+z39session.search.searchStatus
                                 +" resultCount: "+z39session.search.resultCount);
            }

            //Was there actually an error - like no space to save the search?
            if (z39session.search.errorCode > 0 && sResults.length == 1 &&
                           !sResults[0].hasError())
               sResults[0].addDiagnostic(z39session.search.errorCode,z39session.search.errorMsg);

            //Or did we really just not find anything
            if( z39session.search.resultCount == 0 ) {
                 //:LOG:
               user.out.println(8,method,"Just didn't find anything");

                  someWorked=false;
               // Stops at the first database without an error. One is enough to report an empty
               // result as success. If every database failed, the request fails with code 25.
               for(int i=0; (i<sResults.length && !someWorked); i++) {
                  user.out.println("sResult["+i+"]"+sResults[i]);
                  if( !sResults[i].hasError() )
                     someWorked=true;
               }
               if (someWorked) {
                   user.put("displaydbname",sResults[0].dbName());
                   user.put("displaylongdbname",zUserData.getLongDbName(sResults[0].dbName()));
                   throw new SuccessPage();
               } else {
                  throw new FailurePage(25,WebZErrors.msg(user.getBoolean("supportLang"), 25));
               }
            }
         } else {
            user.out.println(8,method,"Search Successful! :-)");
         }
      //:LOG:
      user.out.println(1,method,"Exit method.");
    }


  /**
   * Actually present a list of the records - also save the files
   * Throws FailurePage on failures and terminal diagnostics
   */
   protected void doPresent() throws FailurePage {
      String        method="QUERY.doPresent()";
      String        fetchsyntax=null;
      ZDb           fetchzDb=zDb;

      //Log:
      user.out.println(1,method,"Enter method.");

      user.put("returnednumrecs",0);
      // numrecs 0 means no records are wanted, and returnednumrecs stays 0.
      if (numrecs == 0) return;

      //get the dbname and the syntax
      sResults = zUserData.getSearchResults(resultSetName);
      // Without server dedup, the present goes to the first database that has postings, and dbname
      // and postings switch to it. If none has postings, fetchzDb stays zDb and fetchsyntax stays
      // null.
      if(!zServer.fCanDoDedup()){
         for( int whichDb=0; whichDb<sResults.length; whichDb++ ) {
            if (sResults[whichDb].postings() > 0) {
               dbname=sResults[whichDb].dbName();
               user.out.println(8,"Dbname in results: "+dbname);
               fetchzDb=zUserData.getZDb(dbname);
               if (fetchzDb != null)
                  fetchsyntax=fetchzDb.recordSyntax();
               postings=sResults[whichDb].postings();
	            //need to remember how this present fits into the total
               break;
            }
         }
      }
       else {
            // With dedup the result set is fetched as one whole, so the total postings across
            // databases are used.
            postings = zUserData.getTotalPostings(resultSetName);
            fetchsyntax = zDb.recordSyntax();
      }

         //for all T (full text) records use set name thier database provides
         //  Note: this works right now since full text type searches are handled for a single database at a time (like via singletermgen displays)
         //  if this changes need to return record syntax in the db results structure
           //or need to use one for all
      if (fetchzDb != null && localformat!= null && localformat.equalsIgnoreCase("t"))
           fetchsyntax = fetchzDb.fullTextRecordSyntax();

      if(fetchzDb == null){
         user.out.println(8,method,"DBName: "+dbname+" not found as a valid database.");
         throw new FailurePage(27,WebZErrors.msg(user.getBoolean("supportLang"), 27));
      }

      Vector currentRecs=z39session.search.Present.presentData;
      int currentCount=z39session.search.Present.numberOfRecordsReturned;
      // Only records not already piggybacked on the search are requested, starting after them.
      // With recno 1, numrecs 10 and 3 piggybacked, this asks for 7 from position 4.
      int numToGet=numrecs-currentCount;
      if (numToGet > 0) {

         //Log:
         user.out.println(8,method,"syntax is: "+fetchsyntax);

         try {
            boolean fDecodeIntoBer=true;
           user.out.println(8,"recno     : "+(recno+currentCount) + nL + " numrecs  : "+(numToGet) + nL +
                               " dbname   : "+dbname + nL + " postings : "+postings);
  
          z39session.search.Present.doPresent((zServer.fUseRefId() ? z39session.refId++ : 0),
				      (zServer.fUseDefaultResultSetName() ? "default" : resultSetName),
				      recno+currentCount, numToGet, postings, localformat,
				      fetchsyntax,
				      fDecodeIntoBer);

          // New records are appended to the piggybacked ones, so the saved list starts at recno.
          // With nothing piggybacked, the new vector is used directly.
          if(currentRecs != null) {
              //vector the currents know that the vector we're adding to could be large
             for(int j=0; j<z39session.search.Present.presentData.size(); j++){
                currentRecs.addElement( z39session.search.Present.presentData.elementAt(j) );
             }
          } else {
             currentRecs = z39session.search.Present.presentData;
          }
        }
        catch(Exception e) {
               //: LOG:
          user.out.println(8,method,"Exception thrown from z39 Present");
          Log.out.printError(this,1024,e,e.toString(),"Z39Present Exception");
          throw new FailurePage(24,WebZErrors.msg(user.getBoolean("supportLang"), 24));
     }
     catch(Diagnostic1 d) {
      user.put("zcode",d.condition());
      if (d.addinfo() != null)
         user.put("zmsg",d.addinfo());
      else if (user.getBoolean("supportLang")) 
        user.put("zmsg","&LangTable.z3950error.msgs" + d.condition() + ";");
      else
         user.put("zmsg",Diagnostic1.msg(d.condition()));
      throw new FailurePage(28,WebZErrors.msg(user.getBoolean("supportLang"), 28));
    }
    finally {
       bytesOut = z39session.search.Present.requestLength;
       bytesIn = z39session.search.Present.responseLength;
    }
        //:LOG:
        user.out.println(8,method,z39session.search.Present.numberOfRecordsReturned + " records returned");
        // A present-level error fails the request with code 28 even if some records came back.
        if ( z39session.search.Present.errorCode != 0) {
            user.out.println(8,method,"errorCode="+z39session.search.Present.errorCode+", message='"+z39session.search.Present.errorMsg+"'");
            user.put("zcode",z39session.search.Present.errorCode);
            if( z39session.search.Present.errorMsg != null )    //Could have had Ill-Structured Recs
               user.put("zmsg",z39session.search.Present.errorMsg);

            throw new FailurePage(28,WebZErrors.msg(user.getBoolean("supportLang"), 28));
         }
      }

      //dbname, longdbname, posting for ease of display
     user.out.println(8,method,"dbname for present: " + dbname );        //this dbname only has one (or the last)
     user.put("returnednumrecs",currentRecs.size());
     user.put("displaydbname",dbname);
     user.put("displaylongdbname",fetchzDb.longName());

      // save the records in the current user, in the current result set,
      // in the current RecordSyntax

      saveRecs(currentRecs);

     //Cache the records?
     if( tempDb==false ) {
         // Records from a temporary database are not cached.
         zUserData.updateCache(resultSetName,recno,currentRecs.size(),format,fetchsyntax,currentRecs);
     }
      user.out.println(1,method,"Exit method.");
   }
}
