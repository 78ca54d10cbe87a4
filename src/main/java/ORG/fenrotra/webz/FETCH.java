/*
 * Handles a fetch request: it reads the request parameters, optionally sorts the result set, and
 * gets the requested records from a per-user cache or through the z39 session's present request.
 * The records are then placed in user state for the next page. runit picks the parameter set and
 * prunit drives the steps in a fixed order: parseParms, then the optional doSort, then doPresent.
 * doPresent uses checkCache to serve all or part of a request from cached records. The steps share
 * fields inherited from ZVerb (user, zUserData, recno, numrecs, format, postings, dbname, sorting,
 * tempDb, byte counts) and the realStartRecno field. Each phase writes its outcome to the user's
 * history.
 */
package ORG.fenrotra.webz;

import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.FailurePage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.z39.DbResults;
import ORG.fenrotra.z39.Diagnostic1;

import java.util.Vector;

/**
* Process a FETCH command for WebZ
*/
public class FETCH extends ZVerb {
  /**
   * Starting record number in the numbering of the whole result set. It equals recno unless
   * doPresent maps a per-database recno through that database's firstRecno. prunit logs it in the
   * history entry.
   */
  int realStartRecno;
  
  /**
   * Uses the request's own parameters as widgets.
   */
  public void runit(RequestManager rMngr) {
    widgets=rMngr.action.widgets();
    prunit(rMngr);
  }
  
  /**
   * Runs with parameters parsed from URLCmd instead of the request. The action's previous widgets
   * are saved and put back afterwards so the caller's parameters are unchanged.
   */
  public void runit(RequestManager rMngr, String URLCmd) {
    DataPairs savewidgets=rMngr.action.widgets;
    rMngr.action.init(URLCmd);
    widgets=rMngr.action.widgets();
    prunit(rMngr);
    rMngr.action.widgets=savewidgets;
  }
  
