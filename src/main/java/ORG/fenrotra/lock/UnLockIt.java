/*
 * Removes the entry for the requested lock's key from the shared static lock table and replies
 * with a BER directory holding a status string and, after a removal, the removed lock's fields.
 * runit fills tmpLock and status, which createBERResponse then reads, so runit must run first.
 */
package ORG.fenrotra.lock;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;

/**
 * UnLockIt attempts to unlock the passed lock.
 */

public class UnLockIt implements LockCommand {

    private Lock tmpLock;
    private String status;

    public UnLockIt() {
        tmpLock = null;
        status = "";
    }

    /**
     * Actual logic to process this command goes here.
     */
    public BerString runit(LockManager lockManager) {
        synchronized (LockManager.lockTable) {
            // Checking and removing inside one synchronized block stops other code that
            // synchronizes on the table from removing the entry in between.
            if (LockManager.lockTable.containsKey(lockManager.lock.getLockKey())) {
                tmpLock = (Lock) LockManager.lockTable.remove(lockManager.lock
                        .getLockKey());
                status = "Unlocked";
                return createBERResponse();
            }
            status = "No Lock Exists";
            return createBERResponse();
        }
    }

    /**
     * Constructs a BerResponse to send back to the caller.
     */
    public BerString createBERResponse() {
        DataDir dir = new DataDir(Lock.ROOT, (byte) 1);
        dir.daddChar(1040, (byte) 2, status);
        // tmpLock stays null when no key matched, so only the status is sent.
        if (tmpLock != null) {
            DataDir sub = dir.add(1050, 2);
            sub.add(Lock.USER, 2, tmpLock.getLockUserId());
            sub.add(Lock.KEY, 2, tmpLock.getLockKey());
            sub.add(Lock.DESC, 2, tmpLock.getLockDesc());
            sub.add(Lock.TYPE, 2, tmpLock.getLockType());
            sub.add(Lock.TIMEOUT, 2, tmpLock.getTimeout());
        }
        return new BerString(dir);
    }
}
