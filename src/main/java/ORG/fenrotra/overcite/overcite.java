package ORG.fenrotra.overcite;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.log.Log;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 *
 *   Formats one record (a DataDir) as a citation by the FCL format it is given.
 *
 *   The format is a tree: each FIELD or COLUMNS node has its FieldData as first child and the
 *   fields nested in it after that. A field's tag paths ("245", "245/1") select nodes below the
 *   node its enclosing field works on (the record, at the top), matched by tag number whatever
 *   the ASN.1 class. For each field:
 *   <ul>
 *   <li>the selected nodes are its occurrences, taken in record order; a field with no tags
 *       (DEFAULT, HEADING) has one occurrence, the enclosing node itself;
 *   <li>a CONDITIONAL_FIELD's tags are only a condition: when one of them is there, the field
 *       has that one occurrence, the enclosing node, and its nested fields work on it;
 *   <li>a field with nested fields prints them: in the format's order, or, when it is
 *       DATA_ORDERED, in the order of the occurrence's children, each child going to the first
 *       nested field that selects something in it (else to a field with no tags, the DEFAULT;
 *       children with tag 0, the leader or the indicators, get no DEFAULT);
 *   <li>a field without nested fields prints the occurrence's data: a primitive node's text, or
 *       the texts of a constructed node's children (tag 0 left out) joined by a space;
 *   <li>LABEL comes before the first occurrence (before each one with REPEAT_WITH_LABEL; on a
 *       line of its own for a HEADING), SEPARATOR between occurrences (after each one, the last
 *       as well, when UNCONDITIONAL_SEPARATOR), REPEAT_LINES line breaks before each repeat,
 *       TRAILER after the last; NOT_REPEATABLE keeps the first occurrence only, SKIP prints
 *       nothing, NODATA prints the texts without the data;
 *   <li>a field that prints nothing leaves nothing, its label and trailer included; when it
 *       selects nothing at all, SUBSTITUTE_DATA (if given) stands in for its data;
 *   <li>RELATIVE_LINES line breaks, RELATIVE_COLUMNS spaces and ABSOLUTE_COLUMN (counted from
 *       1) come before the label; COLUMNS puts COLUMN_SPACES spaces (at least one) between the
 *       outputs of its nested fields;
 *   <li>the data goes through, in this order: doDiacritics (HAS_DIACRITICS), the SGML_TAGS table
 *       (SGML), the TRANSLATE_TEXT_TABLE (TRANSLATE_TEXT: the whole text is the code),
 *       SUBSTR_OFFSET and SUBSTR_LEN, WORD_NUMBER (counted from 1, words split at the word
 *       break characters), MAX_FIELD_LEN, REMOVE_TRAILING_SLASH, then the highlighting strings
 *       around it; BINARY, HEXDUMP and OBJECT_ID show a primitive node as a number, in hex or as
 *       an object identifier;
 *   <li>with LINE_LEN, lines are broken at the format's word break characters before they grow
 *       longer; INDENT spaces start every line a field writes on from its beginning;
 *   <li>the format's terminator ends the citation.
 *   </ul>
 *   The format's own strings carry the parser's marks: the double quotes (as NULs, or as they
 *   are in the highlighting strings) and (char) 255 for a space; they are printed without the
 *   quotes and with spaces.
 *   MARC, BITSTRING, HEXDIR, URL, BOOTEDFIELDBINARY, HIGHLIGHTING_COUNTS, OCLC_BIB,
 *   BREAK_IF_NOT_LABEL and TRANSLATE (characterSet) are parsed but not applied here.
 *   A format whose parse reported errors formats nothing: record() returns FCL's messages.
 *
 **/
public class overcite {
   private DataDir      rec;
   private FCL          format;
   private StringBuffer out;
   private int          column;      // characters on the current output line
   private String       brk;         // the word break characters

   public overcite(DataDir record, FCL format) {
      this.rec = record;
      this.format = format;
   }

