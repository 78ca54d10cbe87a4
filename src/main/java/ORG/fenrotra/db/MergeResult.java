package ORG.fenrotra.db;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A result set of a DbMerge: the same name holds a result set in each part, and the merged set
 * is the parts' sets one after the other, in the order of the parts, or, for a sorted set, in
 * the order of its parts' records. Only the counts are kept here; the parts keep (and swap out)
 * their own result sets.
 */
class MergeResult
{ int[] counts;
  /** A sorted set's part of each merged position, in turn; null when the parts follow each other. */
  int[] order;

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
  { if( order!=null )
    { first[0] = 0;
      for( int i=0; i<pos; i++ )
        if( order[i]==order[pos-1] )
          first[0]++;
      return order[pos-1];
    }
    for( int i=0; i<counts.length; i++ )
    { if( pos<=counts[i] )
      { first[0] = pos;
        return i;
      }
      pos -= counts[i];
    }
    return -1;
  }

  /**
   * How many merged positions from pos on, at most max, come one after the other from part, whose
   * own position first pos is.
   */
  int run(int pos, int part, int first, int max)
  { int n = 1;
    while( n<max && first+n<=counts[part] && (order==null || order[pos-1+n]==part) )
      n++;
    return n;
  }

  public synchronized void writeToDisk(ObjectOutputStream os)
  throws IOException
  {}

  public synchronized void readFromDisk(ObjectInputStream is)
  throws IOException, ClassNotFoundException
  {}
}
