/*
 * Loads profile records from a text data file into database tables whose definitions come from an
 * ini file. The constructor must run first: it reads the ini file, opens the log, connects over
 * JDBC and builds one Table per name in tablenames. readAuthoRecords then parses each logical line
 * into a key/value Hashtable and fills in "like" references. The build methods then walk the
 * shared records list in file order and pass each record, with the shared connection, to the
 * matching Table. The static ini and log are shared by every instance and by the static helpers.
 */
package ORG.fenrotra.tools;

import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.util.IniFileSection;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *   This class converts old profile data into the new SS4.0 Access Server database.
 */
public class ProConvert{
  private static final boolean debug = false;
  private static IniFile ini = null;
  /**
   * Maps each name in tablenames to the Table built for it; the build methods look tables up by
   * these same names.
   */
  private Hashtable tables;
  /**
   * Parsed profile records in file order, each a Hashtable of trimmed string keys and values; null
   * until readAuthoRecords runs.
   */
  private Vector records;
  private Connection sqlConn;
  private String sqlURL = null;
  /**
   * Written by println and newLine; those throw NullPointerException if called before the
   * constructor has opened it.
   */
  private static BufferedWriter log = null;
  private static final String [] tablenames = {
                                      "authos",
                                      "userdb",
                                      "dbs",
                                      "userresource",
                                      "resources",
                                      "inst"};

  // **********************************************************************
  // *********************[ Method Section ]******************************
  // **********************************************************************

  public static final void main(String [] args){
    // args[0] is the ini file and args[1] the data file; a missing argument throws inside this
    // try, so the usage text is printed. The steps must run in this order because every build
    // method reads the records loaded by readAuthoRecords.
    try{
      ProConvert pc = new ProConvert(args[0]);
      println("IniFile: " + args[0]);
      println("DataFile: " + args[1]);
      newLine();
      pc.createTables();
      newLine();
      pc.readAuthoRecords(args[1]);
      pc.buildAuthoTable();
      newLine();
      pc.buildDBTables();
      newLine();
      pc.buildRsrcTables();
      newLine();
      pc.buildInstTable();
    }catch(Throwable t){
      System.err.println();
      System.err.println("Purpose: Loads SS3.1 profile data into SS4.0 Access Server database");
      System.err.println("Usage:   java ORG.fenrotra.tools.ProConvert inifile datafile");
      System.err.println("Aruguments: inifile - The AccessTools ini file");
      System.err.println("            datafile - Old profile data file");
      System.err.println();
      System.err.println(t.getMessage());
    }finally{
      // Closing here flushes the buffered log even after a failure; the log is not flushed
      // anywhere else.
      if(log != null){
        try{
          log.close();
        }catch(IOException ioe){
        }
      }
    }
  }

