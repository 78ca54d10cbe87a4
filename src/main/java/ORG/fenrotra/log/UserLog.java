package ORG.fenrotra.log;

/**
 * UserLog.java
 *
 * The trace log of one user session. Loaded by name as the default session log class;
 * it writes like Log.
 */
public class UserLog extends Log
{
	public UserLog()
	{
	}
}
