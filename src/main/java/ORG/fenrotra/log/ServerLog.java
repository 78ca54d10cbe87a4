package ORG.fenrotra.log;

/**
 * ServerLog.java
 *
 * The server trace log (Log.out of a server). Loaded by name as the default
 * [ServerTrace] traceclass; it writes like Log.
 */
public class ServerLog extends Log
{
	public ServerLog()
	{
	}
}
