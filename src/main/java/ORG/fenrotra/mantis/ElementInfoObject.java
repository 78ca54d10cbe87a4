/*
 * Builds a tree of ElementInfoObject records from a parsed XML element tree, collecting each
 * element's MANTIS display settings so the display can be built from these records instead of from
 * the XML. getElementInfo reads one element by walking a copy of its child elements. MANTIS:
 * children become field values, RDF:Value children become the element's value or a nested record,
 * and other children become nested records; MANTIS: attributes of the element are applied last.
 * Nested records come from recursive calls, are linked back through parentEIO, appended to
 * displayableChildren, and pass their content flag up to the parent. Error and warning children
 * are recorded and then removed from the input tree, so reading an element changes it.
 */
package ORG.fenrotra.mantis;

import ORG.fenrotra.mantisbase.util.XMLTranslater;
import ORG.fenrotra.xml.om.Element;
import ORG.fenrotra.xml.util.Attribute;
import ORG.fenrotra.xml.util.Name;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Encapsulates all the information necessary to create the MANTIS display.
 * Also stores the complete tree of displayable data in a hierarchy of EIO's
 * so the display can be created from the EIO's instead of from the parsed
 * XML data structure.
 */
public class ElementInfoObject {

//===========================================================================
//  Attributes of this EIO

    public Element self;

    //-----------------------------------------------------------------------
    // The EIO this one was added to as a displayable child, if any.
    public ElementInfoObject parentEIO = null;

    //-----------------------------------------------------------------------
    // MANTIS Extended Attributes
    public String name = null;
    /**
     * Holds the element's RDF:Value text, or the default when no value was set before the default
     * was read; null marks that no usable value was found.
     */
    public String value = null;
    /**
     * This field and the others below stay null unless a matching MANTIS: child element or MANTIS:
     * attribute supplies them, and a source read later overwrites one read earlier.
     */
    public String ragged = null;
    public String indent = null;
    /**
     * Starts out as the element's tag name and is replaced only by a MANTIS:label child or
     * attribute.
     */
    public String label = null;
    public String mutable = null;
    /**
     * Taken from the MANTIS:href value inside a MANTIS:mutable child, and only when that value is
     * non-empty; the mutable attribute form never sets it.
     */
    public String mut_href = null;
    public String prepend = null;
    public String replicable = null;
    /**
     * The MANTIS:button value inside a MANTIS:replicable child; it is overwritten on every
     * replicable child, even with null.
     */
    public String replicableButtons = null;
    /**
     * A display of exactly "invisible" keeps this record out of its parent's displayableChildren
     * unless the template editor is reading; setting display may also fill in a default width.
     */
    public String display = null;
    public String bgcolor = null;
    /**
     * A section of exactly "hidden" keeps this record out of its parent's displayableChildren in
     * every mode.
     */
    public String section = null;
    /**
     * Copied into value only when value is still null at the moment the default is read.
     */
    public String dflt = null;
    public String header = null;
    public String help = null;
    public String image = null;
    public String img = null;
    /**
     * A string, not a number; when a display is read while width is still null, it becomes "46" or
     * "47" depending on the display kind.
     */
    public String width = null;
    public String height = null;
    public String maxHeight = null;
    public String noautosize = null;
    public String enlarger = null;
    public String href = null;
    public String hr = null;
    public String br = null;
    public String map = null;
    /**
     * Set from a MANTIS:import child or attribute; an import child is also turned into a nested
     * record when children are read.
     */
    public String imprt = null;
    public String heading = null;
    public String searchable = null;
    public String index = null;
    public String datacheck = null;
    public String color = null;

    //-----------------------------------------------------------------------
    public String displayHook = null;

    //-----------------------------------------------------------------------
    public Vector hooks = null;
    /**
     * Parallel to hooks: entry i is the RDF value of hook element i. Null entries are kept so the
     * indices of the two vectors stay aligned, and both vectors are created together on the first
     * hook.
     */
    public Vector hookNames = null;
    public Vector hookInstances = null;

    //-----------------------------------------------------------------------
    public Vector error = new Vector();
    /**
     * Like error, this holds one entry per MANTIS:warning child in document order, and an entry is
     * null when that child had no RDF value.
     */
    public Vector warning = new Vector();

    //-----------------------------------------------------------------------
    public Vector displayableChildren = new Vector();
    /**
     * Kept equal to displayableChildren.size(), since each addElement below is paired with an
     * increment.
     */
    public int displayableChildrenSize = 0;

    //-----------------------------------------------------------------------
    // Set when this EIO or any of its children holds content that should
    // make it into the display.
    public boolean displayable_content = false;