  public ProConvert(String iniFileName) throws Exception{
    FileInputStream fin = new FileInputStream(iniFileName);
    ini = new IniFile(fin);
    fin.close();

    // Falls back to "ProConvert.log" when the key is absent; FileWriter without append replaces
    // any earlier log.
    String logfile = ini.getValue("ProConvert","LogFile","ProConvert.log");
    log = new BufferedWriter(new FileWriter(logfile));
    println("ProConvert run @ " + new Date());
    System.out.println("Loading JDBC Driver");
    String sqlDriver = ini.getValue("JDBC","SQLDriver","com.imaginary.sql.msql.MsqlDriver");
    // Loading the class by name lets the driver register with DriverManager before Connect runs.
    Class.forName(sqlDriver);
    sqlURL = ini.getValue("JDBC","URL");
    // Without a URL the constructor stops here, before any connection or Table is made.
    if(sqlURL == null){
      throw new Exception("Missing [ProConvert] URL");
    }

    Connect();

    tables = new Hashtable(10);
    for(int i = 0;i < tablenames.length;++i){
      Table tbl = new Table(tablenames[i],ini);
      tables.put(tablenames[i],tbl);
    }

  }
  private void readAuthoRecords(String dataFileName) throws IOException,Exception{
    System.out.println("Reading Profile Records ");
    records = new Vector();
    Hashtable tempAuthos = new Hashtable();
    int j = 1;
    BufferedReader authoRdr = new BufferedReader(new FileReader(dataFileName));
    // Blank and comment lines make readAuthoLine return null, so end of input is detected here
    // through ready() and not through a null line.
    while(authoRdr.ready()){
      String line = readAuthoLine(authoRdr);
      if(line == null){
        continue;
      }

      Hashtable authoHash = authoToHashtable(line);
      Object aut = authoHash.get("aut");
      if(aut == null){
        System.out.println("Bad input data: no aut - " + line);
        println("Bad input data: no aut - " + line + "\n");
        continue;
      }
      // When two records share an aut value, the later one replaces the earlier one in this index,
      // but both stay in records.
      tempAuthos.put(aut,authoHash);
      records.addElement(authoHash);
    }
    authoRdr.close();

    // Like-resolution runs only after the whole file is read, so a record may refer to one that
    // appears later in the file.
    int numRecs = records.size();
    for(int i = 0;i < numRecs;++i){
      Hashtable autho = (Hashtable)records.elementAt(i);
      resolveLike(autho,tempAuthos);
    }
  }
  private void buildAuthoTable() throws Exception{
    System.out.println("Building Autho Table");
    Table authoTable = (Table)tables.get("authos");
    int numRecs = records.size();
    for(int i = 0;i < numRecs;++i){
      Hashtable profileRecord = (Hashtable)records.elementAt(i);
      authoTable.addAuthoRecord(profileRecord,sqlConn);
    }
  }
  private void buildDBTables() throws Exception{
    System.out.println("Building DB Tables");
    String hdbsDefault = ini.getValue("Default","hdbs");
    Table userdbTable = (Table)tables.get("userdb");
    Table dbTable = (Table)tables.get("dbs");

    int nextid = 1;

    int numRecs = records.size();
    for(int i = 0;i < numRecs;++i){
      Hashtable profileRec = (Hashtable)records.elementAt(i);
      Object userdbkey = profileRec.get("dbgrp");

      // Only the first record with a given dbgrp creates rows; later records with the same key
      // find the userdb row and are skipped.
      if(userdbkey == null){
        continue;
      }
      String stmt = "SELECT * FROM userdb WHERE userdbkey=?";
      PreparedStatement select = prepareStatement(stmt);
      select.setString(1,userdbkey.toString());
      ResultSet rset = select.executeQuery();
      if(rset.next()){
        rset.close();
        select.close();
        continue;
      }

      rset.close();
      select.close();

      String hdbs = (String)profileRec.get("hdbs");

      if(hdbs == null && hdbsDefault != null){
        hdbs = hdbsDefault;
      }else if (hdbs == null){
        Object autho = profileRec.get("aut");
        System.out.println("  Unable to locate hdbs for autho (no default): "
          +autho);
        continue;
      }


      // A value such as "sales+hr" yields two database names, each offered to addDBRecord and
      // addUserDBRecord in turn.
      StringTokenizer hdbsToker = new StringTokenizer(hdbs,"+");
      while(hdbsToker.hasMoreTokens()){
        String dbname = hdbsToker.nextToken();
        int dbid = dbTable.addDBRecord(dbname,profileRec,nextid,sqlConn);
        userdbTable.addUserDBRecord(dbname,profileRec,sqlConn);
        // The counter advances only when addDBRecord returns the id it was offered, so any other
        // returned id leaves the counter unchanged for the next name.
        if(dbid == nextid){
          ++nextid;
        }
      }
    }
  }
  public void buildRsrcTables() throws Exception {
    System.out.println("Building Resource Tables");
    Hashtable groups = new Hashtable();
    // Builds a map from group name to a list of its resource names, e.g. "a + b" becomes ["a","b"]
    // after trimming.
    IniFileSection rsrcGroupSec = ini.getSection("RSRC_GROUPS");
    String[] rsrcGroups = rsrcGroupSec.getKeys();
    for(int i = 0;i < rsrcGroups.length;++i){
      if(rsrcGroups[i] == null){
        continue;
      }
      String groupRsrcs = ini.getValue("RSRC_GROUPS",rsrcGroups[i]);
      if(groupRsrcs != null){
        Vector rsrcVec = new Vector();
        StringTokenizer toker = new StringTokenizer(groupRsrcs,"+");

        while(toker.hasMoreTokens()){
          String rsrcName = toker.nextToken().trim();
          rsrcVec.addElement(rsrcName);
        }
        groups.put(rsrcGroups[i],rsrcVec);
      }
    }

    Table userRsrc = (Table)tables.get("userresource");
    Table resources = (Table)tables.get("resources");

    int nextid = 1;

    int numRecs = records.size();
    for(int i = 0;i < numRecs;++i){
      Hashtable profileRec = (Hashtable)records.elementAt(i);
      String userresourcekey = (String)profileRec.get("rsrcgrp");
      if(userresourcekey == null){
        continue;
      }
      PreparedStatement st = prepareStatement("SELECT * FROM userresource WHERE userresourcekey=?");
      st.setString(1,userresourcekey);
      ResultSet rSet = st.executeQuery();
      // As with dbgrp, only the first record with a given rsrcgrp creates rows.
      if(rSet.next()){
        st.close();
        continue;
      }
      rSet.close();
      st.close();

      // A group key that has no entry in the RSRC_GROUPS section is reported on the console and
      // the record gets no resource rows.
      Vector rsrcVec = (Vector)groups.get(userresourcekey);
      if(rsrcVec == null){
        System.out.println("  Unable to locate resource group: " + userresourcekey);
        continue;
      }
      int numRsrc = rsrcVec.size();
      for(int j = 0;j < numRsrc;++j){
        String rsrc = (String)rsrcVec.elementAt(j);
        int rsrcid = resources.addRsrcRec(rsrc,profileRec,nextid,sqlConn);
        userRsrc.addUserRsrcRec(rsrc,profileRec,sqlConn);
        // Same id rule as in buildDBTables: the counter advances only when the offered id is the
        // one returned.
        if(rsrcid == nextid){
          ++nextid;
        }
      }
    }
  }
  public void buildInstTable() throws Exception{
    System.out.println("Building Inst Table");
    Table instTable = (Table)tables.get("inst");
    int numRecs = records.size();
    for(int i = 0;i < numRecs;++i){
      Hashtable profileRec = (Hashtable)records.elementAt(i);
      // Each record is passed to addInstRec with no filtering in this method.
      instTable.addInstRec(profileRec,sqlConn);
    }
  }
  // **********************************************************************
  // *********************[ Accessibility Section ]**********************
  // **********************************************************************

