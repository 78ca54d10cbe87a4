package ORG.fenrotra.log;

/**
 * StatsLog.java
 *
 * The statistics log: one comma-separated line per entry, written as given (no time or id
 * prefix). It has its own StatsLog.out. Until it is opened it writes nowhere, since OpServe
 * opens it only when [Stats] names a file or directory.
 */
public class StatsLog extends Log
{
	public static StatsLog out = new StatsLog();

	public StatsLog()
	{
	}

	protected String format(String method, Object msg)
	{
		return String.valueOf(msg);
	}
}
