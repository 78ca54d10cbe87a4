/*
 * Renders and edits Dublin Core style elements that carry DC:Scheme and DC:Qualifier children,
 * plus a controlled/uncontrolled flag stored under RB:auth/RB:state. The display methods build
 * HTML fragments: displayLabel shows scheme and qualifier pickers, displayTableCell turns a
 * controlled URL value into a link, and displayReplicable adds an auth/unauth button. run consumes
 * the actions those buttons submit and flips the state. It also checks URL identifiers and
 * Published dates. State is shared through the element tree, the hook's args map (the "oldurl"
 * entry) and the inherited action field, which run sets to MEDIT or edit.
 */
package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.jassi.JaSSI;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.mantis.EditSessionInfo;
import ORG.fenrotra.mantis.ElementInfoObject;
import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.xml.om.Element;

import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.Vector;

public class DCURLHook extends MantisHook
{
    private static final String date_error = 
         "Error in date field, must be YYYY, YYYY-MM-DD, YYYY-MM,"+
         " or YYYY-YYYY";
    private static final String date_range_error = 
           "Error in date field, value out of range";

    /**
     * The request manager is found by the current thread's name. The per-database flag
     * "<dbname>_UTF8" (for dbname "catalog", the key "catalog_UTF8") decides which encoder
     * escape() uses later.
     */
    public DCURLHook()
    {
        RequestManager rMngr = JaSSI.getRequestManager(Thread.currentThread().getName());
        UserStateObject user  = rMngr.user;
        String tmp = (String)(user.get("dbname"))+"_UTF8";
        this.UTF8Encode = user.getBoolean(tmp);
    }
    
    public String displayContentLabel
    (
     String action, ElementInfoObject eio, MantisXML xmltree, 
     boolean editable, boolean templateEditor, StringBuffer buf, String id)
    {
	
        String value = eio.value;

        // A blank value hides the element entirely by clearing its displayable flags and child
        // count. On the "cleanUpDC" pass the element is removed from the tree, and id must then
        // parse as an integer or a NumberFormatException escapes.
        if(value == null || value.trim().equals(""))
        {
            // no value
            eio.displayable_content = false;
            eio.displayableChildrenSize = 0;
            eio.displayableChildren.setSize(0);
            if(action.equals("cleanUpDC"))
            { // being called at the end of processing to clean up container
                int nID = Integer.parseInt(id);
                xmltree.removeElement(nID);
            }
            return "";
        }
       
        String name = null;
        String label = null;
		String scheme = null;
		String modifier = null;
        StringBuffer sb = new StringBuffer();
		Element elScheme = null;
		Element elMod = null;
		Element elLabel = null;

        // The output opens a row and cell and nests a small table: a bold label row, then optional
        // scheme and qualifier rows.
        name = eio.label;

        sb.append("<tr><td valign=\"top\" align=\"left\" nowrap>");
        sb.append("<table border=\"0\">\n");
        sb.append("<tr>\n");
        // label row
        sb.append("<td><b>"+name+"</b></td>\n");
        sb.append("</tr>\n");

		//try and find the scheme element
		elScheme = MantisXML.findChild(eio.self, "DC:Scheme");
		// ".No Scheme" and "Unqualified" are treated the same as a missing value, so placeholder
		// choices never reach the display.
		if(elScheme != null)
		{
			//if scheme exists, get its value
			scheme = MantisXML.getValue(elScheme);
			//scheme should contain a tag MANTIS:Label
			label = MantisXML.getValue(elScheme, "MANTIS:Label");
			//if scheme has no value, then ".No Scheme" may be the value
			//that being filled into it
			if(scheme == null || scheme.trim().equals(".No Scheme") ||
				scheme.trim().equals("Unqualified"))
				scheme = "";
			// scheme is non-null here because the check above replaced null with "".
			if(!scheme.equals("")) //ok, only print if above 2 checks fail...
			{
				sb.append("<tr>\n");
				sb.append("<td><i>&nbsp;"+label+"</i> ");
				sb.append(htmlEncode(scheme)+"</td>\n");
				sb.append("</tr>\n");
			}
		}

		//try and find the modifier/qualifier element
		elMod = MantisXML.findChild(eio.self,"DC:Qualifier");
		// Mirrors the scheme handling, with ".No Modifier" and "Unqualified" as the placeholder
		// values.
		if(elMod != null)
		{
			modifier = MantisXML.getValue(elMod);
			label = MantisXML.getValue(elMod, "MANTIS:Label");
			//if modifier has no value, then ".No Modifier" may be the value
			//that being filled into it
			if(modifier == null || modifier.trim().equals(".No Modifier") ||
				modifier.trim().equals("Unqualified"))
				modifier = "";
			if(!modifier.equals("")) //ok, only print if above 2 checks fail...
			{
				sb.append("<tr>\n");
				sb.append("<td>&nbsp;<i>"+label+"</i> ");
				sb.append(htmlEncode(modifier)+"</td>\n");
				sb.append("</tr>\n");
			}
		}

        sb.append("</table>\n</td>");

        return sb.toString();
    }





