package ORG.fenrotra.opserve.tty;

import ORG.fenrotra.ber.BerConnect;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.util.IniFile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 * The operator console of the OpServe. It reads one command a line, finds its Cmd with
 * getCmd and runs it; the commands themselves are carried out by the OpServe.
 * <p>
 * Start: <code>SSAdmin SSAdmin.ini</code>. The ini file gives
 * <code>[SSAdmin] OpServeExecCmd</code> (how to start the OpServe when it is not running),
 * <code>connFile</code> (the OpServe.conn the OpServe writes) and
 * <code>MaxConnectRetries</code> (5), and the List columns in <code>[List] Item1..N</code>.
 */
public class SSAdmin {
	/**
	 * Read timeout, in seconds, for a command that waits for the OpServe's reply. The OpServe
	 * sends nothing, and keeps the connection open, when the command fails.
	 */
	private static final int REPLY_TIMEOUT = 30;

	/**
	 * The console's settings; the List columns come from here.
	 */
	private static IniFile ini = null;

	/**
	 * The one List command: Format changes its columns, so every user of getCmd must get the
	 * same instance.
	 */
	private static List listCmd = null;

	protected String opserveConnFile = null;
	protected int maxConnectRetries = 5;
	protected String[] progArray = null;

	private String opserveHost = null;
	private int opservePort = 0;

	public static void main(String args[]) {
		String iniFileName = (args.length > 0) ? args[0] : "SSAdmin.ini";
		SSAdmin ssadmin = new SSAdmin();
		try {
			ini = new IniFile(iniFileName);
			ssadmin.opserveConnFile = ini.getValue("SSAdmin", "connFile");
			ssadmin.maxConnectRetries = ini.getIntValue("SSAdmin", "MaxConnectRetries", 5);
			StringTokenizer execToker = new StringTokenizer(ini.getValue("SSAdmin", "OpServeExecCmd", ""));
			ssadmin.progArray = new String[execToker.countTokens()];
			for (int i = 0; execToker.hasMoreTokens(); i++)
				ssadmin.progArray[i] = execToker.nextToken();
			ssadmin.connectToOpServe();
		}
		catch (Exception e) {
			System.out.println("Unable to start or connect to the OpServe: ");
			System.out.println(e);
			System.out.println("Check file permissions and system configuration");
			System.exit(1);
		}

		System.out.println("Connected to the OpServe at " + ssadmin.opserveHost + ":"
				   + ssadmin.opservePort + ". Type help for the commands.");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		while (true) {
			System.out.print("SSAdmin> ");
			System.out.flush();
			String line = null;
			try {
				line = in.readLine();
			}
			catch (Exception e) {
			}
			// End of input ends the console, as Quit does; the servers keep running.
			if (line == null)
				break;

			StringTokenizer cmdTokenizer = new StringTokenizer(line);
			if (!cmdTokenizer.hasMoreTokens())
				continue;
			String input = cmdTokenizer.nextToken();
			StringBuffer cmdName = new StringBuffer();
			try {
				Cmd theCmd = getCmd(input, cmdName);
				theCmd.invoke(cmdName.toString(), cmdTokenizer, ssadmin);
			}
			catch (ClassNotFoundException cnfe) {
				System.out.println(input + " is not a valid command.  Type help for the commands.");
				continue;
			}
			catch (Exception e) {
				System.out.println("The " + input + " command failed: " + e);
				continue;
			}
			// Term stops every server and the OpServe, and so the console too (see Help).
			if ("term".equals(cmdName.toString()))
				break;
		}
		System.out.println();
	}

	/**
	 * Finds the command for name (any case) and puts its lower-case name, as the OpServe
	 * expects it, into canonicalName. List, Poll, Help, Quit and Format run here; every
	 * other known command is sent to the OpServe as it stands.
	 * @exception ClassNotFoundException name is no command
	 */
	static Cmd getCmd(String name, StringBuffer canonicalName)
		throws ClassNotFoundException
	{
		String cmdName = name.toLowerCase();
		canonicalName.setLength(0);
		canonicalName.append(cmdName);

		if ("list".equals(cmdName)) {
			synchronized (SSAdmin.class) {
				if (listCmd == null)
					listCmd = new List(ini);
			}
			return listCmd;
		}
		if ("poll".equals(cmdName))
			return new Poll();
		if ("help".equals(cmdName))
			return new Help();
		if ("quit".equals(cmdName))
			return new Quit();
		if ("format".equals(cmdName))
			return new Format();
		if ("activate".equals(cmdName) || "flushlog".equals(cmdName)
		    || "flushstats".equals(cmdName) || "housekeeping".equals(cmdName)
		    || "quiesce".equals(cmdName) || "restart".equals(cmdName)
		    || "setmax".equals(cmdName) || "setmin".equals(cmdName)
		    || "settimer".equals(cmdName) || "settrace".equals(cmdName)
		    || "start".equals(cmdName) || "stop".equals(cmdName)
		    || "term".equals(cmdName) || "update".equals(cmdName))
			return new Cmd();
		throw new ClassNotFoundException(name);
	}

	/**
	 * Finds the OpServe through the host and port in opserveConnFile. When nothing answers
	 * there, the OpServe is started with progArray, and the file is read again, once a
	 * second, up to maxConnectRetries times.
	 * @exception Exception the OpServe could not be reached
	 */
	public void connectToOpServe() throws Exception {
		if (tryConnect())
			return;
		Runtime.getRuntime().exec(progArray);
		for (int i = 0; i < maxConnectRetries; i++) {
			Thread.sleep(1000);
			if (tryConnect())
				return;
		}
		throw new Exception("No OpServe answers at the address in " + opserveConnFile);
	}

	private boolean tryConnect() {
		try {
			IniFile connIni = new IniFile(opserveConnFile);
			String host = connIni.getValue("OpServe", "Host");
			int port = connIni.getIntValue("OpServe", "Port", 0);
			// The OpServe takes a connection that sends nothing as no request.
			Socket sock = new Socket(host, port);
			sock.close();
			opserveHost = host;
			opservePort = port;
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Sends a request to the OpServe without waiting: the OpServe answers only list.
	 */
	public void sendRequest(BerString request) {
		try {
			BerConnect conn = new BerConnect(opserveHost, opservePort);
			try {
				conn.sendRequest(request);
			}
			finally {
				conn.close();
			}
		}
		catch (Exception e) {
			System.out.println("Unable to send the command to the OpServe: " + e);
		}
	}

	/**
	 * Sends a request to the OpServe and returns its reply, or null when none comes.
	 */
	public DataDir doRequest(BerString request) {
		try {
			BerConnect conn = new BerConnect(opserveHost, opservePort, REPLY_TIMEOUT);
			try {
				return new DataDir(conn.doRequest(request));
			}
			finally {
				conn.close();
			}
		}
		catch (Exception e) {
			System.out.println("No reply from the OpServe: " + e);
			return null;
		}
	}
}
