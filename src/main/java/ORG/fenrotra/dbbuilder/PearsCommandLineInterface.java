/*
 * A console menu program for managing registered databases. It reads trimmed lines from standard
 * input, matches them against localized response strings from a StringResolver, and dispatches to
 * submenus for registration, BER records, creation, backup and advanced tasks. On entry, each
 * submenu replaces the shared pmc with its own command subtype and carries the working database
 * across. The actions under a submenu cast pmc back to that subtype, so they depend on being
 * reached through it. Long operations start a progress thread (this class's run) and stop it by
 * clearing the volatile running flag. Construction creates a per-run scratch directory, sets it as
 * java.io.tmpdir, and registers a shutdown hook that logs the session length and deletes that
 * directory.
 */
package ORG.fenrotra.dbbuilder;

import ORG.fenrotra.RecordHandler.RecordHandler;
import ORG.fenrotra.RecordHandler.UnrecognizedRecordHandlerException;
import ORG.fenrotra.util.IniFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * An object of this class represents a comand-line interface for the user to
 * work with PEARS databases. It handles all output to the screen and gathers
 * input from input streams.
 */
public final class PearsCommandLineInterface implements Runnable {

  /**
   * Bundle name handed to every command object before initMessageBundle. Changing it through
   * setMessageBundleName affects only command objects built afterwards, that is, on the next
   * submenu entry.
   */
  private String messageBundleName;
  private String logFile;
  private Locale locale;
  /**
   * Sole reader of standard input; every prompt goes through readResponse, which reads one line
   * from it.
   */
  private BufferedReader in;
  /**
   * The active command object. It starts as a plain PearsMenuCommand, and each submenu replaces it
   * with its own subtype, copying the working database across so the selection survives the
   * switch. Action methods cast it to the subtype of the submenu that called them.
   */
  private PearsMenuCommand pmc;
  /**
   * Last line typed, trimmed. Every readResponse overwrites it, so a branch must finish comparing
   * or copying it before prompting again; several methods also lowercase it in place.
   */
  private String response;
  /**
   * Holds the start time in milliseconds until exitSsdot replaces it with the elapsed time.
   */
  private long sessionLength;
  /**
   * Volatile so the progress thread sees the false written by the menu thread after a long
   * operation; that thread checks it once per second.
   */
  private volatile boolean running = false;
  /**
   * Identifies the one progress thread allowed to keep drawing. Starting a new bar replaces it,
   * which makes any older thread leave its loop even though running is true again.
   */
  private volatile Thread progressThread;

  /**
   * Shared by the static main and the progress thread.
   */
  private static final PrintStream out = System.out;
  /**
   * Supplies localized text for every key used here and formats dates and numbers for screen and
   * log output.
   */
  private StringResolver resolver;

  /**
   * @exception IOException Thrown if an I/O problem occurs while getting new
   * menu command or writing response to the screen.
   */
  public PearsCommandLineInterface() throws IOException {
    // Uses the DbBuilderMessages bundle. The delegated constructor already performs all setup,
    // including the scratch directory and shutdown hook; the locale is then chosen again from the
    // same system properties.
    this("DbBuilderMessages");
    Locale locale = new Locale(System.getProperty("user.language", "en"), System.getProperty("user.region", ""));
    setLocale(locale);
    Locale.setDefault(locale);
  }

  /**
   * @param messageBundleName Message bundle for messages to be displayed by
   * the command line interface.
   * @exception IOException Thrown if an I/O problem occurs while getting new
   * menu command or writing response to the screen.
   */
  public PearsCommandLineInterface(String messageBundleName) throws IOException {
    this.messageBundleName = messageBundleName;
    // The locale comes from the user.language and user.region properties, falling back to English
    // with no region. It also becomes the JVM default, so later locale-sensitive formatting
    // matches it.
    Locale locale = new Locale(System.getProperty("user.language", "en"), System.getProperty("user.region", ""));
    setLocale(locale);
    Locale.setDefault(locale);
    // logEvent(String) appends to this path, while logEvent(Exception, String) reads
    // SSDOT.LOG_FILE directly.
    logFile = SSDOT.LOG_FILE;
    in = new BufferedReader(new InputStreamReader(System.in));
    // The bundle name must be set before initMessageBundle so that the named bundle, not a default
    // one, is loaded for this locale.
    pmc = new PearsMenuCommand(getLocale());
    pmc.setMessageBundleName(this.messageBundleName);
    pmc.initMessageBundle(locale);
    // Start of the session; exitSsdot subtracts this from the time at exit to log the session
    // length.
    sessionLength = System.currentTimeMillis();
    resolver = StringResolver.getResolver();

    // Create a scratch directory under webz.root for this application instance
    File file = new File(resolver.resolve("webz.root"));
    file = new File(file, "tmp");
    file = new File(file, "ssdot");
    file = new File(file, Long.toString(System.currentTimeMillis()));
    // The result of mkdirs is not checked. If creation fails, canWrite and canRead below return
    // false for the missing directory and construction stops.
    file.mkdirs();
    // deleteOnExit removes only an empty directory; its contents are removed by deleteTmpDir,
    // which the shutdown hook reaches through exitSsdot.
    file.deleteOnExit();
    if (file.canWrite() && file.canRead()) {
      // Later reads of java.io.tmpdir, including the one in exitSsdot, see this per-run directory.
      System.setProperty("java.io.tmpdir", file.getCanonicalPath());
    } else {
      // An unchecked exception escapes the constructor; main catches it as a Throwable, prints it
      // and exits with status 1.
      throw new RuntimeException("***FATAL ERROR***\n"
              + resolver.resolve("exception.cannotwrite") + " " + file.getCanonicalPath());
    }

    // Adds shutdown hook to catch on exits and clean up.
    Thread thread = new Thread(new Runnable() {
      public void run() {
        try {
          exitSsdot();
        } catch (IOException io) {
          System.out.println("** ERROR During Shutdown **");
          io.printStackTrace();
        }
      }
    });
    // The hook runs on every normal JVM exit, including each System.exit call in the menus, so no
    // exit point needs its own logging or cleanup. The hook cannot throw, so an IOException there
    // is only printed.
    Runtime rt = Runtime.getRuntime();
    rt.addShutdownHook(thread);
  }

  /**
   * Sets the message bundle name to <code>name</code>
   */
  public void setMessageBundleName(String name) {
    messageBundleName = name;
  }

  /**
   * Sets the current locale of the interface.
   */
  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  /**
   * Returns the current locale of the interface.
   */
  public Locale getLocale() {
    return locale;
  }

  /**
   * Returns the message bundle name of the interface.
   */
  public String getMessageBundleName() {
    return messageBundleName;
  }

  /**
   * This is the main method starting the communication
   * between the user,<code>PearsMenuCommand</code>,
   * and the PEARS API. The user's input is retrieved from a BufferedReader
   * which reads from standard input. Each menu option has a separate method
   * for implementation.
   * @param args If a name is given, the Command Line Interface will look for
   * that message bundle, otherwise the default bundle is used.
   */
  public static void main(String[] args) {
    // A first argument names the message bundle, and any further arguments are ignored. Any
    // Throwable escaping construction or the menu loop ends the program with status 1 after its
    // stack trace is printed to standard output.
    if (args.length > 0) {
      try {
        new PearsCommandLineInterface(args[0]).doInterface();
      } catch (Throwable io) {
        out.println("**Fatal Error**");
        io.printStackTrace(out);
        System.exit(1);
      }
    } else
      try {
        new PearsCommandLineInterface().doInterface();
      } catch (Throwable io) {
        out.println("**Fatal Error**");
        io.printStackTrace(out);
        System.exit(1);
      }
  }

  /**
   * Entry point to start the main menu/sub-menu system of the program
   */
  public void doInterface() {

    // logEvent swallows its own write errors, so this catch only sees failures raised while
    // building the start message. In that case the method returns and no menu is shown.
    try {
      logEvent(resolver.resolve("initial.log", new Object[]{System.getProperty("user.name")}));
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }

    // Main menu
    for (;;) {
      // The top-level loop never returns normally; the program ends through System.exit, which
      // runs the shutdown hook. Each pass clears the screen and redraws the menu.
      clear();
      try {
        printMenu("menu.toplevel");
        readResponse();
        // The exit response and the five submenu responses must match exactly. List, set and unset
        // ignore case, as compareResponse does inside the submenus.
        if (response.equals(resolver.resolve("menu.exit.response"))) {
          System.exit(0);
        } else if (response.equals(resolver.resolve("menu.reg.response"))) {
          doRegistration();
        } else if (response.equals(resolver.resolve("menu.ber.response"))) {
          doBerRecords();
        } else if (response.equals(resolver.resolve("menu.creation.response"))) {
          doCreation();
        } else if (response.equals(resolver.resolve("menu.backup.response"))) {
          doBackup();
        } else if (response.equals(resolver.resolve("menu.advanced.response"))) {
          doAdvanced();
        } else if (response.equalsIgnoreCase(resolver.resolve("menu.list.response"))) {
          listAllDatabases();
        } else if (response.equalsIgnoreCase(resolver.resolve("menu.set.response"))) {
          setWorkingDatabase();
        } else if (response.equalsIgnoreCase(resolver.resolve("menu.unset.response"))) {
          unsetWorkingDatabase();
        } else if (response.equals("")) {
          // An empty line just redraws the menu without the continue pause.
          continue;
        } else {
          System.out.println(resolver.resolve("menu.invalidSelection"));
          menuContinue();
        }

      } catch (Exception e) {
        // Any Exception from a submenu, including ClassNotFoundException wrapped as IOException,
        // is logged and printed, and the loop restarts at the top menu. At end of input,
        // readResponse throws NullPointerException. The one then raised by menuContinue here is
        // not an IOException, so it leaves doInterface and main exits with status 1.
        logEvent(e,"exception.unknown");
        e.printStackTrace();
        try {
          menuContinue();
        } catch (IOException e1) {
          ;
        }
      }
    }
  }

