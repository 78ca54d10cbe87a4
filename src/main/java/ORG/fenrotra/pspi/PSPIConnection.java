/*
 * Keeps one socket to a PSPI server and moves BER-encoded packets over it. write encodes a
 * BerString into the buffered output and flushes it. read waits for the next BerString on the
 * input and wraps it in a DataDir. The constructor opens the socket at once and sets status to 0
 * on success or -1 on failure; the streams that write and read use are set only on success.
 */
package ORG.fenrotra.pspi;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.BufferedBerStream;
import ORG.fenrotra.ber.DataDir;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class PSPIConnection {
    private String host;
    private int port;
    private BufferedOutputStream berout = null;
    private BufferedBerStream berStream = null;
    private Socket socket = null;
    public int status;

    public PSPIConnection(String host, int port) {
        this.host = host;
        this.port = port;

        // Open connection
        try {
            // The socket is assigned before its streams are fetched, so the catch block can still
            // close it if getting a stream throws.
            Socket s = socket = new Socket(host, port);
            InputStream in =  s.getInputStream();
            berStream = new BufferedBerStream(in);
            berout = new BufferedOutputStream(s.getOutputStream());
            status = 0;
        } catch (IOException e) {
            e.printStackTrace();
            status = -1;
            if (socket != null) {
                try { socket.close(); } catch (IOException ce) { }
                socket = null;
            }
        }
    }

    /**
     * Closes the underlying socket and its streams.
     */
    public void close() {
	try {
	    if (socket != null) socket.close();
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    public void write(BerString berRec) {
	try {
	    berRec.writeBerString(berout);
	    // Flushing sends the buffered bytes right away, so the server has the whole packet before
	    // the next read waits for a reply.
	    berout.flush();
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    public DataDir read() {
	try {
	    BerString berRec = berStream.readBerString();
            return(new DataDir(berRec));
	} catch (IOException e) {
	    e.printStackTrace();
            return(null);
	}
    }
}
