package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.Newton.db.DbOutOfSyncException;
import ORG.fenrotra.Newton.db.List;
import ORG.fenrotra.Newton.db.NewtonDatabase;
import ORG.fenrotra.Newton.db.Term;
import ORG.fenrotra.Newton.io.Buffer;
import ORG.fenrotra.z39.Diagnostic1;

import java.io.IOException;

/*
 * Term - Scan Mode
 */
class ScanTerm extends lightTerm implements Term
{
  private static final boolean debug = false;

  private static final int MIN_TERM_SIZE = 30;

  protected static final int GIVEUPREGIONS = 15; // number of regions without a term match; give up

  static final int First = 0;
  static final int Last = 1;
  static final int Previous = 2;
  static final int Next = 3;

  private int term_offsets[];
  private int term_offsetsUsed;
  private int term_num;

  ScanTerm(light db, byte key[], char indexid, Buffer buffer, Index index )
      throws DbOutOfSyncException
    {
      super(db, buffer, index);
      int ptr = NodeRegion.NodeSize;			
      if( form == '\u0001' ){
	do{
	  ptr = initTerm(region, ptr);
	} while(region[ptr] != 0 &&
		compare(key, indexid) < 0);
	child_regionnum = byteorder.dbIntAt(region, termDataOffset);
	return;
      }
      int last_offset = NodeRegion.last_offset(region, byteorder);
      int guesstimate = last_offset / MIN_TERM_SIZE + 1;
      if(form == '\u00ff')
        guesstimate *= 2;		
      term_offsets = new int[ guesstimate ];
      term_offsetsUsed = 0;
      do{
	addTermOffsets( ptr );
	ptr = initTerm(region, ptr);
      }while(region[ptr] != 0 &&
	     compare(key, indexid) < 0);
      term_num = term_offsetsUsed - 1;
      if( region[ptr] != 0 )
	addTermOffsets( ptr );

    }

  final void addTermOffsets( int offset ){ 
    if( term_offsetsUsed >= term_offsets.length ){
      int []t = new int [ term_offsets.length * 2 ];
      System.arraycopy(
	term_offsets, 0, t, 0, term_offsets.length);
      term_offsets = t;
    }
    term_offsets[ term_offsetsUsed++ ] = offset;
  }

  /**
   * Constructor
   *
   *@param	db	object
   *@param	buffer hosting region for this term
   *@param	first_or_last 0(First), 1(Last)
   *@param	index 	owner
   */
  ScanTerm(light db, Buffer buffer, int first_or_last, Index index)
    {
      super(db, buffer, index);
      int last_offset = NodeRegion.last_offset(region, byteorder);
      int guesstimate = last_offset / MIN_TERM_SIZE + 1;
      cmp_value = 1;
      int ptr = NodeRegion.NodeSize;			
      if(form != '\u0001'){
	if(first_or_last != 0){  // last
	  term_offsets = new int[ guesstimate ];
	  term_offsetsUsed = 0;
	  while(region[ptr] != 0){
	    addTermOffsets( ptr );
	    ptr = initTerm(region, ptr);
	  }
	  term_num = term_offsetsUsed - 1;
	}
	else {	// first
	  term_offsets = new int[ 2 ];
	  term_offsetsUsed = 0;
	  addTermOffsets( ptr );
	  ptr = initTerm(region, ptr);
	  term_num = 0;
	  if( region[ptr] != 0 )
	    addTermOffsets( ptr );
	}
      }
    }


  /**
   * Copy constructor; used for next/prev by Term navigation functions.
   * Shares the term offsets of <code>term</code> and moves one term
   * forward or back in the same region.
   *
   *@param	term	Term for term_offsets
   *@param	next_or_previous one of {Previous, Next}
   */

