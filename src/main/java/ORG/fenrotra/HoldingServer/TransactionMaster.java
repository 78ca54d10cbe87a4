/*
 * Serves one client connection on its own thread. The constructor starts the thread; run wraps the
 * socket's streams, and processRequest reads BER messages one after another. Each message goes to
 * a new TransactionHandler thread, which writes its reply to the shared buffered output stream.
 * The handler threads join the static TransactionThreads group. Each new TransactionMaster
 * replaces that group, and stayConnected reads it to decide whether to keep reading.
 */
package ORG.fenrotra.HoldingServer;

import ORG.fenrotra.ber.BerString;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class TransactionMaster extends Thread {

    private static boolean DEBUG = false;
    private java.net.Socket clientSock = null;
    private static HoldingServer Server = null;
    static ThreadGroup TransactionThreads;
    private boolean timedOut = false;

    TransactionMaster(java.net.Socket clientSock, HoldingServer server) {
        this.clientSock = clientSock;
        this.Server = server;

        TransactionThreads = new ThreadGroup("HoldingServerThreadTX");
        start();
    }

    public void run() {
        DataInputStream dataIn = null;
        DataOutputStream dataOut = null;
        try {
            dataIn = new DataInputStream(clientSock.getInputStream());
            // Replies are buffered up to 20,000 bytes; handlers flush after each reply, and run
            // flushes again before closing the socket.
            dataOut = new DataOutputStream(new BufferedOutputStream(clientSock.getOutputStream(), 20 * 1000));
            processRequest(dataIn, dataOut);
            dataOut.flush();
            clientSock.close();
        } catch (Exception e) {
            System.out.println("TransactionMaster " + e);
            e.printStackTrace();
            try {
                clientSock.close();
            } catch (Exception ie) {
            }
        }
    }

    void processRequest(DataInputStream dataIn, DataOutputStream dataOut) {
        BerString message = null;
        do {
            try {
                if (dataIn != null) {
                    message = new BerString(dataIn);
                    if (DEBUG) {
                        System.out.println("dataIn=" + dataIn + "\nmessage\n" + message);
                    }
                    TransactionHandler th =
                            new TransactionHandler(message, TransactionThreads, dataOut);
                    if (DEBUG) {
                        System.out.println("#TransactionHandlers=" + TransactionThreads.activeCount());
                    }
                } // if
                else {
                    System.out.println("dataIn is NULL");
                    System.out.println("#TransactionHandlers=" + TransactionThreads.activeCount());
                }
                sleep(20);
            } // try
            catch (java.io.InterruptedIOException e) {
                // A read timeout is only logged and the loop goes on to stayConnected, while end
                // of stream or any other error breaks out of the loop.
                e.printStackTrace();
            } // catch
            catch (java.io.EOFException e) {
                e.printStackTrace();
                break; // while
            } // catch
            catch (Throwable e) {
                System.err.println("Failure in HoldingServer processRequest." + e);
                e.printStackTrace();
                break; // while
            } // generic errors
        } while (stayConnected());
    }

    /**
     * Keeps reading while any handler thread in the group is active; otherwise reading stops only
     * when timedOut is true.
     */
    private boolean stayConnected() {
        if (TransactionThreads.activeCount() > 0) {
            return true;
        } else if (timedOut) {
            return false;
        }

        return true;
    }
}