  private void prunit (RequestManager rMngr) {
    final String method = "FETCH.runit()";
    String nextPage=null;
    user = rMngr.user;
    user.out.println(1,method, "Enter method.");
    zUserData = ZUserData.get(user);
    // Everything below runs under the lock on the user's session table, so two requests from one
    // user cannot interleave present calls or user state.
    synchronized (zUserData.zSessions) {
    // Clears message and diagnostic fields so errors from an earlier request do not reach this
    // page.
    user.put("msg", "");
    user.put("code",0);
    user.put("zcode",0);
    user.put("zmsg", "");
    int status=0;
    try {
      // The PRESENT history entry is created first, so every later update, including the failure
      // path, has an entry to change.
      WebZUserHistory.add(user, WebZUserHistory.PRESENT);
      super.initZUser(true);
      // Drops record data from an earlier request, so the record count read after doPresent
      // reflects only this fetch.
      user.remove("UnformattedRecordData");
      parseParms();
    } catch (FailurePage e) {
      status = e.code;
      if (Log.out.traceOn(64)) {
        Log.out.printError(this, 1024, e, e.toString(),"FETCH setup failed status = " + e.code + " msg= " + e.msg);
      }
      user.out.println("FailurePage("+status + "/"+ e.msg + ") Execution");
      nextPage = super.setUpPage("bad", status, e.msg);
    } catch (Exception e) { 
      Log.out.printError(this, 1024, e, e.toString(),"FETCH failure"); 
      if (traceMsgs) {
        user.out.println("Exception execution"); 
      }
      status = 33;
      nextPage = super.setUpPage("bad", status, WebZErrors.msg( user.getBoolean("supportLang"),status)); 
    } finally {
      // This finally block runs on success as well. It updates history, and only a nonzero status
      // restores the database state, queues the error page and returns.
      WebZUserHistory.update(user, WebZUserHistory.PRESENT, dbname, resultSetName, format, fmtClass, recno, 0, status, user.getInt("zcode"), bytesOut, bytesIn);
      if (status != 0) {
        if (tempDb) {
          restoreDbState();
        }
        if (nextPage != null) {
          rMngr.makeNext(nextPage);
        }
        // Returning here skips the sort and present steps and the exit trace, and releases the
        // lock.
        return;
      }
    }
     status = 0;
    // A failed sort does not stop the fetch: its code goes to sortstatus and sortmsg, and the
    // records are still presented.
    if (sorting) {
      try {
        super.doSort(false);
        user.put("sortstatus", 0);
        if (traceMsgs) {
          user.out.println("Sort succeeded"); 
        }
      } catch (FailurePage e) {
        if (Log.out.traceOn(64)) {
          Log.out.printError(this, 1024, e, e.toString(),"SORT in FETCH failure"); 
        }
        user.out.println(method, "doSort threw FailurePage: " + e);
        status = e.code;
        user.put("sortstatus", e.code);
        user.put("sortmsg", e.msg);
      } catch (Exception e) { 
        Log.out.printError(this, 1024, e, e.toString(),"FETCH sorting"); 
        if (traceMsgs) {
          user.out.println(method, "doSort threw exception: " + e); 
        }
        status = 53;
        user.put("sortstatus", status );
        user.put("sortmsg", WebZErrors.msg(user.getBoolean("supportLang"),status));
      } finally {
        if (status !=0) {
          // A SORT history entry is written only when the sort failed.
          WebZUserHistory.update(user, WebZUserHistory.SORT, resultSetName, resultSetName, null, null, zUserData.isTemp(resultSetName), status, user.getInt("zcode"), bytesOut, bytesIn);
        }
      }
    }
    if (traceMsgs) {
            user.out.println("Going to the doFETCH try");
    }
    int recordCount = 0;
    // Reset so a sort failure is not reported as a present failure.
    status = 0;
    try {
      doPresent();
      if (traceMsgs) user.out.println(8,"Successful Execution");
      // doPresent leaves the fetched records in user state under this key. If they are absent, the
      // count stays 0.
      Vector v = (Vector) user.get("UnformattedRecordData");
      if (v != null) recordCount = v.size();
      nextPage = super.setUpPage("next",0,"");
    } catch (FailurePage e) {
      if (Log.out.traceOn(64)) {
        Log.out.printError(this, 1024, e, e.toString(),"FETCH failure"); 
      }
      user.out.println("in FailurePage"); 
      status = e.code;
      nextPage = super.setUpPage("bad", status, e.msg);
    } catch (Exception e) { 
      Log.out.printError(this, 1024, e, e.toString(),"FETCH doPresent()"); 
      status = 33;
      nextPage = super.setUpPage("bad", status, WebZErrors.msg(user.getBoolean("supportLang"),status)); 
    } finally {
      // Logged with realStartRecno and the actual count, so the history shows the range taken from
      // the full result set.
      WebZUserHistory.update(user, WebZUserHistory.PRESENT, dbname, resultSetName, format, fmtClass, realStartRecno, recordCount, status, user.getInt("zcode"),bytesOut, bytesIn);
      if (tempDb) {
        restoreDbState();
        // A temporary fetch from a result set that is not temporary (BookMark) leaves no present
        // entry, so the result set keeps the element set its list is shown in.
        if (!zUserData.isTemp(resultSetName))
          user.history().removeElement(WebZUserHistory.findEntry(user.history(), WebZUserHistory.PRESENT));
      }
      // A null page here means setUpPage returned none; only a trace line records it.
      if (nextPage != null) {
        rMngr.makeNext(nextPage);
      } else {
        user.out.println(8,method,"Oops No next or bad provided");
      }
    }
    }
    user.out.println(1, method, "Exit method.");
  }
  
