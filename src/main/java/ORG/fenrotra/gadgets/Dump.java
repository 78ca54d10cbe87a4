/*
 * Renders every key in the user's state object, with its value, as an HTML definition list under a
 * heading. buildit walks the state's key enumeration, looks up each value and appends one dt/dd
 * pair, passing both through escapeHtml so key or value text cannot inject markup.
 */
package ORG.fenrotra.gadgets;

import ORG.fenrotra.jassi.GadgetBuilder;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.UserStateObject;

import java.util.Enumeration;

/**
 * 
 *  Creates a list of all of the user's state keys and values.
 *
 */

public class Dump implements GadgetBuilder
{

    public String buildit ( RequestManager rMngr, String name)
    {
        UserStateObject user = rMngr.user;
        StringBuffer list = new StringBuffer("<H3>User State</H3><p>\n<dl>");

        String hashname = null;
        Object value = null;

        Enumeration e = user.keys();

        while (e.hasMoreElements()) {
            // Each key is cast to String, so a key of any other type throws ClassCastException and
            // aborts the whole list.
            hashname = (String) e.nextElement();
            value = user.get (hashname);
            // String.valueOf turns a null value into the text "null", so escapeHtml's null branch
            // never applies to values; a key "a<b" is written as "a&lt;b".
            list.append( "\n<dt><b>" + escapeHtml( hashname) + "</b></dt>\n<dd>" + escapeHtml( String.valueOf( value)) + "</dd>");
        }

        // With no keys the result is just the heading and an empty dl.
        list.append( "\n</dl>");
        return list.toString();
    }

    public String toString()
    {
        return "Dump (Dynamic Object Gadget)";
    }

    /**
     * Maps the five markup-significant characters to entities in one pass, so "&lt;" becomes
     * "&amp;lt;". Null yields "".
     */
    private static String escapeHtml( String text)
    {
        if ( text == null)
            return "";
        StringBuffer out = new StringBuffer( text.length());
        for ( int i = 0; i < text.length(); i++)
        {
            char c = text.charAt( i);
            switch ( c)
            {
                case '<': out.append( "&lt;"); break;
                case '>': out.append( "&gt;"); break;
                case '&': out.append( "&amp;"); break;
                case '"': out.append( "&quot;"); break;
                case '\'': out.append( "&#39;"); break;
                default: out.append( c);
            }
        }
        return out.toString();
    }

}
