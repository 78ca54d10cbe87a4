/*
 * Expands a nested search term, which is raw query text tied to one index, into full query text
 * where each word carries the index label. It then parses that text again and writes the new tree
 * in postfix form. rpn calls buildTree, which chooses phrase or word-by-word rewriting and calls
 * distributePhrase or distribute. buildTree then parses the result and keeps the new root in n.
 * buildTree reads map without a null check, so setInfo(String, Map) must run before rpn.
 */
package ORG.fenrotra.qparse;

import java.io.InputStream;
import java.util.StringTokenizer;

public class ASTNested extends SimpleNode {
   private String name;
   private String defaultId;
   private String idLabel;
   private boolean quotes = false;
   private String[] indexList;
   /**
    * Stop words of the index map found by the map's abbreviation; while null, distribute drops no
    * word.
    */
   private StopWord stopwords = null;
   private Map map = null;
   private ASTStart n = null;
   
    public ASTNested(int id) {
   	super(id);
    }

    public ASTNested(Z3958Parser p, int id) {
       super(p, id);    
    }
    
    public String getId() {
       return idLabel;
    }
    
    public void buildTree()
       throws ParseException
    {
       InputStream stream = null;
       String newName = null;
       // In phrase mode the whole name becomes one quoted phrase: cat dog with label ti becomes ti
       // "cat dog".
       if (map.doQuotes() || map.isPhrase()) {
          if (name.charAt(0) !='"') {
             newName = " \"" + name + "\"";
          }
          else {
             newName = name;
          }
          newName = distributePhrase(newName);
       }
       else if (name.indexOf('\"')!=-1) {
          newName = distributePhrase(name);
       }
       else {
          newName = distribute(name);
       }
       if (parser.verbose()) {
          System.out.println("nested Term input = <"+name+">");
          System.out.println("distributed input = <"+newName+">");
       }
       if (newName != null) {
          stream = Util.escapedByteArrayInputStream(newName);
          // ReInit points the parser at the rewritten text, and Start returns the root of the
          // nested query.
          parser.ReInit(stream);
          n = parser.Start();
          if (parser.verbose()) {
             System.out.println("-------------------------------------");
             n.dump("");
             System.out.println("-------------------------------------");
          }
       }
       
    }
    
    /**
     * Only this form sets map and stopwords, so it, not the three-argument form, must be used
     * before rpn.
     */
    public void setInfo(String n, Map nMap) {
       IndexMap iMap = parser.findIndexMap(nMap.abbrev);
       map = nMap;
       stopwords = iMap.getStopWords();
       setInfo(n, nMap.abbrev, nMap.getIndex());
    } 

    public void setInfo(String n, String label, String def) {
       name = n;
       idLabel = label;
       defaultId = def;
    }

    public void setName(String n) {
       name = n;
    }

    public String getName() {
       return name;
    }

    public void setIndexes(String[] indexes) {
       indexList = indexes;
    }

    public String[] getIndexes() {
       return indexList;
    }

    public String toString() {
       return "NESTEDTerm: " + name + 
          " Index(" + idLabel + "): " + defaultId;
    }

    public String valueToString() {
       return getName();
    }

    public StringBuffer rpn(StringBuffer buf) 
      throws ParseException
    {
        // The tree is rebuilt on every call, so each rpn call parses the text again.
        this.buildTree();   
        if (n != null) {
           n.rpn(buf);
        }  
	return buf;
    }
    
