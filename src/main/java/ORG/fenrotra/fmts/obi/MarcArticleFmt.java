/*
 * Provides helpers that each turn one group of MARC article fields into HTML label/value rows,
 * appended to the shared fmtUtil buffer. Subclasses set begLabel, endLabel, header and trailer
 * before calling them, and labelMaker joins those pieces around a label text. addTitleBookMark,
 * addAuthor and addFrom also store title, author and from in fields. addISSN reads those fields to
 * build its holdings link, so for a full set of link parameters they must run first for the same
 * record.
 */
package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.Diacritic;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.WebZFormatter;

import java.util.Enumeration;

public class MarcArticleFmt extends WebZFormatter {

  /**
   * Row markup pieces set by the subclass. header is the label start plus the label end with no
   * text, which opens a new value row with an empty label.
   */
  protected String begLabel, endLabel, header = null, trailer;
  /**
   * linkData holds the link text most recently built; title holds the title chosen by
   * addTitleBookMark for the holdings link.
   */
  protected String linkData, title = null;
  /**
   * Filled by addAuthor, addISSN and addFrom and not cleared here, so each holds the value from
   * the latest call that set it.
   */
  protected String author = null, ISSN = null, from = null;
  protected static final int bufSize = 300;
  protected static final String authorFields = "100,700";
  protected static final String authorIndexTag = "au:";
  protected static final String authorHotlinkTag = "100/1";
  protected static final String authorHotlinkAllTag = "100/1, 700/1";
  protected static final String authorAllSubFields = "1,17,4,2,3,5,6";
  protected static final String authorNotHotSubFields = "17,4,2,3,5,6";
  protected static final String authorSeparator = ";";
  protected static final String authorTerminator = ".";
  protected static final String orgFields = "110,410";
  protected static final String orgTag1 = "110/1-2";
  protected static final String orgTag2 = "410/1-2";
  protected static final String meetingFields = "411,811";
  protected static final String meetingTag1 = "411/1";
  protected static final String meetingTag2 = "811/1";
  protected static final String fromISSNTag = "773/24";
  protected static final String fromSubFields1 = "20,19,1,7,4";
  protected static final String fromSubFields2 = "1,2,30";
  protected static final String fromField1 = "773";
  protected static final String fromField2 = "510";
  protected static final String fromFields = "773, 510";
  protected static final String includeField = "505";
  protected static final String includeSubFields = "*";
  protected static final String includeFieldTerminator = ". --";
  protected static final String includeSubFieldTerminator = ". ";
  protected static final String subjectFields = "650,651,600,610,690";
  protected static final int subjectField600 = 600;
  protected static final int subjectField610 = 610;
  protected static final int subjectField650 = 650;
  protected static final int subjectField651 = 651;
  protected static final int subjectField690 = 690;
  protected static final String subjectIndexTag = "sh:";
  protected static final String subjectSubFieldTerminator = ".";
  protected static final String noteField = "500";
  protected static final String noteSubFields = "*";
  protected static final String publisherTag = "260/2";
  protected static final String yearTag = "260/3";
  protected static final String databaseNoTag = "069/1";
  protected static final String documentTypeTag = "073/1";
  protected static final String recordTypeTag = "945/1";
  protected static final String govDocNoTag = "074/1";
  protected static final String CODENTag = "030/1";
  protected static final String languageTag = "546/1";
  protected static final String countryTag = "260/1";
  protected static final String abstractTag = "520/1";
  protected static final String ISSNTag = "022/1";
  protected static final String ISBNTag = "020/1";

  public MarcArticleFmt() {
    super();
  }

