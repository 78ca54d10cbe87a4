package ORG.fenrotra.stats;

import ORG.fenrotra.util.IniFile;

import java.util.Vector;

/**
 * Stats.java
 *
 * Base of the statistics classes. A server loads its class by name ([Stats] statsclass,
 * default JaSSIUserStats) into statsOut and opens it with its ini, host and port.
 */
public abstract class Stats
{
	/**
	 * The server's statistics. Until a server sets it up it is an unopened JaSSIUserStats,
	 * which writes nowhere, so sessions can write their stats before (or without) setup.
	 */
	public static Stats statsOut = new JaSSIUserStats();

	/** Opens the statistics for the server at host:port, with settings from ini. */
	public abstract void open(IniFile ini, String host, int port);

	/** Opens again, in a new file, after close(). */
	public abstract void open();

	public abstract void close();

	/** Starts a new file if the roll-over interval has passed at time now. */
	public abstract void rollOver(long now);

	/**
	 * Records the entries of v. user is the session's UserStateObject, or null when there is
	 * no session. It is typed Object so that this package does not need the jassi package.
	 */
	public abstract void write(Object user, Vector v);
}
