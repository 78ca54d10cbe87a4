/*
 * Holds one query term with an index label and truncation flags, and writes them out as RPN text.
 * setInfo with a Map fills in the index label and default id from that map. valueToString and rpn
 * both unescape the term and, when parser mode 1 is on and the map asks for cleaning, run it
 * through the map's term normalizer. Both therefore expect map to be set whenever mode 1 is
 * active, because map is dereferenced there.
 */
package ORG.fenrotra.qparse;

/**
   A Value node.  Holds a single query term together with its
   index label and truncation settings, and renders them as RPN.
 */
public class ASTValue extends SimpleNode {
  private String value = null;
  private String index = null;
  private String defaultId;
  private IndexMap indexMap = null;
  private Map map = null;
  private boolean truncLeft = false;
  private boolean truncRight = false;
  private boolean truncRightandLeft = false;
  private boolean noTrunc = false;
  private boolean exMask = false;
  private boolean varMask = false;

  public ASTValue(int id) {
    super(id);
  }

  public ASTValue(Z3958Parser p,int id) {
    super(p, id);
  }
  
  public void setValue(String v){
    this.value = v;
  }

  public void setInfo(String v, Map m) {
    // looks up the index map for the map's abbreviation and
    // takes the index label and default id from the map.
    if (m != null) {
      indexMap = parser.findIndexMap(m.getAbb());
    }
    map = m;
    value = v;
    // When m is null, only value changes, and index and defaultId keep whatever they held before.
    if (map != null) {
      setInfo(v, map.abbrev, map.getIndex());
    }
  }

  public void setInfo(String v, String label, String def) {
    // sets the value, the index label and the default id.
    value = v;
    index = label;
    defaultId = def;
  }

  public String getIndex(){
    return index;
  }

  public void setIndex(String indexString) {
    index = indexString;
  }

  public boolean getNoTrunc() {
    return noTrunc;
  }

  /**
   * Clears every other truncation flag so that isTrunc reports false afterwards, but the later
   * truncation setters do not clear noTrunc again.
   */
  public void noTrunc() {
    noTrunc = true;
    truncRight = false;
    truncLeft = false;
    truncRightandLeft = false;
    varMask = false;
    exMask = false;
  }

  public boolean isTrunc() {
    if (truncRight | truncLeft | truncRightandLeft | varMask | exMask) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Each setter only raises its own flag, so several can be true at once; truncQualifier resolves
   * them by a fixed precedence.
   */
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

  public String toString() {
    if (index != null) {
      return "Value: "+value+" Index: "+index;
    }
    return "Value: "+value;
  }

  public String valueToString() {
    // iff the mode is 1, we can apply possible
    // normalization algorithms to the value.
    String newName = null;
    if (value != null) {
      newName = Util.unescape(value);
      if ((newName != null) && (parser.mode(1))) {
        if (map.cleanForQuery()) {
          TermNormalizer filter = map.termNormalizerObject();
          if (filter != null) {
            if (parser.verbose()) System.out.println("FilterInput: '"+newName+"'");
            // The normalizer may return several terms, but only the first is kept as the query
            // term.
            String[] terms = filter.filterit(newName);
            if (parser.verbose()) System.out.println("FilterOutput = "+terms[0]);
            newName = terms[0];
          }
        }
      }
    }
    // Falls back to the raw escaped value only when value was null or unescaping gave null.
    if (newName != null) return newName;
    return value;
  }

  /**
   * Checks flags in the order right, left, both, none, exact mask, variable mask, so truncRight
   * plus exMask yields "t=1;". With no flag set it returns null, and rpn then adds no qualifier.
   */
  public String truncQualifier() {
    String qualifier = null;
    if (truncRight) {
      qualifier = "t=1;";
    } else
    if (truncLeft) {
      qualifier = "t=2;";
    } else
    if (truncRightandLeft) {
      qualifier = "t=3;";
    } else
    if (noTrunc) {
      qualifier = "t=100;";
    } else
    if (exMask) {
      // The exact mask maps to 101 only if the map permits it, and otherwise falls back to the
      // same 104 used for the variable mask.
      if (map.allow101Truncation()) {
        qualifier = "t=101;";
      } else {
        qualifier = "t=104;";
      }
    } else
    if (varMask) {
      qualifier = "t=104;";
    }
    return qualifier;
  }

  /**
   * Appends the term, then "/" and the index when present, then the qualifier, then a separating
   * space.
   */
  public StringBuffer rpn(StringBuffer buf) {
    String qual = truncQualifier();
    String newName = null;
    if (value != null) {
      newName = Util.unescape(value);
      if ((newName != null) && (parser.mode(1))) {
        if (map.cleanForQuery()) {
          TermNormalizer filter = map.termNormalizerObject();
          if (filter != null) {
            if (parser.verbose()) System.out.println("FilterInput: '"+newName+"'");
            String[] terms = filter.filterit(newName);
            if (parser.verbose()) System.out.println("FilterOutput = "+terms[0]);
            newName = terms[0];
          }
        }
      }
    }
    // A term that is empty after normalization writes nothing at all, not even its index or
    // qualifier.
    if ((newName != null) && (newName.length() > 0)) {
      buf.append(newName);
      if (index != null) {
        buf.append("/"+index);
      }
      if (qual != null) {
        buf.append(qual);
      }
      buf.append(" ");
    }
    return buf;
  }
}  
/* end of ASTValue class */