    public String displayLabel
    (
     String action, ElementInfoObject eio, MantisXML xmltree, 
     boolean editable, boolean templateEditor, StringBuffer buf, String id)
            
    {
        StringBuffer sb = new StringBuffer();

        // Either child may be absent, in which case its form id stays null and its picker is
        // skipped or shown locked.
        Element elscheme = MantisXML.findChild(eio.self, "DC:Scheme");
        Element elmod = MantisXML.findChild(eio.self,"DC:Qualifier");

		Hashtable tmp;
		// The entity table is keyed by "<dbname>:<templateName>". It holds the "main" list of
		// element names, the "defaultSchemes" and "defaultMods" maps, and per-element vectors
		// stored under "<name>.scheme" and "<name>.mod".
		String key = xmltree.mu.dbname+":"+xmltree.mu.templateName;
		tmp = (Hashtable)xmltree.getEntity(key);

        //get inner hash with mappings to landing location
        Hashtable defaultSchemes = (Hashtable)tmp.get("defaultSchemes");
        Hashtable defaultMods = (Hashtable)tmp.get("defaultMods");
        Vector main = (Vector)tmp.get("main");

        Vector sub = null;
        Vector sub2 = null;

        //id for scheme element
        String schemeid = null;
        String modid = null;

        //eio.name contains prefix 
        String elname = eio.name.substring(eio.name.indexOf(":")+1);

        String scheme="";
        String modifier = "";

		String javascript = "";
		String javascript2 = "";
        String state = getState(xmltree, eio.self);

        String listname = null;

        if(elscheme != null)
            schemeid = xmltree.getElementID(elscheme);
        if(elmod != null)
            modid = xmltree.getElementID(elmod);

        // In the template editor nothing is rendered and an empty string is returned.
        if(!templateEditor)
        {
            String label = eio.label;
            if(label == null || label.equals(""))
                label = elname;

            sb.append("<tr><td valign=\"top\" align=\"left\" nowrap>\n");

            //find this element's entry in the main list
            int i;
            // If no entry matches, i ends at main.size() and listname holds the last entry, or
            // stays null for an empty list. That listname is then used for the default lookups.
            for(i=0;i<main.size();i++)
            {
                listname = (String)main.elementAt(i);
                if(listname.equals(elname))
                    break;
            }

            sb.append("<table border=\"0\">\n");
            sb.append("<tr>\n");
            sb.append("<td align=\"left\">\n");
            sb.append("<b>"+label+"</b>\n");
            sb.append("</td>");
            sb.append("</tr>");
            sb.append("<tr>\n");
            sb.append("<td align=\"left\">\n");

            if(elscheme != null)
            {
                // The option vector is read only while the list position plus one is below the
                // entity table's entry count. Otherwise sub stays null and displaySmartListbox
                // prints its error text instead of a list.
                if(i+1 < tmp.size())
                    sub = (Vector)tmp.get(elname+".scheme");
                //use the stored value, otherwise fall back to the default
                if(MantisXML.findChild(elscheme,"RDF:Value") != null)
                    scheme = MantisXML.getValue(elscheme);
                else
                    scheme = (String)defaultSchemes.get(listname+".scheme");
                // A stored string "null", in any case, counts as no scheme.
                if(scheme == null || scheme.equalsIgnoreCase("null"))
                    scheme = "";
            }

            if(elmod != null)
            {
                if(i+1 < tmp.size())
                    sub2 = (Vector)tmp.get(elname+".mod");
                if(MantisXML.findChild(elmod,"RDF:Value") != null)
                    modifier = MantisXML.getValue(elmod);
                else
                    modifier = (String)defaultMods.get(listname+".mod");
                if(modifier == null || modifier.equalsIgnoreCase("null"))
                    modifier = "";
            }

            // A controlled element gets a one-entry select whose onChange snaps back to index 0,
            // so the value can't be changed in the form. The "Scheme" caption is shown when empty,
            // but the option value stays the saved empty val.
            if(state != null && state.equals("controlled"))
            {
                // controlled: show a locked list holding only the current value
                String val = scheme;
                if(scheme.equals(""))
                    scheme = "Scheme";
                sb.append("\n&nbsp;<select name=\""+schemeid+
                          "\" size=1 onChange=\"this.selectedIndex=0\">\n"+
                          "<option value=\""+htmlEncode(val)+"\" selected>"+htmlEncode(scheme)+"</option>\n"+
                          "<option value=\"\">______________</option>\n"+
                          "</select>\n");
            }
            else
            {
                sb.append("\n&nbsp;");
                displaySmartListbox(scheme, schemeid, sub, null, sb, javascript2);
            }

            // The qualifier picker appears only when its vector has more than two entries, so a
            // list holding just a title and a separator is not shown.
            if(sub2 != null && sub2.size() > 2)
            {
                sb.append("<br>\n");
                if(state != null && state.equals("controlled"))
                {
                    String val = modifier;
                    if(modifier.equals(""))
                        modifier = "Qualifier";
                    sb.append("\n&nbsp;<select name=\""+modid+
                              "\" size=1 onChange=\"this.selectedIndex=0\">\n"+
                              "<option value=\""+htmlEncode(val)+"\" selected>"+htmlEncode(modifier)+"</option>\n"+
                              "<option value=\"\">______________</option>\n"+
                              "</select>\n");
                }
                else
                {
                    sb.append("&nbsp;");
                    displaySmartListbox(modifier, modid, sub2, null, sb, javascript2);
                }
            }

            sb.append("</td>");
            sb.append("</tr>");
            // The hidden "secondIndex<schemeid>" field is emitted empty, named after the scheme
            // element's id.
            sb.append("<input type=\"hidden\" name=\"secondIndex"+schemeid+
                      "\" value=\"\">\n");
            sb.append("</table>");
            sb.append("</td>\n");
		} //end of "if(!templateEditor)"

        return sb.toString();
    }





