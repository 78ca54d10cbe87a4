package ORG.fenrotra.Telnet.socket;

import java.io.IOException;

/**
 * When read times out (and setReadTimeOut has been called),
 * a TimedOutException is thrown.
 *
 * 
 *
 */


public class TimedOutException extends IOException {
   /**
   * Constructs a TimedOutException.
   */
    public TimedOutException() {
        // Being an IOException, a timeout reaches any caller that catches IOException.
        super();
    }

  /**
   * Constructs a TimedOutException with given message.
   */
    public TimedOutException(String msg) {
        super(msg);
    }
}
