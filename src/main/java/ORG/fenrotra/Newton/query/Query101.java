/*
 * Turns a parsed Z39.50 query tree (a DataDir tree) into a stack of QueryComponent entries for
 * terms, result-set references and Boolean or proximity operators, plus a separate stack of limit
 * entries. The constructor walks the tree once, depth first. Each attributes-plus-term leaf goes
 * through parseAttributesPlusTerm and processAttributes, which polish the term and push it. Each
 * operator node goes through parseOperator. Callers pop entries with nextComponent and nextLimit,
 * newest first. The skipOperator flag links the two paths: a limit term sets it so that the next
 * operator is dropped.
 */
package ORG.fenrotra.Newton.query;

import ORG.fenrotra.Newton.db.NewtonDatabase;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.db.DbUserData;
import ORG.fenrotra.qparse.IndexMap;
import ORG.fenrotra.qparse.Map;
import ORG.fenrotra.z39.Attribute;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.MultipleSearchTerms;
import ORG.fenrotra.zbase.access.ZBaseAccessClient;
import ORG.fenrotra.zbase.server.ZBaseUser;

import java.util.EmptyStackException;
import java.util.Stack;
import java.util.StringTokenizer;

public class Query101 extends Query {
	private static final boolean debug = false;

	/**
	 * Entries are pushed in the order the walk meets them, so nextComponent returns the most
	 * recent first.
	 */
	protected Stack queryStack;
	/**
	 * Holds limit entries built from use attributes of the special attribute set; Rank.init reads
	 * them as score or document limits.
	 */
	protected Stack limitStack;
	/**
	 * Set by processAttributes when a term becomes a limit, so the next operator node is not
	 * pushed; that operand went to limitStack, and pushing its operator would leave the query
	 * stack one operand short.
	 */
	protected boolean skipOperator;
	
	public Query101(DataDir Z39AttributesPlusTerm, NewtonDatabase db, Object userData) throws Diagnostic1 {
		this.db = db;
		queryStack = new Stack();
		limitStack = new Stack();
		addQuery(Z39AttributesPlusTerm,userData);
	}
	
	/**
	 * Node 1 is a wrapper to descend into. Node 0 wraps an operand: a result-set name under 31, or
	 * attributes plus term under 102; anything else fails with diagnostic 245. Node 46 is an
	 * operator, and other nodes are skipped; setNext moves on once a node is handled.
	 */
	private void addQuery(DataDir Z39AttributesPlusTerm, Object userData) throws Diagnostic1 {
		DataDir next = Z39AttributesPlusTerm;
		skipOperator = false;
		
		while (next != null) {
			DataDir dir = next;
			switch (dir.fldid()) {
				case 0: //generated sequence type
					dir = dir.child();
					switch (dir.fldid()) {
						case 31:
							// A result-set reference is stored with a '#' prefix, e.g. set name
							// "s1" becomes "#s1".
							queryStack.push(new QueryComponent(QueryComponent.HISTORYSET,'#'+dir.getString(),null));
							break;
						case 102:
							parseAttributesPlusTerm(dir.child(),userData);
							break;
						default:
							throw new Diagnostic1(245,null);
					}
					next = setNext(next,Z39AttributesPlusTerm);
					break;
				case 1: //generated sequence type
					next = dir.child();
					break;
				case 46:
					if (!skipOperator) parseOperator(dir);
					// Reset after every operator so a limit suppresses only the one operator that
					// follows it.
					skipOperator = false;
					next = setNext(next,Z39AttributesPlusTerm);
					break;
				default:
					next = setNext(next,Z39AttributesPlusTerm);
					break;
			}
		}
	}
	
	/**
	 * Climbs parents until one has a sibling and takes that sibling, returning null once the climb
	 * reaches done or next is done itself, so the walk never leaves the subtree; e.g. a last child
	 * whose parent is done gives null.
	 */
	private DataDir setNext(DataDir next, DataDir done) {
		if (next==done) next = null;
		else {
			while (next.next()==null && next != done) next = next.parent();
			if (next==done) next = null;
			else next = next.next();
		}
		return next;
	}
	
	/**
	 * Pops the next component, returning null instead of throwing when the stack is empty.
	 */
	public QueryComponent nextComponent() {
		try { return (QueryComponent)queryStack.pop(); } catch (EmptyStackException e) {return null;}
	}
	
