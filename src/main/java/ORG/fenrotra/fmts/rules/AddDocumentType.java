package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;

/**
 * Format an entry with the document type for any of the
 * records.  AddDocumentType expects to find linkData of 
 * the indicated FieldData that might be one of the following:
        <li>a = Article
        <li>b = Book
        <li>c = Conference
        <li>d = Address
        <li>e = Encyclopedia
        <li>f = Visual Material
        <li>g = Multiple/Generic
        <li>h = Map
        <li>i = Computer
        <li>j = Sound Recording
        <li>k = Score
        <li>l = Issue/Table of Contents
        <li>m = Mixed Material
        <li>n = Dissertation
        <li>o = Chapter/Collective Volume Issue
        <li>p = Book Collection
        <li>q = Analytic
        <li>r = Report
        <li>s = Journal/Serial
        <li>t = Publisher
        <li>u = Patent
        <li>v = BIP Reviews
        <li>w = Worldscope/WorldscopeS
        <li>x = GeoRef/GeoRefS
        <li>y = Union Lists
        <li>z = GPO's Manuscripts
        <li>1 = ECO
        <li>2 = Directory of Periodicals (MLA)
        <li>3 = Disclosure/Disclosures
 */
public class AddDocumentType extends RuleUtil implements DisplayRule {

    /**
     *
     * Format the document type and fit it into the record
     * at the current point specified in the buffer in the FormatBerUtil 
     * object. Nothing is written unless the rule has a label.
     * @param dir is the directory and field number information and field number
     * @param recordNumber is the record number
     * @param ruleSpec the array of fields, subfields, filters and weights
     * @param fmtUtil has raw data and utilities to help build the display
     * structure from the rule specification and extracted native data
     * @see ORG.fenrotra.fmts.FormatBerUtil
     */

    public void doRule(DataDir dir,
                            int recordNumber,
                            RuleSpec ruleSpec,
                            FormatBerUtil fmtUtil,
                            DisplayUserData userData) {
        // Stays null for any code not in the table, and then nothing is written.
        String resString = null;

        if (dir == null || ruleSpec == null)
            return;

        String beforeLabelWrapper,
            afterLabelWrapper,
            fieldTrailer;
        String linkData;

        beforeLabelWrapper =
            getWrapperDataFromRuleParm(
                                       ruleSpec,
                                       "beforeLabelWrapperName",
                                       "beforeFieldLabel",
                                       userData);

        afterLabelWrapper =
            getWrapperDataFromRuleParm(
                                       ruleSpec,
                                       "afterLabelWrapperName",
                                       "afterfieldlabel",
                                       userData);

        fieldTrailer =
            getWrapperDataFromRuleParm(
                                       ruleSpec,
                                       "fieldTrailerWrapperName",
                                       "fieldtrailer",
                                       userData);
        if (userData.user.out.traceOn(64)) {
            userData.user.out.println("AddDocumentType.ruleSpec: " + ruleSpec);
            userData.user.out.println(
                "fieldTrailer: '" + fieldTrailer + "'");
            userData.user.out.println(
                "beforeLabel: '" + beforeLabelWrapper + "'");
            userData.user.out.println("afterLabel: '" + afterLabelWrapper + "'");
        }

        /* get the document type code */
        linkData = getData(dir,
                           ruleSpec,
                           fmtUtil,
                           fmtUtil.doHtmlDiacritics,
                           false,
                           false,
                           getWrapperData("linebreak", "<br>", userData));

        // When the field is missing or empty, nothing is written, not even the label or trailer.
        if (linkData == null || linkData.length() == 0)
            return;

        if (userData.user.out.traceOn(64))
	    userData.user.out.println ("AddDocumentType.linkData: " + linkData);
        // Matches the whole value exactly and with case, so "A" or "ab" maps to nothing. Only the
        // single characters listed in the class comment are recognized.
        if (linkData.equals ("a"))
            resString = "Article";
        else if (linkData.equals ("b"))
            resString = "Book";
         else if (linkData.equals ("c"))
            resString = "Conference";
         else if (linkData.equals ("d"))
            resString = "Address";
         else if (linkData.equals ("e"))
            resString = "Encyclopedia";
         else if (linkData.equals ("f"))
            resString = "Visual Material";
         else if (linkData.equals ("g"))
            resString = "Multiple/Generic";
         else if (linkData.equals ("h"))
            resString = "Map";
         else if (linkData.equals ("i"))
            resString = "Computer";
         else if (linkData.equals ("j"))
            resString = "Sound Recording";
         else if (linkData.equals ("k"))
            resString = "Score";
         else if (linkData.equals ("l"))
            resString = "Issue/Table of Contents";
         else if (linkData.equals ("m"))
            resString = "Mixed Material";
         else if (linkData.equals ("n"))
            resString = "Dissertation";
         else if (linkData.equals ("o"))
            resString = "Chapter/Collective Volume Issue";
         else if (linkData.equals ("p"))
            resString = "Book Collection";
         else if (linkData.equals ("q"))
            resString = "Analytic";
         else if (linkData.equals ("r"))
            resString = "Report";
         else if (linkData.equals ("s"))
            resString = "Journal/Serial";
         else if (linkData.equals ("t"))
            resString = "Publisher";
         else if (linkData.equals ("u"))
            resString = "Patent";
         else if (linkData.equals ("v"))
            resString = "BIP Reviews";
         else if (linkData.equals ("w"))
            resString = "Worldscope/WorldscopeS";
         else if (linkData.equals ("x"))
            resString = "GeoRef/GeoRefS";
         else if (linkData.equals ("y"))
            resString = "Union Lists";
         else if (linkData.equals ("z"))
            resString = "GPO's Manuscripts";
         else if (linkData.equals ("1"))
            resString = "ECO";
        else if (linkData.equals ("2"))
            resString = "Directory of Periodicals (MLA)";
        else if (linkData.equals ("3"))
            resString = "Disclosure/Disclosures";

        if (userData.user.out.traceOn(64)) {
            userData.user.out.println("AddDocumentType.docType: " + resString);
        }

        // Output needs both a recognized code and a non-empty label. With no label, a valid code
        // is traced but never displayed, so the label also acts as the switch for this rule.
        if (resString != null && ruleSpec.label != null && ruleSpec.label.length() > 0) {
            fmtUtil.addText(labelMaker(ruleSpec.label,
                                       beforeLabelWrapper,
                                       afterLabelWrapper));

            // The type name is added as plain text, with no diacritic handling.
            fmtUtil.addText(resString);
            fmtUtil.addText(fieldTrailer);
        }

    }
}
