/*
 * Renders a MARC-style bibliographic record, held as a DataDir tree of fields and subfields, into
 * display text by appending pieces through the inherited fmtUtil. Most output is HTML table rows
 * with labels, trailers and search hotlinks; holdings can also be written as plain text. Each add
 * method picks a group of field tags, optionally writes a label, walks the matching fields and
 * passes each one to a family of private subfield helpers. Those helpers write "hot" subfields at
 * once and park the rest in subfieldVec or hotfieldVec, flagged by haveFields and haveHotFields,
 * and the calling method flushes and clears that shared state before the next field. addTitle,
 * addAuthor and addISSN also store title, author and ISSN, which createHoldings reads to build its
 * link, so they must run before it for those values to appear.
 */
package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.Diacritic;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.WebZFormatter;
import ORG.fenrotra.jassi.StyleTable;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Vector;

/**
 *  This class formats fields in a DRA marc (MarcCatalog) record for display
 *  using HTML format.
 */
public class MarcCatalogFmt extends WebZFormatter {

    /**
     * Label markup: labelMaker returns begLabel + text + endLabel, and addTitle closes its
     * hand-built Title header with endLabel, so both must be set before any labelled output is
     * produced.
     */
    protected String begLabel;
    protected String endLabel;
    protected String header;
    /**
     * Written after a labelled block. The single-path methods such as addEdition or
     * addUniformTitle pass it on every call, while the field-walking methods write it only when
     * their label or trailer flag is set.
     */
    protected String trailer;
    /**
     * Break markup written after each field by the field-walking methods. It is also passed into
     * the subfield helpers as breakStr, where it starts a new line inside one field when a break
     * subfield repeats after a heading.
     */
    protected String lineBreak;

    /**
     *  Data for the bookmark link.
     */
    protected String linkData;

    /*
     *  These instance variables are used to retain a record's title and author for later
     *  use.
     */
    protected String title;
    /**
     * Like title and ISSN, author is filled as a side effect: addAuthor takes it from the first
     * non-empty of the 100, 110, 700 and 710 fields. createHoldings later URL-encodes it into its
     * link; it may be null before addAuthor runs, which createHoldings checks for.
     */
    protected String author;
    protected String ISSN;

    protected String from;

    /**
     * True while subfieldVec holds collected non-hot subfields that have not been written yet. The
     * helpers set it and leave it set on return; the calling add method tests it after each field,
     * writes the separator plus the formatted subfields, then clears both vector and flag so one
     * field's text does not carry into the next.
     */
    private boolean haveFields;
    /**
     * Same contract as haveFields but for hotfieldVec, which only the merging helper fills;
     * addAuthor flushes it as a single hotlink after each 110 or 710 field.
     */
    private boolean haveHotFields;

    /**
     * Scratch buffer reused by addHotlinkfromVector to join several subfields. It is cleared with
     * setLength(0) at each use and, like the vectors and flags, belongs to the instance rather
     * than to one call.
     */
    private StringBuffer workBuffer;

    protected static final int bufSize = 300;

    /**
     * Comma-separated tags handed to fmtUtil.addSubfieldsFromFields by addUniformTitle, with
     * uniformTitleSubfields as the subfield selection. Tag 130 is also the fallback source that
     * addTitle uses for the stored title.
     */
    protected static final String uniformTitleFields = "240,130";
    protected static final String uniformTitleSubfields = "*";

    protected static final String alternateTitleFields = "246,247";
    protected static final String alternateTitleSubfields = "*";

    /**
     * Index prefix passed to MakeQueryHotLink, so a clicked title subfield becomes a search in
     * this index. The author and subject groups pass their own prefixes in the same way.
     */
    protected static final String titleIndex = "ti:";

    ////////////////////////////////////
    //  TITLE RELATED CONSTANT STRINGS
    ////////////////////////////////////

    // Field and subfield constants for 245
    protected static final String titleField = "245";
    protected static final String titleField245 = "245";
    protected static final int titleFldid245 = 245;
    /**
     * Subfield lists are matched by substring search on a two-digit id: a subfield with id 1
     * becomes "01" and is found with indexOf, so the commas only aid reading. Ids in the hot list
     * are written at once, as a title search link when requested. Ids in the not-hot list are
     * collected and written after the field.
     */
    protected static final String titleHotSubfields245 = "01";
    /**
     * The same constant both selects which subfields are collected and is passed as the ordering
     * list to getFormattedSubfieldsInOrder. An id absent from this list and from the hot list is
     * dropped from the display.
     */
    protected static final String titleNotHotSubfields245 = "02,03,08,11,14,16,19,06,07";
    protected static final String titleSeparator = " ";
    protected static final String titleTerminator = "";

    ////////////////////////////////////
    //  AUTHOR RELATED CONSTANT STRINGS
    ////////////////////////////////////

    // This is used when searching on authors.
    protected static final String authorIndex = "au:";

    // Used when deciding whether any author fields exist in a record.
    protected static final String authorFields = "100, 110, 700, 710";

    // Field and subfield constants for 100, 110, 700 and 710
    protected static final String authorField100 = "100";
    protected static final String authorField110 = "110";
    protected static final String authorField700 = "700";
    protected static final String authorField710 = "710";
    protected static final int authorFldid100 = 100;
    protected static final int authorFldid110 = 110;
    protected static final int authorFldid700 = 700;
    protected static final int authorFldid710 = 710;
    /**
     * For 100 and 700 only subfield 01 is hot. These fields go through the simple helper, which
     * also treats 01 as the break subfield, so a second 01 in the same field is preceded by
     * lineBreak.
     */
    protected static final String authorHotSubfields100 = "01";
    protected static final String authorHotSubfields700 = "01";
    /**
     * Break subfield for 110 and 710 in the merging helper. Pending hot and plain subfields are
     * flushed and lineBreak is written only when another 01 arrives after a heading has started. A
     * 02 following a 01 is therefore merged into the same hotlink instead of starting a new line.
     */
    protected static final String authorBreakSubfield110_710 = "01";
    /**
     * Both ids are hot for corporate names. The merging helper gathers them into hotfieldVec, so
     * for example 01 "Univ" and 02 "Dept" become one author search link reading "Univ Dept".
     */
    protected static final String authorHotSubfields110_710 = "01,02";
    protected static final String authorNotHotSubfields100 =
        "17,02,03,04,06";
    protected static final String authorNotHotSubfields700 =
        "17,02,03,04,06,20,14,16";
    protected static final String authorNotHotSubfields110_710 =
        "10,14,03,04,11,12,16,17,20";
    protected static final String authorSeparator = " ";
    protected static final String authorTerminator = "";

    ////////////////////////////////////
    //  CONFERENCE RELATED CONSTANT STRINGS
    ////////////////////////////////////
    protected static final String conferenceIndex = "au:";
    /**
     * Meeting-name tags. addConference hands each field to the simple helper with
     * conferenceHotSubfields as both the hot list and the break list, and with authorIndex as the
     * link index.
     */
    protected static final String conferenceFields = "111, 711";
    protected static final String conferenceHotSubfields = "01";
    protected static final String conferenceNotHotSubfields =
        "02,10,14,04,03,11,12,16,17,20";
    protected static final String conferenceSeparator = " ";
    protected static final String conferenceTerminator = "";


    //////////////////////////////////////
    //  PUBLICATION RELATED CONSTANT STRINGS
    //////////////////////////////////////

    protected static final String publicationFields = "260, 261, 262";

    /**
     * Used as both the hot and the break subfield by the plain-text helper, with hotlinks turned
     * off. 01 text is written at once without a link, and a repeated 01 in one field starts a new
     * line.
     */
    protected static final String publicationBreakSubfield = "01";
    protected static final String publicationSubfields =
        "02,03,04,05,06,07,11,12";
    protected static final String publicationSeparator = " ";
    protected static final String publicationTerminator = "";

    ////////////////////////////////////
    //  SERIES RELATED CONSTANT STRINGS
    ////////////////////////////////////
    protected static final String seriesFields =
        "400, 410, 411, 440, 490, 800, 810, 830";
    protected static final int seriesFldid400 = 400;
    protected static final int seriesFldid410 = 410;
    protected static final int seriesFldid411 = 411;
    protected static final int seriesFldid440 = 440;
    protected static final int seriesFldid490 = 490;
    protected static final int seriesFldid800 = 800;
    protected static final int seriesFldid810 = 810;
    protected static final int seriesFldid830 = 830;
    /**
     * Passed as the hot and break subfield for every series tag. The per-tag lists below decide
     * which other subfields are collected and in what order they are written after the 01 text.
     */
    protected static final String seriesBreakSubfield = "01";
    protected static final String seriesSubfields400_800 =
        "17,02,03,04,06,20,22";
    protected static final String seriesSubfields410_810 =
        "02,10,14,03,04,11,12,16,17,20,22";
    protected static final String seriesSubfields411 =
        "02,10,14,04,03,11,12,16,17,20,22";
    /**
     * For 440 only subfield 22 is collected besides the 01 text.
     */
    protected static final String seriesSubfields440 = "22";
    /**
     * An empty list matches nothing, since indexOf of a two-digit id in "" is -1, and it is not
     * "*". A 490 field therefore shows only its 01 subfields.
     */
    protected static final String seriesSubfields490 = "";
    protected static final String seriesSeparator = " ";
    protected static final String seriesTerminator = "";

    /////////////////////////////////////
    //  CONTENTS RELATED CONSTANT STRINGS
    /////////////////////////////////////
    protected static final String contentsField = "505";
    protected static final int contentsFldid505 = 505;
    /**
     * 505 fields go through a data-order helper with this id as the hot subfield. Each 01 is
     * written as plain text followed by contentsTerminator, and any 01 after the first starts with
     * lineBreak.
     */
    protected static final String contentsBreakSubfield = "01";
    /**
     * The spaces after the commas do no harm, because matching is a substring search for the
     * padded id such as "07".
     */
    protected static final String contentsSubfields = "20, 07, 18";
    protected static final String contentsSeparator = ".";
    protected static final String contentsTerminator = " ";

    ////////////////////////////////////
    //  SUBJECT RELATED CONSTANT STRINGS
    ////////////////////////////////////
    protected static final String subjectIndex = "sh:";
    /**
     * Second-level hot ids for the subject methods. In the two-list helpers they are written at
     * once and joined to the preceding heading or subheading by subSeparator, which every subject
     * group sets to subheadingSeparator.
     */
    protected static final String subjectSubheadingSubfields = "24,25,26";

    // Field constants for 600
    protected static final String personSubjectField = "600";
    protected static final String personSubjectHotSubfield = "01";
    protected static final String personSubjectNotHotSubfields =
        "17,02,03,04,06";

    // Field constants for 610
    protected static final String organizationSubjectField = "610";
    protected static final String organizationSubjectHotSubfields = "01,02";
    protected static final String organizationSubjectBreakSubfield = "01";
    protected static final String organizationSubjectNotHotSubfields =
        "10,14,03,04,11,12,16,17,20";

    // Field constants for 630
    protected static final String uniformTitleSubjectField = "630";
    protected static final String uniformTitleSubjectHotSubfield = "01";
    /**
     * "*" makes the helpers collect every subfield that is not hot, instead of testing membership
     * in a list.
     */
    protected static final String uniformTitleSubjectNotHotSubfields = "*";

    // Field and subfield constants for 650, 651, 652 and 690
    protected static final String subjectHeadingsFields =
        "650, 651, 652, 690";
    protected static final int subjectHeadingsFldid650 = 650;
    protected static final int subjectHeadingsFldid651 = 651;
    protected static final int subjectHeadingsFldid652 = 652;
    protected static final int subjectHeadingsFldid690 = 690;
    protected static final String subjectHeadingsHotSubfields650_690 = "01";
    protected static final String subjectHeadingsHotSubfields651_652 = "01,02";
    protected static final String subjectHeadingsBreakSubfield651_652 = "01";
    /**
     * With an empty not-hot list nothing is collected for 650 through 690, so addSubjectHeadings
     * has no pending subfields to flush after each field.
     */
    protected static final String subjectHeadingsNotHotSubfields = "";

