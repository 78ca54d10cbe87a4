/*
 * Runs an interactive or batch text console for searching, browsing and displaying records of the
 * databases an ini file lists. main calls init, which reads the command line options and then
 * calls setup; setup turns the ini file into the dbs table of database ini files, keyed by
 * lower-cased name. main_loop then opens the default database and passes each line from get_input
 * to select_command, which dispatches to find, display, scan and the other handlers. These
 * handlers share db and userData, so a database must be open before find, display or browse will
 * work. They also share num_searches, so display reads the result set made by the latest find, and
 * rspTime, so sleep can subtract the last command's time.
 */
package ORG.fenrotra.db;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.log.UserLog;
import ORG.fenrotra.overcite.FCL;
import ORG.fenrotra.overcite.overcite;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.z39.AccessControl;
import ORG.fenrotra.z39.DbPresentData;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.TermInfo;
import ORG.fenrotra.z39.oclcUserInformation7;
import ORG.fenrotra.z39.oclcUserInformation8;
import ORG.fenrotra.zbase.access.DefaultAccessClient;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/** Interactive command line program for searching, browsing and
 * displaying records of the databases listed in an ini file.
 */
public class DbDemo
{ static public final String OCLC_BER_SYNTAX = "1.2.840.10003.5.1000.17.1";
  /**
   * Set by -b or -i; in batch mode each input line is echoed, optionally after a delay.
   */
  boolean batch = false;
  boolean fRegressionTest = false;
  boolean ranking = false;
  boolean verboseOn = false;
  BufferedReader stdin;
  /**
   * When set by -o, displayed records go to this file as raw record bytes instead of being
   * printed.
   */
  DataOutputStream output_file = null;
  Db db;
  DbUserData userData;    // opaque ptr to Db's UserData class
  /**
   * The FCL format loaded by the fcl command; while it is null, records print through DataDir's
   * own text form.
   */
  FCL format = null;
  /**
   * Maps each lower-cased database name to its database ini file, which is why lookups in
   * db(String) ignore case.
   */
  Hashtable dbs = new Hashtable();
  IniFile inifile = null;
  /**
   * Counts finds; its decimal value names each result set, so the first find creates set "1".
   */
  int num_searches = 0;
  int sleep_time = 0;
  /**
   * Elapsed milliseconds of the last command, set in select_command and subtracted by sleep.
   */
  long rspTime = 0;
  String DatabaseName = "None Chosen";
  String defaultDB = null;
  /**
   * The raw text of the last input line; find uses it so the query keeps its original spacing.
   */
  String line;
  String inifileName;
  String last_cmd;
  /**
   * Starts as the same identifier that rank maps to TTN.
   */
  String rankingAlgorithm = "1.2.840.10003.6.1000.17.1";
  UserLog log = null;
  /**
   * Set by estimatedSearch; while it is non-null it is sent with each find in place of any ranking
   * information.
   */
  oclcUserInformation7 oclc7 = null;

  /** Construct the DbDemo object */
  public DbDemo()
  {
    // make the IO easier for command line utilities
    stdin = new BufferedReader (new InputStreamReader (System.in));
  }

  /**
   * This is the method that handles the 'db'
   * command: selects a database, or lists them when no name is given.
   */
  public boolean db(StringTokenizer inputParms)
  { if( inputParms.hasMoreTokens() )
    { String dbName = inputParms.nextToken();
      // Joins the remaining tokens with single spaces so database names with spaces can be
      // selected.
      while( inputParms.hasMoreTokens() )
        dbName += " " + inputParms.nextToken();
      return db(dbName);
    }
    else
    { showDBs();
      return true;
    }
  }
  
