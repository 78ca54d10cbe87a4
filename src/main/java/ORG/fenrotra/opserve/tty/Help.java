/*
 * Prints help text for the SSAdmin console commands. invoke reads at most one token, matches it
 * case-insensitively against a fixed set of command names, and calls the matching private method.
 * That method builds a framed block of text in a StringBuffer and prints it in a single println.
 * With no token, or an unknown one, it prints the general command list. Extra tokens after the
 * first are left unread, and every path returns true.
 */
package ORG.fenrotra.opserve.tty;

import java.util.StringTokenizer;

public class Help extends Cmd {
  /**
   * Platform line separator, read once when the class loads, so each printed line break matches
   * the host system; the closing dashed line of each block has no NL because println adds the
   * final break.
   */
  private static String NL = System.getProperty("line.separator");

  public boolean invoke(String cmdName, StringTokenizer cmdTokenizer,
			SSAdmin ssadmin) {
    // Counts the tokens still in the tokenizer; zero means a plain "help" with no topic, answered
    // with the general list.
    int numTokens = cmdTokenizer.countTokens();
    
    if (numTokens < 1) {
      help();
      return true;
    }
    
    // Only the first parameter is consumed, so "help list extra" shows the List text and ignores
    // "extra".
    String cmdParam = cmdTokenizer.nextToken();

    // The chain is tried in order and stops at the first match; equalsIgnoreCase lets "help
    // FlushLog" and "help flushlog" reach the same method.
    if ("activate".equalsIgnoreCase(cmdParam)) {
      activate();
    }
    else if ("flushlog".equalsIgnoreCase(cmdParam)) {
      flushlog();
    }
    else if ("flushstats".equalsIgnoreCase(cmdParam)) {
      flushstats();
    }
    else if ("format".equalsIgnoreCase(cmdParam)) {
      format();
    }
    else if ("help".equalsIgnoreCase(cmdParam)) {
      help();
    }
    else if ("housekeeping".equalsIgnoreCase(cmdParam)) {
      housekeeping();
    }
    else if ("list".equalsIgnoreCase(cmdParam)) {
      list();
    }
    else if ("poll".equalsIgnoreCase(cmdParam)) {
      poll();
    }
    else if ("quiesce".equalsIgnoreCase(cmdParam)) {
      quiesce();
    }
    else if ("quit".equalsIgnoreCase(cmdParam)) {
      quit();
    }
    else if ("restart".equalsIgnoreCase(cmdParam)) {
      restart();
    }
    else if ("setmax".equalsIgnoreCase(cmdParam)) {
      setmax();
    }
    else if ("setmin".equalsIgnoreCase(cmdParam)) {
      setmin();
    }
    else if ("settimer".equalsIgnoreCase(cmdParam)) {
      settimer();
    }
    else if ("settrace".equalsIgnoreCase(cmdParam)) {
      settrace();
    }
    else if ("start".equalsIgnoreCase(cmdParam)) {
      start();
    }
    else if ("stop".equalsIgnoreCase(cmdParam)) {
      stop();
    }
    else if ("term".equalsIgnoreCase(cmdParam)) {
      term();
    }
    else {
      // Unknown topics fall back to the general list rather than an error, so "help foo" prints
      // the same text as plain "help".
      help();
    }
      
    return true;
  }

  /**
   * Help for Activate; the -a, -t type and -s host:opPort forms select all servers, servers of one
   * type, or one server, and the brackets mark -a as optional.
   */
  private void activate() {
    StringBuffer buf = new StringBuffer();

    // Each line ends with NL and sections are split by a doubled NL, which leaves a blank line
    // between the description, usage and parameter parts.
    buf.append("-----------------------------------------------------" + NL);
    buf.append("Returns quiesced servers to the active state.  This" + NL);
    buf.append("means that they will begin accepting new sessions." + NL + NL);
    buf.append("Usage: Activate [-a]" + NL);
    buf.append("       Activate -t type" + NL);
    buf.append("       Activate -s host:opPort" + NL + NL);
    buf.append("Parameters:" + NL);
    buf.append("-a     all servers" + NL);
    buf.append("-t     servers of the given type" + NL);
    buf.append("-s     a particlular server" + NL);
    buf.append("       processing the activate command" + NL);
    buf.append("-----------------------------------------------------");

    // println prints the buffer's toString text in one write, so the block is not interleaved line
    // by line with other output from this thread.
    System.out.println(buf);
  }