  /**
   * Running method for the progress bar thread
   */
  public void run() {

    // Progress bar body, run on its own thread by printProgressBar. It prints one dot per second
    // and, every tenth tick, returns to the line start and prints the elapsed time: 75 seconds
    // after start, time is 75, min is 1 and sec is 15. It notices a cleared running flag only
    // after its current one-second sleep, so one more dot can follow the caller's next output.
    long ltime;
    long time;
    long start = System.currentTimeMillis();
    int min;
    int sec;
    int count = 0;
    // Each dot is preceded by a space.
    String dot = ' ' + resolver.resolve("status.dot");
    out.println("\n\n");
    out.print(resolver.resolve("status.bar.initial"));

    // Both conditions are needed. The running flag stops the current bar, and the identity check
    // retires an older thread that is still sleeping when a newer bar has set running back to
    // true.
    while (running && Thread.currentThread() == progressThread) {
      count++;
      // count reaches 10 roughly every ten seconds and is then reset, so the time line appears
      // about every ten dots.
      if (count == 10) {

        ltime = System.currentTimeMillis() - start;
        time = ltime / 1000;
        // The cast applies to time before the division, so min and sec are computed in int
        // arithmetic from the whole elapsed seconds.
        min = (int) time / 60;
        sec = (int) time % 60;
        count = 0;
        // The carriage return moves back to the start of the line, so the time text is written
        // over the dots shown since the last update.
        out.print("\r" + resolver.resolve("status.bar", new Object[]{new Integer(min), new Integer(sec)}) + " ");
      }
      out.print(dot);
      try {
        // An interrupt only shortens the wait; the loop condition alone decides whether drawing
        // continues.
        Thread.currentThread().sleep(1000);
      } catch (InterruptedException e) {
        ;
      }
    }
  }

  /**
   * Starts the progress bar thread
   */
  private void printProgressBar() {
    // running is set and progressThread assigned before start, so the new thread passes its loop
    // check on the first pass. Callers must set running to false once their operation ends.
    running = true;
    Thread thread = new Thread(this);
    progressThread = thread;
    thread.start();
  }

  /**
   * A 150 ms pause, used in failure paths after running is cleared and before the error text is
   * printed.
   */
  private void sleep() {
    try {
      Thread.currentThread().sleep(150);
    } catch (InterruptedException e) {
      ;
    }
  }

  /**
   * Prints out all databases in the registry
   */
  private void listAllDatabases() throws IOException {
    // Each call builds a fresh Registration to read the registry. Its ClassNotFoundException is
    // rethrown as IOException, so callers only deal with I/O failures.
    System.out.println("\n\n\n");
    try {
      new Registration(getLocale()).listAllDbs(System.out);
    } catch (ClassNotFoundException cnfe) {
      throw new IOException(cnfe.toString());
    }

    menuContinue();
    System.out.println("\n\n\n");
  }

  /**
   * Loops until a registered name is found or an empty line is entered; an unknown name shows its
   * message and asks again. The chosen database is stored on the current pmc, and every submenu
   * copies it into its new command object, so the selection persists across menus.
   */
  private void setWorkingDatabase() throws IOException {
    RegisteredDatabase rd = null;
    while (rd == null) {
      printPrompt("menu.getDatabase");
      readResponse();
      if (response.equals("")) {
        return;
      }
      try {
        rd = new Registration(getLocale()).getDatabaseByName(response);
        pmc.setCurrentDatabase(rd);
      } catch (NonExistentDatabaseException nede) {
        System.out.println(nede.getMessage());
        menuContinue();
      } catch (ClassNotFoundException cnfe) {
        // A ClassNotFoundException ends the selection and leaves the working database unchanged.
        cnfe.printStackTrace();
        menuContinue();
        return;
      }
    }
  }

  /**
   * Clears the screen
   */
  private void clear() {
    NativeClear.clear();
  }

  /**
   * Called by the shutdown hook. sessionLength becomes elapsed milliseconds and is logged in
   * seconds as a double, so 90500 ms is logged as 90.5. The finally block deletes the scratch
   * directory even when logging throws.
   */
  private void exitSsdot() throws IOException {
    try {
      sessionLength = System.currentTimeMillis() - sessionLength;
      logEvent(resolver.resolve("final.log", new Object[]{System.getProperty("user.name"),resolver.resolve(sessionLength/1000.0)}));
    } finally {
      // Deletes application tmp directory and its contents
      deleteTmpDir(System.getProperty("java.io.tmpdir"));
    }
  }

  /**
   * Deletes a path recursively. Files in a directory are deleted, subdirectories go through a
   * recursive call, and the directory itself is deleted last. Each failed deletion is written to
   * the log under file.warning instead of throwing.
   */
  private void deleteTmpDir(String dir) {
    // Try and delete the directory's contents, recursing into subdirectories
    File f = new File(dir);
    if (f.isDirectory()) {
      String[] list = f.list();
      for (int i = 0; i < list.length; i++) {
        File temp = new File(f, list[i]);
        if (temp.isDirectory()) {
          deleteTmpDir(temp.getAbsolutePath());
        } else if (!temp.delete()) {
          logEvent(resolver.resolve("file.warning", new Object[]{temp.getAbsolutePath()}));
        }
      }
    } else {
      if (!f.delete()) {
        logEvent(resolver.resolve("file.warning", new Object[]{f.getAbsolutePath()}));
      }
    }
    // delete empty directory
    if (!f.delete()) {
      logEvent(resolver.resolve("file.warning", new Object[]{f.getAbsolutePath()}));
    }

  }

  /**
   * Pauses until the user presses Enter; whatever was typed overwrites response and is otherwise
   * ignored.
   */
  private void menuContinue() throws IOException {

    System.out.println();
    System.out.print(resolver.resolve("menu.continue"));
    readResponse();
    System.out.println();
  }

  /**
   * Does nothing when no working database is set. Otherwise it names the database being dropped,
   * clears it on pmc and pauses.
   */
  private void unsetWorkingDatabase() throws IOException {

    if (pmc.getCurrentDatabase() == null) {
      return;
    }
    System.out.println(resolver.resolve("menu.unsetDatabase", new Object[]{pmc.getCurrentDatabase().getDbbuilderName()}) + "\n\n");
    pmc.setCurrentDatabase(null);

    menuContinue();
  }

  /**
   * Every menu template takes one argument: the working database name, or the menu.notset text
   * when there is none. Two spaces follow so typing starts apart from the text.
   */
  private void printMenu(String bundleKey) {
    Object[] args = null;
    if (pmc.getCurrentDatabase() == null) {
      args = new Object[]{resolver.resolve("menu.notset")};
    } else {
      args = new Object[]{pmc.getCurrentDatabase().getDbbuilderName()};
    }
    System.out.print(resolver.resolve(bundleKey, args) + "  ");
  }

  private void printPrompt(String bundleKey) {
    System.out.print(resolver.resolve(bundleKey) + "  ");
  }

  /**
   * Trims surrounding spaces, so a line of blanks counts as empty and returns from most prompts.
   * At end of input readLine returns null, and this throws NullPointerException.
   */
  private void readResponse() throws IOException {
    response = in.readLine().trim();
  }

  /**
   * Opens the log in append mode and writes one block: a star rule, the formatted date, the event
   * text and a dash rule. It then closes the file, so nothing stays open between events; a write
   * failure is passed to the exception variant.
   */
  private void logEvent(String event) {
    try {
      File file = new File(logFile);
      PrintWriter out = new PrintWriter(new FileOutputStream(file.getAbsolutePath(), true));
      String lsep = System.getProperty("line.separator");
      out.print("******************************************");
      out.print(lsep);
      out.print(resolver.resolve(new Date()));
      out.print(lsep);
      out.print(event);
      out.print(lsep);
      out.print("------------------------------------------");
      out.print(lsep + lsep);
      out.flush();
      out.close();
    } catch (Exception e) {
      // The fallback catches its own errors, so logging failures never reach the menu code as
      // Exceptions.
      logEvent(e,"exception.unknown");
    }
  }

  /**
   * Writes a block with the date and the localized text for key on one line, followed by the
   * exception message and its full stack trace. Any failure while writing is dropped.
   */
  private void logEvent(Exception e,String key) {

    try {
      File file = new File(SSDOT.LOG_FILE);
      PrintWriter out = new PrintWriter(new FileOutputStream(file.getAbsolutePath(), true));
      String lsep = System.getProperty("line.separator");
      out.print("******************************************");
      out.print(lsep);
      out.print(resolver.resolve(new Date()) + " ");
      out.print(resolver.resolve(key));
      out.print(lsep);
      out.print(e.getLocalizedMessage());
      out.print(lsep);
      e.printStackTrace(out);
      out.print(lsep);
      out.print("------------------------------------------");
      out.print(lsep + lsep);
      out.flush();
      out.close();
    } catch (Exception e1) {
        ;
    }
  }