	public QueryComponent nextLimit() {
		try { return (QueryComponent)limitStack.pop(); } catch (EmptyStackException e) {return null;}
	}
	
	/**
	 * Maps the operator's child node to "and", "or" or "not". Node 3 is proximity, pushed as "and"
	 * with a prox string, and any other node also becomes "and".
	 */
	void parseOperator(DataDir dir) throws Diagnostic1 {
		String op;
		String proxInfo = null;

		dir = dir.child();
		switch (dir.fldid()) {
			case 0:
				op = "and";
				break;
			case 1:
				op = "or";
				break;
			case 2:
				op = "not";
				break;
			case 3:
				op = "and";
				// Most parts are prepended, so the final order depends on the order of the
				// subfields in the tree; exclusion is the only part appended. Example with
				// exclusion 1, distance 2, order 1, relation 2, known unit 2 in that order: "
				// not", "2 not", "@2 not", "<=@2 not", "2<=@2 not".
				StringBuffer prox = new StringBuffer();
				for (dir = dir.child(); dir != null; dir = dir.next()) {
					switch (dir.fldid()) {
						case 1: //exclusion
							if (dir.getInt() != 0) prox.append(" not");
							break;
						case 2: //distance
							prox.insert(0,dir.getInt());
							break;
						case 3: //order
							if (dir.getInt() != 0) prox.insert(0,'@');
							break;
						case 4: //relation
							switch (dir.getInt()) {
								case 1:
									prox.insert(0,"<");
									break;
								case 2:
									prox.insert(0,"<=");
									break;
								case 3:
									prox.insert(0,"=");
									break;
								case 4:
									prox.insert(0,">=");
									break;
								case 5:
									prox.insert(0,">");
									break;
								case 6:
									prox.insert(0,"!=");
									break;
								// Relation codes outside 1 to 6 fail with diagnostic 108.
								default: throw new Diagnostic1(108,null);
							}
							break;
						case 5: //unit
							// A known unit (child node 1) keeps 4 and 5 as given and writes 2 for
							// every other value; a private unit (child node 2) writes its number
							// as is; another child node adds nothing.
							switch (dir.child().fldid()) {
								case 1:
									switch (dir.child().getInt()) {
										case 1:
										case 2:
										default:
											prox.insert(0,2);
											break;
										case 4:
											prox.insert(0,4);
											break;
										case 5:
											prox.insert(0,5);
											break;
									}
									break;
								case 2:
									prox.insert(0,dir.child().getInt());
									break;
							}
							break;
						default:
							break;
					}
				}
				proxInfo = prox.toString();
				break;
			default:
				op = "and";
				break;
		}
		queryStack.push(new QueryComponent(QueryComponent.OPERATOR,op,proxInfo));
	}
	
	/**
	 * Reads the attribute list (node 44) and the term (node 45 as a string, or 219 as multiple
	 * search terms) from the sibling chain. Nodes 215 to 218, 220 and 221 fail with diagnostic
	 * 229, and no term at all gives diagnostic 108; a later term node replaces an earlier one.
	 */
	void parseAttributesPlusTerm(DataDir dir, Object userData) throws Diagnostic1 {
		DataDir adir = null;
		Object term = null;
		boolean utf8Encoded = false;
		
		// The UTF-8 flag comes from whichever of the three user types is passed; any other user
		// data leaves it false.
		if (userData instanceof DbUserData)
			utf8Encoded = ((DbUserData)userData).utf8Encoding;
		else if (userData instanceof ZBaseUser)
			utf8Encoded = ((ZBaseUser)userData).utf8Input();
		else if (userData instanceof ZBaseAccessClient) {
			ZBaseAccessClient zbac = (ZBaseAccessClient)userData;
			ZBaseUser zbu = (ZBaseUser)zbac.user();
			utf8Encoded = zbu.utf8Input();
		}

		for (; dir != null; dir = dir.next()) {
			switch (dir.fldid()) {
				case 44:
					adir = dir;
					break;
				case 45:
					if (utf8Encoded) term = dir.getUTFString();
					else term = dir.getString();
					// An empty general term counts as missing, so it ends in the "missing term"
					// diagnostic unless a later node supplies a term.
					if (((String)term).length() == 0) term = null;
					break;
				case 215:
					throw new Diagnostic1(229,Diagnostic1.msg(229));
				case 219:
					// A node 219 not recognised as multiple search terms leaves term unchanged.
					if (MultipleSearchTerms.isMultipleSearchTerms(dir))
						term = new MultipleSearchTerms(dir);
					break;
				case 216:
				case 217:
				case 218:
				case 220:
				case 221:
					throw new Diagnostic1(229,Diagnostic1.msg(229));
				default:
					break;
			}
		}
		if (term == null) throw new Diagnostic1(108,"missing term");
		
		if (adir != null) processAttributes(adir,term,this);
		else {
			// Without attributes the term gets the default truncation; one polished string becomes
			// a TERM and several a TERMLIST, both with modifier "t=" plus that default.
			String[] polished = polishTerm(term,null,defaultTruncationAttribute);
			if (polished.length == 1)
				queryStack.push(new QueryComponent(QueryComponent.TERM,term,polished[0],
					"t="+defaultTruncationAttribute));
			else
				queryStack.push(new QueryComponent(QueryComponent.TERMLIST,term,polished,
					"t="+defaultTruncationAttribute));
		}
	}
	
