package ORG.fenrotra.db;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A result set of a DbMerge: the same name holds a result set in each part, and the merged set
 * is the parts' sets one after the other, in the order of the parts. Only the counts are kept
 * here; the parts keep (and swap out) their own result sets.
 */
class MergeResult
{ int[] counts;

  MergeResult(int[] counts)
  { this.counts = counts;
  }

  int postings()
  { int n = 0;
    for( int i=0; i<counts.length; i++ )
      n += counts[i];
    return n;
  }

  /** The part holding merged position pos (1-based), and sets first[0] to the part's own position. */
  int partOf(int pos, int[] first)
  { for( int i=0; i<counts.length; i++ )
    { if( pos<=counts[i] )
      { first[0] = pos;
        return i;
      }
      pos -= counts[i];
    }
    return -1;
  }

  public synchronized void writeToDisk(ObjectOutputStream os)
  throws IOException
  {}

  public synchronized void readFromDisk(ObjectInputStream is)
  throws IOException, ClassNotFoundException
  {}
}