  /**
   * Help for FlushLog; each usage form ends with a whichLog argument naming ServerLog or UserLog,
   * so the parameter column is padded wider to fit that name.
   */
  private void flushlog() {
    StringBuffer buf = new StringBuffer();

    buf.append("-----------------------------------------------------" + NL);
    buf.append("Directs the specified servers to close a log and" + NL);
    buf.append("open a new one in its place." + NL + NL);
    buf.append("Usage: FlushLog [-a] whichLog" + NL);
    buf.append("       FlushLog -t type whichLog" + NL);
    buf.append("       FlushLog -s host:opPort whichLog" + NL + NL);
    buf.append("Parameters:" + NL);
    buf.append("-a       all servers" + NL);
    buf.append("-t       servers of the given type" + NL);
    buf.append("-s       a particlular server" + NL);
    buf.append("whichLog specifies which log is being adjusted.  Use" + NL);
    buf.append("         ServerLog or UserLog" + NL);
    buf.append("-----------------------------------------------------");

    System.out.println(buf);
  }

  /**
   * Help for FlushStats, with the same three target forms as Activate and no extra argument.
   */
  private void flushstats() {
    StringBuffer buf = new StringBuffer();

    buf.append("-----------------------------------------------------" + NL);
    buf.append("Directs the specified servers to close their" + NL);
    buf.append("statistics file and open a new one in its place" + NL + NL);
    buf.append("Usage: FlushStats [-a]" + NL);
    buf.append("       FlushStats -t type" + NL);
    buf.append("       FlushStats -s host:opPort" + NL + NL);
    buf.append("Parameters:" + NL);
    buf.append("-a     all servers" + NL);
    buf.append("-t     servers of the given type" + NL);
    buf.append("-s     a particlular server" + NL);
    buf.append("-----------------------------------------------------");

    System.out.println(buf);
  }

  /**
   * Help for the format command handled by the Format class, which requires the flag plus at least
   * one item; the item names listed here are the words typed after -a or -d.
   */
  private void format() {
    StringBuffer buf = new StringBuffer();

    buf.append("-----------------------------------------------------" + NL);
    buf.append("Adds/deletes columns that are displayed when the List" + NL);
    buf.append("command is run" + NL + NL);
    buf.append("Usage: format -a <item list>" + NL);
    buf.append("       format -d <item list>" + NL + NL);
    buf.append("Parameters:" + NL);
    buf.append("       -a Add an item to the display" + NL);
    buf.append("       -d Delete an item from the display" + NL);
    buf.append("       <item list> Items to add/delete" + NL + NL);
    buf.append("Available items:" + NL);
    // Items are laid out three per row in fixed-width columns, so renaming one means re-padding
    // its row by hand.
    buf.append("       Server        Host           Port" + NL);
    buf.append("       OpPort        Version        TotMem" + NL);
    buf.append("       UsedMem       ConnClients    TransRate" + NL);
    buf.append("       ResTime       Load           Sessions" + NL);
    buf.append("       Files         Threads        Status" + NL);
    buf.append("-----------------------------------------------------");

    System.out.println(buf);
  }

  /**
   * General command list, printed for "help help", plain "help" and any unknown topic. Each name
   * here has a case-insensitive branch in invoke, so a new command needs both an entry here and a
   * branch there.
   */
  private void help() {
    StringBuffer buf = new StringBuffer();

    buf.append("-----------------------------------------------------" + NL);
    buf.append("Usage: help cmdName" + NL + NL);
    buf.append("Available commands:" + NL);
    buf.append("Activate - accept new sessions in quiesced servers" + NL);
    buf.append("FlushLog - close and reopen log files" + NL);
    buf.append("FlushStats - close and reopen statistics files" + NL);
    buf.append("Format - adds/deletes columns from the server list" + NL);
    buf.append("Help - display this message" + NL);
    buf.append("Housekeeping - run gc and house keeping tasks" + NL);
    buf.append("List - display servers" + NL);
    buf.append("Poll - display an updated server list" + NL);
    buf.append("Quiesce - stop accepting new sessions" + NL);
    buf.append("Quit - terminate SSAdmin w/o stopping servers" + NL);
    buf.append("Restart - stops and restarts servers" + NL);
    buf.append("SetMax - change the maximum number of servers" + NL);
    buf.append("SetMin - change the minimum number of servers" + NL);
    buf.append("SetTimer - change timer periods" + NL);
    buf.append("SetTrace - change the trace level" + NL);
    buf.append("Start - start additional servers" + NL);
    buf.append("Stop - stop servers" + NL);
    buf.append("Term - terminate execution of all servers and SSAdmin" + NL);
    buf.append("-----------------------------------------------------");

    System.out.println(buf);
  }

