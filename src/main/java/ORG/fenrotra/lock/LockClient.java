package ORG.fenrotra.lock;

import ORG.fenrotra.ber.BerConnect;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;

import java.util.Vector;

/**
 * Client of the Lock Server. Each call opens a connection, sends one request (see Lock for
 * its layout) and reads the one reply. None of the calls throws: a server that cannot be
 * reached gives status 2.
 */
public class LockClient
{
	private String host;
	private int port;

	public LockClient(String host, String port)
	{
		this(host, Integer.parseInt(port.trim()));
	}

	public LockClient(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	/**
	 * Locks key for user with the server's default timeout.
	 */
	public LockResponse lock(String user, String key, String desc)
	{
		return doRequest("LockIt", user, key, desc, 0);
	}

	/**
	 * Locks key for user for timeout milliseconds. A timeout of 0 is not sent, so the server's
	 * default applies (DoLock passes 0 when no timeout is given); below 0 never times out.
	 */
	public LockResponse lock(String user, String key, String desc, int timeout)
	{
		return doRequest("LockIt", user, key, desc, timeout);
	}

	public LockResponse unlock(String user, String key)
	{
		return doRequest("UnLockIt", user, key, null, 0);
	}

	/**
	 * Lists the locks matching every non-null argument; null matches anything.
	 */
	public LockResponse query(String user, String key, String desc)
	{
		return doRequest("QueryIt", user, key, desc, 0);
	}

	/**
	 * Renews the time stamp of the lock on key; a timeout other than -1 (milliseconds) also
	 * replaces its timeout (0 puts back the server default).
	 */
	public LockResponse touch(String user, String key, int timeout)
	{
		return doRequest("Touch", user, key, null, timeout);
	}

	/**
	 * The timeout is sent only when it is not 0. The command goes by its short class name:
	 * the server tries the name itself and then the name in each package of its
	 * [PackageOrder].
	 */
	private LockResponse doRequest(String command, String user, String key, String desc,
								   long timeout)
	{
		LockResponse lr = new LockResponse();
		DataDir req = new DataDir(Lock.ROOT, 1);
		req.add(Lock.COMMAND, 2, command);
		if (user != null)
			req.add(Lock.USER, 2, user);
		if (key != null)
			req.add(Lock.KEY, 2, key);
		if (desc != null)
			req.add(Lock.DESC, 2, desc);
		if (timeout != 0)
			req.add(Lock.TIMEOUT, 2, timeout);

		DataDir reply;
		try
		{
			BerConnect conn = new BerConnect(host, port);
			try
			{
				reply = new DataDir(conn.doRequest(new BerString(req)));
			}
			finally
			{
				conn.close();
			}
		}
		catch (Exception e)
		{
			return lr; // status 2
		}

		lr.response = reply;
		lr.results = new Vector();
		String text = null;
		for (DataDir sub = reply.child(); sub != null; sub = sub.next())
		{
			if (sub.fldid() == 1040)
				text = sub.getString();
			else if (sub.fldid() == 1050 && sub.child() != null)
				lr.results.addElement(new Lock(sub));
		}
		if ("Locked".equals(text) || "Unlocked".equals(text) || "Touched".equals(text)
			|| "Record Exists".equals(text))
			lr.status = 0;
		else
			lr.status = 1;
		return lr;
	}
}
