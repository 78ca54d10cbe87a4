package ORG.fenrotra.lock;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;

/**
 * A Touch touches a lock. The significance is that it updates the
 *         timestamp to reflect the fact that the lock is being used and hence
 *         it should not be garbage collected. To change the timeout it is
 *         necessary to build the Lock Object with a timeout other than -1.
 */

public class Touch implements LockCommand {

    private Lock tmpLock;
    private String status;

    public Touch() {
        tmpLock = null;
        status = "";
    }

    /**
     * Actual logic to process this command.
     */
    public BerString runit(LockManager lockManager) {

        synchronized (LockManager.lockTable) {
            tmpLock = (Lock) LockManager.lockTable.get(lockManager.lock
                    .getLockKey());
            if (tmpLock != null) {
                tmpLock.setTimeStamp(System.currentTimeMillis());
                if (lockManager.lock.getTimeout() != -1)
                    tmpLock.setTimeout(lockManager.lock.getTimeout());
                status = "Touched";
                return createBERResponse();
            }
            status = "No Lock Exists";
            return createBERResponse();
        }
    }

    /**
     * Construct a BerResponse to send back to the calling application.
     */

    public BerString createBERResponse() {
        DataDir dir = new DataDir(Lock.ROOT, (byte) 1);
        dir.daddChar(1040, (byte) 2, status);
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
