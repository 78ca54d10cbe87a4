package ORG.fenrotra.Newton.io;

/**
 * A doublely linked list of cache managed byte arrays and their "file" offsets.
 */
class CacheData {

  int region_num;
  byte[] data;

  /**
   * next runs from head toward tail (less recently used), and prev runs back toward head.
   */
  CacheData next;
  CacheData prev;

  CacheData(int reg_num, byte[] d) {
    this.region_num = reg_num;
    this.data = d;
    this.prev = null;
    this.next = null;
  }

}