    /**
     * Splits on spaces and parentheses, keeping them, and puts the label before each plain word:
     * cat and dog with label ti gives ti cat and ti dog. kk counts every token, delimiters
     * included, so only an operator that is the very first or very last token is treated as a
     * word.
     */
    private String distribute(String value) 
    {
    	String qp = null;
       int kk = 0;
       boolean hasMore = true;
       StringTokenizer parts = 
          new StringTokenizer(value," ()",true);
       StringBuffer newQuery = new StringBuffer();
       String index = idLabel;
    	
       while (hasMore) {
          hasMore = parts.hasMoreTokens();
          if (!hasMore)
             break;
          qp = parts.nextToken();
          if (qp.equals("(") || qp.equals(")") || qp.equals(" "))
             newQuery.append(qp);
          else
          {
             // Operators and range words are tested before the stop-word list, so they stay even
             // if listed as stop words.
             if (isOperator(qp)) {
                // An operator with nothing on one side is searched as a quoted word, so a trailing
                // and becomes ti "and".
                if (kk==0 || !parts.hasMoreTokens()) {
                   newQuery.append(index);
                   newQuery.append(" \"");
                   newQuery.append(qp);
                   newQuery.append("\"");
                }
                else {
                   newQuery.append(qp);		
                }		    		
             }
             else if (isRangeOp(qp)) {
                // At an edge, or when the index is not rangeable, a range word becomes a quoted
                // term and a bare hyphen is dropped.
                if (kk==0 || !parts.hasMoreTokens() || !map.isRangeable()) {
                   if (!qp.equals("-")) {
                      newQuery.append(index);
                      newQuery.append(" \"");
                      newQuery.append(qp);
                      newQuery.append("\"");
                   }
                }
                else {
                   if (map.isRangeable() && qp.equals("-")) {
                      newQuery.append(qp);
                   }
                   else {
                      newQuery.append(qp);
                   }
                }
             }
       	  else if (stopwords != null && stopwords.contains(qp)) {
       	  	// stop words are dropped from the query
       	  }
          else if(isProxOp(qp)) {
             // Inside the text, a proximity word such as near or n3 is copied along with the next
             // two tokens unchanged. So cat n3 dog gives ti cat n3 dog, with no label on dog.
             if (kk==0 || !parts.hasMoreTokens()) {
                newQuery.append(index);
                newQuery.append(" \"");
                newQuery.append(qp);
                newQuery.append("\"");
             }
             else {
                newQuery.append(qp);
                newQuery.append(parts.nextToken());
                if (parts.hasMoreTokens())
                   newQuery.append(parts.nextToken());
                hasMore = parts.hasMoreTokens();    		    		
             }
          }
          else {
             newQuery.append(index);
             newQuery.append(" ");
             newQuery.append(qp);
          }
          kk++;
       }    
       }
       return newQuery.toString();
    }	    
        
   /**
    * Tokenizes on spaces and quotes and puts the label before each opening quote not preceded by a
    * backslash. For example, cat "dog" with label ti becomes cat ti "dog". That does not begin
    * with ti and a quote, so the label is added in front: ti cat ti "dog".
    */
   private String distributePhrase(String value) 
    {
    	String qp = null;
       int kk = 0;
       boolean hasMore = true;
       StringTokenizer parts = 
          new StringTokenizer(value," \"",true);
       StringBuffer newQuery = new StringBuffer();
       String index = idLabel;
       // Zero outside a quoted run and one inside; an escaped quote leaves it unchanged.
       int quoteCnt = 0;
       
       while (hasMore) {
          hasMore = parts.hasMoreTokens();
          if (!hasMore)
             break;
          qp = parts.nextToken();
          if (qp.equals("\""))
       	  {
       	     if (quoteCnt == 0) {
                if (kk==0 || !newQuery.toString().endsWith("\\")) {
                   newQuery.append(index);
                   newQuery.append(" ");
                   quoteCnt++;
                }
                newQuery.append(qp);
             }		
       		else {
       		   if (!newQuery.toString().endsWith("\\")) {
                   quoteCnt--;
                }
                newQuery.append(qp);
       		}		
       	  }
       	  else {
       	  	newQuery.append(qp);
       	  }
       	  ++kk;
       }
       // Trimming removes the leading space that buildTree adds in phrase mode.
       String outquery = newQuery.toString().trim();
       if (!outquery.startsWith(index + " \"")) {
          return index + " " + outquery;
       }
       else {
          return outquery;
       }       
    }	    
        
    private final boolean isOperator(String term) 
    {
       if (term.equalsIgnoreCase("and") || 
          term.equalsIgnoreCase("not") ||
          term.equalsIgnoreCase("or"))
       {
          return true;
       }
       return false;
    }
    
    private final boolean isRangeOp(String term) 
    {
       if (term.equalsIgnoreCase("le") || 
          term.equalsIgnoreCase("ge") ||
          term.equalsIgnoreCase("lt") || 
          term.equalsIgnoreCase("gt") ||
          term.equals("-"))
       {
          return true;
       }
       return false;
    }
    
    private final boolean isProxOp(String term) 
    {
    	// A proximity word is near, with, n or w in any case, or a longer word starting with n or
    	// w whose second character is a digit, such as w3. Single-letter n and w match before
    	// charAt(1) is read.
    	if (term.charAt(0)=='n' || term.charAt(0)=='w' ||
    	      term.charAt(0)=='N' || term.charAt(0)=='W') {
          if (term.equalsIgnoreCase("near") || 
             term.equalsIgnoreCase("with") || 
             term.equalsIgnoreCase("n") ||
             term.equalsIgnoreCase("w")) {
             return true;
          }
          else if (term.length()>0 && Character.isDigit(term.charAt(1))) {
             return true;
          }
       }
       return false;
    }    
}