    //-----------------------------------------------------------------------
    // Tag names compared by reference (==) against interned names when
    // internOK is set. Otherwise the .equals() / .equalsIgnoreCase()
    // tests are used.
    private static String MANTISGROUP;
    private static String MANTISWILDCARD;
    private static String MANTISRAGGED;
    private static String MANTISINDENT;
    private static String MANTISLABEL;
    private static String MANTISMUTABLE;
    private static String MANTISPREPEND;
    private static String MANTISREPLICABLE;
    private static String MANTISDISPLAY;
    private static String MANTISBGCOLOR;
    private static String MANTISSECTION;
    private static String MANTISDEFAULT;
    private static String MANTISCOLOR;
    private static String MANTISHEADER;
    private static String MANTISHEADING;
    private static String MANTISHELP;
    private static String MANTISIMAGE;
    private static String MANTISIMG;
    private static String MANTISWIDTH;
    private static String MANTISHEIGHT;
    private static String MANTISMAXHEIGHT;
    private static String MANTISNOAUTOSIZE;
    private static String MANTISENLARGER;
    private static String MANTISHREF;
    private static String MANTISHR;
    private static String MANTISBR;
    private static String MANTISMAP;
    private static String MANTISINDEX;
    private static String MANTISSEARCHABLE;
    private static String MANTISHOOK;
    private static String MANTISIMPORT;
    private static String MANTISDATACHECK;
    private static String MANTISERROR;
    private static String MANTISWARNING;

    /**
     * Used only by the interned matching path to single out RDF:Value and CORC:Scheme children by
     * reference.
     */
    private static String RDFVALUE;
    private static String CORCSCHEME;
    private static String CORCAUTH;
    /**
     * Static and shared by all calls; it starts false, so the equals-based path is taken unless it
     * is set true. The interned path uses ==, which matches only identical String objects, so it
     * depends on both the child name and these static names being interned copies.
     */
    private static boolean internOK = false;

//===========================================================================

    //---------------------------------------------------------------------------
    private static final String nL = System.getProperty("line.separator");

//===========================================================================

    /**
     * Same as <code>getElementInfo(el, false)</code>.
     * 
     * @param <code>el</code> - the Element to calculate the datum of
     * 
     * @return datum of the Element <code>el</code>, or <code>null</code>
     *      if the element has no tag name.
     */
    static public ElementInfoObject getElementInfo(Element el) {
        // With templateEditor false, a child whose display is "invisible" is left out of
        // displayableChildren.
        return getElementInfo(el, false);
    }
        
    /**
     * Same as <code>getElementInfo(el, templateEditor, true)</code>.
     * 
     * @param <code>el</code> - the Element to calculate the datum of
     * @param <code>templateEditor</code> - <code>true</code>, iff this method 
     *      is getting invoked by the template editor.
     * 
     * @return datum of the Element <code>el</code>, or <code>null</code>
     *      if the element has no tag name.
     */
    static public ElementInfoObject getElementInfo(Element el, boolean templateEditor) {
        // Every recursive call in the three-argument method comes through here, so descendants are
        // always read with getChildren true, whatever the top-level caller passed.
        return getElementInfo(el, templateEditor, true);
    }