  public boolean db(String dbName)
  { IniFile dbInifile = (IniFile)dbs.get(dbName.toLowerCase());
    if( dbInifile==null )
    { System.out.println("Database '" + dbName + "' not found");
      showDBs();
    }
    else
    { try
      { Db tdb = Db.SetupDatabase(dbInifile, "database");
        db = tdb;
        DatabaseName = dbName;
      }
      catch( Exception e )
      { System.out.println("Unable to connect to database '" + dbName + "'");
        e.printStackTrace();
      }
    }
    if( db==null )
      return true;
    // This runs on every call once a database is open, even when the name was not found or setup
    // failed, so the current database always gets fresh user data.
    userData = (DbUserData)db.initDbUserData("DbDemo", new DefaultAccessClient(), log, null);
    System.out.println("Now searching database '" + DatabaseName + "'");
    return true;
  }

  /** This method handles the 'display' command
   */
  public boolean display(StringTokenizer inputParms)
  throws Diagnostic1, Exception
  { int whichrec=1; int nRecs=1;
    String rsName = Integer.toString(num_searches);
    if( inputParms.hasMoreTokens() )
    { String whichrec_str = inputParms.nextToken();
      // A leading digit means a record range, for example "3-5" gives whichrec 3 and nRecs 5-3+1 =
      // 3, while "3-" keeps nRecs at 1.
      if(Character.isDigit(whichrec_str.charAt(0)))
      { int t;
        if((t = whichrec_str.indexOf('-')) != -1)
        { whichrec = Integer.parseInt(whichrec_str.substring(0,t));
          if(t+1 < whichrec_str.length() && Character.isDigit(whichrec_str.charAt(t+1)))
            nRecs = Integer.parseInt(whichrec_str.substring(t+1))-whichrec+1;
        }
        else
          whichrec = Integer.parseInt(whichrec_str);
      }
      else if(whichrec_str.charAt(0)=='#')
      { // Retrieve and display the record with this recordID
        // directly from the DbNewton database.
        int recordID = Integer.parseInt(whichrec_str.substring(1));
        System.out.println("Displaying record " + recordID);
        // The cast requires the open database to be a DbNewton; any other Db throws
        // ClassCastException, which main_loop reports as a stack trace.
        BerString rec = ((DbNewton)db).newtonDb.getRecord(recordID, null, null);
        displayRecord(rec);
        return true;
      }
    }
    // Presents records from the result set named by the current search count, that is, from the
    // most recent find, using element set "f" and the OCLC BER syntax.
    DbPresentData[] presentData = db.present(rsName, whichrec, nRecs, "f", OCLC_BER_SYNTAX, userData);
    displayRecords(presentData);
    return true;
  }

  public void displayRecord(BerString rec)
  throws IOException
  { if( output_file!=null )
    { System.out.println("Writing to output file");
      // The raw record is written without any formatting, and the method returns before the
      // DataDir parse below.
      output_file.write(rec.record());
      System.out.println("Bytes in buffer: " + output_file.size());
      return;
    }
    DataDir dir = new DataDir(rec);
    if( format==null )
      System.out.println(dir);
    else
    { overcite text = new overcite(dir, format);
      System.out.println(text.record());
    }
  }

  public void displayRecords(DbPresentData[] records)
  throws IOException
  { System.out.println(records.length + " records returned");
    for( int i=0; i<records.length; i++)
    { BerString rec = (BerString)records[i].data;
      displayRecord(rec);
    }
  }

  /** This method handles the 'find' command
   * args:   query
   */
  public boolean find(String query)
  throws Diagnostic1, Exception
  { int postings = 0;
    oclcUserInformation8 oclc8 = null;
    // The counter is advanced before the null check, so every call uses up a result-set number;
    // the first search creates set "1", and display later reads that same set.
    String rsName = new String(String.valueOf(++num_searches));
    if( query==null )
      return true;
    
    if( ranking )
    { DataDir rankQuery = new DataDir(0, 2);
      rankQuery = rankQuery.add(0, 2, query);
      oclc8 = new oclcUserInformation8(rankingAlgorithm, rankQuery);
    }

    try
    { postings = db.search(query, rsName, true, null, false,
                           (oclc7!=null)?oclc7:oclc8, userData);
    }
    catch( PartialResults e )
    { e.printStackTrace();
    }
    catch( AccessControl e )
    { e.printStackTrace();
    }
    finally
    { System.out.println("#"+rsName+": "+postings+" records found");
    }
    return true;
  }

