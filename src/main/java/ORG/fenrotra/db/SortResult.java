package ORG.fenrotra.db;

import java.io.Serializable;

/**
 * One record of a sorted result: offset is the record number (DbNewton) or the 0-based position
 * in the original result set (DbRemoteZ); reclen the record's length.
 */
public class SortResult implements Serializable
{ public int offset;
  public int reclen;

  public SortResult(int offset, int reclen)
  { this.offset = offset;
    this.reclen = reclen;
  }

  public String toString()
  { return "offset=" + offset + " reclen=" + reclen;
  }
}