    /**
     * Explores the passed <code>Element</code> structure to find all of its
     * MANTISized attributes for use in creating the display.
     * <br><br>
     * The returned object may contain no displayable content. Callers
     * should check the EIO's <code>displayableChildrenSize</code> or
     * <code>displayable_content</code> to find out whether any display
     * elements are contained in the EIO.
     * 
     * @param <code>el</code> - the Element to calculate the datum of
     * @param <code>templateEditor</code> - <code>true</code>, iff this method 
     *      is getting invoked by the template editor; invisible children
     *      are then kept as well.
     * @param <code>getChildren</code> - whether or not it's okay to find the
     *      EIO's of the children of this element.
     * 
     * @return datum of the Element <code>el</code>, or <code>null</code>
     *      if the element has no tag name.
     */
    static public ElementInfoObject getElementInfo(Element el, boolean templateEditor, boolean getChildren) {
        ElementInfoObject eio = new ElementInfoObject();
        eio.self = el;
        Name n = el.getTagName();
        // Gathers content found at this level and in nested records; it is copied into eio only
        // after every child has been read.
        boolean displayable_content = false;
        // Only a nameless element yields null. Groups, wildcards and subclass values reach the
        // recursive call only with a non-null tag name, so those paths get a record back even
        // though they skip the null check.
        if (n == null) {
            return null;
        }
        String name = n.toString();
        // Both name and label come from the tag name here; the label can be replaced by a later
        // label child or attribute.
        eio.name = name;
        // Set the default label to the name
        eio.label = name;

        // Copy the child elements first, since error and warning children
        // are removed from the element while iterating.
        int size = el.numElements();
        Vector elements = new Vector();
        for (int i = 0; i < size; i++) {
            elements.addElement(el.getChild(i));
        }

        // Walking the copy means that removeChild on el does not shift the indices, so every
        // original child is visited exactly once.
        for (int i = 0; i < size; i++) {
            Element child = (Element) elements.elementAt(i);
            // Only element nodes are examined
            if (child.getType() == 0 /* ELEMENT */) {
                n = child.getTagName();
                // Watch for MixedContent sections.
                if (n == null) {
                    // An empty name matches no MANTIS: or RDF:Value test and falls into the
                    // general branch, where the recursive call returns null for the nameless child
                    // and it is skipped.
                    name = "";
                } else {
                    name = child.getTagName().toString();
                }

                //---------------------------------------------------------------------------
                if (internOK) {
                    // Interning gives one shared String object per distinct name, which is what
                    // lets the reference comparisons below match.
                    name = name.intern();
                    if (name.startsWith("MANTIS:")) {
                        // handle MANTIS categories and wildcards
                        if (name == MANTISGROUP ||
                            name == MANTISWILDCARD)
                        {
                            // With getChildren false, groups and wildcards add no nested record,
                            // while the branches that only set fields still run.
                            if (!getChildren) {
                                continue;
                            }
                            
                            // Descendants are always examined with templateEditor passed on and
                            // getChildren true. The getChildren flag passed to this call affects
                            // only this level.
                            ElementInfoObject child_eio = getElementInfo(child, templateEditor);
                            // Group and wildcard records are appended without the invisible and
                            // hidden filter that the general branch applies.
                            if (child_eio.displayable_content) {
                                displayable_content = true;
                            }
                            child_eio.parentEIO = eio;
                            eio.displayableChildren.addElement(child_eio);
                            eio.displayableChildrenSize++;
                        } else if (name == MANTISRAGGED) {
                            eio.ragged = MantisXML.getRDFValue(child);
                        } else if (name == MANTISINDENT) {
                            eio.indent = MantisXML.getRDFValue(child);
                        } else if (name == MANTISLABEL) {
                            eio.label = MantisXML.getRDFValue(child);
                        } else if (name == MANTISMUTABLE) {
                            eio.mutable = MantisXML.getRDFValue(child);
                            // A missing or empty href leaves any mut_href from an earlier mutable
                            // child in place.
                            String s = MantisXML.getValue(child, "MANTIS:href");
                            if (s != null) {
                                if (!s.equals("")) {
                                    eio.mut_href = s;
                                }
                            }
                        } else if (name == MANTISPREPEND) {
                            eio.prepend = MantisXML.getRDFValue(child);
                        } else if (name == MANTISREPLICABLE) {
                            eio.replicable = MantisXML.getRDFValue(child);
                            eio.replicableButtons = MantisXML.getValue(child, "MANTIS:button");
                        } else if (name == MANTISDISPLAY) {
                            eio.display = MantisXML.getRDFValue(child);
                            
                            // A display child without an RDF value is treated as "textarea", which
                            // then also gets the textarea default width.
                            if (eio.display == null) {
                                eio.display = "textarea";
                            }
                            
                            // Example: a textbox display with no width read yet sets width to
                            // "47". If a width child of "60" came earlier, "60" stays; if it comes
                            // later, it overwrites "47". Display kinds outside both lists leave
                            // width untouched.
                            if (eio.display.equalsIgnoreCase("textarea") ||
                                eio.display.equalsIgnoreCase("anchorBox"))
                            {
                                if (eio.width == null) { eio.width = "46"; }
                            } else if (eio.display.equalsIgnoreCase("textbox") ||
                                       eio.display.equalsIgnoreCase("anchor") ||
                                       eio.display.equalsIgnoreCase("mailto") ||
                                       eio.display.equalsIgnoreCase("listboxAlternate"))
                            {
                                if (eio.width == null) { eio.width = "47"; }
                            }
                        } else if (name == MANTISBGCOLOR) {
                            eio.bgcolor = MantisXML.getRDFValue(child);
                        } else if (name == MANTISSECTION) {
                            eio.section = MantisXML.getRDFValue(child);
                        } else if (name == MANTISDEFAULT) {
                            eio.dflt = MantisXML.getRDFValue(child);
                            // Only fills value when nothing has set it yet; an RDF:Value child
                            // read later in the loop assigns value outright.
                            if (eio.value == null) {
                                eio.value = eio.dflt;
                            }
                        } else if (name == MANTISCOLOR) {
                            eio.color = MantisXML.getRDFValue(child);
                        } else if (name == MANTISHEADER) {
                            eio.header = MantisXML.getRDFValue(child);
                        } else if (name == MANTISHEADING) {
                            eio.heading = MantisXML.getRDFValue(child);
                        } else if (name == MANTISHELP) {
                            eio.help = MantisXML.getRDFValue(child);
                        } else if (name == MANTISIMAGE) {
                            eio.image = MantisXML.getRDFValue(child);
                        } else if (name == MANTISIMG) {
                            eio.img = MantisXML.getRDFValue(child);
                        } else if (name == MANTISWIDTH) {
                            // A width child overwrites any default width that an earlier display
                            // child put in place.
                            eio.width = MantisXML.getRDFValue(child);
                        } else if (name == MANTISHEIGHT) {
                            eio.height = MantisXML.getRDFValue(child);
                        } else if (name == MANTISMAXHEIGHT) {
                            eio.maxHeight = MantisXML.getRDFValue(child);
                        } else if (name == MANTISNOAUTOSIZE) {
                            eio.noautosize = MantisXML.getRDFValue(child);
                        } else if (name == MANTISENLARGER) {
                            eio.enlarger = MantisXML.getRDFValue(child);
                        } else if (name == MANTISHREF) {
                            eio.href = MantisXML.getRDFValue(child);
                        } else if (name == MANTISHR) {
                            eio.hr = MantisXML.getRDFValue(child);
                        } else if (name == MANTISBR) {
                            eio.br = MantisXML.getRDFValue(child);
                        } else if (name == MANTISMAP) {
                            eio.map = MantisXML.getRDFValue(child);
                        } else if (name == MANTISINDEX) {
                            eio.index = MantisXML.getRDFValue(child);
                        } else if (name == MANTISSEARCHABLE) {
                            eio.searchable = MantisXML.getRDFValue(child);
                        } else if (name == MANTISHOOK) {
                            // Both vectors are created together so that hooks and hookNames always
                            // have the same length.
                            if (eio.hooks == null) {
                                eio.hooks = new Vector();
                                eio.hookNames = new Vector();
                            }
                            // The hook element itself is stored, so its arguments stay reachable
                            // through hooks.
                            eio.hooks.addElement(child);
                            String hook = MantisXML.getRDFValue(child);
                            // A hook without an RDF value is reported on standard output and is
                            // still recorded, with a null name.
                            if (hook == null) {
                                System.out.println("Found a <MANTIS:hook> element with no data.");
                                System.out.println("This is usually because the hook name isn't inside of RDF:Value tags and the hook has arguments.");
                                System.out.println(XMLTranslater.toSGML(child));
                            }
                            eio.hookNames.addElement(hook);
                            // If one of the hooks has a MANTIS:button tag
                            // inside of it, use that as the button tag.
                            if (eio.displayHook == null ||
                                !eio.displayHook.equalsIgnoreCase("true"))
                            {
                                // Example: a first hook with button "true" and a second hook with
                                // no button leave displayHook at "true". A first hook with "false"
                                // and a second with no button leave it null, because each later
                                // hook overwrites it until one says "true".
                                eio.displayHook = MantisXML.getValue(child, "MANTIS:button");
                            }
                        } else if (name == MANTISIMPORT) {
                            // imprt is recorded even when getChildren is false; only the nested
                            // record is skipped.
                            eio.imprt = MantisXML.getRDFValue(child);
                            if (!getChildren) {
                                continue;
                            }
                            
                            // Import records are appended without the invisible and hidden filter.
                            ElementInfoObject child_eio = getElementInfo(child, templateEditor);
                            if (child_eio != null) {
                                if (child_eio.displayable_content) {
                                    displayable_content = true;
                                }
                                child_eio.parentEIO = eio;
                                eio.displayableChildren.addElement(child_eio);
                                eio.displayableChildrenSize++;
                            }
                        } else if (name == MANTISDATACHECK) {
                            eio.datacheck = MantisXML.getRDFValue(child);
                        } else if (name == MANTISERROR) {
                            // Record the error and drop the <MANTIS:error>
                            // element from the tree.
                            eio.error.addElement(MantisXML.getRDFValue(child));
                            // Removing the child changes the caller's element, so a second call on
                            // the same element finds no error child and only this record keeps the
                            // message.
                            el.removeChild(child);
                        } else if (name == MANTISWARNING) {
                            // Record the warning and drop the <MANTIS:warning>
                            // element from the tree.
                            eio.warning.addElement(MantisXML.getRDFValue(child));
                            el.removeChild(child);
                        }
                    } else if (name == RDFVALUE) {
                        // RDF:Type is read from el, the element being examined, not from the
                        // RDF:Value child; the name variable is reused and is reassigned at the
                        // top of the next iteration.
                        name = (String)el.getAttribute("RDF:Type");
                        // if there is no RDF:Type or if RDF:Type is generated
                        // or primitive, then this stuff isn't a subclass
                        if (name == null ||
                            name.equalsIgnoreCase("generated") ||
                            name.equalsIgnoreCase("primitive"))
                        {
                            // The value is read from el by the RDF:Value tag name, and
                            // whitespace-only text counts as empty.
                            eio.value = MantisXML.getValue(el, "RDF:Value");
                            if (eio.value == null ||
                                eio.value.trim().equals("")) // Ignore <RDF:Value></RDF:Value>
                            {
                                // Marker to tell others down the line know this
                                // really has no RDF:Value.
                                eio.value = null;
                            } else {
                                // Only a value that is not blank sets the content flag; a default
                                // value never does.
                                displayable_content = true;
                            }
                        } else {
                            // Subclass: handle the stuff inside of the
                            // Value tag as a child.
                            if (!getChildren) {
                                // Any RDF:Type other than generated or primitive makes the
                                // RDF:Value child a nested record; it is skipped when getChildren
                                // is false.
                                continue;
                            }

                            // The RDF:Value child itself is read as a record and appended without
                            // the invisible and hidden filter.
                            ElementInfoObject child_eio = getElementInfo(child, templateEditor);
                            if (child_eio.displayable_content) {
                                displayable_content = true;
                            }
                            child_eio.parentEIO = eio;
                            eio.displayableChildren.addElement(child_eio);
                            eio.displayableChildrenSize++;
                        }
                    } else if (name != CORCSCHEME && getChildren) {
                        ElementInfoObject child_eio = getElementInfo(child, templateEditor);
                        if (child_eio != null) {
                            // The content flag is taken before the filter, so a hidden or
                            // invisible child that has a value still marks this record as having
                            // content.
                            if (child_eio.displayable_content) {
                                displayable_content = true;
                            }
                            // Invisible children are only kept for the
                            // template editor; hidden sections never.
                            if ((child_eio.display == null ||
                                 !child_eio.display.equals("invisible") ||
                                 templateEditor) &&
                                (child_eio.section == null ||
                                 !child_eio.section.equals("hidden")))
                            {
                                // The filter compares display and section case-sensitively.
                                // Example: display "invisible" with templateEditor false drops the
                                // child and with true keeps it, while section "hidden" drops it in
                                // both modes.
                                child_eio.parentEIO = eio;
                                eio.displayableChildren.addElement(child_eio);
                                eio.displayableChildrenSize++;
                            }
                        }
                    }

                //---------------------------------------------------------------------------
                } else {
                    // The prefix test is case-sensitive, but the remaining name is compared
                    // ignoring case. For example, "MANTIS:MaxHeight" matches maxHeight, while
                    // "mantis:maxHeight" falls through to the general branch.
                    if (name.startsWith("MANTIS:")) {
                        // handle MANTIS categories and wildcards
                        name = name.substring(7);
                        if (name.equalsIgnoreCase("group") || name.equalsIgnoreCase("wildcard")) {
                            if (!getChildren) {
                                continue;
                            }

                            // The child's tag starts with "MANTIS:", so the recursive call cannot
                            // return null here.
                            ElementInfoObject child_eio = getElementInfo(child, templateEditor);
                            if (child_eio.displayable_content) {
                                displayable_content = true;
                            }
                            child_eio.parentEIO = eio;
                            eio.displayableChildren.addElement(child_eio);
                            eio.displayableChildrenSize++;
                        } else if (name.equalsIgnoreCase("ragged")) {
                            eio.ragged = MantisXML.getRDFValue(child);
                        } else if (name.equalsIgnoreCase("indent")) {
                            eio.indent = MantisXML.getRDFValue(child);
                        } else if (name.equalsIgnoreCase("label")) {
                            eio.label = MantisXML.getRDFValue(child);
                        } else if (name.equalsIgnoreCase("mutable")) {
                            eio.mutable = MantisXML.getRDFValue(child);
                            // As on the interned path, an empty or missing href keeps any earlier
                            // mut_href.
                            String s = MantisXML.getValue(child, "MANTIS:href");
                            if (s != null) {
                                if (!s.equals("")) {
                                    eio.mut_href = s;
                                }
                            }
                        } else if (name.equalsIgnoreCase("prepend")) {
                            eio.prepend = MantisXML.getRDFValue(child);
                        } else if (name.equalsIgnoreCase("replicable")) {
                            eio.replicable = MantisXML.getRDFValue(child);
                            eio.replicableButtons = MantisXML.getValue(child, "MANTIS:button");
                        } else if (name.equalsIgnoreCase("display")) {
                            eio.display = MantisXML.getRDFValue(child);
                            
                            // A display child without an RDF value defaults to "textarea" here as
                            // well.
                            if (eio.display == null) {
                                eio.display = "textarea";
                            }
                            
                            if (eio.display.equalsIgnoreCase("textarea") ||
                                eio.display.equalsIgnoreCase("anchorBox"))
                            {
                                // Width defaults only when nothing set it earlier, so the order of
                                // the display and width children decides which value wins.
                                if (eio.width == null) { eio.width = "46"; }
                            } else if (eio.display.equalsIgnoreCase("textbox") ||
                                       eio.display.equalsIgnoreCase("anchor") ||
                                       eio.display.equalsIgnoreCase("mailto") ||
                                       eio.display.equalsIgnoreCase("listboxAlternate"))
                            {
                                if (eio.width == null) { eio.width = "47"; }
                            }
                        } else if (name.equalsIgnoreCase("bgcolor")) {
                            eio.bgcolor = MantisXML.getRDFValue(child);
                        } else if (name.equalsIgnoreCase("section")) {
                            eio.section = MantisXML.getRDFValue(child);
                        } else if (name.equalsIgnoreCase("default")) {
                            eio.dflt = MantisXML.getRDFValue(child);
                            // value stays as set if an RDF:Value was read before this default.
                            if (eio.value == null) {
                                eio.value = eio.dflt;
                            }
                        } else if (name.equalsIgnoreCase("color")) {
                            eio.color = MantisXML.getRDFValue(child);
                        } else if (name.equalsIgnoreCase("header")) {
                            eio.header = MantisXML.getRDFValue(child);
                        } else if (name.equalsIgnoreCase("heading")) {
                            eio.heading = MantisXML.getRDFValue(child);
                        } else if (name.equalsIgnoreCase("help")) {
                            eio.help = MantisXML.getRDFValue(child);
                        } else if (name.equalsIgnoreCase("image")) {
                            eio.image = MantisXML.getRDFValue(child);
                        } else if (name.equalsIgnoreCase("img")) {
                            eio.img = MantisXML.getRDFValue(child);
                        } else if (name.equalsIgnoreCase("width")) {
                            eio.width = MantisXML.getRDFValue(child);
                        } else if (name.equalsIgnoreCase("height")) {
                            eio.height = MantisXML.getRDFValue(child);
                        } else if (name.equalsIgnoreCase("maxHeight")) {
                            eio.maxHeight = MantisXML.getRDFValue(child);
                        } else if (name.equalsIgnoreCase("noautosize")) {
                            eio.noautosize = MantisXML.getRDFValue(child);
                        } else if (name.equalsIgnoreCase("enlarger")) {
                            eio.enlarger = MantisXML.getRDFValue(child);
                        } else if (name.equalsIgnoreCase("href")) {
                            eio.href = MantisXML.getRDFValue(child);
                        } else if (name.equalsIgnoreCase("hr")) {
                            eio.hr = MantisXML.getRDFValue(child);
                        } else if (name.equalsIgnoreCase("br")) {
                            eio.br = MantisXML.getRDFValue(child);
                        } else if (name.equalsIgnoreCase("map")) {
                            eio.map = MantisXML.getRDFValue(child);
                        } else if (name.equalsIgnoreCase("index")) {
                            eio.index = MantisXML.getRDFValue(child);
                        } else if (name.equalsIgnoreCase("searchable")) {
                            eio.searchable = MantisXML.getRDFValue(child);
                        } else if (name.equalsIgnoreCase("hook")) {
                            // hooks and hookNames are created together so their indices stay
                            // paired.
                            if (eio.hooks == null) {
                                eio.hooks = new Vector();
                                eio.hookNames = new Vector();
                            }
                            eio.hooks.addElement(child);
                            String hook = MantisXML.getRDFValue(child);
                            if (hook == null) {
                                System.out.println("Found a <MANTIS:hook> element with no data.");
                                System.out.println("This is usually because the hook name isn't inside of RDF:Value tags and the hook has arguments.");
                                System.out.println(XMLTranslater.toSGML(child));
                            }
                            eio.hookNames.addElement(hook);
                            // If one of the hooks has a MANTIS:button tag
                            // inside of it, use that as the button tag.
                            if (eio.displayHook == null ||
                                !eio.displayHook.equalsIgnoreCase("true"))
                            {
                                // Each hook overwrites displayHook with its button value until
                                // some hook has set it to "true", ignoring case.
                                eio.displayHook = MantisXML.getValue(child, "MANTIS:button");
                            }
                        } else if (name.equalsIgnoreCase("import")) {
                            eio.imprt = MantisXML.getRDFValue(child);
                            // imprt is kept even when nested records are not wanted.
                            if (!getChildren) {
                                continue;
                            }
                            
                            ElementInfoObject child_eio = getElementInfo(child, templateEditor);
                            if (child_eio != null) {
                                if (child_eio.displayable_content) {
                                    displayable_content = true;
                                }

                                child_eio.parentEIO = eio;
                                eio.displayableChildren.addElement(child_eio);
                                eio.displayableChildrenSize++;
                            }
                        } else if (name.equalsIgnoreCase("datacheck")) {
                            eio.datacheck = MantisXML.getRDFValue(child);
                        } else if (name.equalsIgnoreCase("error")) {
                            // Record the error and drop the <MANTIS:error>
                            // element from the tree.
                            eio.error.addElement(MantisXML.getRDFValue(child));
                            // Removal during the loop is why the children were copied first.
                            el.removeChild(child);
                        } else if (name.equalsIgnoreCase("warning")) {
                            // Record the warning and drop the <MANTIS:warning>
                            // element from the tree.
                            eio.warning.addElement(MantisXML.getRDFValue(child));
                            el.removeChild(child);
                        }
                    } else if (name.equals("RDF:Value")) {
                        name = (String)el.getAttribute("RDF:Type");
                        // primitive is allowed as RDF:Type for "NULL"
                        if (name == null ||
                            name.equalsIgnoreCase("generated") ||
                            name.equalsIgnoreCase("primitive"))
                        {
                            // Reads the RDF:Value text of el; blank text is turned back into null
                            // below.
                            eio.value = MantisXML.getValue(el, "RDF:Value");
                            if (eio.value == null ||
                                eio.value.trim().equals("")) // Ignore <RDF:Value></RDF:Value>
                            {
                                // Marker to tell others down the line know this
                                // really has no RDF:Value.
                                eio.value = null;
                            } else {
                                displayable_content = true;
                            }
                        } else {
                            // Subclass: handle the stuff inside of the
                            // Value tag as a child.
                            if (!getChildren) {
                                continue;
                            }
                            
                            // The nested record for a subclass value is appended without any
                            // filtering.
                            ElementInfoObject child_eio = getElementInfo(child, templateEditor);
                            if (child_eio.displayable_content) {
                                displayable_content = true;
                            }
                            child_eio.parentEIO = eio;
                            eio.displayableChildren.addElement(child_eio);
                            eio.displayableChildrenSize++;
                        }
                    } else if (!name.equals("CORC:Qualifier") && !name.equals("CORC:Scheme") && getChildren) {
                        ElementInfoObject child_eio = getElementInfo(child, templateEditor);
                        if (child_eio != null) {
                            // Content from a child counts even if the filter below leaves the
                            // child out.
                            if (child_eio.displayable_content) {
                                displayable_content = true;
                            }

                            // Invisible children are only kept for the
                            // template editor; hidden sections never.
                            if ((child_eio.display == null ||
                                 !child_eio.display.equals("invisible") ||
                                 templateEditor) &&
                                (child_eio.section == null ||
                                 !child_eio.section.equals("hidden")))
                            {
                                child_eio.parentEIO = eio;
                                eio.displayableChildren.addElement(child_eio);
                                eio.displayableChildrenSize++;
                            }
                        }
                    }
                }
                //---------------------------------------------------------------------------
            }
        }
        
        // Propagate the content flag gathered from the children.
        if (displayable_content) {
            // The flag only ever turns on, so content found in any nested record, kept or
            // filtered, marks this record.
            eio.displayable_content = true;
        }

        //-----------------------------------------------------------------------
        // MANTIS extended attributes given as attributes of the element
        // itself are applied after the child elements, so they may
        // override values set from them.
        
        size = el.numAttributes();
        // An element without attributes returns the record as built from its children.
        if (size > 0) {
            Enumeration enumer = el.getAttributes();
            while (enumer.hasMoreElements()) {
                Attribute att = (Attribute)enumer.nextElement();
                name = att.getName().toString();
                String value = (String)att.getValue();
                // The prefix is matched case-sensitively, and the remaining name is compared
                // ignoring case, as for child elements.
                if (name.startsWith("MANTIS:")) {
                    name = name.substring(7);
                    if (name.equalsIgnoreCase("ragged")) {
                        eio.ragged = value;
                    } else if (name.equalsIgnoreCase("indent")) {
                        eio.indent = value;
                    } else if (name.equalsIgnoreCase("label")) {
                        eio.label = value;
                    } else if (name.equalsIgnoreCase("mutable")) {
                        // The attribute form sets only mutable; mut_href and replicableButtons are
                        // set only from child elements.
                        eio.mutable = value;
                    } else if (name.equalsIgnoreCase("prepend")) {
                        eio.prepend = value;
                    } else if (name.equalsIgnoreCase("replicable")) {
                        eio.replicable = value;
                    } else if (name.equalsIgnoreCase("display")) {
                        // Unlike a display child, the attribute value is used as given, with no
                        // textarea default, before the width rule is applied.
                        eio.display = value;
                        
                        if (value.equalsIgnoreCase("textarea") ||
                            value.equalsIgnoreCase("anchorBox"))
                        {
                            if (eio.width == null) { eio.width = "46"; }
                        } else if (value.equalsIgnoreCase("textbox") ||
                                   value.equalsIgnoreCase("anchor") ||
                                   value.equalsIgnoreCase("mailto") ||
                                   value.equalsIgnoreCase("listboxAlternate"))
                        {
                            // Width defaults here only if neither a child nor an earlier attribute
                            // set it.
                            if (eio.width == null) { eio.width = "47"; }
                        }
                    } else if (name.equalsIgnoreCase("bgcolor")) {
                        eio.bgcolor = value;
                    } else if (name.equalsIgnoreCase("section")) {
                        eio.section = value;
                    } else if (name.equalsIgnoreCase("default")) {
                        // Fills value only when no RDF:Value or default child left one, since
                        // children were read first.
                        eio.dflt = value;
                        if (eio.value == null) {
                            eio.value = eio.dflt;
                        }
                    } else if (name.equalsIgnoreCase("color")) {
                        eio.color = value;
                    } else if (name.equalsIgnoreCase("header")) {
                        eio.header = value;
                    } else if (name.equalsIgnoreCase("heading")) {
                        eio.heading = value;
                    } else if (name.equalsIgnoreCase("help")) {
                        eio.help = value;
                    } else if (name.equalsIgnoreCase("image")) {
                        eio.image = value;
                    } else if (name.equalsIgnoreCase("img")) {
                        eio.img = value;
                    } else if (name.equalsIgnoreCase("width")) {
                        eio.width = value;
                    } else if (name.equalsIgnoreCase("height")) {
                        eio.height = value;
                    } else if (name.equalsIgnoreCase("maxHeight")) {
                        eio.maxHeight = value;
                    } else if (name.equalsIgnoreCase("noautosize")) {
                        eio.noautosize = value;
                    } else if (name.equalsIgnoreCase("enlarger")) {
                        eio.enlarger = value;
                    } else if (name.equalsIgnoreCase("href")) {
                        eio.href = value;
                    } else if (name.equalsIgnoreCase("hr")) {
                        eio.hr = value;
                    } else if (name.equalsIgnoreCase("br")) {
                        eio.br = value;
                    } else if (name.equalsIgnoreCase("map")) {
                        eio.map = value;
                    } else if (name.equalsIgnoreCase("index")) {
                        eio.index = value;
                    } else if (name.equalsIgnoreCase("searchable")) {
                        eio.searchable = value;
                    } else if (name.equalsIgnoreCase("import")) {
                        // The attribute sets imprt only; no nested record is created for it.
                        eio.imprt = value;
                    } else if (name.equalsIgnoreCase("datacheck")) {
                        eio.datacheck = value;
                    }
                } else if (name.equalsIgnoreCase("RDF:Value")) {
                    eio.value = value;
                }
            }
            // Both returns give the same record; the early return only ends the attribute branch.
            return eio;
        }

        return eio;
    }

//===========================================================================

