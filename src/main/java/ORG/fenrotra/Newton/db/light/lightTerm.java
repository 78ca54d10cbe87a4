package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.Newton.db.DbOutOfSyncException;
import ORG.fenrotra.Newton.db.List;
import ORG.fenrotra.Newton.db.NewtonDatabase;
import ORG.fenrotra.Newton.db.Term;
import ORG.fenrotra.Newton.io.Buffer;
import ORG.fenrotra.Newton.io.ByteOrder;
import ORG.fenrotra.Newton.io.Region;
import ORG.fenrotra.qparse.Map;
import ORG.fenrotra.qparse.StopWord;
import ORG.fenrotra.z39.Attribute;

import java.io.IOException;

/**
 * Represents basic information of a Term object, such as the term text, 
 * the current index and the number of items in this term's inverted list.
 * Also, any additional attributes can be found here.
 */
class lightTerm {

	private static final boolean debug = false;
	protected static final byte SPARSE      = (byte)0xFE;	// sparse flag byte
	protected static final char InRegion    = 0x00;
	protected static final char NotLeaf     = 0x01;
	protected static final char InCompReg   = 0xFF;
	protected Buffer buffer;
	protected byte[] region;
	protected int	 regionNum;
	protected int	 termOffset;
	protected int	 termLength;
	protected int	 cmp_value; // result of the last compare
	protected char	 form;		// InRegion, NotLeaf or InCompReg
	protected int	 child_regionnum;
	protected ByteOrder byteorder;
	protected light  db;
	protected boolean sparseDb;
	protected int	 num_postings;
	protected byte[] term;
	protected Index  index;
	protected int    termDataOffset;
	protected Attribute[] attributes;
	protected Map    map;
	protected char   indexId;
	protected Boolean isStopWord = null;	// null until determined
	
	/**
	 * Returns length of term.  This value does not include meta information.
	 * 
	 * @return Length of the term including real value and sparse flag.
	 */
	final int termLength() { return termLength; }

	/* Returns offset of the beginning of term data within the region.
	 */
	final int termDataOffset() { return termDataOffset; }

	/**
	 * Returns the actual term.
	 * 
	 * @return The actual real value of the term.
	 */
	public String term() {
		return new String(termToByteArray(), 0);
	}
	
	/**
	 * Creates and returns a byte array of the actual real value of the term,
	 * so without all meta information.
	 * 
	 * @return The term bytes, or null if the term is empty.
	 */
	byte[] termToByteArray() {
		// The cached copy stays valid until initTerm resets it for the next entry.
		if (term != null)
			return term;
		if (termLength <= 0) return null;
		// Sparse databases carry a one-byte prefix on every term; otherwise a leading SPARSE byte
		// marks a two-byte prefix. For example, termLength 5 with a SPARSE lead gives a 3-byte
		// term.
		int prefix = (sparseDb) ? 1 : (isSparse()) ? 2 : 0;
		term = new byte[termLength - prefix];
		System.arraycopy(region, termOffset+prefix, term, 0, term.length);
		return term;
	}

	lightTerm() {
	}
	
	/**
	 * Constructs a lightTerm object from the given data;
	 * it does not set the various parts of the light.Term.
	 * 
	 * @param db The database from which this term originates.
	 * @param buffer The Buffer in which this term resides.
	 * @param index The Index this term belongs to.
	 */
	lightTerm(light db, Buffer buffer, Index index) {
		this.buffer = buffer;
		this.region = buffer.region;
		this.db = db;
		byteorder  = db.dbdesc().byteorder();
		this.index = index;
		sparseDb = db.dbdesc().sparseDatabase();
		/* Normalize the region type so that isLeaf(form) == leaf_node():
		 * anything other than InRegion or InCompReg is not a leaf. */
		form = (char)Region.getType(region, byteorder);
		if(form != InRegion && form != InCompReg)
			form = NotLeaf;
	}