    public String displayContentValue
    (
     String action, ElementInfoObject eio, MantisXML xmltree, 
     boolean editable, boolean templateEditor, StringBuffer buf, String id)
    {
        String out = null;

        // Delegates entirely, so content values and table cells render the same way.
        out = displayTableCell(action, eio, xmltree, editable, templateEditor, buf, id);
        return out;
    }


 



 
    public String displayTableCell
    (
     String action, ElementInfoObject eio, MantisXML xmltree, 
     boolean editable, boolean templateEditor, StringBuffer buf, String id
    )
    {
        // if the state of this element is controlled, make URL a link
		String state = getState(xmltree, eio.self);
		String scheme = getScheme(xmltree,eio.self);
		// A null return means this hook produces no cell here. That happens unless the scheme
		// equals "url" in any case and the state is exactly "controlled".
		if( state == null )
			return null;

		if( scheme == null)
			return null;

		if( scheme.equalsIgnoreCase("url") &&
			state.equals("controlled")
			)
		{// return link string
			StringBuffer sb = new StringBuffer();

			// With raggedDisplay the link is returned without its surrounding td cell.
			if (!xmltree.raggedDisplay)
	            sb.append("<td valign=\"top\">\n");
            // Absolute http/https values are linked as given. Any other value gets the prefix from
            // getPrefix, so prefix "/files/" and value "report.pdf" give href "/files/report.pdf",
            // while the link text shows only the raw value.
            if (eio.value.startsWith("http://") || eio.value.startsWith("https://"))
			{
	            sb.append("   <a href=\""+htmlEncode(eio.value)+"\" target=_new>"+
		            		escape(eio.value)+"</a>");
			}
            else
			{
	            String prefix = getPrefix(xmltree);
	            if( prefix == null )
	            	prefix = "";
	            sb.append("   <a href=\""+htmlEncode(prefix+eio.value)+"\" target=_new>"+
		            		escape(eio.value)+"</a>");
			}
            if (!xmltree.raggedDisplay)
	            sb.append("</td>\n");
			
			return sb.toString();
		}

		//element is not both "url" AND "controlled", return null
		return null;
    }



 

