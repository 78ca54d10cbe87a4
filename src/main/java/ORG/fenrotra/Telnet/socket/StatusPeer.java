package ORG.fenrotra.Telnet.socket;

import java.util.Vector;

/**
 *
 * Provides status to a registered peer when TelnetSocket changes state. 
 * Register with TelnetSocket.setUpStatusPeer() to get status messages
 * about the status of TelnetSocket. The TelnetSocket class will call 
 * the notifyStatus() method as the TelnetSocket object changes state.
 *
 * E.g., when TelnetSocket.setStatus() is called.
 * 
 *
 *
 */
public interface StatusPeer {
/**
  *  Call back method created status. 
  *  @param stat Vector object which specifies the current status
  */
  public Object notifyStatus(Vector stat);
}
