package ORG.fenrotra.mantis;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.mantisbase.util.TagFile;
import ORG.fenrotra.xml.om.Document;
import ORG.fenrotra.xml.om.Element;
import ORG.fenrotra.xml.util.Name;

import java.util.Hashtable;
import java.util.Vector;

/** 
*  This is the super class that handles hook elements in a document.
*  It subclasses all extend methods that they want to extend.
*/
public class MantisHook
{

    // private data elements

    private Element hook_el = null;         // Element containing this hook.
    /**
     * Set by setError, addError and addWarning and never cleared here; the default run returns it.
     */
    private boolean error = false;          // Has an error happened?
    /**
     * Filled only by setupArgs from the hook's MANTIS:parm children; addArg and removeArg change
     * the element, not this table.
     */
    protected DataPairs args = new DataPairs();    // Args for this hook.
    private Document xmldoc = null;         // Document that contains this Element.
    private MantisXML xmltree = null;       // Private copy of the document.

    /** Has an error happened in this hook? */
    public boolean isError()
    {return error;}

    /** Set the error flag. */
    public void setError()
    {error = true;}

    // public data elements

    /** Process the children of the hook */
    public boolean processChildren = false;
    /** Add a wrapper element around the data. */
    public boolean displayWrapper = true;
    /** Indicates that NO display data should be generated */
    public boolean noDisplay = false;
    /** Pointer to the next hook for processing */
    public String next = null;
    /** Action for this hook. */
    public String action = null;
    /** Data returned by call to fromNative */
    public DataDir native_dir = null;
    /** Content type of data if it is different than the source. */
    public String content_type = null;
    /** [newint] Sometimes data is UTF8 encoded, sometimes it is native
		this flag indicates which format the data from toNative() is in. */
    public boolean UTF8Encode = false;


    /** [inspec] return a MantisInfo object */
    public MantisInfo getInfo(MantisXML xmltree)
    {
	// The default supplies no info.
	return null;
    }
    
    /** [inspec] process data coming from a 'foreign' database */
    public DataDir fromNative(DataDir valueData, TagFile conv, Hashtable nativeConvClassAssoc, MantisUtil mu)
    {
	// The default passes the data through unchanged; the same holds for toNative, remap, update
	// and exportMARC.
	return valueData;
    }    

    /** [outspec] process data coming from Mantis by back-converting it to 'foreign' format */
    public DataDir toNative(DataDir valueData, DataDir nativeData,
				 TagFile conv, Hashtable nativeConvAssoc, MantisUtil mu)
    {
	return valueData;
    }    
    
    /** [remap] process data converting it to 'Mantis' format */
    public DataDir remap(DataDir nativeData, TagFile conv, Hashtable map)
    {
	return nativeData;
    }

    /** [preexp] Allow hooks to mangle the xml doc before it comes to this hook */
    public void preExport(MantisXML xmltree, Document xmldoc)
    {
    }

    /** [exp] returns the export DataDir object for insertion into a template element */
    public String export(MantisXML xmltree, Document xmldoc, String options)
    {
	return null;
    }

    /** [view] A display that allows the user to view the Document and optionally
	update to the 'real' thing without going through an update from template. */
    public String view(MantisXML xmltree, Document xmldoc, String options)
    {
	return null;
    }

    /** [update] process data coming from a template editor. */
    public DataDir update(DataDir valueData, TagFile conv,
			  Hashtable user, MantisUtil mu)
    {
	return valueData;
    }    

    /** [exp_marc] process data coming from a template editor. */
    public DataDir exportMARC(DataDir valueData, TagFile conv,
			      Hashtable user, MantisUtil mu)
    {
	return valueData;
    }

    // Display Section
    /** [display] process data coming from a template editor. Allows complete replacement */
    public String display(String editable, ElementInfoObject eio,
			  MantisXML xmltree, boolean topLevel, boolean created,
			  StringBuffer xmlBuffer, String filterValue)
    {
	return null;
    }
    