    // Field and subfield constants for 653
    protected static final String descriptorsField = "653";
    protected static final String descriptorsHotSubfields = "01";
    protected static final String descriptorsNotHotSubfields = "";

    protected static final String subjectSeparator = " ";
    /**
     * Example: a 650 with subfields 01 "Cats", 24 "History" and 25 "Art" is written as "Cats --
     * History -- Art". Each subheading follows an earlier heading or subheading, so each one gets
     * this separator.
     */
    protected static final String subheadingSeparator = " -- ";
    protected static final String subjectTerminator = "";


    ///////////////////////////////////
    //  NOTE RELATED CONSTANT STRINGS
    ///////////////////////////////////
    protected static final String noteFields =
        "500, 502, 504, 506, 507, 508, 510, 590";
    protected static final String noteBreakSubfield = "01";
    /**
     * Notes are handled in data order with "*". Every subfield other than 01 is collected in the
     * order met and written before the next 01 subfield, or after the field ends, joined by
     * noteSeparator.
     */
    protected static final String noteNotHotSubfields = "*";
    protected static final String noteSeparator = " ";
    protected static final String noteTerminator = "";

    ///////////////////////////////////////
    //  PHYSICAL DESCRIPTION RELATED CONSTANT STRINGS
    ///////////////////////////////////////
    protected static final String physDescTags = "256/1-3, 300/1-3";

    ///////////////////////////////////////
    //  MISCELLANEOUS RELATED CONSTANT STRINGS
    //  THAT DON'T WARRANT A CATEGORY OF THEIR OWN
    ///////////////////////////////////////
    protected static final String editionTag = "250/1-2";
    protected static final String frequencyTag = "310/1";
    protected static final String publicationDatesTag = "362/1";
    protected static final String abstractTag = "520/1";
    protected static final String performersTag = "511/1";
    protected static final String ISSNTag = "022/1";
    protected static final String ISBNTag = "020/1";

    // This vector collects the non-hotlinked subfields while formatting
    private Vector subfieldVec = new Vector(5);

    // This vector collects the hotlink-able subfields while formatting
    private Vector hotfieldVec = new Vector(5);

    /**
     * Only the join buffer is created here; the two subfield vectors come from their field
     * initialisers.
     */
    public MarcCatalogFmt() {
        workBuffer = new StringBuffer();
    }

    /**
     * Adds a title string and a bookmark for the title that are created from the
     * title related fields of the given data structure.
     */
    protected final void addTitle(DataDir dir, boolean useBookmark,
                                  boolean createHotlink, int whichRecord) {
        // The opening table cell is written only when the record has a 245 field. The bookmark for
        // whichRecord is added inside that cell only when useBookmark is set.
        if (fmtUtil.fieldsExist(dir, titleField)) {
            fmtUtil.addText("<tr><td valign=\"top\" align=\"left\">"); // outputs to current line
            if (useBookmark) {
                addBookMark(whichRecord, "&StyleTable.pages.bookmarkFromFull;",
                            "vectoroffset=" + String.valueOf(j));
            }
        }
        // The Title header markup closes the opening cell, starts a right-aligned header in the
        // inherited defaultTextFont and ends with endLabel. It is always built but only written
        // when useBookmark is set.
        StringBuffer titleBuf = new StringBuffer();
        titleBuf.append("</td><th valign=\"top\" align=\"right\">"); // outputs to current line
        titleBuf.append(defaultTextFont);
        titleBuf.append("<i>");
        titleBuf.append("Title");
        titleBuf.append(endLabel);
        String titleLabel = titleBuf.toString();

        // The following insures that the title string will have something in it.
        title = fmtUtil.getFormattedFields(dir, titleField245);

        // Fallback for the stored title that createHoldings later encodes: 245 first, then 130,
        // then a fixed placeholder, so title is non-empty after this block. Example: a record with
        // only a 130 field stores its 130 text as title.
        if (title.length() == 0) {
            title = fmtUtil.getFormattedFields(dir, "130");
            if (title.length() == 0) {
                title = "Title not provided";
            }
        }

        // The displayed text comes only from 245 fields. When none exist nothing more is written,
        // even if title was filled from 130.
        if (fmtUtil.fieldsExist(dir, titleField)) {
            if (useBookmark) {
                fmtUtil.addText(titleLabel);
            }

            // Clears leftovers from any earlier method that shares subfieldVec, so they cannot be
            // written under this title.
            subfieldVec.removeAllElements();
            Enumeration fieldEnum = FormatBerUtil.fieldVector(dir,
                                                              titleField245).elements();
            while (fieldEnum.hasMoreElements()) {
                DataDir adir = (DataDir)fieldEnum.nextElement();
                // Fields with no subfields are skipped entirely, including the lineBreak that
                // would otherwise follow them.
                if (adir.subElement() == null) {
                    continue;
                }
                int currentFldid = adir.fldid();

                // Example: a 245 with 01 "Moby Dick" and 03 "The whale" writes "Moby Dick", as a
                // title link when createHotlink is set, and leaves 03 pending in subfieldVec. The
                // block below then writes a space followed by the 03 text.
                if (currentFldid == titleFldid245) {
                    addSubfieldsInSpecificOrder(adir, titleHotSubfields245,
                                                titleNotHotSubfields245,
                                                titleIndex,
                                                titleSeparator,
                                                titleTerminator,
                                                lineBreak,
                                                createHotlink,
                                                fmtUtil.doHtmlDiacritics);

                }

                // Writes the not-hot subfields the helper left pending, ordered by
                // titleNotHotSubfields245, then clears them so the next 245 starts empty.
                if (haveFields) {
                    fmtUtil.addText(titleSeparator);
                    if (currentFldid == titleFldid245) {
                        fmtUtil.addText(fmtUtil.getFormattedSubfieldsInOrder(subfieldVec,
                                                                             titleNotHotSubfields245,
                                                                             titleSeparator,
                                                                             true,
                                                                             fmtUtil.doHtmlDiacritics));
                    }
                    subfieldVec.removeAllElements();
                    haveFields = false;
                }
                // One lineBreak per 245 field, written whether or not any subfield produced text.
                fmtUtil.addText(lineBreak);
            }
            if (useBookmark) {
                fmtUtil.addText(trailer);
            }
        }
    }

    /**
     * Adds text for the author's or authors' names that are pulled from all author related fields
     * of the given data structure. Hotlinks and separators for these names are made as well.
     * useLabel and useTrailer govern the use of the label and trailer strings, respectively.
     */
    protected final void addAuthor(DataDir dir, boolean useLabel,
                                   boolean useTrailer, boolean createHotLink) {

        // Both flags are reset because the 110/710 branch fills hotfieldVec and the other branches
        // fill subfieldVec. A stale flag from an earlier method would trigger a flush of leftover
        // entries.
        haveFields = false;
        haveHotFields = false;

        // The following insures that the author string will have something in it.
        // The order of preference for using names to describe the record is
        // 100, 110, 700, 710.
        author = fmtUtil.getFormattedFields(dir, authorField100);
        // Stored author for createHoldings, taken from the first non-empty of 100, 110, 700 and
        // 710. Example: a record with no 100 but with a 110 and a 700 stores the 110 text. If all
        // are empty, author stays empty and createHoldings omits the author parameter.
        if (author.length() == 0) {
            author = fmtUtil.getFormattedFields(dir, authorField110);
            if (author.length() == 0) {
                author = fmtUtil.getFormattedFields(dir, authorField700);
                if (author.length() == 0) {
                    author =
                        fmtUtil.getFormattedFields(dir, authorField710);
                }
            }
        }

        // The label, the per-field output and the trailer are all written only if at least one of
        // the four author tags is present.
        if (fmtUtil.fieldsExist(dir, authorFields)) {

            // If the optional label is used, then it is inserted first.
            if (useLabel) {
                String authorLabel = labelMaker("Authors etc.");
                fmtUtil.addText(authorLabel);
            }

            subfieldVec.removeAllElements();
            Enumeration fieldEnum = FormatBerUtil.fieldVector(dir,
                                                              authorFields).elements();
            while (fieldEnum.hasMoreElements()) {
                DataDir adir = (DataDir)fieldEnum.nextElement();
                if (adir.subElement() == null) {
                    continue;
                }
                int currentFldid = adir.fldid();

                // 100 and 700 use the simple helper, which writes subfield 01 immediately and
                // collects the listed other subfields. 110 and 710 use the merging helper, which
                // also defers the hot subfields, into hotfieldVec.
                if (currentFldid == authorFldid100) {
                    addSubfieldsInSpecificOrder(adir, authorHotSubfields100,
                                                authorNotHotSubfields100,
                                                authorIndex,
                                                authorSeparator,
                                                authorTerminator,
                                                lineBreak,
                                                createHotLink,
                                                fmtUtil.doHtmlDiacritics);
                } else if (currentFldid == authorFldid700) {
                    addSubfieldsInSpecificOrder(adir, authorHotSubfields700,
                                                authorNotHotSubfields700,
                                                authorIndex,
                                                authorSeparator,
                                                authorTerminator,
                                                lineBreak,
                                                createHotLink,
                                                fmtUtil.doHtmlDiacritics);
                } else if ((currentFldid == authorFldid110) ||
                    (currentFldid == authorFldid710)) {
                    // Merging helper for corporate names. Hot ids 01 and 02 are gathered rather
                    // than written, the terminator is empty, and the flags it leaves set are
                    // flushed just below, hot text first.
                    addSubfieldsInSpecificOrder(adir,
                                                authorHotSubfields110_710,
                                                authorNotHotSubfields110_710,
                                                authorBreakSubfield110_710,
                                                authorIndex,
                                                authorSeparator,
                                                "",
                                                lineBreak,
                                                true,
                                                createHotLink,
                                                fmtUtil.doHtmlDiacritics);
                }

                // Any collected hotlink subfields are added first.
                if (haveHotFields) {
                    // Joins the gathered 110/710 name parts into one link on the author index,
                    // separated by authorSeparator, then clears them. This runs before the plain
                    // subfields are written, so the name precedes its qualifiers.
                    addHotlinkfromVector(hotfieldVec, authorIndex,
                                         authorSeparator, createHotLink,
                                         fmtUtil.doHtmlDiacritics);
                    hotfieldVec.removeAllElements();
                    haveHotFields = false;
                }

                // Flush of pending plain subfields. The ordering list passed here must be the one
                // that decided collection for this tag, so the branches mirror the dispatch above.
                if (haveFields) {
                    // The place to put a separator between the text from this subfield file and the
                    // text from the previous subfield file.
                    fmtUtil.addText(authorSeparator);
                    if (currentFldid == authorFldid100) {
                        fmtUtil.addText(fmtUtil.getFormattedSubfieldsInOrder(subfieldVec,
                                                                             authorNotHotSubfields100,
                                                                             authorSeparator,
                                                                             true,
                                                                             fmtUtil.doHtmlDiacritics));
                    } else if (currentFldid == authorFldid700) {
                        fmtUtil
                            .addText(fmtUtil
                                     .getFormattedSubfieldsInOrder(subfieldVec,
                                                                   authorNotHotSubfields700,
                                                                   authorSeparator,
                                                                   true,
                                                                   fmtUtil.doHtmlDiacritics));
                    } else {
                        fmtUtil
                            .addText(fmtUtil
                                     .getFormattedSubfieldsInOrder(subfieldVec,
                                                                   authorNotHotSubfields110_710,
                                                                   authorSeparator,
                                                                   true,
                                                                   fmtUtil.doHtmlDiacritics));
                    }
                    subfieldVec.removeAllElements();
                    haveFields = false;
                }

                // Line break between fields.
                fmtUtil.addText(lineBreak);
            }

            // If the optional trailer is used, then it is inserted last.
            if (useTrailer) {
                fmtUtil.addText(trailer);
            }
        }
    }

