/*
 * Parses a database description block. The constructor copies the rule table that follows the
 * fixed ZDBDESC header out of one or more buffer regions, then walks it as a sequence of typed
 * entries. Count, index, restrictor, stopword, synonym and ISSN entries are kept. Other recognized
 * types are accepted and skipped, and an unknown type stops loading so OK() stays false. What was
 * kept feeds the package-level accessors: proximity field sizes and offsets, restrictor rules,
 * index properties and a StopWord list.
 */
package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.Newton.io.Buffer;
import ORG.fenrotra.Newton.io.ByteOrder;
import ORG.fenrotra.qparse.StopWord;
import ORG.fenrotra.z39.MultipleSearchTerms;

import java.io.IOException;
import java.util.StringTokenizer;

public class Dbdesc
{   static final boolean debug = false;
	/**
	 * Indexes into prox_sizes and prox_offsets; slot 0 is never assigned by the count rules, so it
	 * stays zero and adds nothing to the running offsets.
	 */
	static final int proxtype_FLDID		= 1;
	static final int proxtype_POSITION	= 2;
	static final int proxtype_PARAGRAPH	= 3;
	static final int proxtype_SECTION	= 4;

	/**
	 * Five slots cover index 0 plus the four proximity types numbered 1 to 4.
	 */
	private static final int MAX_PROX				= 5;
	private static final int MAX_COUNT_RULE			= 10;
	private static final int MAX_RESTRICT_RULE		= 10;

	/**
	 * Entry type codes found in the rule table; a type of 0 ends the table in load_rules, so no
	 * rule uses it.
	 */
	private static final int rule_type_count_rule             = 0x0001;
	private static final int rule_type_restrictor_rule        = 0x0002;
	private static final int rule_type_gencount_rule          = 0x0003;
	private static final int rule_type_speccount_rule         = 0x0004;
	private static final int rule_type_index_rule             = 0x0005;
	private static final int rule_type_index_loc_rule         = 0x0006;
	private static final int rule_type_recnum_loc_rule        = 0x0007;
	private static final int rule_type_oneliner_loc_rule      = 0x0008;
	private static final int rule_type_restrictor_loc_rule    = 0x0009;
	private static final int rule_type_stopword_rule          = 0x000a;
	private static final int rule_type_index_only_rule        = 0x000b;
	private static final int rule_type_new_restrictor_rule    = 0x000c;
	private static final int rule_type_restrictor_fields      = 0x000d;
	private static final int rule_type_restrictor_data        = 0x000e;
	private static final int rule_type_truncated_list_rule    = 0x000f;
	private static final int rule_type_truncated_display_fields = 0x0010;
	private static final int rule_type_truncated_list_words   = 0x0011;
	private static final int rule_type_synonyms_rule          = 0x0012;
	private static final int rule_type_bootable_fields_rule   = 0x0013;
	private static final int rule_type_conversion_rule        = 0x0014;
	private static final int rule_type_new_index_rule         = 0x0015;
	private static final int rule_type_plural_endings         = 0x0016;
	private static final int rule_type_issn_rule              = 0x0017;
	private static final int rule_type_issn_field        	  = 0x0018;

	private ZDBDESC desc;
	private boolean initialized;

	private short restrictor_size;
	private short[] prox_sizes = new short[MAX_PROX];
	private short[] prox_offsets = new short[MAX_PROX];
	/**
	 * One slot more than MAX_RESTRICT_RULE; slots fill from 0 upward, and indexIsRestrictor treats
	 * the first null as the end of the list.
	 */
	private Restrictionrule[]	 restrule = new Restrictionrule[MAX_RESTRICT_RULE+1];
	/**
	 * Index id of the ISSN restriction rule, left at 0 when the table has no ISSN entry.
	 */
	private int issnruleIndexID;
	private Indexes indexrule;
	private StopWord stoprule;

	private ByteOrder byteorder;

	/**
	 * Raw text of the stopword and synonym entries, held only while load_rules runs and cleared
	 * before it returns.
	 */
	private String stopwords	= null;
	private String synonyms		= null;