  /**
   * Case-insensitive match of the current response against the localized value for bundleKey; with
   * a resource value of L, both l and L match.
   */
  private boolean compareResponse(String bundleKey) {

    if (response.equalsIgnoreCase(resolver.resolve(bundleKey))) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Pages a text file to the screen, pausing after every screenFull lines. screenFull comes from
   * the screenFull resource and falls back to 10 when that is not a number; the quit response at a
   * pause ends the listing early.
   */
  private void moreFile(File file) throws IOException, FileNotFoundException {

    BufferedReader br = null;

    try {
      if (!file.exists()) {
        // The existence check comes before the reader is opened, so br is still null in the
        // finally block. The exception thrown by close is swallowed there, and this
        // FileNotFoundException reaches the caller.
        throw new FileNotFoundException(resolver.resolve("exception.fileNotFound") + " " + file.getAbsolutePath());
      }
      br = new BufferedReader(new FileReader(file));
      int screenFull = 10;
      try {
        screenFull = Integer.parseInt(resolver.resolve("screenFull"));
      } catch (NumberFormatException nfe) {
    	logEvent(nfe,"exception.numberFormat");
        screenFull = 10;
      }
      String line;
      int count = 0;
      while ((line = br.readLine()) != null) {
        System.out.println(line);
        count++;
        if (count % screenFull == 0 && count > 1) {
          System.out.println();
          printPrompt("menu.quitOrContinue");
          readResponse();
          System.out.println();
          if (compareResponse("menu.quit.response")) {
            break;
          }
        }
      }
    } finally {
      try {
        br.close();
        br = null;
      } catch (Exception e) {
        ;
      }
    }
  }

  //////////////////////////////REGISTRATION//////////////////////////////

  private void doRegistration() throws IOException {

    // Replaces pmc with a Registration that carries the working database; the registration actions
    // below cast pmc to Registration and depend on this. The loop returns to the caller on an
    // empty line.
    RegisteredDatabase rd = pmc.getCurrentDatabase();
    try {
      pmc = new Registration(getLocale());
      pmc.setMessageBundleName(messageBundleName);
      pmc.initMessageBundle(locale);
      pmc.setCurrentDatabase(rd);
    } catch (ClassNotFoundException cnfe) {
      throw new IOException(cnfe.toString());
    }
    for (;;) {
      clear();
      printMenu("reg.menu");
      readResponse();
      if (compareResponse("menu.list.response")) {
        listAllDatabases();
      } else if (compareResponse("menu.set.response")) {
        setWorkingDatabase();
      } else if (compareResponse("menu.unset.response")) {
        unsetWorkingDatabase();
      } else if (response.equals("")) {
        return;
      } else if (compareResponse("reg.add.response")) {
        doRegistrationAdd();
      } else if (compareResponse("reg.remove.response")) {
        doRegistrationRemove();
      } else if (compareResponse("reg.edit.response")) {
        // Passes the working database, which may be null; doRegistrationEdit then asks for a name.
        doRegistrationEdit(pmc.getCurrentDatabase());
      } else if (compareResponse("reg.print.response")) {
        doRegistrationPrint();
      } else if (compareResponse("reg.exit.response")) {
        // Exits the whole program; the shutdown hook logs and cleans up.
        System.exit(0);
      } else {
        System.out.println(resolver.resolve("menu.invalidSelection"));
        menuContinue();
      }
    }
  }

  /**
   * Builds a registry entry from a name and a description file, repeating until the entry is
   * unique. An empty answer to either prompt abandons the addition without registering anything.
   */
  private void doRegistrationAdd() throws IOException {
    System.out.println("\n\n");
    RegisteredDatabase rd = null;
    IniFile iniFile = null;
    while (rd == null) {
      rd = new RegisteredDatabase();
      printPrompt("reg.add.menu1");
      readResponse();
      if (response.equals("")) {
        return;
      }
      //every Database name will be stored in the registry in lowercase
      rd.setDbbuilderName(response.toLowerCase());
      printPrompt("reg.add.menu2");
      readResponse();
      if (response.equals("")) {
        return;
      }
      // The description path is canonicalized, and the default database file is the name plus .pdb
      // in the same directory. For description /data/books/db.ini and name books, that gives
      // /data/books/books.pdb.
      rd.setDescFile(new File(response).getCanonicalPath());
      File temp = new File(rd.getDescFile());
      temp = temp.getParentFile();
      temp = new File(temp, rd.getDbbuilderName() + ".pdb");
      try {
        try {
          iniFile = new IniFile(rd.getDescFile());
          // The DB section's filename entry overrides the default file when present.
          rd.setDatabaseFile(new File(iniFile.getStringValue("DB", "filename", temp.getAbsolutePath())).getAbsolutePath());
          // A partitioned database with no partitions is routed into the FileNotFoundException
          // branch below, which keeps the default file.
          if (rd.isPartitioned() && rd.getPartitionDescriptions().length == 0) {
            throw new FileNotFoundException("No Partitions Configured!!");
          }
        } catch (FileNotFoundException fnfe) {
          // A missing or unusable description file does not stop registration; after the warning,
          // the entry uses the default database file.
          logEvent(fnfe,"exception.fileNotFound");
          rd.setDatabaseFile(temp.getAbsolutePath());
          System.out.println(resolver.resolve("exception.fileNotFound") + " " + rd.getDescFile());
          menuContinue();
        }
        // A duplicate sets rd to null, which sends the loop back to the name prompt.
        try {
          ((Registration) pmc).isUniqueDb(rd);
        } catch (NonUniqueDatabaseException nude) {
          System.out.println(nude.getMessage());
          menuContinue();
          rd = null;
        }
      } catch (Exception e) {
    	// Any other failure, such as an unreadable ini file, also restarts the prompts.
    	logEvent(e,"exception.iniFile");
        System.out.println(e.getMessage());
        menuContinue();
        rd = null;
      }
    }

    // Backup and log directories default to backups and logs beside the description file. The
    // zbase path joins webz.root, ini and dbs, then the text local directly followed by the name,
    // so a database books maps to webz.root/ini/dbs/localbooks.ini.
    File file = new File(rd.getDescFile());
    file = file.getParentFile();
    rd.setBackupDirectory(new File(file, "backups").getCanonicalPath());
    rd.setLogDirectory(new File(file, "logs").getCanonicalPath());
    rd.setZbaseFile(new File(resolver.resolve("webz.root") + File.separator + "ini" +
            File.separator + "dbs" + File.separator + "local" +
            rd.getDbbuilderName() + ".ini").getCanonicalPath());

    System.out.println(rd.toString());
    // An IOException from addDbs is reported and the flow continues to the edit prompt. A
    // NonUniqueDatabaseException here is rethrown as IOException to the menu loop.
    try {
      ((Registration) pmc).addDbs(rd);
    } catch (IOException io) {
      logEvent(io,"exception.unknown");
      System.out.println(io.toString());
      menuContinue();
    } catch (NonUniqueDatabaseException nude) {
      throw new IOException(nude.toString());
    }
    printPrompt("reg.add.editsComplete");
    readResponse();
    // The answer is lowercased and only needs to start with the completion response. Any other
    // answer, including an empty line, opens the editor on the new entry.
    response = response.toLowerCase();
    if (!response.startsWith(resolver.resolve("reg.add.completeResponse"))) {
      doRegistrationEdit(rd);
    }

    // commit runs after the optional edit, so the committed values include any edits.
    rd.commit();
  }

  /**
   * Removes a registry entry, using the working database when one is set and otherwise asking for
   * a name; an empty name returns.
   */
  private void doRegistrationRemove() throws IOException {

    System.out.println("\n\n");
    RegisteredDatabase rd = null;
    boolean wasset = false;
    if (rd != null) {
      wasset = true;
    }

    while (rd == null) {
      if (pmc.getCurrentDatabase() != null) {
        rd = pmc.getCurrentDatabase();
        wasset = true;
      }
      if (rd == null) {
        printPrompt("reg.remove.menu");
        readResponse();
        if (response.equals("")) {
          return;
        }
        try {
          rd = ((Registration) pmc).getDatabaseByName(response);
        } catch (NonExistentDatabaseException nede) {
          System.out.println(nede.getMessage());
          continue;
        }
      }
      // A declined confirmation clears the working database and falls back to asking for a name.
      // An accepted one removes the entry and, if it was the working database, clears that too.
      if (rd != null) {
        System.out.println(rd);
        System.out.print(resolver.resolve("reg.remove.confirm", new Object[]{rd.getDbbuilderName()}) + "  ");
        readResponse();
        response = response.toLowerCase();
        if (!response.startsWith(resolver.resolve("reg.remove.yes"))) {
          unsetWorkingDatabase();
          rd = null;
          continue;
        }
        else {
          try {
            ((Registration) pmc).removeDbs(rd);
            if (wasset) {
              unsetWorkingDatabase();
            }
          } catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
            continue;
          }
          break;
        }
      }
    }
    // The pause is skipped when the working database was used, because unsetWorkingDatabase has
    // already paused.
    if (!wasset) {
      menuContinue();
    }
  }

