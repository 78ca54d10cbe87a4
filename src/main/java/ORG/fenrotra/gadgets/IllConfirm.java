/*
 * Builds the HTML confirmation view of an interlibrary loan request from the user's ILL session,
 * its patron record and the bibliographic values in the current action's widgets. buildit looks up
 * the session and patron, then writes a series of two-column tables into the msgBuffer field.
 * bldLine adds one label/value row to that buffer, skipping empty values and escaping the rest.
 * weHave decides both single rows and whether an optional section appears at all. Because bldLine
 * writes to the buffer buildit creates, it is only meaningful during a buildit call.
 */
package ORG.fenrotra.gadgets;

import ORG.fenrotra.access.AccessClient;
import ORG.fenrotra.isoill.IllPatronInfo;
import ORG.fenrotra.isoill.IllSession;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.GadgetBuilder;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.jassi.access.AccessUserData;
import ORG.fenrotra.webz.ILLUserData;

public class IllConfirm
        implements GadgetBuilder {

    /**
     * Returns the assembled markup and also keeps it in the gadget field. Section order is fixed:
     * client, optional patron, home, work, delivery, billing and request sections, then the record
     * section.
     */
    public String buildit(RequestManager rMngr, String name) {
        final String method = "IllConfirm.buildit()";
        UserStateObject user = rMngr.user;
        DataPairs widgets = rMngr.action.widgets;
        StyleTable styles = (StyleTable) user.get("StyleTable");
        IllSession illSession = null;
        String illMsg = "";
        user.out.println(1, method, "Enter method.");

        // The user state must already hold ILL data with a session whose patron is set, since the
        // field reads below dereference both without a null check.
        accessClient = AccessUserData.get(user);
        iUserData = ILLUserData.get(user);
        illSession = iUserData.illSession();
        
        patron = iUserData.illSession().patron();

        // A fresh buffer per call keeps output from an earlier call on the same instance out of
        // this page.
        msgBuffer = new StringBuffer();

        // Each section heading is a header cell that opens the bookmark font and italics here.
        // endLabel then closes them and opens an empty data cell, and trailer ends the row.
        msgBuffer.append("<table>");
        msgBuffer.append("<tr><th valign=\"top\" align=\"left\">");
        msgBuffer.append("&StyleTable.fonts.bookMarkFont;");
        msgBuffer.append("<i>");
        msgBuffer.append("Client Information");
        msgBuffer.append(endLabel);
        msgBuffer.append(trailer);
        // The client section has no presence test, so its heading always appears even when every
        // client field is empty and bldLine writes no rows.
        bldLine("Client Name: ", patron.clientName);
        bldLine("Client Status: ", patron.clientStatus);
        bldLine("Client Id: ", patron.clientIdentifier);
        bldLine("Client Department: ", patron.clientDepartment);
        bldLine("Requester Note: ", illSession.requesterNote);
        msgBuffer.append("</table>");

        // The patron section appears only if at least one listed field is non-null and non-empty.
        // currencyCode is printed but not tested, so a patron with only a currency code set gets
        // no patron section.
        if ((weHave(patron.Id)) || (weHave(patron.FullName)) || (weHave(patron.FirstName))
                || (weHave(patron.LastName)) || (weHave(patron.Initials))
                || (weHave(patron.Department)) || (weHave(patron.Status))
                || (weHave(patron.Ssn)) || (weHave(patron.Phone))
                || (weHave(patron.Fax)) || (weHave(patron.Email))
                || (weHave(patron.Pager)) || (weHave(patron.Notes))
                || (weHave(patron.monetaryValue)) || (weHave(patron.paymentMethod))) {
            msgBuffer.append("<table>");
            msgBuffer.append("<tr><th valign=\"top\" align=\"left\">");
            msgBuffer.append("&StyleTable.fonts.bookMarkFont;");
            msgBuffer.append("<i>");
            msgBuffer.append("Patron Information");
            msgBuffer.append(endLabel);
            msgBuffer.append(trailer);
            bldLine("Id: ", patron.Id);
            bldLine("Name: ", patron.FullName);
            bldLine("First Name: ", patron.FirstName);
            bldLine("Last Name: ", patron.LastName);
            bldLine("Initials: ", patron.Initials);
            bldLine("Department: ", patron.Department);
            bldLine("Status: ", patron.Status);
            bldLine("SSN: ", patron.Ssn);
            bldLine("Phone: ", patron.Phone);
            bldLine("Fax: ", patron.Fax);
            bldLine("Email: ", patron.Email);
            bldLine("Pager: ", patron.Pager);
            bldLine("Notes: ", patron.Notes);
            bldLine("Monetary Value: ", patron.monetaryValue);
            bldLine("Currency Code: ", patron.currencyCode);
            bldLine("Payment Method: ", patron.paymentMethod);
            msgBuffer.append("</table>");
        }

        // The same rule applies to the home address: one non-empty home field, such as HomeCity,
        // is enough to show all seven rows, of which the empty ones are skipped.
        if ((weHave(patron.HomeExtension)) || (weHave(patron.HomeStreetNo))
                || (weHave(patron.HomePoBox)) || (weHave(patron.HomeCity))
                || (weHave(patron.HomeRegion)) || (weHave(patron.HomePostalCode))
                || (weHave(patron.HomeCountry))) {
            msgBuffer.append("<table>");
            msgBuffer.append("<tr><th valign=\"top\" align=\"left\">");
            msgBuffer.append("&StyleTable.fonts.bookMarkFont;");
            msgBuffer.append("<i>");
            msgBuffer.append("Patron Home Information");
            msgBuffer.append(endLabel);
            msgBuffer.append(trailer);
            bldLine("Address Extension: ", patron.HomeExtension);
            bldLine("Street No: ", patron.HomeStreetNo);
            bldLine("PO Box: ", patron.HomePoBox);
            bldLine("City: ", patron.HomeCity);
            bldLine("Region: ", patron.HomeRegion);
            bldLine("Postal Code: ", patron.HomePostalCode);
            bldLine("Country: ", patron.HomeCountry);
            msgBuffer.append("</table>");
        }
        // Work address fields follow the same test-then-print pattern as the home block, with the
        // same seven labels.
        if ((weHave(patron.WorkExtension)) || (weHave(patron.WorkStreetNo))
                || (weHave(patron.WorkPoBox)) || (weHave(patron.WorkCity))
                || (weHave(patron.WorkRegion)) || (weHave(patron.WorkPostalCode))
                || (weHave(patron.WorkCountry))) {
            msgBuffer.append("<table>");
            msgBuffer.append("<tr><th valign=\"top\" align=\"left\">");
            msgBuffer.append("&StyleTable.fonts.bookMarkFont;");
            msgBuffer.append("<i>");
            msgBuffer.append("Patron Work Information");
            msgBuffer.append(endLabel);
            msgBuffer.append(trailer);
            bldLine("Address Extension: ", patron.WorkExtension);
            bldLine("Street No: ", patron.WorkStreetNo);
            bldLine("PO Box: ", patron.WorkPoBox);
            bldLine("City: ", patron.WorkCity);
            bldLine("Region: ", patron.WorkRegion);
            bldLine("Postal Code: ", patron.WorkPostalCode);
            bldLine("Country: ", patron.WorkCountry);
            msgBuffer.append("</table>");
        }
        // Delivery data comes from the ILL session rather than the patron record, and every
        // printed delivery field is also part of the test.
        if ((weHave(illSession.deliveryName)) || (weHave(illSession.deliveryExtension))
                || (weHave(illSession.deliveryStreetNo)) || (weHave(illSession.deliveryPoBox))
                || (weHave(illSession.deliveryCity)) || (weHave(illSession.deliveryRegion))
                || (weHave(illSession.deliveryCountry)) || (weHave(illSession.deliveryPostalCode))
                || (weHave(illSession.deliveryService)) || (weHave(illSession.electronicDeliveryDescription))
                || (weHave(illSession.deliveryFax)) || (weHave(illSession.deliveryEmail))) {
            msgBuffer.append("<table>");
            msgBuffer.append("<tr><th valign=\"top\" align=\"left\">");
            msgBuffer.append("&StyleTable.fonts.bookMarkFont;");
            msgBuffer.append("<i>");
            msgBuffer.append("Delivery Information");
            msgBuffer.append(endLabel);
            msgBuffer.append(trailer);
            bldLine("Name: ", illSession.deliveryName);
            bldLine("Address Extension: ", illSession.deliveryExtension);
            bldLine("Street No: ", illSession.deliveryStreetNo);
            bldLine("PO Box: ", illSession.deliveryPoBox);
            bldLine("City: ", illSession.deliveryCity);
            bldLine("Region: ", illSession.deliveryRegion);
            bldLine("Country: ", illSession.deliveryCountry);
            bldLine("Postal Code: ", illSession.deliveryPostalCode);
            bldLine("Service Type: ", illSession.deliveryService);
            bldLine("Electronic Service: ", illSession.electronicDeliveryDescription);
            bldLine("Fax: ", illSession.deliveryFax);
            bldLine("Email: ", illSession.deliveryEmail);

            msgBuffer.append("</table>");
        }
        // billingCurrencyCode is printed but not tested, so a currency code alone does not make
        // the billing section appear.
        if ((weHave(illSession.billingName)) || (weHave(illSession.billingExtension))
                || (weHave(illSession.billingStreetNo)) || (weHave(illSession.billingPoBox))
                || (weHave(illSession.billingCity)) || (weHave(illSession.billingRegion))
                || (weHave(illSession.billingCountry)) || (weHave(illSession.billingPostalCode))
                || (weHave(illSession.billingMonetaryValue)) || (weHave(illSession.billingAccountNumber))) {
            msgBuffer.append("<table>");
            msgBuffer.append("<tr><th valign=\"top\" align=\"left\">");
            msgBuffer.append("&StyleTable.fonts.bookMarkFont;");
            msgBuffer.append("<i>");
            msgBuffer.append("Billing Information");
            msgBuffer.append(endLabel);
            msgBuffer.append(trailer);
            bldLine("Name: ", illSession.billingName);
            bldLine("Address Extension: ", illSession.billingExtension);
            bldLine("Street No: ", illSession.billingStreetNo);
            bldLine("PO Box: ", illSession.billingPoBox);
            bldLine("City: ", illSession.billingCity);
            bldLine("Region: ", illSession.billingRegion);
            bldLine("Country: ", illSession.billingCountry);
            bldLine("Postal Code: ", illSession.billingPostalCode);
            bldLine("Monetary Value: ", illSession.billingMonetaryValue);
            bldLine("Currency Code: ", illSession.billingCurrencyCode);
            bldLine("Account No: ", illSession.billingAccountNumber);
            msgBuffer.append("</table>");
        }

        // This section mixes sources: the compliance value comes from the session and the
        // need-before date from the patron.
        if ((weHave(illSession.copyrightCompliance)) || (weHave(patron.needBeforeDate))) {
            msgBuffer.append("<table>");
            msgBuffer.append("<tr><th valign=\"top\" align=\"left\">");
            msgBuffer.append("&StyleTable.fonts.bookMarkFont;");
            msgBuffer.append("<i>");
            msgBuffer.append("Request Information");
            msgBuffer.append(endLabel);
            msgBuffer.append(trailer);
            bldLine("Copyright Compliance: ", illSession.copyrightCompliance);
            bldLine("Needbefore Date: ", patron.needBeforeDate);
            msgBuffer.append("</table>");
        }

        // use item information from widgets
        msgBuffer.append("<table>");
        // The record section always appears and reads its values from the request widgets by key.
        // Any key with no usable value simply produces no row.
        msgBuffer.append("<tr><th valign=\"top\" align=\"left\">");
        msgBuffer.append("&StyleTable.fonts.bookMarkFont;");
        msgBuffer.append("<i>");
        msgBuffer.append("Record Information");
        msgBuffer.append(endLabel);
        msgBuffer.append(trailer);
        bldLine("Title: ",		widgets.get("BibTitle") );
        bldLine("Subtitle: ",	widgets.get("BibSubTitle") );
        bldLine("Author: ",		widgets.get("BibAuthor") );
        bldLine("Edition: ",	widgets.get("BibEdition") );
        bldLine("Place: ",		widgets.get("BibPubPlace") );
        bldLine("Date: ",		widgets.get("BibPubDate") );
        bldLine("Publisher: ",	widgets.get("BibPublisher") );
        bldLine("Series: ",		widgets.get("BibSeries") );
        bldLine("Dissertation: ", widgets.get("BibDissertation") );
        bldLine("ISBN: ",		widgets.get("BibISBN") );
        bldLine("ISSN: ",		widgets.get("BibISSN") );
        bldLine("Uniform Title: ", widgets.get("BibUniformTitle") );
        bldLine("Call Number: ", widgets.get("BibCallNumber") );
        bldLine("Sponsoring Body: ", widgets.get("BibSponsBody") );
        bldLine("Article Date: ", widgets.get("BibPubDateofComp") );
        bldLine("Article Author: ",widgets.get("BibArticleAuthor") );
        bldLine("Article Title: ",widgets.get("BibArticleTitle") );
        bldLine("Article Pages: ",widgets.get("BibPagination") );
        bldLine("Article Volume: ", widgets.get("BibVolume") );
        bldLine("Issue No: ",	widgets.get("BibIssue") );
        bldLine("OCLC No: ",	widgets.get("BibOCLCNum") );
        bldLine("LCCN: ",		widgets.get("BibLCCN") );
        bldLine("ItemType: ",	widgets.get("BibItemType") );
        // The service type is read from a widget key without the Bib prefix that the other record
        // keys use.
        bldLine("Ill Type: ",	widgets.get("IllServiceType") );

        bldLine("Verified: ",	widgets.get("BibVerification") );
        bldLine("Source: ",		widgets.get("BibSource") );
        bldLine("Possible Lenders: ", widgets.get("BibSendToList") );
        msgBuffer.append("</table>");

        // The result is stored in the gadget field before returning, so the instance keeps the
        // last page it built.
        gadget = msgBuffer.toString();

        user.out.println(1, method, "Exit method.");
        return gadget;
    }

    /**
     * Writes one table row only when data is non-empty. The label is appended as given, while the
     * data is escaped. For example, ("City: ", "") adds nothing, and ("City: ", "A&B") adds a row
     * whose value cell reads A&amp;B.
     */
    protected void bldLine(String label, String data) {
        if (weHave(data)) {
            msgBuffer.append("<tr><th valign=\"top\" align=\"left\">");
            // Data rows use the form-label font instead of the bookmark font used in section
            // headings. The two non-breaking spaces indent the label under its heading.
            msgBuffer.append("&StyleTable.fonts.illFormLabel;");
            msgBuffer.append("<i>");
            msgBuffer.append("&nbsp;&nbsp;");
            msgBuffer.append(label);
            msgBuffer.append(endLabel);
            msgBuffer.append(escapeHtml(data));
            msgBuffer.append(trailer);
        }
    }

    /**
     * Escapes the five HTML-significant characters, so a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
     * It throws on null, which is why callers check with weHave first. The 16 extra characters are
     * only the starting capacity, and longer output grows the buffer.
     */
    private static String escapeHtml(String text) {
        StringBuffer out = new StringBuffer(text.length() + 16);
        // Works char by char; surrogate pairs pass through unchanged because neither half matches
        // a case.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Only null and the zero-length string count as missing. A value of a single space counts as
     * present and produces a row with a blank-looking value.
     */
    protected boolean weHave(String data) {
        if (data != null && data.length() != 0)
            return true;
        else
            return false;
    }

    /**
     * Gives a fixed description, independent of any request or user state.
     */
    public String toString() {
        return "IllConfirm (Dynamic Object Gadget)";
    }

    /**
     * Set on each buildit call from the user state, alongside patron below. Kept as fields rather
     * than locals.
     */
    private ILLUserData iUserData;
    private IllPatronInfo patron;
    private String gadget = "";
    private AccessClient accessClient;
    /**
     * Shared output buffer: buildit replaces it at the start of each call, and bldLine appends to
     * whatever buffer is current.
     */
    private StringBuffer msgBuffer;
    private String nL = "<br>";
    private String tab = nL + "  ";
    private String begLabel = "<tr><th valign=\"top\" align=\"left\">&StyleTable.fonts.illFormHeader;<i>";
    /**
     * Closes the label cell's italics and font, then opens the value cell in the form-label font.
     * The escaped data follows directly.
     */
    private String endLabel = "</i></font></th><td valign=\"top\" align=\"left\">&StyleTable.fonts.illFormLabel;";
    /**
     * Closes the value cell and the row. Both heading rows and data rows end with it.
     */
    private String trailer = "</td></tr>";

}