  /** FETCH Verb Parameters: <br>
   * resultset serach resultset to fetch from (must already exist) <br>
   * recno starting record number  <br>
   * numrecs total number of records return (> 1 only in brief) <br>
   * displaydbname dbname to fetch data from (OPTIONAL - if not provide assume DOM does it) <br>
   * format data check notes in FETCH/doPresent <br>
   * fmtclass a general name for format or format dir <br>
   * @see ORG.fenrotra.webz.FETCH#doPresent <br>
   */
  protected void parseParms() throws FailurePage {
    zUserData.getSearchResults(resultSetName);
    final String method = "FETCH.parseParms()";
    user.out.println(1, method, "Enter method.");
    // recno is required. The default -1 marks it as missing and gives error 30.
    recno = widgets.getInt("recno", -1); 
    if (recno == -1) {
      throw new FailurePage(30,WebZErrors.msg( user.getBoolean("supportLang"),30));
    }
    // numrecs rules. A numeric numrecs is used as given; a non-numeric value falls back to 10 for
    // "B" and to 1 otherwise. Without numrecs, "I" and "F" get 1 and other formats get up to 10,
    // capped at the records left. Example: postings 25, recno 20 gives 25-20+1 = 6.
    if ((format = widgets.get("format")) != null) {
      String tmpStr;
      if ((tmpStr = widgets.get("numrecs")) != null) {
        try {
          numrecs = Integer.parseInt(tmpStr);
        } catch (NumberFormatException e) {
          if (!format.equals("B")) {
            numrecs = 1;
          } else {
            numrecs = 10;
          }
        }
      } else if ( format.equals("I") || format.equals("F")) {
        numrecs = 1;
      } else {
        if ( (postings - recno + 1) >= 10) {
          numrecs = 10;
        } else {
          numrecs = (postings - recno + 1);
        }
      }
    } else {
      // Without a format, one full record is fetched.
      format = "F";
      numrecs = 1;
    }
    
    String tmpStr;
    // A non-empty key1, or dedup set to "1" or "true", turns on sorting. prunit then runs doSort
    // and doPresent bypasses the cache.
    if ((tmpStr = widgets.get("key1")) !=null && tmpStr.length() > 0) {
      sorting = true;
    } else {
      if ((tmpStr = widgets.get("dedup")) != null && (tmpStr.equals("1") ||tmpStr.equals("true"))) {
        sorting = true;
      }
    }
    
    // May be null; doPresent then stores an empty fmtclass.
    fmtClass  = widgets.get("fmtclass");
    if (traceMsgs) {
      user.out.println(method,"resultset : " + resultSetName);
      user.out.println(" recno    : " + recno);
      user.out.println(" numrecs  : " + numrecs);
      user.out.println(" dbname   : " + dbname);
      user.out.println(" format(ESN)   : " + format);
      user.out.println(" fmtclass: " + fmtClass);
      user.out.println(" sorting  : " + sorting);
    }
    user.out.println(1, method, "Exit method.");
  }
  
  
  /** The resulting data will actually use the syntax of the database and be ESN
   * instead of FMT.  Therefore, FMT will not be passed to the back end but passed directly back
   * to the caller.
   * ESN are : F, B, R.  FMT is T (text).  Equivalency is
   * F-F, B-B, R-R, T-FullText   FMT values are stored in states because
   * they are needed for cached data.
   */ 
  protected void doPresent() throws FailurePage {
    final String method = "FETCH.doPresent()";
    String syntax=null;
    int realstartOffset=0;
    int whichDb = -1;
    int totalPostings = 0;
    user.out.println(1, method, "Enter method.");
    // Stays equal to recno when the server can dedup the combined result set itself.
    realStartRecno=recno;
    DbResults[] searchResults = zUserData.getSearchResults(resultSetName);
    totalPostings = zUserData.getTotalPostings(resultSetName);
    
    // A missing result set fails with error 4 before any database is chosen.
    if (searchResults == null) {
      Log.out.println("Could not find search results for FETCH");
      throw new FailurePage(4,WebZErrors.msg( user.getBoolean("supportLang"),4));
    }
    
    
    // Without server dedup, records are fetched from one database of the merged result set. A
    // dbname containing a space names several databases. When sorting, the first database with
    // postings is used; otherwise displaydbname from the request, or else from user state, is
    // used.
    if (!zServer.fCanDoDedup()) {
      if (dbname.indexOf(" ") != -1) { //must be multiple dbs - no way to dedup
        if (sorting) { //fetch from the first db with postings
          for (whichDb = 0; whichDb < searchResults.length ; whichDb++) {
            if (searchResults[whichDb].postings() > 0) {
              dbname = searchResults[whichDb].dbName();
              break;
            }
          }
        } else {
          dbname = widgets.get("displaydbname");
          if (dbname == null || dbname.length() == 0) {
            dbname = (String) user.get("displaydbname");
          }
        }
      }
    
      // Finds the named database's postings. If no name matches, whichDb ends at
      // searchResults.length and error 4 is raised below.
      if (dbname !=null) {
        for (whichDb = 0; whichDb < searchResults.length ; whichDb++) {
          if (searchResults[whichDb].dbName().equals(dbname)) {
            postings = zUserData.getPostings(resultSetName, whichDb);
            break;
          }
        }
      } else {
        // With no name at all, the first database with postings is taken.
        for (whichDb = 0; whichDb < searchResults.length ; whichDb++) {
          postings = zUserData.getPostings(resultSetName, whichDb);
          if (postings > 0) {
            dbname = searchResults[whichDb].dbName();
            break;
          }
        }
      }
      
      if (whichDb >= searchResults.length) {
        throw new FailurePage(4,WebZErrors.msg( user.getBoolean("supportLang"),4));
      }
      // Maps recno into the merged numbering. Example: firstRecno 51 and recno 3 give
      // realStartRecno 53 and offset 50, and the present upper bound becomes postings + 50.
      realStartRecno = recno + searchResults[whichDb].firstRecno() -1;
      realstartOffset = searchResults[whichDb].firstRecno()-1;
      zDb = zUserData.getZDb(dbname);
    } else {
      // A dedup-capable server treats the whole result set as one, so its total postings apply.
      postings = totalPostings;
      zDb = zUserData.getZDb(dbname);
    }
    syntax = zDb.recordSyntax();
    // Format "t" (either case) asks for the database's full-text syntax instead of its normal
    // record syntax.
    if (format != null && format.equalsIgnoreCase("t")) {
      syntax = zDb.fullTextRecordSyntax();
    }
    
    if (user.out.traceOn(8)) {
      user.out.println(8,method,
        "resultset: "+ resultSetName + "\n" +
        "recno: " + recno + "\n" +
        "realStartRecno: " + realStartRecno + "\n" +
        "numrecs: " + numrecs + "\n" +
        "postings: " + postings + "\n" +
        "realstartoffset: " + realstartOffset + "\n" +
        "syntax: " + syntax + "\n" +
        "format(ESN): " + format + "\n" +
        "for dbname: " + dbname);
    }
    
    // The page gets the total postings over all databases, not the per-database count used for
    // fetching.
    user.put("postings", totalPostings); 
    user.put("searchresults", searchResults);
    
    user.put("resultset", resultSetName); //yes already set
    user.put("displaydbname", dbname);
    user.put("displaylongdbname", zUserData.getZDb(dbname).longName());
    if (tempDb) user.put("dbname", dbname);
    user.put("numrecs", numrecs);
    // A single record sets fullrecno (and recno for brief); a list sets recno (and fullrecno for
    // full format). This keeps the list and full-record positions separate.
    if (numrecs == 1) {
      user.put("fullrecno", recno);
      if (format.equals("B")) {
        user.put("recno", recno);
      }
    } else {
      user.put("recno", recno);
      if (format.equals("F")) {
        user.put("fullrecno", recno);
      }
    }
    // A temporary fetch's page numbers its records from its own first (ttoprecno).
    if (tempDb) user.put("toprecno", recno);
    Vector dataRecs=null;
    // The cache is skipped when sorting, since record order may change, and for temporary
    // databases. The exact-match lookup is tried first.
    if (!sorting && !tempDb) { //dont look for cacheData if sorting or in tempDb!
      //check full match of cached data
      dataRecs = checkCache(resultSetName, postings, realStartRecno, numrecs, format, syntax, false);
    }
    if ( dataRecs!=null) {
      user.put("UnformattedRecordData", dataRecs);
      user.put("returnednumrecs", dataRecs.size());
      if (fmtClass == null) {
        user.put("fmtclass", "");
      } else {
        user.put("fmtclass", fmtClass);
      }
    } else {
      // The partial lookup returns the cached records from realStartRecno onward. Example: cache
      // holds 11-20 and the request is 15 for 10, so 15-20 come from the cache and the present
      // asks for 21 for 4.
      if (!sorting && !tempDb) { //dont look for cacheData if sorting or in tempDb!
        //check partial match of cached data
        dataRecs= checkCache(resultSetName, postings, realStartRecno, numrecs, format, syntax, true);
      }
      int numInCache = 0;
      if (dataRecs != null) {
        numInCache = dataRecs.size();
        if (fmtClass == null) {
          user.put("fmtclass", "");
        } else {
          user.put("fmtclass", fmtClass);
        }
        user.out.println(8, method, "Found cache data using fmtclass in user state: '" + user.get("fmtclass") + "'");
      }
      try {
        // fetch only the records not already found in the cache
        int refId=0;
        // When the server uses reference ids, the session counter is post-incremented; otherwise 0
        // is sent. The result set name is "default" for servers flagged to use it.
        z39session.present.doPresent(
                                (zServer.fUseRefId()?refId=z39session.refId++:refId),
                                (zServer.fUseDefaultResultSetName()?"default":resultSetName),
                                realStartRecno+numInCache, numrecs-numInCache, postings+realstartOffset, format, syntax,
                                true);
      } catch (Exception e) { 
        user.put("returnednumrecs", 0);
        user.out.println(8,method, e.toString());
        throw new FailurePage(33, WebZErrors.msg( user.getBoolean("supportLang"),33));
      } catch (ORG.fenrotra.z39.Diagnostic1 d) {
        user.put("returnednumrecs", 0);
        user.put("zcode", d.condition());
        if ( d.addinfo() !=null) {
          user.put("zmsg", d.addinfo());
        } else {
          if ( user.getBoolean("supportLang")) { 
            user.put("zmsg", "&LangTable.z3950error.msgs"+d.condition()+";");
          } else {
            user.put("zmsg", ORG.fenrotra.z39.Diagnostic1.msg(d.condition()));
          }
        }
        user.out.println("Diagnostic1: DoPresent FAILED: " + d.condition()); 
       throw new FailurePage(34, WebZErrors.msg( user.getBoolean("supportLang"),34));
      } finally {
        // Byte counts are copied even when the present failed, so prunit's history update records
        // them.
        bytesOut = z39session.present.requestLength; 
        bytesIn = z39session.present.responseLength;
      }
      user.out.println(8, method, z39session.present.numberOfRecordsReturned + " records returned");
      // A nonzero error code is stored as zcode. Only positive codes set zmsg, taken from the
      // server text or the diagnostic table.
      if (z39session.present.errorCode != 0) {
        user.out.println(8, method, "errorCode="+z39session.present.errorCode+", message='"+z39session.present.errorMsg+"'");
        user.put("zcode", z39session.present.errorCode);
        if (z39session.present.errorCode > 0) {
          if (z39session.present.errorMsg != null) {
            user.put("zmsg", z39session.present.errorMsg);
          } else {
            user.put("zmsg", Diagnostic1.msg(z39session.present.errorCode));
          }
        }
        user.put("returnednumrecs", 0);
      }
      user.out.println(8, "Setting returned numrecs.");
      // Fresh records follow the cached prefix, so the combined vector stays in record order. A
      // partial cache hit is always a new vector, so appending does not change the cache's own
      // vector.
      if (dataRecs != null) { //have past data and fresh data
        int pdsize = z39session.present.presentData.size();
        //append new records to old records
        for (int pdi = 0;pdi < pdsize; pdi++) {
          dataRecs.addElement(z39session.present.presentData.elementAt(pdi));
        }
      } else {
        dataRecs = z39session.present.presentData;
      }
      user.put("returnednumrecs", dataRecs.size());
      saveRecs(dataRecs);
    }
    // The cache for this format is replaced with the records just shown, starting at
    // realStartRecno.
    if (!tempDb) {
      zUserData.updateCache(resultSetName, realStartRecno, dataRecs.size(), format, syntax, dataRecs);
    }
    user.out.println(1, method, "Exit method.");
  }
  /** Look in cache to see if persistent data covers request
   *@return null if the cache does not cover the request, else the cached records
   *        (unchanged for a full hit on cache, otherwise a subset)
   */
  protected Vector checkCache(String resultSetName, int postings, int recno, int numrecs, String format, String syntax, boolean partialOK) {
    if (user.out.traceOn(8)) {
      user.out.println("Look in Cache for:  rsn: " + resultSetName + 
        " start recno: " + recno + 
        " format= " + format + 
        " numrecs: " + numrecs + 
        " postings= " + postings);
    }
    // There is one cache entry per format, holding a single contiguous run of one result set.
    CacheData cacheData = zUserData.getCacheData(format);
    if (cacheData == null) return null;
    Vector cacheRecs = cacheData.recs;
    String cacheResultSetName = cacheData.resultSetName;
    int cacheStartRecno = cacheData.resultSetStartRecno;
    int cacheNumRecs = cacheData.numrecs;
    
    if (resultSetName.equals(cacheResultSetName) && numrecs >= 1 ) {
      // The start must lie in the cached range [cacheStartRecno, cacheStartRecno + cacheNumRecs).
      if (recno < cacheStartRecno) {
        if (user.out.traceOn(8))
          user.out.println("Recno before history start recno");
        return null;
      }
      if (recno >= (cacheStartRecno + cacheNumRecs)) {
        if (user.out.traceOn(8))
          user.out.println("Recno greater than range");
        return null;
      }
      // Only the local count is clamped to the records left. Example: postings 25, recno 20,
      // numrecs 10 gives 6.
      if (recno + numrecs > postings) {
        numrecs = postings - recno + 1;
        if (user.out.traceOn(8))
          user.out.println("Adjust numrecs to: " + numrecs);
      }
      // An exact match needs the whole request inside the cached range. When the count equals the
      // cached size, the cache's own vector is returned and shared.
      if (!partialOK) {
        if (recno + numrecs > (cacheStartRecno+cacheNumRecs)) {
          if (user.out.traceOn(8))
            user.out.println("Last recno greater than range");
          return null;
        }
        if (numrecs > cacheNumRecs) {
          if (user.out.traceOn(8))
            user.out.println("numrecs > lastnumrecs");
          return null;
        }
        if (numrecs == cacheRecs.size()) {
          if (user.out.traceOn(8))
            user.out.println("USING CACHE data recs");
          return cacheRecs;
        }
      }
      // Copies from offset recno - cacheStartRecno until numrecs records are taken or the cache
      // runs out. The result may therefore be shorter than asked.
      Vector newData = new Vector(numrecs);
      int i = 0,j=0, size = cacheRecs.size();
      for (i = (recno - cacheStartRecno); (i < size && j < numrecs);i++,j++ ) {
        newData.addElement(cacheRecs.elementAt(i));
      }
      if (user.out.traceOn(8))
        user.out.println("USING CACHE DATA SUBSET");
      return newData;
    } else {
      if (user.out.traceOn(8))
        user.out.println("Result sets dont match");
      return null;
    }
  }
}