    public String displayReplicable
    (
     String action, ElementInfoObject eio, MantisXML xmltree, 
     boolean editable, boolean templateEditor, StringBuffer buf, String id)
    {
        // here we need to strip off the default "delete replicable" stuff
        String state;
        StringBuffer sb = new StringBuffer();
		String tmp = null;
		String s = null;
		int len = -1;

        // The tree's default replicable markup is built first and then edited in place.
        xmltree.displayReplicable(eio, sb, id, templateEditor);

        // here we need to strip off the contents of the displayReplicable
        //   call above so we can continue how we like it
        state = getState(xmltree, eio.self);
        if(state == null)
            state = "";

		len = sb.length();
		
		tmp = sb.toString();
		// Removes the last six characters, described by the existing comment as the closing td
		// tag, so the button can be placed inside the same cell before it is closed again. Markup
		// shorter than six characters would make substring throw.
		s = tmp.substring(0,len-6);
        sb.setLength(0);
        sb.append(s);

 		//take out the </td> tag

        sb.append("\n");
        // The button submits "unauth<id>" for a controlled element or "auth<id>" otherwise. run
        // matches these exact strings to flip the state of this one element.
        if (state.equals("controlled"))
        {
          sb.append("<a href=\"javascript:document.f.myaction.value='unauth" +
                    id + "';document.f.submit();\" border=\"0\">"+
                    "<img src=\"&StyleTable.images.edit;\""+
                    " border=\"0\" alt=\"Edit\"></a>");
        }
        else
        {
          sb.append("<a href=\"javascript:document.f.myaction.value='auth"+
                    id + "';document.f.submit();\" border=\"0\">"+
                    "<img src=\"&StyleTable.images.accept;\""+
                    " border=\"0\" alt=\"Check\"></a>");
        }
		
        sb.append("\n");
        sb.append("</td>");

        return sb.toString();
    }