	/**
	 * Builds the attribute string (e.g. "u=4;s=1;t=100") for term and, when query is non-null,
	 * pushes the resulting TERM or TERMLIST there; with a null query it only returns the string.
	 */
	String processAttributes(DataDir dir, Object term, Query101 query) throws Diagnostic1 {
		StringBuffer attrs = new StringBuffer();
		int				hyphen = 0;
		int				truncation = -1;
		int				use = -1;
		int				relation = 3;
		String			date = null;
		boolean			rangeSearch = false;
		boolean			wordlist = false;
		
		if (dir.fldid() != 16) dir = dir.child();
		for (; dir != null; dir = dir.next()) {
			Attribute attribute = new Attribute(dir);
			// The separator is added before the attribute is examined, so a type that adds no text
			// (relation, unknown types) leaves a ';' with nothing after it, removed after the loop
			// only when it is last.
			if (attrs.length() > 0) attrs.append(';');
			// Attributes of this one set skip the normal mapping: type 5 adds a weight, and type 1
			// turns the whole term into a limit.
			if (attribute.set == "1.2.840.10003.3.3") {
				switch (attribute.type) {
					case 5:
						attrs.append("weight=");
						attrs.append(attribute.value);
						break;
					case 1:
						// A limit goes to limitStack with the use value as modifier and truncation
						// 100, then the method returns at once, so no query entry is pushed and
						// later attributes are ignored.
						if (query != null) {
							String[] polished = polishTerm(term,null,100);
							query.limitStack.push(new QueryComponent(QueryComponent.TERM,
								term,polished[0],String.valueOf(attribute.value)));
							query.skipOperator = true;
						}
						return String.valueOf(attribute.value);
				}
			} else {
				switch (attribute.type) {
					case 1:
						use = attribute.value;
						attrs.append("u=");
						attrs.append(attribute.value);
						break;
					case 2:
						// Relation 104 marks a range search and keeps the relation unchanged;
						// other values replace the default 3.
						if (attribute.value == 104) rangeSearch = true;
						else relation = attribute.value;
						break;
					case 3:
						attrs.append("p=").append(attribute.value);
						break;
					case 4:
						attrs.append("s=");
						// Structure values map to codes 1, 2, 5, 6, 7 or 8; values 6, 7, 8 and 101
						// also make a word list, split into words below, and an unlisted value
						// leaves "s=" with no code.
						switch (attribute.value) {
							case 1:
								attrs.append(1);
								break;
							case 2:
							case 3:
								attrs.append(2);
								break;
							case 4:
							case 5:
								if (term != null && (term instanceof String)) {
									String t = (String)term;
									// Only the first hyphen counts: "-2000" or "1990-" is kept as
									// an open date range, while "1990-2000" becomes the closed
									// range "[1990,2000]" as multiple search terms.
									if ((hyphen = t.indexOf('-')) != -1) {
										if (hyphen == 0 || hyphen == t.length()-1) {
											date = t;
										} else {
											term = "["+t.substring(0,hyphen)+','+t.substring(hyphen+1)+']';
											rangeSearch = true;
											term = new MultipleSearchTerms((String)term);
										}
									}
								}
								attrs.append(5);
								break;
							case 6:
								wordlist = true;
								attrs.append(6);
								break;
							case 7:
							case 101:
								wordlist = true;
								attrs.append(7);
								break;
							case 8:
								wordlist = true;
								attrs.append(8);
								break;
						}
						break;
					case 5:
						attrs.append("t=").append(attribute.value);
						truncation = attribute.value;
						// Only truncation values 1 and 100 to 104 are accepted; any other fails
						// with diagnostic 120 naming the value.
						switch (attribute.value) {
							case 1:
							case 100:
							case 101:
							case 102:
							case 103:
							case 104:
								break;
							default:
								throw new Diagnostic1(120,String.valueOf(attribute.value));
						}
						break;
					case 127:
						attrs.append("newtonId=");
						attrs.append(attribute.value);
						break;
				}
			}
		}
		if (attrs.length()>0 && attrs.charAt(attrs.length()-1)==';') attrs.setLength(attrs.length()-1);
		// With no truncation attribute the default is appended, so the string always contains a
		// "t=" part.
		if (truncation == -1) {
			truncation = defaultTruncationAttribute;
			attrs.append(";t=").append(truncation);
		}
		String  attrString = attrs.toString();
		
		if (query != null) {
			// lt and le search the open range below the term, ge and gt the one above it
			if (date == null && relation < 6 && relation != 3 && term instanceof String) {
				// hyphen 0 marks a range bounded above ("-term" for lt and le); the term's length
				// marks one bounded below ("term-" for ge and gt).
				hyphen = relation < 3 ? 0 : ((String)term).length();
				date = relation < 3 ? "-"+term : term+"-";
			}
			if (date != null) { //date range
				// Range bounds come from the index map entry for this use with structure 5;
				// without a use attribute or such an entry the search fails with diagnostic 108.
				IndexMap indexMap = db.getDbAttributes().getMap();
				Map	map = null;
				
				if (indexMap != null)
					map = indexMap.getMapbyUseStructure(use,5);
					
				if (use == -1 || indexMap == null || map == null)
					throw new Diagnostic1(108,"range search improperly specified");

				// "-2000" becomes "[min,2000]" and "1990-" becomes "[1990,max]", with "0" and
				// "9999" passed to the map as defaults; lt and gt leave out the term itself.
				if (hyphen == 0)
					term = "["+map.getRangeMin("0")+','+date.substring(hyphen+1)+(relation == 1 ? ')' : ']');
				else
					term = (relation == 5 ? "(" : "[")+date.substring(0,hyphen)+','+map.getRangeMax("9999")+']';
				
				term = new MultipleSearchTerms((String)term);
			} else {
				// Outside dates a range relation and a multiple-term value must come together:
				// relation 104 with a single term, or multiple terms without 104, fail with
				// diagnostic 108.
				boolean multi = (term instanceof MultipleSearchTerms);

				if ((rangeSearch && !multi) || (!rangeSearch && multi))
					throw new Diagnostic1(108, "range search improperly specified");
			}
			
			String[] polished = polishTerm(term,attrString,truncation);
			// A word-list structure splits a single polished string on whitespace, e.g. "solar
			// wind" into "solar" and "wind"; with truncation 1 each word then gets wildcard
			// processing.
			if (wordlist && polished.length == 1) {
				polished = getList(polished[0]);
				if (polished.length > 1 && truncation == 1)
					for (int i = 0; i < polished.length; i++)
						polished[i] = processWildCards(polished[i],truncation);
			}

			if (polished.length == 1)
				query.queryStack.push(new QueryComponent(QueryComponent.TERM,term,polished[0],attrString));
			else
				query.queryStack.push(new QueryComponent(QueryComponent.TERMLIST,term,polished,attrString));
		}
		return attrString;
	}

	/**
	 * Splits on StringTokenizer's default whitespace; an empty or all-blank term yields an empty
	 * array.
	 */
	String[] getList(String term) {
		StringTokenizer st = new StringTokenizer(term);
		String[] terms = new String[st.countTokens()];
		for (int i = 0; st.hasMoreTokens(); i++)
			terms[i] = st.nextToken();
		return terms;
	}
}
