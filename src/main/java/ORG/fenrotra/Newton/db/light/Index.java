package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.Newton.db.DbOutOfSyncException;
import ORG.fenrotra.Newton.db.Term;
import ORG.fenrotra.Newton.io.Buffer;
import ORG.fenrotra.Newton.io.ByteOrder;
import ORG.fenrotra.Newton.io.Mfile;
import ORG.fenrotra.Newton.io.Region;
import ORG.fenrotra.util.IniFileSection;
import ORG.fenrotra.util.sorts;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.MultipleSearchTerms;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The index for this particular database.
 * This class can be used to read a database index.<br>
 * NOTE that from an external point of view, this class
 * is read-only. The in-memory copy of the root region
 * is refreshed by calling {@link #resync}.
 */
class Index extends Mfile {
  private static final boolean debug    = false,
                               LOTSAdebug = false;

  final static byte SPARSE = (byte)0xFE;

  protected final static int GIVEUPTERMS = 100;

  private byte[] rootRegion;
  private int[] rootRegionTermOffsets;
  private int[] rootRegionTermLens;
  private int[] rootRegionData;
  private int rootRegionNumber;
  private light db;
  private Dbdesc dbdesc;
  private ByteOrder byteorder;

  private Hashtable savedLists;
  private int maxSavedLists;
  private int saveLimit;

  /**
   * constructor
   * @param index_name the full path of the index
   * @throws IOException 
   */
  Index(light db, String index_name, IniFileSection iniSection)
    throws IOException {
    super(index_name);
    if (!super.OK()) { return; }
    this.db = db;
    this.dbdesc    = db.dbdesc();
    this.byteorder = dbdesc.byteorder();

    // get prefs
    saveLimit      = iniSection.getIntValue("saveLimit", 3);
    maxSavedLists  = iniSection.getIntValue("maxSavedLists", 300);
    savedLists     = new Hashtable(maxSavedLists);

    resync();
  }

  /**
   * return the filename of this <code>Index</code> map file
   */
  String indexFileName() { return super.filename(); }

  /**
   * Read in the index.
   * This method synchronizes the in-memory copy of the
   * root region of the index with the copy on disk, and
   * clears the saved lists.
   */
  void resync()
    throws IOException {

    Buffer rootRegionBuffer = GetRegion(0, null);
    rootRegionNumber = byteorder.dbIntAt(rootRegionBuffer.region, 40);
    rootRegionBuffer = GetRegion(rootRegionNumber,
                                 rootRegionBuffer);

    switch (Region.getType(rootRegionBuffer.region, byteorder)) {
      case 0: case 255:
        putRegionBuffer(rootRegionBuffer);
        savedLists = new Hashtable(maxSavedLists);
        return;
    }
    rootRegion = new byte[block_size() -
      Region.freebytes(rootRegionBuffer.region, byteorder)];
    System.arraycopy(rootRegionBuffer.region, 0, rootRegion, 0, rootRegion.length);

    putRegionBuffer(rootRegionBuffer);

    rootRegionTermOffsets = new int[2000];
    rootRegionTermLens = new int[2000];
    rootRegionData = new int[2000];

    int offset = NodeRegion.NodeSize, len,
        termCtr=0;
    do {
      if (termCtr == rootRegionTermOffsets.length) {
        int t[] = new int[termCtr+500];
        System.arraycopy(rootRegionTermOffsets, 0, t, 0, termCtr);
        rootRegionTermOffsets = t;
        t = new int[termCtr+500];
        System.arraycopy(rootRegionTermLens, 0, t, 0, termCtr);
        rootRegionTermLens = t;
        t = new int[termCtr+500];
        System.arraycopy(rootRegionData, 0, t, 0, termCtr);
        rootRegionData = t;
      }
      len = rootRegion[offset++];
      if (len == 0) break;      // a zero length ends the term list
      if ((len & 0x80) != 0) { len = (len&0x7F)<<8 | rootRegion[offset++]&0xFF; }
      rootRegionTermOffsets[termCtr] = offset + 1;
      offset += len;
      rootRegionTermLens[termCtr] = len - 2; // one for null char, one for index_id char
      len = rootRegion[offset++];
      if ((len & 0x80) != 0) { len = (len&0x7F)<<8 | rootRegion[offset++]&0xFF; }
      rootRegionData[termCtr++] = byteorder.dbIntAt(rootRegion, offset);
      offset += len;
    } while (offset < rootRegion.length && rootRegion[offset] != 0);

    int t[] = new int[termCtr];
    System.arraycopy(rootRegionTermOffsets, 0, t, 0, termCtr);
    rootRegionTermOffsets = t;
    t = new int[termCtr];
    System.arraycopy(rootRegionTermLens, 0, t, 0, termCtr);
    rootRegionTermLens = t;
    t = new int[termCtr];
    System.arraycopy(rootRegionData, 0, t, 0, termCtr);
    rootRegionData = t;

    savedLists = new Hashtable(maxSavedLists);

  }

  /**
   * Close this (the index) mapped file.
   * Frees up root resources like rootRegion,
   * rootRegionTermOffsets, etc., before
   * calling my predecessor's <code>close</code>
   */
  @Override
  public void close() {
    rootRegionTermOffsets = null;
    rootRegionTermLens    = null;
    rootRegionData        = null;
    rootRegion            = null;
    dbdesc                = null;
    super.close();
  }

  /**
   * Returns the status of this index.
   * @return <code>true</code> if this
   * index has been successfully opened
   * and is ready for processing,
   * <code>false</code> otherwise
   */
  @Override
  public final boolean OK() {
    return  super.OK();
  }

  /**
   * Find the data region associated with a search term
   * in the database's index.  The data region specified
   * by rootRegionTermOffsets[index]-1 and rootRegionTermLens[index]
   * specifies the smallest search term in the index that is
   * equal to or greater than "cs".  The corresponding data
   * region for that entry is returned as the int value.
   * If no root terms were read, the root region number is returned.
   * @return the data region associated with the search term that
   * is equal to or greater than "cs" (if the term is not
   * found).
   */
  private int findRootTermRegion(byte[] cs, char index_id) {

    if (rootRegionTermOffsets == null) { return rootRegionNumber; }

    int first = 0,
        last = rootRegionTermOffsets.length,
        middle = (first+last+1) / 2;

    int cmp;
    if (lightTerm.compare(rootRegion, rootRegionTermOffsets[first],
                          rootRegionTermLens[first],cs, index_id) >= 0) {
      return rootRegionData[first];
    }
    while (middle != first && middle != last) {
      cmp = lightTerm.compare(rootRegion, rootRegionTermOffsets[middle],
                              rootRegionTermLens[middle], cs, index_id);
      if (cmp == 0) { last = first = middle; }
      else if (cmp < 0) { first = middle; }
      else { last = middle; }
      middle = (first+last+1) / 2;
    }
    return rootRegionData[Math.min(middle, rootRegionData.length-1)];
  }

  /**
   * find a term in the database's index.
   * Return a SearchTerm data object, which corresponds to a
   * term in the index that is equal to or greater than "cs".
   * @param cs byte array corresponding the search term
   * @param index_id the database-specific id of the Index
   * to be used in the search
   * @throws DbOutOfSyncException 
   * @throws IOException 
   * @return a SearchTerm data object associated with the search
   * term "cs" if a valid entry was found, null otherwise.
   */
  private SearchTerm find_term(byte[] cs, char index_id)
    throws DbOutOfSyncException, IOException {

    SearchTerm term;
    Buffer region = null;

    for (int regnum = findRootTermRegion(cs, index_id); ; ) {
      region = GetRegion(regnum, region);
      term = new SearchTerm(db, cs, index_id, region, this);
      if (term.leaf_node()) break;
      regnum = term.child_node();
    }

    if (term.termLength() < 0) {
      term.cleanUp();
      term = null;
    }
    return term;
  }

  /**
   * Parse out a number of space-delimited tokens and
   * return a String array
   */
  String[] getList(String term) {
    StringTokenizer st = new StringTokenizer(term);
    String[] terms = new String[st.countTokens()];
    int i = 0;
    while (st.hasMoreTokens()) { terms[i++] = st.nextToken(); }
    return terms;
  }

  /**
   * find a list of terms in the database's index.
   * @param terms a non-empty String array of terms to be looked up.
   * It is the <b>caller's responsibility</b> to ensure
   * that elements of the array are <i>not</i> <code>null</code>.
   * The array is sorted in place.
   * @throws IOException 
   * @throws DbOutOfSyncException 
   * @return <code>null</code> if no match was found;
   * otherwise returns a SearchTerm instance (for a single term)
   * or a SearchTerm[] reference (for an array).
   * @exception Diagnostic1 to indicate that the calling thread
   * has been interrupted.
   */
  Object findList(String[] terms, String index_id)
    throws Diagnostic1, DbOutOfSyncException, IOException {

    // NOTE that user may have spec'd duplicate terms
    int numNullTerms = 0;

    sorts.shellSort(terms);

    SearchTerm foundTerm = find_term(getTermBytes(terms[0], index_id),
      index_id.charAt(0));
    byte[] end = getTermBytes(terms[terms.length-1], index_id);
    Vector list = new Vector(terms.length);
    int next = 0, notfound = 0;

    while (foundTerm != null && foundTerm.compare(end) <= 0) {
      if (Thread.currentThread().interrupted()) { throw new Diagnostic1(); }
      int cmp = foundTerm.compare(getTermBytes(terms[next], index_id));
      if (cmp == 0) { // found the lookup term in the index
        do {
          list.addElement(foundTerm.clone());
        } while (++next < terms.length && terms[next].equals(terms[next-1]));
        foundTerm = (SearchTerm)foundTerm.nextTerm(index_id,
          true, GIVEUPTERMS, null);
        notfound = 0;
      } else if (cmp > 0) { // look this term up on its own
        Object o = findTerm(terms[next], index_id, "");
        if (o != null) {
          if (!(o instanceof Term)) {
            Term[] tt = (Term[])o;
            for (int j=0; j<tt.length; j++) { list.addElement(tt[j]); }
          } else {
            list.addElement(o);
          }
        } else {
          numNullTerms++;
        }
        next++;
        notfound = 0;
      } else if (++notfound < 5) { // keep walking the index
        foundTerm = (SearchTerm)foundTerm.nextTerm(index_id,
          true, GIVEUPTERMS, null);
      } else {  // give up walking from this position
        foundTerm.cleanUp();
        foundTerm = null;
        notfound = 0;
      }
      if (foundTerm == null && next < terms.length) {
        foundTerm = find_term(getTermBytes(terms[next], index_id),
                              index_id.charAt(0));
        if (foundTerm != null && foundTerm.matched()) { continue; }
        Object o = findTerm(terms[next], index_id, "");
        if (o != null) {
          if (o instanceof Term) {
            list.addElement(o);
          } else {
            Term[] tt = (Term[])o;
            for (int j=0; j<tt.length; j++) { list.addElement(tt[j]); }
          }
        }
      }
    }

    if (list.size() == 0) {
      if (foundTerm != null) { return foundTerm; }
      return null;
    } else if (foundTerm != null) {
      foundTerm.cleanUp();
    }

    SearchTerm[] results = new SearchTerm[list.size()+numNullTerms];
    list.copyInto(results);
    return results;

  }


  /**
   * find a range of terms in the database's index.
   * This method is similar in nature to {@link #findTerms},
   * except that it takes into account user-specified
   * endpoint inclusion before returning the resulting
   * terms.
   * @param term the range of terms, as specified in
   * {@link MultipleSearchTerms}.
   * @param index_id the database-specific id of the Index
   * to be used in the search
   * @throws Diagnostic1 on a syntax error in the range, or to
   * indicate that the calling thread has been interrupted.
   * @throws IOException 
   * @throws DbOutOfSyncException 
   * @return Object, which is either:
   * <ul>
   * <li>null (if no terms found)
   * <li>SearchTerm (if only one term found)
   * <li>SearchTerm[] if more than one term found
   * </ul>
   * @see #findTerms
   * @see #findTerm
   */
  Object findRange(String term, String index_id)
    throws Diagnostic1, DbOutOfSyncException, IOException {

		// if term contains any of my special chars, throw syntax err
		if ((term.indexOf(1) != -1) ||
		    (term.indexOf(2) != -1) ||
		    (term.indexOf(3) != -1)) {
			throw new Diagnostic1(125, term);
		}

    MultipleSearchTerms terms = new MultipleSearchTerms(term);
    Term[] termResults = (Term[])null;

    if (terms.term1.compareTo(terms.term2) > 0) {
      throw new Diagnostic1(125, term);
    }

    byte[] start = getTermBytes(terms.term1, index_id);
    byte[] stop  = getTermBytes(terms.term2, index_id);

    int done = 2;
    for (;;) {
      try {
        Object results = findTerms(start, stop, null, index_id);

        Term first=null,
             last=null;

        if (results instanceof Term[]) {
          termResults = (Term[]) results;
          first = termResults[0];
          last = termResults[termResults.length-1];
        } else {
          last = first = (Term)results;
        }

        if (results != null) {
          boolean loseFirst = (!terms.endPointIncluded1) && first.compare(start) == 0;
          boolean loseLast = (!terms.endPointIncluded2) && last.compare(stop) == 0;
          if (results instanceof Term[]) { first.set_cmp(0); last.set_cmp(0); }
          if (loseFirst || loseLast) {
            if (results instanceof Term) {
              results = null;
            } else {
              Term[] tmp = new Term[loseFirst && loseLast
                                   ? termResults.length-2
                                   : termResults.length-1];
              System.arraycopy(termResults, loseFirst ? 1 : 0, tmp, 0, tmp.length);
              if (loseFirst) { first.cleanUp(); }
              if (loseLast) { last.cleanUp(); }
              results = tmp.length == 0 ? null : tmp;
            }
          }
        }

        return results;
      } catch (Exception e) {
        if (Thread.currentThread().interrupted()) { throw new Diagnostic1(); }
        System.out.println("findTerm caught "+e+"; done="+done);
        e.printStackTrace();
        if (--done == 0) { throw new DbOutOfSyncException(e.toString()); }
        resync();
      }
    }

  }

  /**
   * find a system of terms in the database's index.
   * Ranges (see {@link MultipleSearchTerms}) are passed on to
   * {@link #findRange}.  The characters 0x1, 0x2 and 0x3 in
   * <code>cs</code> are treated as wildcards; everything before
   * the first wildcard is used as the start of the term scan,
   * and the whole term is turned into a pattern that each
   * scanned term must match.  A wildcard at the start of the
   * term is a syntax error.  Without wildcards and with a single
   * non-null index id, the term is looked up directly.
   * On failure the index is resynchronized and the lookup is
   * retried once.
   * @param cs the search term
   * @param index_id the database-specific id of the Index
   * to be used in the search
   * @param attributes other search arguments (currently unused)
   * @throws Diagnostic1 on a syntax error, or to indicate that
   * the calling thread has been interrupted.
   * @throws IOException 
   * @throws DbOutOfSyncException 
   * @return Object, which is either:
   * <ul>
   * <li>null (if no terms found)
   * <li>SearchTerm (if only one term found)
   * <li>SearchTerm[] if more than one term found
   * </ul>
   * @see #findTerms
   * @see #findRange
   * @see MultipleSearchTerms#isMultipleSearchTerms
   */
  Object findTerm(String cs, String index_id, String attributes)
    throws Diagnostic1, DbOutOfSyncException, IOException {

    if (MultipleSearchTerms.isMultipleSearchTerms(cs)) {
      return findRange(cs, index_id);
    }

    int firstWildCard = -1;
    int wildone = cs.indexOf(1);
    int wildtwo = cs.indexOf(2);
    int wildthree = cs.indexOf(3);
    if (wildone != -1 || wildtwo != -1 || wildthree != -1) {
      if (wildone != -1) { firstWildCard = wildone; }
      if (wildtwo != -1) {
        if (firstWildCard == -1) {
          firstWildCard = wildtwo;
        } else {
          firstWildCard = Math.min(firstWildCard, wildtwo);
        }
      }
      if (wildthree != -1) {
        if (firstWildCard == -1) {
          firstWildCard = wildthree;
        } else {
          firstWildCard = Math.min(firstWildCard, wildthree);
        }
      }
    }

    int done = 2;
    for (;;) {
      try {
        int x = index_id.length();
        byte[] csByteArray = getTermBytes(cs, index_id);
        if (firstWildCard == -1
            && index_id.charAt(0) != '\u0000'
            && x == 1) {
          return find_term(csByteArray, index_id.charAt(0));
        }

        byte[] start,
               end;
        String pattern;
        if (firstWildCard != -1) {
          if (firstWildCard == 0) { throw new Diagnostic1(125, cs); }
          start = getTermBytes(cs.substring(0, firstWildCard), index_id);
          end = new byte[start.length+1];
          System.arraycopy(start, 0, end, 0, start.length);
          end[end.length-1] = (byte) 0xff;
          // create pattern, collapsing runs of wildcard chars
          // that follow a wildtwo char, the only exception being if
          // there are one or more at the end of the pattern
          x = cs.length();
          char thisChar = cs.charAt(0);
          StringBuffer p = new StringBuffer(x);
          for (int i=1;i<x; i++) {
            char nextChar = cs.charAt(i);
            if (thisChar == 0x1) {
              int walk=i;
              char walkChar = nextChar;
              walk++;
              while (walkChar == 0x1 && walk<x) {
                walkChar = cs.charAt(walk++);
              }
              if (walkChar == 0x2) {
                thisChar = 0x2;
                if ((i=walk) == x) { continue; }
                nextChar=cs.charAt(i);
              }
            }
            if (thisChar == 0x2) {
              while (i<x && (nextChar == 0x1 || nextChar == 0x2)) {
                nextChar = cs.charAt(i++);
              }
              if ((nextChar == 0x1 || nextChar == 0x2) && i == x) { continue; }
            }
            p.append(thisChar);
            thisChar=nextChar;
          }
          p.append(thisChar);
          p.append('$');                       // append regex EOL char
          pattern = p.toString();
        } else {
          start = end = csByteArray;
          pattern = null;
        }
        return findTerms(start, end, pattern, index_id);
      } catch (Exception e) {
        if (Thread.currentThread().interrupted()) { throw new Diagnostic1(); }
        System.out.println("findTerm caught "+e+"; done="+done);
        e.printStackTrace();
        if (--done == 0) { throw new DbOutOfSyncException(e.toString()); }
        resync();
      }
    }
  }

  /**
   * find a system of terms in the database's index.
   * Does the actual work of finding a bunch of terms
   * between <code>start</code> and <code>end</code>,
   * keeping only those that match <code>pattern</code>
   * (if it is not <code>null</code>).
   * @param index_id the database-specific id of the Index
   * to be used in the search.
   * @throws Diagnostic1 to indicate that the calling thread
   * has been interrupted, or that too many terms matched.
   * @throws IOException 
   * @throws DbOutOfSyncException 
   * @return Object, which is either:
   * <ul>
   * <li>null (if no terms found)
   * <li>SearchTerm (if only one term found)
   * <li>SearchTerm[] if more than one term found
   * </ul>
   * @see #findTerm
   * @see lightTerm#match
   */
  private Object findTerms(byte[] start, byte[] end, String pattern, String index_id)
    throws Diagnostic1, DbOutOfSyncException, IOException {

    // NOTE: search term is formatted for pattern['*'*] matching
    // on return, terms[] contains matches up to db.maxTermExpansion
    int x = index_id.length();
    char smallestIxid = '\u869f';
    for (int i=0; i<x; i++) {
      smallestIxid = index_id.charAt(i) < smallestIxid
                     ? index_id.charAt(i)
                     : smallestIxid;
    }
    SearchTerm tptr = find_term(start, smallestIxid);
    if (tptr != null
        && index_id.charAt(0) != '\u0000'   // user didn't ask for null index
        && (tptr.indexId() != '\u0000')  // this term didn't index null index
        && (index_id.indexOf(tptr.indexId()) == -1)) {
			                               // this term didn't index user's choice
      tptr = (SearchTerm)tptr.nextTerm(index_id, true, 0, end);
    }
    Vector list = new Vector(10);   // no need to make default vector any bigger
    while (tptr != null && tptr.compare(end) <= 0) {
      if (Thread.currentThread().interrupted()) {
        tptr.cleanUp();
        Enumeration te = list.elements();
        while (te.hasMoreElements()) {
          ((SearchTerm)te.nextElement()).cleanUp();
        }
        throw new Diagnostic1();
      }
      if (pattern != null && (pattern == null || !tptr.match(pattern))) {
        tptr = (SearchTerm)tptr.nextTerm(index_id, true, 0, end);
        continue;
      }
      tptr.set_cmp(0);
      if (list.size() >= db.maxTermExpansion) {
        tptr.cleanUp();
        Enumeration te = list.elements();
        while (te.hasMoreElements()) {
          ((SearchTerm)te.nextElement()).cleanUp();
        }
        throw new Diagnostic1(7, null);
      }
      list.addElement(tptr);
      tptr = (SearchTerm)tptr.nextTerm(index_id, false, 0, end);
    }

    if (list.size() == 0) {
      if (tptr != null) { return tptr; }
      return null;
    } else if (tptr != null) {
      tptr.cleanUp();
    }

    SearchTerm[] terms = new SearchTerm[list.size()];
    list.copyInto(terms);
    return terms;

  }

  lightList getSavedList(String lookUp) {
    if (savedLists != null && saveLimit > 0) {
      lightList list = (lightList)savedLists.get(lookUp);
      if (list != null) {
        return (lightList)list.clone();
      }
    }
    return null;
  }

  void putSavedList(String lookUp, lightList list) {
    if (savedLists != null &&
        saveLimit > 0 && list.numLists() >= saveLimit
        && savedLists.size() < maxSavedLists) {
      savedLists.put(lookUp, list);
    }
  }

  /**
   * find a ScanTerm in the database's index.
   * Return a ScanTerm data object, which corresponds to a
   * term in the index that is <em>close</em> to "cs".
   * If <code>direction</code> is <code>'p'</code> and the term
   * found is not below the search string, the previous term is
   * returned.  Otherwise, a sparse term is dropped unless a
   * sparse index is being browsed, and a term belonging to
   * another index is skipped forward.
   * On failure the index is resynchronized and the lookup is
   * retried once.
   * @param cs the search string
   * @param index_id the database-specific id of the Index
   * to be used in the search
   * @param direction <code>'p'</code> for the previous term
   * @throws DbOutOfSyncException 
   * @throws IOException 
   * @return a ScanTerm data object associated with the search
   * term "cs" if a valid entry was found, null otherwise.
   */
  ScanTerm find_index_term(String cs, String index_id, char direction)
    throws DbOutOfSyncException, IOException {

    char indexId = index_id.charAt(0);

    // need to know if this is going to be a sparse term
    boolean inSparse = false;

    byte[] csByteArray = getBrowseBytes(cs, index_id);

    if (csByteArray[0] == SPARSE) {
      inSparse = true;
    }


    int done = 2;
    ScanTerm tptr;
    for (;;) {
      try {
        tptr = find_index_term(csByteArray, '\u0000', direction);
        if (tptr == null) {
          return tptr;
        }
        if (direction == 'p') {
          if (tptr.compare(csByteArray, '\u0000') >= 0
              || (indexId != '\u0000' && index_id.indexOf(tptr.indexId()) == -1)) {
            tptr = tptr.prevTerm(index_id, inSparse, true);
          }
        } else if (tptr.isSparse() && !inSparse) {
          tptr.cleanUp(); tptr = (ScanTerm)null;
        } else if (index_id != null
            && indexId != '\u0000'
            && (tptr.indexId() != '\u0000')
            && (index_id.indexOf(tptr.indexId()) == -1)) {
          tptr = tptr.nextTerm(index_id, inSparse, true);
        }
        if (tptr != null) {
          // compare the returned term against the search bytes
          tptr.compare(csByteArray, '\u0000');
        }
        return tptr;
      } catch (Exception e) {
        System.out.println("findIndexTerm caught "+e+"; done="+done);
        e.printStackTrace();
        if (--done == 0) { throw new DbOutOfSyncException(e.toString()); }
        resync();
      }
    }
  }

  /**
   * find a ScanTerm in the database's index.
   * Return a ScanTerm data object, which corresponds to a
   * term in the index that is equal to or greater than "cs"
   * (past the last term, for <code>'p'</code>, the last term).
   * @param cs byte array corresponding the search term
   * @param index_id the database-specific id of the Index
   * to be used in the search
   * @param direction <code>'p'</code> for the previous term
   * @throws DbOutOfSyncException 
   * @throws IOException 
   * @return a ScanTerm data object associated with the search
   * term "cs" if a valid entry was found, null otherwise.
   */
  private ScanTerm find_index_term(byte[] cs, char index_id, char direction)
    throws DbOutOfSyncException, IOException {

    ScanTerm term;
    Buffer region = null;
    for (int regnum = findRootTermRegion(cs, index_id); ; ) {
      region = GetRegion(regnum, region);
      term = new ScanTerm(db, cs, index_id, region, this);
      if (term.leaf_node()) break;
      regnum = term.child_node();
    }
    if (term != null) {
      if (term.compare(cs, '\u0000') < 0) {
        ScanTerm next = term.nextTerm(false, '\u0000', direction != 'p');
        if (direction != 'p') { term = next; }
        else if (next != null) { term.cleanUp(); term = next; }
      }
    }
    return term;
  }

  /**
   * encode a text input string as a byte[] suitable
   * for comparing with terms in the index
   * @param term the text string being indexed
   * @param index_id the database-specific id of the Index
   * to be used in the search
   */
  private byte[] getTermBytes(String term, String index_id) {
    byte[] termBytes;
    if (dbdesc.sparseDatabase()) {
      // all terms have the indexId in pos 0 first
      termBytes = new byte[1+term.length()];
      termBytes[0] = (byte)index_id.charAt(0);
      System.arraycopy(term.getBytes(), 0, termBytes, 1, termBytes.length-1);
    } else {
      termBytes = term.getBytes();
    }
    return termBytes;
  }

  /**
   * encode a text input string as a byte[] suitable
   * for browsing terms in a SPARSE index
   * @param term the text string being indexed
   * @param index_id the database-specific id of the Index
   * to be used in the search
   */
  private byte[] getBrowseBytes(String term, String index_id) {
    byte[] termBytes;
    if (dbdesc.sparseDatabase()) {
      // all terms have the indexId in pos 0 first
      termBytes = new byte[1+term.length()];
      termBytes[0] = (byte)index_id.charAt(0);
      System.arraycopy(term.getBytes(), 0, termBytes, 1, termBytes.length-1);
    } else if (index_id.length()==1
        && dbdesc.index_is_sparse(index_id.charAt(0))) {
      // must be able to browse said index; prepend SPARSE
      termBytes = new byte[2+term.length()];
      termBytes[0] = SPARSE;
      termBytes[1] = (byte)index_id.charAt(0);
      System.arraycopy(term.getBytes(), 0, termBytes, 2, termBytes.length-2);
    } else {
      termBytes = term.getBytes();
    }
    return termBytes;
  }

  /**
   * returns a text stats summary of this index
   */
  @Override
  public String getStats() { return super.getStats(); }

  /**
   * walk the index regions and report the terms
   * with large posting data
   */
  public void valIndex() throws DbOutOfSyncException {
    int regnum = rootRegionNumber,
        firstChild = 0,
        j = 0, i = 0;
    Buffer buff1 = null;
    Buffer buff2;
    int len;
    int numMiscTerms = 0,
        numMiscTuples = 0;
    Tuple[] tuples;
    Tuple miscTuple;

    while (regnum != 0) {
      try {
        buff1 = GetRegion(regnum, buff1);
      } catch (IOException e) {
        e.printStackTrace(); return;
      }
      int offset = NodeRegion.NodeSize;
      do {
        len = buff1.region[offset++];
        if ((len & 0x80) != 0) { len = (len&0x7F)<<8 | buff1.region[offset++]&0xFF; }
        String term = new String(buff1.region, offset, len-1);
        term += '/';
        term += buff1.region[offset+len-1];
        offset += len;
        len = buff1.region[offset++];
        if ((len & 0x80) != 0) { len = (len&0x7F)<<8 | buff1.region[offset++]&0xFF; }
        if (firstChild == 0) { firstChild = byteorder.dbIntAt(buff1.region, offset); }
        if (len > 350) {
          numMiscTerms++;
          tuples = Tuple.getTuples(buff1, offset, byteorder, dbdesc.recnum_norm(), db.posting);
          numMiscTuples+=tuples.length;
          try {
            buff2 = db.posting.findList(tuples[tuples.length-1]);
            miscTuple = tuples[tuples.length-1];
            while (miscTuple.nextList != 0) {
              miscTuple = new Tuple(miscTuple.nextList);
              buff2 = db.posting.findList(miscTuple);
              numMiscTuples++;
            }
          } catch (DbOutOfSyncException e) {
            e.printStackTrace(); return;
          } catch (IOException e) {
            e.printStackTrace(); return;
          }
          System.out.println(term
            +"; numMiscTerms="+numMiscTerms
            +"; numMiscTuples="+numMiscTuples);
        }
        offset += len;
        j++;
      } while (buff1.region[offset] != 0);
      if ((regnum = NodeRegion.next_node(buff1.region, byteorder)) == 0
          && (Region.getType(buff1.region, byteorder) != 0)) {
        regnum = firstChild;
        firstChild = 0;
        i++;
      }
    }

    System.out.println("numMiscTerms="+numMiscTerms
      +"; numMiscTuples="+numMiscTuples);
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("SaveLimit        : '").append(saveLimit).append('\n')
      .append("maxSavedLists    : '").append(maxSavedLists).append('\n');
    return sb.toString();
  }

}
