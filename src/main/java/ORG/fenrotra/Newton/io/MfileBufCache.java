/*
 * Caches byte arrays by region number in a least-recently-used list of CacheData nodes, with the
 * most recent entry at head. CacheHit scans the list and moves a found node to the front.
 * AddToCache pushes onto the front and drops the tail once the count exceeds CacheSize. Both
 * methods are synchronized on the cache.
 */
package ORG.fenrotra.Newton.io;

public class MfileBufCache {
  private int CacheSize, NumInCache;
  private CacheData head, tail;
  private int CacheHits, TotalTries;

  MfileBufCache(int nCacheSize) {
    CacheSize = nCacheSize;
    NumInCache = 0;
    tail = head = null;
    CacheHits = TotalTries = 0;
  }

  public String getStats() {
    return "Tries= " + TotalTries + " Hits= " + CacheHits;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    for (CacheData p = this.head; p != null; p = p.next) {
      sb.append("CacheData is " + p.region_num + "; ");
    }
    if (this.tail != null) {
      sb.append("; tail is " + tail.region_num);
    }

    return new String("CacheSize=" + CacheSize + "; NumInCache=" + NumInCache + "; CacheHits=" + CacheHits + "; TotalTries=" + TotalTries + "; "
        + new String(sb));
  }

  synchronized byte[] CacheHit(int region_num) {
    CacheData p;

    // A linear scan; TotalTries counts every lookup, hit or miss.
    for (p = head, TotalTries++; p != null && p.region_num != region_num; p = p.next) ;

    if (p == null)
      return null;

    CacheHits++;

    if (p == head) { return p.data; }

    // move the hit entry to the front of the list
    if (p.prev != null)
      p.prev.next = p.next;
    if (p.next != null)
      p.next.prev = p.prev;

    if (p == tail)
      tail = p.prev;

    p.prev = null;
    p.next = head;
    head.prev = p;

    head = p;

    return p.data;
  }

  /**
   * Adding a region that is already cached adds a second node, and CacheHit finds the one nearer
   * head.
   */
  synchronized void AddToCache(int region_num, byte[] data) {
    CacheData p = new CacheData(region_num, data);

    p.next = head;
    if (head != null)
      head.prev = p;
    head = p;

    if (NumInCache++ == 0)
      tail = p;

    // drop the least recently used entry when over capacity
    if (NumInCache > CacheSize) {
      p = tail.prev;
      p.next = null;

      tail = p;

      NumInCache--;
    }
  }
}
