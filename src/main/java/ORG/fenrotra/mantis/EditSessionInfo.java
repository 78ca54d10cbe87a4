package ORG.fenrotra.mantis;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.lock.LockClient;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.mantis.verbs.ESLock;
import ORG.fenrotra.qparse.IndexMap;
import ORG.fenrotra.qparse.Map;
import ORG.fenrotra.webz.Db;
import ORG.fenrotra.webz.FETCH;
import ORG.fenrotra.webz.QUERY;
import ORG.fenrotra.webz.ZDb;
import ORG.fenrotra.xml.om.Document;
import ORG.fenrotra.xml.om.Element;
import ORG.fenrotra.xml.util.XMLOutputStream;
import ORG.fenrotra.z39.DbPresentData;

import java.io.File;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 When a mantis database is opened the records there are edited with one of the several (export) templates.
 The record is translated from native format, through the template to rdf,
 and finally a Document is created.
 One record may be opened for editing in several windows.  Hence an edit session
 is defined. One set of rdf (native) data and one instance of the Document is in
 effect for every edit session represented by an editSessionid.
 When an edit session id is present in the user interface an EditSessionInfo object is created.

*/

public class EditSessionInfo {

   public int counter = 1;
   public String dbname = null;
   public String MARCform = null;
   public boolean didUpdate = false;
   public String displayMethod = null;
   public boolean doFromNative = true;
   public boolean doingUpdate = false;
   public String editsessionid = null;

   /**
    When the last access was made to this.
   */

   public long lastAccess = 0;
   public String lastTemplateName = "";
   public long lastUpdated = 0;
   public LockClient lockClient = null;
   public String lockKey = null;
   public MantisInfo minfo = null;
   public boolean newRecord = false;
   public String newRecId = null;
   public boolean isSaved = false;
   public boolean neverClean = false;
   public DataDir orig_record = null;
   public Vector pastDocuments = new Vector();
   public Vector pastViews = new Vector();
   public Vector pastNatives = new Vector();
   public DataDir raw_data = null;
   public DataDir save_data = null;
   public String recno = null;
   public String resultset = null;
   public String sessionid = null; //  the session id of the user

   public String templateName = "";

   /**
    area to save user specific data on behalf of mantis template
    (export)
   */

   public Hashtable user = new Hashtable();

   public String userKey = null;
   public MantisXML xmltree = null;
   public File importFile = null;
   public String importInfo = null;
   public boolean isImportRecord = false;
   public boolean isDeleted = false; //  whether or not the record has been deleted



   /**
    clean wipes the xmltree, the raw data and the past versions
    unless doingUpdate, newRecord, neverClean or isImportRecord is set.
   */

   public void clean() {
      if (!doingUpdate && !newRecord && !neverClean && !isImportRecord) {
         //  if we are not updating then wipe out the long term memory
         xmltree = null;
         raw_data = null;
         orig_record = null;
         pastDocuments.removeAllElements();
         pastViews.removeAllElements();
         pastNatives.removeAllElements();
      }
   }


   /**
    Remove all edit session ids for a own jassi session.
   */

   public static void cleanBySessionID(String sessionid,
         UserStateObject user, RequestManager rMngr) {
      Vector v = new Vector();
      Hashtable h = (Hashtable) user.get("MantiseditSessionIDHash");
      String s = null;
      EditSessionInfo esi = null;
      int size = 0;
      if (h == null) {
         return;
      }
      Enumeration enumer = h.keys();
      while (enumer.hasMoreElements()) {
         s = (String) enumer.nextElement();
         esi = (EditSessionInfo) h.get(s);
         if (esi.sessionid.equals(sessionid)) {
            v.addElement(esi);
         }
      }
      ESLock eslock = null;
      size = v.size();
      for (int i = 0; i < size; i++) {
         esi = (EditSessionInfo) v.elementAt(i);
         eslock = new ESLock(esi, "unlock", 0);
         eslock.runit(rMngr);
         esi.remove(user);
      }
   }


   /**
    Remove all timed out edit session ids.
   */

   public static void cleanEditSessionIDs(UserStateObject user,
         RequestManager rMngr) {
      long time = System.currentTimeMillis();
      Hashtable h = (Hashtable) user.get("MantiseditSessionIDHash");
      StyleTable style = (StyleTable) user.get("StyleTable");
      String strEditTimeout = (String) style.get("defaults", "editTimeout");
      int editTimeout = 300;
      Vector v = new Vector();
      int size = 0;
      if (h == null) {
         return;
      }
      try {
         editTimeout = Integer.parseInt(strEditTimeout);
      } catch (Exception e) {
         if (user.out.traceOn(8)) {
            user.out.println("Couldn't parseInt on '" + strEditTimeout + "'");
            user.out
            .println("Edit the styleTable file and fis [defaults]/editTimeout.");
         }
         editTimeout = 300;
      }
      Enumeration enumer = h.keys();
      while (enumer.hasMoreElements()) {
         String s = (String) enumer.nextElement();
         v.addElement(s);
      }
      ESLock eslock = null;
      size = v.size();
      for (int i = 0; i < size; i++) {
         String s = (String) v.elementAt(i);
         EditSessionInfo esi = (EditSessionInfo) h.get(s);
         if (time - esi.lastAccess > editTimeout * 1000) {
            eslock = new ESLock(esi, "unlock", 0);
            eslock.runit(rMngr);
            esi.remove(user);
         }
      }
   }

