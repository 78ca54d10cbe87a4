package ORG.fenrotra.lock;

import ORG.fenrotra.ber.DataDir;

import java.util.Vector;

/**
 * What a LockClient call brought back.
 */
public class LockResponse
{
	/**
	 * 0 done, 1 refused or nothing found, 2 the Lock Server could not be reached.
	 */
	public int status = 2;

	/**
	 * The Locks listed in the reply, also on a refusal so the holder can be seen; null when no
	 * reply came.
	 */
	public Vector results = null;

	/**
	 * The reply as the server sent it, or null.
	 */
	public DataDir response = null;
}