	/**
	 * Reads the ZDBDESC header at d_offset, then the rule table; hedr supplies the block size and
	 * any further regions the table spills into. initialized becomes true only if every rule entry
	 * loads.
	 */
	Dbdesc( Buffer d_region, int d_offset, ByteOrder byteorder, Hedr hedr )
		throws IOException
	{
		initialized = false;
		this.byteorder = byteorder;
		this.desc = new ZDBDESC(d_region.region, d_offset, byteorder);
		for (int i=0; i<MAX_PROX; i++) prox_sizes[i] = 0;

		byte[] rules = load_table(d_region, d_offset, hedr);
		if (load_rules(rules)) initialized = true;
	}

	/**
	 * Each entry is an 8-byte header, a 4-byte type and a 4-byte total length that includes the
	 * header, followed by total - 8 body bytes. A type 0x000a entry of length 28 carries 20 bytes
	 * of stopword text, and the next header starts 28 bytes on.
	 */
	private boolean load_rules(byte[] rules)
	{	int offset = 0;
		int entry_type;
		while ( ( entry_type = byteorder.dbIntAt( rules, offset) ) != 0 )
		{	int entry_length = byteorder.dbIntAt(rules, offset+4) - 8;
			offset += 8;
			if (!load_rule(rules, offset, entry_type, entry_length))
				return false;
			offset += entry_length;
		}
		// Stopword and synonym entries can come in either order, so the StopWord list is built
		// only after the whole table has been walked.
		if (stopwords != null)
		{	int numSynonyms = 0;
			if (synonyms != null)
			{	StringTokenizer stSYN = new StringTokenizer(synonyms, "\001");
				numSynonyms = stSYN.countTokens();
			}
			StringTokenizer stSTP = new StringTokenizer(stopwords, "\0");
			// Stopwords are NUL-separated and synonyms split on \001; as many trailing stopword
			// tokens as there are synonym tokens are left out. With 12 stopword tokens and 2
			// synonym tokens, the first 10 become stopwords.
			String[] words = new String[stSTP.countTokens() - numSynonyms];
			for (int i=0; i<words.length; i++)
				words[i] = stSTP.nextToken();
			stoprule = new StopWord(words);
		}
		synonyms = null;
		stopwords = null;
		return true;
	}

	/**
	 * Returns false when the type is unknown or a handler rejects the entry, which ends load_rules
	 * and leaves the description uninitialized.
	 */
	private boolean load_rule(byte[] rule, int offset, int entry_type, int entry_length)
	{	switch (entry_type)
		{	case rule_type_count_rule:
				return load_count_rules(rule, offset);

			case rule_type_restrictor_rule:
			case rule_type_gencount_rule:
			case rule_type_speccount_rule:
				return true;

			// Old and new index layouts share the Indexes parser, told apart by the boolean flag;
			// a later index entry replaces an earlier one.
			case rule_type_index_rule:
				indexrule = new Indexes(desc.num_indexes, rule, offset, false, byteorder);
				return true;

			case rule_type_index_loc_rule:
			case rule_type_recnum_loc_rule:
			case rule_type_oneliner_loc_rule:
				return true;

			case rule_type_restrictor_loc_rule:
				return load_restrictor_loc_rule(rule, offset);

			case rule_type_stopword_rule:
				stopwords = new String(rule, offset, entry_length);
				return true;

			case rule_type_index_only_rule:
				return true;

			case rule_type_new_restrictor_rule:
				return load_new_restrictor_rule(rule, offset);

			case rule_type_restrictor_fields:
			case rule_type_restrictor_data:
			case rule_type_truncated_list_rule:
			case rule_type_truncated_display_fields:
			case rule_type_truncated_list_words:
				return true;

			case rule_type_synonyms_rule:
				synonyms = new String(rule, offset, entry_length);
				return true;

			case rule_type_bootable_fields_rule:
			case rule_type_conversion_rule:
				return true;

			case rule_type_new_index_rule:
				indexrule = new Indexes(desc.num_indexes, rule, offset, true, byteorder);
				return true;

			case rule_type_plural_endings:
				return true;

			// The ISSN rule goes in the slot just past the desc.numrestrictions rules loaded by
			// either restrictor handler, and its index id is kept for issnruleIndexID().
			case rule_type_issn_rule:
				if (desc.numrestrictions >= MAX_RESTRICT_RULE)
					return false;
				restrule[desc.numrestrictions] = new Restriction2rule(rule, offset, true, byteorder);
				issnruleIndexID = restrule[desc.numrestrictions].indexid();
				return true;

			case rule_type_issn_field:
				return true;

			default:
				System.out.println("unknown entry type "+entry_type);
				return false;
		}
	}