   /**
    QUERY for the record id, then FETCH the record and bring it into memory.
   */

   private void doQuery(RequestManager rMngr, String recid) {
      QUERY qry = new QUERY();
      UserStateObject user = rMngr.user;
      //  the record is in the edit session's database, whatever the user searched since
      String dbname = this.dbname != null ? this.dbname : (String) user.get("dbname");
      StringBuffer query = new StringBuffer();
      Db db = null;
      IndexMap map = null;
      Map m = null;
      Vector list = null;
      if (recid == null) {
         if (user.out.traceOn(8)) {
            user.out.println("doQUERY(): Error no recid found. New Record");
         }
         return;
      }
      db = ZDb.get(dbname);
      map = db.indexMap();
      list = map.getIndexList("mantis");
      if (list != null) {
         m = (Map) list.elementAt(0);
      } else {
         if (user.out.traceOn(8)) {
            user.out.println("doQUERY(): Error no indexlist found.");
         }
      }
      query.append("/QUERY?tdbname=");
      query.append(dbname);
      query.append("&term=");
      query.append(URLEncoder.encode(recid));
      if (m != null) {
         query.append("&index=");
         query.append(URLEncoder.encode(m.getAbb()));
      }
      if (user.out.traceOn(8)) {
         user.out.println("doQUERY(): query = " + query.toString());
      }
      //  nuke whatever was there
      user.remove("tUnformattedRecordData");
      doFromNative = true;
      qry.runit(rMngr, query.toString());
      resultset = (String) user.get("tresultset");
      recno = (String) user.get("trecno");
      getFetch(rMngr, user, templateName);
   }


   /**
    dumps all the edit session infos currently in effect.
   */

   public static void dumpEditSessionInfos(UserStateObject user) {
      Vector u = (Vector) user.get("MantiseditSessionIDVector");
      int size = u.size();
      for (int i = 0; i < size; i++) {
         EditSessionInfo esi = (EditSessionInfo) u.elementAt(i);
         if (user.out.traceOn(8)) {
            user.out.println(esi.sessionid + " " + esi.editsessionid);
         }
      }
   }


   /**
    tests whether the edit session id already exists
   */
   static private final String editSessionIDHashName = "MantiseditSessionIDHash";
   static private final String editSessionIDVectorName = "MantiseditSessionIDVector";

   public static boolean existsEditSessionID(String editsessionid,
         UserStateObject user) {
      Hashtable h = (Hashtable) user.get(editSessionIDHashName);
      if (h == null) {
         return false;
      }
      return h.containsKey(editsessionid);
   }


   /**
    returns edit session info or null.
   */

   public static EditSessionInfo getEditSessionInfo(String editsessionid,
         Hashtable user) {
      return getEditSessionInfo(editsessionid, (UserStateObject) user);
   }

   public static EditSessionInfo getEditSessionInfo(String editsessionid,
         UserStateObject user) {
      Hashtable h = (Hashtable) user.get(editSessionIDHashName);
      EditSessionInfo esi = null;
      if (h == null) {
         return null;
      }
      esi = (EditSessionInfo) h.get(editsessionid);
      if (esi != null) {
         esi.mark();
      }
      return esi;
   }


   /**
    gets all edit sessions infos for this sessionID.
   */

   public static Vector getEditSessionInfos(String sessionid,
         UserStateObject user) {
      Vector v = new Vector();
      Vector u = (Vector) user.get(editSessionIDVectorName);
      String s = null;
      EditSessionInfo esi = null;
      int size = 0;
      if (u == null) {
         return v;
      }
      size = u.size();
      for (int i = 0; i < size; i++) {
         esi = (EditSessionInfo) u.elementAt(i);
         if (esi.sessionid.equals(sessionid)) {
            v.addElement(esi);
         }
      }
      return v;
   }


   /**
    fill raw_data
   */

