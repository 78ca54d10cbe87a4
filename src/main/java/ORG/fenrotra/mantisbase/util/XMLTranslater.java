package ORG.fenrotra.mantisbase.util;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.ecat.util.BASE64Decoder;
import ORG.fenrotra.ecat.util.BASE64Encoder;
import ORG.fenrotra.jassi.JaSSI;
import ORG.fenrotra.xml.om.Document;
import ORG.fenrotra.xml.om.Element;
import ORG.fenrotra.xml.parser.ParseException;
import ORG.fenrotra.xml.util.Attribute;
import ORG.fenrotra.xml.util.Name;
import ORG.fenrotra.xml.util.XMLOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringBufferInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 ** Utility methods to translate between XML Documents and DataDir records.
 **/
public class XMLTranslater {
	/**
	 ** TagFile to use when converting between various formats.
	 **/
	public TagFile tf = null;

	/**
	 ** Name of the root Element containing the records.
	 **/
	public String recordSeparator = "rec";

	/**
	 ** Tag numbers of RDF:Value and RDF:Type in the TagFile.
	 **/
	public int rdfvaluenum = -1;
	public int rdftypenum = -1;

	/**
	 ** Remember what these tags mean in the TagFile
	 **/
	public int mantisgroupnum = -1;
	public int mantisacceptnum = -1;
	public int pcdatanum = -1;
	public int tokennum = -1;
	public int attributenum = -1;
	public int mantisidnum = -1;
	public int mantiswildcardnum = -1;
	public int mantispatternnum = -1;
	public int mantisrecursenum = -1;
	public int mantisdataorder = -1;

	/**
	 ** Convert between MARC and XML?  Set to true to do MARC stuff.
	 **/
	private boolean marc = false;

	private static final int ROOT		= 0;
	private static final int FIELDS		= 1;
	private static final int SUBFIELDS	= 2;
	private static final int OTHER		= 3;

	/**
	 ** Create an XMLTranslater object that uses a specific TagFile object.
	 **/
	public XMLTranslater(TagFile tf) {
		// initVars reads from tf, so tf must be set first.
		this.tf = tf;
		initVars();
	}

	/**
	 ** Create an XMLTranslater object.  A TagFile will be created and the
	 ** default data file for that TagFile will be loaded.
	 **/
	public XMLTranslater() {
		this(null, null, null, -1);
	}

	/**
	 ** Create an XMLTranslater object.
	 **
	 ** @param tagfile the default tag file to use.
	 **/
	public XMLTranslater(String tagfile) {
		this(tagfile, null, null, -1);
	}

	/**
	 ** Create an XMLTranslater object.
	 **
	 ** @param tagfile the default tag file to use.
	 ** @param tagdata the default tag data file to use.
	 **/
	public XMLTranslater(String tagfile, String tagdata) {
		this(tagfile, tagdata, null, -1);
	}

	/**
	 ** Create an XMLTranslater object.
	 **
	 ** @param tagfile the default tag file to use.
	 ** @param tagdata the default tag data file to use.
	 ** @param lockHost address of host running MantisTagServer.
	 ** @param lockPort port of host running MantisTagServer.
	 **/
	public XMLTranslater(String tagfile, String tagdata, 
				String lockHost, int lockPort)
	{
		// A lock host is used only when a tag file is given without a tag data file. With both
		// files it is ignored.
		if ((tagfile != null) && (tagdata != null))
		    tf = new TagFile(tagfile, tagdata);
		else if ((tagfile != null) && (tagdata == null)) {
			if (lockHost != null)
				tf = new TagFile(tagfile, lockHost, lockPort);
			else
				tf = new TagFile(tagfile);
		}
		else if ((tagfile == null) && (tagdata != null))
		    tf = new TagFile(tagfile, tagdata);
		else
		    tf = new TagFile();
		initVars();
	}

	/**
	 * Caches tag numbers for int comparisons throughout. Run it again if tf is replaced, or the
	 * cached numbers go stale.
	 */
	private void initVars() {
		rdfvaluenum = tf.getTagNum("RDF:Value");
		rdftypenum = tf.getTagNum("RDF:Type");
		pcdatanum = tf.getTagNum("PCDATA");
		tokennum = tf.getTagNum("MANTIS:token");
		attributenum = tf.getTagNum("Attribute");
		mantisgroupnum = tf.getTagNum("MANTIS:Group");
		mantisacceptnum = tf.getTagNum("MANTIS:accept");
		mantisidnum = tf.getTagNum("MANTIS:id");
		mantiswildcardnum = tf.getTagNum("MANTIS:wildcard");
		mantispatternnum = tf.getTagNum("MANTIS:pattern");
		mantisrecursenum = tf.getTagNum("MANTIS:recurse");
		mantisdataorder = tf.getTagNum("MANTIS:dataOrder");
	}

	/**
	 ** Set whether or not we're converting between MARC and XML.
	 ** Default is false.
	 **
	 ** @param m whether or not to do MARC conversions.
	 **/
	public void setMARC(boolean m) {
		marc = m;
	}

	/**
	 ** Determine whether or not we're converting between MARC and XML.
	 **
	 ** @return whether or not we're converting between MARC and XML.
	 **/
	public boolean getMARC() {
		return marc;
	}

	/**
	 ** Normalize MARC DataDir.  This method adds PCDATA subelements
	 ** where necessary.
	 ** 
	 ** @param dir the DataDir to normalize.
	 ** @return the normalized DataDir.
	 **/
	public DataDir fixMARC(DataDir dir) {
		return fixMARC(dir, null, "", 0);
	}

	/**
	 * Copies dir into newdir, turning each primitive leaf into a constructed node with one PCDATA
	 * child. Level 0 is the record and level 1 its fields. Under a field numbered below 10,
	 * numbered children are dropped and children above 999 kept. Under other fields, primitive
	 * children above 999 are dropped and the rest kept or recursed.
	 */
	private DataDir fixMARC(DataDir dir, DataDir newdir,
				String prefix, int level)
	{
		if (dir == null)
		    return newdir;
		// Builds a node with the leaf's fldid and class whose single PCDATA child holds the text.
		// This needs a non-null newdir.
		if (dir.form() == 0) {
			DataDir newsubdir = newdir.add(dir.fldid(), dir.asn1class());
			newsubdir.add(pcdatanum, 2, getUTFString(dir));
			return newdir;
		}

		DataDir newsubdir = null;
		// On the first call the copy of the record root becomes the result, and later nodes hang
		// off it.
		if (newdir == null) {
			newdir = new DataDir(dir.fldid(), dir.asn1class());
			newsubdir = newdir;
		}
		else {
			newsubdir = newdir.add(dir.fldid(), dir.asn1class());
		}

		for (DataDir subdir = dir.child(); subdir != null;
		     subdir = subdir.next())
		{
			int fldid = subdir.fldid();
			if (fldid > 999) {
				if ((subdir.form() != 0) || (level != 1)
				    || (dir.fldid() < 10))
				{
					newsubdir.add((DataDir)subdir.clone(false));
			        }
			}
			else {
				if ((level != 1) || (dir.fldid() >= 10)) {
					fixMARC(subdir, newsubdir, prefix + " ",
						level + 1);
				}
			}
		}
		return newdir;
	}

	/**
	 ** Reverse the process of the fixMARC() method.
	 **
	 ** @param dir the DataDir to normalize.
	 ** @return the normalized DataDir.
	 **/
	public DataDir unfixMARC(DataDir dir) {
		return unfixMARC(dir, null, "");
	}

	/**
	 * Reverses fixMARC: a PCDATA child collapses its parent into a primitive field carrying that
	 * text. The copy of dir is made lazily, on the first non-text child, and all later children
	 * share it.
	 */
	private DataDir unfixMARC(DataDir dir, DataDir newdir, String prefix) {
		if (dir == null)
		    return newdir;

		DataDir newsubdir = null;
		for (DataDir subdir = dir.child(); subdir != null;
		     subdir = subdir.next())
		{
			int fldid = subdir.fldid();
			if (fldid == pcdatanum) {
				// A PCDATA directly under the record root has no parent copy to collapse into, so
				// it is reported and dropped.
				if (newdir == null)
				    System.out.println("Can't do this");
				else
				    newsubdir = newdir.add(dir.fldid(),
					    		   dir.asn1class(),
						     	   getUTFString(subdir));
			}
			else if (fldid > 999) {
				// At the root, the new copy is both the result and the container for these
				// children.
				if (newdir == null) {
					newdir = new DataDir(dir.fldid(),
							     dir.asn1class());
					newsubdir = newdir;
				}
				if (newsubdir == null) {
					newsubdir = newdir.add(dir.fldid(),
							       dir.asn1class());
				}
				newsubdir.add((DataDir)subdir.clone(false));
			}
			else {
				if (newdir == null) {
					newdir = new DataDir(dir.fldid(),
							     dir.asn1class());
					newsubdir = newdir;
				}
				if (newsubdir == null) {
					newsubdir = newdir.add(dir.fldid(),
							       dir.asn1class());
				}
				unfixMARC(subdir, newsubdir, prefix + " ");
			}
		}
		return newdir;
	}

	/**
	 ** Merge a data record into an XML output template.
	 ** 
	 ** @param template the XML template.
	 ** @param data the data record.
	 ** @param newdoc the destination Element in which to place the merged
	 **               data.
	 ** @param rootdoc the root Document in which we can create new
	 **                Elements.
	 **/
	public void merge(Element template, DataDir data,
			  Element newdoc, Document rootdoc)
	{
		merge(template, data, newdoc, rootdoc, "", null, marc, "");
	}

	/**
	 ** Merge a data record into an XML output template.  Set the value
	 ** of the marc param to false if you don't want to convert between
	 ** MARC and XML.
	 ** 
	 ** @param template the XML template.
	 ** @param data the data record.
	 ** @param newdoc the destination Element in which to place the merged
	 **               data.
	 ** @param rootdoc the root Document in which we can create new
	 **                Elements.
	 ** @param marc whether or not to do MARC conversions.
	 **/
	public void merge(Element template, DataDir data,
			  Element newdoc, Document rootdoc, boolean marc)
	{
		merge(template, data, newdoc, rootdoc, "", null, marc, "");
	}

	private Hashtable path_hash = new Hashtable();

