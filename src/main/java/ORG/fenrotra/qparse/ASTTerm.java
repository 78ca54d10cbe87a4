/*
 * Leaf search term that writes its text, index and truncation qualifier as postfix query text. The
 * parser records the text and index through setInfo and truncation through the flag setters. rpn
 * unescapes the text, may split it into several words through the map's TermNormalizer, and writes
 * each word as word/index plus qualifier, joined with and. Steps that read map need
 * setInfo(String, Map), since the three-argument form leaves map null.
 */
package ORG.fenrotra.qparse;

public class ASTTerm extends SimpleNode {
   private String name;
   private String defaultId;
   private String idLabel;
   private boolean quotes = false;
   private String[] indexList;
   private IndexMap indexMap = null;
   private Map map = null;
   private boolean truncLeft = false;
   private boolean truncRight = false;
   private boolean truncRightandLeft = false;
   private boolean noTrunc  = false;
   private boolean exMask = false;
   private boolean varMask = false;
   
    public ASTTerm(int id) {
       super(id);
    }

    public ASTTerm(Z3958Parser p, int id) {
       super(p, id);    
    }

    public ASTTerm(int id, String term, Map m) {
       super(id);
       setInfo(term, m);
    }

    public ASTTerm(int id, String term, String label, String idStr) {
       super(id);
       setInfo(term, label, idStr);
    }

    public void setInfo(String term, Map m) {
       // The index map is found through getAbb(), while the label comes from the abbrev field.
       indexMap = parser.findIndexMap(m.getAbb());
       map = m;
       setInfo(term, map.abbrev, map.getIndex());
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

    public void setQuotes() {
       quotes = true;
    }
    
    public boolean getQuotes() {
       return quotes;
    }
    
    /**
     * Clears every other flag, but the later setters do not clear noTrunc. truncQualifier checks
     * noTrunc after the right, left and both flags, so those win.
     */
    public void noTrunc() {
       noTrunc  = true;
       truncRight = false;
       truncLeft = false;
       truncRightandLeft = false;
       varMask = false;
       exMask = false;
    }   
    
    public boolean isTrunc() {
       // noTrunc does not count as truncation here.
       if (truncRight|truncLeft|truncRightandLeft|varMask|exMask) {
          return true;
       }
       else {
          return false;
       }
    }    
    
    public void truncRight() {
       truncRight = true;
    }

    public void truncLeft() {
       truncLeft = true;
    }    

    public void truncRightandLeft() {
       truncRightandLeft = true;
    } 
    
    public void varMask() {
       varMask = true;
    }
    
    public void exMask() {
       exMask = true;
    }

    public void setIndexes(String[] indexes) {
       indexList = indexes;
    }

    public String[] getIndexes() {
       return indexList;
    }
    
    public String getIndex() {
       return defaultId;
    }    
    
    /**
     * Returns one qualifier, first match wins: right t=1;, left t=2;, both t=3;, none t=100;,
     * exMask t=101; when the map allows it and t=104; otherwise, then varMask t=104;. With no flag
     * set it returns null.
     */
    public String truncQualifier() {
       String qualifier = null;   
       if (truncRight) {
          qualifier = "t=1;";
       }
       else if (truncLeft) {
          qualifier = "t=2;";
       }    
       else if (truncRightandLeft) {
          qualifier = "t=3;";
       }
       else if (noTrunc) {
          qualifier = "t=100;";
       }
       else if (exMask) {
          if (map.allow101Truncation()) {
             qualifier = "t=101;";
          }
          else {
             qualifier = "t=104;";
          }       
       }
       else if (varMask)  {
          qualifier = "t=104;";
       }    
       return qualifier;
    }
    
    public String toString() {
       return "Term: " + name + 
          " Index(" + idLabel + "): " + defaultId;
    }

    public String valueToString() {
       return getName();
    }

    public StringBuffer rpn(StringBuffer buf)
       throws ParseException
    {
       SimpleNode p = (SimpleNode)this.jjtGetParent();
       String newName = null;   
       // a term inside a proximity group takes the group's index
       if (p != null && p.id == Z3958ParserTreeConstants.JJTPROXGROUP) {
          defaultId = ((ASTProxGroup)p).getIndex();
          p = null;
       }
       if (name != null)  {
          newName = Util.unescape(name);
          String[] terms = null;
          boolean quoteit = false;
          // Normalising runs only in parser mode 1 when the map asks for cleaning, and the filter
          // may return several words.
          if (newName != null && parser.mode(1) &&
             map.cleanForQuery())
          {
             TermNormalizer filter = map.termNormalizerObject();
	     if (filter != null) {
	         if (parser.verbose()) {
	            System.out.println("FilterInput: '"+newName+"'");
	         }
                terms = filter.filterit(newName);
                if (parser.verbose()) {
	            System.out.println("FilterOutput = "+terms[0]);
	         }
                // Quoting applies only to words produced by the filter.
                if (map.isPhrase() || map.doQuotes())
                   quoteit = true;
             }
             else {
                terms = new String[1];
                terms[0] = newName;
             }
          }
          else {
             terms = new String[1];
             terms[0] = newName;
          }
          int count = 0;
          for (int j=0; (terms != null && j < terms.length); ++j) {
             newName = terms[j];
             // Null or empty words are skipped and not counted.
             if (newName != null && newName.length() > 0) {
                if (quoteit) {
                   if (!newName.startsWith("\"")) {
                      newName = "\"" + newName;
                   }
                   if (!newName.endsWith("\"")) {
                      newName = newName + "\"";
                   }   
                }
                buf.append(newName);  
                // Without a default index, only the word and a space are written, with no
                // qualifier.
                if (defaultId != null) {
                   String qual = truncQualifier();
                   buf.append("/");
                   buf.append(defaultId);
                   if (qual != null) {
                      buf.append(qual);
                   }
                }
                buf.append(" ");
                // and follows every word from the second on: words a, b, c with index ti and no
                // truncation give a/ti b/ti and c/ti and .
                if (++count > 1) {
                   buf.append("and ");
                }   
             }
          }
       } 
       // Any children are written after the term's own words.
       if (children != null) {
          for (int i = 0; i < children.length; ++i) {
            SimpleNode n = (SimpleNode)children[i];
            if (n != null) {
               n.rpn(buf);
            }
          }
          return buf;
       }
       return buf;    
    }

}