  ScanTerm(ScanTerm term, int next_or_previous)
    {
      super(term.db, term.buffer.useBuffer(), term.index);  // new buffer
      cmp_value = 1;
      term_offsets = term.term_offsets;
      term_offsetsUsed = term.term_offsetsUsed;
      if(form != '\u0001'){
	if(next_or_previous == Next){
	    term_num = term.term_num + 1;
	    int ptr = term_offsets[term_num];
	    ptr = initTerm(region, ptr);	// move to next term
	    if( region[ptr] != 0 ){
	      if( (term_num + 1) ==  term_offsetsUsed )
		addTermOffsets( ptr );
	    }
	}
	else {			// previous
	    term_num = term.term_num - 1;
	    int ptr = term_offsets[term_num];
	    ptr = initTerm(region, ptr);
	}
      }
    }
//End constructor

/**
 * is there a previous term in this region
 * @return true iff there is a previous term within this region
 */
     final boolean prev_in_region()
     {
        if(term_num != 0){
          return true;
        }
        return false;
     }



/**
 * is there a next term in this region
 * @return true iff there is a next term within this region
 */
     final boolean next_in_region()
     {
        if( (term_num + 1) >=  term_offsetsUsed)
          return false;
        if(term_offsets[ term_num + 1] != 0 )
            return true;
        return false;
     }



/**
 * Return next term; this is an external call
 *
 *	It is implemented as a wrapper for nextTerm( index_id, false, false);
 *
 *@param	attributes one of began rel  att_use attribute
 *@return	Term or null
 */
  public Term  nextTerm(String attributes)
			throws IOException, Diagnostic1
    {
      if( attributes == null )
        attributes = "default_browse";
      return nextTerm(db.convertAttributesToIndexes(attributes), false, false);
    }



    
    ScanTerm nextTerm( String index_id, boolean lookingForSparseIndex, boolean cleanSelf )
                                                    throws IOException
    {
      try{
	char indexId = 0;
	int num_regions_wo_term = 0;
	if(index_id != null)
  	  indexId = index_id.charAt(0);
	ScanTerm next = nextTerm(lookingForSparseIndex, indexId, cleanSelf);
        while(index_id != null &&
	      next  != null    &&
              indexId       != 0       &&
              index_id.indexOf(next.indexId()) == -1){
          // limit number of regions without term match; then give up
          if( !next.next_in_region() ){
            if( num_regions_wo_term++ > GIVEUPREGIONS){
	      next.cleanUp();
	      cleanUp();
              return null;
            }
          }
          //  cleanSelf is true for possible recursive call
          next = next.nextTerm(lookingForSparseIndex, indexId, true);
        }
	return next;
      } catch( DbOutOfSyncException e ){
        System.out.println("1: caught DbOutOfSyncException");
        try {
          cleanUp();
          ScanTerm s =
	   index.find_index_term(term(), index_id, 'n');
          if(s == null || s.cmp_value < 0)
	    return null;
	  else if(s.cmp_value != 0)
	    return s;
	  return s.nextTerm(index_id, lookingForSparseIndex, true);
	} catch( DbOutOfSyncException e2 ){
          System.out.println("2: caught DbOutOfSyncException");
	  cleanUp();
	  return null;
	}
      }
    }

/**
 * Return next term; this is an internal call
 *    It checks for
 *          new_term.region[termOffset] == -1 (end of region)
 *              in this case it calls new_term.cleanUp(); returns null
 *          this.region[this.termOffset] != new_term.region[new_term.termOffset]
 *              iff sparseDb
 *
 *
 *@param	lookingForSparseIndex true when looking for a sparse index term
 *@param	sparseId the sparse index id looked for
 */
    ScanTerm nextTerm(boolean lookingForSparseIndex, char sparseId, boolean cleanSelf)
                                    throws DbOutOfSyncException, IOException
    {
      ScanTerm new_term = null;
      try{
        if(next_in_region()){
          new_term = new ScanTerm(this, Next);
          if(new_term.region[new_term.termOffset] == (byte)0xff){
	    new_term.cleanUp();		 // end of region: give up
	    return null;
	  }
        }else {
	  int nextRegion;
          if ((nextRegion = next_node()) != 0){
            Buffer newRegion = index.GetRegion(nextRegion, null);
	    if(newRegion == null)
	      return null;
            if(NodeRegion.prev_node(newRegion.region, byteorder) != this_node()){
              throw new DbOutOfSyncException("skipped a region on next");
	    }
            new_term = new ScanTerm(db, newRegion, First, index);
          }
        }

        /* check the new term's leading byte against the current one */

        if( new_term != null && leaf_node()){
	    boolean tossIt = false;	// a keeper unless said otherwise
	    if( lookingForSparseIndex == false ){
	      /* is a regular term, check for skipped barrels */
	      if( region[termOffset] != -2 ){
		if( new_term.region[new_term.termOffset] == -2 ){
			tossIt = true;
		}
		else if(sparseDb && region[termOffset] != new_term.region[new_term.termOffset]){
	            tossIt = true;
	        }
	      }
	      else if (region[termOffset] == -2){  // flag if looking at differing subclass
              if(region[termOffset + 1] != new_term.region[new_term.termOffset + 1]){
			tossIt = true;
		}
	      }
	    }
	    else if( lookingForSparseIndex && sparseId > 0 ){  // looking for a -2 subclass
              if(new_term.region[new_term.termOffset] != -2 ||
			new_term.region[new_term.termOffset + 1] != sparseId)
		tossIt = true;
	    }
	    else {
	      new_term.cmp_value = 0;
	    }
	    if(tossIt){
	      new_term.cleanUp();
	      new_term = null;
	    }
        }
      }finally{
        if(cleanSelf)
	  this.cleanUp();
      }
      return new_term;
    }

/**
 * Return prev term; this is an external call
 *
 *	It is implemented as a wrapper for prevTerm( index_id, false, false);
 *
 *@param	attributes one of began rel  att_use attribute
 *@return	Term or null if none
 */
  public Term prevTerm(String attributes)
			throws IOException, Diagnostic1
    {
      if( attributes == null )
        attributes = "default_browse";
      return prevTerm(db.convertAttributesToIndexes(attributes), false, false);
    }

