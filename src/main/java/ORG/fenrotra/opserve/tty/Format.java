/*
 * Handles the format command, which turns List display columns on or off. The first token picks
 * add (-a) or delete (-d), ignoring case. Every remaining token is passed as an item name to the
 * List command object obtained from SSAdmin.
 */
package ORG.fenrotra.opserve.tty;

import java.util.StringTokenizer;

class Format extends Cmd {
  public static final boolean DEBUG = false;

  public boolean invoke(String cmdName, StringTokenizer cmdTokenizer,
			SSAdmin ssadmin) {
    // Needs at least the flag plus one item; with fewer tokens nothing is changed.
    if (cmdTokenizer.countTokens() < 2) {
      System.out.println("Bad syntax in format command.");
    }
    else {
      String cmdFlag = cmdTokenizer.nextToken();
      
      if ("-a".equalsIgnoreCase(cmdFlag)) {
	addItems(cmdTokenizer);
      }
      else if ("-d".equalsIgnoreCase(cmdFlag)) {
	deleteItems(cmdTokenizer);
      }
      else {
	System.out.println("Usage: Format <-a | -d> item list");
      }
    }
    
    return true;
  }
  
  private void addItems(StringTokenizer cmdTokenizer) {
    try {
      StringBuffer name = new StringBuffer();
      List listCmd = (List) SSAdmin.getCmd("List", name);

      while (cmdTokenizer.hasMoreTokens()) {
	listCmd.enableItem(cmdTokenizer.nextToken());
      }
    }
    catch (Exception e) {
      // Items handled before a failure stay changed, because the loop stops at the first
      // exception.
      System.out.println("Some items may not have been added: " + e);
    }
  }
  
  private void deleteItems(StringTokenizer cmdTokenizer) {
    try {
      StringBuffer name = new StringBuffer();
      List listCmd = (List) SSAdmin.getCmd("List", name);

      while (cmdTokenizer.hasMoreTokens()) {
	listCmd.disableItem(cmdTokenizer.nextToken());
      }
    }
    catch (Exception e) {
      System.out.println("Some items may not have been deleted: " + e);
    }
  }
}
