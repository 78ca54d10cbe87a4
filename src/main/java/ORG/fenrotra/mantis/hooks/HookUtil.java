package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.mantisbase.util.TagFile;
import ORG.fenrotra.mantisbase.util.XMLTranslater;
import ORG.fenrotra.xml.om.Element;
import ORG.fenrotra.xml.util.Name;

public class HookUtil {

  public static void listChildren(Element el) {
    int size = el.numElements();
    Element child = null;
    for (int i = 0; i < size; i++) {
      child = el.getChild(i);
      System.out.println(""+child.getTagName());
    }
  }

  public static Element findLocalDataFor(Element el, String inst, MantisXML xmltree, boolean doClone) {
    return findLocalDataFor(el, inst, xmltree, doClone, "CORC");
  }

  /**
   * Returns the first LocalData (document order) whose Institution equals inst, ignoring case.
   * With doClone, an earlier LocalData with an empty Institution is claimed instead. If none
   * qualifies, a copy of the first LocalData is appended. Returns null when there is no LocalData
   * at all, or no match without doClone.
   */
  public static Element findLocalDataFor(Element el, String inst, MantisXML xmltree, boolean doClone, String prefix) {
    // doClone is true for "create new local data". If doClone but the LocalData element exists
    // then just return the LocalData element -- don't do the doClone logic.
    int size = el.numElements();
    Element child = null;
    Element firstchild = null;
    for (int i = 0; i < size; i++) {
      child = el.getChild(i);
      Name n = child.getTagName();
      if (n != null && n.toString().equals(prefix+":LocalData")) {
        // The clone template is the first LocalData, whatever its Institution.
        if(firstchild == null) {
          firstchild = child;
        }
        Element instel = MantisXML.findChild(child, prefix+":Institution");
        if (instel != null) {
          String data = MantisXML.getValue(instel);
          if (data != null) {
            if (data.equalsIgnoreCase(inst)) {
              return child;
            } else if (data.equalsIgnoreCase("")&&doClone) {
              // use existing LocalData (only over-write when creating).
              xmltree.setValue(instel, inst);
              return child;
            }
          }
        }
      }
    }
    if (doClone && firstchild != null) {
      child = XMLTranslater.cloneElement(firstchild, xmltree.getDoc());
      Element instel = MantisXML.findChild(child, prefix+":Institution");
      xmltree.setValue(instel, inst);
      el.addChild(child,null);
      return child;
    } else {
      return null;
    }
  }

  /**
   * True when any LocalData has a StatusValue starting with "Private", case-sensitive.
   */
  public static boolean hasPrivate(Element el, MantisXML xmltree, String prefix) {
    int size = el.numElements();
    Element child = null;
    Element firstchild = null;
    for (int i = 0; i < size; i++) {
      child = el.getChild(i);
      Name n = child.getTagName();
      if (n != null && n.toString().equals(prefix+":LocalData")) {
        Element statusel = MantisXML.findChild(child, prefix+":StatusValue");
	if (statusel != null) {
          String data = MantisXML.getValue(statusel);
	  if (data != null && data.startsWith("Private")) {
	    return true;
	  }
	}
      }
    }
    return false;
  }

  public static void deleteLocalData(Element el)
  {
      deleteLocalData(el, "CORC");
  }

  public static void deleteLocalData(Element el, String prefix)
  {
    int size = el.numElements();
    for(int i = 0; i < size; i++)
    {
	Element child = el.getChild(i);
	Name n = child.getTagName();
	if(n != null && n.toString().equals(prefix+":LocalData"))
	{
		// Removal shifts the later children down, so the index and the bound are both stepped back
		// to re-examine the same slot.
		el.removeChild(child);
		// the following children moved down by one
		i--;
		size--;
	}
    }

  }

  public static void cleanLocalData(Element el)
  {
      cleanLocalData(el, "CORC");
  }

  public static void cleanLocalData(Element el, String prefix) {
    // The index advances only when nothing was removed, and numElements() is re-read on every
    // pass.
    for (int i = 0;i<el.numElements();) {
      Element child = el.getChild(i);
      Name n = child.getTagName();
      if(n != null && n.toString().equals(prefix+":LocalData")) {
	el.removeChild(child);
      } else {
	i++;
      }
    }
  }

