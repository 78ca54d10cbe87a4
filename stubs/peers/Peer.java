/*
 * STAND-IN, not part of the product: what the peers (IllPeer, SipPeer, PspiPeer) share, a server
 * socket whose run() serves each connection on a thread of its own until close().
 */
package peers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

abstract class Peer implements Runnable {
   private ServerSocket server;

   Peer(String host, int port) throws IOException {
      server = new ServerSocket(port, 50, InetAddress.getByName(host));
   }

   public int port() { return server.getLocalPort(); }

   public void close() throws IOException { server.close(); }

   /** Accepts connections until closed, one thread each. */
   public void run() {
      while (!server.isClosed()) {
         try {
            final Socket s = server.accept();
            Thread t = new Thread(() -> serve(s));
            t.setDaemon(true);		// a client that never closes keeps no JVM alive
            t.start();
         } catch (IOException e) {
            return;
         }
      }
   }

   /** Answers the requests of one connection, then closes it. */
   abstract void serve(Socket s);
}