  /**
   * Edits an entry in place and installs a fresh Registration. It removes the entry from the
   * registry so uniqueness checks do not match the entry against itself. It also keeps a copy of
   * six fields, so a clashing rename or file change can be reverted and a cancel can re-register
   * the original.
   */
  private void doRegistrationEdit(RegisteredDatabase rd) throws IOException {

    System.out.println("\n\n");
    RegisteredDatabase myRd = pmc.getCurrentDatabase();
    try {
      pmc = new Registration(getLocale());
      pmc.setMessageBundleName(messageBundleName);
      pmc.initMessageBundle();
      pmc.setCurrentDatabase(myRd);
    } catch (Exception e) {
      throw new IOException(e.getMessage());
    }
    while (rd == null) {
      printPrompt("reg.edit.menu1");
      readResponse();
      if (response.equals("")) {
        return;
      }
      try {
        rd = ((Registration) pmc).getDatabaseByName(response);
      } catch (NonExistentDatabaseException nede) {
        System.out.println(nede.getMessage());
      }
    }
    // Errors from this removal are ignored, and editing proceeds.
    try {
      ((Registration) pmc).removeDbs(rd);
    } catch (Exception e) {
      ;
    }

    // origDb copies only these six fields; anything else on rd is not part of the snapshot.
    RegisteredDatabase origDb = new RegisteredDatabase();
    origDb.setDbbuilderName(rd.getDbbuilderName());
    origDb.setDatabaseFile(rd.getDatabaseFile());
    origDb.setDescFile(rd.getDescFile());
    origDb.setBackupDirectory(rd.getBackupDirectory());
    origDb.setLogDirectory(rd.getLogDirectory());
    origDb.setZbaseFile(rd.getZbaseFile());

    boolean doneEditing = false;

    while (!doneEditing) {
      clear();
      System.out.println("################################################################\n");
      System.out.println(rd);
      System.out.println("################################################################");
      printMenu("reg.edit.menu2");
      readResponse();
      response = response.toLowerCase();
      if (compareResponse("reg.edit.dbbuilderName")) {
        printPrompt("reg.add.menu1");
        readResponse();
        if (!response.equals("")) {
          // The new name is stored as typed; a clash with another registered database restores the
          // previous name.
          rd.setDbbuilderName(response);
          try {
            ((Registration) pmc).isUniqueDb(rd);
          }
          catch (NonUniqueDatabaseException nude) {
            System.out.println(nude.getMessage());
            rd.setDbbuilderName(origDb.getDbbuilderName());
          }
        }
      } else if (compareResponse("reg.edit.databaseFile")) {
        printPrompt("reg.add.menu3");
        readResponse();
        if (!response.equals("")) {
          // Paths entered in the editor are canonicalized. Only the name and the database file are
          // checked for uniqueness when changed.
          rd.setDatabaseFile(new File(response).getCanonicalPath());
          try {
            ((Registration) pmc).isUniqueDb(rd);
          }
          catch (NonUniqueDatabaseException nude) {
            System.out.println(nude.getMessage());
            rd.setDatabaseFile(origDb.getDatabaseFile());
          }
        }
      } else if (compareResponse("reg.edit.descFile")) {
        printPrompt("reg.add.menu2");
        readResponse();
        if (!response.equals("")) {
          rd.setDescFile(new File(response).getCanonicalPath());
        }
      } else if (compareResponse("reg.edit.zbaseFile")) {
        printPrompt("reg.add.menu6");
        readResponse();
        if (!response.equals("")) {
          rd.setZbaseFile(new File(response).getCanonicalPath());
        }
      } else if (compareResponse("reg.edit.backupDirectory")) {
        printPrompt("reg.add.menu4");
        readResponse();
        if (!response.equals("")) {
          rd.setBackupDirectory(new File(response).getCanonicalPath());
        }
      } else if (compareResponse("reg.edit.logDirectory")) {
        printPrompt("reg.add.menu5");
        readResponse();
        if (!response.equals("")) {
          rd.setLogDirectory(new File(response).getCanonicalPath());
        }
      } else if (compareResponse("reg.edit.complete")) {
          // Completion checks uniqueness once more, commits and leaves the loop, after which the
          // entry is registered again. A clash keeps the editor open.
          try {
            ((Registration) pmc).isUniqueDb(rd);
            rd.commit();
            doneEditing = true;
          }
          catch (NonUniqueDatabaseException nude){
            System.out.println(nude.getMessage());
            continue;
          }
      } else if (compareResponse("reg.edit.cancel")) {
          // Cancel re-registers the snapshot and returns without committing. If that fails, the
          // trace is printed and editing continues.
          try {
             ((Registration) pmc).isUniqueDb(origDb);
             ((Registration) pmc).addDbs(origDb);
             menuContinue();
             return;
          }
          catch (Exception e) {
            e.printStackTrace();
            continue;
          }
      } else {
        System.out.println(resolver.resolve("menu.invalidSelection"));
        System.out.println("\n\n");
        menuContinue();
      }
    }
    // Registers the edited entry; a failure here is only printed.
    try {
      ((Registration) pmc).addDbs(rd);
    } catch (Exception e) {
      System.out.println(e.getMessage());
    }
    menuContinue();
  }

  /**
   * Prints a registry entry to the screen or to a file, using the working database when one is
   * set.
   */
  private void doRegistrationPrint() throws IOException {
    System.out.println("\n\n");
    RegisteredDatabase rd = null;
    rd = pmc.getCurrentDatabase();
    File file = null;
    OutputStream os = null;
    while (rd == null) {
      printPrompt("reg.print.menu1");
      readResponse();
      if (response.equals("")) {
        return;
      }
      try {
        rd = ((Registration) pmc).getDatabaseByName(response);
      } catch (NonExistentDatabaseException nede) {
          System.out.println(nede.getMessage());
          menuContinue();
      }
    }

    while (os == null) {
      printPrompt("reg.print.menu2");
      readResponse();
      // An empty answer selects standard output; the continue ends the loop at once because os is
      // now set.
      if (response.equals("")) {
        os = System.out;
        continue;
      }
      file = new File(response);
      // A named file is created, or truncated if it exists.
      os = new FileOutputStream(file);
    }

    ((Registration) pmc).printDbs(rd, os);
    // Only a file stream is closed here, so console output keeps working afterwards.
    if (os != System.out) {
      os.close();
      System.out.println("\n" + rd.getDbbuilderName() + " printed to " + file.getCanonicalPath());
    }
    menuContinue();
  }

  //////////////////////////////BER RECORDS//////////////////////////////

  private void doBerRecords() throws IOException {

    // Installs PartitionedBER with the working database; an empty line breaks out back to the top
    // menu.
    RegisteredDatabase rd = pmc.getCurrentDatabase();
    pmc = new PartitionedBER(getLocale());
    pmc.setMessageBundleName(messageBundleName);
    pmc.initMessageBundle(locale);
    pmc.setCurrentDatabase(rd);

    for (;;) {
      clear();
      printMenu("ber.menu");
      readResponse();
      if (compareResponse("menu.list.response")) {
        listAllDatabases();
      } else if (compareResponse("menu.set.response")) {
        setWorkingDatabase();
      } else if (compareResponse("menu.unset.response")) {
        unsetWorkingDatabase();
      } else if (response.equals("")) {
        break;
      } else if (compareResponse("ber.display.response")) {
        doBerDisplay();
      } else if (compareResponse("ber.extract.response")) {
        doBerExtract();
      } else if (compareResponse("ber.exit.response")) {
        System.exit(0);
      } else {
        System.out.println(resolver.resolve("menu.invalidSelection"));
        menuContinue();
      }
    }
  }

  /**
   * Reads a BER file and writes its records to the screen or a file, with the progress bar running
   * during the work.
   */
  private void doBerDisplay() throws IOException {

    System.out.println("\n\n");
    File file = null;
    File outputFile = null;
    OutputStream os = null;
    while (file == null) {
      printPrompt("ber.display.menu1");
      readResponse();
      if (response.equals("")) {
        return;
      }
      file = new File(response);
      if (!file.exists()) {
        // The not-found text is printed without a newline, and the absolute path follows it.
        printPrompt("exception.fileNotFound");
        System.out.println(file.getAbsolutePath());
        file = null;
      }
    }

    while (os == null) {
      printPrompt("ber.display.menu2");
      readResponse();
      if (response.equals("")) {
        os = System.out;
        continue;
      }
      outputFile = new File(response);
      os = new FileOutputStream(outputFile);;
    }

    try {
      printProgressBar();
      File tempFile = ((PartitionedBER) pmc).displayBerRecords(file,os);
      running = false;
      // When displayBerRecords returns a temporary file, its contents are paged with moreFile and
      // the file is then deleted. Otherwise, the success message names the input and output paths.
      if (tempFile != null) {
        moreFile(tempFile);
        tempFile.delete();
      }
      else {
        System.out.println("\n\n" + resolver.resolve("ber.display.success", new Object[]{file.getCanonicalPath(),outputFile.getCanonicalPath()}));
      }
    } catch (FileNotFoundException fnfe) {
        running = false;
        sleep();
        System.out.println(fnfe.getMessage());
    } finally {
      // The finally block clears running in every outcome and closes only a file stream.
      running = false;
      if (os != System.out) {
        os.close();
      }
    }
    menuContinue();
  }

  /**
   * Extracts records from a registered database into a file. An empty line leaves the record count
   * at Integer.MAX_VALUE and the skip count at 0; a non-numeric answer is rejected and asked
   * again.
   */
  private void doBerExtract() throws IOException {

    System.out.println("\n\n");
    RegisteredDatabase rd = null;
    int numberOfRecords = Integer.MAX_VALUE;
    int skipRecords = 0;
    String outputFile = null;
    boolean valid = false;

    rd = pmc.getCurrentDatabase();
    while (rd == null) {
      printPrompt("ber.extract.menu1");
      readResponse();
      if (response.equals("")) {
        return;
      }
      try {
        rd = new Registration(getLocale()).getDatabaseByName(response);
      } catch (NonExistentDatabaseException nede) {
        System.out.println(nede.getMessage());
        menuContinue();
      } catch (ClassNotFoundException cnfe) {
        logEvent(cnfe,"exception.unknown");
        System.out.println(cnfe.toString());
        menuContinue();
        return;
      }
    }

    while (!valid) {
      printPrompt("ber.extract.menu2");
      readResponse();
      if (response.equals("")) {
        break;
      }
      try {
        numberOfRecords = Integer.parseInt(response);
        valid = true;
      } catch (NumberFormatException nfe) {
        System.out.println(resolver.resolve("exception.numberFormat"));
        menuContinue();
        numberOfRecords = Integer.MAX_VALUE;
      }
    }

    valid = false;
    while (!valid) {
      printPrompt("ber.extract.menu3");
      readResponse();
      if (response.equals("")) {
        break;
      }
      try {
        skipRecords = Integer.parseInt(response);
        valid = true;
      } catch (NumberFormatException nfe) {
        System.out.println(resolver.resolve("exception.numberFormat"));
        menuContinue();
        skipRecords = 0;
      }
    }

    // The output prompt has no empty-line exit. Canonicalizing before getParentFile makes the path
    // absolute, so even a bare name such as out.ber has a parent directory, which is created if
    // missing.
    while (outputFile == null) {
      printPrompt("ber.extract.menu4");
      readResponse();
      File file = new File(response);
      outputFile = file.getAbsolutePath();
      file = new File(file.getCanonicalPath()).getParentFile();
      file.mkdirs();
    }

    try {

      printProgressBar();
      ((PartitionedBER) pmc).extractBerRecords(rd, numberOfRecords, skipRecords, new FileOutputStream(outputFile));
      running = false;
      clear();
      // response still holds the output path typed above, since nothing has been read since then.
      System.out.println(resolver.resolve("ber.successfulExtract", new Object[]{new File(response).getCanonicalPath()}));
    }
    catch (Exception e) {
        // Any failure stops the bar, waits briefly, shows the error and logs it.
        running = false;
        sleep();
        clear();
        System.out.println(resolver.resolve("ber.failedExtract", new Object[]{e}));
        logEvent(e,"exception.unknown");
    }
    menuContinue();
  }

  //////////////////////////////CREATION//////////////////////////////