    /**
     * Adds a line that describes the conference category for this record. Typically,
     * this category is obtained from conference related fields.
     */
    protected final void addConference(DataDir dir, boolean useLabel,
                                       boolean useTrailer, boolean createHotLink) {
        // Resets haveFields so a flag left by a previous method cannot cause a flush for the first
        // conference field.
        haveFields = false;

        if (fmtUtil.fieldsExist(dir, conferenceFields)) {
            String conferenceLabel = "";
            if (useLabel) {
                conferenceLabel = labelMaker("Conference");
                fmtUtil.addText(conferenceLabel);
            }
            subfieldVec.removeAllElements();
            Enumeration fieldEnum = FormatBerUtil.fieldVector(dir,
                                                              conferenceFields).elements();
            while (fieldEnum.hasMoreElements()) {
                DataDir adir = (DataDir)fieldEnum.nextElement();
                if (adir.subElement() == null) {
                    continue;
                }
                // Same pattern as 100/700 authors: subfield 01 is written at once and doubles as
                // the break subfield, the listed others are collected, and links use the author
                // index.
                addSubfieldsInSpecificOrder(adir,
                                            conferenceHotSubfields,
                                            conferenceNotHotSubfields,
                                            authorIndex,
                                            conferenceSeparator,
                                            conferenceTerminator,
                                            lineBreak,
                                            createHotLink,
                                            fmtUtil.doHtmlDiacritics);
                // Writes the collected subfields after a space, ordered by
                // conferenceNotHotSubfields, then clears them for the next field.
                if (haveFields) {
                    fmtUtil.addText(conferenceSeparator);
                    fmtUtil
                        .addText(fmtUtil.getFormattedSubfieldsInOrder(subfieldVec,
                                                                      conferenceNotHotSubfields,
                                                                      conferenceSeparator,
                                                                      true,
                                                                      fmtUtil.doHtmlDiacritics));
                    subfieldVec.removeAllElements();
                    haveFields = false;
                }
                fmtUtil.addText(lineBreak);
            }
            if (useTrailer) {
                fmtUtil.addText(trailer);
            }
        }
    }

    /**
     * Adds a string that describes a publication date and location for the record. Typically,
     * this information is obtained from publication related fields.
     */
    protected final void addPublication(DataDir dir, boolean useLabel,
                                        boolean useTrailer) {
        // Publication output has no hotlinks: the plain-text helper passes an empty index and
        // turns links off.
        haveFields = false;

        if (fmtUtil.fieldsExist(dir, publicationFields)) {
            String publicationLabel = "";
            if (useLabel) {
                publicationLabel = labelMaker("Publication");
                fmtUtil.addText(publicationLabel);
            }
            subfieldVec.removeAllElements();
            Enumeration fieldEnum = FormatBerUtil.fieldVector(dir,
                                                              publicationFields).elements();
            while (fieldEnum.hasMoreElements()) {
                DataDir adir = (DataDir)fieldEnum.nextElement();
                if (adir.subElement() == null) {
                    continue;
                }
                // Example: a 260 with 01 "London", 02 "Smith" and 03 "1900" writes "London" and
                // collects 02 and 03. The block below then adds a space plus the formatted 02 and
                // 03 text. A second 01 in the same field would first flush the pending subfields
                // and then write lineBreak.
                addSubfieldsInSpecificOrder(adir,
                                            publicationBreakSubfield,
                                            publicationSubfields,
                                            publicationSeparator,
                                            publicationTerminator,
                                            lineBreak,
                                            fmtUtil.doHtmlDiacritics);

                // Pending subfields are written ordered by publicationSubfields; subfields outside
                // that list were never collected.
                if (haveFields) {
                    fmtUtil.addText(publicationSeparator);
                    fmtUtil
                        .addText(fmtUtil.getFormattedSubfieldsInOrder(subfieldVec,
                                                                      publicationSubfields,
                                                                      publicationSeparator,
                                                                      true,
                                                                      fmtUtil.doHtmlDiacritics));
                    haveFields = false;
                    subfieldVec.removeAllElements();
                }

                fmtUtil.addText(lineBreak);
            }
            if (useTrailer) {
                fmtUtil.addText(trailer);
            }
        }
    }

    /**
     * Adds series related information from series related fields for the record.
     */
    protected final void addSeries(DataDir dir, boolean useLabel) {
        // Every series tag passes through a helper with 01 as the hot and break subfield and links
        // disabled. Only the collected list differs per tag, and 830 alone keeps subfields in data
        // order.
        haveFields = false;

        if (fmtUtil.fieldsExist(dir, seriesFields)) {
            if (useLabel) {
                String seriesLabel = labelMaker("Series");
                fmtUtil.addText(seriesLabel);
            }
            subfieldVec.removeAllElements();
            Enumeration fieldEnum = FormatBerUtil.fieldVector(dir,
                                                              seriesFields).elements();
            while (fieldEnum.hasMoreElements()) {
                DataDir adir = (DataDir)fieldEnum.nextElement();
                if (adir.subElement() == null) {
                    continue;
                }
                int currentFldid = adir.fldid();

                // The flush below repeats this dispatch, because getFormattedSubfieldsInOrder must
                // receive the same list that decided which subfields were collected.
                if ((currentFldid == seriesFldid400) ||
                    (currentFldid == seriesFldid800)) {
                    addSubfieldsInSpecificOrder(adir,
                                                seriesBreakSubfield,
                                                seriesSubfields400_800,
                                                seriesSeparator,
                                                seriesTerminator,
                                                lineBreak,
                                                fmtUtil.doHtmlDiacritics);
                } else if ((currentFldid == seriesFldid410) ||
                    (currentFldid == seriesFldid810)) {
                    addSubfieldsInSpecificOrder(adir,
                                                seriesBreakSubfield,
                                                seriesSubfields410_810,
                                                seriesSeparator,
                                                seriesTerminator,
                                                lineBreak,
                                                fmtUtil.doHtmlDiacritics);
                } else if (currentFldid == seriesFldid411) {
                    addSubfieldsInSpecificOrder(adir,
                                                seriesBreakSubfield,
                                                seriesSubfields411,
                                                seriesSeparator,
                                                seriesTerminator,
                                                lineBreak,
                                                fmtUtil.doHtmlDiacritics);
                } else if (currentFldid == seriesFldid440) {
                    addSubfieldsInSpecificOrder(adir,
                                                seriesBreakSubfield,
                                                seriesSubfields440,
                                                seriesSeparator,
                                                seriesTerminator,
                                                lineBreak,
                                                fmtUtil.doHtmlDiacritics);
                } else if (currentFldid == seriesFldid490) {
                    addSubfieldsInSpecificOrder(adir,
                                                seriesBreakSubfield,
                                                seriesSubfields490,
                                                seriesSeparator,
                                                seriesTerminator,
                                                lineBreak,
                                                fmtUtil.doHtmlDiacritics);
                } else if (currentFldid == seriesFldid830) {
                    // 830 uses the data-order helper with "*", so every non-01 subfield is
                    // collected and later written in the order met rather than by a list.
                    addSubfieldsInDataOrder(adir,
                                            seriesBreakSubfield,
                                            seriesSeparator,
                                            seriesTerminator,
                                            lineBreak,
                                            fmtUtil.doHtmlDiacritics);
                }

                // Writes the pending subfields with the same list that governed their collection,
                // or in data order for 830.
                if (haveFields) {
                    fmtUtil.addText(seriesSeparator);

                    if ((currentFldid == seriesFldid400) ||
                        (currentFldid == seriesFldid800)) {
                        fmtUtil
                            .addText(fmtUtil
                                     .getFormattedSubfieldsInOrder(subfieldVec,
                                                                   seriesSubfields400_800,
                                                                   seriesSeparator,
                                                                   true,
                                                                   fmtUtil.doHtmlDiacritics));
                    } else if ((currentFldid == seriesFldid410) ||
                        (currentFldid == seriesFldid810)) {
                        fmtUtil
                            .addText(fmtUtil
                                     .getFormattedSubfieldsInOrder(subfieldVec,
                                                                   seriesSubfields410_810,
                                                                   seriesSeparator,
                                                                   true,
                                                                   fmtUtil.doHtmlDiacritics));
                    } else if (currentFldid == seriesFldid411) {
                        fmtUtil
                            .addText(fmtUtil
                                     .getFormattedSubfieldsInOrder(subfieldVec,
                                                                   seriesSubfields411,
                                                                   seriesSeparator,
                                                                   true,
                                                                   fmtUtil.doHtmlDiacritics));
                    } else if (currentFldid == seriesFldid440) {
                        fmtUtil
                            .addText(fmtUtil
                                     .getFormattedSubfieldsInOrder(subfieldVec,
                                                                   seriesSubfields440,
                                                                   seriesSeparator,
                                                                   true,
                                                                   fmtUtil.doHtmlDiacritics));
                    } else if (currentFldid == seriesFldid490) {
                        fmtUtil
                            .addText(fmtUtil
                                     .getFormattedSubfieldsInOrder(subfieldVec,
                                                                   seriesSubfields490,
                                                                   seriesSeparator,
                                                                   true,
                                                                   fmtUtil.doHtmlDiacritics));
                    } else if (currentFldid == seriesFldid830) {
                        fmtUtil
                            .addText(fmtUtil
                                     .getFormattedSubfieldsInDataOrder(subfieldVec,
                                                                       seriesSeparator,
                                                                       true,
                                                                       fmtUtil.doHtmlDiacritics));
                    }

                    subfieldVec.removeAllElements();
                    haveFields = false;
                }

                fmtUtil.addText(lineBreak);
            }
            // The trailer here is tied to useLabel; addSeries has no separate trailer flag.
            if (useLabel) {
                fmtUtil.addText(trailer);
            }
        }
    }

    /**
     * Adds text that describes the contents (505 fields) of the record.
     */
    protected final void addContents(DataDir dir, boolean useLabel) {
        // Contents use the data-order helper: 01 is hot and written as plain text, and only 20, 07
        // and 18 are collected in between.
        haveFields = false;

        if (fmtUtil.fieldsExist(dir, contentsField)) {
            if (useLabel) {
                String contentsLabel = labelMaker("Contents");
                fmtUtil.addText(contentsLabel);
            }
            subfieldVec.removeAllElements();
            Enumeration fieldEnum = FormatBerUtil.fieldVector(dir,
                                                              contentsField).elements();
            while (fieldEnum.hasMoreElements()) {
                DataDir adir = (DataDir)fieldEnum.nextElement();
                if (adir.subElement() == null) {
                    continue;
                }
                int currentFldid = adir.fldid();

                // Example: a 505 with 01 "Part one", 20 "A", 01 "Part two" writes "Part one" plus
                // contentsTerminator and collects 20. At the second 01 it writes "." with the
                // formatted 20 text, then lineBreak, then "Part two" with its terminator.
                addSubfieldsInDataOrder(adir,
                                        contentsBreakSubfield,
                                        contentsSubfields,
                                        contentsSeparator,
                                        contentsTerminator,
                                        lineBreak,
                                        fmtUtil.doHtmlDiacritics);

                // Subfields still pending after the last 01 of the field are written here,
                // preceded by ".".
                if (haveFields) {
                    fmtUtil.addText(contentsSeparator);
                    fmtUtil.addText(fmtUtil.getFormattedSubfieldsInDataOrder(
                                              subfieldVec, contentsSeparator,
                                              true, fmtUtil.doHtmlDiacritics));
                }
                // The clear runs even when nothing was pending, leaving the vector empty for the
                // next 505.
                subfieldVec.removeAllElements();
                haveFields = false;

                fmtUtil.addText(lineBreak);
            }
            if (useLabel) {
                fmtUtil.addText(trailer);
            }
        }
    }