  /**
   * Uses fields when present, otherwise fields2, otherwise a fixed text. The bookmark carries the
   * current record loop index j as vectoroffset, so j must already point at this record.
   */
  protected final void addTitleBookMark(DataDir dir, int whichRecord, String fields, String fields2, String label) {

    if (fmtUtil.fieldsExist(dir, fields))
	title = fmtUtil.getFormattedFields(dir, fields);
    else if (fmtUtil.fieldsExist(dir, fields2))
	title = fmtUtil.getFormattedFields(dir, fields2);
    else title = "No Title Provided";
    fmtUtil.addText("<tr><td valign=\"top\" align=\"left\">");
    addBookMark(whichRecord, "&StyleTable.pages.bookmarkFromFull;",
		(new StringBuffer("vectoroffset=")).append(String.valueOf(j)).toString());
    fmtUtil.addText("</td><th valign=\"top\" align=\"right\">");
    fmtUtil.addText(defaultTextFont);
    fmtUtil.addText("<i>");
    fmtUtil.addText(label);
    fmtUtil.addText(endLabel);
    fmtUtil.addText(title);
    fmtUtil.addText(trailer);
  }

  protected final void addAuthor(DataDir dir, boolean useLabel, boolean useTrailer, boolean createHotLink) {
    // The whole row is skipped when neither a 100 nor a 700 field exists.
    if (fmtUtil.fieldsExist(dir, authorFields)) {
      if (useLabel)
	fmtUtil.addText(labelMaker("Author"));
      // Only 100/1 is kept for the holdings link, even though the displayed text also covers 700
      // fields.
      author = fmtUtil.getFormattedFields(dir, authorHotlinkTag);
      if (createHotLink) {
	// The names from 100/1 and 700/1 become "au:" search links. The following call then adds only
	// the remaining subfields, leaving out subfield 1 so the names are not shown twice.
	fmtUtil.QueryHotLink("/WebZ/QUERY", authorIndexTag, dir,
		authorHotlinkAllTag, true,
		null, null, "&StyleTable.pages.searchResults;",
		"&StyleTable.pages.badSearch;", context,
		"entitytoprecno=1:entitycurrecno=1:numrecs=&defaultnumrecs;:",
		"&StyleTable.targets.searchResults;",
		authorSeparator, authorTerminator);
	fmtUtil.addSubfieldsFromFields("", authorSeparator,
		authorTerminator, dir, authorFields, authorNotHotSubFields);
      } else {
	// Without links, subfield 1 is included with the others, and entries are joined by ";" and
	// ended with ".".
	fmtUtil.addSubfieldsFromFields("", authorSeparator,
		authorTerminator, dir, authorFields, authorAllSubFields);
      }
      if (useTrailer)
	fmtUtil.addText(trailer);
    }
  }

  protected final void addOrganization(DataDir dir, boolean useLabel) {
    if (fmtUtil.fieldsExist(dir, orgFields)) {
      if (useLabel)
	fmtUtil.addText(labelMaker("Organization"));
      // Both tags are added in turn, so a record with 110 and 410 shows both in one row.
      fmtUtil.addFields(dir, orgTag1);
      fmtUtil.addFields(dir, orgTag2);
      fmtUtil.addText(trailer);
    }
  }

  protected final void addMeeting(DataDir dir, boolean useLabel) {
    if (fmtUtil.fieldsExist(dir, meetingFields)) {
      if (useLabel)
	fmtUtil.addText(labelMaker("Meeting"));
      fmtUtil.addFields(dir, meetingTag1);
      fmtUtil.addFields(dir, meetingTag2);
      fmtUtil.addText(trailer);
    }
  }

  protected final void addFrom(DataDir dir, boolean useLabel) {
    boolean addHeader = false;

    if (fmtUtil.fieldsExist(dir, fromFields)) {
      if (useLabel)
        fmtUtil.addText(labelMaker("From"));
      // The 773 text is kept in from for the holdings link. A 773/24 value is appended as " ISSN:
      // ..." and the row is closed.
      if (fmtUtil.fieldsExist(dir, fromField1)) {
	from = fmtUtil.getFormattedSubfieldsFromFields(dir, fromField1, fromSubFields1);
	fmtUtil.addSubfieldsFromFields(dir, fromField1, fromSubFields1);
	if (fmtUtil.fieldsExist(dir, fromISSNTag)) {
	  fmtUtil.addText(" ISSN: ");
	  fmtUtil.addFields(dir, fromISSNTag);
	}
        fmtUtil.addText(trailer);
	addHeader = true;
      }
      if (fmtUtil.fieldsExist(dir, fromField2)) {
	// When a 773 row was already written, header opens a second row with an empty label for 510.
	// With only 510, its text continues the "From" row.
	if (addHeader)
	  fmtUtil.addText(header);
        fmtUtil.addSubfieldsFromFields(dir, fromField2, fromSubFields2);
        fmtUtil.addText(trailer);
      }
    }
  }