   /**
    *  The record as a citation, or the format's error messages.
    **/
   public String record() {
      String errors = format.getErrors();
      if(errors.length() > 0 && !errors.equals("No errors")) return errors;

      out = new StringBuffer();
      column = 0;
      brk = fclText(format.getWordBreak());
      DataDir top = format.getFormat();
      Vector one = new Vector(1);
      one.addElement(rec);
      printField(top, (FieldData) top.child().object(), one);
      out.append(fclText(format.getTerminator()));
      if(Log.out.traceOn(Log.TRACE_MSGS))
         Log.out.println(Log.TRACE_MSGS, "overcite.record", out);
      return out.toString();
   }

   ///////////////////////////////////////////////////////////////////////////////////////
   // PRIVATE ROUTINES

   /**
    *  Prints field spec working on node; true if it printed anything.
    **/
   private boolean field(DataDir spec, DataDir node) {
      FieldData fd = (FieldData) spec.child().object();
      Vector occ = new Vector(5, 5);
      if(fd.tagpath_ints == null) occ.addElement(node);
      else {
         for(DataDir c = node.child(); c != null; c = c.next()) select(c, fd.tagpath_ints, 0, occ);
         if(fd.fConditionalTags && occ.size() > 0) {
            occ.removeAllElements();
            occ.addElement(node);
         }
      }
      return printField(spec, fd, occ);
   }

   /**
    *  Adds c, or the nodes below it, that the tag paths select from level k on: c when one of
    *  them ends at it, else what all those that go on through it select, in the record's order.
    **/
   private void select(DataDir c, int paths[][], int k, Vector found) {
      Vector below = new Vector(2, 2);
      for(int p = 0; p < paths.length; p++) {
         if(paths[p].length > k && c.fldid() == paths[p][k]) {
            if(paths[p].length == k + 1) {
               found.addElement(c);
               return;
            }
            below.addElement(paths[p]);
         }
      }
      int path[][] = new int[below.size()][];
      below.copyInto(path);
      for(DataDir d = c.child(); path.length > 0 && d != null; d = d.next()) select(d, path, k + 1, found);
   }

   /**
    *  Prints the occurrences occ by spec. If nothing gets printed the output is left as it was.
    **/
   private boolean printField(DataDir spec, FieldData fd, Vector occ) {
      if(fd.skip) return false;
      int mark = out.length(), markColumn = column;
      boolean printed = false;

      for(int i = 0; i < fd.relative_lines; i++) newline();
      for(int i = 0; i < fd.relative_columns; i++) put(" ", fd);
      while(column < fd.absolute_column - 1) put(" ", fd);

      if(occ.size() == 0) {
         if(fd.substitute_data == null) return rollback(mark, markColumn);
         put(fclText(fd.label), fd);
         put(fclText(fd.substitute_data), fd);
         put(fclText(fd.trailer), fd);
         return true;
      }
      if(!fd.repeat_with_label) label(fd);
      int n = fd.fNotRepeatable ? 1 : occ.size();
      for(int i = 0; i < n; i++) {
         int before = out.length(), beforeColumn = column;
         if(printed && !fd.fUnconditionalSeparator) put(fclText(fd.separator), fd);
         if(printed) for(int j = 0; j < fd.repeat_lines; j++) newline();
         if(fd.repeat_with_label) label(fd);
         if(occurrence(spec, fd, (DataDir) occ.elementAt(i))) {
            if(fd.fUnconditionalSeparator) put(fclText(fd.separator), fd);
            printed = true;
         }
         else rollback(before, beforeColumn);
      }
      if(!printed) return rollback(mark, markColumn);
      put(fclText(fd.trailer), fd);
      return true;
   }

   private boolean rollback(int mark, int markColumn) {
      out.setLength(mark);
      column = markColumn;
      return false;
   }

   private void label(FieldData fd) {
      put(fclText(fd.label), fd);
      if(fd.fHeading && fd.label != null) newline();
   }