    /**
     * Adds text that describes a person as a subject in the record.
     */
    protected final void addPersonsAsSubjects(DataDir dir, boolean useLabel,
                                              boolean createHotLink) {
        // Person subjects use the two-list helper: 01 is the heading, 24 to 26 are subheadings
        // joined by " -- ", and the listed others are collected.
        haveFields = false;

        if (fmtUtil.fieldsExist(dir, personSubjectField)) {
            String subjectLabel = "";
            if (useLabel) {
                subjectLabel = labelMaker("Persons as Subjects");
                fmtUtil.addText(subjectLabel);
            }
            Enumeration fieldEnum = FormatBerUtil.fieldVector(dir,
                                                              personSubjectField).elements();
            while (fieldEnum.hasMoreElements()) {
                DataDir adir = (DataDir)fieldEnum.nextElement();
                if (adir.subElement() == null) {
                    continue;
                }
                int currentFldid = adir.fldid();

                // The break list is the hot list itself, so a second 01 in one 600 field, after
                // any heading or subheading, is preceded by lineBreak.
                addSubfieldsInSpecificOrder(adir,
                                            personSubjectHotSubfield,
                                            subjectSubheadingSubfields,
                                            personSubjectNotHotSubfields,
                                            subjectIndex,
                                            subjectSeparator,
                                            subheadingSeparator,
                                            subjectTerminator,
                                            lineBreak,
                                            createHotLink,
                                            fmtUtil.doHtmlDiacritics);
                // Pending name parts are written after a space, ordered by
                // personSubjectNotHotSubfields, then cleared.
                if (haveFields) {
                    fmtUtil.addText(subjectSeparator);
                    fmtUtil
                        .addText(fmtUtil.getFormattedSubfieldsInOrder(subfieldVec,
                                                                      personSubjectNotHotSubfields,
                                                                      subjectSeparator,
                                                                      true,
                                                                      fmtUtil.doHtmlDiacritics));
                    subfieldVec.removeAllElements();
                    haveFields = false;
                }

                fmtUtil.addText(lineBreak);
            }
            if (useLabel) {
                fmtUtil.addText(trailer);
            }
        }
    }

    /**
     * Adds text that describes an organization as a subject in the record.
     */
    protected final void addOrganizationsAsSubjects(DataDir dir,
                                                    boolean useLabel, boolean createHotLink) {
        // Same flow as persons, but through the full helper with an explicit break list: 01 and 02
        // are both headings, yet only 01 writes lineBreak and resets the heading state.
        haveFields = false;

        if (fmtUtil.fieldsExist(dir, organizationSubjectField)) {
            String subjectLabel = "";
            if (useLabel) {
                subjectLabel = labelMaker("Organizations as Subjects");
                fmtUtil.addText(subjectLabel);
            }
            Enumeration fieldEnum = FormatBerUtil.fieldVector(dir,
                                                              organizationSubjectField).elements();
            while (fieldEnum.hasMoreElements()) {
                DataDir adir = (DataDir)fieldEnum.nextElement();
                if (adir.subElement() == null) {
                    continue;
                }
                int currentFldid = adir.fldid();

                // Example: a 610 with 01 "A", 02 "B", 24 "C" writes A, then B with no break string
                // because 02 is not in the break list, then C prefixed by " -- ". A later 01 in
                // the same field would write lineBreak first.
                addSubfieldsInSpecificOrder(adir,
                                            organizationSubjectHotSubfields,
                                            subjectSubheadingSubfields,
                                            organizationSubjectNotHotSubfields,
                                            organizationSubjectBreakSubfield,
                                            subjectIndex,
                                            subjectSeparator,
                                            subheadingSeparator,
                                            subjectTerminator,
                                            lineBreak,
                                            createHotLink,
                                            fmtUtil.doHtmlDiacritics);
                if (haveFields) {
                    fmtUtil.addText(subjectSeparator);
                    fmtUtil
                        .addText(fmtUtil.getFormattedSubfieldsInOrder(subfieldVec,
                                                                      organizationSubjectNotHotSubfields,
                                                                      subjectSeparator,
                                                                      true,
                                                                      fmtUtil.doHtmlDiacritics));
                    subfieldVec.removeAllElements();
                    haveFields = false;
                }

                fmtUtil.addText(lineBreak);
            }
            if (useLabel) {
                fmtUtil.addText(trailer);
            }
        }
    }

    /**
     * Adds text that describes a uniform title as a subject in the record.
     */
    protected final void addUniformTitleAsSubject(DataDir dir,
                                                  boolean useLabel, boolean createHotLink) {
        // Uniform title subjects use the full data-order helper, which collects every non-hot
        // subfield ("*") and writes them in the order met.
        haveFields = false;

        if (fmtUtil.fieldsExist(dir, uniformTitleSubjectField)) {
            String subjectLabel = "";
            if (useLabel) {
                subjectLabel = labelMaker("Uniform Title as Subject");
                fmtUtil.addText(subjectLabel);
            }
            Enumeration fieldEnum = FormatBerUtil.fieldVector(dir,
                                                              uniformTitleSubjectField).elements();
            while (fieldEnum.hasMoreElements()) {
                DataDir adir = (DataDir)fieldEnum.nextElement();
                if (adir.subElement() == null) {
                    continue;
                }
                int currentFldid = adir.fldid();

                // Unlike the specific-order helper, this one writes breakStr before any 01 that
                // follows an earlier heading or subheading in the field, with no separate break
                // list.
                addSubfieldsInDataOrder(adir,
                                        uniformTitleSubjectHotSubfield,
                                        subjectSubheadingSubfields,
                                        uniformTitleSubjectNotHotSubfields,
                                        subjectIndex,
                                        subjectSeparator,
                                        subheadingSeparator,
                                        subjectTerminator,
                                        lineBreak,
                                        createHotLink,
                                        fmtUtil.doHtmlDiacritics);
                // Pending subfields are written in the order met, after a space, then cleared.
                if (haveFields) {
                    fmtUtil.addText(subjectSeparator);
                    fmtUtil
                        .addText(fmtUtil.getFormattedSubfieldsInDataOrder(subfieldVec,
                                                                          subjectSeparator,
                                                                          true,
                                                                          fmtUtil.doHtmlDiacritics));
                    subfieldVec.removeAllElements();
                    haveFields = false;
                }

                fmtUtil.addText(lineBreak);
            }
            if (useLabel) {
                fmtUtil.addText(trailer);
            }
        }
    }

    /**
     * Adds subject heading text for a full display record.
     */
    protected final void addSubjectHeadings(DataDir dir, boolean useLabel,
                                            boolean createHotLink) {
        // 650/690 and 651/652 differ only in that 651 and 652 treat 02 as a heading too, with 01
        // alone as the break subfield.
        haveFields = false;

        if (fmtUtil.fieldsExist(dir, subjectHeadingsFields)) {
            String subjectLabel = "";
            if (useLabel) {
                subjectLabel = labelMaker("Subject Headings");
                fmtUtil.addText(subjectLabel);
            }
            Enumeration fieldEnum = FormatBerUtil.fieldVector(dir,
                                                              subjectHeadingsFields).elements();
            while (fieldEnum.hasMoreElements()) {
                DataDir adir = (DataDir)fieldEnum.nextElement();
                if (adir.subElement() == null) {
                    continue;
                }
                int currentFldid = adir.fldid();

                if ((currentFldid == subjectHeadingsFldid650) ||
                    (currentFldid == subjectHeadingsFldid690)) {
                    addSubfieldsInSpecificOrder(adir,
                                                subjectHeadingsHotSubfields650_690,
                                                subjectSubheadingSubfields,
                                                subjectHeadingsNotHotSubfields,
                                                subjectIndex,
                                                subjectSeparator,
                                                subheadingSeparator,
                                                subjectTerminator,
                                                lineBreak,
                                                createHotLink,
                                                fmtUtil.doHtmlDiacritics);
                } else if ((currentFldid == subjectHeadingsFldid651) ||
                    (currentFldid == subjectHeadingsFldid652)) {
                    addSubfieldsInSpecificOrder(adir,
                                                subjectHeadingsHotSubfields651_652,
                                                subjectSubheadingSubfields,
                                                subjectHeadingsNotHotSubfields,
                                                subjectHeadingsBreakSubfield651_652,
                                                subjectIndex,
                                                subjectSeparator,
                                                subheadingSeparator,
                                                subjectTerminator,
                                                lineBreak,
                                                createHotLink,
                                                fmtUtil.doHtmlDiacritics);
                }
                // Nothing is flushed after each field because the not-hot list is empty, so only
                // lineBreak follows the heading text.
                fmtUtil.addText(lineBreak);
            }
            if (useLabel) {
                fmtUtil.addText(trailer);
            }
        }
    }

    /**
     * Adds text that describes descriptor subjects for the record.
     */
    protected final void addDescriptors(DataDir dir, boolean useLabel,
                                        boolean createHotLink) {
        // Descriptors are written with 01 as heading and 24 to 26 as subheadings; nothing else is
        // collected.
        haveFields = false;

        if (fmtUtil.fieldsExist(dir, descriptorsField)) {
            String subjectLabel = "";
            if (useLabel) {
                subjectLabel = labelMaker("Descriptors");
                fmtUtil.addText(subjectLabel);
            }
            Enumeration fieldEnum = FormatBerUtil.fieldVector(dir,
                                                              descriptorsField).elements();
            while (fieldEnum.hasMoreElements()) {
                DataDir adir = (DataDir)fieldEnum.nextElement();
                if (adir.subElement() == null) {
                    continue;
                }
                int currentFldid = adir.fldid();

                addSubfieldsInSpecificOrder(adir,
                                            descriptorsHotSubfields,
                                            subjectSubheadingSubfields,
                                            descriptorsNotHotSubfields,
                                            subjectIndex,
                                            subjectSeparator,
                                            subheadingSeparator,
                                            subjectTerminator,
                                            lineBreak,
                                            createHotLink,
                                            fmtUtil.doHtmlDiacritics);
            }
            // This lineBreak follows the whole group, not each 653 field.
            fmtUtil.addText(lineBreak);
            if (useLabel) {
                fmtUtil.addText(trailer);
            }
        }
    }

    /**
     * Adds text from all fields that are not particularly
     * important.
     */
    protected final void addOtherNotes(DataDir dir, boolean useLabel) {
        // Notes are collected and written in data order: 01 is the break subfield, and every other
        // subfield stays pending until the next 01 or the end of the field.
        haveFields = false;

        if (fmtUtil.fieldsExist(dir, noteFields)) {
            String noteLabel = "";
            if (useLabel) {
                noteLabel = labelMaker("Other Notes");
                fmtUtil.addText(noteLabel);
            }
            Enumeration fieldEnum = FormatBerUtil.fieldVector(dir,
                                                              noteFields).elements();
            while (fieldEnum.hasMoreElements()) {
                DataDir adir = (DataDir)fieldEnum.nextElement();
                if (adir.subElement() == null) {
                    continue;
                }
                int currentFldid = adir.fldid();
                // Example: a 500 with 01 "See also" and 03 "vol. 2" writes "See also" and collects
                // 03. The block below then adds a space plus "vol. 2".
                addSubfieldsInDataOrder(adir,
                                        noteBreakSubfield,
                                        noteNotHotSubfields,
                                        noteSeparator,
                                        noteTerminator,
                                        lineBreak,
                                        fmtUtil.doHtmlDiacritics);

                if (haveFields) {
                    fmtUtil.addText(noteSeparator);
                    fmtUtil
                        .addText(fmtUtil.getFormattedSubfieldsInDataOrder(subfieldVec,
                                                                          noteSeparator,
                                                                          true,
                                                                          fmtUtil.doHtmlDiacritics));
                    subfieldVec.removeAllElements();
                    haveFields = false;
                }

                fmtUtil.addText(lineBreak);
            }
            if (useLabel) {
                fmtUtil.addText(trailer);
            }
        }
    }

    /**
     * Adds text that describes parts of the holdings of a record from 948 fields.
     */
    protected final void addLibraries(DataDir dir, boolean useLabel) {
        // Passes the label, or an empty string, together with "<br>\n" and the trailer to
        // fmtUtil.addFields for the 948/8 path. useLabel changes nothing else.
        if (useLabel) {
            fmtUtil.addFields(labelMaker("Libraries"), "<br>\n", trailer,
                              dir, "948/8");
        } else {
            fmtUtil.addFields("", "<br>\n", trailer, dir, "948/8");
        }
    }

    /**
     * Adds plain-text holdings for the record.
     */
    protected final void addHoldings(DataDir dir, String itemTrailer,
                                     String itemLabelBegin, String itemLabelEnd) {
        // Delegates to addHoldings with useHTML false, which selects the plain-text labels and
        // separators.
        addHoldings(dir, false);
    }