    public boolean run
    (
     String action, Element el, MantisXML xmltree
    )
    {
        // Make sure these stay before the editing of state and what not...
        Element elscheme = xmltree.getElement(el,"DC:Scheme");
        Element scheme_el = (MantisXML.findChild(el,"DC:Scheme"));
        Element error_el = null;
        String val = MantisXML.getValue(elscheme);
        String tag = (el.getTagName().toString());
        String scheme = "";
        String value = null;

		String sOldUrl = null;
		String sTestUrl = null;

		boolean bNeedValidate = false;

		java.net.URL u;
		u = null;

        //Get EditSessionInfo object from hashtable
        EditSessionInfo esi = (EditSessionInfo) xmltree.getEntity("esi");

        if(val != null && val.startsWith("_"))
        { //delete this scheme, warning in display function
            xmltree.setValue(elscheme, "");
        }

		if( scheme_el != null)
		{
			// The scheme used for the checks below is the scheme element's RDF:Value child, not
			// its direct text.
			scheme = MantisXML.getValue(scheme_el,"RDF:Value");
		}

		// URL checking applies only to DC:Identifier with scheme exactly "URL", and never on
		// cancel or display.
		if( tag.equals("DC:Identifier") &&
			scheme!=null && scheme.equals("URL") &&
		   	!action.equals("cancel") && !action.equals("display"))
		{
			value = MantisXML.getValue(el,"RDF:Value");
			if( value != null )
			{
				sOldUrl = args.get("oldurl");
				// Validation runs when the value differs from the remembered "oldurl". With
				// nothing remembered yet, it runs when the value is non-blank. An unchanged URL is
				// therefore not rechecked on every pass.
				if( sOldUrl != null ?
					!value.equals(sOldUrl) : !value.trim().equals(""))
					bNeedValidate = true;

				if( bNeedValidate ) {
					try
					{
						// Only a parseable URL replaces "oldurl". A value such as "abc" has no
						// protocol, so java.net.URL throws, the "Invalid URL" error is attached,
						// and the old entry stays, which makes the next pass check it again.
						u = new java.net.URL(value);
						removeArg("oldurl");
						addArg("oldurl",value);
					}

					catch (MalformedURLException e)
					{
						addError(el,"Invalid URL");
					}

					sTestUrl = args.get("oldurl");

				}
				else
				{
					// When no validation was needed and nothing was remembered, the (blank) value
					// is stored, so later passes compare against it.
					if(sOldUrl == null)
					{
						removeArg("oldurl");
						addArg("oldurl",value);
					}
				}
			}
		}

	// The action handling below runs only while an EditSessionInfo exists and reports doingUpdate.
	// Otherwise only the current error flag is returned.
	if(esi != null && esi.doingUpdate) // Are we valuating Elements?
	{
	    // This branch handles the button actions. validate, update, reformat and the exact string
	    // "showTemplate:" go to the date branch instead.
	    if( !action.equals("validate") && !action.equals("update")
               && !action.equals("reformat") && !action.equals("showTemplate:"))
	    {
	        if(action.startsWith("auth"))
			{
		          String id = xmltree.getElementID(el);
		          value = MantisXML.getValue(el,"RDF:Value");
		          // The id suffix must match, so "auth5" changes only the element whose id is 5.
		          // An "unauth..." action never starts with "auth", so it reaches the branch
		          // below.
		          if(action.equals("auth"+id))
	                  {
						  // Marking an empty value as controlled is refused. The error is
						  // attached, the page stays in MEDIT, and the error flag is returned
						  // immediately.
						  if(value == null || value.trim().equals(""))
						 {
							 this.action = "MEDIT";
							 addError(el,"No data entered.");
							 return isError();
						 }
						 else
						 {
						    setState(xmltree, el, "controlled");
						 // going to edit element and mark same as update
						    this.action="MEDIT";
						 }
					 
				  }
			}
			else if(action.startsWith("unauth"))
			{
			  String id = xmltree.getElementID(el);
			  if(action.equals("unauth"+id))
			  {
	                	// Clearing the state to the empty string makes the element uncontrolled
	                	// again.
	                	setState(xmltree, el, "");
				// going to edit element and mark same as update
        	                this.action="MEDIT";
			  }
			}
	    }
		// only the record date stuff below
	    else
	    {
		  value = MantisXML.getValue(el,"RDF:Value");
		  // An element that already carries a MANTIS:error child is not checked further on this
		  // pass.
		  error_el = MantisXML.findChild(el, "MANTIS:error");

		  // found element with error flags stop processing
		  if ( error_el != null )
		  {
              return isError();
		  }

		  // handle issued, pub date
		  if (tag.equalsIgnoreCase("DC:Date"))
		  {
		    // Only the length of a Published date is checked. Lengths 4, 5, 7 and 10 pass, and so
		    // does length 9 with a hyphen at index 4, so "1990-1995" passes while "1990/1995"
		    // fails. The length counts untrimmed characters, and a blank value is never an error.
		    if("Published".equalsIgnoreCase(scheme))
		    {
              // YYYY
              // YYYY-YYYY
              // YYYY-MM
              // YYYY-MM-DD
              char[] ary = (value != null) ? value.toCharArray() : new char[0];
		      int val_len = ary.length;

              // Set the value per the returned issued range
              xmltree.setValue(el,value);

              if((value != null && 
                 value.trim().length() != 0) &&
                 (val_len != 4 && val_len != 5 && val_len != 7 && val_len != 10 &&
		  !(val_len == 9 && ary[4] == '-')))
		      {
                   addError(el, date_error);   	  
			  }
		    }
		  } 

	    } // if update item
	    
 	  // After validation the page moves back to plain edit mode.
 	  if(action.equals("validate"))
	  {
	    this.action="edit";
	  }
       
	  // Return marker variable if error
	  return isError();
	} // if in update/validate mode
	else
	{
		return isError();
	}
    }