    /** [display] process data coming from a template editor. Allows addition to the header. */
    public String displayHeader(String editable, ElementInfoObject eio,
				MantisXML xmltree, boolean topLevel, boolean created,
				StringBuffer xmlBuffer, String filterValue)
    {
	// Unlike the other display defaults, which return null, this returns the buffer's current
	// text.
	return xmlBuffer.toString();
    }
    
    /** [display] process data coming from a template editor. Allows addition after 'Errors'. */
    public String displayError(String editable, ElementInfoObject eio,
			       MantisXML xmltree, boolean topLevel, boolean created,
			       StringBuffer xmlBuffer, String filterValue)
    {
	return null;
    }
    
    /** [display] process data coming from a template editor. Allows addition after 'Warnings'. */
    public String displayWarning(String editable, ElementInfoObject eio,
				 MantisXML xmltree, boolean topLevel, boolean created,
				 StringBuffer xmlBuffer, String filterValue)
    {
	return null;
    }
    
    /** [display] process data coming from a template editor. Allows addition after the 'Label'. */
    public String displayLabel(String editable, ElementInfoObject eio,
			       MantisXML xmltree, boolean topLevel, boolean created,
			       StringBuffer xmlBuffer, String filterValue)
    {
	return null;
    }
    
    /** [display] process data coming from a template editor. Allows addition after the 'DataCheck'. */
    public String displayDataCheck(String editable, ElementInfoObject eio,
				   MantisXML xmltree, boolean topLevel, boolean created,
				   StringBuffer xmlBuffer, String filterValue)
    {
	return null;
    }
    
    /** [display] process data coming from a template editor. Allows addition after the 'Hooks'. */
    public String displayHook(String editable, ElementInfoObject eio,
			      MantisXML xmltree, boolean topLevel, boolean created,
			      StringBuffer xmlBuffer, String filterValue)
    {
	return null;
    }
    
    /** [display] process data coming from a template editor. Allows addition after the 'Heading'. */
    public String displayHeading(String editable, ElementInfoObject eio,
				 MantisXML xmltree, boolean topLevel, boolean created,
				 StringBuffer xmlBuffer, String filterValue)
    {
	return null;
    }
    
    /** [display] process data coming from a template editor. Allows addition to the start 
	of the table cell, after the col/row. */
    public String displayTableCell(String editable, ElementInfoObject eio,
				   MantisXML xmltree, boolean topLevel, boolean created,
				   StringBuffer xmlBuffer, String filterValue)
    {
	return null;
    }
    
    /** [display] process data coming from a template editor. Allows addition to the 'Enlarger' 
	area of an element. */
    public String displayEnlarger(String editable, ElementInfoObject eio,
				  MantisXML xmltree, boolean topLevel, boolean created,
				  StringBuffer xmlBuffer, String filterValue)
    {
	return null;
    }
    
    /** [display] process data coming from a template editor. Allows addition to the 'Replicable' 
	area of an element. */
    public String displayReplicable(String editable, ElementInfoObject eio,
				    MantisXML xmltree, boolean topLevel, boolean created,
				    StringBuffer xmlBuffer, String filterValue)
    {
	return null;
    }
    
    /** [display] process data coming from a template editor. Allows addition to the 'Spacing' 
	area of an element. */
    public String displaySpacingElements(String editable, ElementInfoObject eio,
					 MantisXML xmltree, boolean topLevel, boolean created,
					 StringBuffer xmlBuffer, String filterValue)
    {
	return null;
    }
    
    /** [display] process data coming from a template editor. Allows addition to the 'input'
	tag of the element but AFTER the renderer processes the data. */
    public String displayContent(String editable, ElementInfoObject eio,
				 MantisXML xmltree, boolean topLevel, boolean created,
				 StringBuffer xmlBuffer, String filterValue)
    {
	return null;
    }
    
    /** [display] process data coming from a template editor. Allows addition of stuff to the
	'label ' of the element but AFTER the renderer processes the data. */
    public String displayContentLabel(String editable, ElementInfoObject eio,
				      MantisXML xmltree, boolean topLevel, boolean created,
				      StringBuffer xmlBuffer, String filterValue)
    {
	return null;
    }
    
