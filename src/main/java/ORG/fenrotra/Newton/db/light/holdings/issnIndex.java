/*
 * Gives each ISSN string an integer slot in fixed-size parallel arrays holding the String and its
 * hashCode. getIndex(String) is an open-addressing table with linear probing that both finds and
 * inserts, while getIndex(String, boolean) keeps hash codes sorted in the first next slots and
 * binary-searches them. main loads a file of ISSNs, one per line, then reports load and lookup
 * timings and how many slots are used.
 */
package ORG.fenrotra.Newton.db.light.holdings;

import java.io.BufferedReader;
import java.io.FileReader;

class issnIndex {
  /**
   * A slot counts as free when its hash code is 0; issns and hashCodes are always written together
   * at the same index.
   */
  final String issns[];
  final int hashCodes[];
  int last;
  int next;
  
  issnIndex () {
    issns = new String[120000];
    hashCodes = new int[120000];
  }
  
  issnIndex (int size) {
    issns = new String[size];
    hashCodes = new int[size];
  }
  
  String getISSN (int index) {
    if (index < 0 || index >= issns.length) return null;
    return issns[index];
  }
  
  synchronized int getIndex (String issn) {
    final int array[] = hashCodes;
    final int h = issn.hashCode();
    final int length = array.length; // to avoid recompute
    // Masking the sign bit keeps the start slot non-negative: with length 10 and hash 23 the probe
    // starts at 3, and if slots 3 and 4 hold other ISSNs and slot 5 is free, the new ISSN gets
    // index 5.
    final int	offset =((h&0x7fffffff)%length);
    int		i;
      
    for( i = offset; i < length; i++ ) {
      if(	array[i] == h &&
            issn.equals(issns[i]) )
        return(i);
    
      if( array[i] == 0 )
        break;
    }
    // The probe wraps to slot 0 and stops before the start slot; finding neither a match nor a
    // free slot means every slot is taken.
    if( i == length ) {
      System.out.println("trying to find a spot from pos 0");
      
      for( i = 0; i < offset; i++ ) {
        if(	array[i] == h &&
              issn.equals(issns[i]) )
          return(i);
      
        if( array[i] == 0 )
          break;
      }
      
      if( i == offset ) {
        System.out.println("table is full");
        throw new IndexOutOfBoundsException("table full");
      }
    }
    array[i] = h;
    issns[i] = issn;
	    
    return(i);
  }

  /**
   * A hit is decided by hash code alone, and an insert shifts every later entry up one slot, so
   * indexes returned earlier for larger hash codes change; -1 means the arrays are full.
   */
  synchronized int getIndex (String issn, boolean OLDVERSION) {
    int array[] = hashCodes;
    int h = issn.hashCode();
    // binary search
    int middle, first = 0, last = next;
    
    middle = last/2;
    while (middle != first && middle != last) {
      if (array[middle] == h) {
        first = middle;
	last = middle;
      }
      else if (array[middle] < h)
        first = middle;
      else if (array[middle] > h)
        last = middle;
      middle = (first+last)/2;
    }
    if (array[middle] == h) {
      return(middle);
    }
    if (next >= hashCodes.length) {
      System.out.println("need to grow table");
      return(-1);
    }
    if (next == 0) {
      hashCodes[next] = h;
      issns[next] = issn;
      return(next++);
    }
    // new element
    // fill in element, shift up
    if (middle == next) {
      System.out.println("NEED this");
      middle--;
    }
    // Example: with hash codes 10, 20, 30 and h 25, the search ends at middle 1; 20 is below 25,
    // so the new entry goes to slot 2 and 30 moves to slot 3.
    if (array[middle] < h) {
      middle++;
      if (middle == next) {
        hashCodes[next] = h;
        issns[next] = issn;
	return(next++);
      }
    }
    System.arraycopy(hashCodes, middle, hashCodes, middle+1, next-middle);
    System.arraycopy(issns, middle, issns, middle+1, next-middle);
    hashCodes[middle] = h; 
    issns[middle] = issn;
    next++;
    return(middle);
  }
  
  public static void main (String args[]) {

    try {
      BufferedReader br = new BufferedReader(new FileReader(args[0]));
      issnIndex indexer = new issnIndex();
      String line, check=null;
      int ctr=0;
      long mtime = System.currentTimeMillis();
      while ((line = br.readLine()) != null) {
        int index = indexer.getIndex(line);
	// The post-increment picks the line at 0-based position 11203, whose index is printed again
	// after loading for comparison.
	if (ctr++==11203) {	
	  check = line;
	  System.out.println("index for "+check+" is "+index);
	}
      }
      System.out.println("time to load was "+(System.currentTimeMillis()-mtime));
      if (check != null) {
	System.out.println("checked index is "+indexer.getIndex(check));
      }
      else
        System.out.println("ctr = "+ctr);
      br.close();
      br = new BufferedReader(new FileReader(args[0]));
      mtime = System.currentTimeMillis();
      while ((line = br.readLine()) != null) {
        indexer.getIndex(line);
      }
      System.out.println("time to lookup was "+(System.currentTimeMillis()-mtime));
      br.close();
      int used = 0;
      for (int i=0; i<indexer.hashCodes.length; i++) {
        if (indexer.hashCodes[i] != 0) used++;
      }
      System.out.println(used+" slots out of "+indexer.hashCodes.length+" are used");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