	/**
	 * Walks the template in order and emits output under newdoc, consuming data fields as template
	 * elements claim them. data_children_hash maps each fldid in data to 1 while unused and to 0
	 * once claimed. Groups share it with their parent; handle_merge passes null so each nested
	 * record gets a fresh one.
	 */
	private void merge(Element template, DataDir data,
			   Element newdoc, Document rootdoc, String prefix,
			   Hashtable data_children_hash, boolean marc,
			   String path)
	{
		Element wildcard = null;
		Hashtable dirs = new Hashtable();
		Name template_TagName = template.getTagName();

		// Path of template tag names joined by "/", e.g. "rec" then "rec/title".
		if (template_TagName != null) {
		    if (path.length() > 0)
		        path += "/" + template_TagName;
		    else
		        path += template_TagName;
		}

		// The hash is null only when data has no children. In that case the template children are
		// cloned verbatim below and nothing else happens.
		if (data_children_hash == null)
		    data_children_hash = makeChildrenHash(data);
		template.getElements();
		int num_children = template.numElements();
		if (data_children_hash == null) {
			for (int ci = 0; ci < num_children; ci++) {
				Element el = template.getChild(ci);
				Element te = cloneElement(el, rootdoc);
				if (te != null)
			    		newdoc.addChild(te, null);
			}
			return;
		}

		Element recurse = null;
		// When the template has a MANTIS:dataOrder child, each merged output element is remembered
		// against the data child it came from, so output can be reordered to data order
		// afterwards.
		Element dataorder = findChild(template, "MANTIS:dataOrder");
		if (dataorder != null)
		    dirs = new Hashtable();
		// A queued recurse element is processed before the next template child and does not
		// advance ci, so the loop also runs once more after the last child if one is queued.
		for (int ci = 0; ci < num_children || recurse != null;) {
	    		Element el;
			if (recurse != null) {
				el = recurse;
				recurse  = null;
			}
			else {
		    		el = template.getChild(ci++);
			}
	    		Name n = el.getTagName();
	    		// Text nodes in the template are copied into the output as text.
	    		if (n == null) {
				rootdoc.createElement(newdoc, 1, null, el.getText());
				continue;
	    		}
	    		String t = n.toString();
			// Group templates are not recorded, so the stored path always leads to a real element.
			// path_hash is an instance field and keeps its entries across merges on the same
			// object.
			if (!template_TagName.toString().equalsIgnoreCase("MANTIS:Group"))
		    		path_hash.put(path, template);

	    		int fldid = tf.getTagNum(t);

	    		// RDF:Value and MANTIS:pattern children describe the template and are not output.
	    		if (fldid == rdfvaluenum) {
				continue;
	    		}
	    		if (fldid == mantispatternnum) {
				continue;
	    		}
	    		else if (fldid == mantiswildcardnum) {
				// The wildcard is handled only after all explicit children have claimed their
				// fields. If there are several, only the last one is kept.
				wildcard = el;
				continue;
	    		}
	    		else if (fldid == mantisrecursenum) {
				// Get the value
				if (el.getParent() != null) {
		    			// If data contains a field tagged like this recurse element's parent, a
		    			// clone of that parent is queued as the next template element, expanding
		    			// nested structures again.
		    			int recursenum = tf.getTagNum(
						el.getParent().getTagName().toString());
		    			if (data.find(recursenum) != null)
						recurse = cloneElement(
					    		el.getParent(), rootdoc);
				}
				continue;
	    		}
	    		else if (fldid == mantisgroupnum) {
				// A group emits an element of the same name and attributes. Its children merge
				// against the same data and the same hash, so fields claimed inside the group
				// count as claimed outside it.
				Element subnewdoc = 
				    rootdoc.createElement(newdoc, 0, n, null);
				Enumeration att_enum = el.getAttributes();
				while (att_enum.hasMoreElements()) {
			    		Attribute att = 
						(Attribute)att_enum.nextElement();
			    		subnewdoc.setAttribute(att.getName(),
									 att.getValue());
				}
				merge(el, data, subnewdoc, rootdoc,
				      prefix + " ", data_children_hash, marc,
				      path + "/" + t);
				continue;
	    		}
	    		else if (fldid == mantisacceptnum) {
				// The element's text names a tag. Every data child with that tag is converted
				// whole through toElement and copied, with no template shaping.
				String acceptTag = el.getText();
				int accept_fldid = tf.getTagNum(acceptTag);
				Vector v = getChildren(data, accept_fldid,
						data_children_hash);
				if (v != null) {
			    		int size = v.size();
			    		for (int i = 0; i < size; i++) {
						DataDir subdata = 
						    (DataDir)v.elementAt(i);
						Element ael = toElement(subdata);
						newdoc.addChild(
					    		cloneElement(ael, rootdoc),
					    		null);
			    		}
				}
				continue;
	    		}

	    		// This call also marks the fldid as claimed. A null result means data lacks the
	    		// tag, and the template element is copied as it stands.
	    		Vector v = getChildren(data, fldid, data_children_hash);

	    		// If this elementtype is not in the database, just
	    		// copy it to new record data.
	    		// (for example, printComment)
	    		if (v == null) {
				newdoc.addChild(cloneElement(el, rootdoc), null);
				continue;
	    		}

	    		int size = v.size();
			for (int i = 0; i < size; i++) {
		    		DataDir subdata = (DataDir)v.elementAt(i);
				handle_merge(subdata, el, newdoc, rootdoc, n, marc,
					     prefix, data_children_hash, path);
				// This relies on handle_merge appending exactly one element to newdoc per call, so
				// the last child is the one just made.
				if (dataorder != null)
					dirs.put(subdata,
					     newdoc.getChild(newdoc.numElements() - 1));
			}
		}

		// Reorder the merged elements to follow the data order
		if ((dataorder != null) && (dirs != null) && (!dirs.isEmpty())) {
			// Mapped elements are moved to the end in data order. With template order B, A and
			// data order A, B, output becomes A, B, and elements copied from the template stay
			// ahead of them.
			for (DataDir child = data.child(); child != null; child = child.next()) {
				Element eltmp = (Element) dirs.get(child);	
				if (eltmp != null) {
					newdoc.removeChild((Element) dirs.get(child));
					newdoc.addChild((Element) dirs.get(child), null);
				}	
			}
		}

		// Fake a MANTIS:token tag.
		for (DataDir subdir = data.child(); subdir != null;
		     subdir = subdir.next())
		{
	    		// Each MANTIS:token child is emitted as a MANTIS:token element with its text. It
	    		// is marked claimed so the wildcard pass below skips it.
	    		int fldid = subdir.fldid();
	    		if (fldid == tokennum) {
				Name n = Name.create("MANTIS:token");
				data_children_hash.put(new Integer(fldid), new Integer(0));
				Element subnewdoc =
			    		rootdoc.createElement(newdoc, 0, n, null);
				rootdoc.createElement(subnewdoc, 1, null,
						        getUTFString(subdir));
	    		}
		}

		// IT'S A WILDCARD
		if (wildcard != null) {
	    		// Each pattern is the RDF:Value of a MANTIS:pattern child, and an empty value is
	    		// stored as null. With no patterns every remaining field qualifies. After the
	    		// matching fields, the wildcard element itself is appended, so the output still
	    		// carries its patterns.
	    		Vector patterns_el = findAllChildren(wildcard, "MANTIS:pattern");
	    		Vector patterns = null;
	    		if (patterns_el != null) {
				int psize = patterns_el.size();
				String pattern = null;
				for (int a = 0; a < psize; a++) {
		    			Element pattern_el = 
					    (Element)patterns_el.elementAt(a);
		    			pattern = 
					    getValue(pattern_el, "RDF:Value");
		    			if (pattern.equals(""))
						pattern = null;
		    			if (patterns == null)
						patterns = new Vector();
		    			patterns.addElement(pattern);
				}
	    		}

	    		Vector u = new Vector();
	    		for (DataDir subdir = data.child(); subdir != null;
		 	     subdir = subdir.next())
	    		{
				// Only fields still unclaimed, not PCDATA or RDF:Value, and matching a pattern are
				// merged, using the wildcard element as their template.
				int fldid = subdir.fldid();
				String fldname = tf.getTagName(String.valueOf(fldid));

				// rule out rdf:value and pcdata samples.
				if ((fldid == pcdatanum) || (fldid == rdfvaluenum))
					continue;
				Integer key = new Integer(fldid);
				// Every child's fldid is a key here, because the hash was built from these same
				// children.
				Integer value = (Integer) data_children_hash.get(key);
				// rule out used samples
				if (value.intValue() == 0)
					continue;
				// rule out samples that don't match the pattern

				if (!matches(fldname, patterns))
					continue;

				// The output name splits at the first colon, e.g. "DC:title" gives namespace "DC"
				// and local name "title". A name with no colon has no namespace.
				DataDir subdata = subdir;
				int c = fldname.indexOf(':');
				Name n;
				if (c == -1)
					n = Name.create(fldname);
				else {
					String ns = fldname.substring(0, c);
					String id = fldname.substring(c + 1);
					n = Name.create(id, ns);
				}
				handle_merge(subdata, wildcard, newdoc,
						    rootdoc, n, marc, prefix,
						    data_children_hash, path);
	    		}
			// copy this element if a wildcard was found
			newdoc.addChild(cloneElement(wildcard, rootdoc), null);
		}
	}

       /**
        ** Merge the slave DataDir into master.
        **
        ** @param master the DataDir that contains the old version of the
	**	 record.
        ** @param slave the DataDir that contains the new version of the
	**	record.
	** @param newdir the DataDir to create as the merge complete object.
        **/
	public void merge(DataDir master, DataDir slave, DataDir newdir) {
		simpleMerge(master, master.child(), slave.child(), newdir);
	}

	/**
	 * Builds newdir from master, taking only authority blocks and one CORC:Info from slave.
	 * Master's leading fields below 10 are re-added as primitive strings, or cloned whole if the
	 * read throws. The rest of master is cloned unchanged.
	 */
	private void simpleMerge(DataDir parent, DataDir master, 
				 DataDir slave, DataDir newdir)
	{
		if (master == null)
			return;
		int masterid = master.fldid();
		// These tag numbers are looked up on every call, since initVars does not cache them.
		int corcinfo = tf.getTagNum("CORC:Info");
		int corcauth = tf.getTagNum("CORC:Auth");
		int corcstatus = tf.getTagNum("CORC:status");
		int rdfvalue = tf.getTagNum("RDF:Value");
		String val = "";
		// 1000 ends the loop when master runs out. Only the leading run of fields below 10 is
		// re-encoded; such fields appearing after a field of 10 or more are cloned.
		while (masterid < 10) {
			try {
				val = getUTFString(master);
			} catch (Exception e) {
				val = null;
				newdir.add((DataDir)master.clone(false));
			}
			if (val != null)
				newdir.add(masterid, master.asn1class(), val);
			master = master.next();
			if (master != null)
				masterid = master.fldid();
			else
				masterid = 1000;
		}
		while (master != null) {
			newdir.add((DataDir)master.clone(false));
			master = master.next();
		}
		DataDir auth = null;
		DataDir status = null;
		String str = "";
		// Slave fields before the first CORC:Info are scanned. One whose CORC:Auth has CORC:status
		// "controlled" has the auth copied onto its matching master field.
		while (slave != null) {
			if (slave.fldid() == corcinfo)
				break;
			auth = slave.find(corcauth);
			if (auth != null) {
				status = auth.find(corcstatus);
				if (status != null) {
					// The status text is either under an RDF:Value wrapper's PCDATA or read from
					// the status child directly.
					status = status.child();
					if (status.fldid() == rdfvalue)
						str = getUTFString(
							status.find(pcdatanum));
					else
						str = getUTFString(status); 
					if ((str != null) && 
					    str.equals("controlled"))
					{
						authorityMerge(slave, auth, 
								newdir);
					}
				}
			}
			slave = slave.next();
		}
		// Resumes at the CORC:Info where the scan stopped and copies that one node. If the scan
		// ran off the end, nothing is added.
		while (slave != null) {
			if (slave.fldid() == corcinfo) {
				newdir.add((DataDir)slave.clone(false));
				break;
			}
			slave = slave.next();
		}
	}

	// Attach a copy of auth to the first field in newdir that exactly matches slave
	private void authorityMerge ( DataDir slave, DataDir auth, DataDir newdir ) {
		// The bound is the next hundred, e.g. fldid 650 gives 700. Candidates are the first field
		// with fldid 650 and the siblings after it until one is numbered 700 or more. Sibling
		// fldids are not compared, so a 651 in between is tried too.
		int fldid = slave.fldid();
		int restraint = fldid / 100;
		restraint = (restraint + 1) * 100;

		// Only the first exact match receives the auth copy. With no match, newdir is left
		// unchanged.
		DataDir match = newdir.find(fldid);
		boolean foundExactMatch = false;
		while (match != null) {
			if (exactMatch(match, slave)) {
				match.add((DataDir)auth.clone(false));
				return;
			}
			match = match.next();
			if ((match == null) || (match.fldid() >= restraint))
				break;	
		}
	}

	/**
	 * Compares the numbered children of two, those below 1000, in order against one's children.
	 * Two's text sits under a PCDATA child, while one's is read directly. Two's children at 1000
	 * and above are skipped, but one's are compared as they stand. Extra trailing children of one
	 * are ignored.
	 */
	private boolean exactMatch(DataDir one, DataDir two) {
		DataDir sub = one.child();
		DataDir sub2 = two.child();
		while (sub2 != null) {
			if (sub == null) {
				if (sub2.fldid() < 1000)
					return false;
				else 
					return true;
			} else {
				if (sub2.fldid() < 1000) {
					if (sub.fldid() == sub2.fldid()) {
						if (getUTFString(sub).equals(getUTFString(sub2.find(pcdatanum)))) {
							sub = sub.next();
							sub2 = sub2.next();
						} else
							return false;
					} else
						return false;
				} else {
					sub2 = sub2.next();
				}
			}
		}
		return true;
	}

	/**
	 * A null list means no restriction, and every name matches.
	 */
	private boolean matches(String name, Vector regexps) {
		if (regexps == null)
	    		return true;
		int size = regexps.size();
		for (int i = 0; i < size; i++) {
	    		String regexp = (String)regexps.elementAt(i);
	    		if ((regexp == null) || matches(name, regexp))
				return true;
		}
		return false;
	}

	/**
	 * Pattern.matches needs the whole name to match, e.g. "DC:.*" matches "DC:title" but "title"
	 * does not.
	 */
	private boolean matches(String name, String regexp) {
		return Pattern.matches(regexp, name);
	}