    /**
     * Adds text that describes the holdings of a record from
     * 920, 852, 2003 and 1002 fields.
     */
    public final void addHoldings(DataDir dir) {
        // Output format follows fmtUtil.doHtmlDiacritics: HTML when it is set, plain text
        // otherwise.
        addHoldings(dir, fmtUtil.doHtmlDiacritics);
    }

    /**
     * Adds text that describes the holdings of a record from
     * 920, 852, 2003 and 1002 fields, as HTML or as plain text.
     */
    public final void addHoldings(DataDir dir, boolean useHTML) {
        /* Local variable declarations */
        DataDir hDir;
        DataDir sdir;
        Vector holdings;
        int i;

        /*
         * Choose the labels and separators for HTML or plain text output.
         */
        String label;
        String hldsep;
        String slbl;
        String elbl;
        String fldsep;
        String slbl2 = null;
        String elbl2 = null;
        String edl = null;
        String linebreak;
        String fldtrailer;
        // All separators and label markup are chosen once here, so the four holding sections below
        // share one code path for both formats.
        if (useHTML) {
            label = labelMaker("Holdings");
            hldsep = "<hr>\n";
            slbl = "<b>";
            elbl = ": </b>";
            fldsep = "<br>\n";
            slbl2 = "<dl><dt><b>";
            elbl2 = ": </b></dt><dd>\n";
            edl = "</dd></dl>\n";
            linebreak = "<br>";
            fldtrailer = "<br>";
        } else {
            // Plain-text counterparts; the trailing comments record the HTML each one replaces.
            label = "---------- Holdings ----------\n";
            hldsep = "----------\n";
            slbl = ""; // <b>
            elbl = ": "; // </b>
            fldsep = "\n";
            slbl2 = ""; // <dl><dt><b>
            elbl2 = ":\n";
            edl = "";
            linebreak = "\n"; // <br>
            fldtrailer = "\n"; // <br>
        }

        /*
         * This section adds the 920 fields (DRA).
         */
        holdings = FormatBerUtil.fieldVector(dir, "920/1-3");
        // The Holdings label is written by each section that has data, so a record with both 920
        // and 852 holdings shows it twice.
        if (holdings.size() != 0) {
            fmtUtil.addText(label);
            for (i = 0; i < holdings.size(); ++i) {
                hDir = (DataDir)holdings.elementAt(i);
                // Elements are dispatched on their id 1, 2 or 3. Status (3) also writes fldsep,
                // which ends one holding's group.
                switch (hDir.fldid()) {
                case 1:
                    fmtUtil.addFields(slbl + "Location" + elbl, linebreak,
                                      hDir, "1");
                    break;
                case 2:
                    fmtUtil.addFields(slbl + "Call No" + elbl, linebreak,
                                      hDir, "2");
                    break;
                case 3:
                    fmtUtil.addFields(slbl + "Status" + elbl, linebreak,
                                      hDir, "3");
                    fmtUtil.addText(fldsep);
                    break;
                default:
                    break;
                }
            }
        }

        /*
         * This section adds the 852 fields.
         */
        holdings = FormatBerUtil.fieldVector(dir, "852");
        // For each 852 field the subfields are walked directly: ids 1, 2, 8 and 11 are labelled,
        // other ids are ignored, and fldsep closes each field.
        if (holdings.size() != 0) {
            fmtUtil.addText(label);
            for (i = 0; i < holdings.size(); ++i) {
                hDir = (DataDir)holdings.elementAt(i);
                // subElement gives the first subfield and nextElement its next sibling; the loop
                // ends on null.
                for (sdir = hDir.subElement(); sdir != null; sdir =
                         sdir.nextElement()) {
                    switch (sdir.fldid()) {
                    case 1:
                        fmtUtil.addFields(slbl + "Location" + elbl,
                                          linebreak, sdir, "1");
                        break;
                    case 2:
                        fmtUtil.addFields(slbl + "Collection" + elbl,
                                          linebreak, sdir, "2");
                        break;
                    case 8:
                        fmtUtil.addFields(slbl + "Call No" + elbl,
                                          linebreak, sdir, "8");
                        break;
                    case 11:
                        fmtUtil.addFields(slbl + "Status" + elbl,
                                          linebreak, sdir, "11");
                        break;
                    default:
                        break;
                    }
                }
                fmtUtil.addText(fldsep);
            }
        }

        /*
         * Check for DRA attached holdings.
         */
        String attachedHoldingsType =
            fmtUtil.getFormattedFields(dir, "2002/1");
        // Attached holdings are read only when 2002/1 equals "DRAHOLDINGS" ignoring case, so
        // "draholdings" also qualifies. A null result is checked before the comparison.
        if (attachedHoldingsType != null &&
            attachedHoldingsType.equalsIgnoreCase("DRAHOLDINGS")) {
            // Each element of the 2003/16 path is one attached item, whose own 16/n paths are read
            // below.
            holdings = FormatBerUtil.fieldVector(dir, "2003/16");
            if (holdings.size() != 0) {
                String locationSection =
                    fmtUtil.getFormattedFields(dir, "2004/1");
                // Style-table section name: the 2004/1 text with "Locations" appended, so "Main"
                // becomes "MainLocations". A null result gives "Locations", and so does an empty
                // one, because "" plus "Locations" is "Locations".
                if (locationSection == null) {
                    locationSection = "Locations";
                } else {
                    locationSection += "Locations";
                }
                // Location keys are translated through the StyleTable object looked up under
                // "StyleTable" from the inherited user.
                StyleTable style = (StyleTable)user.get("StyleTable");
                fmtUtil.addText(label);

                for (i = 0; i < holdings.size(); ++i) {
                    DataDir holdingsDir = (DataDir)holdings.elementAt(i);
                    // The location line is written only when 16/2 gives a non-null key.
                    String locationKey =
                        fmtUtil.getFormattedFields(holdingsDir, "16/2");

                    if (locationKey != null) {
                        fmtUtil.addText(slbl);
                        fmtUtil.addText("Location");
                        fmtUtil.addText(elbl);

                        // The location key is translated through the style table.
                        String locationText =
                            (String)style.get(locationSection, locationKey);

                        // A non-empty translation is written as is. Otherwise the raw key is
                        // shown, escaped for HTML in HTML mode.
                        if (locationText.length() > 0) {
                            fmtUtil.addText(locationText);
                        } else if (useHTML) {
                            fmtUtil.addText(Diacritic.doHtmlDiacritics(locationKey));
                        } else {
                            fmtUtil.addText(locationKey);
                        }
                        fmtUtil.addText(fldsep);
                    }

                    // The remaining item parts each get their own label; the fldsep after the
                    // group separates items.
                    fmtUtil.addFields(slbl + "Call No" + elbl, fldsep,
                                      holdingsDir, "16/3");
                    fmtUtil.addFields(slbl + "Volume" + elbl, fldsep,
                                      holdingsDir, "16/4");
                    fmtUtil.addFields(slbl + "Item ID" + elbl, fldsep,
                                      holdingsDir, "16/5");
                    fmtUtil.addFields(
                        slbl + "Availability" + elbl, fldsep, holdingsDir, "16/6");
                    fmtUtil.addFields(slbl + "Public Note" + elbl, fldsep,
                                      holdingsDir, "16/7");
                    fmtUtil.addText(fldsep);
                }
                // One trailer after all attached items.
                fmtUtil.addText(fldtrailer);
            }
        }

        /* Get 1002's if they exist */
        if (fmtUtil.fieldsExist(dir, "1002")) {
            // 1002 data is read only when a 1002 field exists. Each element of this path is one
            // holding whose children carry numbered parts.
            holdings = FormatBerUtil.fieldVector(dir, "1002/0/2,1002/0/16");
            if (holdings.size() != 0) {
                fmtUtil.addText(label);

                /*
                 * Foreach 1002 field in the holdings vec, print sub-fields.
                 */
                for (i = 0; i < holdings.size(); ++i) {
                    // hldsep goes between holdings, not before the first one.
                    if (i > 0) {
                        fmtUtil.addText(hldsep);
                    }
                    hDir = (DataDir)holdings.elementAt(i);
                    // Walks the holding's children with child() and next(), reusing hDir. Ids 1 to
                    // 19 each map to a fixed label or layout, and other ids are ignored.
                    for (hDir = hDir.child(); hDir != null; hDir = hDir.next()) {
                        switch (hDir.fldid()) {
                        case 1:
                            fmtUtil.addFields(slbl + "Type" + elbl,
                                              fldsep, hDir, "1");
                            break;
                        case 2:
                            fmtUtil.addFields(slbl + "Encoding" + elbl,
                                              fldsep, hDir, "2");
                            break;
                        case 3:
                            fmtUtil.addFields(slbl + "Format" + elbl,
                                              fldsep, hDir, "3");
                            break;
                        case 4:
                            fmtUtil.addFields(slbl + "Aqu. Status" + elbl,
                                              fldsep, hDir, "4");
                            break;
                        case 5:
                            fmtUtil.addFields(
                                slbl + "Retention(gen.)" + elbl, fldsep,
                                hDir, "5");
                            break;
                        case 6:
                            fmtUtil.addFields(slbl + "Completeness" + elbl,
                                              fldsep, hDir, "6");
                            break;
                        case 7:
                            fmtUtil.addFields(
                                slbl + "Date of Report" + elbl, fldsep,
                                hDir, "7");
                            break;
                        case 8:
                            fmtUtil.addFields(slbl + "nuc Code" + elbl,
                                              fldsep, hDir, "8");
                            break;
                        case 9:
                            fmtUtil.addFields(slbl + "Location" + elbl,
                                              fldsep, hDir, "9");
                            break;
                        case 10:
                            fmtUtil.addFields(
                                slbl + "Shelving Location" + elbl, fldsep,
                                hDir, "10");
                            break;
                        case 11:
                            fmtUtil.addFields(slbl + "Call No" + elbl,
                                              fldsep, hDir, "11");
                            break;
                        case 12:
                            fmtUtil.addFields(
                                slbl + "Shelving Data" + elbl, fldsep,
                                hDir, "12");
                            break;
                        case 13:
                            fmtUtil.addFields(slbl + "Copy Number" + elbl,
                                              fldsep, hDir, "13");
                            break;
                        case 14:
                            fmtUtil.addFields(slbl + "Public Note" + elbl,
                                              fldsep, hDir, "14");
                            break;
                        case 15:
                            fmtUtil.addFields(
                                slbl + "Reproduction Note" + elbl, fldsep,
                                hDir, "15");
                            break;
                        case 16:
                            fmtUtil.addFields(
                                slbl + "termsUseRep" + elbl, fldsep, hDir, "16");
                            break;
                        case 17:
                            fmtUtil.addFields(slbl + "Library has" + elbl,
                                              fldsep, hDir, "17");
                            break;
                        case 18:
                            // Current issues use the definition-list markup (slbl2, elbl2, edl) in
                            // HTML mode and the plain labels otherwise.
                            fmtUtil.addFields(
                                slbl2 + "Current Issues" + elbl2, fldsep, edl,
                                hDir, "18/16/1-3");
                            break;
                        // Item status uses only the first element of the 19 path. Each of its
                        // subelements is one item, and that item's own subelement holds the item's
                        // parts.
                        case 19: { // item status
                            Vector itemVec = FormatBerUtil.fieldVector(hDir,
                                                                       "19,19/16");
                            if (itemVec.size() > 0) {
                                sdir = (DataDir)itemVec.elementAt(0);
                                fmtUtil.addText(slbl2 + "Item Status" + elbl2);
                                // one entry per item
                                for (sdir = sdir.subElement(); sdir != null;
                                     sdir = sdir.nextElement()) {
                                    // For each item, parts 8, 10, 1, 2, 3, 4, 5 and 9 are written
                                    // in this fixed order on one line, with fldsep after the item.
                                    DataDir itemDir = sdir.subElement();
                                    fmtUtil.addFields(" ", ": ", itemDir, "8");
                                    fmtUtil.addFields(slbl + "Shelved in" +
                                                      elbl, " ", itemDir, "10");
                                    // Availability comes from a binary field parsed as an integer:
                                    // non-zero gives "Yes", while zero or a value that fails to
                                    // parse gives "No". For example "2" gives Yes, and "0" and "x"
                                    // give No. When the field is absent (null), no Available text
                                    // is written.
                                    String availableNow =
                                        fmtUtil.getFormattedBinaryFields(itemDir,
                                                                         "1");
                                    if (availableNow != null) {
                                        try {
                                            if (Integer.parseInt(availableNow) !=
                                                0) {
                                                availableNow = "Yes";
                                            } else {
                                                availableNow = "No";
                                            }
                                        } catch (Exception e) {
                                            availableNow = "No";
                                        }
                                        fmtUtil.addText(
                                            slbl + "Available" + elbl +
                                            availableNow + " ");
                                    }
                                    fmtUtil.addFields(slbl + "Status" + elbl,
                                                      " ", itemDir, "2");
                                    fmtUtil.addFields(
                                        slbl + "Available Through" + elbl, " ",
                                        itemDir, "3");
                                    fmtUtil.addFields(
                                        slbl + "Restrictions" + elbl, " ", itemDir,
                                        "4");
                                    fmtUtil.addFields(slbl + "Item ID" + elbl,
                                                      " ", itemDir, "5");
                                    fmtUtil.addFields(slbl + "Midspine" + elbl,
                                                      " ", itemDir, "9");
                                    fmtUtil.addText(fldsep);
                                }
                                // Closes the definition list opened for Item Status.
                                fmtUtil.addText(edl);
                            }
                            break;
                        }
                        default:
                            break;
                        }
                    }
                }
                // One trailer after all 1002 holdings.
                fmtUtil.addText(fldtrailer);
            }
        }
    }

