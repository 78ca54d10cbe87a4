/*
 * Validates an edited element-name field. It reads the text of its first RDF:Value child and
 * splits it at the first colon into namespace and name. It records errors or a warning on the
 * element for a missing or malformed part or for use of the reserved MANTIS namespace.
 */
package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.xml.om.Element;
import ORG.fenrotra.xml.util.Name;

import java.util.Enumeration;
import java.util.Vector;

public class ElementNameHook extends MantisHook {

  public static final String NAMESPACE_WARNING = "You have not specified a namespace.  If you do not specify a namespace, the parent's namespace will be automatically assigned to this element.";
  public static final String NAMESPACE_MISSING = "No namespace specified with the namespace delimiter.";
  public static final String ELEMENTNAME_MISSING = "Element name is missing.";
  public static final String ELEMENTNAME_INVALID = "Element name must begin with a letter followed by a letter, digit, or '_'.";
  public static final String NAMESPACE_INVALID = "Namespace must begin with a letter followed by a letter, digit, or '_'.";
  public static final String NAMESPACE_RESERVED = "The MANTIS namespace is a reserved namespace.";

  public static final int ERROR = 0;
  public static final int WARNING = 1;

  /**
   * A name must start with a letter and continue with letters, digits, '_', '.' or '-': 'title-2'
   * passes and '2title' fails. The empty string passes because the loop never runs, so empty parts
   * are caught by the colon checks instead.
   */
  private boolean isValidName(String s) {
    for(int i=0;i<s.length();i++) {
      if(i==0) {
        if(!Character.isLetter(s.charAt(i))) {
          return false;
        }
      }else {
        if(!Character.isLetterOrDigit(s.charAt(i))
           && s.charAt(i)!='_'
           && s.charAt(i)!='.'
           && s.charAt(i)!='-') {
          return false;
        }
      }
    }
    return true;
  }

  public boolean run(String action,Element el, MantisXML xmltree) {
    Element sub = null;
    String s;
    Vector v = new Vector(); // get parent's children.
    // Only the 'edited' action is checked; fields with no MANTIS:display, uneditable fields and
    // elements without children are skipped.
    if(action!=null && action.equals("edited")) {
      String display = MantisXML.getValue(el,"MANTIS:display");
      Name n = el.getTagName();
      if(display==null || display.equals("uneditable")) {
      }else if(el.numElements()<=0) {
      }else {
        // check element name.
        Enumeration e = el.getElements();
        while(e.hasMoreElements()) {
          v.addElement(e.nextElement());
        }

        for(int i=0;i<v.size();++i) {
          sub = (Element)v.elementAt(i);
          n = sub.getTagName();
          if(n!=null && n.toString().equals("RDF:Value")) {
            s = sub.getText();
            int colon_position = s.indexOf(':');
            // A trailing colon, e.g. 'DC:', means the name part is empty; the namespace is still
            // checked below.
            if(colon_position==s.length()-1) {
              addError(el, ELEMENTNAME_MISSING);
            }
            // With no colon the parent's namespace will be used, so the warning is given and the
            // whole text is validated as the name.
            if(colon_position==-1) {
              addWarning(el, NAMESPACE_WARNING);
              if(!isValidName(s)) {
                addError(el, ELEMENTNAME_INVALID);
              }
            } else if (colon_position==0) {
              addError(el, NAMESPACE_MISSING);
              String elementname = s.substring(colon_position+1);
              if(!isValidName(elementname)) {
                addError(el, ELEMENTNAME_INVALID);
              }
            } else if(colon_position>0) {
              // Only the first colon splits, so 'a:b:c' yields the name 'b:c', which fails the
              // name check.
              String namespace = s.substring(0,colon_position);
              String elementname = s.substring(colon_position+1);
              if(!isValidName(namespace)) {
                addError(el, NAMESPACE_INVALID);
              }
              if(!isValidName(elementname)) {
                addError(el, ELEMENTNAME_INVALID);
              }
            }

            // The prefix test ignores case, so 'mantis:foo' is rejected while 'MANTIS:wildcard'
            // and 'MANTIS:group' are allowed.
            if(s.length()>=7) {
              if(s.substring(0,7).equalsIgnoreCase("MANTIS:")) {
                if(!s.equalsIgnoreCase("MANTIS:wildcard") && !s.equalsIgnoreCase("MANTIS:group")) {
                  addError(el, NAMESPACE_RESERVED);
                }
              }
            }

            // Only the first RDF:Value child is validated.
            break;
          }// RDF:Value
        }//for
      }
    }

    return isError();
  }

}//ElementNameHook