    // HTML Utilities
    private void setState(MantisXML xmltree, Element el, String status)
    {
        // Writing goes through getElement on both levels, while reading in getState uses findChild
        // and returns null when either RB:auth or RB:state is absent.
        Element auth_el = xmltree.getElement(el, "RB:auth");
        Element state_el = xmltree.getElement(auth_el, "RB:state");

        xmltree.setValue(state_el, status);
    }

    private String getState(MantisXML xmltree, Element el)
    {
        Element auth_el = null;
        Element state_el = null;

		//try and find the "auth" property
        auth_el = MantisXML.findChild(el, "RB:auth");
		if(auth_el == null)
			return null;

		//now find the sub-property of "state"
        state_el = MantisXML.findChild(auth_el, "RB:state");
        if(state_el == null)
	        return null;

	    // The returned state is compared elsewhere against "controlled". null and any other text
	    // both mean uncontrolled.
	    return MantisXML.getValue(state_el);
	}

    private String getScheme(MantisXML xmltree,Element el)
	{
	  Element scheme_el = null;

      scheme_el = MantisXML.findChild(el, "DC:Scheme");
      if( scheme_el == null)
	    return null;

	  // Returns the scheme's direct text, or null when the element has no DC:Scheme child.
	  return MantisXML.getValue(scheme_el);
	}



    private String getPrefix(MantisXML xmltree)
    {
		String prefix = null;
		
		//try and get the entity name for the address
		String entity = args.get("entityname");
		if( entity == null || entity.trim().equals("") )
		{
			prefix = args.get("prefix");
			if( prefix == null || prefix.trim().equals("") ) 
				prefix = null;
		}
		else //we have the entity name in XML file
		{
			//put them in the entity escape for URI
			entity = "&"+entity+";";
			prefix = xmltree.getRequestManager().doEntitySubstitution(entity);
		}

		//left up to the xml file and templates to have the proper
		// '/' '\' placement
		return prefix;
		
    }

    private boolean isControlled(Element el)
    {
      // Scans the CORC:hidden children whose tags start with "MARC:Tag" and reports true on the
      // first RB:Auth/RB:state whose RDF:Value is "controlled", ignoring case and surrounding
      // spaces. Without a hidden child the result is false.
      Element hiddenEl = MantisXML.findChild(el,"CORC:hidden");
      Element child = null;
      Element authEl = null;
      Element stateEl = null;

      String childName = null;
      String stateString = null;

      int size = -1;
   
      if( hiddenEl != null )
      {
        size = hiddenEl.numElements();
        for(int i=0;i<size;i++)
        {
          child = hiddenEl.getChild(i);
          childName = (child.getTagName().toString());
          if(childName.startsWith("MARC:Tag"))
          {
            authEl = MantisXML.findChild(child,"RB:Auth");
            if(authEl != null)
            {
              stateEl = MantisXML.findChild(authEl,"RB:state");
              if(stateEl != null)
              {
                stateString=MantisXML.getValue(stateEl,"RDF:Value");
                if(stateString != null && stateString.trim().equalsIgnoreCase("controlled"))
                  return true;
              }
            }
          }
        }
        return false;
      }
      return false;
    }