  protected final void addIncludes(DataDir dir, boolean useLabel) {
    if (fmtUtil.fieldsExist(dir, includeField)) {
      if (useLabel)
        fmtUtil.addText(labelMaker("Includes"));

      Enumeration entries = FormatBerUtil.fieldVector(dir, includeField).elements();
      while (entries.hasMoreElements()) {
          DataDir entry = (DataDir) entries.nextElement();
	  if (entry.subElement() == null)
	      continue;
	  // Every subfield except 0 is escaped and followed by ". ", and each 505 field ends with ".
	  // --". Subfields "A" and "B" give "A. B. . --".
	  Enumeration subEntries=FormatBerUtil.fieldVector(entry.subElement(), includeSubFields).elements();
	  while (subEntries.hasMoreElements()) {
	      DataDir subDir = (DataDir) subEntries.nextElement();
	      // subfield 0 is not part of the contents text
	      if (subDir.fldid() == 0)
		continue;
	      String data = FormatBerUtil.asciiToLatin1(subDir);
	      fmtUtil.addText(escapeHtml(data));
	      fmtUtil.addText(includeSubFieldTerminator);
	  }
	  fmtUtil.addText(includeFieldTerminator);
      }
      fmtUtil.addText(trailer);
    }
  }

  protected final void addSubjects(DataDir dir, boolean useLabel, boolean createHotLink) {
    if (fmtUtil.fieldsExist(dir, subjectFields)) {
      if (useLabel)
        fmtUtil.addText(labelMaker("Subject"));

      // One row holds all subject headings. The subfields depend on the tag: 650, 651 and 610 use
      // 1,2,24,25,26; 600 adds 3,8,14,15; any other tag (690) uses only subfield 1.
      Enumeration entries = FormatBerUtil.fieldVector(dir, subjectFields).elements();
      while (entries.hasMoreElements()) {
          DataDir entry = (DataDir) entries.nextElement();
	  if (entry == null)
		continue;
 	  Enumeration subEntries;
	  int currentFldid = entry.fldid();
	  if (currentFldid == subjectField650 ||
	      currentFldid == subjectField651 ||
	      currentFldid == subjectField610)
	    subEntries=FormatBerUtil.fieldVector(entry.subElement(), "1,2,24,25,26").elements();
	  else if (currentFldid == subjectField600)
	    subEntries=FormatBerUtil.fieldVector(entry.subElement(), "1,2,3,8,14,15,24,25,26").elements();
	  else subEntries=FormatBerUtil.fieldVector(entry.subElement(), "1").elements();
	  while (subEntries.hasMoreElements()) {
	      DataDir subDir = (DataDir) subEntries.nextElement();
	      String data = FormatBerUtil.asciiToLatin1(subDir);
	      // The link text gets escaping and diacritic conversion, while the query gets the raw
	      // subfield text. The plain branch below escapes the text but does not convert
	      // diacritics.
	      linkData = Diacritic.doHtmlDiacritics(escapeHtml(data));
	      if (createHotLink)
		fmtUtil.addText(FormatBerUtil.MakeQueryHotLink("/WebZ/QUERY", subjectIndexTag, data, true,
				  null, null, "&StyleTable.pages.searchResults;",
				  "&StyleTable.pages.badSearch;", context,
				  "entitytoprecno=1:entitycurrecno=1:numrecs=&defaultnumrecs;:",
				  "&StyleTable.targets.searchResults;",
				  linkData, subjectSubFieldTerminator));
	      else {
		fmtUtil.addText(escapeHtml(data));
		fmtUtil.addText(subjectSubFieldTerminator);
	      }
	  }
      }
      fmtUtil.addText(trailer);
    }
  }