    ScanTerm prevTerm(String index_id, boolean lookingForSparseIndex, boolean cleanSelf)
    			throws IOException
    {
      try{
	char indexId = 0;
	int num_regions_wo_term = 0; // number of regions without a term match; give up
	if(index_id != null)
  	  indexId = index_id.charAt(0);
	ScanTerm prev = prevTerm(lookingForSparseIndex, indexId, cleanSelf);
        if( index_id != null &&
            indexId       != 0){
          if(index_id.length() == 1){
            while(prev != null &&
                  indexId       != prev.indexId()){
              // limit number of regions without term match; then give up
              if( !prev.prev_in_region() ){
                if( num_regions_wo_term++ > GIVEUPREGIONS){
                  prev.cleanUp();
                  cleanUp();
                  return null;
                }
              }
              // cleanSelf is true for possible recursive call
              prev = prev.prevTerm(lookingForSparseIndex, indexId, true);
            }
	    return prev;
          }
          else {
            while(prev != null &&
		  index_id.indexOf(prev.indexId()) == -1){
              // limit number of regions without term match; then give up
              if( !prev.prev_in_region() ){
                if( num_regions_wo_term++ > GIVEUPREGIONS){
                  prev.cleanUp();
                  cleanUp();
                  return null;
                }
              }
              // cleanSelf is true for possible recursive call
              prev = prev.prevTerm(lookingForSparseIndex, indexId, true);
            }
	    return prev;
          }
        }
	return prev;
      } catch( DbOutOfSyncException e ){
        System.out.println("3: caught DbOutOfSyncException");
	try {
          cleanUp();
	  return index.find_index_term(term(), index_id, 'p');
	} catch( DbOutOfSyncException e2 ){
          System.out.println("4: caught DbOutOfSyncException");
	  cleanUp();
	}
	return null;
      }
    }

  
    ScanTerm prevTerm(boolean lookingForSparseIndex, char sparseId, boolean cleanSelf)
    					throws DbOutOfSyncException, IOException
    {
      ScanTerm new_term = null;
      try{
        if(prev_in_region()){
          new_term = new ScanTerm(this, Previous);
        }
        else {
	  int prevRegion;
	  if ((prevRegion = prev_node()) != 0){
            Buffer newRegion = index.GetRegion(prevRegion, null);
	    if(newRegion == null)
	      return null;
            if(NodeRegion.next_node(newRegion.region, byteorder) != this_node()){
              throw new DbOutOfSyncException("skipped a region on prev");
	    }
            new_term = new ScanTerm(db, newRegion, Last, index);
          }
        }

        /* check the new term's leading byte against the current one */

        if( new_term != null && leaf_node()){
	    boolean tossIt = false;	// a keeper unless said otherwise
	    if( lookingForSparseIndex == false ){
	      /* is a regular term, check for skipped barrels */
	      if( region[termOffset] == -2 ){
		if( new_term.region[new_term.termOffset] != -2 )
		  tossIt = true;
		else if( new_term.region[new_term.termOffset + 1] != region[termOffset + 1] )
		  tossIt = true;
	      }
	      else /*  region[termOffset] != -2 */{
		if(sparseDb && new_term.region[new_term.termOffset] != region[termOffset]){
	            tossIt = true;
	        }
	      }
	    }
	    else if( lookingForSparseIndex && sparseId > 0 ){  // looking for a -2 subclass
              if(new_term.region[new_term.termOffset + 1] != sparseId){
		tossIt = true;
	      }
	      else if( new_term.region[new_term.termOffset] != -2 )
		tossIt = true;
	    }
	    else {
	      new_term.cmp_value = 0;
	    }
	    if(tossIt){
	      new_term.cleanUp();
	      new_term = null;
	    }
        }
      } finally{
        if(cleanSelf)
	  this.cleanUp();
      }
      return new_term;
    }

    public List getList(NewtonDatabase db)
      throws DbOutOfSyncException, IOException
    {
      String lookUp = term() + indexId();

      lightList list;
      if( (list = index.getSavedList(lookUp)) != null )
        return list;
      if(buffer == null){
	buffer = index.GetRegion(regionNum, null);
	region = buffer.region;
	list = new lightList(this, ((light)db).posting, ((light)db).dbdesc);
	index.putSavedList(lookUp, list);
	cleanUp();
      }
      else {
	list = new lightList(this, ((light)db).posting, ((light)db).dbdesc);
	index.putSavedList(lookUp, list);
      }
      return list;
    }

  public String toString(){
    StringBuffer sb = new StringBuffer("ScanTerm: ");
    sb.append(super.toString());
    sb.append("\n  term_offsets= ");
    sb.append(term_offsets);
    sb.append("; term_num = ");
    sb.append(term_num);
    sb.append("; term_offsetsUsed= ");
    sb.append(term_offsetsUsed);
    sb.append('\n');
    return sb.toString();
  }

}