     public void displaySmartListbox
     (
      String value, String id, 
      Vector list, Vector values, 
      StringBuffer out, String javascript
     )
     {
		String val = "";
		StringBuffer buf = new StringBuffer();
		boolean match = false;
		int size = 0;
	        String hidden = "";
	        String test = null;

		// A null list still ends with the closing select tag appended below, but no opening tag is
		// written.
		if( list == null )
		{
			out.append("Error in retrieving list\n");
		}
		else
		{
			out.append("<select name=\""+id+"\" size=1 "+javascript+">\n");
		
			if( list != null )
			{
				if( values != null)
					size = values.size();
				for(int i=0;i < list.size();i++)
				{
		              	  val = (String)list.elementAt(i);
				  // A list entry "null" becomes an empty option.
				  if( val != null && val.equalsIgnoreCase("null"))
				   	val = "";

				   //if value is the title, make it hidden,
				   //but we will show the title
		                  if( val.equalsIgnoreCase("scheme") ||
			              val.equalsIgnoreCase("qualifier") ||
					val.startsWith("______") )
				  {
		                    hidden = " value=\"\"";
				  }
			          else
				   hidden = " value=\""+htmlEncode(val)+"\"";
				   //if there is a secondary list, check to see if
				   //there is the same list item (hidden)
		                   if(i < size )
				   {
		                      test = (String) values.elementAt(i);
				      if( test != null )
				      {
		                       if( test.equalsIgnoreCase("scheme") ||
					   test.equalsIgnoreCase("qualifier") )
					    hidden = " value=\"\"";
				       else
				          hidden = " value=\""+htmlEncode(test)+"\"";
				      }
				   }
		                  if(val != null && value != null)
		                  {
	          	            out.append("<option "+hidden);
	
				// An option is selected when it equals the current value. When the value is empty,
				// the title entry is selected instead.
				if(val.equals(value) ||
			           (value.equals("") && 
 				   (val.equalsIgnoreCase("scheme") ||
 		     val.equalsIgnoreCase("qualifier")) ))
				        {
	      			      	  out.append(" selected");
					  match = true;
					}
			              out.append(">"+htmlEncode(val)+"</option>\n");
			          }
				}
			}

			// If nothing matched, an extra selected option carrying the current value is appended,
			// so a stored "LCSH" missing from the list is kept on resubmit. A null value gives an
			// empty selected option.
			if(match == false)
			{
		           if(value == null)
			   {
			     out.append("<option   value=\"\" selected></option>\n"+buf.toString());
			   }
			   else
			   {
			     out.append("<option   value=\""+htmlEncode(value)+"\" selected>"+htmlEncode(value)+"</option>\n"+buf.toString());
			   }
			}
			else
				out.append(buf.toString());
		}
		out.append("</select>\n");

	 }

    private String escape(String str)
    {
        // The link text uses HTML entities when the database's UTF8 flag is set, and the request
        // manager's own escaping otherwise.
        if(this.UTF8Encode)
           return htmlEncode(str);
        else    
           return RequestManager.escape(str);
    }

    private static String htmlEncode(String str)
    {
        // null becomes "". The five characters & < > " ' are replaced by entities, so a"b<c
        // becomes a&quot;b&lt;c, and everything else is copied unchanged.
        if(str == null)
            return "";
        StringBuffer sb = new StringBuffer(str.length());
        for(int i=0;i<str.length();i++)
        {
            char c = str.charAt(i);
            switch(c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
