/*
 * Renders and saves the fixed control fields of a MARC record held in a MantisXML tree: an
 * eight-character leader fragment in Tag000, the control number in Tag001, a date in Tag005 and
 * the 40-character fixed field in Tag008. display() parses Tag000 into one-letter codes, derives a
 * layout number 0-7 from Type and BLvl, parses Tag008 by that layout and writes HTML tables,
 * either as read-only text or as input boxes named after each code. run() reads the posted form
 * back, rebuilds both strings with every code forced to its width by setDefault, and writes them
 * into the tree, or seeds blank values for a new record. All parsed codes live in static fields
 * shared by every instance, so each parse must come before the build or render that reads it:
 * setControlF000, then setRecordType, then setControlF008.
 */
package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.log.Log;
import ORG.fenrotra.mantis.ElementInfoObject;
import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.xml.om.Element;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MARCControlHook extends MantisHook {
	/**
	 * Render modes for tableEntry and dateEntry: EDIT writes an input box sized to the current
	 * value, DISPLAY writes the escaped value as text, and BLANK writes an empty label and value
	 * cell so columns stay aligned.
	 */
	private static final int EDIT = 0;
	private static final int DISPLAY = 1;
	private static final int BLANK = 2;

	/**
	 * Output buffers for the rebuilt 008 and leader; setF008Control clears and reuses f008b on
	 * each call, while setF000Control replaces f000b with a new buffer.
	 */
	static StringBuffer f008b, f000b;
	/**
	 * Raw Tag000 and Tag008 values being parsed; setControlF000 and setControlF008 pad them in
	 * place to 8 and 40 characters, and run() overwrites f000 with the rebuilt leader before
	 * parsing it again.
	 */
	static String f008, f000;
	/**
	 * Parsed codes, one static String each, named as the form inputs that carry them. Being static
	 * they are shared by every instance and call: each parse overwrites the last, and codes a
	 * layout does not read keep whatever an earlier parse or clearAll left in them.
	 */
	static String Stat, Type, BLvl, Elvl, Ctrl, Desc;
	static String Entered, DtSt, DateF, DateT, Ctry;
	static String GPub, Lang, MRec, Srce, Form, Conf, Audn, Indx,
				  ContSerial, ContBook, AccMVisual, AccMRecord,
				  Orig, Freq, Regl, ISSN, SrTp, EntW, Alph, S_L,
				  File, Ills, Fest, Fict, Biog, Time, TMat, Tech,
				  Relf, Proj, Prme, CrTp, SpFm, Comp, FMus, LTxt;
	static String debug="";

	/**
	 * return the HTML representing the equivalent
	 * of the Element's value.
	 * 
	 * @param action one of display, editTextArea, or edit to be used by the Hook
	 * to determine what format the display value should be in.
	 * @param eio
	 * @param xmltree
	 * @param editable
	 * @param templateEditor
	 * @param buf
	 * @param id
	 * @return null will cause the default element display code to 
	 * display the element.
	 */
	public String display(String action,
						  ElementInfoObject eio,
						  MantisXML xmltree,
						  boolean editable,
						  boolean templateEditor,
						  StringBuffer buf,
						  String id) {
		// In template editing nothing is parsed, so the stored control values are never read in
		// that mode.
		if (templateEditor) return null;
		StringBuffer outBuff = new StringBuffer();
		// The leader is parsed first because setRecordType below reads the Type and BLvl it sets.
		Element marctag000 = xmltree.getElement(eio.self, "MARC:Tag000");
		f000 = xmltree.getValue(marctag000,"RDF:Value");
		setControlF000();

		Element marctag001 = xmltree.getElement(eio.self, "MARC:Tag001");
		String oclc_number = xmltree.getValue(marctag001,"RDF:Value");

		Element marctag003 = xmltree.getElement(eio.self, "MARC:Tag003");
		xmltree.getValue(marctag003,"RDF:Value");

		String date_replaced;
		// The replaced date comes from PRISM:DateReplaced when that child exists, else from
		// Tag005. An empty value becomes today's yyyyMMdd, one of eight or more characters keeps
		// its first eight (a 14-character timestamp loses its last six), and a shorter one is
		// shown as it is.
		Element pspitag1064 = xmltree.findChild(eio.self, "PRISM:DateReplaced");
		if (pspitag1064 != null) {
			date_replaced = xmltree.getValue(pspitag1064,"RDF:Value");
			int len = date_replaced.length();
			if (len == 0) date_replaced = current_yyyymmdd();
			else if (len >= 8) date_replaced = date_replaced.substring(0,8);
		} else {
			Element marctag005 = xmltree.getElement(eio.self, "MARC:Tag005");
			date_replaced = xmltree.getValue(marctag005, "RDF:Value");
			int len = date_replaced.length();
			if (len == 0) date_replaced = current_yyyymmdd();
			else if (len >= 8) date_replaced = date_replaced.substring(0,8);
		}

		String date_used;
		// The used date has no stored fallback: with no PRISM:DateUsed child, or an empty one,
		// today's date is shown.
		Element pspitag1065 = xmltree.findChild(eio.self, "PRISM:DateUsed");
		if (pspitag1065 != null) {
			date_used = xmltree.getValue(pspitag1065,"RDF:Value");
			int len = date_used.length();
			if (len == 0) date_used = current_yyyymmdd();
			else if (len >= 8) date_used = date_used.substring(0,8);
		} else date_used = current_yyyymmdd();
		
		// Tag008 is parsed only once RType is known, since positions 18-34 mean different codes
		// per layout; RType also goes into the hidden editView input so run() parses the stored
		// 008 the same way.
		Element marctag008 = xmltree.getElement(eio.self, "MARC:Tag008");
		f008 = xmltree.getValue(marctag008,"RDF:Value");
		int RType = setRecordType();
		setControlF008(RType);

		// Output begins by closing a table, and every branch below ends by opening a table or
		// textarea that this method leaves unclosed.
		outBuff.append("</table>\n");
		
		// The control number is changed for display only: a leading ocm is dropped when more
		// follows, then leading zeros are removed while more than one character remains, so
		// ocm00012345 shows as 12345 and 000 as 0.
		if (oclc_number == null) oclc_number = "";
		if (oclc_number.length() > 3) {
			String ocm = oclc_number.substring(0,3);
			if (ocm.equals("ocm")) oclc_number = oclc_number.substring(3);
		}
		while (oclc_number.length() > 1)
		if (oclc_number.charAt(0) == '0') oclc_number = oclc_number.substring(1);
		else break;
		// Entered starts with a two-digit year; 00-68 are read as 20xx and 69-99 as 19xx, so an
		// Entered starting 45 shows as 2045 followed by its last four characters, and one starting
		// 75 as 1975 and the same. A non-numeric start, such as the blanks of an empty 008, makes
		// parseInt throw NumberFormatException.
		String dEntered;
		if (Integer.parseInt(Entered.substring(0,2)) <= 68)
			dEntered = "20" + Entered;
		else
			dEntered = "19" + Entered;
		// Both editable branches show Stat, the control number and the dates as text and the
		// leader and 008 codes as inputs; they differ only in what follows, a textarea named
		// marcTextAreaInput or an open table.
		if (action.equals("editTextArea")) {
			// The layout number travels back as editView so run() knows which positions the posted
			// 008 codes were drawn from.
			outBuff.append("<input type=\"hidden\" name=\"editView\" value=\"");
			outBuff.append(RType);
			outBuff.append("\">\n");
			outBuff.append("<table  border=0 cellspacing=0 cellpadding=0>\n");
			outBuff.append(" <tr align=left margin-bottom=0pt>\n");
			// These top rows use DISPLAY even in edit forms, so Stat, Entered, the control number
			// and the dates get no input from here; the extra attributes make label and value span
			// columns.
			tableEntry(outBuff, "OCLC", "oclc_number", oclc_number, DISPLAY, " colspan=3", " colspan=2");
			tableEntry(outBuff, "Rec Stat", "Stat", Stat, DISPLAY, " colspan=3", " colspan=2");
			outBuff.append(" </tr>\n");
			outBuff.append(" <tr align=left margin-bottom=0pt>\n");
			tableEntry(outBuff, "Entered", "Entered", dEntered, DISPLAY, " colspan=3", " colspan=2");
			tableEntry(outBuff, "Replaced", "Replaced", date_replaced, DISPLAY, " colspan=3", " colspan=2");
			tableEntry(outBuff, "Used", "Used", date_used, DISPLAY, " colspan=3", " colspan=2");
			outBuff.append(" </tr>\n");
			outBuff.append(" <tr><td>&nbsp;</td></tr>\n");
			tableHeader(outBuff, RType, EDIT);
			outBuff.append("</table>\n");
			outBuff.append("<br><textarea rows=25 cols=70 name=marcTextAreaInput>");
			// Resets the parsed fields once the form is written.
			clearAll();
		} else if (editable) {
			outBuff.append("<input type=\"hidden\" name=\"editView\" value=\"");
			outBuff.append(RType);
			outBuff.append("\">\n");
			outBuff.append("<table  border=0 cellspacing=0 cellpadding=0>\n");
			outBuff.append(" <tr align=left margin-bottom=0pt>\n");
			tableEntry(outBuff, "OCLC", "oclc_number", oclc_number, DISPLAY, " colspan=3", " colspan=2");
			tableEntry(outBuff, "Rec Stat", "Stat", Stat, DISPLAY, " colspan=3", " colspan=2");
			outBuff.append(" </tr>\n");
			outBuff.append(" <tr align=left margin-bottom=0pt>\n");
			tableEntry(outBuff, "Entered", "Entered", dEntered, DISPLAY, " colspan=3", " colspan=2");
			tableEntry(outBuff, "Replaced", "Replaced", date_replaced, DISPLAY, " colspan=3", " colspan=2");
			tableEntry(outBuff, "Used", "Used", date_used, DISPLAY, " colspan=3", " colspan=2");
			outBuff.append(" </tr>\n");
			outBuff.append(" <tr><td>&nbsp;</td></tr>\n");
			tableHeader(outBuff, RType, EDIT);
			outBuff.append("</table>\n");
			outBuff.append("<br><table cellspacing=0 cellpadding=0>\n");
			clearAll();
		} else {
			// Read-only view: every code is written as escaped text, and the parsed fields are not
			// cleared afterwards.
			outBuff.append("<table cellspacing=1 cellpadding=0>\n");
			outBuff.append(" <tr align=left margin-bottom=0pt>\n");
			tableEntry(outBuff, "OCLC", "oclc_number", oclc_number, DISPLAY, " colspan=3", " colspan=2");
			tableEntry(outBuff, "Rec Stat", "Stat", Stat, DISPLAY, " colspan=3", " colspan=2");
			outBuff.append(" </tr>\n");
			outBuff.append(" <tr align=left margin-bottom=0pt>\n");
			tableEntry(outBuff, "Entered", "Entered", dEntered, DISPLAY, " colspan=3", " colspan=2");
			tableEntry(outBuff, "Replaced", "Replaced", date_replaced, DISPLAY, " colspan=3", " colspan=2");
			tableEntry(outBuff, "Used", "Used", date_used, DISPLAY, " colspan=3", " colspan=2");
			outBuff.append(" </tr>\n");
			tableHeader(outBuff, RType, DISPLAY);
			outBuff.append("</table>\n");
			outBuff.append("<br><table cellspacing=1 cellpadding=1>\n");
		}
		return outBuff.toString();
	}


	/**
	 * Applies a posted form to the tree. With editView posted, the leader and 008 are rebuilt from
	 * posted codes; without it, empty leader and 008 values are seeded. The control number is set
	 * in both cases.
	 */
	public boolean run(String action, Element el, MantisXML xmltree) {
		int RType = -1;
		Element marctag001 = xmltree.getElement(el, "MARC:Tag001");
		String oclc = xmltree.getValue(marctag001,"RDF:Value");
		String oclcPost = xmltree.getPost("oclc");
		// Blank or whitespace-only control numbers, stored or posted, count as absent, which
		// decides the fallback order at the end.
		if (oclc != null) if(oclc.trim().equals("")) oclc = null;
		if (oclcPost != null) if(oclcPost.trim().equals(""))oclcPost = null;
		
		Element marctag000 = xmltree.getElement(el, "MARC:Tag000");
		Element marctag008 = xmltree.getElement(el, "MARC:Tag008");
		Element marctag005 = xmltree.getElement(el, "MARC:Tag005");
		// display() writes editView as a hidden input in both editable modes.
		String editView = xmltree.getPost("editView");
		// A record just opened posts no editView: it is handled as an empty one (a new record's defaults)
		if (editView == null) editView = "";
		if (editView != null) {
			if (editView.length() != 0) {
				// A posted editView that is not an integer makes parseInt throw
				// NumberFormatException.
				RType = Integer.parseInt(editView);
				// Tag000 and Tag008 get Stat and Entered from this record's stored leader and 008,
				// because neither is ever posted.
				f000 = xmltree.getValue(marctag000,"RDF:Value");
				setControlF000();
				f008 = xmltree.getValue(marctag008,"RDF:Value");
				setControlF008(RType);
				// The order matters: setControlF000 padded f000 and set Stat, setControlF008 set
				// Entered from the stored 008 under the form's layout, and only then can
				// setF000Control merge them with the posted leader codes.
				setF000Control(xmltree);
				f000 = f000b.toString();
				xmltree.setValue(marctag000,f000);
				// Reparsing the rebuilt leader makes Type and BLvl hold the posted codes.
				setControlF000();

				// The layout is recomputed from the posted Type and BLvl, so a changed type
				// rebuilds the 008 under the new layout. A form drawn as layout 1 with Type and
				// BLvl posted as m gives RType 6: only Audn, File and GPub are read for positions
				// 18-34, and the book codes posted for those positions are dropped.
				RType = setRecordType();
				setF008Control(RType,xmltree);
				xmltree.setValue(marctag008,f008b.toString());
				// Tag005 takes the posted Replaced value, padded or cut to eight characters. If
				// nothing is posted it keeps its stored value.
				if (xmltree.getPost("Replaced") != null)
					xmltree.setValue(marctag005,setDefault(xmltree.getPost("Replaced"),"        "));
			}
			else {
				// A new record with no leader gets eight spaces. The template's value it goes into
				// is typed as a record's own value (as MARCHook types 006), or Submit strips it.
				String testNew = xmltree.getValue(marctag000,"RDF:Value");
				if (testNew == null) testNew = "";
				if (testNew.length() == 0) {
					xmltree.setValue(marctag000,"        ");
					xmltree.getElement(marctag000,"RDF:Value").setAttribute("RDF:Type",xmltree.mu.MARC ? "Primitive" : "Generated");
				}

				testNew = xmltree.getValue(marctag008,"RDF:Value");
				if (testNew == null) testNew = "";
				// Only an empty 008 is seeded; an existing one is left as it is when no editView
				// is posted.
				if (testNew.length() == 0) {
					testNew = "27                                        ";
					// The seed is the current date as yyMMdd in the default time zone followed by
					// blanks; later parses pad it to 40 characters.
					Date newDate = new Date();
					SimpleDateFormat form = new SimpleDateFormat("yyMMdd");
					StringBuffer D = new StringBuffer();
					form.format(newDate, D, new FieldPosition (DateFormat.YEAR_FIELD));
					testNew = D.toString()+"                                  ";
					xmltree.setValue(marctag008,testNew);
					xmltree.getElement(marctag008,"RDF:Value").setAttribute("RDF:Type",xmltree.mu.MARC ? "Primitive" : "Generated");
				}
			}
		}
		// handle other tags in MaRC
		if(oclcPost != null) xmltree.setValue(marctag001,oclcPost);
		else if(oclc != null) xmltree.setValue(marctag001,oclc);
		else {
			// The first three digits of the millisecond clock are dropped, so 1712345678901
			// becomes 2345678901; display() strips any leading zeros.
			String time = String.valueOf(System.currentTimeMillis()).substring(3);
			xmltree.setValue(marctag001,time);
		}
		return(isError());
	}

	/**
	 * Pads the leader to eight characters so the substrings below never go out of range. f000 must
	 * not be null. Field 0 holds leader positions 5-9 and 17-19 (MarcBuilder): positions 4 and 7 of
	 * f000 (leader/09 and leader/19) have no form field, and setF000Control keeps them from f000.
	 */
	static void setControlF000() {
		while (f000.length() < 8) f000 = f000 + " ";
		Stat = f000.substring(0,1);
		Type = f000.substring(1,2);
		BLvl = f000.substring(2,3);
		Ctrl = f000.substring(3,4);
		Elvl = f000.substring(5,6);
		Desc = f000.substring(6,7);
	}

	/**
	 * Rebuilds an eight-character leader. Stat comes from the parsed state, not from the form,
	 * followed by the posted Type, BLvl and Ctrl, position 4 of the parsed f000, then Elvl, Desc
	 * and position 7 of f000. Each setDefault call yields exactly one character.
	 */
	static void setF000Control(MantisXML xmltree) {
		f000b = new StringBuffer();
		f000b.append(setDefault(Stat," "));
		f000b.append(setDefault(xmltree.getPost("Type")," "));
		f000b.append(setDefault(xmltree.getPost("BLvl")," "));
		f000b.append(setDefault(xmltree.getPost("Ctrl")," "));
		// f000 must already be padded to eight characters by setControlF000, or these substring
		// calls throw StringIndexOutOfBoundsException.
		f000b.append(f000.substring(4,5));
		f000b.append(setDefault(xmltree.getPost("Elvl")," "));
		f000b.append(setDefault(xmltree.getPost("Desc")," "));
		f000b.append(f000.substring(7,8));
	}

	/**
	 * Forces a value to exactly the width of def: null or empty gives def itself, an equal length
	 * is kept, a shorter value is right-aligned behind the leading characters of def, and a longer
	 * one keeps its first def.length() characters. With def of four blanks, 12 becomes two blanks
	 * then 12, and 19991 becomes 1999. This fixed width is what keeps every rebuilt code at its
	 * position.
	 */
	static String setDefault(String in, String def) {
		if (in == null) return def;
		else if (in.length() == 0) return def;
		else if (in.length() == def.length()) return in;
		else if (in.length() < def.length()) {
			int addLength = def.length() - in.length();
			return def.substring(0,addLength) +  in;
		} else return in.substring(0,def.length());
	}

	/**
	 * Maps Type and BLvl to the layout number 0-7 used by setControlF008, setF008Control,
	 * textHeader and tableHeader. BLvl must be one of a, c, m, d, b, s, else the result is 7.
	 * Types a and t give 0 with BLvl b or s and 1 otherwise; g, k, o give 2; e, f 3; p 4; j, i, c
	 * 5; m 6; anything else 7. The tests use indexOf on one-character codes as setControlF000
	 * makes them; an empty string would match the first test it meets.
	 */
	static int setRecordType() {
		boolean goodBLvl = false;
		if ("acmdbs".indexOf(BLvl) != -1) goodBLvl = true;
		if (goodBLvl == false) return 7;
		else {
			if ("at".indexOf(Type) != -1) {
				if ("bs".indexOf(BLvl) != -1) return 0;
				else return 1;
			}
			if ("gko".indexOf(Type) != -1) return 2;
			if ("ef".indexOf(Type) != -1) return 3;
			if ("p".indexOf(Type) != -1) return 4;
			if ("jic".indexOf(Type) != -1) return 5;
			if ("m".indexOf(Type) != -1) return 6;
		}
		return 7;
	}

	/**
	 * Pads f008 to 40 characters and cuts it into codes: positions 0-17 and 35-39 for every
	 * layout, and 18-34 by RType. f008 must not be null. Each case reads the same positions
	 * setF008Control writes for that layout, e.g. layout 0 reads Freq at 18 and ContSerial at
	 * 25-27, and leaves the codes of other layouts untouched.
	 */
	static void setControlF008(int RType)  {
		while (f008.length() < 40) f008 = f008 + " ";
		// Entered is the only 008 code carried into the rebuild from this parse rather than from
		// the post.
		Entered = f008.substring(0,6);
		DtSt = f008.substring(6,7);
		DateF = f008.substring(7,11);
		DateT = f008.substring(11,15);
		Ctry = f008.substring(15,18);

		// Lang, MRec and Srce sit after the type-specific block, at 35-39, in every layout.
		Lang = f008.substring(35,38);
		MRec = f008.substring(38,39);
		Srce = f008.substring(39,40);

		switch (RType) {
			case 0:
				Form = f008.substring(23,24);
				GPub = f008.substring(28,29);
				Conf = f008.substring(29,30);
				Freq = f008.substring(18,19);
				S_L = f008.substring(34,35);
				Orig = f008.substring(22,23);
				EntW = f008.substring(24,25);
				Regl = f008.substring(19,20);
				ISSN = f008.substring(20,21);
				Alph = f008.substring(33,34);
				SrTp = f008.substring(21,22);
				// A multi-character code keeps its full width, here three characters, which
				// becomes its input's size and maxlength in tableEntry.
				ContSerial = f008.substring(25,28);
				break;

			case 1:
				Audn = f008.substring(22,23);
				Form = f008.substring(23,24);
				GPub = f008.substring(28,29);
				Conf = f008.substring(29,30);
				Biog = f008.substring(34,35);
				ContBook = f008.substring(24,28);
				Fict = f008.substring(33,34);
				Indx = f008.substring(31,32);
				// Ills spans four positions, 18-21.
				Ills = f008.substring(18,22);
				Fest = f008.substring(30,31);
				break;

			case 2:
				Audn = f008.substring(22,23);
				GPub = f008.substring(28,29);
				TMat = f008.substring(33,34);
				Time = f008.substring(18,21);
				AccMVisual = f008.substring(23,28);
				Tech = f008.substring(34,35);
				break;

			case 3:
				Relf = f008.substring(18,22);
				GPub = f008.substring(28,29);
				SpFm = f008.substring(33,35);
				Prme = f008.substring(24,25);
				CrTp = f008.substring(25,26);
				Indx = f008.substring(31,32);
				Proj = f008.substring(22,24);
				break;

			// Mixed materials read only Form from the type-specific block.
			case 4:
				Form = f008.substring(23,24);
				break;

			case 5:
				Audn = f008.substring(22,23);
				Form = f008.substring(23,24);
				Comp = f008.substring(18,20);
				AccMRecord = f008.substring(24,30);
				FMus = f008.substring(20,21);
				LTxt = f008.substring(30,32);
				break;

			case 6:
				Audn = f008.substring(22,23);
				File = f008.substring(26,27);
				GPub = f008.substring(28,29);
				break;

			// Layout 7 parses nothing type-specific; its header shows only the common codes.
			default:
				break;
		}
	}

	/**
	 * Builds a new 008 into f008b from posted codes. The common part is 6 + 1 + 4 + 4 + 3 = 18
	 * characters; each layout adds 17 for positions 18-34, with literal blanks where it has no
	 * code; Lang, MRec and Srce add 5, for 40 in all. Layout 2, for example, writes Time 3, a
	 * blank, Audn, AccMVisual 5, GPub, four blanks, TMat and Tech, which is 17.
	 */
	static void setF008Control(int RType, MantisXML xmltree) {
		int len;
		if (f008b == null) f008b = new StringBuffer();
		else f008b.setLength(0);
		// Entered is appended as parsed, without setDefault, so setControlF008 must have run
		// first; before any parse it is null and StringBuffer would append the text null.
		f008b.append(Entered);
		f008b.append(setDefault(xmltree.getPost("DtSt")," "));
		f008b.append(setDefault(xmltree.getPost("DateF"),"    "));
		f008b.append(setDefault(xmltree.getPost("DateT"),"    "));
		f008b.append(setDefault(xmltree.getPost("Ctry"),"   "));

		switch (RType) {
			case 0:
				f008b.append(setDefault(xmltree.getPost("Freq")," "));
				f008b.append(setDefault(xmltree.getPost("Regl")," "));
				f008b.append(setDefault(xmltree.getPost("ISSN")," "));
				f008b.append(setDefault(xmltree.getPost("SrTp")," "));
				f008b.append(setDefault(xmltree.getPost("Orig")," "));
				f008b.append(setDefault(xmltree.getPost("Form")," "));
				f008b.append(setDefault(xmltree.getPost("EntW")," "));
				f008b.append(setDefault(xmltree.getPost("ContSerial"),"   "));
				f008b.append(setDefault(xmltree.getPost("GPub")," "));
				f008b.append(setDefault(xmltree.getPost("Conf")," "));
				// Positions 30-32 are written as blanks in layout 0; no form code feeds them.
				f008b.append("   ");
				f008b.append(setDefault(xmltree.getPost("Alph")," "));
				f008b.append(setDefault(xmltree.getPost("S_L")," "));
				break;

			case 1:
				f008b.append(setDefault(xmltree.getPost("Ills"),"    "));
				f008b.append(setDefault(xmltree.getPost("Audn")," "));
				f008b.append(setDefault(xmltree.getPost("Form")," "));
				f008b.append(setDefault(xmltree.getPost("ContBook"),"    "));
				f008b.append(setDefault(xmltree.getPost("GPub")," "));
				f008b.append(setDefault(xmltree.getPost("Conf")," "));
				f008b.append(setDefault(xmltree.getPost("Fest")," "));
				f008b.append(setDefault(xmltree.getPost("Indx")," "));
				// Position 32 is a literal blank in layout 1.
				f008b.append(" ");
				f008b.append(setDefault(xmltree.getPost("Fict")," "));
				f008b.append(setDefault(xmltree.getPost("Biog")," "));
				break;

			case 2:
				f008b.append(setDefault(xmltree.getPost("Time"),"   "));
				f008b.append(" ");
				f008b.append(setDefault(xmltree.getPost("Audn")," "));
				f008b.append(setDefault(xmltree.getPost("AccMVisual"),"     "));
				f008b.append(setDefault(xmltree.getPost("GPub")," "));
				f008b.append("    ");
				f008b.append(setDefault(xmltree.getPost("TMat")," "));
				f008b.append(setDefault(xmltree.getPost("Tech")," "));
				break;

			case 3:
				f008b.append(setDefault(xmltree.getPost("Relf"),"    "));
				f008b.append(setDefault(xmltree.getPost("Proj"),"  "));
				f008b.append(setDefault(xmltree.getPost("Prme")," "));
				f008b.append(setDefault(xmltree.getPost("CrTp")," "));
				f008b.append("  ");
				f008b.append(setDefault(xmltree.getPost("GPub")," "));
				f008b.append("  ");
				f008b.append(setDefault(xmltree.getPost("Indx")," "));
				f008b.append(" ");
				f008b.append(setDefault(xmltree.getPost("SpFm"),"  "));
				break;

			case 4:
				// Layout 4 keeps only Form at 23; 18-22 and 24-34 become blanks.
				f008b.append("     ");
				f008b.append(setDefault(xmltree.getPost("Form")," "));
				f008b.append("     ");
				f008b.append("      ");
				break;

			case 5:
				f008b.append(setDefault(xmltree.getPost("Comp"),"  "));
				f008b.append(setDefault(xmltree.getPost("FMus")," "));
				f008b.append(" ");
				f008b.append(setDefault(xmltree.getPost("Audn")," "));
				f008b.append(setDefault(xmltree.getPost("Form")," "));
				f008b.append(setDefault(xmltree.getPost("AccMRecord"),"      "));
				f008b.append(setDefault(xmltree.getPost("LTxt"),"  "));
				f008b.append("   ");
				break;

			case 6:
				f008b.append("    ");
				f008b.append(setDefault(xmltree.getPost("Audn")," "));
				f008b.append("   ");
				f008b.append(setDefault(xmltree.getPost("File")," "));
				f008b.append(" ");
				f008b.append(setDefault(xmltree.getPost("GPub")," "));
				f008b.append("      ");
				break;

			default:
				// Layout 7 writes all 17 type-specific positions as blanks, discarding anything
				// stored there.
				f008b.append("                 ");
				break;
		}
		f008b.append(setDefault(xmltree.getPost("Lang"),"   "));
		f008b.append(setDefault(xmltree.getPost("MRec")," "));
		f008b.append(setDefault(xmltree.getPost("Srce")," "));
		// With every part forced to its width, the total is already 40 once Entered has its six
		// characters; the loop only pads a shorter result.
		len = f008b.length();
		while (len < 40) {
			f008b.append(" ");
			len++;
		}
	}

	/**
	 * Writes the same codes as tableHeader as fixed-width plain text, one row per line, with runs
	 * of blanks where a layout has no code, ending with a space, a dollar sign and a newline.
	 * Codes are appended without escaping, and a null code appends the text null.
	 */
	static void textHeader(StringBuffer out, int RType) {
		switch (RType) {
			case 0: // serial
				out.append("  Type:  "); out.append(Type); out.append("     Elvl:  "); out.append(Elvl); out.append("     Srce:  ");
				out.append(Srce); out.append("     GPub:  "); out.append(GPub); out.append("     Ctrl:  ");
				out.append(Ctrl); out.append("     Lang:  "); out.append(Lang); out.append("\n");
				out.append("  BLvl:  "); out.append(BLvl); out.append("     Form:  "); out.append(Form);  out.append("     Conf:  ");
				out.append(Conf); out.append("     Freq:  "); out.append(Freq); out.append("     MRec:  ");
				out.append(MRec); out.append("     Ctry:  "); out.append(Ctry); out.append("\n");
				out.append("  S/L:   "); out.append(S_L); out.append("     Orig:  "); out.append(Orig); out.append("     EntW:  ");
				out.append(EntW); out.append("     Regl:  "); out.append(Regl); out.append("     ISSN:  ");
				out.append(ISSN);  out.append("     Alph:  "); out.append(Alph); out.append("\n");
				out.append("  Desc:  "); out.append(Desc); out.append("     SrTp:  "); out.append(SrTp);
				out.append("     Cont:  "); out.append(ContSerial);
				out.append("   DtSt:  "); out.append(DtSt); out.append("     Dates: ");
				out.append(DateF); out.append(","); out.append(DateT); out.append(" $\n");
				break;

			case 1: //  monographics
				out.append("  Type:  "); out.append(Type); out.append("     Elvl:  "); out.append(Elvl); out.append("     Srce:  ");
				out.append(Srce); out.append("     Audn:  "); out.append(Audn); out.append("     Ctrl:  ");
				out.append(Ctrl); out.append("     Lang:  "); out.append(Lang); out.append("\n");
				out.append("  BLvl:  "); out.append(BLvl); out.append("     Form:  "); out.append(Form); out.append("     Conf:  ");
				out.append(Conf); out.append("     Biog:  "); out.append(Biog); out.append("     MRec:  ");
				out.append(MRec); out.append("     Ctry:  "); out.append(Ctry); out.append("\n               ");
				out.append("Cont: "); out.append(ContBook);out.append("   GPub:  "); out.append(GPub);
				out.append("     Fict:  "); out.append(Fict); out.append("     Indx:  ");
				out.append(Indx); out.append("\n  Desc:  "); out.append(Desc); out.append("     Ills:  ");
				out.append(Ills);
				out.append("  Fest:  "); out.append(Fest);
				out.append("     DtSt:  "); out.append(DtSt); out.append("     Dates:  ");
				out.append(DateF); out.append(","); out.append(DateT); out.append(" $\n");
				break;

			case 2: //  visual materials
				out.append("  Type:  "); out.append(Type); out.append("     Elvl:  "); out.append(Elvl);
				out.append("     Srce:  "); out.append(Srce); out.append("     Audn:  "); out.append(Audn);
				out.append("     Ctrl:  "); out.append(Ctrl); out.append("     Lang:  ");
				out.append(Lang); out.append("\n  BLvl:  "); out.append(BLvl);
				out.append("     TMat:  "); out.append(TMat); out.append("     GPub:  ");
				out.append(GPub); out.append("     AccM:  "); out.append(AccMVisual);
				out.append(" MRec:  "); out.append(MRec); out.append("     Ctry:  "); out.append(Ctry);

				out.append("\n  Desc:  "); out.append(Desc); out.append("     Time:  "); out.append(Time);
				out.append("   Tech:  "); out.append(Tech); out.append("     DtSt:  "); out.append(DtSt);
				out.append("     Dates:  "); out.append(DateF); out.append(","); out.append(DateT); out.append(" $\n");
				break;

			case 3: // maps
				out.append("  Type:  "); out.append(Type); out.append("     Elvl:  ");
				out.append(Elvl); out.append("     Srce:  "); out.append(Srce); out.append("     Relf:  ");
				out.append(Relf); out.append("  Ctrl:  "); out.append(Ctrl); out.append("     Lang:  ");
				out.append(Lang); out.append("\n  BLvl:  "); out.append(BLvl); out.append("     SpFm:  ");
				out.append(SpFm); out.append("    GPub:  "); out.append(GPub); out.append("     Prme:  ");
				out.append(Prme); out.append("     MRec:  "); out.append(MRec); out.append("     Ctry:  "); out.append(Ctry);
				out.append("\n  CrTp:  "); out.append(CrTp); out.append("     Indx:  ");
				out.append(Indx); out.append("     Proj:  "); out.append(Proj); out.append("    DtSt:  ");
				out.append(DtSt); out.append("     Dates:  "); out.append(DateF); out.append(","); out.append(DateT); out.append("\n");
				out.append("  Desc:  "); out.append(Desc); out.append(" $\n");
				break;

			case 4: // mixed materials
				out.append("  Type:  "); out.append(Type); out.append("     Elvl:  "); out.append(Elvl); out.append("     Srce:  ");
				out.append(Srce); out.append("             "); out.append("     Ctrl:  "); out.append(Ctrl);
				out.append("     Lang:  "); out.append(Lang); out.append("\n  BLvl:  "); out.append(BLvl);
				out.append("     Form:  "); out.append(Form); out.append("             ");
				out.append("             "); out.append("     MRec:  "); out.append(MRec); out.append("     Ctry:  "); out.append(Ctry);
				out.append("\n  Desc:  "); out.append(Desc); out.append("                          "); out.append("     DtSt:  ");
				out.append(DtSt); out.append("     Dates:  "); out.append(DateF); out.append(","); out.append(DateT); out.append(" $\n");
				break;

			case 5: // sound recordings and music
				out.append("  Type:  "); out.append(Type); out.append("     Elvl:  "); out.append(Elvl); out.append("     Srce:  ");
				out.append(Srce); out.append("     Audn:  "); out.append(Audn); out.append("     Ctrl:  "); out.append(Ctrl);
				out.append("     Lang:  "); out.append(Lang); out.append("\n  BLvl:  "); out.append(BLvl);
				out.append("     Form:  "); out.append(Form); out.append("     Comp:  "); out.append(Comp);
				out.append("    AccM: "); out.append(AccMRecord); out.append(" MRec:  "); out.append(MRec);
				out.append("     Ctry:  "); out.append(Ctry);
				out.append("\n  Desc:  "); out.append(Desc); out.append("     FMus:  "); out.append(FMus);
				out.append("     LTxt:  "); out.append(LTxt); out.append("    DtSt:  "); out.append(DtSt);
				out.append("     Dates:  "); out.append(DateF); out.append(","); out.append(DateT); out.append(" $\n");
				break;

			case 6: // electronic resources
				out.append("  Type:  "); out.append(Type); out.append("     Elvl:  "); out.append(Elvl);
				out.append("     Srce:  "); out.append(Srce); out.append("     Audn:  "); out.append(Audn);
				out.append("     Ctrl:  "); out.append(Ctrl); out.append("     Lang:  "); out.append(Lang);
				out.append("\n  BLvl:  "); out.append(BLvl); out.append("     File:  "); out.append(File); out.append("     GPub:  ");
				out.append(GPub); out.append("             "); out.append("     MRec:  ");
				out.append(MRec); out.append("     Ctry:  "); out.append(Ctry); out.append("\n  Desc:  ");
				out.append(Desc); out.append("                          "); out.append("     DtSt:  ");
				out.append(DtSt); out.append("     Dates:  "); out.append(DateF); out.append(","); out.append(DateT); out.append(" $\n");
				break;

			default: // unknown
				out.append("  Type:  "); out.append(Type); out.append("     Elvl:  "); out.append(Elvl);
				out.append("     Srce:  "); out.append(Srce); out.append("             "); out.append("     Ctrl:  ");
				out.append(Ctrl); out.append("     Lang:  "); out.append(Lang); out.append("\n  BLvl:  ");
				out.append(BLvl); out.append("             "); out.append("             ");
				out.append("             "); out.append("     MRec:  "); out.append(MRec); out.append("     Ctry:  "); out.append(Ctry);
				out.append("\n  Desc:  "); out.append(Desc); out.append("                          ");
				out.append("     DtSt:  "); out.append(DtSt); out.append("     Dates:  "); out.append(DateF); out.append(","); out.append(DateT); out.append(" $\n");
				break;
		}
	}

	/**
	 * Writes rows of label and value cells for the leader and 008 codes of a layout. Each
	 * tableEntry adds three cells and dateEntry two, with BLANK entries filling gaps so columns
	 * line up across rows. The input names, textVar or else the label, are the keys setF000Control
	 * and setF008Control read back, which is why S/L posts as S_L and Cont and AccM post under
	 * layout-specific names.
	 */
	static void tableHeader(StringBuffer out, int RType, int displayType) {
		switch (RType) {
			case 0: // serial
				out.append("  <tr align=right margin-bottom=0pt>\n");
				tableEntry(out, "Type", Type, displayType); tableEntry(out, "Elvl", Elvl, displayType); tableEntry(out, "Srce", Srce, displayType);
				tableEntry(out, "GPub", GPub, displayType); tableEntry(out, "Ctrl", Ctrl, displayType); tableEntry(out, "Lang", Lang, displayType);
				out.append("  </tr>\n");
				out.append("  <tr align=right margin-bottom=0pt>\n");
				tableEntry(out, "BLvl", BLvl, displayType); tableEntry(out, "Form", Form, displayType); tableEntry(out, "Conf", Conf, displayType);
				tableEntry(out, "Freq", Freq, displayType); tableEntry(out, "MRec", MRec, displayType); tableEntry(out, "Ctry", Ctry, displayType);
				out.append("  </tr>\n");
				out.append("  <tr align=right margin-bottom=0pt>\n");
				tableEntry(out, "S/L", "S_L", S_L, displayType); tableEntry(out, "Orig", Orig, displayType); tableEntry(out, "EntW", EntW, displayType);
				tableEntry(out, "Regl", Regl, displayType); tableEntry(out, "ISSN", ISSN, displayType); tableEntry(out, "Alph", Alph, displayType);
				out.append("  </tr>\n");
				out.append("  <tr align=right margin-bottom=0pt>\n");
				tableEntry(out, "Desc", Desc, displayType); tableEntry(out, "SrTp", SrTp, displayType);
				tableEntry(out, "Cont", "ContSerial", ContSerial, displayType); tableEntry(out, "DtSt", DtSt, displayType);
				dateEntry(out, "Dates", "DateF", "DateT", DateF, DateT, displayType);
				out.append("  </tr>\n");
				break;

			case 1: // monographics
				out.append("  <tr align=right margin-bottom=0pt>\n");
				tableEntry(out, "Type", Type, displayType); tableEntry(out, "Elvl", Elvl, displayType); tableEntry(out, "Srce", Srce, displayType);
				tableEntry(out, "Audn", Audn, displayType); tableEntry(out, "Ctrl", Ctrl, displayType); tableEntry(out, "Lang", Lang, displayType);
				out.append("  </tr>\n");
				out.append("  <tr align=right margin-bottom=0pt>\n");
				tableEntry(out, "BLvl", BLvl, displayType); tableEntry(out, "Form", Form, displayType); tableEntry(out, "Conf", Conf, displayType);
				tableEntry(out, "Biog", Biog, displayType); tableEntry(out, "MRec", MRec, displayType); tableEntry(out, "Ctry", Ctry, displayType);
				out.append("  </tr>\n");
				out.append("  <tr align=right margin-bottom=0pt>\n");
				tableEntry(out, "", null, BLANK); tableEntry(out, "Cont", "ContBook", ContBook, displayType);
				tableEntry(out, "GPub", GPub, displayType); tableEntry(out, "Fict", Fict, displayType);
				tableEntry(out, "Indx", Indx, displayType); out.append("  </tr>\n");
				out.append("  <tr align=right margin-bottom=0pt>\n");
				tableEntry(out, "Desc", Desc, displayType); tableEntry(out, "Ills", Ills, displayType); tableEntry(out, "Fest", Fest, displayType);
				tableEntry(out, "DtSt", DtSt, displayType);
				dateEntry(out, "Dates", "DateF", "DateT", DateF, DateT, displayType);
				 out.append("  </tr>\n");
				break;

			case 2: // visual materials
				out.append("  <tr align=right margin-bottom=0pt>\n");
				tableEntry(out, "Type", Type, displayType); tableEntry(out, "Elvl", Elvl, displayType); tableEntry(out, "Srce", Srce, displayType);
				tableEntry(out, "Audn", Audn, displayType); tableEntry(out, "Ctrl", Ctrl, displayType); tableEntry(out, "Lang", Lang, displayType);
				out.append("  </tr>\n");
				out.append("  <tr align=right margin-bottom=0pt>\n");
				tableEntry(out, "BLvl", BLvl, displayType); tableEntry(out, "TMat", TMat, displayType); tableEntry(out, "GPub", GPub, displayType);
				tableEntry(out, "AccM", "AccMVisual", AccMVisual, displayType); tableEntry(out, "MRec", MRec, displayType); tableEntry(out, "Ctry", Ctry, displayType);
				out.append("  </tr>\n");
				out.append("  <tr align=right margin-bottom=0pt>\n");
				tableEntry(out, "Desc", Desc, displayType); tableEntry(out, "Time", Time, displayType); tableEntry(out, "Tech", Tech, displayType);
				tableEntry(out, "DtSt", DtSt, displayType);
				dateEntry(out, "Dates", "DateF", "DateT", DateF, DateT, displayType);
				 out.append("  </tr>\n");
				break;

			case 3: // maps
				out.append("  <tr align=right margin-bottom=0pt>\n");
				tableEntry(out, "Type", Type, displayType); tableEntry(out, "Elvl", Elvl, displayType); tableEntry(out, "Srce", Srce, displayType);
				tableEntry(out, "Relf", Relf, displayType); tableEntry(out, "Ctrl", Ctrl, displayType); tableEntry(out, "Lang", Lang, displayType);
				out.append("  </tr>\n");
				out.append("  <tr align=right margin-bottom=0pt>\n");
				tableEntry(out, "BLvl", BLvl, displayType); tableEntry(out, "SpFm", SpFm, displayType); tableEntry(out, "GPub", GPub, displayType);
				tableEntry(out, "Prme", Prme, displayType); tableEntry(out, "MRec", MRec, displayType); tableEntry(out, "Ctry", Ctry, displayType);
				out.append("  </tr>\n");
				out.append("  <tr align=right margin-bottom=0pt>\n");
				tableEntry(out, "CrTp", CrTp, displayType); tableEntry(out, "Indx", Indx, displayType); tableEntry(out, "Proj", Proj, displayType);
				tableEntry(out, "DtSt", DtSt, displayType);
				dateEntry(out, "Dates", "DateF", "DateT", DateF, DateT, displayType);
				 out.append("  </tr>\n");
				out.append("  <tr align=right margin-bottom=0pt>\n");
				tableEntry(out, "Desc", Desc, displayType);
				out.append("  </tr>\n");
				break;

			case 4: // mixed materials
				out.append("  <tr align=right margin-bottom=0pt>\n");
				tableEntry(out, "Type", Type, displayType); tableEntry(out, "Elvl", Elvl, displayType); tableEntry(out, "Srce", Srce, displayType);
				tableEntry(out, "", null, BLANK); tableEntry(out, "Ctrl", Ctrl, displayType); tableEntry(out, "Lang", Lang, displayType);
				out.append("  </tr>\n");
				out.append("  <tr align=right margin-bottom=0pt>\n");
				tableEntry(out, "BLvl", BLvl, displayType); tableEntry(out, "Form", Form, displayType); tableEntry(out, "", null, BLANK);
				tableEntry(out, "", null, BLANK); tableEntry(out, "MRec", MRec, displayType); tableEntry(out, "Ctry", Ctry, displayType);
				out.append("  </tr>\n");
				out.append("  <tr align=right margin-bottom=0pt>\n");
				tableEntry(out, "Desc", Desc, displayType); tableEntry(out, "", null, BLANK); tableEntry(out, "", null, BLANK);
				tableEntry(out, "DtSt", DtSt, displayType);
				dateEntry(out, "Dates", "DateF", "DateT", DateF, DateT, displayType);
				 out.append("  </tr>\n");
				break;

			case 5: // sound recordings and music
				out.append("  <tr align=right margin-bottom=0pt>\n");
				tableEntry(out, "Type", Type, displayType); tableEntry(out, "Elvl", Elvl, displayType); tableEntry(out, "Srce", Srce, displayType);
				tableEntry(out, "Audn", Audn, displayType); tableEntry(out, "Ctrl", Ctrl, displayType); tableEntry(out, "Lang", Lang, displayType);
				out.append("  </tr>\n");
				out.append("  <tr align=right margin-bottom=0pt>\n");
				tableEntry(out, "BLvl", BLvl, displayType); tableEntry(out, "Form", Form, displayType); tableEntry(out, "Comp", Comp, displayType);
				tableEntry(out, "AccM", "AccMRecord", AccMRecord, displayType); tableEntry(out, "MRec", MRec, displayType); tableEntry(out, "Ctry", Ctry, displayType);
				out.append("  </tr>\n");
				out.append("  <tr align=right margin-bottom=0pt>\n");
				tableEntry(out, "Desc", Desc, displayType); tableEntry(out, "FMus", FMus, displayType); tableEntry(out, "LTxt", LTxt, displayType);
				tableEntry(out, "DtSt", DtSt, displayType);
				dateEntry(out, "Dates", "DateF", "DateT", DateF, DateT, displayType);
				 out.append("  </tr>\n");
				break;

			case 6: // Electronic Resources
				out.append("  <tr align=right margin-bottom=0pt>\n");
				tableEntry(out, "Type", Type, displayType); tableEntry(out, "Elvl", Elvl, displayType); tableEntry(out, "Srce", Srce, displayType);
				tableEntry(out, "Audn", Audn, displayType); tableEntry(out, "Ctrl", Ctrl, displayType); tableEntry(out, "Lang", Lang, displayType);
				out.append("  </tr>\n");
				out.append("  <tr align=right margin-bottom=0pt>\n");
				tableEntry(out, "BLvl", BLvl, displayType); tableEntry(out, "File", File, displayType);
				tableEntry(out, "GPub", GPub, displayType); tableEntry(out, "", null, BLANK); tableEntry(out, "MRec", MRec, displayType); tableEntry(out, "Ctry", Ctry, displayType);
				out.append("  </tr>\n");
				out.append("  <tr align=right margin-bottom=0pt>\n");
				tableEntry(out, "Desc", Desc, displayType); tableEntry(out, "", null, BLANK); tableEntry(out, "", null, BLANK);
				tableEntry(out, "DtSt", DtSt, displayType);
				dateEntry(out, "Dates", "DateF", "DateT", DateF, DateT, displayType);
				 out.append("  </tr>\n");
				break;

			default: // unknown
				out.append("  <tr align=right margin-bottom=0pt>\n");
				tableEntry(out, "Type", Type, displayType); tableEntry(out, "Elvl", Elvl, displayType); tableEntry(out, "Srce", Srce, displayType);
				tableEntry(out, "", null, BLANK); tableEntry(out, "Ctrl", Ctrl, displayType); tableEntry(out, "Lang", Lang, displayType);
				out.append("  </tr>\n");
				out.append("  <tr align=right margin-bottom=0pt>\n");
				tableEntry(out, "BLvl", BLvl, displayType); tableEntry(out, "", null, BLANK); tableEntry(out, "", null, BLANK);
				tableEntry(out, "", null, BLANK); tableEntry(out, "MRec", MRec, displayType); tableEntry(out, "Ctry", Ctry, displayType);
				out.append("  </tr>\n");
				out.append("  <tr align=right margin-bottom=0pt>\n");
				tableEntry(out, "Desc", Desc, displayType); tableEntry(out, "", null, BLANK); tableEntry(out, "", null, BLANK);
				tableEntry(out, "DtSt", DtSt, displayType);
				dateEntry(out, "Dates", "DateF", "DateT", DateF, DateT, displayType);
				 out.append("  </tr>\n");
				break;
		}
	}

	/**
	 * Label and input name are the same string here.
	 */
	static void tableEntry(StringBuffer out, String text, String value, int displayType) {
		tableEntry (out, text, text, value, displayType);
	}

	/**
	 * No extra attributes are added to either cell.
	 */
	static void tableEntry(StringBuffer out, String textView, String textVar, String value, int displayType) {
		tableEntry (out, textView, textVar, value, displayType, "", "");
	}

	/**
	 * Writes a label cell, a value cell and a spacer cell; extra1 and extra2 are pasted inside the
	 * two td tags, e.g. a colspan. The label gets a colon unless the mode is BLANK or the label is
	 * empty. In EDIT mode size and maxlength both equal the current value's length, so a
	 * three-character Lang gives size=3 maxlength=3, and value must not be null; BLANK writes no
	 * value, which is why its callers pass null.
	 */
	static void tableEntry(StringBuffer out, String textView, String textVar, String value, int displayType,
						   String extra1, String extra2) {
		out.append("    <td align=left"); out.append(extra1); out.append("><tt><b>");
		out.append(textView);
		if (displayType != BLANK) { if (!textView.equals("")) out.append(":"); }
		out.append("</b></tt></td>\n");
		out.append("    <td align=left"); out.append(extra2); out.append("><tt>");
		if (displayType == EDIT) {
			out.append("<input type=textbox name="); out.append(textVar); out.append(" type size=");
			out.append(value.length());
			out.append(" value=\""); out.append(escapeHtml(value)); out.append("\" maxlength="); out.append(value.length());out.append(">");
		} else if (displayType == DISPLAY) out.append(escapeHtml(value));
		out.append("</tt></td>\n");
		out.append("     <td>&nbsp;&nbsp;&nbsp;&nbsp;</td>\n");
	}

	/**
	 * Writes DateF and DateT as two inputs, named textVar1 and textVar2, in one value cell
	 * spanning five columns, with no spacer cell after it.
	 */
	static void dateEntry(StringBuffer out, String textView, String textVar1, String textVar2, String value1, String value2, int displayType) {
		out.append("    <td align=left><tt><b>");
		out.append(textView);
		if (displayType != BLANK) { if (!textView.equals("")) out.append(":"); }
		out.append("</b></tt>");
		out.append("</td>\n");
		out.append("    <td align=left colspan=5><tt>");
		if (displayType == EDIT) {
			out.append("<input type=textbox name="); out.append(textVar1); out.append(" type size=");
			out.append(value1.length());
			out.append(" value=\""); out.append(escapeHtml(value1)); out.append("\" maxlength="); out.append(value1.length());out.append(">");
			out.append(",");
			out.append("<input type=textbox name="); out.append(textVar2); out.append(" type size=");
			out.append(value2.length());
			out.append(" value=\""); out.append(escapeHtml(value2)); out.append("\" maxlength="); out.append(value2.length());out.append(">");
		} else if (displayType == DISPLAY) {
			out.append(escapeHtml(value1));
			// In display mode the comma and second date appear only when it is not blank, so DateF
			// 1999 with DateT of four blanks shows just 1999.
			if (!value2.trim().equals("")) {
				out.append(",");
				out.append(escapeHtml(value2));
			}
		}
		out.append("</tt></td>\n");
	}

	// escapes record data before it is written into the HTML page
	static String escapeHtml(String s) {
		if (s == null) return null;
		// Ampersands go first; replacing them later would turn an &lt; just produced into
		// &amp;lt;. So a<b&c becomes a&lt;b&amp;c. A null code returns null, which
		// StringBuffer.append writes as the text null.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Empties every parsed code except Stat and Entered, which display() and run() reparse before
	 * each use; f000, f008 and the buffers keep their contents.
	 */
	static void clearAll() {
		Desc=""; Ctrl=""; Elvl=""; BLvl=""; Type=""; Srce=""; MRec=""; Lang=""; GPub=""; Ctry="";
		DateT=""; DateF=""; DtSt=""; Indx=""; Audn=""; Conf=""; Form=""; AccMRecord=""; AccMVisual="";
		ContBook=""; ContSerial=""; Fict=""; Fest=""; Ills=""; File=""; S_L=""; Alph=""; EntW="";
		SrTp=""; ISSN=""; Regl=""; Freq=""; Orig=""; LTxt=""; FMus=""; Comp=""; SpFm="";
		CrTp=""; Prme=""; Proj=""; Relf=""; Tech=""; TMat=""; Time=""; Biog="";
	}

	/**
	 * Formats the current time as yyyyMMdd in the EST zone, eight digits. A NullPointerException
	 * is logged and the formatting is tried again, up to ten tries; if every try fails the result
	 * is null.
	 */
	private String current_yyyymmdd() {
		String dateString = null;
		for (int j = 0;j < 10;j++) {
			try {
				TimeZone tz = TimeZone.getTimeZone("EST");
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
				formatter.setTimeZone(tz);

				Date now = new Date();
				dateString = formatter.format(now);
				int index = dateString.indexOf("+01:00");
				if (index > 0) {
					dateString = dateString.substring(0, index);
				}
				break;
			}
			catch (NullPointerException ep) {
				Log.out.println("NullPointerException in Date code.  Try " + j + " of 10");
			}
		}
		return (dateString);
	}

}
