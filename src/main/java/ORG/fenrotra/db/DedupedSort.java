package ORG.fenrotra.db;

import java.util.Vector;

/**
 * One kept record of a dedup and the records found to be its duplicates (SortResults; null
 * while it has none).
 */
public class DedupedSort
{ public SortResult sortResult;
  public Vector duplicateRecords = null;

  public DedupedSort(int offset, int reclen)
  { sortResult = new SortResult(offset, reclen);
  }

  public void addDuplicate(int offset)
  { if( duplicateRecords==null )
      duplicateRecords = new Vector(2);
    duplicateRecords.addElement(new SortResult(offset, 0));
  }

  public String toString()
  { return sortResult + " duplicates=" + ((duplicateRecords==null) ? 0 : duplicateRecords.size());
  }
}