  private void doCreation() throws IOException {

    // Installs PartitionedCreation with the working database. Reindex casts the same object to
    // IndexUtilities, and doCreationLog keeps it so doLogFunction can use it.
    RegisteredDatabase rd = pmc.getCurrentDatabase();
    pmc = new PartitionedCreation(getLocale());
    pmc.setMessageBundleName(messageBundleName);
    pmc.initMessageBundle(locale);
    pmc.setCurrentDatabase(rd);

    for (;;) {
      clear();
      printMenu("creation.menu");
      readResponse();
      if (compareResponse("menu.list.response")) {
        listAllDatabases();
      } else if (compareResponse("menu.set.response")) {
        setWorkingDatabase();
      } else if (compareResponse("menu.unset.response")) {
        unsetWorkingDatabase();
      } else if (response.equals("")) {
        break;
      } else if (compareResponse("creation.update.response")) {
        doCreationUpdate();
      } else if (compareResponse("creation.valid.response")) {
        doCreationValidate();
      } else if (compareResponse("creation.reorg.response")) {
        doCreationReorg();
      } else if (compareResponse("creation.reindex.response")) {
        doCreationReindex();
      } else if (compareResponse("creation.del.response")) {
        doCreationDelete();
      } else if (compareResponse("creation.log.response")) {
        doCreationLog();
      } else if (compareResponse("creation.convert.response")) {
        doCreationConvert();

      } else if (compareResponse("creation.exit.response")) {
        System.exit(0);
      } else {
        System.out.println(resolver.resolve("menu.invalidSelection"));
        menuContinue();
      }
    }
  }

  /**
   * Loads records from an input file into a database. The input must be an existing regular file,
   * the counts follow the same empty-means-default rule as extraction, and the locking type is 1
   * unless 2 is chosen.
   */
  private void doCreationUpdate() throws IOException {
    RegisteredDatabase rd = null;

    rd = pmc.getCurrentDatabase();
    int numberOfRecords = Integer.MAX_VALUE;
    int skipRecords = 0;
    String inputFileName = null;
    int lockingType = 1;
    boolean valid = false;
    while (rd == null) {
      printPrompt("creation.update.menu1");
      readResponse();
      if (response.equals("")) {
        return;
      }
      try {
        rd = new Registration(getLocale()).getDatabaseByName(response);
      } catch (NonExistentDatabaseException nede) {
        System.out.println(nede.getMessage());
        menuContinue();
      } catch (ClassNotFoundException cnfe) {
        throw new IOException(cnfe.toString());
      }
    }
    while (inputFileName == null) {
      printPrompt("creation.update.menu2");
      readResponse();
      if (response.equals("")) {
        return;
      }
      File file = new File(response);
      if (file.exists() && !file.isDirectory()) {
        inputFileName = file.getCanonicalPath();
      } else {
        System.out.println(resolver.resolve("exception.fileNotFound") + " " + file.getAbsolutePath());
        menuContinue();
      }
    }
    while (!valid) {
      printPrompt("creation.update.menu3");
      readResponse();
      if (response.equals("")) {
        break;
      }
      try {
        numberOfRecords = Integer.parseInt(response);
        valid = true;
      } catch (NumberFormatException nfe) {
        System.out.println(resolver.resolve("exception.numberFormat"));
        menuContinue();
        numberOfRecords = Integer.MAX_VALUE;
      }
    }
    valid = false;
    while (!valid) {
      printPrompt("creation.update.menu4");
      readResponse();
      if (response.equals("")) {
        break;
      }
      try {
        skipRecords = Integer.parseInt(response);
        valid = true;
      } catch (NumberFormatException nfe) {
        System.out.println(resolver.resolve("exception.numberFormat"));
        menuContinue();
        skipRecords = 0;
      }
    }

    valid = false;
    // Only non-partitioned databases may choose a locking type. An empty answer keeps 1, and
    // anything outside 1 and 2, such as 3, is handled like a non-number. Partitioned databases
    // always use 1 after a warning.
    if (!rd.isPartitioned()) {
      while (!valid) {
        printPrompt("creation.update.menu5");
        readResponse();
        if (response.equals("")) {
          valid = true;
          continue;
        }
        try {
          lockingType = Integer.parseInt(response);
          if (lockingType < 1 || lockingType > 2) {
            throw new NumberFormatException("");
          }
          valid = true;
        } catch (NumberFormatException nfe) {
          System.out.println(resolver.resolve("menu.invalidSelection"));
          lockingType = 1;
          menuContinue();
        }
      }
    }
    else {
      System.out.println(resolver.resolve("partition.lock.warn"));
      menuContinue();
      lockingType = 1;
    }

    try {
      printProgressBar();
      // The final argument is passed as null.
      String s = ((PartitionedCreation) pmc).updateDatabase(rd, inputFileName, lockingType,
              numberOfRecords, skipRecords, null);
      running = false;
      clear();
      System.out.println(s);
    } catch (Exception e) {
        // The failure goes to the database's own log with the full exception, while the screen
        // shows only its message.
        running = false;
        sleep();
        clear();
        rd.logDatabaseEvent(resolver.resolve("dbs.log.file"),
           resolver.resolve("creation.update.failure",
           new Object[]{rd.getDbbuilderName(), inputFileName, new Integer(lockingType), e}));
        System.out.println(resolver.resolve("creation.update.failure",
           new Object[]{rd.getDbbuilderName(), inputFileName, new Integer(lockingType), e.getMessage()}));
    }
    menuContinue();
  }

  /**
   * Validates a database and prints the report; errors are printed and written to the database
   * log. No progress bar is used here.
   */
  private void doCreationValidate() throws IOException {

    RegisteredDatabase rd = null;
    rd = pmc.getCurrentDatabase();
    while (rd == null) {
      printPrompt("creation.valid.menu1");
      readResponse();
      if (response.equals("")) {
        return;
      }
      try {
        rd = new Registration(getLocale()).getDatabaseByName(response);
      } catch (NonExistentDatabaseException nede) {
        System.out.println(nede.getMessage());
        menuContinue();
        rd = null;
      } catch (ClassNotFoundException cnfe) {
        throw new IOException(cnfe.toString());
      }
    }

    System.out.println("\n\n");
    try {
      clear();
      System.out.println(((PartitionedCreation) pmc).validateDatabase(rd));
    } catch (Exception e) {
      System.out.println(e.getMessage());
      rd.logDatabaseEvent(resolver.resolve("dbs.log.file"), e.getMessage());
    }
    menuContinue();
  }

  /**
   * Reorganizes a database after a warning that lets the user quit.
   */
  private void doCreationReorg() throws IOException {

    RegisteredDatabase rd = null;
    rd = pmc.getCurrentDatabase();
    while (rd == null) {
      printPrompt("creation.reorg.menu1");
      readResponse();
      if (response.equals("")) {
        return;
      }
      try {
        rd = new Registration(getLocale()).getDatabaseByName(response);
      } catch (NonExistentDatabaseException nede) {
        System.out.println(nede.getMessage());
        menuContinue();
        rd = null;
      } catch (ClassNotFoundException cnfe) {
        throw new IOException(cnfe.toString());
      }
    }

    System.out.println("\n\n");
    System.out.println(resolver.resolve("creation.reorg.warning") + "\n");
    printPrompt("menu.quitOrContinue");
    readResponse();
    System.out.println();
    if (compareResponse("menu.quit.response")) {
      return;
    }

    try {
      printProgressBar();
      String s = ((PartitionedCreation) pmc).databaseReorganization(rd);
      running = false;
      clear();
      System.out.println(s);
    } catch (FileNotFoundException fnfe) {
      // A FileNotFoundException is written to the application log by message and shown after the
      // failure text; any other exception only prints its trace.
      running = false;
      sleep();
      clear();
      logEvent(fnfe.getMessage());
      System.out.print(resolver.resolve("creation.reorg.failed") + " ");
      System.out.println(fnfe.getMessage());
    } catch (Exception e) {
      running = false;
      sleep();
      clear();
      e.printStackTrace();
    }

    menuContinue();
  }

  /**
   * The warning is shown before the database is chosen, even when a working database is set.
   */
  private void doCreationReindex() throws IOException {

    RegisteredDatabase rd = null;
    rd = pmc.getCurrentDatabase();

    System.out.println(resolver.resolve("creation.reindex.warning") + "\n");
    menuContinue();
    while (rd == null) {
      printPrompt("creation.reindex.menu1");
      readResponse();
      if (response.equals("")) {
        return;
      }
      try {
        rd = new Registration(getLocale()).getDatabaseByName(response);
      } catch (NonExistentDatabaseException nede) {
        System.out.println(nede.getMessage());
        menuContinue();
        rd = null;
      } catch (ClassNotFoundException cnfe) {
        throw new IOException(cnfe.toString());
      }
    }
//selected indices options
    Vector list = new Vector(10);
    // Collects the index numbers to rebuild without duplicates, printing the selection so far
    // before each prompt.
    boolean done = false;

    for (;;) {
      if (done) {
        break;
      }
      System.out.print('\n' + resolver.resolve("creation.reindex.selected") + " ");
      if (list.size() != 0) {
        for (int i = 0; i < list.size(); i++) {
          System.out.print(list.elementAt(i) + " ");
        }
      } else {
        System.out.print(resolver.resolve("creation.reindex.noindices"));
      }
      System.out.println("\n");
      printPrompt("creation.reindex.menu2");
      readResponse();
      // The done response ends selection, while an empty line abandons reindexing entirely.
      if (compareResponse("creation.reindex.done")) {
        done = true;
      } else if (response.equals("")) {
        return;
      } else {
        try {
          int num = Integer.parseInt(response);
          // A negative number gets the same message as a non-number.
          if (num >= 0) {
            // Each number is appended and then compared with the earlier entries, and a match
            // removes the new copy. With [2, 5], entering 5 gives [2, 5, 5]; the match at position
            // 1 removes the last element, leaving [2, 5] again.
            list.addElement(new Integer(num));
            for (int i = 0; i < list.size() - 1; i++) {
              if (list.elementAt(i).equals(list.elementAt(list.size() - 1))) {
                list.remove(list.size() - 1);
                break;
              }
            }
          } else {
            throw new NumberFormatException();
          }
        } catch (NumberFormatException nfe) {
          System.out.println(resolver.resolve("exception.reindexNumFormat"));
          menuContinue();
        }
      }
    }

    // Finishing with nothing selected reports it and returns without touching the database.
    if (list.size() == 0) {
      System.out.println(resolver.resolve("creation.reindex.noindices"));
      menuContinue();
      return;
    }

    try {
      printProgressBar();
      String s = ((IndexUtilities) pmc).reindexDatabase(rd, list);
      running = false;
      clear();
      System.out.println(s);
    } catch (IOException io) {
      // An IOException is logged to the database log by message, and the screen points to that log
      // at logDirectory plus the dbs.log.file name. Other exceptions log that same pointer text
      // and print their trace.
      running = false;
      sleep();
      clear();
      rd.logDatabaseEvent(resolver.resolve("dbs.log.file"), io.getMessage());
      System.out.println(resolver.resolve("exception.reindex", new Object[]
              {rd.getDbbuilderName(), new File(rd.getLogDirectory() + File.separator + resolver.resolve("dbs.log.file")).getAbsolutePath()}));
    } catch (Exception e) {
      running = false;
      clear();
      rd.logDatabaseEvent(resolver.resolve("dbs.log.file"),
                          resolver.resolve("exception.reindex", new Object[]
              {rd.getDbbuilderName(), new File(rd.getLogDirectory() + File.separator + resolver.resolve("dbs.log.file")).getAbsolutePath()}));
      System.out.println(resolver.resolve("exception.reindex", new Object[]
              {rd.getDbbuilderName(), new File(rd.getLogDirectory() + File.separator + resolver.resolve("dbs.log.file")).getAbsolutePath()}));
      e.printStackTrace();
    }
    menuContinue();
  }

