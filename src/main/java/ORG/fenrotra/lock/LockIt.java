/*
 * Lock command that claims a key in the shared lock table if it is free. It replies with a status
 * and, if the key was already held, with the current holder's details.
 */
package ORG.fenrotra.lock;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;

public class LockIt
implements LockCommand
{
	private Lock tmpLock = null;
	private String status = "";

	public BerString runit(LockManager lm)
	{
		// The lookup and the insert share one synchronized block, so two requests for the same key
		// cannot both find it free and both store a lock.
		synchronized( lm.lockTable )
		{
			tmpLock = (Lock)lm.lockTable.get(lm.lock.getLockKey());
			if( tmpLock == null )
			{
				lm.lockTable.put(lm.lock.getLockKey(), lm.lock);
				status = "Locked";
				return createBERResponse();
			}
			else
			{
				status = "Lock Exists";
				return createBERResponse();
			} // else
		} // end sync section
	}
	
	public BerString createBERResponse()
	{
		DataDir dir = new DataDir(Lock.ROOT, (byte)1);
		dir.daddChar(1040, (byte)2, status);
		DataDir subdir;
		
		// tmpLock is null after a successful lock, so only a "Lock Exists" reply carries the
		// holder's fields.
		if( tmpLock != null )
		{
			subdir = dir.add(1050, 2);
			subdir.add(Lock.USER, 2, tmpLock.getLockUserId());
			subdir.add(Lock.KEY, 2, tmpLock.getLockKey());
			subdir.add(Lock.DESC, 2, tmpLock.getLockDesc());
			subdir.add(Lock.TYPE, 2, tmpLock.getLockType());
			subdir.add(Lock.TIMEOUT, 2, tmpLock.getTimeout());
			subdir.add(Lock.TIMESTAMP, 2, tmpLock.getTimeStamp());
		} // if tmpLock not null
		
		return new BerString(dir);
	}
}