	/**
	 * Initializes the term information by reading the region information.
	 * It does not set the various parts of the light.Term.
	 * 
	 * @param region The Region from which to read the term.
	 * @param offset The offset of the term in the region.
	 * @return The new offset after reading the term data.
	 */
	final int initTerm(byte[] region, int offset) {
		term       = null;
		attributes = null;
		num_postings     = 0;
		// A set high bit means a two-byte length of 15 bits. For example, 0x81 0x02 gives (0x01 <<
		// 8) | 0x02 = 258. The sign extension of the byte still has 0x80 set, and the & 0x7F drops
		// it.
		termLength = region[offset++];
		if ((termLength & 0x80) != 0)
			termLength = ((termLength & 0x7F) << 8) | 
			             (region[offset++] &  0xFF);
		// Stored lengths below 3 hold no text. Only the resets above apply, and the offset just
		// past the length is returned.
		if(termLength < 3)
			return offset;
		else
			termLength -= 2; // assume prefixlen and indexid
		// This consumes the prefix-length byte so that offset lands on the term text.
		int prefixlen = region[offset++];
		if(termLength > 0) {
			termOffset = offset;
			// Past the text and the index id byte comes the data length, encoded the same way as
			// the term length.
			offset += (termLength + 1); // the +1 is for indexid
			int data_length = region[offset++] & 0xFF;
			if((data_length & 0x80) != 0)
				data_length = ((data_length & 0x7F) << 8) |
				(region[offset++] & 0xFF);
			termDataOffset = offset;
			offset += data_length;
		} else
			termOffset = 0;
		// The index id is always the byte immediately after the term text.
		indexId = (char) (region[termOffset + termLength] & 0xFF);
		return offset;
	}

	/**
	 * Indicates if the current term is a leaf term.
	 * 
	 * @return True if the term is a leaf, false otherwise.
	 */
	final boolean leaf_node() {
		if(form != NotLeaf)
			return true;
		return false;
	}

	/**
	 * Returns the child node number if this term is not a leaf,
	 *   otherwise returns zero.
	 * 
	 * @return The child region number, or zero for a leaf.
	 */
	final int child_node() {
		return (leaf_node() ? 0 : child_regionnum);
	}

	/**
	 * Returns the region number for this term.
	 * 
	 * @return The current region number.
	 */
	final int this_node() {
		return Region.getRegionNumber(region, byteorder);
	}

	/**
	 * Returns the next region number for this term.
	 * 
	 * @return The next region number.
	 */
	final int next_node() {
		return NodeRegion.next_node(region, byteorder);
	}

	/**
	 * Returns the previous region number for this term.
	 * 
	 * @return The previous region number.
	 */
	final int prev_node() {
		return NodeRegion.prev_node(region, byteorder);
	}

	/**
	 * Returns an array of attributes, including the current term's use and 
	 * its structure (phrase or word).
	 * 
	 * @return The relevant attribute values for this term.
	 */
	public final Attribute[] attributes() {
		if (attributes == null) {
			setMap();
			attributes = new Attribute[2];
			// These are Z39.50 attribute types: type 1 is use, and type 4 is structure, with 1 for
			// phrase and 2 for word.
			attributes[0] = new Attribute(1, map.getUse());
			attributes[1] = new Attribute(4, 
					(map.isPhrase() ? 1 : 2));
		}
		return attributes;
	}
	
	final int use() {
		setMap();
		return map.getUse();
	}
	
	final char indexId() {
		return indexId;
	}
	
	final boolean isSparse() {
		if (region[termOffset] == SPARSE)
			return true;
		return false;
	}
	
	/**
	 * Return whether Term matched some other comparison object.
	 * 
	 * @return boolean, true if a given object and this object matched.
	 */
	public final boolean matched() {
		if (cmp_value == 0)
			return true;
		return false;
	}
	
	/**
	 * Return whether the <code>cmp_value</code> is less than zero.
	 * 
	 * @return boolean, True if <code>cmp_value</code> is less than zero.
	 */
	public final boolean LT() {
		if (cmp_value < 0)
			return true;
		return false;
	}

	/**
	 * Return whether the <code>cmp_value</code> is greater than zero.
	 * 
	 * @return boolean, True if <code>cmp_value</code> is greater than zero.
	 */
	public final boolean GT() {
		if (cmp_value > 0)
			return true;
		return false;
	}
	
	/**
	 * Sets the compare value and returns it.
	 */
	public final int set_cmp(int set) {
		return (cmp_value = set);
	}
	
	/**
	 * Compares given term info with current term info.
	 * 
	 * @param anotherString The term bytes to compare with the current one.
	 * @param index_id The index id of the other term.
	 * @return The result of the comparison.  First the strings are
	 * compared, then the length of the terms, and lastly the index ids.
	 * If all three of these compare equal, then the terms are the same.
	 */
	int compare(byte[] anotherString, char index_id) {
		cmp_value = compare(region, termOffset, termLength,
							anotherString, index_id);
		return cmp_value;
	}