  /**
   * Deletes a database after confirmation. Only the first character of the lowercased answer is
   * compared with the first character of the localized negative response.
   */
  private void doCreationDelete() throws IOException {

    RegisteredDatabase rd = null;

    rd = pmc.getCurrentDatabase();
    while (rd == null) {
      printPrompt("creation.del.menu1");
      readResponse();
      if (response.equals("")) {
        return;
      }
      try {
        rd = new Registration(getLocale()).getDatabaseByName(response);
      } catch (NonExistentDatabaseException nede) {
        System.out.println(nede.getMessage());
        menuContinue();
        rd = null;
      } catch (ClassNotFoundException cnfe) {
        throw new IOException(cnfe.toString());
      }
    }

    System.out.println("\n\n");
    printPrompt("creation.del.confirm");
    readResponse();
    response = response.toLowerCase();
    // An empty answer counts as n, so it cancels only when the negative response begins with n.
    // Any other first character goes ahead with deletion.
    char c = 'n';
    char temp = resolver.resolve("creation.negative.response").charAt(0);
    if (response.length() > 0) {
      c = response.charAt(0);
    }

    if (c == temp) {
      menuContinue();
      return;
    } else {
      try {
        ((PartitionedCreation) pmc).deleteDatabase(rd);
      } catch (Exception e) {
        System.out.print(resolver.resolve("creation.del.failure"));
        System.out.println(" " + e);
        menuContinue();
        return;
      }
      System.out.println(resolver.resolve("creation.del.success"));
    }
    menuContinue();
  }

  /**
   * Log submenu. It keeps the current pmc, so the PartitionedCreation installed by doCreation
   * serves doLogFunction; the codes passed on are 2 for view, 4 for print and 1 for delete.
   */
  private void doCreationLog() throws IOException {
    for (;;) {
      clear();
      printMenu("creation.log.menu");
      readResponse();
      if (compareResponse("menu.list.response")) {
        listAllDatabases();
      } else if (compareResponse("menu.set.response")) {
        setWorkingDatabase();
      } else if (compareResponse("menu.unset.response")) {
        unsetWorkingDatabase();
      } else if (response.equals("")) {
        return;
      } else if (compareResponse("log.exit.response")) {
        System.exit(0);
      } else if (compareResponse("log.view.response")) {
        doLogFunction(2);
      } else if (compareResponse("log.print.response")) {
        doLogFunction(4);
      } else if (compareResponse("log.del.response")) {
        doLogFunction(1);
      } else {
        System.out.println(resolver.resolve("menu.invalidSelection"));
        menuContinue();
      }
    }
  }

  // function: 1 = delete, 2 = view, 4 = print
  private void doLogFunction(int function) throws IOException {
    // Runs a log action on a database. For print, it first gets an output file and creates missing
    // parent directories; for the other codes, fos stays null.
    RegisteredDatabase rd = null;
    rd = pmc.getCurrentDatabase();
    String printFile = null;
    FileOutputStream fos = null;

    while (rd == null) {
      printPrompt("creation.log.menu1");
      readResponse();
      if (response.equals("")) {
        return;
      }
      try {
        rd = new Registration(getLocale()).getDatabaseByName(response);
      } catch (NonExistentDatabaseException nede) {
        System.out.println(nede.getMessage());
        menuContinue();
        rd = null;
      } catch (ClassNotFoundException cnfe) {
        throw new IOException(cnfe.toString());
      }
    }

    if (function == 4) {
      while (printFile == null) {
        printPrompt("log.print.menu1");
        readResponse();
        if (response.equals("")) {
          return;
        }
        try {
          // A path that cannot be canonicalized is reported and asked for again.
          printFile = new File(response).getCanonicalPath();
        } catch (IOException iox) {
          System.out.println(iox.getMessage());
          menuContinue();
          printFile = null;
          continue;
        }
        (new File(printFile).getParentFile()).mkdirs();
        fos = new FileOutputStream(printFile);
      }
    }

    File ret = null;
    try {
      ret = ((PartitionedCreation) pmc).logFiles(function, fos, rd);
    } catch (Exception e) {
      System.out.println(e.toString());
      menuContinue();
      return;
    }

    if (function == 1) {
      System.out.println(resolver.resolve("log.delete.success", new Object[]
              {rd.getDbbuilderName()}));
    } else if (function == 4) {
      System.out.println(resolver.resolve("log.print.success", new Object[]{printFile}));
    } else if (function == 2) {
      // The returned file is used only for viewing. A null or empty file shows no.log.files;
      // otherwise the file is paged with moreFile.
      if (ret == null || ret.length() == 0) {
        System.out.println(resolver.resolve("no.log.files"));
        System.out.println();
      } else {
        moreFile(ret);
      }
    }
    menuContinue();
  }

  /**
   * Converts a header file into a database, reusing the update action's count and locking prompts
   * and defaults. Unlike update, it asks for the locking type for every database.
   */
  private void doCreationConvert() throws IOException {
    System.out.println(resolver.resolve("creation.convert.warning"));
    System.out.println();
    RegisteredDatabase rd = null;

    rd = pmc.getCurrentDatabase();
    File file = null;
    String hedrFile = null;
    int numberOfRecords = Integer.MAX_VALUE;
    int skipRecords = 0;
    int lockingType = 1;
    boolean valid = false;
    while (rd == null) {
      printPrompt("creation.convert.menu1");
      readResponse();
      if (response.equals("")) {
        return;
      }
      try {
        rd = new Registration(getLocale()).getDatabaseByName(response);
      } catch (NonExistentDatabaseException nede) {
        System.out.println(nede.getMessage());
        menuContinue();
        rd = null;
      } catch (ClassNotFoundException cnfe) {
        throw new IOException(cnfe.toString());
      }
    }
    while (hedrFile == null) {
      printPrompt("creation.convert.menu2");
      readResponse();
      if (response.equals("")) {
        return;
      }
      file = new File(response);
      if (file.exists() && !file.isDirectory()) {
        hedrFile = file.getCanonicalPath();
      } else {
        System.out.println(resolver.resolve("exception.fileNotFound") + " " + file.getAbsolutePath());
        menuContinue();
      }
    }
    while (!valid) {
      printPrompt("creation.update.menu3");
      readResponse();
      if (response.equals("")) {
        break;
      }
      try {
        numberOfRecords = Integer.parseInt(response);
        valid = true;
      } catch (NumberFormatException nfe) {
        System.out.println(resolver.resolve("exception.numberFormat"));
        menuContinue();
        numberOfRecords = Integer.MAX_VALUE;
      }
    }
    valid = false;
    while (!valid) {
      printPrompt("creation.update.menu4");
      readResponse();
      if (response.equals("")) {
        break;
      }
      try {
        skipRecords = Integer.parseInt(response);
        valid = true;
      } catch (NumberFormatException nfe) {
        System.out.println(resolver.resolve("exception.numberFormat"));
        menuContinue();
        skipRecords = 0;
      }
    }

    valid = false;
    while (!valid) {
      printPrompt("creation.update.menu5");
      readResponse();
      if (response.equals("")) {
        valid = true;
        continue;
      }
      try {
        lockingType = Integer.parseInt(response);
        if (lockingType < 1 || lockingType > 2) {
          throw new NumberFormatException("");
        }
        valid = true;
      } catch (NumberFormatException nfe) {
        System.out.println(resolver.resolve("menu.invalidSelection"));
        lockingType = 1;
        menuContinue();
      }
    }

    try {
      printProgressBar();
      String s = ((PartitionedCreation) pmc).convertNewtonToPears(rd, hedrFile, lockingType, numberOfRecords, skipRecords);
      running = false;
      clear();
      System.out.println(s);
    } catch (Exception e) {
      running = false;
      sleep();
      clear();
      System.out.println(resolver.resolve("creation.convert.failure", new Object[]{hedrFile, e}));
    }

    menuContinue();
  }

  //////////////////////////////BACKUP//////////////////////////////