   /**
    *  Prints one occurrence: its nested fields, or else its data.
    **/
   private boolean occurrence(DataDir spec, FieldData fd, DataDir node) {
      DataDir first = spec.child().next();
      boolean printed = false;
      // a binary format keeps the field's strings as children too, ahead of its fields
      while(first != null && !isField(first)) first = first.next();
      if(first == null) {
         if(fd.fNoData) return true;
         String text = data(node, fd);
         if(text.length() == 0) return false;
         put(text, fd);
         return true;
      }
      if(!fd.data_ordered) {
         for(DataDir s = first; s != null; s = s.next())
            if(isField(s)) printed |= nested(spec, printed, s, node, null);
         return printed;
      }
      // data order: runs of children that go to the same nested field print as its occurrences
      DataDir runSpec = null;
      Vector run = null;
      for(DataDir c = node.child(); ; c = c.next()) {
         DataDir to = null;
         Vector occ = new Vector(5, 5);
         for(DataDir s = first; c != null && s != null && to == null; s = s.next()) {
            if(!isField(s)) continue;
            FieldData sd = (FieldData) s.child().object();
            if(sd.tagpath_ints != null) select(c, sd.tagpath_ints, 0, occ);
            if(occ.size() > 0) to = s;
         }
         if(to == null && c != null && c.fldid() != 0) {
            to = defaultField(first);
            if(to != null) occ.addElement(c);
         }
         if(to != null && to == runSpec) {
            for(int i = 0; i < occ.size(); i++) run.addElement(occ.elementAt(i));
            continue;
         }
         if(runSpec != null) printed |= nested(spec, printed, runSpec, null, run);
         if(c == null) return printed;
         runSpec = to;
         run = occ;
      }
   }

   private DataDir defaultField(DataDir first) {
      for(DataDir s = first; s != null; s = s.next())
         if(isField(s) && ((FieldData) s.child().object()).tagpath_ints == null) return s;
      return null;
   }

   private static boolean isField(DataDir s) {
      return s.fldid() == FCL.FIELD || s.fldid() == FCL.COLUMNS;
   }

   /**
    *  Prints nested field s of spec, on node or, when node is null, on the occurrences occ. In
    *  a COLUMNS spec its output is set off from what came before by the column spaces.
    **/
   private boolean nested(DataDir spec, boolean printed, DataDir s, DataDir node, Vector occ) {
      int mark = out.length(), markColumn = column;
      if(spec.fldid() == FCL.COLUMNS && printed) {
         FieldData fd = (FieldData) spec.child().object();
         for(int i = Math.max(1, (int) fd.nSpaces); i > 0; i--) put(" ", fd);
      }
      if(node != null ? field(s, node) : printField(s, (FieldData) s.child().object(), occ))
         return true;
      return rollback(mark, markColumn);
   }

   /**
    *  The data of node, as the field's settings change it.
    **/
   private String data(DataDir node, FieldData fd) {
      String s = raw(node, fd);
      String t;

      if(fd.fHasDiacritics && (t = format.doDiacritics(s)) != null) s = t;
      if(fd.fSGML_tags) s = sgml(s);
      if(fd.fTranslateText) {
         if((t = format.translateTextAt(s)) == null) t = format.translateTextAt(s.replace(' ', (char) 255));
         if(t != null) s = fclText(t);
      }
      if(fd.SubstrOffset > 0) s = fd.SubstrOffset < s.length() ? s.substring(fd.SubstrOffset) : "";
      if(fd.SubstrLen > 0 && fd.SubstrLen < s.length()) s = s.substring(0, fd.SubstrLen);
      if(fd.WordNumber > 0) {
         StringTokenizer st = new StringTokenizer(s, brk);
         for(int i = 1; i < fd.WordNumber && st.hasMoreTokens(); i++) st.nextToken();
         s = st.hasMoreTokens() ? st.nextToken() : "";
      }
      if(fd.MaxFieldLen > 0 && fd.MaxFieldLen < s.length()) s = s.substring(0, fd.MaxFieldLen);
      if(fd.fRemoveTrailingSlash) {
         int end = s.length();
         while(end > 0 && s.charAt(end - 1) == ' ') end--;
         if(end > 0 && s.charAt(end - 1) == '/') end--;
         while(end > 0 && s.charAt(end - 1) == ' ') end--;
         s = s.substring(0, end);
      }
      if(s.length() == 0) return s;
      if(fd.highlighting_on != null) s = fclText(fd.highlighting_on) + s;
      if(fd.highlighting_off != null) s = s + fclText(fd.highlighting_off);
      return s;
   }