    /**
     * Use this method to add brief holding information to a brief-level display record.
     */
    public final void addBriefHoldings(DataDir dir) {
        /* Local variables */
        DataDir hDir;
        DataDir sdir;
        Vector holdings;

        // The brief display is HTML only, so these break strings are fixed rather than chosen per
        // format.
        String linebreak = "<br>";
        String fldtrailer = "<br>";

        /*
         * This section adds the 920 fields (DRA).
         */
        holdings = FormatBerUtil.fieldVector(dir, "920/1-2");
        // Brief 920 output shows only Location (1) and Call No (2), with Call No ending the line.
        if (holdings.size() != 0) {
            for (int i = 0; i < holdings.size(); ++i) {
                hDir = (DataDir)holdings.elementAt(i);
                switch (hDir.fldid()) {
                case 1:
                    fmtUtil.addFields(
                        labelMaker("Location") +
                        "&StyleTable.fonts.smallRecordText;",
                        "</font>", hDir, "1");
                    break;
                case 2:
                    fmtUtil.addFields(
                        " -- &StyleTable.fonts.smallRecordText;<b>Call No: </b>",
                        "</font>" + linebreak, hDir, "2");
                    break;
                }

            }
        }

        /*
         * The 852 fields are used if they exist; otherwise the 1002 fields are used.
         */
        holdings = FormatBerUtil.fieldVector(dir, "852");
        // The brief display uses 852 when any 852 exists and falls back to 1002 only otherwise,
        // whereas the full display writes both.
        if (holdings.size() != 0) {
            for (int i = 0; i < holdings.size(); ++i) {
                hDir = (DataDir)holdings.elementAt(i);
                for (sdir = hDir.subElement(); sdir != null; sdir =
                         sdir.nextElement()) {
                    switch (sdir.fldid()) {
                    case 1:
                        fmtUtil.addFields(
                            "&StyleTable.fonts.smallRecordText;<b>Location: </b>",
                            "</font>", sdir, "1");
                        break;
                    case 2:
                        fmtUtil.addFields(
                            " -- &StyleTable.fonts.smallRecordText;<b>Collection: </b>",
                            "</font>", sdir, "2");
                        break;
                    case 8:
                        fmtUtil.addFields(
                            " -- &StyleTable.fonts.smallRecordText;<b>Call No: </b>",
                            "</font>", sdir, "8");
                    }
                }
                fmtUtil.addText(fldtrailer);
            }
        } else {
            /* Get 1002's if they exist */
            if (fmtUtil.fieldsExist(dir, "1002")) {
                // Each 1002 holding is reduced to location (9), call number (11) and note (14).
                holdings = FormatBerUtil.fieldVector(dir, "1002/0/2,1002/0/16");
                if (holdings.size() != 0) {
                    for (int i = 0; i < holdings.size(); ++i) {
                        hDir = (DataDir)holdings.elementAt(i);
                        // Whether a label has already been written for this holding.
                        boolean hasData = false;
                        // hasData decides the label form for 11 and 14: the first of them written
                        // in a holding gets a full label from labelMaker, later ones get an inline
                        // " -- " label. Example: a holding with only 11 and 14 shows Call No with
                        // a full label and Note inline; 9 always gets the full label.
                        for (hDir = hDir.child(); hDir != null; hDir =
                                 hDir.next()) {
                            switch (hDir.fldid()) {
                            case 9:
                                fmtUtil.addText(labelMaker("Location"));
                                fmtUtil.addFields(
                                    "&StyleTable.fonts.smallRecordText; ",
                                    " </font>", hDir, "9");
                                hasData = true;
                                break;
                            case 11:
                                if (hasData) {
                                    fmtUtil.addFields(
                                        " -- &StyleTable.fonts.smallRecordText;<b>Call No: </b>",
                                        " </font>", hDir, "11");
                                } else {
                                    fmtUtil.addFields(
                                        labelMaker("Call No") +
                                        "&StyleTable.fonts.smallRecordText;",
                                        " </font>", hDir, "11");
                                }
                                hasData = true;
                                break;
                            case 14:
                                if (hasData) {
                                    fmtUtil.addFields(
                                        " -- &StyleTable.fonts.smallRecordText;<b>Note: </b>",
                                        " </font>", hDir, "14");
                                } else {
                                    fmtUtil.addFields(
                                        labelMaker("Note") +
                                        "&StyleTable.fonts.smallRecordText;",
                                        " </font>", hDir, "14");
                                }
                                hasData = true;
                                break;
                            }
                        }
                        // fldtrailer ends each holding's line, even when none of its parts
                        // matched.
                        fmtUtil.addText(fldtrailer);
                    }
                }
            }
        }
    }

    /**
     * Adds a line that contains a uniform title for the record.
     */
    protected final void addUniformTitle(DataDir dir, boolean useLabel) {
        // Uniform titles come from the 240 and 130 tags with uniformTitleSubfields as the
        // selection. The trailer is written regardless of useLabel.
        if (useLabel) {
            fmtUtil.addSubfieldsFromFields(labelMaker("Uniform Title"),
                                           trailer, dir, uniformTitleFields, uniformTitleSubfields);
        } else {
            fmtUtil.addSubfieldsFromFields("", trailer, dir,
                                           uniformTitleFields, uniformTitleSubfields);
        }
    }

    /**
     * Adds a line that contains any alternate titles the record might have.
     */
    protected final void addAlternateTitle(DataDir dir, boolean useLabel) {
        // Same shape as addUniformTitle, for the 246 and 247 tags.
        if (useLabel) {
            fmtUtil.addSubfieldsFromFields(labelMaker("Alternate Title"),
                                           trailer, dir, alternateTitleFields, alternateTitleSubfields);
        } else {
            fmtUtil.addSubfieldsFromFields("", trailer, dir,
                                           alternateTitleFields,
                                           alternateTitleSubfields);
        }
    }

    /**
     * Adds a line that contains any edition information the
     * record might have.
     */
    protected final void addEdition(DataDir dir, boolean useLabel) {
        // Single-path fields go straight to fmtUtil.addFields; useLabel only switches between a
        // label and an empty string.
        if (useLabel) {
            fmtUtil.addFields(labelMaker("Edition"), trailer, dir,
                              editionTag);
        } else {
            fmtUtil.addFields("", trailer, dir, editionTag);
        }
    }

    /**
     * Adds a line that contains a description of the record's physical appearance.
     * The fields involved are generally 256 and 300.
     */
    protected final void addPhysDesc(DataDir dir, boolean useLabel) {
        // Physical description reads the 256 and 300 paths listed in physDescTags.
        if (useLabel) {
            fmtUtil.addFields(labelMaker("Physical Description"),
                              trailer, dir, physDescTags);
        } else {
            fmtUtil.addFields("", trailer, dir, physDescTags);
        }
    }

    /**
     * Adds a line that contains frequency information for the record.
     */
    protected final void addFrequency(DataDir dir, boolean useLabel) {
        if (useLabel) {
            fmtUtil.addFields(labelMaker("Frequency"), trailer, dir,
                              frequencyTag);
        } else {
            fmtUtil.addFields("", trailer, dir, frequencyTag);
        }
    }

    /**
     * Adds a line that contains publication dates for the record.
     */
    protected final void addPublicationDates(DataDir dir, boolean useLabel,
                                             boolean useTrailer) {
        // Both flags are honoured independently: each of the four combinations passes either the
        // label or "", and either the trailer or "".
        if (useTrailer && useLabel) {
            fmtUtil.addFields(labelMaker("Publication Dates"), trailer,
                              dir, publicationDatesTag);
        } else if (useLabel && !useTrailer) {
            fmtUtil
                .addFields(labelMaker("Publication Dates"), "", dir,
                           publicationDatesTag);
        } else if (!useLabel && useTrailer) {
            fmtUtil.addFields("", trailer, dir, publicationDatesTag);
        } else {
            fmtUtil.addFields("", "", dir, publicationDatesTag);
        }
    }

    /**
     * Adds a line with the record's abstract.
     */
    protected final void addAbstract(DataDir dir, boolean useLabel) {
        if (useLabel) {
            fmtUtil.addFields(labelMaker("Abstract"), trailer, dir,
                              abstractTag);
        } else {
            fmtUtil.addFields("", trailer, dir, abstractTag);
        }
    }

    /**
     * Adds a line with the names of the record's performers for the record.
     */
    protected final void addPerformers(DataDir dir, boolean useLabel) {
        if (useLabel) {
            fmtUtil.addFields(labelMaker("Performers"), trailer, dir,
                              performersTag);
        } else {
            fmtUtil.addFields("", trailer, dir, performersTag);
        }
    }

    /**
     * Adds a line with the International Standard Book Number (ISBN)
     * for the record.
     */
    protected final void addISBN(DataDir dir, boolean useLabel,
                                 boolean useTrailer) {
        // Same four-way choice as addPublicationDates, for the ISBN path.
        if (useTrailer && useLabel) {
            fmtUtil.addFields(labelMaker("ISBN"), trailer, dir, ISBNTag);
        } else if (useLabel && !useTrailer) {
            fmtUtil.addFields(labelMaker("ISBN"), "", dir, ISBNTag);
        } else if (!useLabel && useTrailer) {
            fmtUtil.addFields("", trailer, dir, ISBNTag);
        } else {
            fmtUtil.addFields("", "", dir, ISBNTag);
        }
    }

    /**
     * Adds a line with the International Standard Serial Number (ISSN)
     * for the record.
     */
    protected final void addISSN(DataDir dir, boolean useLabel,
                                 boolean useTrailer) {
        // Stores ISSN as a side effect for createHoldings, even when nothing ends up being
        // written.
        ISSN = fmtUtil.getFormattedFields(dir, ISSNTag);

        // Nothing, not even the label, is written when the ISSN is null or empty.
        if (ISSN != null && ISSN.length() > 0) {
            if (useLabel) {
                fmtUtil.addText(labelMaker("ISSN"));
            }
            // The ISSN text is escaped with Diacritic.doHtmlDiacritics only when HTML diacritics
            // are on.
            if (fmtUtil.doHtmlDiacritics) {
                fmtUtil.addText(Diacritic.doHtmlDiacritics(ISSN));
            } else {
                fmtUtil.addText(ISSN);
            }
            if (useTrailer) {
                fmtUtil.addText(trailer);
            }
        }
    }

    /**
     * Supplies the label for a given label string called text by enclosing text with a
     * beginning label and an ending label.
     */
    protected String labelMaker(String text) {
        // Example: with begLabel "<b>" and endLabel "</b>", labelMaker("Series") returns
        // "<b>Series</b>".
        return (begLabel + text + endLabel);
    }

