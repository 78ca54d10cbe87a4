package ORG.fenrotra.db;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.z39.Diagnostic1;

/**
 * The keys of one sort request, turned into one comparable text per record. Each key's text is
 * folded to lower case and padded to its key length, so the keys line up; a descending key has
 * every character complemented, so it sorts backwards within the same text.
 */
public class SortKey
{ /** The key of a record that gave no data for any key; Key sorts it last. */
  public static String defaultFillkey = "";

  Sorts.Def[] defs;
  boolean[] descending;

  /**
   * @param keys the keys asked for (use values or names); null takes the [sort] dedupKeys
   * @param order 1 for a descending key; null or any other value is ascending
   * @exception Diagnostic1 237 when a key is not configured or none is given
   */
  public SortKey(Sorts sorts, String[] keys, int[] order)
  throws Diagnostic1
  { if( sorts==null )
      throw new Diagnostic1(237, "no sort keys configured");
    if( keys==null )
      keys = sorts.dedupKeys;
    if( keys==null || keys.length==0 )
      throw new Diagnostic1(237, "Invalid SortKeys specified");
    defs = new Sorts.Def[keys.length];
    descending = new boolean[keys.length];
    for( int i=0; i<keys.length; i++ )
    { if( (defs[i] = sorts.get(keys[i]))==null )
        throw new Diagnostic1(237, "Invalid SortKeys specified: " + keys[i]);
      descending[i] = (order!=null && i<order.length && order[i]==1);
    }
  }

  /** The record's key text, or defaultFillkey when no key found data. */
  public String getKey(DataDir record)
  { StringBuffer sb = new StringBuffer();
    boolean any = false;
    for( int i=0; i<defs.length; i++ )
    { String k = defs[i].generator.getKey(record, defs[i].parms, defs[i].charset, defs[i].keyLength);
      if( k==null )
        k = "";
      k = k.toLowerCase();
      if( k.length()>defs[i].keyLength )
        k = k.substring(0, defs[i].keyLength);
      any |= k.trim().length()>0;
      StringBuffer part = new StringBuffer(k);
      while( part.length()<defs[i].keyLength )
        part.append(' ');
      if( descending[i] )
        for( int j=0; j<part.length(); j++ )
          part.setCharAt(j, (char)(0xffff - part.charAt(j)));
      sb.append(part);
    }
    return any ? sb.toString() : defaultFillkey;
  }
}