  private void doBackup() throws IOException {

    // Installs PartitionedBackup with the working database; ClassNotFoundException from the
    // actions is rethrown as IOException to the top menu loop.
    RegisteredDatabase rd = pmc.getCurrentDatabase();
    pmc = new PartitionedBackup(getLocale());
    pmc.setMessageBundleName(messageBundleName);
    pmc.initMessageBundle(locale);
    pmc.setCurrentDatabase(rd);
    for (;;) {
      clear();
      printMenu("backup.menu");
      readResponse();
      if (compareResponse("menu.list.response")) {
        listAllDatabases();
      } else if (compareResponse("menu.set.response")) {
        setWorkingDatabase();
      } else if (compareResponse("menu.unset.response")) {
        unsetWorkingDatabase();
      } else if (response.equals("")) {
        return;
      } else if (compareResponse("backup.list.response")) {
        try {
          doBackupList();
        } catch (ClassNotFoundException cnfe) {
          throw new IOException(cnfe.toString());
        }
      } else if (compareResponse("backup.del.response")) {
        try {
          doBackupDelete();
        } catch (ClassNotFoundException cnfe) {
          throw new IOException(cnfe.toString());
        }
      } else if (compareResponse("backup.create.response")) {
        try {
          doBackupCreate();
        } catch (ClassNotFoundException cnfe) {
          throw new IOException(cnfe.toString());
        }
      } else if (compareResponse("backup.restore.response")) {
        try {
          doBackupRestore();
        } catch (ClassNotFoundException cnfe) {
          throw new IOException(cnfe.toString());
        }
      } else if (compareResponse("backup.exit.response")) {
        System.exit(0);
      } else {
        System.out.println(resolver.resolve("menu.invalidSelection"));
        menuContinue();
      }
    }
  }

  /**
   * Lists the backups of one database, or of every database when no working database is set and
   * the name prompt gets an empty line.
   */
  private void doBackupList() throws IOException, ClassNotFoundException {

    RegisteredDatabase rd = null;
    File array[] = null;
    rd = pmc.getCurrentDatabase();
    boolean valid = false;
    if (rd != null) {
      valid = true;
    }
    while (!valid) {
      printPrompt("backup.list.menu1");
      readResponse();
      if (response.equals("")) {
        // Backups for all databases come grouped by name in a Hashtable, so databases appear in
        // its enumeration order, each followed by a pause.
        Hashtable ht = ((PartitionedBackup) pmc).listBackupsForAllDatabases();
        String key;
        for (Enumeration enumer = ht.keys(); enumer.hasMoreElements(); ) {
          key = (String) enumer.nextElement();
          System.out.println(key + ":" + "\n");
          array = (File[]) ht.get(key);
          if (array == null || array.length == 0) {
            System.out.println(resolver.resolve("no.backups"));
          } else {
            for (int i = 0; i < array.length; i++) {
              System.out.print((i + 1) + ". ");
              // Backup file names are millisecond timestamps. Each is parsed with Long.parseLong
              // and shown as a formatted date, numbered from 1.
              System.out.println(resolver.resolve(new Date(Long.parseLong(array[i].getName()))));
            }
          }
          menuContinue();
        }
        return;
      } else {
        try {
          rd = new Registration(getLocale()).getDatabaseByName(response);
          valid = true;
        } catch (NonExistentDatabaseException nede) {
          System.out.println(nede.getMessage());
          rd = null;
        }
      }
    }
    array = ((PartitionedBackup) pmc).listBackups(rd);
    System.out.println(rd.getDbbuilderName() + ":\n");

    if (array == null || array.length == 0) {
      System.out.println(resolver.resolve("no.backups"));
    } else {
      for (int i = 0; i < array.length; i++) {
        System.out.print((i + 1) + ". ");
        System.out.println(resolver.resolve(new Date(Long.parseLong(array[i].getName()))));
      }
    }
    menuContinue();
  }

  /**
   * Deletes one backup chosen by its number in the displayed list; with no backups, it reports
   * that and returns.
   */
  private void doBackupDelete() throws IOException, ClassNotFoundException {

    RegisteredDatabase rd = null;
    File array[] = null;
    int backupIndex = -1;

    rd = pmc.getCurrentDatabase();

    while (rd == null) {
      printPrompt("backup.del.menu1");
      readResponse();
      if (response.equals("")) {
        return;
      }
      try {
        rd = new Registration(getLocale()).getDatabaseByName(response);
      } catch (NonExistentDatabaseException nede) {
        System.out.println(nede.getMessage());
        menuContinue();
      }
    }
    array = ((PartitionedBackup) pmc).listBackups(rd);
    if (array == null || array.length == 0) {
      System.out.println(resolver.resolve("no.backups"));
      menuContinue();
      return;
    }
    while (backupIndex == -1) {
      System.out.println(rd.getDbbuilderName() + ":\n");
      for (int i = 0; i < array.length; i++) {
        System.out.println((i + 1) + ". " + resolver.resolve(new Date(Long.parseLong(array[i].getName()))));
      }

      printPrompt("backup.del.menu2");
      readResponse();
      if (response.equals("")) {
        return;
      }
      try {
        // The list starts at 1, so the input is reduced by one to index the array: entering 2
        // selects array[1]. Entering 0, a number above the list length, or a non-number asks
        // again; any other failure ends the action.
        backupIndex = Integer.parseInt(response);
        backupIndex--;

        ((PartitionedBackup) pmc).deleteBackup(rd, Long.parseLong(array[backupIndex].getName()));

        System.out.println(resolver.resolve("backup.del.success",
          new Object[]{new Date(Long.parseLong(array[backupIndex].getName()))}));
        menuContinue();
      } catch (ArrayIndexOutOfBoundsException aioobe) {
          System.out.println(resolver.resolve("exception.invalidSelection"));
          menuContinue();
          backupIndex = -1;
      } catch (NumberFormatException nfe) {
        System.out.println(resolver.resolve("exception.invalidSelection"));
        menuContinue();
        backupIndex = -1;
      } catch (Exception e) {
        System.out.println(resolver.resolve("backup.fail"));
        System.out.println(e.getMessage());
        menuContinue();
        return;
      }
    }
  }

  /**
   * Creates a backup after a warning that allows quitting; the warning comes before the database
   * is chosen.
   */
  private void doBackupCreate() throws IOException, ClassNotFoundException {

    RegisteredDatabase rd = null;
    rd = pmc.getCurrentDatabase();

    System.out.println("\n\n" + resolver.resolve("backup.create.warning"));
    printPrompt("menu.quitOrContinue");
    readResponse();
    System.out.println();
    if (compareResponse("menu.quit.response")) {
      return;
    }

    while (rd == null) {
      printPrompt("backup.create.menu1");
      readResponse();
      if (response.equals("")) {
        return;
      }
      try {
        rd = new Registration(getLocale()).getDatabaseByName(response);
      } catch (NonExistentDatabaseException nede) {
        System.out.println(nede.getMessage());
        menuContinue();
      }
    }

    File backup = null;
    try {
      printProgressBar();
      backup = ((PartitionedBackup) pmc).createBackup(rd);
      running = false;
      // The backup name is read as a millisecond timestamp to show its date in the success
      // message; a failure there is reported like any other failure.
      long date = Long.parseLong(backup.getName());
      System.out.println("\n" + resolver.resolve("backup.create.success",
                              new Object[]{rd.getDbbuilderName(), resolver.resolve(new Date(date))}));
    } catch (Exception e) {
        running = false;
        sleep();
        System.out.println(resolver.resolve("backup.create.fail",new Object[]{e}));
        e.printStackTrace();
    }
    menuContinue();
  }

  /**
   * Restores a database from a chosen backup, showing the same warning as creation and numbering
   * backups the same way as deletion.
   */
  private void doBackupRestore() throws IOException, ClassNotFoundException {

    RegisteredDatabase rd = null;
    rd = pmc.getCurrentDatabase();
    File array[] = null;
    int backupIndex = -1;
    boolean ini = true;

    System.out.println("\n\n" + resolver.resolve("backup.create.warning"));

    printPrompt("menu.quitOrContinue");
    readResponse();
    System.out.println();
    if (compareResponse("menu.quit.response")) {
      return;
    }

    while (rd == null) {
      printPrompt("backup.restore.menu1");
      readResponse();
      if (response.equals("")) {
        return;
      }
      try {
        rd = new Registration(getLocale()).getDatabaseByName(response);
      } catch (NonExistentDatabaseException nede) {
        System.out.println(nede.getMessage());
        menuContinue();
      }
    }

    array = ((PartitionedBackup) pmc).listBackups(rd);
    if (array == null || array.length == 0) {
      System.out.println(resolver.resolve("no.backups"));
      menuContinue();
      return;
    }
    while (backupIndex == -1) {
      System.out.println(rd.getDbbuilderName() + ":\n");
      for (int i = 0; i < array.length; i++) {
        System.out.println((i + 1) + ". " + resolver.resolve(new Date(Long.parseLong(array[i].getName()))));
      }

      printPrompt("backup.restore.menu2");
      readResponse();
      if (response.equals("")) {
        return;
      }
      try {
        backupIndex = Integer.parseInt(response);
        backupIndex--;
        printPrompt("backup.restore.menu3");
        readResponse();
        response=response.toLowerCase();
        // Restoring the ini file is the default. An answer whose first character matches that of
        // backup.restore.false turns it off, and the choice stays off if the selection is asked
        // again.
        if(response.length() > 0 && response.charAt(0) == resolver.resolve("backup.restore.false").charAt(0))
          ini = false;

        // The bar starts only after both answers are read, and each catch clears running before
        // printing.
        printProgressBar();
        ((PartitionedBackup) pmc).restoreFromBackup(rd, Long.parseLong(array[backupIndex].getName()), ini);
        running = false;
        clear();
        System.out.println(resolver.resolve("restore.success",
          new Object[]{rd.getDbbuilderName(),
          resolver.resolve(new Date(Long.parseLong(array[backupIndex].getName())))}));
        menuContinue();
      } catch (ArrayIndexOutOfBoundsException aioobe) {
        running = false;
        sleep();
        System.out.println(resolver.resolve("exception.invalidSelection"));
        menuContinue();
        backupIndex = -1;
      } catch (NumberFormatException nfe) {
        running = false;
        sleep();
        System.out.println(resolver.resolve("exception.invalidSelection"));
        menuContinue();
        backupIndex = -1;
      } catch (Exception e) {
        running = false;
        sleep();
        System.out.println(resolver.resolve("restore.fail",
          new Object[]{rd.getDbbuilderName(),
          resolver.resolve(new Date(Long.parseLong(array[backupIndex].getName())))}));
        System.out.println(e.getMessage());
        e.printStackTrace();
        menuContinue();
        return;
      }
    }
  }