   private String raw(DataDir node, FieldData fd) {
      if(node.form() == 0) {
         if(node.data() == null) return "";
         if(fd.binary) return String.valueOf(node.getLong());
         if(fd.fObjectID) return node.getOID();
         if(fd.fHexDump) {
            StringBuffer hex = new StringBuffer();
            byte b[] = node.data();
            for(int i = 0; i < b.length; i++)
               hex.append(Character.forDigit((b[i] >> 4) & 15, 16)).append(Character.forDigit(b[i] & 15, 16));
            return hex.toString();
         }
         return node.getString();
      }
      StringBuffer text = new StringBuffer();
      for(DataDir c = node.child(); c != null; c = c.next()) {
         if(c.fldid() == 0) continue;
         String t = raw(c, fd);
         if(t.length() == 0) continue;
         if(text.length() > 0) text.append(' ');
         text.append(t);
      }
      return text.toString();
   }

   /**
    *  Replaces the SGML tags (&lt;name&gt; or &lt;/name&gt;) that the SGML_TAGS table names.
    *  An entry is a code, then text: code 1 (SGML_STRIP_TAG) drops the tag, otherwise the text
    *  replaces it, or the code as a character when there is no text. Parsed formats hold the
    *  code in decimal digits, binary ones as one character. Tags not in the table stay.
    **/
   private String sgml(String s) {
      StringBuffer b = new StringBuffer();
      int i = 0, lt, gt;
      while((lt = s.indexOf('<', i)) != -1 && (gt = s.indexOf('>', lt)) != -1) {
         String name = s.substring(s.charAt(lt + 1) == '/' ? lt + 2 : lt + 1, gt);
         String v = format.sgmlTagsAt(name);
         b.append(s.substring(i, lt));
         i = gt + 1;
         if(v == null || v.length() == 0) {
            b.append(s.substring(lt, i));
            continue;
         }
         int code, digits = 0;
         while(digits < v.length() && Character.isDigit(v.charAt(digits))) digits++;
         if(digits > 0) code = Integer.parseInt(v.substring(0, digits));
         else code = v.charAt(digits++);
         if(code == 1) continue;
         if(digits < v.length()) b.append(v.substring(digits));
         else b.append((char) code);
      }
      b.append(s.substring(i));
      return b.toString();
   }

   /**
    *  A string of the format as it is to be printed: without the double quotes (most strings
    *  hold them as NULs, the highlighting strings as they are), (char) 255 marks turned back to
    *  spaces; "" for null.
    **/
   private static String fclText(String s) {
      if(s == null) return "";
      StringBuffer b = new StringBuffer(s.length());
      for(int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         if(c == (char) 255) b.append(' ');
         else if(c != 0 && c != '"') b.append(c);
      }
      return b.toString();
   }

   private void newline() {
      out.append('\n');
      column = 0;
   }

   /**
    *  Appends text, breaking lines at the word break characters to keep within the field's
    *  line_len and starting each new line with its indent.
    **/
   private void put(String text, FieldData fd) {
      for(int i = 0; i < text.length(); ) {
         char c = text.charAt(i);
         if(c == '\n') {
            newline();
            i++;
            continue;
         }
         int end = i + 1;
         if(brk.indexOf(c) == -1)
            while(end < text.length() && text.charAt(end) != '\n' && brk.indexOf(text.charAt(end)) == -1) end++;
         String word = text.substring(i, end);
         i = end;
         // the break characters already written stay, since a rollback may return to them
         if(fd.line_len > 0 && column > fd.indent && column + word.length() > fd.line_len) {
            newline();
            if(brk.indexOf(c) != -1) continue;
         }
         if(column == 0) for(int j = 0; j < fd.indent; j++, column++) out.append(' ');
         out.append(word);
         column += word.length();
      }
   }
}