    /**
     * Adds a link to the holdings display for the record.
     */
    protected final void createHoldings(int whichRecord) {
        // Builds the holdings link from colon-separated name=value pairs. Title, author and ISSN
        // come from the fields set by addTitle, addAuthor and addISSN, so this must run after
        // them. The one-argument URLEncoder.encode uses the platform default encoding.
        fmtUtil
            .addText(" <A href=\"/WebZ/&StyleTable.pages.holdingsDisplay;:&context;?entityISSN=");
        // A null ISSN leaves the entityISSN value empty rather than dropping the name.
        if (ISSN != null) {
            fmtUtil.addText(URLEncoder.encode(ISSN));
        }
        // The record number is always present; author and title are appended only when non-empty.
        fmtUtil.addText(":recno=");
        fmtUtil.addText(whichRecord);
        if (author != null && author.length() > 0) {
            fmtUtil.addText(":entityAuthor=");
            fmtUtil.addText(URLEncoder.encode(author));
        }
        if (title != null && title.length() > 0) {
            fmtUtil.addText(":entityTitle=");
            fmtUtil.addText(URLEncoder.encode(title));
        }
        fmtUtil.addText("\">");
        fmtUtil.addText(defaultTextFont);
        fmtUtil.addText("<i>(Libraries with item)</i></font></a>");
    }

    /**
     * Adds fields from a field that use a given set of subfields in a given subfield list. The separator
     * used to distinguish the different subfields from each other as well as the trailer and the break string
     * are supplied in the method call.
     */
    private void addSubfieldsInSpecificOrder(DataDir adir, String hotSubfield,
                                             String notHotSubfields, String index, String separator,
                                             String terminator, String breakStr, boolean createHotLink,
                                             boolean doDiacritics) {
        // Simple helper: the single hot list also acts as the break list, and there are no
        // subheadings. Titles, 100/700 authors and conferences call it.
        addSubfieldsInSpecificOrder(adir, hotSubfield, "", notHotSubfields,
                                    hotSubfield, index, separator, "", terminator, breakStr,
                                    createHotLink, doDiacritics);
    }

    /**
     * Adds fields from a field that use a given set of subfields in a given subfield list. The separator
     * used to distinguish the different subfields from each other as well as the trailer and the break string
     * are supplied in the method call.
     */
    private void addSubfieldsInSpecificOrder(DataDir adir,
                                             String hotSubfield1, String hotSubfields2, String notHotSubfields,
                                             String index, String separator, String subSeparator,
                                             String terminator,
                                             String breakStr, boolean createHotLink,
                                             boolean doDiacritics) {
        // Two-list helper where the first hot list is also the break list: a repeated heading id
        // starts a new line, while subheading ids get subSeparator.
        addSubfieldsInSpecificOrder(adir, hotSubfield1, hotSubfields2,
                                    notHotSubfields, hotSubfield1, index, separator,
                                    subSeparator, terminator, breakStr, createHotLink,
                                    doDiacritics);
    }

    /**
     * Adds fields from a field that use a given set of subfields in a given subfield list. The separator
     * used to distinguish the different subfields from each other as well as the trailer and the break string
     * are supplied in the method call.
     */
    private void addSubfieldsInSpecificOrder(DataDir adir,
                                             String hotSubfields, String notHotSubfields,
                                             String breakSubfield, String index, String separator,
                                             String terminator,
                                             String breakStr, boolean createHotLink,
                                             boolean doDiacritics) {
        // Variant with an explicit break list and no subheadings; it forwards with an empty second
        // hot list and an empty subSeparator.
        addSubfieldsInSpecificOrder(adir, hotSubfields, "", notHotSubfields,
                                    breakSubfield, index, separator, "", terminator, breakStr,
                                    createHotLink, doDiacritics);
    }

    /**
     * Adds fields from a field that use a given set of subfields in a given subfield list. The separator
     * used to distinguish the different subfields from each other as well as the trailer and the break string
     * are supplied in the method call.
     */
    private void addSubfieldsInSpecificOrder(DataDir adir,
                                             String breakSubfield,
                                             String subfields, String separator, String terminator,
                                             String breakStr, boolean doDiacritics) {
        // Plain-text variant used by publications and most series tags: the break subfield is the
        // only hot subfield, the index is empty and links are off.
        addSubfieldsInSpecificOrder(adir, breakSubfield, "", subfields,
                                    breakSubfield, "", separator, "", terminator, breakStr,
                                    false, doDiacritics);
    }

    /**
     * Adds fields from a field that use a given set of subfields in a given subfield list. The separators
     * between subfields and between subheadings, the terminator and the break string
     * are supplied in the method call.
     */
    private void addSubfieldsInSpecificOrder(DataDir adir, String hotSubfields1,
                                             String hotSubfields2, String notHotSubfields,
                                             String breakSubfield, String index, String separator,
                                             String subSeparator, String terminator,
                                             String breakStr, boolean createHotLink, boolean doDiacritics) {
        // Core of the specific-order helpers. Each subfield goes to the first hot list (heading,
        // may get breakStr), the second hot list (subheading, gets subSeparator) or subfieldVec;
        // ids matching none are dropped. heading and subheading only record whether something was
        // already written in this field.
        boolean heading = false;
        boolean subheading = false;

        // "*" selects all subfields of the field, walked in the order fieldVector returns them.
        Enumeration subfieldEnum =
            FormatBerUtil.fieldVector(adir.subElement(), "*").elements();
        while (subfieldEnum.hasMoreElements()) {
            String compareSubfldid;
            DataDir abdir = (DataDir)subfieldEnum.nextElement();
            int currentSubfldid = abdir.fldid();
            // Subfield id 0 is skipped entirely.
            if (currentSubfldid == 0) {
                continue;
            }
            // Decide on placement of a newly found subfield.
            if (currentSubfldid > 9) {
                // Ids of two or more digits are used as they are, so 24 stays "24" and 100 stays
                // "100".
                compareSubfldid = Integer.toString(currentSubfldid);
            } else {
                // Single-digit ids are padded so they can be found in lists like "01,02"; for
                // example 3 becomes "03".
                compareSubfldid = "0" + Integer.toString(currentSubfldid);
            }

            // This subfield is in the first group of hot subfields; flush any
            // collected non-hot subfields first.
            if (hotSubfields1.indexOf(compareSubfldid) != -1) {
                // Before a heading is written, pending collected subfields are flushed, so their
                // text stays after the heading that preceded them instead of moving past this one.
                if (haveFields) {
                    fmtUtil.addText(separator);
                    fmtUtil.addText(fmtUtil.getFormattedSubfieldsInOrder(subfieldVec,
                                                                         notHotSubfields,
                                                                         separator,
                                                                         true,
                                                                         doDiacritics));
                    subfieldVec.removeAllElements();
                    haveFields = false;
                }
                // Does this subfield need to be prefaced with a break string
                if ((heading || subheading) &&
                    (breakSubfield.indexOf(compareSubfldid) != -1)) {
                    // breakStr is written only when something was already written in this field
                    // and the id is in the break list. Both flags are then reset, so a subheading
                    // right after this heading gets subSeparator again.
                    fmtUtil.addText(breakStr);
                    heading = false;
                    subheading = false;
                }
                // How is this subfield to be output? As a hotlink or plain text?
                String data = FormatBerUtil.asciiToLatin1(abdir);
                // With links on, the raw text goes into the query and the HTML-escaped text
                // becomes the visible label, whatever doDiacritics says. The terminator is passed
                // to MakeQueryHotLink instead of being written here.
                if (createHotLink) {
                    fmtUtil.addText(FormatBerUtil.MakeQueryHotLink("/WebZ/QUERY",
                                                                   index,
                                                                   data,
                                                                   true,
                                                                   null,
                                                                   null,
                                                                   "&StyleTable.pages.searchResults;",
                                                                   "&StyleTable.pages.badSearch;",
                                                                   context,
                                                                   "entitytoprecno=1:entitycurrecno=1:numrecs=&defaultnumrecs;:",
                                                                   "&StyleTable.targets.searchResults;",
                                                                   Diacritic.doHtmlDiacritics(data),
                                                                   terminator));
                } else {
                    // Without links, doDiacritics decides whether the text is escaped, and the
                    // terminator follows it.
                    if (doDiacritics) {
                        fmtUtil
                            .addText(Diacritic.doHtmlDiacritics(data));
                    } else {
                        fmtUtil.addText(data);
                    }
                    fmtUtil.addText(terminator);
                }

                // Records that a heading has been written, so later hot subfields in this field
                // get a break string or a subheading separator.
                heading = true;

            } else if (hotSubfields2.indexOf(compareSubfldid) != -1) {
                // Subheadings flush pending subfields in the same way before they are written.
                if (haveFields) {
                    fmtUtil.addText(separator);
                    fmtUtil.addText(fmtUtil.getFormattedSubfieldsInOrder(subfieldVec,
                                                                         notHotSubfields,
                                                                         separator,
                                                                         true,
                                                                         doDiacritics));
                    subfieldVec.removeAllElements();
                    haveFields = false;
                }

                // Does this subfield need to be prefaced with a subheading separator
                if (heading || subheading) {
                    // A subheading following anything already written gets subSeparator, e.g. " --
                    // " between "Cats" and "History".
                    fmtUtil.addText(subSeparator);
                    heading = false;
                    subheading = false;
                }

                // How is this subfield to be output? As a hotlink or plain text?
                String data = FormatBerUtil.asciiToLatin1(abdir);
                if (createHotLink) {
                    fmtUtil.addText(FormatBerUtil.MakeQueryHotLink("/WebZ/QUERY",
                                                                   index,
                                                                   data,
                                                                   true,
                                                                   null,
                                                                   null,
                                                                   "&StyleTable.pages.searchResults;",
                                                                   "&StyleTable.pages.badSearch;",
                                                                   context,
                                                                   "entitytoprecno=1:entitycurrecno=1:numrecs=&defaultnumrecs;:",
                                                                   "&StyleTable.targets.searchResults;",
                                                                   Diacritic.doHtmlDiacritics(data),
                                                                   terminator));
                } else {
                    if (doDiacritics) {
                        fmtUtil
                            .addText(Diacritic.doHtmlDiacritics(data));
                    } else {
                        fmtUtil.addText(data);
                    }
                    fmtUtil.addText(terminator);
                }

                // Records the subheading, so a following heading in the break list gets breakStr
                // and a further subheading gets subSeparator.
                subheading = true;

            }

            else if (notHotSubfields.equals("*")) {
                // "*" collects every remaining subfield regardless of id.
                subfieldVec.addElement(abdir);
                haveFields = true;

            } else if (notHotSubfields.indexOf(compareSubfldid) != -1) {
                // Otherwise only listed ids are collected; the caller flushes them after the field
                // ends.
                subfieldVec.addElement(abdir);
                haveFields = true;
            }
        }
    }