	/**
	 * Reads desc.num_counts fixed-size Countrule records in sequence and records the size for each
	 * recognized name. It then sets each prox_offsets entry to the sum of the sizes before it:
	 * sizes {0,2,4,0,1} give offsets {0,0,2,6,6}.
	 */
	private boolean load_count_rules(byte[] rule, int offset)
	{	if (desc.num_counts >= MAX_COUNT_RULE) return false;
		for (int i=0; i<desc.num_counts; i++)
		{	Countrule countrule = new Countrule(rule, offset, byteorder);
			if (countrule.count_name == "restric")
				restrictor_size = countrule.count_size;
			else if (countrule.count_name == "pos")
				prox_sizes[proxtype_POSITION] = countrule.count_size;
			else if (countrule.count_name == "fldid")
				prox_sizes[proxtype_FLDID] = countrule.count_size;
			else if (countrule.count_name == "trmwght")
				prox_sizes[proxtype_FLDID] = countrule.count_size;
			else if (countrule.count_name == "trmoccur")
				prox_sizes[proxtype_FLDID] = countrule.count_size;
			else if (countrule.count_name == "paranum")
				prox_sizes[proxtype_PARAGRAPH] = countrule.count_size;
			else if (countrule.count_name == "sectnum")
				prox_sizes[proxtype_SECTION] = countrule.count_size;
			offset += Countrule.sizeof_rule;
		}

		short poffset = 0;
		for (int i=0; i<MAX_PROX; i++)
		{	prox_offsets[i] = poffset;
			poffset += prox_sizes[i];
		}
		return true;
	}

	/**
	 * Old-format restrictor table: first desc.numrestrictions fixed records of sizeof_Oldrule
	 * bytes, then the term data of each rule that has any, packed in the same order. The second
	 * pass depends on the first, because term data begins only after all fixed records.
	 */
	private boolean load_restrictor_loc_rule(byte[] rule, int offset)
	{	if (desc.numrestrictions >= MAX_RESTRICT_RULE) return false;
		for (int i=0; i<desc.numrestrictions; i++)
		{	restrule[i] = new Restrictionrule(rule, offset, false, byteorder);
			offset += Restrictionrule.sizeof_Oldrule;
		}

		// copy terms
		for (int i=0; i<desc.numrestrictions; i++)
		{	if (restrule[i].terms_len != 0)
			{	restrule[i].loadTerms(rule, offset);
				// Rules with terms_len 0 take no bytes in the term area, so the offset moves only
				// for rules that loaded terms.
				offset += restrule[i].terms_len;
			}
		}

		return true;
	}

	/**
	 * Same two-pass layout as the old form, but with records of sizeof_rule bytes parsed in the
	 * new format.
	 */
	private boolean load_new_restrictor_rule(byte[] rule, int offset)
	{	if (desc.numrestrictions >= MAX_RESTRICT_RULE) return false;

		for (int i=0; i<desc.numrestrictions; i++)
		{	restrule[i] = new Restrictionrule(rule, offset, true, byteorder);
			offset += Restrictionrule.sizeof_rule;
		}

		for (int i=0; i<desc.numrestrictions; i++)
		{	if (restrule[i].terms_len != 0)
			{	restrule[i].loadTerms(rule, offset);
				offset += restrule[i].terms_len;
			}
		}

		return true;
	}

