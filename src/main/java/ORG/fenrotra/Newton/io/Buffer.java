package ORG.fenrotra.Newton.io;

public class Buffer {
  public byte region[];           // the buffer we're referring to
  private int usageCount;         // usage count
  private Pool pool;              // pool that region is associated with
  private static final boolean debug = false;

  /**
   * create this Buffer in the specified Pool of the given size.
   */
  Buffer(Pool pool, int blocksize) {
    this.region = new byte[blocksize];
    this.pool = pool;
    // The creator holds the buffer, so the count starts at 1 rather than 0.
    this.usageCount = 1;
  }

  /**
   * Increment the use count.
   */
  public Buffer useBuffer() {
    this.usageCount++;
    return this;
  }

  /**
   * Decrement the use count.
   */
  public int freeBuffer() {
    // Returns the count after the decrement, so 0 means no holder remains.
    return --this.usageCount;
  }

  /**
   * Clean up when garbage collected.
   */
  public void finalize() {
    if (this.usageCount != 0) {
      this.usageCount = 0;
    }
  }

  /**
   * return a String representation of this Buffer.
   */
  public String toString() {
    return "region="
        + this.region
        + "; usageCount="
        + this.usageCount
        + "; pool="
        + this.pool
        + "; blocksize="
        + this.region.length;
  }

}