  /** This method reads the next input line and returns
   * it split into tokens.
   */
  public StringTokenizer get_input()
  { StringTokenizer thisCmd = null;
    try
    { line = stdin.readLine();
    }
    catch(IOException e)
    { System.out.println("eof");
      line="q";
    }
    // A read error and end of input both become "q", so the command loop ends cleanly when a batch
    // file runs out.
    if( line==null )
      line="q";
    if( batch )
    { System.out.flush();
      // In batch mode, a non-zero -b value pauses that many milliseconds before each command.
      if( sleep_time!=0 )
        try
        { Thread.sleep(sleep_time);
        }
        catch(Exception e)
        {
            /* don't care */
        }
      System.out.println("****USER INPUT****\n" +line);
    }
    thisCmd = new StringTokenizer(line);

    return thisCmd;
  }

  public boolean help()
  { System.out.println("[help|?]                     this display\n" +
    "di [relative record number[-end number]]|[#<recordID>]  " +
    "display record\n" + "db DatabaseName              set the z39.50 DatabaseName\n" +
    "[f] query\nq                            quit\nrank                         " +
    "ranking algorithm or off\nlegal values are: ATC, ATN, EXTENDTTN, NNN," +
    " RESTRICTOR, TTN, and off\nsleep n\nb term                       " +
    "scans at term\nv                            toggle verbose mode");
    return true;
  }
  
  public boolean init(String args[])
  { for(int i=0; i<args.length; i++)
    { if( args[i].charAt(0)!='-' )
      { usage();
        return false;
      }
      // The option letter is lower-cased, so -D and -d work the same.
      switch( Character.toLowerCase(args[i].charAt(1)) )
      { case 'b':
          batch = true;
          try
          { sleep_time = Integer.parseInt(args[i].substring(2));
          }
          catch(NumberFormatException e)
          { // will catch Number format exception if no sleep number appears after option
            sleep_time = 0;
          }
          break;
        case 'd':
          // The value may be attached, as in "-dx.ini", or given as the next argument, which is
          // then consumed by advancing i.
          if( args[i].length()>2 )
            inifileName = args[i].substring(2);
          else
          { i++; inifileName = args[i];
          }
          try
          { inifile = new IniFile(inifileName);
            // its folder is the ini root (IniDb writes databases.ini there), as ZBase's IniFileRoot
            IniFile.setRootDir(new File(inifile.fileName).getParent());
          }
          catch( Exception e )
          { System.out.println("Cannot open databases ini file '" +
                               inifileName);
            return false;
          }
          break;
        case 'i':
          // input file for batch mode
          try
          { if( args[i].length()>2 )
              stdin = new BufferedReader(new InputStreamReader(new FileInputStream(args[i].substring(2))));
            else
              stdin = new BufferedReader(new InputStreamReader(new FileInputStream(args[++i])));
          }
          catch( FileNotFoundException e )
          { System.out.println("Cannot find input file");
            return false;
          }
          batch = true;
          break;
        // -l and -v both just set verboseOn.
        case 'l':
        case 'v':
          verboseOn = true;
          break;
        case 'o':
          // send output to file
          try
          { output_file = new DataOutputStream(new FileOutputStream(args[i].substring(2)));
          }
          catch(IOException n)
          { System.out.println(n.toString());
            return false;
          }
          break;
        case 's':
          // redirect STDOUT to named file
          try
          { PrintStream newOut;
            if( args[i].length()>2 )
              newOut = new PrintStream(new FileOutputStream(args[i].substring(2)));
            else
              newOut = new PrintStream(new FileOutputStream(args[++i]));
            
            // Both System.out and System.err go to the same file, so diagnostics and stack traces
            // land alongside normal output.
            System.setOut(newOut);
            System.setErr(newOut);
          }
          catch(IOException e)
          { System.out.println("Cannot create output file");
            return false;
          }
          break;
        case 't':
          // special flag set for regression testing
          fRegressionTest = true;
          break;
        default:
          usage();
          return false;
      }
    }
    
    // Without -d, databases.ini is opened by its plain name rather than by an explicit path.
    if( inifile==null )
    { try
      { inifile = new IniFile("databases.ini");
      }
      catch( Exception e )
      { System.out.println("Cannot open databases.ini file");
        usage();
        return false;
      }
    }
    return setup(inifile);
  }
  