	ByteOrder byteorder()		{ return byteorder; 		}
	public int restsize()		{ return restrictor_size; 	}
	public Restrictionrule[] restrule()	{ return restrule; 			}
	int possize()			{ return prox_sizes[proxtype_POSITION]; }
	int fldidsize()			{ return prox_sizes[proxtype_FLDID]; }
	int prox_size(int prox)	{ return prox_sizes[prox]; 	}
	int prox_offset(int prox){ return prox_offsets[prox]; 	}
	public int recnum_norm()		{ return desc.recnum_norm;	}
	/**
	 * Indirection through the hdir file is on when the description's no_hdir_flag is zero.
	 */
	boolean hedr_indirection()	{ return desc.no_hdir_flag == 0; }
	int oneliner_size()		{ return desc.oneliner_size; 	}
	int build_truncs()		{ return desc.num_trunc; 		}
	boolean hedrcompression()	{ return desc.hedrcompression; 	}
	int hdir_divisor()		{ return desc.hdir_divisor; 	}
	int index_count_size(int index_id)
		{ return indexrule.count_size(index_id); }
	boolean index_is_sparse(int index_id) { return indexrule.is_sparse(index_id); }
	boolean is_index(int index_id) { return indexrule.exists(index_id); }
	StopWord stopword()		{ return stoprule;			}
	/**
	 * Returns the slot of the first rule whose index id matches, or -1; the scan stops at the
	 * first empty slot.
	 */
	int indexIsRestrictor(char indexid)
	{	for (int i=0; i<restrule.length; i++)
			if (restrule[i] == null) return -1;
		 	else if (restrule[i].indexid() == indexid) return i;
		return -1;
	}

	/**
	 * First tries s as a range of two terms: the range must be valid and both terms must map to
	 * nonzero restrictor values. If s does not parse as multiple terms, it is checked as one term.
	 * A value other than 0 or -1 initializes with that value and 0 as the second. -1 initializes
	 * with the raw string, and 0 rejects.
	 */
	boolean is_restrictor(lightRestrictorAPI r, int restIndex, String s, Object userData)
	{	r.init(this, restIndex, userData);

		MultipleSearchTerms terms;
		try
		{	terms = new MultipleSearchTerms(s);
			if (!r.rangeValid()) return false;

			int rest1 = r.isRestrictor(terms.term1);
			int rest2 = r.isRestrictor(terms.term2);
			if (rest1 == 0 || rest2 == 0) return false;

			return r.init(this, restIndex, rest1, rest2, userData);
		}
		catch (IllegalArgumentException e)
		{	int rest1 = r.isRestrictor(s);
			if (rest1 != 0 && rest1 != -1) return r.init(this, restIndex, rest1, 0, userData);
			if (rest1 == -1) return r.init(this, restIndex, s, userData);
			return false;
		}
	}

	int issnruleIndexID() { return issnruleIndexID;	}

	boolean sparseDatabase() { return desc.sparse_database_flag; }

	boolean OK()			{ return initialized; 			}

	/**
	 * Copies the rule table, which starts rule_offset bytes into the description and ends at
	 * dbdesclen, into one array. The first piece stops at the block end, and each later region
	 * contributes up to block_size - 8 bytes after its 8-byte header. With block 4096, offset 200,
	 * rule_offset 100 and dbdesclen 5000, the first piece is min(5000,3896)-100 = 3796 bytes, and
	 * region 1 supplies the remaining 1104.
	 */
	private byte[] load_table(Buffer region, int offset, Hedr hedr)
		throws IOException
	{	int rule_offset = desc.rule_offset;

		int table_size = desc.dbdesclen;
		int piece_size = Math.min( table_size,
								   hedr.block_size()-offset) - rule_offset;
		byte[] table = new byte[table_size-rule_offset];

		int regionnum = 0;

		table_size -= rule_offset;
		offset += rule_offset;

		int table_offset = 0;
		while (true)			// emulate do .. while (table_size > 0)
		{	System.arraycopy(region.region, offset, table, table_offset,
							 piece_size);

			regionnum++;
			region = hedr.GetRegion(regionnum, region);
			// Data in every region after the first starts past an 8-byte region header.
			offset = 8;

			table_size -= piece_size;
			table_offset += piece_size;

			piece_size = Math.min( table_size,
								   hedr.block_size()-offset);
			if (table_size <= 0) break;
		}

		return table;
	}
}