	/**
	 * Emits one element named n under newdoc, carrying the template's attributes. A primitive
	 * becomes one RDF:Value typed Primitive. A constructed node yields an untyped RDF:Value for
	 * each PCDATA under its RDF:Value children, and one typed Generated for each direct PCDATA.
	 * strip reads these types back through isPrimitive and isGenerated.
	 */
	private void handle_merge(DataDir subdata, Element el,
		Element newdoc, Document rootdoc, Name n,
		boolean marc, String prefix, Hashtable data_children_hash,
		String path)
	{
		int form = subdata.form();

		Element subnewdoc =
            		rootdoc.createElement(newdoc, 0, n, null);
		if (el != null) {
        		Enumeration att_enum = el.getAttributes();
        		while (att_enum.hasMoreElements()) {
            			Attribute att = 
					(Attribute)att_enum.nextElement();
               	 		subnewdoc.setAttribute(att.getName(), 
							 att.getValue());
			}
		}
		if (form == 0) {
			Element subsubnewdoc = rootdoc.createElement(subnewdoc,
					0, Name.create("Value", "RDF"), null);
			subsubnewdoc.setAttribute("RDF:Type", "Primitive");
		
			rootdoc.createElement(subsubnewdoc, 1, null, 
						getUTFString(subdata));
		}
		else {
			Vector d = getChildren(subdata, rdfvaluenum);
			if (d != null) {
			    int dsize = d.size();
			    for (int di = 0; di < dsize; di++) {
				DataDir dsub = (DataDir)d.elementAt(di);
				Vector e = getChildren(dsub, pcdatanum);
				if (e != null) {
			    	    int esize = e.size();
			    	    for (int ei = 0; ei < esize; ei++) {
					DataDir esub = (DataDir)e.elementAt(ei);
					Element subsubnewdoc = 
					    rootdoc.createElement(subnewdoc, 0, 
					Name.create("Value", "RDF"), null);

					rootdoc.createElement(subsubnewdoc, 1, null, 
								getUTFString(esub));
			    	    }
				}
			    }
			}

			// Handle PCDATA when used for value elements
			d = getChildren(subdata, pcdatanum);
			if (d != null) {
			    int dsize = d.size();
			    for (int di = 0; di < dsize; di++) {
				DataDir dsub = (DataDir)d.elementAt(di);
				Element subsubnewdoc =
				    rootdoc.createElement(subnewdoc, 0,
				Name.create("Value", "RDF"), null);
					subsubnewdoc.setAttribute(
				    "RDF:Type", "Generated");
				// A text read that throws is printed, and the literal text "ERROR" is written
				// instead so the merge goes on.
				try {
				rootdoc.createElement(subsubnewdoc, 1, null, 
					getUTFString(dsub));
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("<dsub>\n" +
							    dsub + "\n" +
							    "</dsub>");
					rootdoc.createElement(subsubnewdoc, 1,
							null, "ERROR");
				}
			    }
			}
		}
		// Nested data is merged against the template element with a fresh children hash. With no
		// template element there is no recursion.
		if (el != null) {
			merge(el, subdata, subnewdoc, rootdoc,
		    		prefix + " ", null, marc, path);
		}
	}

	/**
	 ** Strip data from the given DataDir object that can be found from
	 ** the XML template DataDir object.
	 **
	 ** @param template the XML template.
	 ** @param data the DataDir object to strip.
	 ** @param newdir the new DataDir object that gets created to hold the
	 **               stripped data.
	 ** @param prefix initial string prefix, extended on each recursion.
	 **/
	public void strip(DataDir template, DataDir data, DataDir newdir, String prefix) {
		// The template is cloned here so that recurse expansion never changes the caller's
		// template.
		strip((DataDir)template.clone(false), data, newdir, prefix, 0, false, new Hashtable());
	}

	/**
	 ** Strip data from the given DataDir object that can be found from
	 ** the XML template DataDir object.
	 **
	 ** @param template the XML template.
	 ** @param data the DataDir object to strip.
	 ** @param newdir the new DataDir object that gets created to hold the
	 **               stripped data.
	 ** @param prefix initial string prefix, extended on each recursion.
	 ** @param stripToken whether or not to strip MANTIS:token elements.
	 **/
	public void strip(DataDir template, DataDir data, DataDir newdir,
				String prefix, boolean stripToken)
	{
		strip((DataDir)template.clone(false), data, newdir, prefix, 0, stripToken, new Hashtable());
	}

	/**
	 ** Strip data from the given DataDir object that can be found from
	 ** the XML template DataDir object.
	 **
	 ** @param template the XML template.
	 ** @param data the DataDir object to strip.
	 ** @param newdir the new DataDir object that gets created to hold the
	 **               stripped data.
	 ** @param prefix initial string prefix, extended on each recursion.
	 ** @param level how many subdirectories we have processed so far.
	 ** @param stripToken whether or not to strip MANTIS:token elements.
	 **/
	public void strip(DataDir template, DataDir data,
				DataDir newdir, String prefix, int level, boolean stripToken)
	{
		strip((DataDir)template.clone(false), data, newdir,
			   prefix, level, stripToken, new Hashtable());
	}

	/**
	 * Rebuilds data into newdir, dropping whatever the template supplies and keeping record data.
	 * The template is a private clone, because MANTIS:recurse handling below adds children to it.
	 * recurseClones stores one snapshot per template fldid, so every expansion adds a copy of the
	 * template as it was first seen, not of a copy that has already grown.
	 */
	private void strip(DataDir template, DataDir data,
			   DataDir newdir, String prefix,
			   int level, boolean stripToken,
			   Hashtable recurseClones)
	{
		DataDir ndir = null;

		// The PCDATA of MANTIS:recurse names a tag. When data holds that tag, the template gets a
		// copy of itself as a child, so data nested one level deeper still finds a matching
		// subtemplate.
		DataDir rec = template.find(mantisrecursenum);
		if (rec != null) {
			DataDir pcdata = rec.find(pcdatanum);
			if (pcdata != null) {
				String recurse = getUTFString(pcdata);
				int num = tf.getTagNum(recurse);
				if (data.find(num) != null) {
					String str = Integer.toString(template.fldid());
					// The key is the template's fldid as a string, e.g. "412", so repeated
					// expansions of the same template share one snapshot.
					DataDir tmpclone = (DataDir) recurseClones.get(str);
					if (tmpclone != null)
						template.add((DataDir)tmpclone.clone(false));
					else {
						tmpclone = (DataDir) template.clone(false);
						recurseClones.put(str, tmpclone);
						template.add((DataDir)tmpclone.clone(false));
					}
				}
			}
		}

		for (DataDir subdata = data.child(); subdata != null;
		     subdata = subdata.next())
		{
        		int fldid = subdata.fldid();
	    		String fldname = tf.getTagName(String.valueOf(fldid));

			// Group tags fall through to the template lookup and are later stripped into the same
			// newdir, so their contents end up in the parent. Tokens are kept as a PCDATA-less
			// token field holding the text of their first child, unless stripToken is set. Every
			// other MANTIS: tag, "MARC:Tag???" and Attribute blocks are dropped outright.
			if (fldid == mantisgroupnum) {
				// Never skip group tags!
			}
	    		else if (!stripToken && (fldid == tokennum)) {
				// Never skip token tags
				newdir.add(tokennum, 2, getUTFString(subdata.child()));
				continue;
	    		}
			else if (fldname.startsWith("MANTIS:") ||
			         fldname.equals("MARC:Tag???") ||
				 (fldid == attributenum))
			{
		    		continue;
			}
	    		// RDF:Value nodes carry the RDF:Type that handle_merge wrote. Generated values go
	    		// back into newdir as PCDATA. Primitive values go through newdir.replace instead
	    		// of becoming a child. Untyped values came from the template and are kept only
	    		// when they hold real text.
	    		if (fldid == rdfvaluenum) {
				// With no PCDATA at all, an empty PCDATA is added only when the parent's tag entry
				// allows blanks. Otherwise the value vanishes.
				if (isGenerated(subdata)) {
					Vector v = getChildren(subdata,
							       pcdatanum);
					if (v != null) {
			    			int size = v.size();
			    			for (int i = 0; i < size; i++) {
								DataDir ddir = 
					    			(DataDir)v.elementAt(i);
								newdir.add(pcdatanum,
					       				2, getUTFString(ddir));
			    			}
						continue;
					}
					else {
						String myfldname = 
						    tf.getTagName(
						    String.valueOf(data.fldid()));
						TagEntry te = 
						    tf.getTagEntry(myfldname);
						if (te.getBlankOK()) {
							newdir.add(pcdatanum,
					       				2, "");
						}
						continue;
					}
				}
				else if (isPrimitive(subdata)) {
					Vector v = getChildren(subdata,
							       pcdatanum);
					if (v != null) {
			    			int size = v.size();
			    			for (int i = 0; i < size; i++) {
								DataDir ddir = 
					    			(DataDir)v.elementAt(i);
								newdir.replace(getUTFString(ddir));
			    			}
						continue;
					}
					else {
						String myfldname = 
						    tf.getTagName(
						    String.valueOf(data.fldid()));
						TagEntry te = 
						    tf.getTagEntry(myfldname);
						if (te.getBlankOK()) {
							newdir.add(pcdatanum,
					       				2, "");
						}
						continue;
					}
				}
				else {
					// tricky!  strip out all non-data,
					// but make pcdata non-null
					boolean found_data = false;
					// The value is kept if any PCDATA child is non-empty, or if the parent's tag
					// allows blanks. It then falls through and is matched against the template
					// like any other field.
					Vector v = getChildren(subdata,
							       pcdatanum);
					if (v != null) {
						int size = v.size();
			    			for (int i = 0; i < size; i++) {
							DataDir ddir = (DataDir)v.elementAt(i);
							String data_str = getUTFString(ddir);
							if ((data_str != null) &&
							    !data_str.equals("")) {
								found_data = true;
								break;
							}
						}
					}
					if (!found_data) {
                        			String myfldname =
                              		    		tf.getTagName(
                                   	   		String.valueOf(data.fldid()));
                        			TagEntry te =
                       		                        tf.getTagEntry(myfldname);
                       	        		if (te.getBlankOK()) {
							found_data = true;
						}
					}
					if (!found_data) {
			    			continue;
			    		}
				}
			}
	    		// If no template child has this fldid, the first MANTIS:wildcard is tried. Only
	    		// its first pattern counts, and an empty pattern accepts every name.
	    		Vector v = getChildren(template, fldid);

			if (v == null) {
				v = getChildren(template, mantiswildcardnum);
				if (v != null) {
					DataDir wildcard = 
					    (DataDir)v.elementAt(0);
					Vector u = getChildren(wildcard,
							mantispatternnum);
					if (u != null) {
						DataDir pattern_dir =
					    		(DataDir)u.elementAt(0);
						String pattern = null;
						if (pattern_dir != null) {
				    			pattern = 
				        		    getValue(pattern_dir,
							         rdfvaluenum);
				    			if (!pattern.equals("") &&
							    !matches(fldname, pattern))
								v = null;
						}
					}
				}

				// Data the template cannot place is kept, not lost. A primitive becomes PCDATA at
				// the current position, and a constructed node is cloned whole.
				if (v == null) {
					// Take this PCDATA and add it at
					// the current position in the 
					// result Directory.
					if (subdata.form() == 0) {
		    				newdir.add(pcdatanum, 2, 
						   getUTFString(subdata));
						continue;
					}
					else {
						try {
							newdir.add((DataDir)subdata.clone(false));
						} catch (Exception e) {
							e.printStackTrace();
							System.out.println("Failed trying to clone subdata:\n");
							System.out.println("  fldid = " + subdata.fldid());
							subdata.parent().print();
							System.out.flush();
							System.out.println("<subdata>\n" +
								   subdata + "\n" +
								   "</subdata>");
						}
						continue;
					}
				}
			}

	    		int size = v.size();
			DataDir subtemplate = null;
			// When several template children share the fldid, the one whose MANTIS:id equals the
			// data's MANTIS:id wins, e.g. the ids that doIDs wrote. Otherwise the first candidate
			// is used.
			String d_id = getID(subdata);
			if (d_id != null) {
				for (int i = 0; i < size; i++) {
					DataDir t = (DataDir)v.elementAt(i);
					String t_id = getID(t);
					if ((t_id != null) && t_id.equals(d_id)) {
			    			subtemplate = t;
						break;
					}	
				}
			}
			if (subtemplate == null) {
			    subtemplate = (DataDir)v.elementAt(0);
			}

			if (subtemplate != null) {
				if (fldid == mantisgroupnum) {
					strip(subtemplate, subdata, newdir,
					      prefix + " ", level, stripToken, recurseClones);
				} else {
					DataDir subnewdir = null;
					// MARC layout: top-level fields above 9, and anything above 999, become
					// constructed nodes of their own. Other fields are built under a throwaway
					// parent and then collapsed to a primitive field carrying their text.
					if (marc) {
						if (((level == 0) && (fldid > 9)) ||
							(fldid > 999))
						{
							subnewdir =
							    new DataDir(fldid, (byte)2);
						}
						else {
							DataDir tmpdir =
							    new DataDir(0, (byte)2);
							subnewdir = tmpdir.add(fldid, 2, "");
						}
					}
					else {
						subnewdir = new DataDir(fldid, (byte)2);
					}
					strip(subtemplate, subdata, subnewdir,
					      prefix + " ", level + 1, stripToken, recurseClones);
					// Top-level fields above 9 are always added, even when empty. Nodes above 999
					// are added only if they gained a child, and collapsed fields only if count()
					// is above zero.
					if (marc) {
						if ((level == 0) && (fldid > 9))
			      			    newdir.add(subnewdir);
						else {
							if (fldid > 999) {
								if (subnewdir.child() != null) {
									newdir.add(subnewdir);
								}
							}
							else {
								if (subnewdir.count() > 0) {
									newdir.add(fldid, 2,
										   getUTFString(subnewdir));
								}
							}
						}
				    }	
				    else {
					// Without MARC, a field is added only if stripping left it at least one child,
					// so template-only elements disappear.
					if (subnewdir.child() != null)
					    newdir.add(subnewdir);
				    }
				}
			}
			else {
		   		fldname = tf.getTagName(String.valueOf(fldid));
		    		System.out.println("Can't find a match in " +
				       "the template for <" + fldname + ">");
			}
		}
	}

