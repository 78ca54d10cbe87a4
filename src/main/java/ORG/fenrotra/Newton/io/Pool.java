/*
 * Keeps process-wide pools of reusable Buffer objects in a static Hashtable, one pool per name and
 * block size. getPool builds the pool key from an Mfile's name and block size, and creates the
 * pool on first request. getBuffer pops a cached buffer or makes a new one, and putBuffer pushes a
 * returned buffer onto a fixed-size stack.
 */
package ORG.fenrotra.Newton.io;

import java.util.Hashtable;

class Pool {
    Buffer[] buffers;
    int buffersOffset;
    int blockSize;

    int maxBuffersOffset;
    final static boolean debug = false;

    /**
     * getPool looks up and inserts pools only while it holds this table's lock.
     */
    static Hashtable pool = new Hashtable(50), checkem;
    Pool(int numBufs, int blockSize) {
	this.buffers = new Buffer[numBufs];
	this.buffersOffset = 0;
	this.blockSize = blockSize;
	this.maxBuffersOffset = 0;
    }

     /**
      * Scan cursor for getNextPiece. It is shared static state, so getPool sets and reads it only
      * inside the lock on pool.
      */
     static int poolComma;
     static {
	try {
	    // The default buffer count for new pools comes from the Pool.numBuffs system property, and
	    // falls back to 10 when the property is absent or not an integer.
	    defaultBuffs = Integer.parseInt(System.getProperty("Pool.numBuffs","10"));
	} catch(NumberFormatException e) {
	    defaultBuffs = 10;
	}
	mtime = 0;
     }

    /*
     * Get the pool named by the part of the file name from the first comma on
     * and the block size, creating it on first use. The piece after the
     * second comma gives the number of buffers kept in a new pool.
     */
    static Pool getPool(Mfile poolUser) {
	String name;
    	Pool thisPool;
	int comma = poolUser.mfile_file_name.indexOf(',');
	if (comma == -1) {
	    name = "bufferPool"+","+(poolUser.mfile_block_size);
	} else {
	    // Example: name "data,x,5" with block size 2048 gives the key ",x,5,2048". The first piece
	    // "x" is skipped and "5" becomes the buffer count. Without a comma, both pieces are null,
	    // so parseInt fails and defaultBuffs is used.
	    name = poolUser.mfile_file_name.substring(comma)
	    	+ ","+poolUser.mfile_block_size;
	}
	synchronized(pool) {
	    if ((thisPool = (Pool)pool.get(name)) != null) {
	        return thisPool;
	    }
	    poolComma = comma;
	    getNextPiece(poolUser.mfile_file_name);	// skip the first piece
	    int numBufs;
	    String Bufs = getNextPiece(poolUser.mfile_file_name);
	    try {
		numBufs = Integer.parseInt(Bufs);
	    } catch (NumberFormatException e) {
		numBufs = defaultBuffs;
	    }
	    thisPool = new Pool(numBufs, poolUser.mfile_block_size);
	    pool.put(name, thisPool);
	    return thisPool;
	}
    }

    static String getNextPiece(String name) {
	if (poolComma == -1) return null;
	int nextComma =0;
	String piece;
	nextComma = name.indexOf((int)',', poolComma+1);
	// Two adjacent commas, or a piece of only blanks, yield null.
	if (nextComma == poolComma+1) {
	    piece =  null;
	} else if (nextComma == -1) {
	    piece = name.substring(poolComma+1).trim();
	    if (piece.length() == 0) piece = null;
	} else {
	    piece = name.substring(poolComma+1, nextComma).trim();
	    if (piece.length() == 0) piece = null;
	}
	poolComma = nextComma;
	return piece;
    }

    public Buffer getBuffer() {
	synchronized(this) {
	    if (buffersOffset > 0) {
	        return buffers[--buffersOffset].useBuffer();

	    }
	}
	return new Buffer(this, blockSize);
    }

    public synchronized void putBuffer(Buffer region) {
      if (region != null && region.freeBuffer() == 0) {
	// see if it's already there
	for (int z = 0; z < buffersOffset; z++) {
	  if (buffers[z] == region) return;
	}
	// When the stack is full, the buffer is simply not kept.
	if (buffersOffset < buffers.length) {
	    buffers[buffersOffset++] = region;
	    if (buffersOffset > maxBuffersOffset)
	    	maxBuffersOffset = buffersOffset;
	}
      }
    }

    void checkem() {
    }

    public String toString() {
	return "Pool: buffers="+buffers+"; blen="+buffers.length
		+"; buffersOffset="+buffersOffset
		+"; maxBuffersOffset="+maxBuffersOffset
		+"; blockSize="+blockSize;

    }
    public static Hashtable getPools() {
      return (pool);
    }

  public int getMaxBuffersOffSet(){
    return maxBuffersOffset;
  }
  static int defaultBuffs;
  private static long mtime;

}