  protected final void addNotes(DataDir dir) {
    char noteDelimiter = ':';

    if (fmtUtil.fieldsExist(dir, noteField)) {
      Enumeration entries = FormatBerUtil.fieldVector(dir, noteField).elements();
      while (entries.hasMoreElements()) {
          DataDir entry = (DataDir) entries.nextElement();
	  if (entry == null)
		continue;
	  Enumeration subEntries=FormatBerUtil.fieldVector(entry.subElement(), noteSubFields).elements();
	  while (subEntries.hasMoreElements()) {
	      DataDir subDir = (DataDir) subEntries.nextElement();
	      String data = FormatBerUtil.asciiToLatin1(subDir);
	      // notes of the form "label:text" get their own labelled row
	      int index = data.indexOf(noteDelimiter);
	      // Subfields without a colon are dropped. "Language:English" becomes a row labelled
	      // "Language" with the value "English".
	      if (index > -1) {
		fmtUtil.addText(labelMaker(escapeHtml(data.substring(0, index))));
		fmtUtil.addText(escapeHtml(data.substring(index + 1)));
	        fmtUtil.addText(trailer);
	      }
	  }
      }
    }
  }

  protected final void addPublisher(DataDir dir, boolean useLabel) {
    if (useLabel)
      fmtUtil.addFields(labelMaker("Publisher"), trailer, dir, publisherTag);
    else fmtUtil.addFields("", trailer, dir, publisherTag);
  }

  protected final void addYear(DataDir dir, boolean useLabel, boolean useTrailer) {
    // The four branches cover every label/trailer combination; an empty string stands in for the
    // part that is left out.
    if (useTrailer && useLabel)
      fmtUtil.addFields(labelMaker("Year"), trailer, dir, yearTag);
    else if (useLabel && !useTrailer)
      fmtUtil.addFields(labelMaker("Year"), "", dir, yearTag);
    else if (!useLabel && useTrailer)
      fmtUtil.addFields("", trailer, dir, yearTag);
    else fmtUtil.addFields("", "", dir, yearTag);
  }

  protected final void addAbstract(DataDir dir, boolean useLabel) {
    if (useLabel)
      fmtUtil.addFields(labelMaker("Abstract"), trailer, dir, abstractTag);
    else fmtUtil.addFields("", trailer, dir, abstractTag);
  }

  protected final void addCountry(DataDir dir, boolean useLabel) {
    if (useLabel)
      fmtUtil.addFields(labelMaker("Country"), trailer, dir, countryTag);
    else fmtUtil.addFields("", trailer, dir, countryTag);
  }

  protected final void addLanguage(DataDir dir, boolean useLabel) {
    if (useLabel)
      fmtUtil.addFields(labelMaker("Language"), trailer, dir, languageTag);
    else fmtUtil.addFields("", trailer, dir, languageTag);
  }

  protected final void addISBN(DataDir dir, boolean useLabel, boolean useTrailer) {
    if (useTrailer && useLabel)
      fmtUtil.addFields(labelMaker("ISBN"), trailer, dir, ISBNTag);
    else if (useLabel && !useTrailer)
      fmtUtil.addFields(labelMaker("ISBN"), "", dir, ISBNTag);
    else if (!useLabel && useTrailer)
      fmtUtil.addFields("", trailer, dir, ISBNTag);
    else fmtUtil.addFields("", "", dir, ISBNTag);
  }