	/**
	 ** Add IDs to MANTIS XML record Document object.
	 **
	 ** @param doc the Document to process.
	 **/
	public static void doIDs(Document doc) {	
		doIDs(doc, doc.getRoot(), 0);
	}

	/**
	 * Numbers elements in preorder from count, e.g. root 0, its first child 1, that child's child
	 * 2, the root's second child 3. Text nodes and RDF:Value subtrees get no id and use no number.
	 * Returns the next free number.
	 */
	private static int doIDs(Document doc, Element el, int count) {
		if (el == null)	
			return count;
		if ((el.getTagName() == null) || el.getTagName().toString().equals("RDF:Value"))
			return count;
	
		el.setAttribute(Name.create("id", "MANTIS"), String.valueOf(count));
		count++;

		int size = el.numElements();
		for (int i = 0; i < size; i++) {
			count = doIDs(doc, el.getChild(i), count);
		}
		return count;
	}

	/**
	 ** Get RDF value data from an XML Element object.
	 **
	 ** @param el the Element object to process.
	 ** @return the value for this RDF Element.
	 **/
	public static String getRDFValue(Element el) {
		// Only a lone child is inspected: either a text node, or an RDF:Value whose first child is
		// text. Anything else falls back to the RDF:Value attribute, and null if that is absent.
		if (el.numElements() == 1) {
			Element child = el.getChild(0);
			if (child.getType() == 1)
				return child.getText();
			if (child.getTagName().toString().equals("RDF:Value")) {
				if (child.getChild(0).getType() == 1)
					return child.getChild(0).getText();
				else
					return null;
			}
		}
        	String attr = (String) el.getAttribute("RDF:Value");
        	if (attr != null)
			return attr;
		return null;
	}

	/**
	 ** Get children DataDirs whose fldid is the one specified.  If the
	 ** fldid is not in the hashtable no search will be done.  If it is
	 ** found its entry is set to 0 to mark it as used.
	 **
	 ** @param dir the DataDir object to process.
	 ** @param f the fldid to compare against.
	 ** @param h the Hashtable to hold entries for fldid's.
	 ** @return all children DataDirs that match the fldid given.
	 **/
	public Vector getChildren(DataDir dir, int f, Hashtable h) {
		// A fldid absent from h returns null without searching. A present one is marked claimed
		// (0) before its children are gathered, even if it was claimed already.
		Integer i = new Integer(f);
		if (!h.containsKey(i))
		    return null;
		h.put(i, new Integer(0));
		return getChildren(dir, f);
	}

	/**
	 ** Get children DataDirs whose fldid is the one specified.
	 **
	 ** @param dir the DataDir object to process.
	 ** @param f the fldid to compare against.
	 ** @return all children DataDirs that match the fldid given.
	 **/
	public Vector getChildren(DataDir dir, int f) {
		// Returns null rather than an empty Vector when nothing matches, and every caller tests
		// for null.
		Vector v = null;
		for (DataDir subdir = dir.child(); subdir != null;
		     subdir = subdir.next())
		{
			if (subdir.fldid() == f) {
				if (v == null) v = new Vector();
				v.addElement(subdir);
			}
		}
		return v;
	}