  /**
   * num_fnd counts from 1, so an occurrence of 1 or less, including -1, changes every matching
   * field. An occurrence of 3 changes the third matching field and every later one.
   */
  public static DataDir chgTags(DataDir dir, TagFile tf, int old_tag, int new_tag, int occurrence, String indc, String inds, String aux_tag) {
     // occurrence = -1 matches every occurrence.
     // change tag to use new tag (with inds) if the indicators are equal or indc equals * and
     // add 9XX auxiliary tag to store the original indicators.
     DataDir newdir = dir, tmpdir, inddir, pcdir;
     DataDir tmpdir1;
     int fldid = -1;
     String tmpind;
     String auxind = "";
     String auxstr = "";
     int num_fnd = 0;
     int aux_num = -1;
     // get the aux_tag
     if (aux_tag != null) {
	 aux_num = tf.getTagNum(aux_tag);
     }
     tmpdir = newdir.child();
     while (tmpdir != null) {
	 fldid = tmpdir.fldid();
	 if (fldid == old_tag) {
	     num_fnd++;
	     if(num_fnd >= occurrence) {
		tmpdir.setFldid(new_tag);  // change fldid
		auxind = "";
		// Subfield 8 is removed whenever the new tag is 246.
		if (new_tag == 246) {  // delete subfield 8 if new tag is 246
		    tmpdir1 = tmpdir.find(8);
		    if (tmpdir1 != null) tmpdir1.delete();
		}
		if (inds != null) {  // need to change indicators
		    inddir = tmpdir.find(0);  // get indc for the field
		    // A field without an indicator block gets inds whatever indc is.
		    if (inddir == null) {  // no indicators yet
			// insert both indicators.
			inddir = tmpdir.add(0, 2);
			// add 1st indicators
			inddir.add(1001, 2, inds);
		    } else {
			pcdir = inddir.find(1001);
			if (pcdir != null) {
			    tmpind = pcdir.getString();
			    auxind = tmpind;
			    // Existing indicators are replaced only when they equal indc or indc is "*".
			    // auxind keeps the original either way.
			    if (tmpind.equals(indc) || indc.equals("*")) {
				pcdir.replace(inds);
			    }
			} else {  // need to init indicator
			    inddir.add(1001, 2, inds);
			}
		    }
		}
		// add aux_tag which stores the original indicators
		if (aux_tag != null) {
		    tmpdir1 = tmpdir.find(aux_num);  // find 9XX tag
		    if (tmpdir1 != null) tmpdir1.delete();  // delete existing field
		    // The aux value is "1" followed by the original indicators, so "04" is stored as
		    // "104". revertTags relies on this leading "1".
		    inddir = tmpdir.add(aux_num, 2);
		    // add 1st indicators
		    inddir.add(1001, 2, "1" + auxind);
		}
	     }  // change tag and indc
	 } // a field of old type was found
	 tmpdir = tmpdir.next();
    }
    return newdir;
}

  /**
   * Acts only when no orig_tag field exists. It reverts just the first curr_tag field whose aux
   * value starts with "1", then stops.
   */
  static DataDir revertTags(DataDir dir, int curr_tag, int orig_tag, TagFile tf, String aux_tag) {
    // reverts tag to orig_tag from curr_tag
    // also restores indicators known by the $1 + indc;
    // if the aux field is non existent or does not start with "1" just
    // move on and assume that it's a regular field.

    DataDir newdir = dir;
    DataDir tmpdir1, tmpdir, subdir;
    int marcauxdatanum = -1;
    boolean dne = false;
    String val = null;

    marcauxdatanum = tf.getTagNum(aux_tag);
    subdir = newdir.find(orig_tag);
    if (subdir == null) {
	subdir = newdir.find(curr_tag);
	// The loop ends at the first field that is not curr_tag.
	while (subdir != null && subdir.fldid() == curr_tag && !dne) {
	    tmpdir = subdir.find(marcauxdatanum);
	    if (tmpdir != null) {
		tmpdir1 = tmpdir.find(1001);
		val = tmpdir1.dgetChar();

		// revert to $1 + indicator value

		if(val.substring(0,1).equals("1")) {
		    subdir.setFldid(orig_tag);  // set tag to original
		    tmpdir.delete(); // get rid of aux field
		    if (val.length() > 1) {  // restore indicators
			// Characters 1 and 2 are the saved indicators, so "104" restores "04".
			String inds = val.substring(1,3);
			tmpdir=subdir.find(0); // get indicators for dir
			tmpdir1=tmpdir.find(1001); // get 'pcdata'
			tmpdir1.replace(inds); // replace
		    }
		    dne = true;
		}
	    }
	    if (!dne) {
		// Moves on to the next curr_tag field of the same ASN.1 class.
		subdir = subdir.findNext(curr_tag, subdir.asn1class());
	    }
	} // loop thru fields
    } // not done
    return newdir;
}

} // HookUtil