    /** [display] process data coming from a template editor. Allows addition of stuff 
	after an anchor tag but BEFORE the renderer (if elment has one) processes the data. */
    public String displayContentAnchor(String editable, ElementInfoObject eio,
				       MantisXML xmltree, boolean topLevel, boolean created,
				       StringBuffer xmlBuffer, String filterValue)
    {
	return null;
    }
    
    /** [display] process data coming from a template editor. Allows addition of stuff 
	at the end of the anchor string but AFTER the renderer (if elment has one) processes the data. */
    public String displayContentMailto(String editable, ElementInfoObject eio,
				       MantisXML xmltree, boolean topLevel, boolean created,
				       StringBuffer xmlBuffer, String filterValue)
    {
	return null;
    }
    
    /** [display] process data coming from a template editor. Based on type, the element's
	cooked value is substituted into the buffer BEFORE it is handled to the renderer. */
    public String displayContentValue(String editable, ElementInfoObject eio,
				      MantisXML xmltree, boolean topLevel, boolean created,
				      StringBuffer xmlBuffer, String filterValue)
    {
	return null;
    }
    

    // Processing section
    
    /** Setup args using the Element */
    public void setupArgs(Element hook, MantisXML xmltree)
    {
	// Only direct children of the hook element are examined.
	int size = hook.numElements();
	Element sub = null;
	this.hook_el = hook;
	
	
	// A null tree keeps any document set earlier; addArg and addWarning need xmldoc, so this must
	// first run with a non-null tree.
	if (xmltree != null)
	{
	    this.xmltree = xmltree;
	    this.xmldoc = xmltree.getDoc();
	}

	for (int i = 0; i < size; i++)
	{
	    sub = hook.getChild(i);
	    if (sub != null)
	    {
		Name n = sub.getTagName();
		if ((n != null) && (n.toString().equals("MANTIS:parm"))) 
		{
		    String name = MantisXML.getValue(sub, "MANTIS:name");
		    String value = MantisXML.getValue(sub, "MANTIS:value");
		    
		    // A parm lacking either name or value is skipped.
		    if ((name != null) && (value != null))
			args.addElement(name, value);
		}
	    }
	}
    }
    
    /** Remove a child parm element */
    protected void removeArg(String argName)
    {
	int size = hook_el.numElements();
	Element sub = null;
	Vector v = new Vector();

	// Children are copied first because removing a child while indexing through getChild would
	// shift the later indices.
	for (int i = 0; i < size; i++)
	{
	    sub = hook_el.getChild(i);
	    v.addElement(sub);
	}

	for (int i = 0; i < size; i++)
	{
	    sub = (Element) v.elementAt(i);
	    Name n = sub.getTagName();
	    if ((n != null) && (n.toString().equals("MANTIS:parm"))) 
	    {
		String name = MantisXML.getValue(sub, "MANTIS:name");
		// Every parm with this name is removed, not only the first.
		if ((name != null) && (name.equals(argName)))
		    sub.getParent().removeChild(sub);
	    }
	}
    }
    
    /** Add parm arg */
    protected void addArg(String argName, String argValue)
    {
	// Needs hook_el and xmldoc from setupArgs. The new parm is not added to args until setupArgs
	// reads the element again.
	Element parm = xmldoc.createElement(hook_el, 0, Name.create("parm", "MANTIS"), null);
	Element name = xmldoc.createElement(parm, 0, Name.create("name", "MANTIS"), null);
	Element value = xmldoc.createElement(parm, 0, Name.create("value", "MANTIS"), null);
	xmldoc.createElement(name, 1, null, argName);
	xmldoc.createElement(value, 1, null, argValue);
    }
    
    /** Processor */
    public boolean run(String action, Element hookStartingPoint, MantisXML xmltree)
    {
	// The default does no work and reports the current error state.
	return error;
    }
    
    /** Substitute in constant data after mangling with the data from the selected template.
	Returns true if constant data has precedence. */
    public boolean doConstantData(DataDir constantData, DataDir templateData)
    {
	// The default gives constant data precedence.
	return true;
    }
    