	/**
	 * freqEncodeDir indexes this table by fldid, so an fldid past its last index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int[] fld_tbl = {
			0,
			1,
			190,
			191,
			192,
			5,
			193,
			29,
			8,
			9,
			10,
			112,
			60,
			221,
			222,
			35,
			119,
			139,
			159,
			68,
			22,
			223,
			64,
			189,
			154,
			128,
			224,
			147,
			53,
			225,
			125,
			226,
			133,
			122,
			93,
			45,
			194,
			80,
			227,
			36,
			13,
			32,
			51,
			19,
			170,
			58,
			228,
			111,
			61,
			34,
			16,
			130,
			67,
			229,
			230,
			120,
			231,
			232,
			233,
			234,
			47,
			195,
			235,
			236,
			237,
			238,
			136,
			239,
			240,
			48,
			82,
			196,
			90,
			188,
			78,
			241,
			242,
			243,
			244,
			245,
			157,
			246,
			21,
			247,
			248,
			249,
			56,
			250,
			105,
			251,
			12,
			181,
			25,
			252,
			253,
			254,
			72,
			255,
			256,
			257,
			11,
			258,
			259,
			260,
			261,
			262,
			263,
			264,
			265,
			266,
			23,
			66,
			267,
			268,
			269,
			270,
			271,
			272,
			273,
			274,
			275,
			276,
			277,
			278,
			279,
			280,
			281,
			282,
			283,
			284,
			76,
			285,
			286,
			287,
			288,
			289,
			290,
			291,
			292,
			293,
			294,
			295,
			296,
			297,
			298,
			299,
			300,
			301,
			302,
			303,
			304,
			305,
			306,
			307,
			308,
			309,
			310,
			311,
			312,
			313,
			314,
			315,
			316,
			317,
			318,
			319,
			320,
			321,
			322,
			323,
			324,
			325,
			326,
			327,
			328,
			329,
			330,
			331,
			332,
			333,
			334,
			335,
			336,
			337,
			338,
			339,
			340,
			341,
			342,
			343,
			344,
			345,
			346,
			347,
			348,
			349,
			350,
			351,
			352,
			353,
			354,
			355,
			356,
			357,
			358,
			359,
			360,
			361,
			362,
			363,
			94,
			197,
			127,
			364,
			198,
			365,
			366,
			367,
			368,
			369,
			370,
			371,
			69,
			372,
			373,
			374,
			375,
			376,
			377,
			378,
			379,
			380,
			381,
			382,
			383,
			384,
			385,
			386,
			387,
			388,
			41,
			199,
			115,
			167,
			389,
			3,
			62,
			123,
			390,
			391,
			26,
			392,
			393,
			394,
			158,
			88,
			395,
			187,
			396,
			397,
			4,
			103,
			75,
			108,
			398,
			54,
			399,
			400,
			401,
			402,
			403,
			404,
			405,
			406,
			407,
			408,
			409,
			410,
			411,
			412,
			413,
			414,
			415,
			416,
			417,
			418,
			419,
			420,
			421,
			422,
			423,
			424,
			425,
			426,
			427,
			428,
			429,
			430,
			431,
			432,
			6,
			74,
			153,
			200,
			201,
			73,
			97,
			433,
			186,
			434,
			55,
			435,
			436,
			437,
			438,
			180,
			439,
			440,
			441,
			442,
			202,
			117,
			443,
			444,
			445,
			446,
			447,
			448,
			449,
			450,
			203,
			204,
			451,
			452,
			453,
			454,
			455,
			456,
			457,
			458,
			205,
			459,
			460,
			461,
			462,
			463,
			464,
			465,
			466,
			467,
			49,
			164,
			468,
			469,
			470,
			471,
			472,
			473,
			474,
			185,
			475,
			476,
			38,
			477,
			478,
			479,
			480,
			481,
			482,
			483,
			484,
			485,
			486,
			487,
			488,
			489,
			490,
			491,
			492,
			493,
			494,
			495,
			496,
			497,
			498,
			499,
			500,
			501,
			502,
			503,
			504,
			505,
			506,
			507,
			508,
			509,
			510,
			511,
			512,
			513,
			149,
			514,
			515,
			516,
			517,
			518,
			519,
			520,
			521,
			522,
			79,
			172,
			523,
			524,
			525,
			526,
			527,
			528,
			529,
			530,
			531,
			532,
			533,
			534,
			535,
			536,
			537,
			538,
			539,
			540,
			541,
			542,
			543,
			544,
			545,
			546,
			547,
			548,
			549,
			550,
			30,
			551,
			552,
			553,
			554,
			555,
			556,
			557,
			558,
			559,
			560,
			561,
			562,
			563,
			564,
			565,
			566,
			567,
			568,
			569,
			570,
			571,
			572,
			573,
			574,
			575,
			576,
			577,
			578,
			579,
			580,
			581,
			582,
			583,
			584,
			585,
			586,
			587,
			588,
			589,
			590,
			591,
			592,
			593,
			594,
			595,
			596,
			597,
			598,
			599,
			20,
			600,
			601,
			602,
			603,
			604,
			605,
			606,
			607,
			608,
			7,
			101,
			28,
			110,
			15,
			37,
			143,
			95,
			87,
			609,
			59,
			57,
			175,
			141,
			610,
			85,
			179,
			206,
			96,
			611,
			46,
			148,
			207,
			184,
			208,
			135,
			612,
			209,
			613,
			614,
			134,
			615,
			616,
			40,
			160,
			146,
			121,
			210,
			142,
			617,
			169,
			140,
			618,
			178,
			211,
			156,
			106,
			166,
			619,
			620,
			91,
			621,
			622,
			623,
			624,
			129,
			183,
			625,
			626,
			627,
			628,
			174,
			212,
			629,
			630,
			213,
			631,
			214,
			632,
			633,
			116,
			634,
			635,
			636,
			637,
			638,
			639,
			640,
			641,
			642,
			92,
			177,
			215,
			161,
			216,
			217,
			643,
			644,
			645,
			646,
			647,
			648,
			649,
			650,
			651,
			652,
			653,
			654,
			655,
			656,
			27,
			657,
			658,
			659,
			660,
			661,
			662,
			663,
			664,
			665,
			31,
			138,
			666,
			667,
			668,
			669,
			670,
			671,
			672,
			673,
			674,
			675,
			676,
			677,
			678,
			679,
			680,
			681,
			682,
			683,
			70,
			684,
			685,
			686,
			687,
			688,
			689,
			690,
			691,
			692,
			693,
			694,
			695,
			696,
			697,
			698,
			699,
			700,
			701,
			702,
			2,
			18,
			150,
			83,
			703,
			151,
			173,
			218,
			704,
			705,
			706,
			707,
			708,
			709,
			710,
			711,
			712,
			713,
			714,
			715,
			716,
			717,
			718,
			719,
			720,
			721,
			722,
			723,
			724,
			725,
			726,
			727,
			728,
			729,
			730,
			731,
			732,
			733,
			734,
			735,
			736,
			737,
			738,
			739,
			740,
			741,
			742,
			743,
			744,
			132,
			14,
			745,
			746,
			747,
			748,
			81,
			749,
			750,
			751,
			752,
			17,
			104,
			753,
			754,
			755,
			109,
			756,
			757,
			758,
			759,
			760,
			761,
			762,
			763,
			764,
			765,
			766,
			767,
			768,
			769,
			77,
			770,
			771,
			772,
			773,
			774,
			775,
			776,
			777,
			778,
			24,
			779,
			780,
			781,
			782,
			783,
			784,
			785,
			786,
			787,
			788,
			789,
			98,
			145,
			790,
			219,
			791,
			792,
			793,
			794,
			118,
			795,
			168,
			796,
			797,
			165,
			798,
			176,
			799,
			800,
			152,
			801,
			144,
			114,
			802,
			126,
			131,
			155,
			803,
			804,
			63,
			805,
			806,
			807,
			808,
			65,
			809,
			137,
			810,
			811,
			812,
			813,
			814,
			815,
			816,
			817,
			818,
			819,
			820,
			821,
			124,
			822,
			823,
			824,
			825,
			826,
			827,
			828,
			829,
			830,
			50,
			162,
			831,
			832,
			833,
			834,
			835,
			836,
			837,
			838,
			839,
			840,
			841,
			842,
			843,
			844,
			845,
			846,
			847,
			848,
			42,
			849,
			850,
			851,
			852,
			853,
			854,
			855,
			856,
			857,
			84,
			858,
			859,
			860,
			861,
			862,
			863,
			864,
			865,
			866,
			71,
			220,
			867,
			868,
			869,
			870,
			871,
			872,
			873,
			874,
			875,
			876,
			877,
			878,
			879,
			880,
			881,
			882,
			883,
			884,
			39,
			44,
			89,
			107,
			885,
			886,
			887,
			888,
			889,
			890,
			102,
			891,
			892,
			893,
			894,
			895,
			43,
			896,
			897,
			898,
			113,
			899,
			900,
			901,
			902,
			903,
			904,
			905,
			906,
			907,
			908,
			86,
			909,
			910,
			911,
			912,
			913,
			914,
			915,
			916,
			33,
			171,
			917,
			918,
			919,
			920,
			921,
			922,
			923,
			924,
			100,
			925,
			926,
			927,
			928,
			929,
			930,
			931,
			932,
			933,
			163,
			934,
			935,
			936,
			937,
			938,
			52,
			939,
			940,
			941,
			942,
			943,
			944,
			945,
			946,
			947,
			948,
			949,
			950,
			951,
			952,
			953,
			954,
			955,
			956,
			957,
			958,
			959,
			960,
			961,
			962,
			963,
			964,
			965,
			966,
			967,
			968,
			969,
			970,
			971,
			972,
			973,
			974,
			975,
			976,
			977,
			978,
			979,
			980,
			981,
			982,
			182,
			983,
			984,
			985,
			986,
			987,
			988,
			989,
			990,
			99,
			991,
			992,
			993,
			994,
			995,
			996,
			997,
			998,
			999
		};

        /**
         * freqDecodeDir indexes this table by fldid, with the same bound.
         */
        public static final int[] fld_id = {
			0,
			1,
			650,
			245,
			260,
			5,
			300,
			500,
			8,
			9,
			10,
			100,
			90,
			40,
			700,
			504,
			50,
			710,
			651,
			43,
			490,
			82,
			20,
			110,
			740,
			92,
			250,
			600,
			502,
			7,
			440,
			610,
			41,
			910,
			49,
			15,
			39,
			505,
			362,
			870,
			533,
			240,
			830,
			886,
			871,
			35,
			520,
			60,
			69,
			350,
			810,
			42,
			936,
			28,
			265,
			310,
			86,
			511,
			45,
			510,
			12,
			48,
			246,
			780,
			22,
			785,
			111,
			52,
			19,
			222,
			630,
			850,
			96,
			305,
			301,
			262,
			130,
			730,
			74,
			410,
			37,
			705,
			70,
			653,
			840,
			515,
			901,
			508,
			255,
			872,
			72,
			550,
			580,
			34,
			210,
			507,
			518,
			306,
			752,
			990,
			920,
			501,
			880,
			261,
			711,
			88,
			546,
			873,
			263,
			715,
			503,
			47,
			11,
			890,
			773,
			242,
			570,
			321,
			760,
			16,
			55,
			536,
			33,
			247,
			800,
			30,
			775,
			212,
			25,
			555,
			51,
			776,
			699,
			32,
			530,
			525,
			66,
			787,
			611,
			17,
			541,
			513,
			538,
			506,
			772,
			753,
			535,
			27,
			521,
			400,
			652,
			655,
			770,
			302,
			24,
			777,
			545,
			80,
			254,
			18,
			534,
			583,
			811,
			930,
			351,
			765,
			547,
			243,
			762,
			540,
			44,
			911,
			411,
			656,
			561,
			512,
			767,
			581,
			543,
			516,
			315,
			91,
			981,
			556,
			523,
			359,
			308,
			257,
			73,
			23,
			2,
			3,
			4,
			6,
			36,
			61,
			71,
			211,
			214,
			241,
			303,
			304,
			320,
			330,
			331,
			340,
			517,
			522,
			524,
			527,
			537,
			544,
			562,
			565,
			567,
			582,
			584,
			585,
			657,
			755,
			851,
			13,
			14,
			21,
			26,
			29,
			31,
			38,
			46,
			53,
			54,
			56,
			57,
			58,
			59,
			62,
			63,
			64,
			65,
			67,
			68,
			75,
			76,
			77,
			78,
			79,
			81,
			83,
			84,
			85,
			87,
			89,
			93,
			94,
			95,
			97,
			98,
			99,
			101,
			102,
			103,
			104,
			105,
			106,
			107,
			108,
			109,
			112,
			113,
			114,
			115,
			116,
			117,
			118,
			119,
			120,
			121,
			122,
			123,
			124,
			125,
			126,
			127,
			128,
			129,
			131,
			132,
			133,
			134,
			135,
			136,
			137,
			138,
			139,
			140,
			141,
			142,
			143,
			144,
			145,
			146,
			147,
			148,
			149,
			150,
			151,
			152,
			153,
			154,
			155,
			156,
			157,
			158,
			159,
			160,
			161,
			162,
			163,
			164,
			165,
			166,
			167,
			168,
			169,
			170,
			171,
			172,
			173,
			174,
			175,
			176,
			177,
			178,
			179,
			180,
			181,
			182,
			183,
			184,
			185,
			186,
			187,
			188,
			189,
			190,
			191,
			192,
			193,
			194,
			195,
			196,
			197,
			198,
			199,
			200,
			201,
			202,
			203,
			204,
			205,
			206,
			207,
			208,
			209,
			213,
			215,
			216,
			217,
			218,
			219,
			220,
			221,
			223,
			224,
			225,
			226,
			227,
			228,
			229,
			230,
			231,
			232,
			233,
			234,
			235,
			236,
			237,
			238,
			239,
			244,
			248,
			249,
			251,
			252,
			253,
			256,
			258,
			259,
			264,
			266,
			267,
			268,
			269,
			270,
			271,
			272,
			273,
			274,
			275,
			276,
			277,
			278,
			279,
			280,
			281,
			282,
			283,
			284,
			285,
			286,
			287,
			288,
			289,
			290,
			291,
			292,
			293,
			294,
			295,
			296,
			297,
			298,
			299,
			307,
			309,
			311,
			312,
			313,
			314,
			316,
			317,
			318,
			319,
			322,
			323,
			324,
			325,
			326,
			327,
			328,
			329,
			332,
			333,
			334,
			335,
			336,
			337,
			338,
			339,
			341,
			342,
			343,
			344,
			345,
			346,
			347,
			348,
			349,
			352,
			353,
			354,
			355,
			356,
			357,
			358,
			360,
			361,
			363,
			364,
			365,
			366,
			367,
			368,
			369,
			370,
			371,
			372,
			373,
			374,
			375,
			376,
			377,
			378,
			379,
			380,
			381,
			382,
			383,
			384,
			385,
			386,
			387,
			388,
			389,
			390,
			391,
			392,
			393,
			394,
			395,
			396,
			397,
			398,
			399,
			401,
			402,
			403,
			404,
			405,
			406,
			407,
			408,
			409,
			412,
			413,
			414,
			415,
			416,
			417,
			418,
			419,
			420,
			421,
			422,
			423,
			424,
			425,
			426,
			427,
			428,
			429,
			430,
			431,
			432,
			433,
			434,
			435,
			436,
			437,
			438,
			439,
			441,
			442,
			443,
			444,
			445,
			446,
			447,
			448,
			449,
			450,
			451,
			452,
			453,
			454,
			455,
			456,
			457,
			458,
			459,
			460,
			461,
			462,
			463,
			464,
			465,
			466,
			467,
			468,
			469,
			470,
			471,
			472,
			473,
			474,
			475,
			476,
			477,
			478,
			479,
			480,
			481,
			482,
			483,
			484,
			485,
			486,
			487,
			488,
			489,
			491,
			492,
			493,
			494,
			495,
			496,
			497,
			498,
			499,
			509,
			514,
			519,
			526,
			528,
			529,
			531,
			532,
			539,
			542,
			548,
			549,
			551,
			552,
			553,
			554,
			557,
			558,
			559,
			560,
			563,
			564,
			566,
			568,
			569,
			571,
			572,
			573,
			574,
			575,
			576,
			577,
			578,
			579,
			586,
			587,
			588,
			589,
			590,
			591,
			592,
			593,
			594,
			595,
			596,
			597,
			598,
			599,
			601,
			602,
			603,
			604,
			605,
			606,
			607,
			608,
			609,
			612,
			613,
			614,
			615,
			616,
			617,
			618,
			619,
			620,
			621,
			622,
			623,
			624,
			625,
			626,
			627,
			628,
			629,
			631,
			632,
			633,
			634,
			635,
			636,
			637,
			638,
			639,
			640,
			641,
			642,
			643,
			644,
			645,
			646,
			647,
			648,
			649,
			654,
			658,
			659,
			660,
			661,
			662,
			663,
			664,
			665,
			666,
			667,
			668,
			669,
			670,
			671,
			672,
			673,
			674,
			675,
			676,
			677,
			678,
			679,
			680,
			681,
			682,
			683,
			684,
			685,
			686,
			687,
			688,
			689,
			690,
			691,
			692,
			693,
			694,
			695,
			696,
			697,
			698,
			701,
			702,
			703,
			704,
			706,
			707,
			708,
			709,
			712,
			713,
			714,
			716,
			717,
			718,
			719,
			720,
			721,
			722,
			723,
			724,
			725,
			726,
			727,
			728,
			729,
			731,
			732,
			733,
			734,
			735,
			736,
			737,
			738,
			739,
			741,
			742,
			743,
			744,
			745,
			746,
			747,
			748,
			749,
			750,
			751,
			754,
			756,
			757,
			758,
			759,
			761,
			763,
			764,
			766,
			768,
			769,
			771,
			774,
			778,
			779,
			781,
			782,
			783,
			784,
			786,
			788,
			789,
			790,
			791,
			792,
			793,
			794,
			795,
			796,
			797,
			798,
			799,
			801,
			802,
			803,
			804,
			805,
			806,
			807,
			808,
			809,
			812,
			813,
			814,
			815,
			816,
			817,
			818,
			819,
			820,
			821,
			822,
			823,
			824,
			825,
			826,
			827,
			828,
			829,
			831,
			832,
			833,
			834,
			835,
			836,
			837,
			838,
			839,
			841,
			842,
			843,
			844,
			845,
			846,
			847,
			848,
			849,
			852,
			853,
			854,
			855,
			856,
			857,
			858,
			859,
			860,
			861,
			862,
			863,
			864,
			865,
			866,
			867,
			868,
			869,
			874,
			875,
			876,
			877,
			878,
			879,
			881,
			882,
			883,
			884,
			885,
			887,
			888,
			889,
			891,
			892,
			893,
			894,
			895,
			896,
			897,
			898,
			899,
			900,
			902,
			903,
			904,
			905,
			906,
			907,
			908,
			909,
			912,
			913,
			914,
			915,
			916,
			917,
			918,
			919,
			921,
			922,
			923,
			924,
			925,
			926,
			927,
			928,
			929,
			931,
			932,
			933,
			934,
			935,
			937,
			938,
			939,
			940,
			941,
			942,
			943,
			944,
			945,
			946,
			947,
			948,
			949,
			950,
			951,
			952,
			953,
			954,
			956,
			957,
			958,
			959,
			960,
			961,
			962,
			963,
			964,
			965,
			966,
			967,
			968,
			969,
			970,
			971,
			972,
			973,
			974,
			975,
			976,
			977,
			978,
			979,
			980,
			982,
			983,
			984,
			985,
			986,
			987,
			988,
			989,
			991,
			992,
			993,
			994,
			995,
			996,
			997,
			998,
			999
		};

	/**
	 * Only direct children are renumbered; grandchildren keep their fldids. Decode at the same
	 * level.
	 */
	public static void freqEncodeDir(DataDir dir) {
		for (DataDir subdir = dir.child(); subdir != null;
		     subdir = subdir.next())
		{
			subdir.setFldid(fld_tbl[ subdir.fldid()]);
		}
	}

	public static void freqDecodeDir(DataDir dir) {
		for (DataDir subdir = dir.child(); subdir != null;
		     subdir = subdir.next())
		{
			subdir.setFldid(fld_id[ subdir.fldid()]);
		}
	}

	/**
	 * Returns null for a null or childless dir, which merge treats as "copy the template".
	 * Duplicate fldids collapse to one key, starting at 1 for unclaimed.
	 */
	public Hashtable makeChildrenHash(DataDir dir) {
		if (dir == null)
			return null;
		DataDir subdir = dir.child();
		if (subdir == null)
			return null;
		Hashtable h = new Hashtable(10);
		while (subdir != null) {
			h.put(new Integer(subdir.fldid()), new Integer(1));
			subdir = subdir.next();
		}
		return h;
	}

	/**
	 * Unlike makeChildrenHash, this keeps duplicates and order.
	 */
	public Vector makeChildrenVector(DataDir dir) {
		if (dir == null)
			return null;
		DataDir subdir = dir.child();
		if (subdir == null)
			return null;
		Vector v = new Vector(10);
		while (subdir != null) {
			v.addElement(new Integer(subdir.fldid()));
			subdir = subdir.next();
		}
		return v;
	}

	public Vector getPrimitiveChildren(DataDir dir) {
		Vector v = null;
		for (DataDir subdir = dir.child(); subdir != null;
		     subdir = subdir.next())
		{
			if (subdir.form() == 0) {
				if (v == null) v = new Vector();
				v.addElement(subdir);
			}
		}
		return v;
	}

	/**
	 * Attribute blocks are not counted. makeSGML uses the count to choose between one-line and
	 * indented output.
	 */
	public int countRealChildren(DataDir dir) {
		int count = 0;
		for (DataDir subdir = dir.child(); subdir != null;
		     subdir = subdir.next())
		{
			if (subdir.fldid() != attributenum)
				count ++;
		}
		return count;
	}

