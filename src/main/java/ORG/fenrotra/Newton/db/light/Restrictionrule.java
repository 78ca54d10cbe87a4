package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.Newton.io.ByteOrder;

import java.util.StringTokenizer;

public class Restrictionrule {
    static final int sizeof_rule = 40;
    static final int sizeof_Oldrule = 26;
    protected String[] terms;
    int terms_len;
    int num_terms;
    protected int normalize;
    protected int minimum;
    protected int maximum;
    protected short shift;
    protected int mask_int;
    protected byte[] mask_bytes;
    protected short index_id;
    protected Class restrictorClass;
    /**
     * true (default) to include this restriction rule in summaries,
     * false to leave it out.
     */
    protected boolean doSummary = true;

    /**
   *
   * @return String [] and other info about the terms
   * as contained in the database restriction element.
   */
    public String toString(){
	StringBuffer sb = new StringBuffer();
	sb.append("terms_len = "+terms_len+
	    "; normalize = "+normalize+
	    "; minimum = "+minimum+
	    "; maximum = "+maximum+
	    "; shift = "+shift+
	    "; mask_int = "+mask_int+
	    "; index_id = "+index_id+
	    "\n");
      if(terms != null)
	for(int i=0; i < terms.length; i++)
	    sb.append("terms["+i+"] is "+terms[i]+"\n");
      return sb.toString();
    }

  Restrictionrule()
  {
    mask_int = 0;
    shift = 0;
    index_id = 0;
    minimum = 0;
    maximum = Integer.MAX_VALUE;
    normalize = 0;
    terms = null;
    mask_bytes = null;
  }

  /**
   * Reads one rule record at offset: new style uses the 40-byte layout, old style the 26-byte one.
   * Only new style sets num_terms and takes index_id from a single unsigned byte.
   */
  Restrictionrule(byte[] rule, int offset, boolean newStyle, ByteOrder  byteorder)
    {
      if(newStyle){
	  mask_int = byteorder.dbIntAt(rule, offset+10);
	  shift = byteorder.dbShortAt(rule, offset+14);
	  index_id = (short)((short)rule[offset] & 0x00ff);
	  minimum = byteorder.dbIntAt(rule, offset+16);
	  maximum = byteorder.dbIntAt(rule, offset+20);
	  normalize = byteorder.dbIntAt(rule, offset+24);
	  terms = null;
	  terms_len = byteorder.dbShortAt(rule, offset+32);
	  num_terms = byteorder.dbShortAt(rule, offset+34);
	  // Shifting the mask here lines it up with the shifted values that is_restrictor returns.
	  mask_int <<= shift;
	  mask_bytes = byteorder.dbBytesFromInt(mask_int);
      }
      else {
	  mask_int = byteorder.dbIntAt(rule, offset);
	  shift = byteorder.dbShortAt(rule, offset+4);
	  index_id = byteorder.dbShortAt(rule, offset+6);
	  minimum = byteorder.dbIntAt(rule, offset+8);
	  maximum = byteorder.dbIntAt(rule, offset+12);
	  normalize = byteorder.dbIntAt(rule, offset+16);
	  terms = null;
	  terms_len = byteorder.dbShortAt(rule, offset+24);
	  mask_int <<= shift;
	  mask_bytes = byteorder.dbBytesFromInt(mask_int);
      }
    }

    /**
     * Loads the NUL-separated terms of this restriction rule,
     * starting at <code>offset</code> in <code>rule</code>.
     */
    void loadTerms(byte[] rule, int offset){
	// Reads terms_len bytes in the default charset. Runs of NULs yield no empty terms.
	StringTokenizer tokens = new StringTokenizer(new String(rule,
							      offset, terms_len),
						   "\0");
	terms = new String[tokens.countTokens()];
	int i = 0;
	while(tokens.hasMoreTokens()){
	    terms[i] = tokens.nextToken();
	    i++;
	}
    }
    /**
     * 
     * @param term the word to look up in the array of terms.
     * @return zero if <code>term</code> was not found, or the shifted
     * bitmask for the term otherwise
     */
    public int is_restrictor(String term){
	if( terms != null ){
	    for(int i = 0; i < terms.length; i++){
		if(terms[i].equalsIgnoreCase(term)){
		    // With num_terms 3, a match at index 4 returns ((4 % 3) + 1) << shift, i.e. 2 <<
		    // shift.
		    if(num_terms > 0 && i >= num_terms)	// wrap duplicate terms onto the first num_terms
			i %= num_terms;
		    // The +1 keeps the first term from returning 0, which means not found.
		    return (i+1) << shift;  // bias returned number
		}
	    }
	    return 0;
	}
	// A rule without terms is a numeric range. With minimum 1, maximum 10, normalize 0 and shift
	// 4, "5" gives 5 << 4 = 80.
	int value = 0;
	try {
	    value = (Integer.parseInt(term));
	} catch(NumberFormatException e) {
	    return 0;
	}
	if(value >= minimum && value <= maximum)
	    return (value - normalize) << shift; // bias return val
	return 0;
    }
    final int normalize(){ return normalize; }
    final String[] terms(){ return terms; }
    final int indexid(){ return index_id; }
    final int maximum(){ return maximum; }
    final int minimum(){ return minimum; }
    final int shift(){ return shift; }
    final boolean range_valid()
        {
          // Valid as a range only when no terms are loaded.
          if(terms     != null && 
             terms.length    != 0)
            return false;
          return true;
        }
    final byte[] mask(){ return mask_bytes; }

    // summary
    void setrestrictorClass(Class c){ restrictorClass = c;}
    Class restrictorClass(){ return restrictorClass; }
    boolean doSummary(){return doSummary;}
    void setdoSummary ( boolean d ){doSummary = d;}
}
