package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.Newton.db.DbOutOfSyncException;
import ORG.fenrotra.Newton.db.Term;
import ORG.fenrotra.Newton.io.Buffer;
import ORG.fenrotra.Newton.io.Region;
import ORG.fenrotra.z39.Diagnostic1;

import java.io.IOException;

/*
 * Term - Search Mode
 */
public class SearchTerm extends lightTerm implements Term
{
  private static final boolean debug = false;

  private boolean next;
  private int offset;

  SearchTerm()
  {
  }

  /**
   * Constructor
   *
   *@param	db	object
   *@param	cs	string to match/locate
   *@param	indexid id for cs
   *@param	buffer hosting region for this term
   *@param	index 	owner
   */
  SearchTerm(light db, byte cs[], char indexid, Buffer buffer, Index index )
      throws DbOutOfSyncException
    {
      super(db, buffer, index);
      for(offset = NodeRegion.NodeSize; ;){
	offset = initTerm(region, offset);
	if(compare(cs, indexid) >= 0 || termOffset == 0 || region[offset] == 0)
	    break;
      }
      next = region[offset] != 0;
      if(!leaf_node()){ // key is a pointer to the next level down the btree
	child_regionnum = byteorder.dbIntAt (region, termDataOffset);
      }
      else {
        isStopWord(cs, indexid);
      }

    }
//End constructor

/**
 * is there a next term in this region
 * @return true iff there is a next term within this region
 */
     boolean next_in_region()
     {
	return next;
     }
//End next_in_region()

/**
 * Return previous term
 * (not supported in search mode)
 *@param	attributes one of began rel  att_use attribute
 *@return	always null
 */
  public Term  prevTerm(String attributes)
    {
	return null;
    } // prevTerm()


/**
 * Return next term; this is an external call
 *
 *	It is implemented as a wrapper for nextTerm( index_id, false, 0, null);
 *
 *@param	attributes one of began rel  att_use attribute
 *@return	Term or null
 */
  public Term  nextTerm(String attributes)
		throws IOException, Diagnostic1
    {
      if( attributes == null )
        attributes = "default_search";
      return nextTerm(db.convertAttributesToIndexes(attributes), false, 0, null);
    }

/**
 * Return next term of the specified index types
 *
 *
 *@param	index_id index ids to accept
 *@param	reUseSelf if true then modify this searchterm else clone()
 *@return	Term or null if none
 */
  Term nextTerm(String index_id, boolean reUseSelf, int giveUpTerms, byte[] giveUpTerm) throws Diagnostic1,
								      IOException
    {
	SearchTerm s;
	if( reUseSelf){
	  s=this;
	  s.isStopWord = null;		// reset each time for next term
	}
	else{
	  s = (SearchTerm)clone();	// create a duplicate
	}
	try{
	  boolean rc = s.nextTerm();
	  if(!rc){		// no term after the last one of the index
	    s.cleanUp();
	    return null;
	  }
          if(rc &&
             index_id != null &&
	     index_id.charAt(0) != 0 &&
	     index_id.indexOf(s.indexId()) == -1) {
            // jump to next valid term
            if(index_id.length() == 1){
		if( giveUpTerms > 0 )
		    s = s.findNextValidTerm(index_id.charAt(0), giveUpTerms);
		else if( giveUpTerm != null )
		    s = s.findNextValidTerm(index_id.charAt(0), giveUpTerm);
		else
		    s = s.findNextValidTerm(index_id.charAt(0));
            }else{
		if( giveUpTerms > 0 )
		    s = s.findNextValidTerm(index_id, giveUpTerms);
		else if( giveUpTerm != null )
		    s = s.findNextValidTerm(index_id, giveUpTerm);
		else
		    s = s.findNextValidTerm(index_id);
            }
          }
	  return s;
	} catch( DbOutOfSyncException e ){
          try{
            s.cleanUp();
            s = (SearchTerm)(index.findTerm(s.term(), index_id, null));
            if(s == null || s.cmp_value < 0)
	      return null;
	    else if(s.cmp_value != 0)
	      return s;
	    return s.nextTerm(index_id, true, giveUpTerms, giveUpTerm);
  	  } catch( DbOutOfSyncException e2 ){
	    s.cleanUp();
	  }
	  return null;
	}
    }

  
  