  //////////////////////////////ADVANCED//////////////////////////////

  private void doAdvanced() throws IOException {

    // Installs PartitionedAdvanced with the working database; an empty line returns to the top
    // menu.
    RegisteredDatabase rd = pmc.getCurrentDatabase();
    pmc = new PartitionedAdvanced(getLocale());
    pmc.setMessageBundleName(messageBundleName);
    pmc.initMessageBundle(locale);
    pmc.setCurrentDatabase(rd);

    for (;;) {
      clear();
      printMenu("adv.menu");
      readResponse();
      if (compareResponse("menu.list.response")) {
        listAllDatabases();
      } else if (compareResponse("menu.set.response")) {
        setWorkingDatabase();
      } else if (compareResponse("menu.unset.response")) {
        unsetWorkingDatabase();
      } else if (response.equals("")) {
        break;
      } else if (compareResponse("adv.exit.response")) {
        System.exit(0);
      } else if (compareResponse("adv.commit.response")) {
        doAdvancedCommit();
      } else if (compareResponse("adv.convert.response")) {
        doAdvancedConvert();
      } else if (compareResponse("adv.export.response")) {
        doAdvancedExport();
      } else if (compareResponse("adv.retrieve.response")) {
        doAdvancedRetrieve();
      } else if (compareResponse("adv.view.response")) {
        try {
          // Pages the conversion log named by Advanced.BER_CONV_LOG; a missing log shows the
          // not-found message.
          moreFile(new File(Advanced.BER_CONV_LOG));
        } catch (FileNotFoundException fnfe) {
          System.out.println(fnfe.getMessage());
        }
        menuContinue();
      } else {
        System.out.println(resolver.resolve("menu.invalidSelection"));
        menuContinue();
      }
    }
  }

  private void doAdvancedCommit() throws IOException {

    System.out.println("\n\n");
    RegisteredDatabase rd = null;
    File journal = null;
    rd = pmc.getCurrentDatabase();

    while (rd == null) {
      printPrompt("adv.commit.menu1");
      readResponse();
      if (response.equals("")) {
        return;
      }
      try {
        rd = new Registration(getLocale()).getDatabaseByName(response);
      } catch (NonExistentDatabaseException nede) {
        System.out.println(nede.getMessage());
        menuContinue();
      } catch (ClassNotFoundException cnfe) {
        logEvent(cnfe,"exception.unknown");
        throw new IOException(cnfe.toString());
      }
    }
    printProgressBar();
    // The returned flag selects the failure or the success message.
    boolean b = ((PartitionedAdvanced) pmc).recommitJournal(rd);
    running = false;
    clear();
    if(!b)
      System.out.println(resolver.resolve("adv.commit.fail", new Object[]{rd.getDbbuilderName()}));
    else
      System.out.println(resolver.resolve("adv.commit.success", new Object[]{rd.getDbbuilderName()}));

    menuContinue();
  }

  /**
   * Converts a file in a named record format into BER. The input must exist, the format name must
   * be accepted by RecordHandler.getHandler, the output path may be anything, and the description
   * file must exist. An empty answer at any prompt abandons.
   */
  private void doAdvancedConvert() throws IOException {

    System.out.println("\n\n");
    File inputFile = null;
    File outputFile = null;
    String descFile = null;
    String inputFormat = null;

    while (inputFile == null) {
      printPrompt("adv.convert.menu1");
      readResponse();
      if (response.equals("")) {
        return;
      }
      inputFile = new File(response);
      if (!inputFile.exists()) {
        System.out.print(resolver.resolve("exception.fileNotFound"));
        System.out.println(" " + inputFile.getAbsolutePath());
        inputFile = null;
        menuContinue();
      }
    }

    while (inputFormat == null) {
      printPrompt("adv.convert.menu2");
      readResponse();
      if (response.equals("")) {
        return;
      }
      try {
        // The handler is requested only to validate the name; an
        // UnrecognizedRecordHandlerException rejects it and asks again.
        RecordHandler.getHandler(response);
        inputFormat = response;
      } catch (UnrecognizedRecordHandlerException urhe) {
        System.out.println(resolver.resolve("exception.noSuchRecordHandler", new Object[]{response}));
        menuContinue();
      }
    }

    printPrompt("adv.convert.menu3");
    readResponse();
    if (response.equals("")) {
      return;
    }
    outputFile = new File(response);
    while (descFile == null) {
      printPrompt("adv.convert.menu4");
      readResponse();
      if (response.equals("")) {
        return;
      }
      if (!(new File(response).exists())) {
        System.out.print(resolver.resolve("exception.fileNotFound"));
        System.out.println(" " + new File(response).getAbsolutePath());
        menuContinue();
      } else {
        descFile = response;
      }
    }

    // Input and output are passed as absolute paths, while the description file is passed as
    // typed.
    try {
      printProgressBar();
      ((PartitionedAdvanced) pmc).convertToBer(inputFile.getAbsolutePath(), outputFile.getAbsolutePath(),
          inputFormat, descFile);
      running = false;
      clear();
      System.out.println(resolver.resolve("adv.convert.success", new Object[]
              {outputFile.getCanonicalPath()}));
    } catch(Exception iox) {
       running = false;
       sleep();
       System.out.println(resolver.resolve("adv.convert.failure", new Object[]
              {iox}));
    }

    menuContinue();
  }

  /**
   * Exports records from a database to a file, with the same count and skip defaults as
   * extraction; an empty output path abandons.
   */
  private void doAdvancedExport() throws IOException {

    RegisteredDatabase rd = null;
    int numberOfRecords = Integer.MAX_VALUE;
    int skipRecords = 0;
    boolean valid = false;

    rd = pmc.getCurrentDatabase();

    while(rd ==  null) {
      printPrompt("adv.export.menu1");
      readResponse();
      if (response.equals("")) {
        return;
      }
      try {
        rd = new Registration(getLocale()).getDatabaseByName(response);

      } catch (NonExistentDatabaseException nede) {
        System.out.println(nede.getMessage());
        menuContinue();
      } catch (ClassNotFoundException cnfe) {
        logEvent(cnfe,"exception.unknown");
        System.out.println(cnfe.toString());
        menuContinue();
        return;
      }
    }

    while (!valid) {
      printPrompt("adv.export.menu2");
      readResponse();
      if (response.equals("")) {
        break;
      }
      try {
        numberOfRecords = Integer.parseInt(response);
        valid = true;
      } catch (NumberFormatException nfe) {
        System.out.println(resolver.resolve("exception.numberFormat"));
        menuContinue();
        numberOfRecords = Integer.MAX_VALUE;
      }
    }

    valid = false;
    while (!valid) {
      printPrompt("adv.export.menu3");
      readResponse();
      if (response.equals("")) {
        break;
      }
      try {
        skipRecords = Integer.parseInt(response);
        valid = true;
      } catch (NumberFormatException nfe) {
        System.out.println(resolver.resolve("exception.numberFormat"));
        menuContinue();
        skipRecords = 0;
      }
    }

    printPrompt("adv.export.menu4");
    readResponse();
    if (response.equals("")) {
      return;
    }

    try {
      printProgressBar();
      String s = ((PartitionedAdvanced) pmc).batchRecordExport(rd, numberOfRecords, skipRecords,  new FileOutputStream(response));
      running = false;
      clear();
      System.out.println(s);
      // response still holds the output path, since nothing has been read after the stream was
      // opened.
      System.out.println("\n\n" + resolver.resolve("adv.export.success") + " " + new File(response).getCanonicalPath());
    } catch (Exception e) {
        logEvent(e,"exception.unknown");
        running = false;
        sleep();
        clear();
        System.out.println(resolver.resolve("adv.export.failure") + " " + e.toString());
    }
    menuContinue();
  }

  /**
   * Prints the latest update time of a database. If its registered database file is missing, the
   * description file's DB FileName entry is looked up instead.
   */
  private void doAdvancedRetrieve() throws IOException {
    RegisteredDatabase rd = null;
    IniFile iniFile = null;

    rd = pmc.getCurrentDatabase();
    while (rd == null) {
      printPrompt("adv.retrieve.menu1");
      readResponse();
      if (response.equals("")) {
        return;
      }
      try {
        rd = new Registration(getLocale()).getDatabaseByName(response);
      } catch (NonExistentDatabaseException nede) {
        System.out.println(nede.getMessage());
        menuContinue();
      } catch (ClassNotFoundException cnfe) {
        logEvent(cnfe,"exception.unknown");
        System.out.println(cnfe.toString());
        menuContinue();
        return;
      }
    }
    File file = new File(rd.getDatabaseFile());
    if (!file.exists()) {
      iniFile = null;
      try {
        iniFile = new IniFile(rd.getDescFile());
      } catch (FileNotFoundException fnfe) {
        logEvent(fnfe,"exception.iniFile");
        System.out.println(resolver.resolve("exception.descNotFound", new Object[]{rd.getDbbuilderName(), rd.getDescFile()}));
        menuContinue();
        return;
      }
      try {
        // The path read from the ini is used only for the existence check below.
        file = new File(iniFile.getStringValue("DB", "FileName"));
      }
      catch (Exception e) {
        logEvent(e,"exception.iniFile");
        file = new File(rd.getDatabaseFile());
        System.out.println(resolver.resolve("adv.noDatabaseFile"));
        menuContinue();
        return;
      }
      // A non-partitioned database needs that file; a partitioned one goes on to the time lookup
      // even without it.
      if (!rd.isPartitioned() && !file.exists()) {
        System.out.println(resolver.resolve("adv.noDatabaseFile"));
        menuContinue();
        return;
      }
    }

    // The value returned by retrieveLatestUpdateTime is formatted by the resolver before printing.
    System.out.println("\n" + resolver.resolve(((PartitionedAdvanced) pmc).retrieveLatestUpdateTime(rd)));
    menuContinue();
  }
}