  public boolean setup(IniFile inifile)
  { Db.dbs = new Hashtable();
    log = new UserLog();
    log.open("DbDemoUser", "DbDemoLog", null);
    Log.out = log;

    int i = 1;
    // Reads keys db1, db2, and so on under ZBaseDBs, stopping at the first missing key; an entry
    // whose ini fails to open is skipped silently.
    while(true)
    { String dbIniName = inifile.getValue("ZBaseDBs", "db"+i);
      if( dbIniName==null )
        break;
System.out.println(dbIniName);
      try
      { IniFile dbInifile = new IniFile(dbIniName);
        String dbName = dbInifile.getValue("database", "dbname");
System.out.println("dbName="+dbName);
        if( dbName!=null )
          dbs.put(dbName.toLowerCase(), dbInifile);
        // defaultDB stays null while entries lack a dbname, so the first entry that has one
        // becomes the default.
        if( defaultDB==null )
          defaultDB = dbName; // defaults to the first db that has a name
      }
      catch(Exception e)
      { }
      i = i+1;
    }
    // i is still 1 only when the key db1 is absent; then the given ini is itself treated as a
    // single database ini and must hold [database] dbname.
    if( i==1 ) // no ZBase databases
    { String dbName;
      defaultDB = dbName = inifile.getValue("database", "dbname");
      if( dbName!=null )
        dbs.put(dbName.toLowerCase(), inifile);
      else
      { System.out.println("You must provide either a ZBase databases.ini file or a specific database.ini file");
        usage();
        return false;
      }
    }

    return true;
  }

  // Setters for the input and output streams
  public void setIn(BufferedReader input)
  { stdin = input;
  }

  public void setOutputFile(DataOutputStream output)
  { output_file = output;
  }

  public void setOut(PrintStream ps)
  { System.setOut(ps);
    System.setErr(ps);
  }

  /**
   * Loads the FCL overcite format for display.
   * @param inputParms The input parameters.
   * @return true always.
   */
  boolean loadFCL(StringTokenizer inputParms)
  { FileInputStream in=null;

    if( !inputParms.hasMoreTokens() )
      return true;
      
    String fcl = inputParms.nextToken();
    
    try
    { in = new FileInputStream(fcl);
      format = new FCL(in);
    }
    catch( FileNotFoundException n )
    { System.out.println(n.toString());
    }
    catch( IOException n )
    { System.out.println(n.toString());
    }
    finally
    { try
      { if( in!=null ) in.close();
      }
      catch( IOException n )
      { }
    }
    return true;
  }

  /** Entry point: parses the options and runs the command loop.
   * @param args the command line options
   */
  public static void main (String args[])
  { DbDemo demo = new DbDemo();
    if( !demo.init(args) )
      System.exit(16);

    System.out.println("\nDb Demo V1.0\n\n" +
      "commands are B)rowse, D)isplay, DB), F)ind, S)leep, V)erbose and Q)uit\n" +
      "and the '?' command for syntax help.\n");

    demo.main_loop();
    try
    { demo.output_file.close();
    }
    catch(Exception e)
    {}
  }
  
