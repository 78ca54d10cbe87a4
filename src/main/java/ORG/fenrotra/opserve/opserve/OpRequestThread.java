package ORG.fenrotra.opserve.opserve;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.log.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

/**
 * A thread that fields an incoming request, which is a realization
 * of the <code>ORG.fenrotra.opserve.serverState</code> object in a BER encoded
 * <code>ORG.fenrotra.ber.String</code> object.
 */

public class OpRequestThread extends Thread {
	private Socket sock;
	private OpServe opserve;

	public static final int OP_ROOT = 0;

	public static final int OP_METHOD = 100;

	public static final int UI_PARMS = 300;

	public static final int HOST_ID = 400;

	public static final int SERVER_VECTOR = 500;

	private static final String NL = System.getProperty("line.separator");

	/**
	 * Construct a new <code>RequestThread</code> using the provided socket,
	 * that will typically be a response to <code>accept()</code>.
	 * 
	 * @param s
	 *            the socket
	 * @param ops
	 *            the <code>ORG.fenrotra.opserve.OpServe</code> object
	 */
	public OpRequestThread(Socket s, OpServe ops) {
		sock = s;
		opserve = ops;
	}

	/**
	 * Read the <code>ORG.fenrotra.ber.String</code> object from the incoming
	 * socket, take whatever action was requested by the client, and respond 
	 * with a realization of the requested object in a BER encoded
	 * <code>ORG.fenrotra.ber.String</code> object.
	 */
	public void run() {
		String mthd = "OpRequestThread.run";
		Log.out.println(1, mthd, "Enter method");
		try {
			// Read the server's (incoming) registration and turn it into Data Directories:
			BerString reqBer = new BerString(sock.getInputStream());
			DataDir reqDir = new DataDir(reqBer);
			Log.out.println(8, mthd, "Incoming BER Request:" + NL + reqDir);
			// Iterate through the fields to find the method, which might be register/unregister:
			String method = null;
			String uiParms = null;
			ServerState state = null;
			if(reqDir.fldid() != OpRequestThread.OP_ROOT)
				throw new Exception("Unrecognized request received.");
			for(DataDir subdir = reqDir.child();subdir != null;subdir = subdir.next()) {
				switch(subdir.fldid()) {
					case OP_METHOD:
						method = subdir.dgetChar();
						break;
					case UI_PARMS:
						uiParms = subdir.dgetChar();
						break;
					case ServerState.STATE_DIR:
						// Server registration record
						state = new ServerState(subdir);
						break;
					default:
						break;
				}
			}
			if(method == null)
				throw new Exception("Unrecognized method received.");
			if(method.equals("register")) {
				String id = opserve.register(state);
				// Prepare and reply with a Data Directory containing the host-id of the registering host:
				DataDir resDir = new DataDir(OP_ROOT, (byte)1);
				resDir.daddChar(HOST_ID, (byte)0, id);
				BerString resBer = new BerString(resDir);
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
				out.write(resBer.record());
				out.close();
				Log.out.println(8, mthd, "BER Response: " + NL + resDir);					
			} else if(method.equals("unregister")) {
				opserve.unregister(state);
			} else if(method.equals("update")) {
				opserve.update(state);
			} else if(method.equals("uiCmd")) {
				DataDir response = (DataDir)opserve.uiCmd(uiParms);
				if(response != null) {
					BerString respBer = new BerString(response);
					DataOutputStream out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
					out.write(respBer.record());
					out.close();
				}
			} else {
				throw new Exception("Unrecognized method received");
			}
		} catch (EOFException e) {
		} catch (Exception excp) {
			excp.printStackTrace();
		} finally {
			try {
				sock.close();
			} catch (IOException e) {
			}
		}
		Log.out.println(1, mthd, "Exit method.");
	}

}