    /**
     * Provides a toString() API for instances of this class.
     * 
     * @return A toString representation of this object.
     */
    @Override
    public String toString() {
        // Dumps every field on its own line, with strings quoted so that null and empty values can
        // be told apart.
        StringBuffer buf = new StringBuffer();
        buf.append("name              = '" + name              + "'" + nL);
        buf.append("value             = '" + value             + "'" + nL);
        buf.append("ragged            = '" + ragged            + "'" + nL);
        buf.append("indent            = '" + indent            + "'" + nL);
        buf.append("label             = '" + label             + "'" + nL);
        buf.append("mutable           = '" + mutable           + "'" + nL);
        buf.append("mut_href          = '" + mut_href          + "'" + nL);
        buf.append("prepend           = '" + prepend           + "'" + nL);
        buf.append("replicable        = '" + replicable        + "'" + nL);
        buf.append("replicableButtons = '" + replicableButtons + "'" + nL);
        buf.append("display           = '" + display           + "'" + nL);
        buf.append("bgcolor           = '" + bgcolor           + "'" + nL);
        buf.append("section           = '" + section           + "'" + nL);
        buf.append("dflt              = '" + dflt              + "'" + nL);
        buf.append("header            = '" + header            + "'" + nL);
        buf.append("help              = '" + help              + "'" + nL);
        buf.append("image             = '" + image             + "'" + nL);
        buf.append("img               = '" + img               + "'" + nL);
        buf.append("width             = '" + width             + "'" + nL);
        buf.append("height            = '" + height            + "'" + nL);
        buf.append("maxHeight         = '" + maxHeight         + "'" + nL);
        buf.append("noautosize        = '" + noautosize        + "'" + nL);
        buf.append("enlarger          = '" + enlarger          + "'" + nL);
        buf.append("href              = '" + href              + "'" + nL);
        buf.append("hr                = '" + hr                + "'" + nL);
        buf.append("br                = '" + br                + "'" + nL);
        buf.append("map               = '" + map               + "'" + nL);
        buf.append("imprt             = '" + imprt             + "'" + nL);
        buf.append("heading           = '" + heading           + "'" + nL);
        buf.append("searchable        = '" + searchable        + "'" + nL);
        buf.append("index             = '" + index             + "'" + nL);
        buf.append("datacheck         = '" + datacheck         + "'" + nL);
        buf.append("color             = '" + color             + "'" + nL);
        buf.append("displayHook       = '" + displayHook       + "'" + nL);
        // The vectors print through Vector's toString, which lists their elements in order.
        buf.append("hooks      = " + hooks      + nL);
        buf.append("hookNames  = " + hookNames  + nL);
        buf.append("hookInstances = " + hookInstances  + nL);
        buf.append("error = " + error  + nL);
        buf.append("warning = " + warning  + nL);
        // Each child record is printed by its own toString, so the dump covers the whole subtree.
        // Because parentEIO and self are not printed, the dump never climbs back up the tree.
        buf.append("displayableChildren = " + displayableChildren  + nL);
        buf.append("displayableChildrenSize" + displayableChildrenSize  + nL);
        buf.append("displayable_content = " + this.displayable_content       + nL);
          
        return buf.toString();
    }

//===========================================================================
}