  public void main_loop()
  { boolean keepGoing = true;

    // Regression runs print fixed text instead of the date, so that outputs from separate runs can
    // be compared.
    System.out.println("DbDemo run started on " + (fRegressionTest ? "a regression test" : (new Date()).toString()));

    if(batch)
      System.out.println("Sleep Time = " + sleep_time + " milliseconds");

    if(verboseOn)
      verbose();

    showDBs();
    // Opens the default database first, so commands work without a db command.
    if( defaultDB!=null )
      db(defaultDB);

    // The loop ends only when select_command returns false, on quit or at end of input; exceptions
    // are reported and the loop continues.
    while( keepGoing )
    { System.out.print("\nCommand: ");
      System.out.flush();
      try
      { keepGoing = select_command(get_input());
      }
      catch( Diagnostic1 n )
      { System.out.println("Diagnostic: "+n);
      }
      catch( Exception n )
      { n.printStackTrace();
      }
    }
    if( db!=null ) db.close();
  }

  /**
   * Sets and displays the ranking algorithm for subsequent finds.
   * @param inputParms the parameters to the command.
   * @return true always.
   */
  public boolean rank(StringTokenizer inputParms)
  { boolean wasRanking = ranking;
    String oldAlgorithm = rankingAlgorithm;
    // ranking is switched on before the argument check, so a bare "rank" turns ranking on with the
    // current algorithm and prints nothing.
    ranking = true;
    if( !inputParms.hasMoreTokens() )
      return true;
    rankingAlgorithm = inputParms.nextToken();
    if( rankingAlgorithm.equalsIgnoreCase("off") )
      ranking = false;
    else if( rankingAlgorithm.equalsIgnoreCase("ATC") )
      rankingAlgorithm = "1.2.840.10003.6.1000.17.4";
    else if( rankingAlgorithm.equalsIgnoreCase("ATN") )
      rankingAlgorithm = "1.2.840.10003.6.1000.17.6";
    else if( rankingAlgorithm.equalsIgnoreCase("EXTENDTTN") )
      rankingAlgorithm = "1.2.840.10003.6.1000.17.2";
    else if( rankingAlgorithm.equalsIgnoreCase("RESTRICTOR") )
      rankingAlgorithm = "1.2.840.10003.6.1000.17.3";
    else if( rankingAlgorithm.equalsIgnoreCase("NNN") )
      rankingAlgorithm = "1.2.840.10003.6.1000.17.5";
    else if( rankingAlgorithm.equalsIgnoreCase("TTN") )
      rankingAlgorithm = "1.2.840.10003.6.1000.17.1";
    else
    { System.out.println("legal values are: ATC, ATN, EXTENDTTN, NNN," +
          " RESTRICTOR, TTN, and off");
      // An unknown name restores both the previous on/off state and the previous algorithm.
      ranking = wasRanking;
      rankingAlgorithm = oldAlgorithm;
    }
    if( ranking )
      System.out.println("Ranking algorithm is " + rankingAlgorithm);
    else
      System.out.println("Ranking is turned off");
    return true;
  }

