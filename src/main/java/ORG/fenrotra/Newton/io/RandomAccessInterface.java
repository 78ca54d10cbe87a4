package ORG.fenrotra.Newton.io;

import java.io.IOException;

/**
 * An interface which defines the primitive operations which need to be implemented in order
 * for something to be specified as "the thing that performs disk i/o".
 */
public interface RandomAccessInterface {
  public void seek(long pos) throws IOException;
  /**
   * Region.readRegion0 calls this with a 10-byte array at the current position.
   */
  public void readFully(byte[] buffer) throws IOException;
  public void close() throws IOException;
}
