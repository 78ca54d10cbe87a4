package ORG.fenrotra.obi.extverb;

import ORG.fenrotra.gadgets.BookMarkFull;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.obi.util.BookMarkEntry;
import ORG.fenrotra.util.Util;
import ORG.fenrotra.webz.ZUserData;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * This class formats the selected bookmarks and sends them by e-mail to the
 * target address given by the user. <br>
 * The request supplies the following parameters:
 * <ul>
 * <li>name - the names of the bookmarks to send, separated by spaces</li>
 * <li>email - the recievers email address(es), separated by commas</li>
 * <li>person - the recievers name</li>
 * <li>note - Comments from the Sender of the email</li>
 * <li>subject - The subject of the email</li>
 * <li>from - The senders address</li>
 * </ul>
 * <br>
 * The "BookMarkEmail" entry of the FmtDisplay table supplies:
 * <ul>
 * <li><code>server</code> - the SMTP server</li>
 * <li><code>from</code> - the default sender address</li>
 * </ul>
 */
public class EmailRecs implements JavaPage {

  public EmailRecs() {
    super();
  }

  Hashtable    gadgetInfo = null;
  UserStateObject user       = null;
  DataPairs    widgets    = null;

  /**
   * Formats each selected bookmark with the query it came from and e-mails
   * the result. Goes to the "next" page on success, otherwise to "bad".
   */
  public void runit(RequestManager rMngr) {
    final String method = "EmailRecs.runit()";

    user = rMngr.user;
    widgets = rMngr.action.widgets;

    ZUserData zUserData = ZUserData.get(user);
    StyleTable dTab = (StyleTable) user.get("FmtDisplay");

    gadgetInfo =
        (Hashtable) dTab.get("BookMarkEmail");

    BookMarkFull  bmGadget = new BookMarkFull();  

    boolean supportLang = user.getBoolean("supportLang");
    
    Vector userMarks = (Vector) user.get( "userBookMarks");

    BookMarkEntry bMark = null;

    String name = null;
    StringTokenizer st = null;
    StringBuffer tmpStr = null;

    // Names are split on spaces below. Unknown names are skipped without an error.
    String list = widgets.getAll("name");

    int count = 1;

    user.out.println(1, method, "Enter method.");

    tmpStr = new StringBuffer();

    if (list != null && list.length() > 0) {
      if (userMarks != null) {

        st = new StringTokenizer(list, " ");

        while (st.hasMoreElements()) {
          name = (String) st.nextElement();

          bMark = find(userMarks, name);

          if (bMark != null) {

            // count only advances for bookmarks that were found, so the numbering stays
            // consecutive.
            tmpStr.append(String.valueOf( count++));
            if (supportLang) {
              tmpStr.append(". &LangTable.textlabels.savedrecord; ");
            }
            else {
              tmpStr.append(". Saved Record from Search: ");
            }
            
            // The query is encoded as UTF-8 bytes and then decoded with the platform default
            // charset. The text is unchanged only when that default is UTF-8.
            boolean utf8EncodeInput = user.getBoolean("UTF8EncodeInput");
            if (utf8EncodeInput) {
 
              String queryutf8;
              byte[] queryb = (byte[]) null; 
              queryutf8 = zUserData.getQuery(bMark.resultSet());
              
              try {
                queryb = queryutf8.getBytes("UTF8");
                queryutf8 = new String(queryb);
                tmpStr.append(queryutf8);
              } catch (UnsupportedEncodingException ioexc) {
                ioexc.printStackTrace();
              }
            }
            else {
              tmpStr.append(zUserData.getQuery(bMark.resultSet()));         	 
            }
            tmpStr.append("\n\n");
            // Each bookmark follows the query of the result set it was marked from.
            tmpStr.append( Util.replaceString( bmGadget.getFormattedBookMark( user, "BookMarkMail", bMark), "BREAK", "\n"));  
            tmpStr.append("\n\n");  
            bMark = null;
          }

        }
      } else {
        user.out.println( 8, "Error: No userBookMarks Found!");
      }
    } else {

      user.out.println( 8, "Error: No userBookMarks Found!");
    }
    // Called even when no bookmark was found. An empty message is never sent and leads to the
    // "bad" page.
    if (!email(tmpStr.toString(), rMngr)) {

      user.out.println( 8, "Error: Email Failed!");
      rMngr.makeNext(widgets.get("bad"));
    } else {
      rMngr.makeNext(widgets.get("next"));
    }

    user.out.println(1, method, "Exit method.");
  }