  /**
   * Help for HouseKeeping; the topic keyword is the single word housekeeping, matched without
   * regard to case.
   */
  private void housekeeping() {
    StringBuffer buf = new StringBuffer();

    buf.append("-----------------------------------------------------" + NL);
    buf.append("Runs server specific house keeping tasks and Java's" + NL);
    buf.append("garbage collector." + NL + NL);
    buf.append("Usage: HouseKeeping [-a]" + NL);
    buf.append("       HouseKeeping -t type" + NL);
    buf.append("       HouseKeeping -s host:opPort" + NL + NL);
    buf.append("Parameters:" + NL);
    buf.append("-a     all servers" + NL);
    buf.append("-t     servers of the given type" + NL);
    buf.append("-s     a particlular server" + NL);
    buf.append("-----------------------------------------------------");

    System.out.println(buf);
  }

  /**
   * Help for List, whose displayed columns are the ones the format command adds or removes.
   */
  private void list() {
    StringBuffer buf = new StringBuffer();

    buf.append("-----------------------------------------------------" + NL);
    buf.append("Lists the servers and their attributes." + NL + NL);
    buf.append("Usage: List [-a]" + NL);
    buf.append("       List -t type" + NL);
    buf.append("       List -s host:opPort" + NL + NL);
    buf.append("Parameters:" + NL);
    buf.append("-a     all servers" + NL);
    buf.append("-t     servers of the given type" + NL);
    buf.append("-s     a particlular server" + NL);
    buf.append("-----------------------------------------------------");

    System.out.println(buf);
  }

  /**
   * Help for Poll, with the same three target forms as List.
   */
  private void poll() {
    StringBuffer buf = new StringBuffer();

    buf.append("-----------------------------------------------------" + NL);
    buf.append("Displays an updated list of servers." + NL + NL);
    buf.append("Usage: Poll [-a]" + NL);
    buf.append("       Poll -t type" + NL);
    buf.append("       Poll -s host:opPort" + NL + NL);
    buf.append("Parameters:" + NL);
    buf.append("-a     all servers" + NL);
    buf.append("-t     servers of the given type" + NL);
    buf.append("-s     a particlular server" + NL);
    buf.append("-----------------------------------------------------");

    System.out.println(buf);
  }

  /**
   * Help for Quiesce, the counterpart of Activate, with the same three target forms.
   */
  private void quiesce() {
    StringBuffer buf = new StringBuffer();

    buf.append("-----------------------------------------------------" + NL);
    buf.append("Prevents the server from receiving new sessions." + NL + NL);
    buf.append("Usage: Quiesce [-a]" + NL);
    buf.append("       Quiesce -t type" + NL);
    buf.append("       Quiesce -s host:opPort" + NL + NL);
    buf.append("Parameters:" + NL);
    buf.append("-a     all servers" + NL);
    buf.append("-t     servers of the given type" + NL);
    buf.append("-s     a particlular server" + NL);
    buf.append("-----------------------------------------------------");

    System.out.println(buf);
  }

  /**
   * Help for Quit, which takes no parameters, so the block has only a description and a usage
   * line.
   */
  private void quit() {
    StringBuffer buf = new StringBuffer();

    buf.append("-----------------------------------------------------" + NL);
    buf.append("Exits SSAdmin and leaves the rest of the system in" + NL);
    buf.append("a fully functional state." + NL + NL);
    buf.append("Usage: Quit" + NL);
    buf.append("-----------------------------------------------------");

    System.out.println(buf);
  }

  /**
   * Help for Restart; only the -t type form is listed, and the text says it acts on one server of
   * that type.
   */
  private void restart() {
    StringBuffer buf = new StringBuffer();

    buf.append("-----------------------------------------------------" + NL);
    buf.append("Stops and restarts servers." + NL + NL);
    buf.append("Usage: Restart -t type" + NL);
    buf.append("Parameters:" + NL);
    buf.append("-t     one server of the given type" + NL);
    buf.append("-----------------------------------------------------");

    System.out.println(buf);
  }

  /**
   * Help for SetMax; the new limit is the last argument, as in "SetMax -t type 5", and no -s
   * host:opPort form is listed.
   */
  private void setmax() {
    StringBuffer buf = new StringBuffer();

    buf.append("-----------------------------------------------------" + NL);
    buf.append("Sets the maximum number of servers that are allowed" + NL);
    buf.append("for each type of server." + NL + NL);
    buf.append("Usage: SetMax [-a] max" + NL);
    buf.append("       SetMax -t type max" + NL);
    buf.append("Parameters:" + NL);
    buf.append("-a     all servers" + NL);
    buf.append("-t     servers of the given type" + NL);
    buf.append("max    new maximum value" + NL);
    buf.append("-----------------------------------------------------");

    System.out.println(buf);
  }