	/**
	 * Passing id 0 makes the comparison ignore index ids.
	 */
	public int compare(byte[] anotherString) {
		cmp_value = compare(region, termOffset, termLength,
							anotherString, (char)0);
		return cmp_value;
	}

	public int compare(Term anotherTerm) {
		// typecast to access lightTerm's implementation
		lightTerm term = (lightTerm) anotherTerm;
		cmp_value = compare(region, termOffset, termLength,
							term.termToByteArray(), term.indexId());
		return cmp_value;
	}

	static int compare(byte[] region, int termOffset, int termLen,
					   byte[] anotherString, char index_id) {
		// Bytes are compared up to the shorter length. n ends at -1 only if every one of them
		// matched.
		int n = (termLen < anotherString.length) ? termLen : anotherString.length;
		int index = 0;
		int j = 0;
		// This term's index id, taken from the byte after its text.
		index = region[termOffset + termLen] & 0xFF;
		while(n-- != 0 && region[termOffset] == anotherString[j]) {
			termOffset++;
			j++;
		}
		if(n != -1) {
			// On a mismatch both offsets point at the first differing byte, which is compared
			// unsigned.
			if((region[termOffset] & 0xFF) > (anotherString[j] & 0xFF))
				return 1;
			else
				return -1;
		}
		// With equal prefixes, the shorter term sorts first.
		if(termLen < anotherString.length)
			return -1;
		else if(termLen > anotherString.length)
			return 1;

		// Index ids only break the tie when both are nonzero, so a zero id on either side matches
		// any index.
		if(index_id != (char)0 && index != 0) {
			if (index < index_id)
				return -1;
			else if (index == index_id)
				return 0;
			else
				return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Returns the number of postings for this term.
	 * 
	 * @return The number of postings for this term or if this is an internal
	 * node index, zero is returned.
	 */
	public int postings() {
		int dp = 0, i = 0;
		if (!leaf_node())
			return 0;
		if(num_postings > 0)
			return num_postings;
		dp = termDataOffset;
		num_postings = 0x0;
		// The low 6 bits of the first data byte decide how many bytes to skip: 0 skips one more,
		// 63 skips two more.
		if ((i = region[dp++] & 0x3F) == 0)
			dp++;
		else if (i == 63)
			dp += 2;
		// The count is base-128 with the most significant group first, and a set high bit means
		// more bytes follow. For example, 0x81 0x05 gives 1 << 7, plus 5, which is 133.
		while ((region[dp] & 0x80) != 0) { // 8th (high) bit set?
			num_postings += region[dp++] & 0x7F; // 0x7F masks off high bit
			num_postings = num_postings << 7; 	 // multiply current sum by 128
		}
		num_postings += region[dp++];
		// Only positive counts short-circuit above, so a -1 result is recomputed on every call.
		if (num_postings == 0)	// need to distinguish 0 inverted list
			num_postings = -1;	// length from !exist list case
		return num_postings;
	}
	
	/**
	 * Return string representation of current term.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(" term='");
		sb.append(term());
		sb.append("'\n  region=");
		sb.append(region);
		sb.append("'\n  buffer=");
		sb.append(buffer);
		sb.append("; termOffset=");
		sb.append(termOffset);
		sb.append("; termLength=");
		sb.append(termLength);
		if (region != null) {
			sb.append("; indexid=");
			sb.append((int)indexId());
		}
		sb.append("; use=");
		// use() sets map as a side effect if it is not already set.
		sb.append(use());
		sb.append(";\n  cmp_value=");
		sb.append(cmp_value);
		sb.append("; form=");
		sb.append((int)form);
		if(form != NotLeaf) {
			sb.append("; num_postings=");
			sb.append(num_postings);
		} else {
			sb.append("; child_regionnum=");
			sb.append(child_regionnum);
		}
		return sb.toString();
	}
	
	/**
	 * This method copies the current lightTerm into the given 
	 * <code>newOne</code> object.
	 * 
	 * @param newOne The term to copy into.
	 */
	void copyInto(lightTerm newOne) {
		// The region, term, attributes and map are shared by reference with the copy. isStopWord
		// is not copied, so the copy determines it again.
		newOne.buffer     = buffer.useBuffer();
		newOne.region     = region	 ;
		newOne.regionNum  = regionNum;
		newOne.termOffset = termOffset;
		newOne.termLength = termLength;
		newOne.cmp_value  = cmp_value;
		newOne.form       = form	 ;
		newOne.child_regionnum = child_regionnum;
		newOne.byteorder  = byteorder;
		newOne.db 		  = db		;
		newOne.num_postings     = num_postings ;
		newOne.term 	  = term	;
		newOne.index	  = index	;
		newOne.termDataOffset = termDataOffset;
		newOne.attributes 	  = attributes	  ;
		newOne.sparseDb		  = sparseDb	  ;
		newOne.indexId		  = indexId		  ;
		newOne.map			  = map			  ;
	}
		
	/**
	 * Returns the postings list for this term, reusing a saved list
	 * for the same term and index if one exists.
	 * 
	 * @param db The database in which to evaluate the term.
	 * @return The list of items for this term.
	 * @exception DbOutOfSyncException
	 * @exception IOException if there is an I/O error while 
	 * 		              establishing the List of items.
	 */
	public List getList(NewtonDatabase db)
	throws DbOutOfSyncException, IOException {
		lightList list;
		// The cache key is the term text with the index id appended as a char, so equal text in
		// different indexes gets separate lists.
		String lookUp = term() + indexId();
		if ((list = index.getSavedList(lookUp)) != null) {
			return list;
		}

		// After cleanUp the buffer is gone. It is fetched again by the region number that cleanUp
		// saved.
		if (buffer == null) {
			buffer = index.GetRegion(regionNum, null);
			region = buffer.region;
		}
		list = new lightList(this, ((light)db).posting, ((light)db).dbdesc);
		index.putSavedList(lookUp, list);
		// This releases the buffer once the list holds what it needs. Region-based methods need a
		// reloaded region after this.
		cleanUp();
		return list;
	}

	/**
	 * Determines whether this term is a stop word and should be ignored
	 * in a query.  The term is looked up with and without its index id
	 * in the stop word list of the term's index map.
	 * 
	 * @return boolean True if this term is a stopword, False otherwise.
	 */
	public boolean isStopWord() {
		if (isStopWord != null)
			return isStopWord.booleanValue();

		setMap();
		StopWord list = db.getStopWords(map);
		String term = new String(termToByteArray(), 0);
		// The plain text is tried first, then the text followed by its index id byte.
		if ( list != null && list.contains(term) ) {
			isStopWord = new Boolean(true);
			return isStopWord.booleanValue();
		}
		term = term+indexId;
		if ( list != null && list.contains(term) ) {
			isStopWord = new Boolean(true);
			return isStopWord.booleanValue();
		}
		isStopWord = new Boolean(false);
		return isStopWord.booleanValue();
	}

	/**
	 * Determines whether the given term bytes are a stop word and should be
	 * ignored in a query, using the stop word list of the given index.
	 * 
	 * @param termBytes The term to check.
	 * @param index_id The index whose map should be used.
	 * @return True if this term is a stopword, False otherwise.
	 */
	public boolean isStopWord(byte[] termBytes, char index_id) {
		// The given bytes are always judged; the answer is kept for the no-argument check.
		// setMap keeps any map already chosen, so index_id only takes effect on the first lookup.
		setMap((byte)(index_id & 0xFF));	// setMap() needs byte
		StopWord list = db.getStopWords(map);
		int prefix = (sparseDb) ? 1 : (isSparse()) ? 2 : 0;
		String term = new String(termBytes, prefix, termBytes.length-prefix);
		if ( list != null && list.contains(term) ) {
			isStopWord = new Boolean(true);
			return isStopWord.booleanValue();
		}
		term = term+index_id;
		if ( list != null && list.contains(term) ) {
			isStopWord = new Boolean(true);
			return isStopWord.booleanValue();
		}
		isStopWord = new Boolean(false);
		return isStopWord.booleanValue();
	}

	boolean match(String pattern) {
		byte[] patternBytes = pattern.getBytes();
		termToByteArray();	// sets term
		int asterisks = 0;
		for(int loopCtr=0; loopCtr < patternBytes.length; loopCtr++) {
			if (patternBytes[loopCtr] == 0x02)
				++asterisks;
		}
		return matches(0, term.length,
		               patternBytes, 0, patternBytes.length, asterisks);
	}

	private boolean matches(
		int termOffset, int termLength,
		byte[] pattern, int patternOffset, int patternLength, int asterisks) {

		// Without asterisks, each pattern byte before the final '$' consumes at most one term
		// byte. For example, pattern "ab$" (length 3) cannot match term "abc" (length 3).
		if(asterisks == 0 && termLength >= patternLength)
			return false;
		main_loop:
		while(true) {
			// Wildcards read the byte after themselves, so patterns must end with a '$'
			// terminator.
			switch ( pattern[patternOffset] ) {
			// question mark
			case 0x03:
				if ( termLength < 1 ) {
					return false;
				}
				termOffset++; termLength--; patternOffset++;
				continue main_loop;
			// asterisk
			case 0x02:
				// asterisk by itself matches the rest of the string.
				if ( pattern[patternOffset+1] == '$' ) {
					return true;
				}
				// This finds each place where the byte after the asterisk occurs and tries the
				// rest of the pattern from there.
				while ( termLength > 0 ) {
					// search for the next letter of pattern in term string
					if ( term[termOffset] != pattern[patternOffset+1] ) {
						termOffset++; termLength--;
						continue;
					}
					if ( !matches(termOffset, termLength,
								  pattern, patternOffset+1, patternLength-1,
								  asterisks-1) ) {
						termOffset++; termLength--;
						continue;
					}
					return true;
				}
				return false;
			// other character.  inexact match
			case 0x01: {
				// end of string is a match.
				if ( pattern[patternOffset + 1] == '$' ) {
					return (termLength <= 1);
				}
				// next character of both equal is a possible match.
				boolean cmp1 = ( termLength > 1 ) &&
							   ( pattern[patternOffset+1] ==
							   term[termOffset+1] );
				// current character matches, or the term is exhausted
				boolean cmp2 = ( termLength <= 0 ) ||
							   ( pattern[patternOffset+1] ==
							   term[termOffset] );
				// if lookahead wildcard or they're the same, try to
				// move on.
				if( pattern[patternOffset+1] == 0x01 ||
					( cmp1 && cmp2 ) ) {
					if ( matches(termOffset, termLength,
								 pattern, patternOffset+1, patternLength-1,
								 asterisks) ) {
						return true;
					} else if ( matches(termOffset+1, termLength-1,
										pattern, patternOffset+1,
										patternLength-1,
										asterisks) ) {
						return true;
					} else {
						return false;
					}
				// cmp2 not used unless cmp1 fails
				} else if ( cmp1 ) {
					termOffset++; termLength--;
					patternOffset++;
					continue main_loop;
				// character does NOT have to match.
				} else if ( cmp2 ) {
					patternOffset++;
					continue main_loop;
				} else {
					return false;
				}
			}
			// end of search.
			case 0x24:
				if(termLength == 0) {
					return true;
				} else {
					return false;
				}
			// any other character must match exactly	
			default:
				// termLength is decremented even on failure, but the method returns false anyway.
				if ( termLength-- > 0 &&
					 pattern[patternOffset++] == term[termOffset++] ) {
					continue main_loop;
				} else {
					return false;
				}
			}
		}
	}

	/**
	 * Sets the Map according to the indexId.
	 */
	private void setMap() {
		// The index id was read from the byte after the term text in initTerm.
		byte index_id = (byte)indexId;
		setMap(index_id);
	}

	/**
	 * Sets the Map from the Map Table according to the index_id.
	 * 
	 * @param index_id - The alternate id.
	 */
	private void setMap(byte index_id) {
		// Once a map is set it is kept for the life of this object. An unknown id falls back to
		// the default map.
		if (map == null)
			map = db.indexMap().getMapbyAlternateIndex(index_id);
		if (map == null)
			map = db.indexMap().getDefaultMap(false);
	}

	/**
	 * Method that tells the caller whether a restrictor rule exists or not.
	 * <p>
	 * @return True if a restrictor rule exists, false otherwise.
	 */
	public boolean hasRestrictors() {
		if (db.dbdesc().restsize() != 0)
			return true;
		return false;
	}

	public void cleanUp() {
		if (region != null)
			regionNum = Region.getRegionNumber(region, byteorder);
		index.putRegionBuffer(buffer);
		buffer = null;
		region = null;
	}
}
