package ORG.fenrotra.db;

/**
 * The sort key of one record. Keys compare by their text; fill keys (records that gave no key
 * data) come after all others and equal each other.
 */
public class Key implements Comparable
{ String key;
  int recno;
  boolean fill;
  int recLen;
  String dbName;

  /**
   * @param key the key text (SortKey.getKey)
   * @param recno the record number or position the key belongs to
   * @param fill true when the key is only the default fill key
   */
  public Key(String key, int recno, boolean fill, int recLen, String dbName)
  { this.key = (key==null) ? SortKey.defaultFillkey : key;
    this.fill = fill || this.key.equals(SortKey.defaultFillkey);
    this.recno = recno;
    this.recLen = recLen;
    this.dbName = dbName;
  }

  public int compareTo(Object o)
  { Key k = (Key)o;
    if( fill || k.fill )
      return (fill ? 1 : 0) - (k.fill ? 1 : 0);
    return key.compareTo(k.key);
  }

  public String toString()
  { return "'" + key + "' " + dbName + "#" + recno;
  }
}
