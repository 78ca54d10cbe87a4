/*
 * Runs single admin commands against an OpServe without an interactive prompt. Construction reads
 * the "SSAdmin" ini section for the OpServe launch command, the connection file and the retry
 * limit, then connects. get and free keep a static pool, so a client for the same ini file name
 * can be reused. execCmd resolves a command class from the first word and invokes it with the
 * remaining tokens.
 */
package ORG.fenrotra.opserve.tty;

import ORG.fenrotra.util.IniFile;

import java.io.FileInputStream;
import java.util.StringTokenizer;
import java.util.Vector;

public class OpsClient extends SSAdmin {
	private String iniFileName = null;

	/**
	 * Runs one fixed "stop" command using SSAdmin.ini and prints the return code.
	 */
	public static final void main(String args[]) {
		OpsClient o = new OpsClient("SSAdmin.ini");
		int rc = o.execCmd("stop -t jassi");
		System.out.println("rc = "+rc);
	}

	/**
	 * Clients handed back by free, waiting to be reused by get.
	 */
	private static Vector oldOpsClients = new Vector();

	/**
	 * Takes the first pooled client whose ini file name is equal out of the pool; otherwise
	 * constructs, and so connects, a new one.
	 */
	public static synchronized OpsClient get(String iniFileName) {
		int i, size = oldOpsClients.size();
		OpsClient o = null;
		for (i = 0; i < size; i++) {
			o = (OpsClient)oldOpsClients.elementAt(i);
			if (o.iniFileName.equals(iniFileName)) {
				oldOpsClients.remove(o);
				return o;
			}
		}
		return new OpsClient(iniFileName);
	}

	public synchronized void free() {
		oldOpsClients.addElement(this);
	}

	public OpsClient(String iniFileName) {
		this.iniFileName = iniFileName;
		try {
			// begin I/O
			FileInputStream fin = new FileInputStream(iniFileName);
			IniFile ini;
			StringTokenizer execToker;
			// The file is closed in the finally block even when parsing fails; a missing
			// OpServeExecCmd value makes the StringTokenizer throw, which the outer catch reports.
			try {
				ini = new IniFile(fin);
				String execCmd = ini.getValue("SSAdmin", "OpServeExecCmd");
				execToker = new StringTokenizer(execCmd);
			} finally {
				fin.close();
			}
			int i = 0;
			// end I/O
			opserveConnFile = ini.getValue("SSAdmin", "connFile");
			// Defaults to 5 retries when the key is missing.
			maxConnectRetries = ini.getIntValue("SSAdmin", "MaxConnectRetries", 5);
			// The launch command is split on whitespace into program and arguments.
			progArray = new String[execToker.countTokens()];
			while (execToker.hasMoreTokens()) {
				progArray[i++] = execToker.nextToken();
			}
			// Any failure, including a missing ini file, is only printed, so the constructor still
			// returns a client that may not be connected.
			connectToOpServe();
			Thread.currentThread().sleep(2000);
		} // end try
		catch (Throwable t) {
			System.out.println("Unable to start or connect to the OpServe: ");
			System.out.println(t);
			System.out.println("Check file permissions and system configuration");
		} // end catch
	}

	/**
	 * Returns -1 for a blank command, an unknown command class or any exception, and 0 otherwise;
	 * invoke's boolean result is ignored.
	 */
	public int execCmd(String command) {
		String input = "";
		try { // begin try
			StringTokenizer cmdTokenizer = new StringTokenizer(command);
			StringBuffer cmdName = new StringBuffer();
			Cmd theCmd = null;

			if (!cmdTokenizer.hasMoreTokens())
				return -1;

			input = cmdTokenizer.nextToken();
			theCmd = getCmd(input, cmdName);
			theCmd.invoke(cmdName.toString(), cmdTokenizer, this);
			return 0;
		} // end try
		catch (ClassNotFoundException cnfe) {
			System.out.println(input+" is not a valid command.");
			return -1;
		} // end catch
		catch (Exception e) {
			e.printStackTrace();
			return -1;
		} // end catch
	}
}