  /**
   * This method handles the scan ('b' for browse) command.
   * scan term
   * scan [-numTerms] term
   * scan [-numTerms [-position]] term
   * @param inputParms the parameters to the command.
   */
  public boolean scan(StringTokenizer inputParms)
      throws Diagnostic1, Exception
  { TermInfo[] terms;
    // These defaults apply only to a bare browse command, because whenever a term is given,
    // preferredPosition is recomputed below.
    int num = 15; // 15 might be a good default
    int preferredPosition = 8; // center it and keep the largest to the right
    int stepSize = 0;
    String resultsAttributes = null;
    String term = "";

    if( inputParms.hasMoreTokens() )
    { term = inputParms.nextToken();
      // A dash token is taken as an option only when another token follows, so "b -5" browses the
      // term "-5".
      if( term.charAt(0)=='-' && inputParms.hasMoreTokens() )
      { num = Integer.parseInt(term.substring(1));
        term = inputParms.nextToken();
      }
      // For example, "b -10 -3 cat" gives 10 terms at position 3, "b -10 cat" gives position 10/2
      // = 5, and "b cat" gives 15/2 = 7.
      if( term.charAt(0)=='-' && inputParms.hasMoreTokens() )
      { preferredPosition = Integer.parseInt(term.substring(1));
        term = inputParms.nextToken();
      }
      else
        preferredPosition = num/2;
      
      // A third dash token sets the step size passed to browse.
      if( term.charAt(0)=='-' && inputParms.hasMoreTokens() )
      { stepSize = Integer.parseInt(term.substring(1));
        term = inputParms.nextToken();
      }
      // A token starting with '/' is taken into resultsAttributes before the term is read.
      if( term.charAt(0)=='/' && inputParms.hasMoreTokens() )
      { resultsAttributes = term;
        term = inputParms.nextToken();
      }
      // Switching the delimiter to NUL returns the rest of the line as one token, so multiword
      // terms survive.
      if( inputParms.hasMoreTokens() )
        term += (" " + inputParms.nextToken("\000"));
    }

    try
    { terms = db.browse(term, preferredPosition, num, null, null, stepSize, userData);
      if( terms!=null )
      { System.out.println(""+terms.length+" terms returned:");
        for(int i=0; i<terms.length; i++)
          System.out.println(""+terms[i].getText()+" ("+terms[i].termCount()+")");
        return true;
      }
      System.out.println("no terms returned");
    }
    catch( PartialResults e )
    { e.printStackTrace();
    }
    catch( AccessControl e )
    { e.printStackTrace();
    }
    return true;
  }
  
  public boolean select_command(StringTokenizer inputParms)
  throws Diagnostic1, Exception
  { long startTime = System.currentTimeMillis();
    // An empty line does nothing
    if( !inputParms.hasMoreTokens() )
      return true;

    try
    { String cmd = inputParms.nextToken();
      // Commands match any case-insensitive prefix of the keyword, and the first match in this
      // order wins, so "d" runs db, "di" runs display, "f" runs fcl and "fi" runs find; input
      // longer than the keyword never matches.
      if( cmd.regionMatches(true, 0, "browse", 0, cmd.length()) )
      { return scan(inputParms);
      }
      else if( cmd.regionMatches(true, 0, "db", 0, cmd.length()) )
      { return db(inputParms);
      }
      else if( cmd.regionMatches(true, 0, "display", 0, cmd.length()) )
      { return display(inputParms);
      }
      else if( cmd.regionMatches(true, 0, "estimatedSearch", 0, cmd.length()) )
      { return estimatedSearch(inputParms);
      }
      else if( cmd.regionMatches(true, 0, "fcl", 0, cmd.length()) )
      { return loadFCL(inputParms);
      }
      else if( cmd.regionMatches(true, 0, "find", 0, cmd.length()) )
      { if( inputParms.hasMoreTokens() )
          return find(line.substring(line.indexOf(' ')+1));
        return find(null);
      }
      else if( cmd.regionMatches(true, 0, "help", 0, cmd.length()) )
      { return help();
      }
      else if( cmd.regionMatches(true, 0, "quit", 0, cmd.length()) )
      { return false;
      }
      else if( cmd.regionMatches(true, 0, "rank", 0, cmd.length()) )
      { return rank(inputParms);
      }
      else if( cmd.regionMatches(true, 0, "sleep", 0, cmd.length()) )
      { return sleep(inputParms);
      }
      else if( cmd.regionMatches(true, 0, "verbose", 0, cmd.length()) )
      { return verbose();
      }
      else if( cmd.regionMatches(true, 0, "?", 0, cmd.length()) )
      { return help();
      }
      else
        return find(line);
    }
    finally
    { rspTime = System.currentTimeMillis() - startTime;
      // Regression runs suppress the timing lines, which vary from run to run.
      if( !fRegressionTest )
      { if( batch )
          System.out.println(new Date() + " rspTime is " + rspTime + " msecs");
        else
          System.out.println("rspTime is " + rspTime + " msecs");
      }
    }
  }

