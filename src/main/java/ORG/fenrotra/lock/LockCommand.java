/*
 * Contract for lock commands: runit acts on the manager and returns the reply.
 */
package ORG.fenrotra.lock;

import ORG.fenrotra.ber.BerString;

public interface LockCommand
{
	public BerString runit(LockManager lm);
	public BerString createBERResponse();

}