    /** Substitute in a constant value for a particular data[@name] value
	Returns true if constant data has precedence. */
    public boolean doConstantData(DataDir constantData, DataDir templateData, String xpath, Hashtable user)
    {
	// The default gives constant data precedence.
	return true;
    }
    
    // put hook specific methods last

    /** HTML Decoding 1. */
    public String HTMLDecode(String htmlstring)
    {
	// Only decimal numeric references such as "&#65;" are decoded. Named ones such as "&amp;" are
	// copied unchanged.
	if (htmlstring == null)  return null;
	
	StringBuffer sbuf = new StringBuffer();
	StringBuffer entity = new StringBuffer();
	StringBuffer notEntity = new StringBuffer();
	int length = htmlstring.length();
	int ch = -1;
	boolean amper = false;
	boolean inEntity = false;

	for (int i = 0; i < length; i++)
	{
	    ch = htmlstring.charAt(i);
	    // a pending '&' not followed by '#' is plain text
	    if (amper && !inEntity && ch != '#')
	    {
		sbuf.append(notEntity.toString());
		notEntity.setLength(0);
		amper = false;
	    }
	    switch (ch)
	    {
	    // An '&' inside an open reference is added to the raw text but not to the number, and the
	    // reference stays open.
	    case '&':
		amper = true;
		notEntity.append((char) ch);
		break;
	    case '#':
		if (amper)
		{
		    inEntity = true;
		    notEntity.append(((char) ch));
		}
		else 
		    sbuf.append((char) ch);
		break;
	    case ';':
		if (inEntity)
		{
		    try 
		    {
			// An empty or non-decimal body fails to parse, and the raw text gathered so far is
			// written back with its ';'. For example, "&#x41;" gives "&#x41;".
			int ival = Integer.parseInt(entity.toString());
			// Code points above 65535 are written as a surrogate pair.
			sbuf.appendCodePoint(ival);	
		    }   
		    catch (Exception e)
			{
			    sbuf.append(notEntity.toString());
			    sbuf.append((char) ch);
			}
		    entity.setLength(0);
		    notEntity.setLength(0);
		    inEntity = false;
		    amper = false;
		}
		else 
		    sbuf.append((char) ch);
		break;
	    default:
		if (inEntity) 
		{
		    entity.append((char) ch);
		    notEntity.append((char) ch);
		}
		else
		    sbuf.append((char) ch);
		break;
	    }
	}
	// A trailing '&' or an unterminated reference such as "&#12" is emitted as plain text.
	sbuf.append(notEntity.toString());
	return sbuf.toString();
    }    

    /** Error Messaging routines */
    public void addError(Element hook, String errorMessage)
    {
	// The flag is set before the element is built, so it stays set even if building fails.
	setError();
	// A fresh document is used only to create the element, which is then attached under the given
	// hook.
	Document xmldoc = new Document();
	Element error = null;

	// create new element <MANTIS:error> and add to hook
	error = xmldoc.createElement(0, "MANTIS:error");
	hook.addChild(error, -1, 0);

	// add the message text
	xmldoc.createElement(error, 1, null, errorMessage);
    }
	
    /** Warning Messaging routines */
    public void addWarning(Element hook, String warningMessage)
    {
	// Messages are keyed by hash code, so two different messages with equal hashes share one key,
	// and the second is suppressed.
	int id = warningMessage.hashCode();
	// The key is found in args only after setupArgs has read the parm recorded below.
	String last = args.get("warning"+id);

	// prevent more than one message everyt time
	// warning is presented.
	if (last == null)
	{
	    // A warning also sets the error flag, so isError is true afterwards.
	    setError();
	    
	    Document xmldoc = new Document();
	    Element warning = null;

	    // create new element <MANTIS:warning> and add to hook
	    warning = xmldoc.createElement(0, "MANTIS:warning");
	    hook.addChild(warning, -1, 0);
	    
	    // add the message text
	    xmldoc.createElement(warning, 1, null, warningMessage);
	    // Records the warning as a parm on the hook element. This needs xmldoc, set by setupArgs
	    // with a non-null tree.
	    addArg("warning"+id, warningMessage);
	}
    }
}