  public void showDBs()
  { System.out.println("You may access the following databases:");
    // Hashtable gives no fixed order, so the listed names may appear in any order.
    Enumeration e = dbs.keys();
    while( e.hasMoreElements() )
      System.out.print((String)e.nextElement() + " ");
    System.out.println();
  }

  public boolean sleep(StringTokenizer inputParms)
  { long time = 0;
    if( inputParms.hasMoreTokens() )
    { try
      { time = Long.parseLong(inputParms.nextToken());
      }
      catch( Exception e )
      { time = 0;
      }
    }
    // Subtracts the last command's time, so "sleep 1000" after a 300 ms command waits 700 ms; an
    // unparsable number means no wait.
    if( time>0 ) time -= rspTime;
    if( time>0 )
    { try
      { Thread.sleep(time);
      }
      catch( Exception e )
      { }
    }
    return true;
  }
  
  public void usage()
  { System.out.println("usage: java ORG.fenrotra.db.DbDemo [-d<database.ini> [-b[<sleep_time>]\n\t[-l] [-t] [-v] [-o<ber output filename>] [-i<filename>] \n\t[-s<override stdout filename>]\n\twhere\n" +
      "\t\t-d Specifies the file that contains the list of databases or\n\t\t\tcontains the configuration information for a particular\n\t\t\tdatabase.  Defaults to databases.ini as used by ZBase.\n" +
      "\t\t-b signals that DbDemo is running as a background process\n" +
      "\t\t-l signals that logging should be turned on\n" +
      "\t\t-o writes records to outputfile\n" +
      "\t\t-t signals that a regression test is being run\n" +
      "\t\t-v signals that verbose logging is desired\n" +
      "\t\t-i overrides stdin\n" +
      "\t\t-s overrides stdout & stderr");
  }

  /**
   * Only returns true, so the v command keeps the loop running.
   */
  public boolean verbose()
  { return true;
  }
  
  /**
   * Turns estimated search results on with the given min:, max: and
   * percent: values, or off when no parameters are given.
   */
  private boolean estimatedSearch(StringTokenizer inputParms)
  { int min=0, max=0, percent=0;

    System.out.println("Setting estimatedSearch parms");
    if( inputParms.hasMoreTokens() )
    { while( inputParms.hasMoreTokens() )
      { String t = inputParms.nextToken();
        // Tokens without a colon are skipped; an unparsable number throws NumberFormatException to
        // the caller.
        int i = t.indexOf(':');
        if( i==-1 )
          continue;
        // The key is matched as a case-insensitive prefix up to the colon, so "m:5" sets min,
        // "ma:9" sets max and "p:20" sets percent.
        if( t.regionMatches(true, 0, "min", 0, i) )
          min = Integer.parseInt(t.substring((i+1)));
        else if( t.regionMatches(true, 0, "max", 0, i) )
          max = Integer.parseInt(t.substring((i+1)));
        else if( t.regionMatches(true, 0, "percent", 0, i) )
          percent = Integer.parseInt(t.substring((i+1)));
      }
      // Estimated search turns on whenever any token was given, even if none were recognized, in
      // which case all three values are 0.
      oclc7 = new oclcUserInformation7(min, max, percent);
      System.out.println("estimated search results is turned ON");
      System.out.println(" min="+min+"; max="+max+"; percent="+percent);
    }
    else
    { oclc7 = null;
      System.out.println("estimated search results is turned OFF");
    }
    return true;
  }
}