    /**
     * Collects the hot subfields of a field so they can be added together as one hotlink
     * against a specific index; the other listed subfields are collected to be added as plain text.
     * When a break subfield starts a new heading, the collected text is output first, followed
     * by the break string.
     */
    private void addSubfieldsInSpecificOrder(DataDir adir,
                                             String hotSubfields, String notHotSubfields,
                                             String breakSubfield, String index, String separator,
                                             String terminator,
                                             String breakStr, boolean mergeIt, boolean createHotLink,
                                             boolean doDiacritics) {
        // Merging helper: hot subfields are gathered into hotfieldVec instead of written, so
        // consecutive hot parts become one link. The flush happens here only when a break subfield
        // starts a new heading; otherwise the gathered parts are left for the caller.
        boolean heading = false;

        Enumeration subfieldEnum =
            FormatBerUtil.fieldVector(adir.subElement(), "*").elements();

        while (subfieldEnum.hasMoreElements()) {
            DataDir abdir = (DataDir)subfieldEnum.nextElement();
            int currentSubfldid = abdir.fldid();
            if (currentSubfldid == 0) {
                continue;
            }

            // Decide on placement of a newly found subfield.
            String compareSubfldid;
            if (currentSubfldid > 9) {
                compareSubfldid = Integer.toString(currentSubfldid);
            } else {
                compareSubfldid = "0" + Integer.toString(currentSubfldid);
            }

            // Example with hot "01,02" and break "01": subfields 01 "A", 02 "B", 01 "C" gather A
            // and B. At C the helper writes "A B" as one link, then any pending plain text, then
            // breakStr, and only then gathers C.
            if (hotSubfields.indexOf(compareSubfldid) != -1) {
                if (heading) {
                    if (breakSubfield.indexOf(compareSubfldid) != -1) {

                        /* A new heading starts: output the collected hot and
                         * other subfields, then the break string.
                         */
                        if (haveHotFields) {
                            // The gathered hot parts are written first, joined by separator, then
                            // the plain parts, so the name precedes its qualifiers.
                            addHotlinkfromVector(hotfieldVec,
                                                 index,
                                                 separator,
                                                 createHotLink,
                                                 doDiacritics);
                            hotfieldVec.removeAllElements();
                            haveHotFields = false;
                        }
                        if (haveFields) {
                            fmtUtil.addText(separator);
                            fmtUtil.addText(fmtUtil.getFormattedSubfieldsInOrder(subfieldVec,
                                                                                 notHotSubfields,
                                                                                 separator,
                                                                                 true,
                                                                                 doDiacritics));
                            subfieldVec.removeAllElements();
                            haveFields = false;
                        }
                        // breakStr is written even when nothing was pending.
                        fmtUtil.addText(breakStr);
                    }
                }

                // Set after the check, so the first hot subfield of a field never triggers the
                // flush.
                heading = true;
                hotfieldVec.addElement(abdir);
                haveHotFields = true;

            } else if (notHotSubfields.equals("*")) {
                // Plain subfields are collected with the same "*" and list rules as in the other
                // helpers.
                subfieldVec.addElement(abdir);
                haveFields = true;

            } else if (notHotSubfields.indexOf(compareSubfldid) != -1) {
                subfieldVec.addElement(abdir);
                haveFields = true;
            }
        }
    }

    /**
     * Adds from fields that use a given subfield as a hotlinked string against
     * a specific index. The subfields that are not listed about are also add as plain text. All fields are
     * separated by a separator.
     */
    private void addSubfieldsInDataOrder(DataDir adir, String hotSubfield,
                                         String notHotSubfields, String index,
                                         String separator, String terminator,
                                         String breakStr, boolean createHotLink, boolean doDiacritics) {
        // Data-order variant with one hot list and no subheadings; it forwards with an empty
        // second hot list and an empty subSeparator.
        addSubfieldsInDataOrder(adir, hotSubfield, "", notHotSubfields, index,
                                separator, "", terminator, breakStr, createHotLink,
                                doDiacritics);
    }

    /**
     * Adds from fields that use a given subfield as a hotlinked string against
     * a specific index. The subfields that are not listed about are also add as plain text. All fields are
     * separated by a separator unless a line break occurs, which requires the hotlink subfields
     * to be put on a new line along with a breakStr at the beginning of the new line.
     */
    private void addSubfieldsInDataOrder(DataDir adir, String breakSubfield,
                                         String separator, String terminator, String breakStr,
                                         boolean doDiacritics) {
        // Plain-text data-order variant: the break subfield is the hot subfield, every other
        // subfield is collected ("*"), and links are off.
        addSubfieldsInDataOrder(adir, breakSubfield, "", "*", "", separator,
                                "", terminator, breakStr, false, doDiacritics);
    }

    /**
     * Adds from fields that use a given subfield as a hotlinked string against
     * a specific index. The subfields that are not listed about are also add as plain text. All fields are
     * separated by a separator unless a line break occurs, which requires the hotlink subfields
     * to be put on a new line along with a breakStr at the beginning of the new line.
     */
    private void addSubfieldsInDataOrder(DataDir adir, String breakSubfield,
                                         String subfields, String separator,
                                         String terminator, String breakStr,
                                         boolean doDiacritics) {
        // Plain-text data-order variant that collects only the given subfields.
        addSubfieldsInDataOrder(adir, breakSubfield, "", subfields, "",
                                separator, "", terminator, breakStr, false,
                                doDiacritics);
    }

    /**
     * Adds from fields that use a given subfield as a hotlinked string against
     * a specific index. The subfields that are not listed about are also add as plain text to the contents
     * of the current line. All fields are separated by a separator unless a line break occurs, which requires
     * the hotlink subfields to be put on a new line along with a breakStr at the beginning of the new line.
     */
    private void addSubfieldsInDataOrder(DataDir adir, String hotSubfields1,
                                         String hotSubfields2, String notHotSubfields, String index,
                                         String separator, String subSeparator, String terminator,
                                         String breakStr,
                                         boolean createHotLink, boolean doDiacritics) {
        // Data-order counterpart of the core specific-order helper. Collected subfields are
        // written in the order met by getFormattedSubfieldsInDataOrder, and any heading after
        // something already written gets breakStr with no break-list test.
        boolean heading = false;
        boolean subheading = false;

        Enumeration subfieldEnum =
            FormatBerUtil.fieldVector(adir.subElement(), "*").elements();
        while (subfieldEnum.hasMoreElements()) {
            String compareSubfldid;
            DataDir abdir = (DataDir)subfieldEnum.nextElement();
            int currentSubfldid = abdir.fldid();
            if (currentSubfldid == 0) {
                continue;
            }
            // Decide on placement of a newly found subfield.
            if (currentSubfldid > 9) {
                compareSubfldid = Integer.toString(currentSubfldid);
            } else {
                compareSubfldid = "0" + Integer.toString(currentSubfldid);
            }

            // For 505 the hot list is "01", so every 01 is a heading, and with several 01s the
            // second and later ones start with lineBreak.
            if (hotSubfields1.indexOf(compareSubfldid) != -1) {

                // Output any collected plain subfields before this one.
                if (haveFields) {
                    fmtUtil.addText(separator);
                    fmtUtil.addText(fmtUtil.getFormattedSubfieldsInDataOrder(subfieldVec,
                                                                             separator,
                                                                             true,
                                                                             doDiacritics));
                    subfieldVec.removeAllElements();
                    haveFields = false;
                }
                // Does this subfield need to be prefaced with a break string
                if (heading || subheading) {
                    // Both flags are reset so a following subheading starts cleanly after this
                    // break.
                    fmtUtil.addText(breakStr);
                    heading = false;
                    subheading = false;
                }

                // How is this subfield to be output? As a hotlink or plain text?
                String data = FormatBerUtil.asciiToLatin1(abdir);
                if (createHotLink) {
                    fmtUtil.addText(FormatBerUtil.MakeQueryHotLink("/WebZ/QUERY",
                                                                   index,
                                                                   data,
                                                                   true,
                                                                   null,
                                                                   null,
                                                                   "&StyleTable.pages.searchResults;",
                                                                   "&StyleTable.pages.badSearch;",
                                                                   context,
                                                                   "entitytoprecno=1:entitycurrecno=1:numrecs=&defaultnumrecs;:",
                                                                   "&StyleTable.targets.searchResults;",
                                                                   Diacritic.doHtmlDiacritics(data),
                                                                   terminator));
                } else {
                    if (doDiacritics) {
                        fmtUtil
                            .addText(Diacritic.doHtmlDiacritics(data));
                    } else {
                        fmtUtil.addText(data);
                    }
                    fmtUtil.addText(terminator);
                }

                // Marks the heading so a later hot subfield in the field is preceded by breakStr
                // or subSeparator.
                heading = true;

            } else if (hotSubfields2.indexOf(compareSubfldid) != -1) {

                // Output any collected plain subfields before this one.
                if (haveFields) {
                    fmtUtil.addText(separator);
                    fmtUtil.addText(fmtUtil.getFormattedSubfieldsInDataOrder(subfieldVec,
                                                                             separator,
                                                                             true,
                                                                             doDiacritics));
                    subfieldVec.removeAllElements();
                    haveFields = false;
                }
                // Does this subfield need to be prefaced with a subheading separator
                if (heading || subheading) {
                    // Subheadings after anything already written get subSeparator, as in the
                    // specific-order helper.
                    fmtUtil.addText(subSeparator);
                    heading = false;
                    subheading = false;
                }

                // How is this subfield to be output? As a hotlink or plain text?
                String data = FormatBerUtil.asciiToLatin1(abdir);
                if (createHotLink) {
                    fmtUtil.addText(FormatBerUtil.MakeQueryHotLink("/WebZ/QUERY",
                                                                   index,
                                                                   data,
                                                                   true,
                                                                   null,
                                                                   null,
                                                                   "&StyleTable.pages.searchResults;",
                                                                   "&StyleTable.pages.badSearch;",
                                                                   context,
                                                                   "entitytoprecno=1:entitycurrecno=1:numrecs=&defaultnumrecs;:",
                                                                   "&StyleTable.targets.searchResults;",
                                                                   Diacritic.doHtmlDiacritics(data),
                                                                   terminator));
                } else {
                    if (doDiacritics) {
                        fmtUtil
                            .addText(Diacritic.doHtmlDiacritics(data));
                    } else {
                        fmtUtil.addText(data);
                    }
                    fmtUtil.addText(terminator);
                }

                // Records the subheading, so a following heading in this field gets breakStr and a
                // further subheading gets subSeparator.
                subheading = true;

            } else if (notHotSubfields.equals("*")) {
                // With "*" every non-hot subfield is kept, in the order met.
                subfieldVec.addElement(abdir);
                haveFields = true;

            } else if (notHotSubfields.indexOf(compareSubfldid) != -1) {
                // Otherwise only listed ids are kept; the caller writes them after the field.
                subfieldVec.addElement(abdir);
                haveFields = true;
            }
        }
    }

    /**
     *  Joins the DataDir subfields in the supplied Vector with the separator
     *  and adds them as one hotlink, or as plain text.
     */
    private void addHotlinkfromVector(Vector dirVector, String index,
                                      String separator, boolean createHotLink, boolean doDiacritics) {
        // A null or empty vector writes nothing.
        if (dirVector == null) {
            return;
        }
        int dirCount = dirVector.size();
        if (dirCount == 0) {
            return;
        }
        DataDir subdir;
        // Clears the shared buffer so text from an earlier join cannot leak into this one.
        workBuffer.setLength(0);
        String data;
        // Several parts are joined with separator, and a null separator counts as empty. Example:
        // ["Univ", "Dept"] with " " gives "Univ Dept".
        if (dirCount != 1) {
            if (separator == null) {
                separator = "";
            }
            int startLen = 0;
            Enumeration subdirEnum = dirVector.elements();
            while (subdirEnum.hasMoreElements()) {
                subdir = (DataDir)subdirEnum.nextElement();
                // The separator is skipped while nothing has been appended yet, so empty leading
                // parts produce no leading separator.
                if (workBuffer.length() > startLen) {
                    workBuffer.append(separator);
                }
                workBuffer.append(FormatBerUtil.asciiToLatin1(subdir));
            }
            data = workBuffer.toString();
        } else {
            // A single part is used directly, without the buffer.
            subdir = (DataDir)dirVector.elementAt(0);
            data = FormatBerUtil.asciiToLatin1(subdir);
        }
        // separator is also passed as the link's trailing text, in the position where the other
        // helpers pass their terminator.
        if (createHotLink) {
            fmtUtil.addText(FormatBerUtil.MakeQueryHotLink("/WebZ/QUERY",
                                                           index,
                                                           data,
                                                           true,
                                                           null,
                                                           null,
                                                           "&StyleTable.pages.searchResults;",
                                                           "&StyleTable.pages.badSearch;",
                                                           context,
                                                           "entitytoprecno=1:entitycurrecno=1:numrecs=&defaultnumrecs;:",
                                                           "&StyleTable.targets.searchResults;",
                                                           Diacritic.doHtmlDiacritics(data),
                                                           separator));
        } else {
            // Plain output is escaped only when doDiacritics is set, and nothing follows it.
            if (doDiacritics) {
                fmtUtil.addText(Diacritic.doHtmlDiacritics(data));
            } else {
                fmtUtil.addText(data);
            }
        }
        return;
    }
}