  /**
   * Returns the first bookmark whose name matches, or null.
   */
  private BookMarkEntry find(Vector userBM, String name) {

    BookMarkEntry aBookMark = null;

    Enumeration ee = userBM.elements();

    while (ee.hasMoreElements()) {
      aBookMark = (BookMarkEntry) ee.nextElement();
      if (aBookMark.name().equals(name)) {
        if (user.out.traceOn( 8)) {

          user.out.println( "Found record(" + name + ")");
        }
        return aBookMark;
      }
    }
    return null;
  }

  /*
   * Sends the message to each address given in the email parameter.
   */
  private boolean email(String message, RequestManager rMngr) {

    boolean succeed = false;
    String email = widgets.get("email");
    String name = widgets.get("person");
    String note = widgets.get("note");
    String subject = widgets.get("subject");
    String from = widgets.get("from");
    String server = (String) gadgetInfo.get("server");
    int index = -1;

    StringTokenizer st;
    Vector addrList = new Vector();
    Properties props = null;

    if (message == null || message.length() == 0) {

      return false;
    }
    try {

      // A fresh property set per request over the system properties, so the SMTP host only
      // applies to this message.
      props = new Properties(System.getProperties());

      if (server != null && server.length() > 0) {
        props.put("mail.smtp.host", server);
      }

      // A new session per request, built from the server configured above.
      Session session = Session.getInstance(props,
          null);

      if (email != null && email.length() > 0) {
        /*
         * Make everything into a list. Treat every email recipient as seperate,
         * as it will go out as a single message.
         */
        index = email.indexOf(",");

        // A comma triggers splitting on both commas and spaces. A single address without a comma
        // is used exactly as typed.
        if (index != -1) {
          st = new StringTokenizer(email, ", ");

          while (st.hasMoreElements()) {
            addrList.addElement((String) st.nextElement());
          }
        } else {
          addrList.addElement(email);
        }
      } else {
        user.out.println("You need to enter email address: for e-mail");
        return false;
      }

      Message msg = new MimeMessage(session);

      if (from == null || from.length() == 0) {
        from = (String) gadgetInfo.get("from");
      }
      msg.setFrom(new InternetAddress(from));
      if (subject != null) {
        msg.setSubject(subject);
      }
      msg.setHeader("X-Mailer", "WebZEmailer");
      msg.setSentDate(new Date());

      /*
       * Now construct the body of the message.
       */
      StringBuffer s = new StringBuffer();

      boolean supportLang = user.getBoolean("supportLang");
      if (supportLang) {
        s.append("&LangTable.textlabels.emailrec1; ");
      }
      else {
        s.append("Hello ");
      }
      
      if (name != null && name.length() > 0) {
        s.append(name);
        s.append(", ");
      }
      s.append("\n");

      String head = rMngr.doEntitySubstitution(s.toString());
      s = new StringBuffer();
      if (note != null && note.length() > 0) {
        head = head + note + "\n";
      }
      if (supportLang) {
      	  s.append("&LangTable.textlabels.emailrec2; \n");
      	  s.append("&LangTable.textlabels.emailrec3;\n\n");	
      	  s.append(message);
      	  s.append("\n&LangTable.textlabels.emailrec4;\n");
      }
      else {
        s.append("Thanks for using WebZ. \n");	
        s.append("Here are the records you requested.\n\n");
        s.append(message);
        s.append("\nThis message was generated by BookMarkEmail.\n");
      }

      // Entity substitution runs over the body and the formatted records, but not the user's note.
      msg.setText(head + rMngr.doEntitySubstitution(s.toString()));

      
      Enumeration e = addrList.elements();
      // One send per address, reusing the same message with its recipient replaced. The first
      // failure stops the remaining sends and returns false, even if earlier sends succeeded.
      while (e.hasMoreElements()) {
        msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse((String)e.nextElement(),false));
        Transport.send(msg);
      }

      return true;

    }
    catch (Exception e) {
      user.out.println("Error sending email. See server log for error");
      e.printStackTrace();
      return false;
    }
  }
}
// -------------------------- End of EmailRecs.java --------------------------
