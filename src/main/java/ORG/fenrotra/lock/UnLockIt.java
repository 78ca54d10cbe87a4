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
        DataDir dir = new DataDir(1000, (byte) 1);
        dir.daddChar(1040, (byte) 2, status);
        if (tmpLock != null) {
            DataDir sub = dir.add(1050, 2);
            sub.add(1010, 2, tmpLock.getLockUserId());
            sub.add(1020, 2, tmpLock.getLockKey());
            sub.add(1030, 2, tmpLock.getLockDesc());
            sub.add(1060, 2, tmpLock.getLockType());
            sub.add(1070, 2, tmpLock.getTimeout());
        }
        return new BerString(dir);
    }
}