   private void getFetch(RequestManager rMngr, UserStateObject user,
         String templateName) {
      FETCH f = new FETCH();
      String cmd = null;
      Vector rawRecords = null;
      Object o = null;
      DbPresentData dp = null;
      DataPairs widgets = rMngr.action.widgets();
      String resultSet = null;
      String recordNumber = null;
      String method = "getFetch()";
      user.out.println(1, method, "Enter method.");
      if (isSaved) {
         if (user.out.traceOn(8)) {
            user.out.println("Found a saved record short circuit FETCH");
         }
         raw_data = save_data;
      } else {
         if (widgets != null) {
            resultSet = widgets.get("resultset");
            recordNumber = widgets.get("recno");
         }
         if (resultSet == null || resultSet.trim().equals("")) {
            resultSet = resultset;
         } else {
            resultset = resultSet;
         }
         if (recordNumber == null || recordNumber.trim().equals("")) {
            recordNumber = recno;
         } else {
            recno = recordNumber;
         }
         cmd = "/FETCH??resultset=" + resultSet + "&recno=" + recordNumber +
         "&numrecs=1&format=F:next=noop";
         if (user.out.traceOn(8)) {
            user.out.println("cmd = " + cmd);
         }
         user.remove("tUnformattedRecordData");
         f.runit(rMngr, cmd);
         rawRecords = (Vector) user.get("tUnformattedRecordData");
         if (rawRecords != null && rawRecords.size() > 0) {
            o = rawRecords.elementAt(0);
            if (o instanceof DataDir) {
               raw_data = (DataDir) o;
            } else if (o instanceof DbPresentData) {
               dp = (DbPresentData) o;
               raw_data = (DataDir) dp.data;
            }
         }
      }
      setFromRawData(user, rMngr, templateName);
      user.out.println(1, method, "Exit method.");
   }


   /**
    mark last access for lease.
    factored out since mark is done in most of the methods
   */

   public void mark() {
      lastAccess = System.currentTimeMillis();
   }


   public static void putEditSessionID(String editsessionid,
         UserStateObject user, String templateName) {
      long time = System.currentTimeMillis();
      Hashtable h = (Hashtable) user.get(editSessionIDHashName);
      Vector v = (Vector) user.get(editSessionIDVectorName);
      EditSessionInfo esi = null;
      if (h == null) {
         h = new Hashtable();
         v = new Vector();
         user.put(editSessionIDHashName, h);
         user.put(editSessionIDVectorName, v);
         esi = new EditSessionInfo();
         esi.sessionid = (String) user.get("sessionid");
         esi.editsessionid = editsessionid;
         esi.lastAccess = time;
         esi.lastTemplateName = templateName;
         h.put(editsessionid, esi);
         v.addElement(esi);
      } else {
         esi = (EditSessionInfo) h.get(editsessionid);
         if (esi == null) {
            esi = new EditSessionInfo();
            h.put(editsessionid, esi);
            v.addElement(esi);
            esi.lastTemplateName = templateName;
         }
         esi.sessionid = (String) user.get("sessionid");
         esi.editsessionid = editsessionid;
         esi.lastAccess = time;
      }
   }


   /**
    Forces a refetch of the record by its record id.
    set the recid.
   */

   public void refetch(RequestManager rMngr, UserStateObject user) {
      if (xmltree != null) {
         setRecId(user);
         doQuery(rMngr, minfo.recid);
      }
   }

   public void remove(UserStateObject user) {
      Hashtable h = (Hashtable) user.get(editSessionIDHashName);
      Vector v = (Vector) user.get(editSessionIDVectorName);
      if (h != null) {
         h.remove(editsessionid);
      }
      if (v != null) {
         v.removeElement(this);
      }
      // the record's key (MVerb.setupEditSession's "dbname:recid") no longer names this session
      Hashtable editrecs = (Hashtable) user.get("editsessionIDs");
      if (editrecs != null) {
         editrecs.values().remove(editsessionid);
      }
   }


   /**
    if there is data set it up.
   */

   public void setFromRawData(UserStateObject user, RequestManager rMngr,
         String templateName) {
      MantisUtil mu = null;
      Document xmldoc = null;
      Element root = null;
      DataDir native_dir = null;
      if (raw_data != null) {
         //  the edit session's database gives the template, not the user's last search
         mu = dbname != null ? MantisUtil.getInfo(dbname, templateName) : MantisUtil.getInfo(user, templateName);
         xmldoc = new Document();
         root = xmldoc.createElement(0, mu.trans.recordSeparator);
         xmldoc.setEncoding("ASCII");
         xmldoc.setOutputStyle(XMLOutputStream.PRETTY);
         xmldoc.addChild(root, null);
         native_dir = raw_data;
         if (doFromNative) {
            DataDir[] ary = MantisXML.fromNative(raw_data, mu.templatedoc
                  .getRoot(), mu.trans.tf, user, mu);
            raw_data = ary[0];
            native_dir = ary[1];
         }
         mu.trans.merge(mu.templatedoc.getRoot(), raw_data, xmldoc.getRoot(),
               xmldoc);
         xmltree = new MantisXML(xmldoc, rMngr, mu);
         xmltree.native_dir = native_dir;
         lastTemplateName = templateName;
      }
   }


