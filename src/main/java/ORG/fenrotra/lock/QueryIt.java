package ORG.fenrotra.lock;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A QueryIt queries the LockManager for a list of locks that match the
 * parameters of the lock. Null parameters indicate that any value is
 * accepted as a valid match. The criteria are and'd so if lockDesc is null and
 * lockKey is a particular value the records returned need only match the lockKey.
 * If no parameters are specified all locks are returned.
 */

public class QueryIt implements LockCommand {

    private Lock tmpLock;
    private String status;
    private Vector matches;

    public QueryIt() {
        tmpLock = null;
        status = "";
        matches = null;
    }

    public BerString runit(LockManager lockManager) {
        Enumeration keys = LockManager.lockTable.keys();
        String lkUID = lockManager.lock.getLockUserId();
        String lkKey = lockManager.lock.getLockKey();
        String lkDesc = lockManager.lock.getLockDesc();
        while (keys.hasMoreElements()) {
            boolean match = true;
            String key = (String) keys.nextElement();
            tmpLock = (Lock) LockManager.lockTable.get(key);
            if (tmpLock == null)
                continue;
            if (lkKey != null)
                if (!lkKey.equals(tmpLock.getLockKey()))
                    match = false;
            if (lkDesc != null)
                if (!lkDesc.equals(tmpLock.getLockDesc()))
                    match = false;
            if (lkUID != null)
                if (!(lkUID.equals(tmpLock.getLockUserId())))
                    match = false;
            if (match) {
                if (matches == null)
                    matches = new Vector();
                matches.addElement(tmpLock);
            }
        }
        if (matches != null) {
            status = "Record Exists";
            return createBERResponse();
        }

        status = "No Record Exists";
        return createBERResponse();
    }

    /**
     * Create a BER Response to send back to the client.
     */

    public BerString createBERResponse() {
        DataDir dir = new DataDir(Lock.ROOT, (byte) 1);
        dir.daddChar(1040, (byte) 2, status);
        if (matches != null) {
            int size = matches.size();
            for (int i = 0; i < size; i++) {
                tmpLock = (Lock) matches.elementAt(i);
                DataDir sub = dir.add(1050, 2);
                sub.add(Lock.KEY, 2, tmpLock.getLockKey());
                sub.add(Lock.DESC, 2, tmpLock.getLockDesc());
                sub.add(Lock.USER, 2, tmpLock.getLockUserId());
                sub.add(Lock.TIMEOUT, 2, tmpLock.getTimeout());
                sub.add(Lock.TIMESTAMP, 2, tmpLock.getTimeStamp());
                sub.add(Lock.TYPE, 2, tmpLock.getLockType());
            }

        }
        return new BerString(dir);
    }



}
