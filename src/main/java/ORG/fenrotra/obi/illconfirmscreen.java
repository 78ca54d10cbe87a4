/*
 * Builds the confirmation message shown after an ILL request and stores it as illMsg. The message
 * has a success text chosen by the ILL server's service type, an optional user note, and a usage
 * count when requests are counted. Each text is a LangTable entity when supportLang is set, and
 * otherwise a style-table message or fixed English.
 */
package ORG.fenrotra.obi;

import ORG.fenrotra.isoill.IllSession;
import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.webz.ILLUserData;

/**
 * Gathers I.L.L. order confirmation info from the <tt>UserStateObject</tt> 
 * and constructs strings to be substituted into
 * the <tt>illconfirmscreen</tt> web page when appropriate.
 *
 */
public class illconfirmscreen implements JavaPage{
    /**
     * These fields are reassigned on every runit call; msgBuffer starts empty each time.
     */
    private ILLUserData iUserData;
    private StringBuffer msgBuffer;
    private String illMsg = "";

    public void runit(RequestManager rMngr) {

        String method = "illconfirmscreen.runit()";
        UserStateObject user = rMngr.user;
        StyleTable styles = (StyleTable) user.get("StyleTable");
        IllSession iSession = null;
        String illType = null;
        String note = null;

        user.out.println(1, method, "Enter method.");

        iUserData = ILLUserData.get(user);

        iSession = iUserData.illSession();
        illType = iSession.server().serviceType();

        msgBuffer = new StringBuffer();
        boolean supportLang = user.getBoolean("supportLang");

        // ISOILL, MIME_EMAIL and EMAIL each have their own success message; any other type, and a
        // null type, fall back to the generic success text.
        if (illType != null) {
            if (illType.equals("ISOILL")) {
                if (supportLang)
                    msgBuffer.append("&LangTable.msgs.ILLSuccess;");
                else
                    msgBuffer.append(styles.get("messages", "ILLISOSuccess"));
            } else if (illType.equals("MIME_EMAIL")) {
                if (supportLang)
                    msgBuffer.append("&LangTable.msgs.ILLMimeSuccess;");
                else
                    msgBuffer.append(styles.get("messages" , "ILLMimeSuccess"));
            } else if (illType.equals("EMAIL")) {
                if (supportLang)
                    msgBuffer.append("&LangTable.msgs.ILLEmailSuccess;");
                else
                    msgBuffer.append(styles.get("messages" , "ILLEmailSuccess"));
            } else { // some other type we don't know about yet!
                if (supportLang)
                    msgBuffer.append("&LangTable.msgs.ILLSuccess;");
                else
                msgBuffer.append("ILL Request Sent");
            }
        } else {
            if (supportLang)
                msgBuffer.append("&LangTable.msgs.ILLSuccess;");
            else
            msgBuffer.append("ILL Request Sent");
        }
        // user may have supplied an optional message which shall be displayed.
        note = (String) user.get("illmsg");
        // The note comes from the user, so it is passed through escapeHtml before it goes into
        // page markup; a null or empty note adds nothing.
        if (note != null && note.length() > 0)
            msgBuffer.append(" - &StyleTable.fonts.illFormMessage;"+escapeHtml(note)+"</font>");

        // When requests are counted, the message reports use against the reauthorization limit,
        // e.g. "You have used 3 of 10 requests."
        if (iUserData.countsRequests()) {
            if (supportLang) {
                msgBuffer.append("<br>&LangTable.msgs.illmsg1; ");
                msgBuffer.append(iUserData.currentCount());
                msgBuffer.append(" &LangTable.msgs.illmsg2; ");
                msgBuffer.append(iUserData.reauthoLimit());
                msgBuffer.append(" &LangTable.msgs.illmsg3;");
            } else {
                msgBuffer.append("<br>You have used ");
                msgBuffer.append(iUserData.currentCount());
                msgBuffer.append(" of ");
                msgBuffer.append(iUserData.reauthoLimit());
                msgBuffer.append(" requests.");
            }
        }
        user.put("illMsg", msgBuffer.toString());
        user.out.println(1, method, "Exit method.");
    }

    /**
     * Replaces &, <, >, double quote and single quote with HTML entities and copies every other
     * character, so a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. The buffer starts at the input
     * length and grows as entities lengthen the text.
     */
    private static String escapeHtml(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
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