  public static IniFile getIni(){
    // Returns null until a ProConvert has been constructed.
    return ini;
  }

  // **********************************************************************
  // *********************[ Private Method Section ]*********************
  // **********************************************************************



  /**
   * Reads the next real autho line.
   */
  private String readAuthoLine(BufferedReader authoRdr) throws IOException{
    String line = authoRdr.readLine();
    if(line == null){
      return null;
    }
    line = line.trim();
    int lineLen = line.length();
    if(lineLen < 1){
      return null;
    }
    if(line.startsWith("/*")){
      return null;
    }
    // A trailing backslash joins the next real line, e.g. "aut=x,\" followed by "like=y" gives
    // "aut=x,like=y". If the next line is blank, a comment or missing, only the backslash is
    // dropped. Trimming first means spaces after the backslash do not matter.
    if(!line.endsWith("\\")){
      return line;
    }else{
      String contLine = readAuthoLine(authoRdr);
      if(contLine != null){
        return line.substring(0,line.length() -1) + contLine;
      }
      return line.substring(0,line.length() -1);
    }
  }
  private void resolveLike(Hashtable autho,Hashtable tempAuthos){
    Object like = autho.get("like");
    if(like == null){
      return;
    }

    // Removing the key before recursing means each record is resolved at most once and a cycle
    // such as A like B, B like A ends instead of recursing forever. An unknown target still loses
    // its like key.
    autho.remove("like");
    Hashtable likeAutho = (Hashtable)tempAuthos.get(like);
    if(likeAutho == null){
      return;
    }
    // The parent is resolved first so that keys it inherited also pass down to this record.
    resolveLike(likeAutho,tempAuthos);
    Enumeration likeKeys = likeAutho.keys();
    while(likeKeys.hasMoreElements()){
      Object likeKey = likeKeys.nextElement();
      // Hashtable never holds null values, so a non-null result means the record already has its
      // own value, which wins over the inherited one.
      if(autho.get(likeKey) != null){
        continue;
      }
      autho.put(likeKey,likeAutho.get(likeKey));
    }
    return;
  }
  /**
   * Given an autho line create and return a hashtable for it.
   */
  private Hashtable authoToHashtable(String line){
    Hashtable authoHash = new Hashtable(25);
    StringTokenizer lineToker = new StringTokenizer(line,",");

    while(lineToker.hasMoreTokens()){
      String dataPair = lineToker.nextToken();
      StringTokenizer pairToker = new StringTokenizer(dataPair,"=");
      // Pairs that do not split into exactly two tokens, such as "k=" or "k=a=b", are dropped;
      // "k==v" still counts as two tokens because repeated delimiters are skipped. A repeated key
      // keeps its last value.
      if(pairToker.countTokens() != 2){
        continue;
      }
      String key = pairToker.nextToken().trim();
      String value = pairToker.nextToken().trim();
      authoHash.put(key,value);
    }
    return authoHash;
  }
  private void createTables() throws Exception{
    System.out.println("Creating Tables");
    // Hashtable enumeration order is not fixed, so tables are created in no particular order.
    Enumeration theTables = tables.elements();
    while(theTables.hasMoreElements()){
      Table tbl = (Table)theTables.nextElement();
      String createStmt = tbl.toCreateStatement();
      println(createStmt);
      try{
        Statement create = createStatement();
        create.executeUpdate(createStmt);
        create.close();
      }catch(SQLException sqle){
        System.out.println("  "+sqle.getMessage());
      }
    }
  }
  /**
   * Creates a statement but handles a bad connection state.
   */
  private Statement createStatement() throws SQLException{
    Statement stmnt = null;
    try{
      stmnt = sqlConn.createStatement();
    }catch(SQLException sqle){
      Connect();
      stmnt = sqlConn.createStatement();
    }catch(java.lang.NullPointerException npe){
      Connect();
      stmnt = sqlConn.createStatement();
    }

    return stmnt;
  }
  /**
   * Prepares a statement but handles a bad connection state.
   */
  private PreparedStatement prepareStatement(String sql) throws SQLException{
    PreparedStatement stmnt = null;
    try{
      stmnt = sqlConn.prepareStatement(sql);
    }catch(SQLException sqle){
      Connect();
      stmnt = sqlConn.prepareStatement(sql);
    }catch(java.lang.NullPointerException npe){
      Connect();
      stmnt = sqlConn.prepareStatement(sql);
    }

    return stmnt;
  }
  /**
   * Connects to the database.
   */
  private void Connect() throws SQLException{
    sqlConn = DriverManager.getConnection(sqlURL);
  }
  /**
   * Writes only to the log file, not the console.
   */
  public static void println(Object obj) throws Exception{
    log.write(obj.toString());
    log.newLine();
  }
  public static void newLine() throws Exception{
    log.newLine();
  }
}