	/**
	 * Follows Attribute, then MANTIS:id, then PCDATA, and returns the first match, or null if
	 * there is none.
	 */
	public String getID(DataDir dir) {
		for (DataDir a = dir.child(); a != null; a = a.next()) {
			if (a.fldid() == attributenum) {
				for (DataDir b = a.child(); b != null;
				     b = b.next())
				{
					if (b.fldid() == mantisidnum) {
						for (DataDir c = b.child();
						     c != null; c = c.next())
			    			{
							if (c.fldid() == pcdatanum)
								return getUTFString(c);
			    			}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Looks for an RDF:Type attribute whose text equals "Generated", ignoring case. isPrimitive
	 * does the same for "Primitive".
	 */
	public boolean isGenerated(DataDir dir) {
		for (DataDir a = dir.child(); a != null; a = a.next()) {
			if (a.fldid() == attributenum) {
				for (DataDir b = a.child(); b != null;
				     b = b.next())
				{
					if (b.fldid() == rdftypenum) {
						for (DataDir c = b.child();
						     c != null; c = c.next())
			    			{
							if ((c.fldid() == pcdatanum)
							&& getUTFString(c)
					    		.equalsIgnoreCase(
						    	"Generated"))
							{
								return true;
				    			}
			    			}
					}
				}
			}
		}
		return false;
	}

	public boolean isPrimitive(DataDir dir) {
		for (DataDir a = dir.child(); a != null; a = a.next()) {
			if (a.fldid() == attributenum) {
				for (DataDir b = a.child(); b != null;
				     b = b.next())
				{
					if (b.fldid() == rdftypenum) {
						for (DataDir c = b.child();
						     c != null; c = c.next())
			    			{
							if ((c.fldid() == pcdatanum)
							&& getUTFString(c)
					    		.equalsIgnoreCase(
						    	"Primitive"))
							{
								return true;
				    			}
			    			}
					}
				}
			}
		}
		return false;
	}

	/**
	 ** Create XML Document object from a given XML string.
	 **
	 ** @param data the string to process.
	 ** @return the generated Document object.
	 **/
	public Document toDoc(String data) {
		return loadXMLFromString(data);
	}

	/**
	 ** Convert RDF namespace in Document into long-form.
	 **
	 ** <code>
	 ** &lt;element RDF:Value = "text" /&gt;
	 **
	 ** becomes
	 **
	 ** &lt;element&gt;
	 **     &lt;RDF:Value&gt;text&lt;/RDF:Value&gt;
	 ** &lt;/element&gt;
	 ** </code>
	 **
	 ** Note: this changes the elements to pure long form.
	 **
	 ** @param doc the Document object to process.
	 ** @return the generated Document object.
	 **/
	public Document toLongDoc(Document doc) {
		makeLongDoc(doc, doc.getRoot());
		return doc;
	}

	/**
	 ** Convert RDF namespace in Document into wide form.
	 **
	 ** <code>
	 ** &lt;element&gt;
	 **     &lt;RDF:Value&gt;text&lt;/RDF:Value&gt;
	 ** &lt;/element&gt;
	 **
	 ** becomes
	 **
	 ** &lt;element RDF:Value = "text" /&gt;
	 ** </code>
	 **
	 ** @param doc the Document object to process.
	 ** @return the generated Document object.
	 **/
	public Document toWideDoc(Document doc) {
		makeWideDoc(doc.getRoot(), doc.getRoot(), null, null);
		return doc;
	}

	/**
	 ** Convert string to encoded string for transport.  Encodes binary
	 ** version of DataDir with string inside and BASE64 encodes the
	 ** results.
	 **
	 ** @param str the string to encode.
	 ** @return the encoded string.
	 **/
	public static String toTransportString(String str) {
		// The string becomes child 1 of a fresh root, which is BER-encoded and then
		// BASE64-encoded. fromTransportString returns the first child of the decoded root.
		DataDir dir = new DataDir(0, (byte)1);
		dir.addUTF(1, 1, str);
		BerString berRec = new BerString(dir);
		BASE64Encoder encoder = new BASE64Encoder();
		return encoder.encodeBuffer(berRec.record());
	}

	/**
	 ** Convert string from transport encoding.  Decodes BASE64 encoded
	 ** binary version of DataDir object that contains a string.
	 **
	 ** @param str the string to decode.
	 ** @return the decoded string.
	 **/
	public static String fromTransportString(String str) {
	    try {
		byte[] record = new byte[0];
		BASE64Decoder decoder = new BASE64Decoder();
		// A decode failure is printed, and an empty byte array is parsed instead. Any exception
		// from parsing yields null.
		try {
			record = decoder.decodeBuffer(str);
		} catch (Exception e) {
	 		e.printStackTrace();
		}
		BerString berRec = new BerString(record);
		DataDir dir = new DataDir(berRec);
		if (dir.child() == null) return null;
		DataDir sub = dir.child();
		// Chooses between getUTFString and getString on the same flag as getUTFString(DataDir)
		// below.
		if (JaSSI.UTF8EncodeInput())
		    return sub.getUTFString();
		else
		    return sub.getString();
	    } catch (Exception e) {
			e.printStackTrace();
			return null;	
	    }
	}

	/**
	 ** Convert DataDir to (encoded) string for transport.
	 **
	 ** @param dir the DataDir to process.
	 ** @return the generated string.
	 **/
	public String toTransportDir(DataDir dir) {
		BerString berRec = new BerString(dir);
		BASE64Encoder encoder = new BASE64Encoder();
		return encoder.encodeBuffer(berRec.record());
	}

	/**
	 ** Convert string to DataDir from transport.
	 **
	 ** @param str the string to process.
	 ** @return the generated DataDir.
	 **/
	public DataDir fromTransportDir(String str) {
	    try {
		byte[] record = new byte[0];
		BASE64Decoder decoder = new BASE64Decoder();
		try {
			record = decoder.decodeBuffer(str);
		} catch (Exception e) {
	 		e.printStackTrace();
		}
		BerString berRec = new BerString(record);
		return new DataDir(berRec);
	    } catch (Exception e) {
			e.printStackTrace();	
			return null;
	    }
	}

	/**
	 ** Convert XML Document to string for transport.
	 **
	 ** @param xmldoc the Document to process.
	 ** @return the generated string.
	 **/
	public String toTransport(Document xmldoc) {
		DataDir dir = new DataDir(0, (byte)1);
		makeUTFDir(dir, xmldoc.getRoot());
		tf.printTagNums();
		BerString berRec = new BerString(dir);
		BASE64Encoder encoder = new BASE64Encoder();
		return encoder.encodeBuffer(berRec.record());
	}

	/**
	 ** Convert string to XML Document from transport.
	 **
	 ** @param str the string to process.
	 ** @return the generated Document.
	 **/
	public Document fromTransport(String str) {
		return fromTransport(str, tf);
	}

	/**
	 ** Convert string to an XML Document using specified TagFile.
	 ** Unlike other methods, this one will *not* use the current TagFile.
	 **
	 ** @param str the string to process.
	 ** @param tf the TagFile to use.
	 ** @return the generated Document.
	 **/
	public Document fromTransport(String str, TagFile tf) {
	    // The tf parameter hides the field, so tag names come only from the given TagFile.
	    try {
		byte[] record = new byte[0];
		BASE64Decoder decoder = new BASE64Decoder();
		try {
			record = decoder.decodeBuffer(str);
		} catch (Exception e) {
	 		e.printStackTrace();
		}
		BerString berRec = new BerString(record);
		DataDir dir = new DataDir(berRec);
		return toUTFDoc(dir, tf);
	    } catch (Exception e) {
			e.printStackTrace();	
			return null;
	    }
	}

	/**
	 ** Convert XML string to DataDir object.
	 **
	 ** @param data the XML string.
	 ** @return the generated DataDir object.
	 **/
	public DataDir toDir(String data) {
		if (data == null)
		    return null;
		// Parsing sets recordSeparator to the document's root tag, so makeDir maps that root onto
		// dir itself.
		Document xmldoc = toDoc(data);
		if (xmldoc.getRoot() == null)
		    return null;
		DataDir dir = new DataDir(0, (byte)1);
		makeDir(dir, xmldoc.getRoot());
		tf.printTagNums();
		return dir;
	}

	/**
	 ** Convert XML Element to DataDir object.
	 **
	 ** @param root the Element object to convert.
	 ** @return the generated DataDir object.
	 **/
	public DataDir toDir(Element root) {
		if (root == null)
		    return null;
		DataDir dir = new DataDir(0, (byte)1);
		makeDir(dir, root);
		tf.printTagNums();
		return dir;
	}

	/**
	 ** Convert XML Document to DataDir object.
	 **
	 ** @param xmldoc the Document obj to convert.
	 ** @return the generated DataDir object.
	 **/
	public DataDir toDir(Document xmldoc) {
		if (xmldoc == null)
		    return null;
		DataDir dir = new DataDir(0, (byte)1);
		makeDir(dir, xmldoc.getRoot());
		tf.printTagNums();
		return dir;
	}

	/**
	 ** Convert XML string data into non-XML SGML format.
	 **
	 ** @param data the XML string to convert.
	 ** @return the generated SGML string.
	 **/
	public String toSGML(String data) {
		Document xmldoc = loadXMLFromString(data);
		StringBuffer sb = new StringBuffer();
		makeSGML(sb, xmldoc.getRoot(), "");
		return sb.toString();
	}

	/**
	 ** Convert XML Document into non-XML SGML format.
	 **
	 ** @param xmldoc the XML Document to convert.
	 ** @return the generated SGML string.
	 **/
	public static String toSGML(Document xmldoc) {
		StringBuffer sb = new StringBuffer();
		makeSGML(sb, xmldoc.getRoot(), "");
		return sb.toString();
	}

	/**
	 ** Convert XML Element into non-XML SGML format.
	 **
	 ** @param el the XML Element to convert.
	 ** @return the generated SGML string.
	 **/
	public static String toSGML(Element el) {
		StringBuffer sb = new StringBuffer();
		makeSGML(sb, el, "");
		return sb.toString();
	}

	/**
	 ** Convert XML Document into non-XML SGML format.  Do this in such a
	 ** way that everything is written out on one line.
	 **
	 ** @param xmldoc the XML Document to convert.
	 ** @return the generated SGML string.
	 **/
	public static String toWideSGML(Document xmldoc) {
		StringBuffer sb = new StringBuffer();
		makeWideSGML(sb, xmldoc.getRoot());
		return sb.toString();
	}

	/**
	 ** Dump a Document to STDOUT for debugging.
	 **
	 ** @param xmldoc the XML Document to process.
	 **/
	public void dumpDoc(Document xmldoc) {
		dumpDoc(xmldoc.getRoot(), "");
	}

	/**
	 ** Convert DataDir into non-XML SGML format.
	 **
	 ** @param dir the DataDir to convert.
	 ** @return the generated SGML string.
	 **/
	public String toSGML(DataDir dir) {
		return toSGML(dir,marc);
	}

	/**
	 ** Convert DataDir into non-XML SGML format, optionally doing 
	 ** MARC translation.
	 **
	 ** @param dir the DataDir to convert.
	 ** @param marc whether or not to do MARC translation.
	 ** @return the generated SGML string.
	 **/
	public String
	toSGML(DataDir dir, boolean marc) {
	    StringBuffer sb = new StringBuffer();
	    String myRecordSeparator = null;
	    // The wrapper tag depends only on the root fldid: 15 gives delrec, 9 gives reprec,
	    // anything else rec. recordSeparator is not used here.
	    if (dir.fldid() == 15)
		myRecordSeparator = "delrec";
	    else if (dir.fldid() == 9)
		myRecordSeparator = "reprec";
	    else
		myRecordSeparator = "rec";
	    sb.append("<" + myRecordSeparator + ">\n");
	    makeSGML(sb, "   ", false, true, dir, marc);
	    sb.append("</" + myRecordSeparator + ">\n");
	    return sb.toString();
	}

	/**
	 ** Convert DataDir object into XML Document.
	 **
	 ** @param dir the DataDir object to convert.
	 ** @return the generated Document object.
	 **/
	public Document toDoc(DataDir dir) {
		Document xmldoc = new Document();
		// The root is named recordSeparator, so a later toDir on this object maps it back onto the
		// record DataDir.
		Element root = xmldoc.createElement(0, recordSeparator);
		xmldoc.setEncoding("ASCII");
		xmldoc.setOutputStyle(XMLOutputStream.PRETTY);
		xmldoc.addChild(root, -1, 0);
		makeDoc(false, null, dir, xmldoc, root);
		return xmldoc;
	}

	/**
	 ** Convert DataDir object into XML Element.
	 **
	 ** @param dir the DataDir object to convert.
	 ** @return the generated Element object.
	 **/
	public Element toElement(DataDir dir) {
		Document xmldoc = new Document();
	    	// The element is named after dir's own tag and is not attached to the Document.
	    	Element root = xmldoc.createElement(0, tf.getTagName(String.valueOf(dir.fldid())));
		makeDoc(false, null, dir, xmldoc, root);
		return root;
	}

	/**
	 ** Convert DataDir object into XML Document, using 
	 ** the current TagFile for conversions.
	 **
	 ** @param dir the DataDir object to convert.
	 ** @return the generated Document object.
	 **/
	public Document toUTFDoc(DataDir dir) {
		return toUTFDoc(dir, tf);
	}

	/**
	 ** Convert DataDir object into XML Document, using the specified
	 ** TagFile for tag number/name conversions.  Unlike other methods
	 ** here, this will *not* use the current TagFile.
	 **
	 ** @param dir the DataDir object to convert.
	 ** @param tf the TagFile to use.
	 ** @return the generated Document object.
	 **/
	public Document toUTFDoc(DataDir dir, TagFile tf) {
		Document xmldoc = new Document();
		Element root = xmldoc.createElement(0, recordSeparator);
		xmldoc.setEncoding("ASCII");
		xmldoc.setOutputStyle(XMLOutputStream.PRETTY);
		xmldoc.addChild(root, -1, 0);
		makeUTFDoc(false, null, dir, xmldoc, root, tf);
		return xmldoc;
	}

	/**
	 ** Convert XML Document to string.
	 **
	 ** @param xmldoc the XML Document to convert.
	 ** @return the generated string.
	 **/
	public String toString(Document xmldoc) {
		String data = "";
		try {
			ByteArrayOutputStream baos =
			    new ByteArrayOutputStream();
			xmldoc.save(xmldoc.createOutputStream(baos));
			// ByteArrayOutputStream.toString decodes with the platform default charset.
			data = baos.toString();
		} catch (IOException e) {
			System.out.println("Exception: " + e);
		}
		return data;
	}

	/**
	 ** Convert XML Document to HTML-escaped string.
	 **
	 ** @param xmldoc the XML Document to convert.
	 ** @return the generated string.
	 **/
	public String toHTMLString(Document xmldoc) {
		String data = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			xmldoc.save(xmldoc.createOutputStream(baos));
			data = baos.toString();
		} catch (IOException e) {
			System.out.println("Exception: " + e);
		}
		return MBUtil.HTMLEncode(data);
	}

	/**
	 ** Load the contents of a file into a string.
	 **
	 ** @param filename the name of the file to read.
	 ** @return the loaded string.
	 **/
	public static String loadFile(String filename) {
		// Every line gets "\n", so CRLF input comes back as LF and a final newline is always
		// present. A missing file gives "".
		StringBuffer sb = new StringBuffer();
		BufferedReader in = null;
		try {
			in =
			    new BufferedReader(new FileReader(filename));
			String line;
			while ((line = in.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}
		} catch (FileNotFoundException fnex) {
			System.out.println("file not found: " + filename);
		} catch (IOException ioex) {
			System.out.println("Exception: " + ioex);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException cex) {
				}
			}
		}
		return sb.toString();
	}

	/**
	 ** Get all of the leaf nodes for an XML Element.
	 **
	 ** @param el the Element to process.
	 ** @return the generated leaf node list.
	 **/
	public Vector getLeafNodes(Element el) {
		Vector v = new Vector(10);
		getLeafNodes(v, el, "");
		return v;
	}

	private void getLeafNodes(Vector v, Element el, String path) {
		Name n = el.getTagName();
		if (n != null) {
		    String tag = n.toString();
		    path = path + "/" + tag;
		    if (el.numElements() > 0) {
			Enumeration e = el.getElements();
			while (e.hasMoreElements()) {
				getLeafNodes(v, (Element)e.nextElement(), path);
			}
		    }
		    return;
		}
		else {
	 	    String data = el.getText();
	 	    // Whitespace-only text is skipped. Each kept text is paired with its slash path, e.g.
	 	    // "/rec/title".
	 	    if (data.trim().length() > 0) {
			v.addElement(new StringPair(path, data));
		    }
		    return;
		}
	}

	private Document loadXMLFromString(String data) {
		Document xmldoc = new Document();
		try {
			// StringBufferInputStream passes only the low eight bits of each char to the parser, so
			// characters beyond Latin-1 go in as character references, e.g. "&#8217;".
			BufferedInputStream in = new BufferedInputStream(
				new StringBufferInputStream(Pattern.compile("[^\\x00-\\xFF]").matcher(data)
					.replaceAll(m -> "&#" + m.group().codePointAt(0) + ";")));
			xmldoc.load(in);
			// On a successful parse, recordSeparator follows the root tag, and later makeDir calls
			// depend on it.
			recordSeparator = xmldoc.getRoot().getTagName().toString();
		} catch (ParseException e) {
			System.out.println("Parse Exception occurred when " +
					   "reading file " + data + "!");
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		return xmldoc;
	}

	/**
	 * Turns each attribute into a child element holding its value, then wraps each text child in
	 * RDF:Value. E.g. a="x" becomes <a><RDF:Value>x</RDF:Value></a>. RDF:Value children are not
	 * descended.
	 */
	private void makeLongDoc(Document doc, Element el) {
		el.getTagName();
		Vector v = new Vector();
		Attribute att;
		Enumeration enumer;
		// Attributes are collected first, because they are removed while being converted.
		int size = el.numAttributes();
		if (size > 0) {
		    enumer = el.getAttributes();
		    while (enumer.hasMoreElements()) {
			att = (Attribute)enumer.nextElement();
			v.addElement(att);
		    }
		    size = v.size();
		    for (int i = 0; i < size; i++) {
			att = (Attribute)v.elementAt(i);
			Name att_name = att.getName();
			Element child = doc.createElement(el, 0, att_name, null);
			doc.createElement(child, 1, null, (String)att.getValue());
			el.removeAttribute(att_name);
		    }
		}
		// The children are snapshotted, because wrapping adds and moves children. The count is
		// re-read, so elements made from attributes above are processed too.
		size = el.numElements();
		if (size > 0) {
			v.removeAllElements();
			for (int i = 0; i < size; i++) {
		    		Element child = el.getChild(i);
				v.addElement(child);
			}
			for (int i = 0; i < size; i++) {
			    Element child = (Element)v.elementAt(i);
			    Name child_tag_name = child.getTagName();	
			    if (child_tag_name == null) {
			    	Element tmp = doc.createElement(el, 0, 
						Name.create("Value", "RDF"), null);
				child.getParent().removeChild(child);
			    	tmp.addChild(child, null);
			    }
			    else if (!child_tag_name.toString().equals("RDF:Value")) {
				makeLongDoc(doc, child);
			    }
			}
		}
	}

	/**
	 * Works bottom-up. An RDF:Value with one text child is unwrapped into its parent when the
	 * grandparent is null or the document root. Deeper down, the parent becomes an attribute on
	 * the grandparent, e.g. book/title/RDF:Value "x" becomes book title="x", and the parent
	 * element is removed with all its children.
	 */
	private void makeWideDoc(Element root, Element el,
				 Element parent, Element grand_parent)
	{
		Name n = el.getTagName();
		int size = el.numElements();
		if (size > 0) {
			Vector v = new Vector();
			for (int i = 0; i < size; i++) {
		    		Element child = el.getChild(i);
				v.addElement(child);
			}
			for (int i = 0; i < size; i++) {
			    Element child = (Element)v.elementAt(i);
			    Name child_tag_name = child.getTagName();	
		    	    if (child_tag_name != null)
				makeWideDoc(root, child, el, parent);
			}
		}
		size = el.numElements();
		if (size == 1) {
			Element child = el.getChild(0);
			if ((child.getType() == 1) &&
			    n.toString().equals("RDF:Value") && (parent != null))
			{
				if ((grand_parent == null) || (grand_parent == root)) {
					parent.removeChild(el);
				    	parent.addChild(child, null);
				}
				else {
					n = parent.getTagName();
					grand_parent.setAttribute(n, child.getText());
					el.removeChild(child);
					parent.removeChild(el);
					grand_parent.removeChild(parent);
				}
			}
		}
	}

	/**
	 * Maps the element matching recordSeparator onto dir itself. Attributes become one Attribute
	 * block with one child per attribute, holding the value as PCDATA.
	 */
	private void makeDir(DataDir dir, Element el) {
		// 12 == WHITESPACE
		if (el.getType() == 12)
		    return;
		Name n = el.getTagName();
		if (n != null) {
	    		String tag = n.toString();
			DataDir subdir;
	    		if (tag.equalsIgnoreCase(recordSeparator))
		    		subdir = dir;
	    		else
		    		subdir = dir.add(tf.getTagNum(tag), 2);
	    		if (el.numAttributes() > 0) {
				DataDir attdir = subdir.add(attributenum, 2);
				Enumeration e = el.getAttributes();
				while (e.hasMoreElements()) {
		    			Attribute att = (Attribute)e.nextElement();
		    			DataDir attsubdir = 
				    		attdir.add(tf.getTagNum(att.getName().toString()), 2);
		    			attsubdir.add(pcdatanum, 1,
						att.getValue().toString());
				}
	    		}
	    		if (el.numElements() > 0) {
				Enumeration e = el.getElements();
				while (e.hasMoreElements()) {
		    			makeDir(subdir, (Element)e.nextElement());

		    			// MARC: copy a primitive 1001 child up into the parent
 		    			if (marc) {
		    				// With marc set, an element whose first child is a primitive 1001 is
		    				// replaced in dir by a primitive field of the same tag carrying that
		    				// text. Below, the constructed copy is then deleted.
		    				DataDir child = subdir.child();
		    				if (!e.hasMoreElements() && (child != null) &&
			    		    		(child.form() == 0) &&
						    	(child.fldid() == 1001) &&
			    		    		!tag.equalsIgnoreCase(recordSeparator))
		    				{
							dir.add(tf.getTagNum(tag), 2,
				    		    		getUTFString(child));
			    		    	}
		    			}
				}

		    		if (marc) {
					DataDir child = subdir.child();
					if ((child != null) && (child.form() == 0) &&
			    				(child.fldid() == 1001))
					{
						child.delete();
						subdir.delete();
					}
				}
		    	}
		}
		else {
	    		String data = el.getText();
	    		if (data.length() > 0) {
				// A space is inserted before each CRLF in text.
				data = addSpaceToNewline(data);
				dir.add(pcdatanum, 2, data);
			}
		}
	}
	/**
	 * Same shape as makeDir, but text goes through addUTF and there is no whitespace skip, CRLF
	 * padding or MARC step.
	 */
	private void makeUTFDir(DataDir dir, Element el) {
		Name n = el.getTagName();
		if (n != null) {
	    		String tag = n.toString();
			DataDir subdir;
	    		if (tag.equalsIgnoreCase(recordSeparator))
		    		subdir = dir;
	    		else
		    		subdir = dir.add(tf.getTagNum(tag), 2);
	    		if (el.numAttributes() > 0) {
				DataDir attdir = subdir.add(attributenum, 2);
				Enumeration e = el.getAttributes();
				while (e.hasMoreElements()) {
		    			Attribute att = (Attribute)e.nextElement();
		    			DataDir attsubdir = 
				    		attdir.add(tf.getTagNum(att.getName().toString()), 1);
		    			attsubdir.addUTF(pcdatanum, 2,
						att.getValue().toString());
				}
	    		}
	    		if (el.numElements() > 0) {
				Enumeration e = el.getElements();
				while (e.hasMoreElements()) {
		    			makeUTFDir(subdir, (Element)e.nextElement());
				}
		    	}
		}
		else {
	    		String data = el.getText();
	    		if (data.length() > 0)
				dir.addUTF(pcdatanum, 2, data);
		}
	}
	private void dumpDoc(Element el, String prefix) {
	   	int type = el.getType();
		if (type == 1)
			System.out.println(prefix + "Type = PCDATA");
		else if (type == 0)
			System.out.println(prefix + "Type = ELEMENT");
		else if (type == 3)
			System.out.println(prefix + "Type = DOCUMENT");
		else if (type == 6)
			System.out.println(prefix + "Type = CDATA");
		else if (type == 5)
			System.out.println(prefix + "Type = PI");
		else if (type == 2)
			System.out.println(prefix + "Type = COMMENT");
		else if (type == 4)
			System.out.println(prefix + "Type = DTD");
		else if (type == 9)
			System.out.println(prefix + "Type = ELEMENTDECL");
		else if (type == 7)
			System.out.println(prefix + "Type = ENITTY");
		else if (type == 11)
			System.out.println(prefix + "Type = ENITTYREF");
		else if (type == 14)
			System.out.println(prefix + "Type = IGNORESECTION");
		else if (type == 13)
			System.out.println(prefix + "Type = INCLUDESECTION");
		else if (type == 10)
			System.out.println(prefix + "Type = NAMESPACE");
		else if (type == 8)
			System.out.println(prefix + "Type = NOTATION");
		else if (type == 12)
			System.out.println(prefix + "Type = WHITESPACE");
		else 
			System.out.println(prefix + "Type = " + type);

       		Name n = el.getTagName();
       		if (n != null) {
	    		System.out.println(prefix + "<" + n + ">");

            		n.toString();

	    		if (el.numAttributes() > 0) {
		    		Enumeration e = el.getAttributes();
		    		while (e.hasMoreElements()) {
					Attribute att = 
						(Attribute)e.nextElement();
					System.out.println(prefix +
						    " Attribute (" + 
						    	   att.getName().toString() +
						    "," + att.getValue().toString() +
						    ")");
		    		}
	    		}

			if (el.numElements() > 0) {
				Enumeration e = el.getElements();
				while (e.hasMoreElements()) {
					dumpDoc((Element)e.nextElement(), prefix + "   ");
				}
			}
		}
		else {
	 		String data = el.getText();
	 		if (data.length() > 0)
		    		System.out.println(prefix + "   " + data);
		}
	}

	/**
	 * A newline after the start tag, and an indent before the end tag, appear only with more than
	 * one child, so <title>x</title> stays on one line.
	 */
	private static void makeSGML(StringBuffer sb, Element el, String prefix) {
	    if (el == null) return;
 	    Name n = el.getTagName();
	    if (n != null) {
	    	String tag = n.toString();
		sb.append(prefix + "<" + tag);
	    	if (el.numAttributes() > 0) {
		    Enumeration e = el.getAttributes();
		    while (e.hasMoreElements()) {
			Attribute att = (Attribute)e.nextElement();
			sb.append(" " + att.getName() + " = \"" +
				att.getValue().toString() + "\"");
		    }
	    	}
		sb.append(">"); 
		if (el.numElements() > 1)
			sb.append("\n");
		if (el.numElements() > 0) {
		    Enumeration e = el.getElements();
		    while (e.hasMoreElements()) {
			makeSGML(sb, (Element)e.nextElement(), prefix + "   ");
	    	    }
		}
		if (el.numElements() > 1)
			sb.append(prefix);
		sb.append("</" + tag + ">\n");
	    }
	    else {
	 	String data = el.getText();
	 	if (data.length() > 0)
		    sb.append(data);
	    }
	}

	private static void makeWideSGML(StringBuffer sb, Element el) {
 	    Name n = el.getTagName();
	    if (n != null) {
	    	String tag = n.toString();
		sb.append("<" + tag);
	    	if (el.numAttributes() > 0) {
		    Enumeration e = el.getAttributes();
		    while (e.hasMoreElements()) {
			Attribute att = (Attribute)e.nextElement();
			sb.append(" " + att.getName() + " = \"" +
				att.getValue().toString() + "\"");
		    }
	    	}
		sb.append(">"); 
		if (el.numElements() > 0) {
		    Enumeration e = el.getElements();
		    while (e.hasMoreElements()) {
			makeWideSGML(sb, (Element)e.nextElement());
	    	    }
		}
		sb.append("</" + tag + ">");
	    }
	    else {
	 	String data = el.getText();
	 	if (data.length() > 0)
		    sb.append(data);
	    }
	}

	/**
	 * PCDATA and Attribute nodes make no element. Inside an Attribute block, attrib is true: each
	 * child's tag name is remembered, and its text becomes an attribute of el under that name.
	 */
	private void makeDoc(boolean attrib, String attrib_name,
				 DataDir dir, Document xmldoc, Element el)
	{
		for (DataDir subdir = dir.child(); subdir != null;
		     subdir = subdir.next())
		{
	    	    int fldid = subdir.fldid();
	    	    int form = subdir.form();
	    	    String n = tf.getTagName(Integer.toString(fldid));
		    Element te = el;
		    if ((fldid != pcdatanum) && (fldid != attributenum)) {
			if (attrib)
			    attrib_name = n;
			else {
			    te = xmldoc.createElement(0, n);
			    el.addChild(te, -1, 0);
			}
		    }

		    // Primitive text is added to el, which for a named field is its parent element.
		    if (form == 0) {
			if (attrib)
			    el.setAttribute(attrib_name, getUTFString(subdir));
			else
		    	    xmldoc.createElement(el, 1, null, getUTFString(subdir));
		    }

		    if (subdir.child() != null) {
				if (fldid == attributenum)
					makeDoc(true, attrib_name, subdir, xmldoc, te);
				else
					makeDoc(attrib, attrib_name, subdir, xmldoc, te);
	    	    }
		}
	}

	private void makeUTFDoc(boolean attrib, String attrib_name,
				 DataDir dir, Document xmldoc, Element el,
				 TagFile tf)
	{
		for (DataDir subdir = dir.child(); subdir != null;
		     subdir = subdir.next())
		{
	    	    int fldid = subdir.fldid();
	    	    int form = subdir.form();
	    	    String n = tf.getTagName(Integer.toString(fldid));
		    Element te = el;
		    if ((fldid != pcdatanum) && (fldid != attributenum)) {
			if (attrib)
			    attrib_name = n;
			else {
			    te = xmldoc.createElement(0, n);
			    el.addChild(te, -1, 0);
			}
		    }

		    if (form == 0) {
			if (attrib)
			    el.setAttribute(attrib_name, getUTFString(subdir));
			else
		    	    xmldoc.createElement(el, 1, null, getUTFString(subdir));

		    }

		    if (subdir.child() != null) {
			if (fldid == attributenum)
			    makeUTFDoc(true, attrib_name, subdir, xmldoc, te, tf);
			else
			    makeUTFDoc(attrib, attrib_name, subdir, xmldoc, te, tf);
	    	    }
		}
	}

	/**
	 * In MARC mode every node gets its own tag, primitives inline. Otherwise Attribute blocks are
	 * written inside the start tag as name = "value", and skipped when recursing into children.
	 */
	private void makeSGML(StringBuffer sb, String prefix,
			      boolean attrib, boolean addcr,
			      DataDir dir, boolean marc)
	{
		for (DataDir subdir = dir.child(); subdir != null;
		     subdir = subdir.next())
	        {
	    	    int fldid = subdir.fldid();
	    	    int form = subdir.form();
		    int numchildren = countRealChildren(subdir);
	    	    String n = tf.getTagName(Integer.toString(fldid));

		    if (marc) {
			if (addcr) sb.append(prefix);
			if (form == 0) {
		    	    sb.append("<" + n + ">" + getUTFString(subdir) + "</" + n + ">\n");
			}
			else {
		    	    sb.append("<" + n + ">\n");
			    if (subdir.child() != null) {
		        	if (numchildren > 1)
					makeSGML(sb, prefix + "   ", attrib, true, subdir, marc);
				else
					makeSGML(sb, prefix + "   ", attrib, false, subdir, marc);
			    }
			    if (addcr) sb.append(prefix);
			    sb.append("</" + n + ">\n");
			}
		    }

		    else {
		      if ((fldid != pcdatanum) && (fldid != attributenum)) {
				  if (attrib)
			    	      sb.append(" " + n);
				  else {
			    	      if (addcr) sb.append(prefix);
			              sb.append("<" + n);
				      Vector v = getChildren(subdir, attributenum);
				      if (v != null) {
					 int size = v.size();
					 for (int i = 0; i < size; i++) {
						DataDir vdir = (DataDir)v.elementAt(i);
						makeSGML(sb, prefix + "   ", 
							 true, 
							 false, vdir, marc);
				      	 }
				      }
				      sb.append(">");
		        	      if (numchildren > 1)
					      sb.append("\n");
		      		  }
		      }
		      if (fldid == pcdatanum) {
				  if (attrib)
		    			sb.append(" = \"" + getUTFString(subdir) + "\"");
				  else
					sb.append(getUTFString(subdir));
		      }
		      if (subdir.child() != null) {
		        // More than one real child means newline-separated, indented output. One child
		        // stays on the line.
		        if (fldid != attributenum) {
			  if (numchildren > 1)
				makeSGML(sb, prefix + "   ", attrib, true, subdir, marc);
			  else
				makeSGML(sb, prefix + "   ", attrib, false, subdir, marc);
		        }
	    	      }
		      if ((fldid != pcdatanum) && (fldid != attributenum) && !attrib){
		        if (numchildren > 1) sb.append(prefix);
		        sb.append("</" + n + ">");
		    	if (addcr) sb.append("\n");
		      }
		    }
		}
	}

	/**
	 ** Create a copy of an existing XML Document object.
	 **
	 ** @param doc the XML Document to clone.
	 ** @return the new XML Document.
	 **/
	public static Document cloneDocument(Document doc) {
		Element node = cloneElement(doc.getRoot(), doc);
		Document newdoc = new Document();
		newdoc.setEncoding("ASCII");
		newdoc.setOutputStyle(XMLOutputStream.PRETTY);
		newdoc.addChild(node, -1, 0);
		return newdoc;
	}

	/**
	 ** Create a copy of an existing XML Element object.
	 **
	 ** @param el the XML Element to clone.
	 ** @param doc the Document in which to add the new Element.
	 ** @return the new Element.
	 **/
	public static Element cloneElement(Element el, Document doc) {
		// The copy is detached, since its parent is null. Only elements and text nodes are copied;
		// other node types give null, which callers here skip.
		Element node = null;
		Attribute att;
		Enumeration enumer;
		Name n = el.getTagName();
		if (n != null) {
	    		node = doc.createElement(null, 0, n, null);
	    		int size = el.numAttributes();
	    		if (size > 0) {
				enumer = el.getAttributes();
				while (enumer.hasMoreElements()) {
		    			att = (Attribute)enumer.nextElement();
		    			node.setAttribute(att.getName(), (String)att.getValue());
				}
	    		}
	    		size = el.numElements();
	    		if (size > 0) {
				for (int i = 0; i < size; i++) {
		    			Element tmp = el.getChild(i);
		    			Element child = cloneElement(tmp, doc);
		    			if (child != null)
						node.addChild(child, -1, 0);
				}
	    		}
		}
		else {
			if (el.getType() == 1) {
				node = doc.createElement(1); 
				node.setText(el.getText());
			}
		}
		return node;
	}

	// Get the value of attribute or child element "tag" of el.
        public static final String getValue(Element el, String tag) {
                String tmp = "";
                // An attribute wins. Otherwise a lone text child is returned only when tag is
                // RDF:Value, and next the first child element named tag, case-insensitive, has its
                // own value read. Returns "" rather than null, which strip and merge rely on when
                // calling equals.
                if (el.numAttributes() > 0) {
			tmp = (String)el.getAttribute(tag);
			if (tmp != null)
				return tmp;
		}
		int size = el.numElements();
		if ((size == 1) && el.getChild(0).getType() ==
		    1 && tag.equalsIgnoreCase("RDF:Value"))
		{
		    return el.getChild(0).getText();
		}
                else {
                        for (int j = 0; j < size; j++) { 
                                Element eltmp = el.getChild(j);
                                Name n = eltmp.getTagName();
                                if ((n != null) && n.toString().equalsIgnoreCase(tag)) {
					return getValue(eltmp, "RDF:Value");
                                }
                        }
                }
		return "";
        }

        /**
         * For RDF:Value the first direct PCDATA is taken. Other tags are looked for in the
         * Attribute block or as child fields. Returns "" if absent, never null.
         */
        public final String getValue(DataDir dir, int fldid) {
		for (DataDir a = dir.child(); a != null; a = a.next()) {
			if ((fldid == rdfvaluenum) && (a.fldid() == pcdatanum))
				return getUTFString(a);
			else if (a.fldid() == attributenum) {
				for (DataDir b = a.child(); b != null; b = b.next()) {
					if (b.fldid() == fldid) {
						for (DataDir c = b.child(); c != null; c = c.next()) {
							if (c.fldid() == pcdatanum)
								return getUTFString(c);
						}
					}
                                }
			}
			else if (a.fldid() == fldid) {
				for (DataDir b = a.child(); b != null; b = b.next()) {
					if (b.fldid() == pcdatanum)
						return getUTFString(b);
				}	
			}
		}
		return "";
        }


        /**
         * The first child with that name, compared case-insensitive, or null.
         */
        public static Element findChild(Element parent, String tag) {
                Element tmp = null;
                int i = parent.numElements();
                for (int j = 0; j < i; j++) {
                        tmp = parent.getChild(j);
                        Name n = tmp.getTagName();
                        if ((n != null) && n.toString().equalsIgnoreCase(tag)) {
                                return tmp;
                        }
                }
                return null;
        }

        /**
         * Returns null rather than an empty Vector when nothing matches.
         */
        public static Vector findAllChildren(Element parent, String tag) {
                Element tmp = null;
		Vector v = null;
                int i = parent.numElements();
                for (int j = 0; j < i; j++) {
                        tmp = parent.getChild(j);
                        Name n = tmp.getTagName();
                        if ((n != null) && n.toString().equalsIgnoreCase(tag)) {
				if (v == null)
					v = new Vector();
				v.addElement(tmp);
                        }
                }
                return v;
        }

	/**
	 * Puts a space before every CRLF, e.g. "a\r\nb" becomes "a \r\nb". A bare LF is left alone,
	 * and strings shorter than two chars are returned as given.
	 */
	private String addSpaceToNewline(String data) {
		byte b[] = { '\r', '\n' };
		String newline = new String(b);
		StringBuffer sb = new StringBuffer();
		if (data.length() < 2)
		    return data;
		for (int i = 0, length = data.length();
		     (i < length) && (data.length() > 0); )
		{
			int index = data.indexOf(newline);
			if (index < 0) {
		    		sb.append(data);
				break;
			}
			sb.append(data.substring(0, index));
			sb.append(" ");
			sb.append(data.substring(index, index + 2));
			i = index + 2;
			data = data.substring(i);
		}
		return sb.toString();
	}

	/**
	 * All text in this class is read through here, so the JaSSI flag decides between getString and
	 * getUTFString in one place: UTF-8 where the requests' values are taken as UTF-8, else one
	 * char per byte, as the requests' values are.
	 */
	private String getUTFString(DataDir s) {
		if (JaSSI.UTF8EncodeInput())
			return s.getUTFString();
		else
			return s.getString();
	}

}
