package ORG.fenrotra.zbase.server;

import ORG.fenrotra.db.Db;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.opserve.opsmanager.OpsManager;

import java.util.StringTokenizer;

/**
 * The operations routines of ZBase (the default [Operations] class). Besides the log and stop
 * commands it takes the update command "updatemode <db>" / "normalmode <db>" that the database
 * update tools send (update -t zbase ...), which switches the database's search mode.
 */
public class ZBaseOpsManager extends OpsManager {

    public ZBaseOpsManager() throws Exception {
        super();
    }

    /** Stops taking associations; the process ends when the last one ends. */
    public void stopGracefully() {
        Log.out.println("ZBaseOpsManager.stopGracefully()", "Graceful STOP Request received from Operations Server.");
        ZBase.stopGracefully();
    }

    public void stopImmediately() {
        Log.out.println("ZBaseOpsManager.stopImmediately()", "STOP Request received from Operations Server. Shutdown ZBase.");
        try {
            unRegister();
        } catch (Exception e) {
        }
        Log.out.close();
    }

    public void update(String command) {
        Log.out.println("ZBaseOpsManager.update()", "Ops command: " + command);
        StringTokenizer t = new StringTokenizer((command == null) ? "" : command);
        if (t.countTokens() < 2)
            return;
        String mode = t.nextToken();
        String db = t.nextToken();
        if (mode.equalsIgnoreCase("updatemode"))
            Db.setSearchMode(db, Db.UPDATE);
        else if (mode.equalsIgnoreCase("normalmode"))
            Db.setSearchMode(db, Db.OPEN);
    }

    public void setTraceLevel(int traceLevel, String whichLog) {
        Log.out.println("ZBaseOpsManager.setTraceLevel()", "Adjusting the trace level to " + traceLevel + " for " + whichLog);
        Log.out.putTraceLevel(traceLevel);
    }
}