  /**
   * jump to next valid term
   */
  SearchTerm findNextValidTerm(char indexId, int numTermsLimit) throws IOException
  {
      boolean rc = true;
      int numTermsWnoMatch = 0;
      while (true) {
	if (sparseDb){
	     cleanUp();
	     return null;
	}
	  if( numTermsWnoMatch++ > numTermsLimit ){
	    cleanUp();
	    return null;
	  }
	  rc = nextTerm();
	  if( !rc || indexId == indexId())
	    break;
	}
      if( !rc ){		// no term of these indexes before the end of the index
	cleanUp();
	return null;
      }
      return this;
  }

  /**
   * jump to next valid term
   */
  SearchTerm findNextValidTerm(char indexId, byte[] endTermLimit) throws IOException
  {
      boolean rc = true;
      while (true) {
	if (sparseDb){
	     cleanUp();
	     return null;
	}
	  rc = nextTerm();
	  if( !rc || indexId == indexId() || compare(endTermLimit) > 0)
	    break;
	}
      if( !rc ){		// no term of these indexes before the end of the index
	cleanUp();
	return null;
      }
      return this;
  }

  
  /**
   * jump to next valid term
   */
  SearchTerm findNextValidTerm(char indexId) throws IOException
  {
      boolean rc = true;
      while (true) {
	if (sparseDb){
	     cleanUp();
	     return null;
	}
	  rc = nextTerm();
	  if( !rc || indexId == indexId())
	    break;
	}
      if( !rc ){		// no term of these indexes before the end of the index
	cleanUp();
	return null;
      }
      return this;
  }




  /**
   * jump to next valid term
   */
  SearchTerm findNextValidTerm(String indexIds, int numTermsLimit) throws IOException
  {
      boolean rc = true;
      int numTermsWnoMatch = 0;
      while (true) {
	  if( numTermsWnoMatch++ > numTermsLimit ){
	    cleanUp();
	    return null;
	  }
	  rc = nextTerm();
	  if( !rc || indexIds.indexOf(indexId()) != -1)
	    break;
	}
      if( !rc ){		// no term of these indexes before the end of the index
	cleanUp();
	return null;
      }
      return this;
  }

  /**
   * jump to next valid term
   */
  SearchTerm findNextValidTerm(String indexIds, byte[] endTermLimit) throws IOException
  {
      boolean rc = true;
      while (true) {
	  rc = nextTerm();
	  if( !rc || indexIds.indexOf(indexId()) != -1 || compare(endTermLimit) > 0)
	    break;
	}
      if( !rc ){		// no term of these indexes before the end of the index
	cleanUp();
	return null;
      }
      return this;
  }

  
  
/**
   * jump to next valid term
   */
  SearchTerm findNextValidTerm(String indexIds) throws IOException
  {
      boolean rc = true;
      while (true) {
	  rc = nextTerm();
	  if( !rc || indexIds.indexOf(indexId()) != -1)
	    break;
	}
      if( !rc ){		// no term of these indexes before the end of the index
	cleanUp();
	return null;
      }
      return this;
  }

  
/**
 * Return next term; this is an internal call
 *
 *
 *@return	true if successful
 */
    boolean nextTerm()
	throws DbOutOfSyncException, IOException
    {
      if(!next){
        int nextRegion;
	if ((nextRegion = next_node()) == 0)
	  return false;
        int thisReg = this_node();
        cleanUp();		// don't need you any more
        buffer = index.GetRegion(nextRegion, null);
        region = buffer.region;
        if(prev_node() != thisReg){
	  cleanUp();
          throw new DbOutOfSyncException("skipped a region on next");
	}
	// any region type other than 0 and 0xff is treated as type 1
	form = (char)Region.getType( region, byteorder );
	if(form != '\0'
        && form != '\u00ff')
            form = '\u0001';
        cmp_value = 0;
        offset = NodeRegion.NodeSize;
        offset = initTerm (region, offset);
        next = region[offset] == 0 ? false : true;
      }
      else {
	cmp_value = 0;
        offset = initTerm (region, offset);
        next = region[offset] == 0 ? false : true;
      }
      return true;
    }
//End nextTerm()

  
  
  public String toString(){
    StringBuffer sb = new StringBuffer("SearchTerm: ");
    sb.append(super.toString());
    sb.append("\n\tnext=");
    sb.append(next);
    sb.append("; offset=");
    sb.append(offset);
    sb.append('\n');
    return sb.toString();
  }

  public Object clone(){
    SearchTerm newOne = new SearchTerm();
    newOne.next = next;
    newOne.offset = offset;
    super.copyInto((lightTerm)newOne);
    return newOne;
  }

  
}
