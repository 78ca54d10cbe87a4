/*
 * Holds one entry of a parsed query: a type code from the constants below, the polished search
 * form, the original term and a modifier string. The polished form is a String, or a String[] for
 * TERMLIST; strObject returns it as stored, while str converts it with toString. As Query101
 * builds them, the modifier holds the attribute string for terms, the prox string for operators,
 * and the use value for limits.
 */
package ORG.fenrotra.Newton.query;

public class QueryComponent {
	public static final int		UNKNOWN = 0;
	public static final int		OPERATOR = 1;
	public static final int		TERM = 2;
	public static final int		RANK = 3;
	public static final int		HISTORYSET = 4;
	public static final int		TERMLIST = 5;
	
	int			type;
	String		modifier;
	Object		str;
	String		originalStr;
	
	public final int			type()        {return type;}
	public final String			modifier()    {return modifier;}
	public final String			str()         {return str.toString();}
	public final Object			strObject()   {return str;}
	public final String			originalStr() {return originalStr;}
	public QueryComponent(int type, Object original, String str, String modifier) {
		init(type,original,str,modifier);
	}
	public QueryComponent(int type, Object original, String[] str, String modifier) {
		init(type,original,str,modifier);
	}
	/**
	 * Used for operators and result-set names, where the original doubles as the stored form; a
	 * non-String original is stored by its toString.
	 */
	public QueryComponent(int type, Object original, String modifier) {
		if (original instanceof String) {
			init(type,original,(String)original,modifier);
		} else {
			init(type,original,original.toString(),modifier);
		}
	}
	/**
	 * originalStr is always a String, converted with toString when the original is a
	 * MultipleSearchTerms or other object.
	 */
	private void init(int type, Object original, Object str, String modifier) {
		this.type = type;
		if (original instanceof String) {
			this.originalStr = (String)original;
		} else {
			this.originalStr = original.toString();
		}
		this.modifier = modifier;
		this.str = str;
	}
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("type is ").append(type).append("; ");
		sb.append("str is '").append(str).append("'; ");
		sb.append("originalStr is '").append(originalStr).append("'; ");
		sb.append("modifier is '").append(modifier).append("'\n");
		return sb.toString();
	}
}