  protected final void addISSN(DataDir dir, boolean useLabel,
		boolean useTrailer, boolean createHoldingsLink, int whichRecord) {
    // The row is written only when 022/1 gives a non-empty value.
    ISSN = fmtUtil.getFormattedFields(dir, ISSNTag);
    if (ISSN != null && ISSN.length() > 0) {
      if (useLabel)
	fmtUtil.addText(labelMaker("ISSN"));
      fmtUtil.addText(ISSN);
      if (createHoldingsLink) {
	fmtUtil.addText(" <A href=\"/WebZ/&StyleTable.pages.holdingsDisplay;:&context;?entityISSN=");
	// Only the text before the first space goes into entityISSN, so "1234-5678 (print)" sends
	// "1234-5678". Author, title and from are added only when non-empty, and every value is
	// URL-encoded.
	int pos = ISSN.indexOf(" ");
	if (pos != -1)
	  fmtUtil.addText(java.net.URLEncoder.encode(ISSN.substring(0, pos)));
	else fmtUtil.addText(java.net.URLEncoder.encode(ISSN));
	fmtUtil.addText(":recno=");
	fmtUtil.addText(whichRecord);
	if (author != null && author.length() > 0) {
	  fmtUtil.addText(":entityAuthor=");
	  fmtUtil.addText(java.net.URLEncoder.encode(author));
	}
	if (title != null && title.length() > 0) {
	  fmtUtil.addText(":entityTitle=");
	  fmtUtil.addText(java.net.URLEncoder.encode(title));
	}
	if (from != null && from.length() > 0) {
	  fmtUtil.addText(":entityFrom=");
	  fmtUtil.addText(java.net.URLEncoder.encode(from));
	}
	fmtUtil.addText("\">");
	fmtUtil.addText(defaultTextFont);
	fmtUtil.addText("<i>(Libraries with item)</i></font></a>");
      }

      if (useTrailer)
        fmtUtil.addText(trailer);
    }
  }

  protected final void addCODEN(DataDir dir, boolean useLabel) {
    if (useLabel)
      fmtUtil.addFields(labelMaker("CODEN"), trailer, dir, CODENTag);
    else fmtUtil.addFields("", trailer, dir, CODENTag);
  }

  protected final void addGovDocNo(DataDir dir, boolean useLabel) {
    if (useLabel)
      fmtUtil.addFields(labelMaker("Gov. Doc. No."), trailer, dir, govDocNoTag);
    else fmtUtil.addFields("", trailer, dir, govDocNoTag);
  }

  protected final void addRecordType(DataDir dir, boolean useLabel) {
    char recordTypeDelimiter = ':';

    String recType = fmtUtil.getFormattedFields(dir, recordTypeTag);
    if (recType != null && recType.length() > 0) {
      if (useLabel)
	fmtUtil.addText(labelMaker("Record Type"));
 
      // Everything up to the first colon is removed, so "ART:Article" shows "Article"; a value
      // with no colon is shown whole.
      int index = recType.indexOf(recordTypeDelimiter);
      if (index > -1)
	fmtUtil.addText(recType.substring(index + 1));
      else fmtUtil.addText(recType);

      fmtUtil.addText(trailer);
    }
  }

  protected final void addDocumentType(DataDir dir, boolean useLabel) {
    if (useLabel)
      fmtUtil.addFields(labelMaker("Document Type"), trailer, dir, documentTypeTag);
    else fmtUtil.addFields("", trailer, dir, documentTypeTag);
  }

  protected final void addDatabaseNo(DataDir dir, boolean useLabel) {
    if (useLabel)
      fmtUtil.addFields(labelMaker("Database No."), trailer, dir, databaseNoTag);
    else fmtUtil.addFields("", trailer, dir, databaseNoTag);
  }

  protected final void addLibraries(DataDir dir, boolean useLabel, boolean useHTML) {
    String separator;

    // Several 948/8 values are placed on separate lines: an HTML break when useHTML is set,
    // otherwise a plain newline.
    if (useHTML)
	separator = "<br>\n";
    else separator = "\n";

    if (useLabel)
      fmtUtil.addFields(labelMaker("Libraries"), separator, trailer, dir, "948/8");
    else
      fmtUtil.addFields("", separator, trailer, dir, "948/8");
  }

  /**
   * Builds a label cell from the subclass markup; the caller must close the value cell afterwards,
   * usually with trailer.
   */
  protected String labelMaker(String text) {
    return begLabel + text + endLabel;
  }

  /**
   * Replaces &, <, > and double quotes with entities, leaves single quotes unchanged, and returns
   * null for null.
   */
  private static String escapeHtml(String s) {
    if (s == null)
      return null;
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
	case '&': sb.append("&amp;"); break;
	case '<': sb.append("&lt;"); break;
	case '>': sb.append("&gt;"); break;
	case '"': sb.append("&quot;"); break;
	default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
