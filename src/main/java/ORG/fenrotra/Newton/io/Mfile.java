/*
 * Reads a file as fixed-size blocks. The constructor opens the file, reads region 0 to learn the
 * block size, gets a Pool and registers the object in a static table. GetRegion copies block
 * region_num into a pooled Buffer from offset region_num times the block size. It reads one
 * request at a time, keeps timing statistics, and after an IOException reopens the file and
 * retries once. Every open goes through openRandomAccessFile, which uses the class named by the
 * ioClass system property or else a local file. close releases the handle and removes the object
 * from the table.
 */
package ORG.fenrotra.Newton.io;

import ORG.fenrotra.util.CancellableThread;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.BitSet;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class Mfile {
  /**
   * The constructor adds an Mfile only after it opens successfully, and close removes it.
   */
  private static Vector fileObjectTable = new Vector(500);
  /**
   * Looked up on the first open and then reused by every later Mfile, since it is static.
   */
  private static Constructor ioConstructor = null;
  private static String ioClassName = System.getProperty("ioClass");
  /**
   * Boolean.getBoolean is true only when the system property remoteAndLocal is set to "true".
   */
  private static boolean remoteAndLocal = Boolean.getBoolean("remoteAndLocal");

  public static Vector getFileObjectTable() {
    return fileObjectTable;
  }

  public int getBlockSize() {
    return mfile_block_size;
  }

  public String getFileName() {
    return mfile_file_name;
  }

  long readCount = 0;
  long totalReadTime = 0;
  long maxReadTime = 0;

  RandomAccessInterface randomFile;
  /**
   * Serializes each seek and readFully pair on the shared handle; if two threads interleaved these
   * calls, one could read another's block.
   */
  private final Object readLock = new Object();

  public long getReadCount() {
    return readCount;
  }

  public long getTotalReadTime() {
    return totalReadTime;
  }

  public long getMaxReadTime() {
    return maxReadTime;
  }

  public void resetStats() {
    totalReadTime = readCount = maxReadTime = 0;
  }

  /**
   * Stays 0 until region 0 has been read, and OK() treats 0 as not usable.
   */
  int mfile_block_size = 0;
  String mfile_file_name;
  private Pool pool;
  BitSet bitset;

  public Mfile(String name) throws IOException {
    mfile_file_name = name;
    Region regbuf;

    // Only the part before a comma is opened, but mfile_file_name keeps the full string, so the
    // retry in GetRegion strips it again.
    int comma = name.indexOf(',');
    if (comma != -1) {
      name = name.substring(0, comma);
    }
    try {
      randomFile = openRandomAccessFile(name, "r");
    } catch (IOException e) {
      System.out.println("Mfile: Cannot open '" + name + "' " + e);
      throw e;
    }

    try {
      regbuf = new Region();
      regbuf.readRegion0(randomFile);

      // Pool.getPool(this) runs only after mfile_block_size is set.
      mfile_block_size = regbuf.blocksize();
      pool = Pool.getPool(this);
    } catch (IOException e) {
      // The handle is closed before the original exception is rethrown, so a failed constructor
      // leaves no open file.
      try {
        randomFile.close();
      } catch (IOException e1) {}
      throw e;
    }

    fileObjectTable.addElement(this);
  }

  public String getStats() {
    StringBuffer sb = new StringBuffer(mfile_file_name);

    return sb.toString();
  }

  /**
   * Clears the name and pool so that OK() returns false afterwards.
   */
  public synchronized void close() {
    if (randomFile != null) {
      try {
        randomFile.close();
      } catch (Exception e) {
        System.out.println("Closing " + mfile_file_name + " threw " + e);
      }
    }
    randomFile = null;

    mfile_file_name = null;
    pool = null;
    fileObjectTable.removeElement(this);
  }

  // check to see we've got sane values
  public boolean OK() {
    if (mfile_file_name == null || mfile_block_size == 0 || pool == null) return false;

    return true;
  }

  public final int block_size() {
    return mfile_block_size;
  }

  public final String filename() {
    return mfile_file_name;
  }

  public static StringBuffer outBuf = new StringBuffer();
  public static Hashtable outhash = new Hashtable();

  // method to return pointer to Buffer of size mfile_block_size
  public Buffer GetRegion(int region_num, Buffer buffer) throws IOException {
    // A null buffer is taken from the pool; putRegionBuffer gives it back.
    if (buffer == null)
      buffer = pool.getBuffer();
    // readFully fills the whole array, so the buffer length decides how many bytes are read.
    byte[] data = buffer.region;

    // only one thread reads from this file at a time
    synchronized (readLock) {

      long mtime = System.currentTimeMillis();

      // Widening before the multiply keeps large offsets correct: 600000 times 8192 is 4915200000,
      // which is above the int maximum of 2147483647.
      long fptr = region_num * (long) mfile_block_size;

      try {
        long thistime = -System.currentTimeMillis();
        randomFile.seek(fptr);
        randomFile.readFully(data);
        thistime += System.currentTimeMillis();
        // Measured from mtime, so the seek is included in the time added to the totals and the
        // maximum.
        long readTime = System.currentTimeMillis() - mtime;
        totalReadTime += readTime;
        if (readTime > maxReadTime)
          maxReadTime = readTime;
        readCount++;
      } catch (IOException e) {
        Date time = new Date();
        System.out.println(time.toString());
        System.out.println("GetRegion " + this.mfile_file_name + " " + e);
        System.out.println("  region_num=" + region_num + "; mfile_block_size=" + mfile_block_size + "; seek to=" + fptr + "; data.length is "
            + data.length);
        // retry the read on a freshly opened file
        RandomAccessInterface rtmp = null;
        try {
          String rname = mfile_file_name;
          int comma = rname.indexOf(',');
          if (comma != -1) {
            rname = rname.substring(0, comma);
          }
          rtmp = openRandomAccessFile(rname, "r");
        } catch (IOException e2) {
          System.out.println("Mfile: Cannot open '" + this.mfile_file_name + "' " + e2);
          rtmp = null;
        }
        // If reopening fails, the original read exception is thrown, not the open error.
        if (rtmp == null) {
          throw e;
        }
        // On success the new handle replaces the old one, and the method returns here, so this
        // path skips the statistics and the cancellation check.
        try {
          rtmp.seek(fptr);
          rtmp.readFully(data);
          if (randomFile != null) {
            try {
              randomFile.close();
            } catch (IOException e3) {
              System.out.println("Closing " + mfile_file_name + " threw " + e3);
            }
          }
          randomFile = rtmp;
          return buffer;
        } catch (IOException e2) {
          // A failed retry keeps the old handle, closes the temporary one and rethrows the first
          // exception.
          try {
            rtmp.close();
          } catch (IOException e1) {}
          throw e;
        }
      }
      // The check runs only after a successful read, and throws when CancellableThread.cancelled()
      // reports true.
      if (CancellableThread.cancelled()) {
        throw new IOException("transaction cancelled");
      }
      return buffer;
    }
  }

  public Buffer getRegionBuffer() {
    return pool.getBuffer();
  }

  public void putRegionBuffer(Buffer buffer) {
    pool.putBuffer(buffer);
  }

  /**
   * Files are always opened with mode "r"; the mode argument only supplies the String type for the
   * constructor lookup.
   */
  private RandomAccessInterface openRandomAccessFile(String name, String mode) throws IOException {
    if (ioClassName == null) {
      return new LocalRandomAccessFile(name, "r");
    } else {
      try {
        if (ioConstructor == null) {
          Class ioClass = Class.forName(ioClassName);
          Class[] footPrint = new Class[]{name.getClass(), mode.getClass()};
          ioConstructor = ioClass.getConstructor(footPrint);
        }
        Object[] parms = new Object[]{name, "r"};
        try {
          return (RandomAccessInterface) ioConstructor.newInstance(parms);
        } catch (Exception e0) {
          // Falls back to a local file only when remoteAndLocal is set and the failure is an
          // IOException, either thrown directly or wrapped by the constructor in an
          // InvocationTargetException.
          if (remoteAndLocal && (e0 instanceof IOException || (e0 instanceof InvocationTargetException && ((InvocationTargetException) e0).getTargetException() instanceof IOException))) { return new LocalRandomAccessFile(name, "r"); }
          throw e0;
        }
      } catch (Exception e1) {
        // Any failure, including a class that cannot be found, is reported to callers as an
        // IOException.
        throw new IOException("classLoadError for " + ioClassName + " errTxtIs " + e1.toString());
      }
    }
  }

}