   public void setNeverClean(boolean nc) {
      mark();
      neverClean = nc;
   }

   public void setNewRecord(boolean nr) {
      mark();
      newRecord = nr;
   }

   /**
    setRecId call whenever mantisxml tree has been downloaded or changed.
    uses tree to determine recid.
    uses newrecord to increment counter and to generate new recid to be saved to database.
    note specifying newRecId on create is a big no no.
   */

   public void setRecId(UserStateObject user, String recId) {
      mark();
      if (minfo != null && xmltree == null) {
         return;
      }
      minfo = xmltree != null ? xmltree.getInfo() : null;
      if (minfo == null) {
         minfo = new MantisInfo();
      }
      minfo.recid = recId;
   }

   public void setRecId(UserStateObject user) {
      mark();
      if (xmltree == null) {
         return;
      }
      minfo = xmltree.getInfo();
      if (minfo == null) {
         minfo = new MantisInfo();

         // record originated from new template and we need to recover the info
         // this may be bogus for generic records.
         //  for MARC the ID is taken from MARC:Tag001.

         if (xmltree.mu.MARC) {
            Enumeration enumer = xmltree.getDoc().getRoot().getElements();
            Element group;
            Element el;
            while (enumer.hasMoreElements()) {
               group = (Element)enumer.nextElement();
               if (group != null &&
                     group.getTagName() != null &&
                     group.getTagName().toString().equals("MANTIS:Group")) {
                  el = MantisXML.findChild(group, "MARC:Tag001");
                  if (el != null) {
                     minfo.recid = el.getText();
                     break;
                  }
               }
            }
         } else {
            Element tel = xmltree.getElement(xmltree.getDoc().getRoot(), "ID");
            minfo.recid = MantisXML.getRDFValue(tel);
         }
      }
      if (newRecord && newRecId == null) {
         int newcount = user.getInt("esiCounter", -1);
         if (newcount == -1) {
            newcount = 1;
         } else {
            newcount++;
         }
         minfo.recid = "new-" + newcount;
         newRecId = minfo.recid;
         user.put("esiCounter", newcount);
      }
      if (minfo.title == null) {
         minfo.title = "Title Unknown";
      }
      if (minfo.url == null) {
         minfo.url = "URL Unknown";
      }
      if (user.out.traceOn(8)) {
         System.out.println("recid = " + minfo.recid);
         System.out.println("title = " + minfo.title);
         System.out.println("url   = " + minfo.url);
      }
   }


   /**
    setup backward compatible, takes the user from the request manager.
   */

   public void setup(RequestManager rMngr, String templateName) {
      setup(rMngr, rMngr.user, templateName);
   }

   /**
    setup from editsessioninfo.
    fetches the record when there is no xml tree yet,
    or rebuilds the tree from the raw data already held.
   */

   public void setup(RequestManager rMngr, UserStateObject user,
         String templateName) {
      DataPairs widgets = rMngr.action.widgets();
      String lresultset = widgets.get("resultset");
      String lrecno = widgets.get("recno");
      String method = "EditSessionInfo.setup()";
      user.out.println(1, method, "Enter method.");
      if (resultset == null) {
         resultset = (String) user.get("resultset");
      }
      if (recno == null) {
         recno = (String) user.get("recno");
      }
      if (user.out.traceOn(8)) {
         user.out.println("this.recno = " + recno);
         user.out.println("this.resultset = " + resultset);
         user.out.println("lrecno = " + lrecno);
         user.out.println("lresultset = " + lresultset);
      }
      mark();
      if (xmltree == null) {
         setUpdate(false);
         if (raw_data == null) {
            //  do fetch
            if (user.out.traceOn(8)) {
               user.out.println("Try and fetch raw data.");
            }
            //  a record the session knows by its id is found by it (an update moves result-set positions)
            if (minfo != null && minfo.recid != null) {
               doQuery(rMngr, minfo.recid);
            } else if (lresultset != null && lrecno != null) {
               getFetch(rMngr, user, templateName);
            } else if (resultset != null && ! resultset.equals("") &&
                  recno != null) {
               getFetch(rMngr, user, templateName);
            }
         } else {
            //  xmltree has been blown away uncleanly
            Log.out.println(8, "Calling setFromRawData()");
            user.out.println(8, "Calling setFromRawData()");
            setFromRawData(user, rMngr, templateName);
         }
      }
      user.out.println(1, method, "Exit method.");
   }


   /**
    mark editsessioninfo to update
    copy raw_data into orig_record.
   */

   public void setUpdate(boolean update) {
      mark();
      doingUpdate = update;
      if (update) {
         didUpdate = true;
         lastUpdated = System.currentTimeMillis();
      }
      if (doingUpdate) {
         //  save old raw_data
         orig_record = raw_data;
      }
   }

}
