/*
 * Handles one holding-server request on its own thread and writes the BER-encoded reply back to
 * the client's output stream. The package constructor starts a CancellableThread on the new
 * object, and run calls handle. handle decodes the message into a DataDir, checks the outer
 * holding-application tag and dispatches on the child's field id, leaving the reply in the
 * response field. A thrown exception, a cancelled thread or an unmatched request type gets the
 * no-holding reply instead of none. initStats sets a static Stats object shared by all handlers,
 * and processHoldingInfoReq writes to it after each holdings request.
 */
package ORG.fenrotra.HoldingServer;

import ORG.fenrotra.Newton.query.BitSet;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.stats.Stats;
import ORG.fenrotra.util.CancellableThread;
import ORG.fenrotra.util.IniFile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class TransactionHandler implements Runnable {

    private static boolean DEBUG = false;
    private static final boolean timeit = false;
    /**
     * Transaction sequence number shared by all handler threads; handle only increments it under
     * the class lock.
     */
    private static int counter = 0;

    static boolean initialized = false;

    /* Stats object, set from the Ini.  Stays null, and no stats are collected,
    * if statsClass is not set.                                                       */
    static Stats stats;

    /**
     * Loads the class named by the statsClass entry of the Stats section, instantiates it with its
     * no-argument constructor and opens it for this host and port. With no entry the method
     * returns and stats stays null, and any exception while loading or opening is swallowed. DEBUG
     * is taken from trace level 8 first.
     */
    public static void initStats(IniFile ini, String host, int port) {
        DEBUG = ORG.fenrotra.log.Log.out.traceOn(8);
        String t = ini.getValue("Stats", "statsClass");
        if (t == null) {
            return;
        }
        ORG.fenrotra.log.Log.out.println("Statistics Class     : " + t);
        try {
            Class statsClass = Class.forName(t);
            if (statsClass != null) {
                stats = (Stats) statsClass.newInstance();
                stats.open(ini, host, port);
            }
        } catch (Exception e) {
        }
    }

    static void statsClose() {
        if (stats != null) {
            stats.close();
        }
    }
    protected BerString message, response;
    protected DataOutputStream dataOut;

    /**
     * The fields are assigned before start because the new thread calls run on this object at
     * once. The thread joins the given group, so the caller can count the active handlers.
     */
    TransactionHandler(BerString message, ThreadGroup t, DataOutputStream dataOut) {
        this.message = message;
        this.dataOut = dataOut;
        ORG.fenrotra.util.CancellableThread thread = new ORG.fenrotra.util.CancellableThread(t, this, "txh:" + System.currentTimeMillis());
        thread.start();
    }

    /**
     * Starts no thread; a caller can invoke handle directly and read the reply from response.
     */
    TransactionHandler() {
    }

    public void run() {
        long startTime = System.currentTimeMillis();
        handle(this.message);
        long endTime = System.currentTimeMillis();
        System.out.println("PT: " + (endTime - startTime));
        if (this.response != null) {
            // Handlers for one connection share the same stream, so the lock keeps each reply's
            // bytes together and flushes them before another handler can write.
            synchronized (this.dataOut) {
                try {
                    this.dataOut.write(this.response.record(), 0, this.response.record().length);
                    this.dataOut.flush();
                } catch (IOException e) {
                    ORG.fenrotra.log.Log.out.println(e);
                }
            }
        }
    }

    public void handle(BerString message) {
        long startTime = System.currentTimeMillis();
        int txNum;
        synchronized (TransactionHandler.class) {
            // Handlers run on separate threads, so the shared counter is incremented under the
            // class lock to give each transaction a distinct number.
            txNum = ++counter;
        }
        System.out.println("\nTR#" + txNum + ": " + new java.util.Date());
        this.response = null;
        if (message == null) {
            ORG.fenrotra.log.Log.out.println("Message is NULL!");
            this.response = HoldingInfo.buildNoHolding();
            return;
        }
        /** create a dir from the message bytes */
        DataDir dir = new DataDir(message);
        try {
            if (dir == null) {
                ORG.fenrotra.log.Log.out.println("Dir is NULL!");
                this.response = HoldingInfo.buildNoHolding();
                return;
            }
            if (ORG.fenrotra.log.Log.out.traceOn(64)) {
                ORG.fenrotra.log.Log.out.println("Input request: " + dir);
            }
            if (DEBUG) {
                System.out.println("Input request: " + dir.toString());
            }
            /** make sure this is a holding server protocol request */
            if (dir.fldid() != HoldingASN1.HOLDING_APPLICATION) {
                ORG.fenrotra.log.Log.out.println("None HoldingServer Request: " + dir.toString());
                this.response = HoldingInfo.buildNoHolding();
                return;
            }
            // Steps from the outer application element to the request element inside it, whose
            // field id selects the handler.
            dir = dir.child();
            switch (dir.fldid()) {
                case HoldingASN1.HOLDING_INFO_REQUEST:
                    this.response = processHoldingInfoReq(dir);
                    break;
                case HoldingASN1.ISSNS_REQUEST:
                    // processISSNsReq returns null, so this request ends with the no-holding reply
                    // set further down.
                    this.response = processISSNsReq(dir);
                    break;
                default:
                    ORG.fenrotra.log.Log.out.println("Error in processCommand - Not a valid HoldingServer request");
            }
        } // catch
        catch (Exception e) {
            ORG.fenrotra.log.Log.out.println("Exceptioncaught from processing request: "
                    + dir.toString());
            e.printStackTrace();
            this.response = HoldingInfo.buildNoHolding();
            return;
        }
        if (stats != null) {
        }
        // A cancelled thread discards whatever reply was built and answers with the no-holding
        // reply.
        if (CancellableThread.cancelled()) {
            this.response = HoldingInfo.buildNoHolding();
            return;
        }
        if (DEBUG) {
            ORG.fenrotra.log.Log.out.println("\nDONE WITH TRANSACTIONHANDLER");
        }
        // Reached when the request type matched no case or its handler returned null.
        if (this.response == null) {
            ORG.fenrotra.log.Log.out.println("response is NULL!");
            this.response = HoldingInfo.buildNoHolding();
        }
        if (ORG.fenrotra.log.Log.out.traceOn(64)) {
            ORG.fenrotra.log.Log.out.println("Output Response: " + (new DataDir(this.response)).toString());
        }
        if (DEBUG) {
            System.out.println("Output Response: " + new DataDir(this.response).toString());
        }
    }

    /** process a FindHoldings Request - return the full holdings
     * information including a holdings Dir Chain
     */
    BerString processHoldingInfoReq(DataDir dir) {
        BerString response = null;

        /** create the holdings information */
        HoldingInfoServer request = new HoldingInfoServer();
        // Request decodes the request element into the fields read below: RequestNum, InstNum,
        // InstSymbol, TransactionID, the request type and the per-record arrays.
        request.Request(dir);
        System.out.println(request.toString());
        /** for debugging purposes lets set-up the thread name if a transaction ID
         *  was provided.
         */
        if (request.TransactionID != null) {
            Thread.currentThread().setName(request.TransactionID);
        }
        // One result slot per requested record; a slot stays null when its lookup throws.
        BitSet[] bs = new BitSet[request.RequestNum];
        BerString[] holdingDatas = new BerString[request.RequestNum];
        long instNum = request.InstNum;
        /** if no inst number was given, look it up from the inst symbol */
        if (instNum <= 0 && request.InstSymbol != null) {
            instNum = InstData.getInstNum(request.InstSymbol);
        }
        // A non-positive number means neither the request nor the symbol lookup gave a known
        // institution, so no holdings are fetched.
        if (instNum <= 0) {
            System.out.println("Unknown Inst: " + request.InstSymbol + " " +
                    request.InstNum);
            return HoldingInfo.buildNoHolding();
        }

        /** build the findHoldings request from the information provided */
        HoldingInfo holdingInfo = null;
        if (DEBUG) {
            System.out.println("num of request = " + request.RequestNum);
        }
        boolean failed = false;
        // Each record builds its own HoldingInfo from its OCLCRecNos entry (request type 1) or its
        // ISSNs entry (type 2), with the same institution, group and state filters. A throw stops
        // only that record and sets failed, and the loop goes on with the rest.
        for (int i = 0; i < request.RequestNum; i++) {
            try {
                holdingInfo = null;
                if (request.HoldingInfoRequestType == 1) {
                    holdingInfo = new HoldingInfo(request.OCLCRecNos[i], request.HoldingInfoType, request.HoldingLevel,
                            instNum, request.GroupSymbol, request.HoldingState);
                } else if (request.HoldingInfoRequestType == 2) {
                    holdingInfo = new HoldingInfo(request.ISSNs[i], request.HoldingInfoType, request.HoldingLevel,
                            instNum, request.GroupSymbol, request.HoldingState);
                }
                if (DEBUG) {
                    System.out.println(holdingInfo.toString());
                }
                holdingDatas[i] = holdingInfo.getHoldingData();
                if (DEBUG) {
                    if (holdingDatas[i] != null) {
                        System.out.println("HoldingData #" + i + ": \n" + (new DataDir(holdingDatas[i])).toString());
                    }
                }
            } catch (Exception e) {
                System.out.println("ERROR " + e);
                failed = true;
            }
        }
        // Error details come from the last HoldingInfo built; the status is 0 if any lookup threw.
        int statusCode = 1;
        if (failed || holdingInfo.ErrorCode < 0) {
            statusCode = 0;
        }
        /** build the reply BerString for the HoldingInfo object */
        if (ORG.fenrotra.log.Log.out.traceOn(8)) {
            ORG.fenrotra.log.Log.out.println(Thread.currentThread() + ": TxnHandle.Init() for " +
                    " TransactionId: " + request.TransactionID);
        }
        response = request.Response(request.TransactionID, holdingDatas, statusCode,
                holdingInfo.ErrorCode, holdingInfo.ErrorMsg);
        // The decoded request is passed to the stats writer as a one-element Vector.
        if (stats != null) {
            Vector statsV = new Vector(1);
            statsV.addElement(request);
            stats.write(null, statsV);
        }
        return response;
    }

    /** ISSNs requests are not handled; always returns null */
    BerString processISSNsReq(DataDir dir) {
        return null;
    }
}