  /**
   * Help for SetMin, laid out like SetMax with the value as the last argument.
   */
  private void setmin() {
    StringBuffer buf = new StringBuffer();

    buf.append("-----------------------------------------------------" + NL);
    buf.append("Sets the minimum number of servers that are allowed" + NL);
    buf.append("for each type of server." + NL + NL);
    buf.append("Usage: SetMin [-a] min" + NL);
    buf.append("       SetMin -t type min" + NL);
    buf.append("Parameters:" + NL);
    buf.append("-a     all servers" + NL);
    buf.append("-t     servers of the given type" + NL);
    buf.append("min    new maximum value" + NL);
    buf.append("-----------------------------------------------------");

    System.out.println(buf);
  }

  /**
   * Help for SetTimer; the seconds value comes before the timer name, as in "SetTimer -a 30
   * LogTimer".
   */
  private void settimer() {
    StringBuffer buf = new StringBuffer();

    buf.append("-----------------------------------------------------" + NL);
    buf.append("Adjusts timer periods." + NL + NL);
    buf.append("Usage: SetTimer [-a] sec whichTimer" + NL);
    buf.append("       SetTimer -t type sec whichTimer" + NL);
    buf.append("       SetTimer -s host:opPort sec whichTimer" + NL + NL);
    buf.append("Parameters:" + NL);
    buf.append("-a         all servers" + NL);
    buf.append("-t         servers of the given type" + NL);
    buf.append("-s         a particlular server" + NL);
    buf.append("sec        seconds timer period will be set to" + NL);
    // The list of timer names wraps onto a second line, indented to the parameter column.
    buf.append("whichTimer SessionTimer, LogTimer, ThreadTimer, or" + NL);
    buf.append("           HouseKeepingTimer" + NL);
    buf.append("-----------------------------------------------------");

    System.out.println(buf);
  }

  /**
   * Help for SetTrace, which takes either one integer level or one or more named trace flags,
   * always followed by the log name; the six usage lines cover three targets times two value
   * forms.
   */
  private void settrace() {
    StringBuffer buf = new StringBuffer();

    buf.append("-----------------------------------------------------" + NL);
    buf.append("Adjusts trace levels." + NL + NL);
    buf.append("Usage: SetTrace [-a] level whichLog" + NL);
    buf.append("       SetTrace -t type level whichLog" + NL);
    buf.append("       SetTrace -s host:opPort level whichLog" + NL + NL);
    buf.append("       SetTrace [-a] traceFlag [traceFlag ...] whichLog" + NL);
    buf.append("       SetTrace -t type traceFlag [traceFlag ...] whichLog" + NL);
    buf.append("       SetTrace -s host:opPort traceFlag [traceFlag ...] whichLog" + NL);
    buf.append("Parameters:" + NL);
    buf.append("-a        all servers" + NL);
    buf.append("-t        servers of the given type" + NL);
    buf.append("-s        a particlular server" + NL);
    // The flag names are listed as the user types them, and level is described as an integer
    // encoding of these same flags.
    buf.append("traceFlag TRACE_NONE, TRACE_ENTERS_AND_EXITS, " + NL);
    buf.append("          TRACE_PARMS, TRACE_MSGS, TRACE_READ_MSGS, " + NL);
    buf.append("          TRACE_WRITE_MSGS, TRACE_ALL" + NL);
    buf.append("level     integer encoding of trace flags" + NL);
    buf.append("whichLog  ServerLog or UserLog" + NL);
    buf.append("-----------------------------------------------------");

    System.out.println(buf);
  }

  /**
   * Help for Start, which lists only the -t type form.
   */
  private void start() {
    StringBuffer buf = new StringBuffer();

    buf.append("-----------------------------------------------------" + NL);
    buf.append("Starts one server of each type or of each type in" + NL);
    buf.append("a group." + NL + NL);
    buf.append("Usage: Start -t type" + NL);
    buf.append("Parameters:" + NL);
    buf.append("-t     servers of the given type" + NL);
    buf.append("-----------------------------------------------------");

    System.out.println(buf);
  }

  /**
   * Help for Stop, which offers -t and -s but no -a form.
   */
  private void stop() {
    StringBuffer buf = new StringBuffer();

    buf.append("-----------------------------------------------------" + NL);
    buf.append("Stops a server." + NL + NL);
    buf.append("Usage: Stop -t type" + NL);
    buf.append("       Stop -s host:opPort" + NL + NL);
    buf.append("Parameters:" + NL);
    buf.append("-t     servers of the given type" + NL);
    buf.append("-s     a particlular server" + NL);
    buf.append("-----------------------------------------------------");

    System.out.println(buf);
  }

  /**
   * Help for Term, which takes no parameters; its text says it ends every process including
   * SSAdmin, unlike Quit.
   */
  private void term() {
    StringBuffer buf = new StringBuffer();

    buf.append("-----------------------------------------------------" + NL);
    buf.append("Terminates all processes including SSAdmin." + NL + NL);
    buf.append("Usage: Term" + NL);
    buf.append("-----------------------------------------------------");

    System.out.println(buf);
  }
}
