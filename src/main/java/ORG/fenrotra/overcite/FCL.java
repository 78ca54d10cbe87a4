/*
 * Parses a citation format language from a byte stream into a tree of DataDir nodes, encodes that
 * tree as a binary BerString record, and rebuilds the tree's per-field settings from such a
 * record. Text parsing runs newField once per field block, recursing for nested blocks and pulling
 * normalised lines from get_line, which relies on readLine, flush_comment and flush_quotes. Each
 * field node holds a FieldData object as its first child. toByteArray moves each node's strings
 * into subfields through add_inheritance and appends the instance-wide tables; MakeFieldData reads
 * the same subfield ids back. Both constructors fill the diacritic, SGML and translate-text
 * tables, the terminator and the word break, and doDiacritics rewrites text with the diacritic
 * tables.
 */
package ORG.fenrotra.overcite;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.util.MarcUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *
 *   This class is the API to the FCL language used to format citations.
 *   This class converts FCL input to binary, and converts binary back to
 *   its object model.
 *
 **/
public class FCL {
   protected final DataDir getFormat() { return format; }
   /**
    * output is null only after a text parse whose newField call returned true; the binary
    * constructor leaves it as an empty buffer, so an empty string comes back in that case.
    */
   public final String getErrors() { if(output == null) return "No errors";
                                     return output.toString(); }
   /**
    * Both table lookups return null until a table has been read, either from a text block or from
    * subfields 21 and 17 of a binary record.
    */
   protected final String  translateTextAt(String key) { if(translateText == null) return null;
                                                          return (String) translateText.get(key); }
   /**
    * After a text parse a value is the decimal code followed by any text after the slash, for
    * example "5bold"; after a binary load the code is a single character, (char) 5 followed by
    * "bold".
    */
   protected final String  sgmlTagsAt(String key) { if(sgmlTags == null) return null; return (String) sgmlTags.get(key); }
   protected final String  getTerminator() { return terminator; }
   public    final String  getWordBreak() { return WordBreak; }

   /**
    *  toString does not produce legal FCL.
    **/
   public String toString() {
      StringBuffer pretty = new StringBuffer();

      if(output != null)
         pretty.append("Messages for the caller:\n" + output.toString() + "\n");
      if(in != null)
         pretty.append("input file for parsing: " + in.toString() + "\n");
      if(translateText != null)
         pretty.append("translateTextTable: " + translateText.toString() + "\n");
      if(sgmlTags != null)
         pretty.append( "sgmlTags: " + sgmlTags.toString() + "\n" );
      pretty.append( "line_num=" + line_num + "\nterminator='" + terminator + "'\nWordBreak='" +
                     WordBreak + "'\n");
      // format is set by both constructors, so the tree dump needs no null check.
      pretty.append(format.toString());

      return pretty.toString();
   }

   /**
    *  parse an FCL input stream
    **/
   public FCL(InputStream input) throws IOException
   {
      super();

      line_num = 0;
      output = new StringBuffer();
      format = new DataDir(0, (byte) 1);

      in = new BufferedInputStream(input, 20000);

      // Each instance works on its own copy, so Add_Diacritic lines change only this format, and
      // toByteArray can write just the slots that differ from the defaults.
      diatable = new String[ default_diatable.length ];
      System.arraycopy( default_diatable, 0, diatable, 0, default_diatable.length );
      // javaDiatable is indexed by a diacritic's character code and points at the shared static
      // table of letters that combine with it; two pairs of codes share one table, and every other
      // slot stays null, so doDiacritics falls back to diatable for those codes.
      javaDiatable = new Hashtable[ default_diatable.length ];
      javaDiatable[ANGSTROM] = angstromTable;
      javaDiatable[GRAVE] = graveTable;
      javaDiatable[RIGHT_CEDILLA] = cedillaTable;
      javaDiatable[ACUTE] = acuteTable;
      javaDiatable[UMLAUT] = umlautTable;
      javaDiatable[TILDE] = tildeTable;
      javaDiatable[ACCENT_GRAVE] = graveTable;
      javaDiatable[CEDILLA] = cedillaTable;
      javaDiatable[CIRCUMFLEX] = circumflexTable;

      // The root call has no parent data and no header tokens, so it reads lines until end of
      // input or a closing brace. A true result means no line produced a message, and clearing
      // output makes getErrors report "No errors".
      if(newField(format, null, null, 0) == true) output = null; // errors: output=somthing

      // Tag numbers are translated once, after the whole tree exists; the binary constructor does
      // not repeat this, because toByteArray writes the tag paths as they stand after this step.
      translateTags( format );
   }

   /**
    *  Parse a binary format.
    **/
   public FCL(BerString record) {
      super();

      in = null;
      output = new StringBuffer();
      line_num = 0;
      diatable = new String[ default_diatable.length ];
      System.arraycopy( default_diatable, 0, diatable, 0, default_diatable.length );
      javaDiatable = new Hashtable[ default_diatable.length ];
      javaDiatable[ANGSTROM] = angstromTable;
      javaDiatable[GRAVE] = graveTable;
      javaDiatable[RIGHT_CEDILLA] = cedillaTable;
      javaDiatable[ACUTE] = acuteTable;
      javaDiatable[UMLAUT] = umlautTable;
      javaDiatable[TILDE] = tildeTable;
      javaDiatable[ACCENT_GRAVE] = graveTable;
      javaDiatable[CEDILLA] = cedillaTable;
      javaDiatable[CIRCUMFLEX] = circumflexTable;

      // The record is decoded into the node tree, then MakeFieldData turns each field's first
      // child into a FieldData and reloads the instance-wide tables from their subfields.
      format = new DataDir(record);
      MakeFieldData(format);
   }

   /**
    *  Convert the object model (contained in variable format) to a byte array.
    **/
   public byte[] toByteArray() {
      // add_inheritance and the table subfields appended below act on this clone, not on format.
      DataDir copy = (DataDir) format.clone();
      StringBuffer ptr = null;
      String s1, s2;

      // Field settings go into subfields first; the instance-wide tables are then appended to the
      // root of the clone.
      add_inheritance(copy);

      if( sgmlTags != null ){
         ptr= new StringBuffer();
         Enumeration k = sgmlTags.keys();
         Enumeration e = sgmlTags.elements();

         for(int i=0; i<sgmlTags.size(); i++){
            s1 = (String) k.nextElement();
            s2 = (String) e.nextElement();
            int d;
            // d counts the leading digits of the value, so each entry is written as code digits,
            // then the tag, then "/" and the text if there is any, then a NUL; key "em" with value
            // "5bold" gives "5em/bold" followed by NUL, which MakeFieldData splits back at the
            // digits and the slash.
            for(d = 0; d < s2.length() && Character.isDigit(s2.charAt(d)); d++);
            ptr.append( s2.substring(0,d) + s1 + (d < s2.length() ? "/" + s2.substring(d) : "") + "\000" );
         }

         // Id 17 is SGML_TAGS, the id MakeFieldData switches on when reading the record back.
         copy.daddChar( (short) 17, (byte) 2, ptr.toString() );
      } // if( sgmlTags != null )
      // Ids 12 and 19 are TERMINATOR and WORD_BREAK. Both fields have non-null defaults, so a
      // format with neither keyword still records them.
      if( terminator != null ) copy.daddChar( (short) 12, (byte) 2, terminator );
      if( WordBreak != null ) copy.daddChar( (short) 19, (byte) 2, WordBreak );

      // Only slots that differ from the defaults are written, each as one DIACRITIC (id 18)
      // subfield whose first character is the slot index and whose rest is the replacement; slot
      // 31 set to "x" is written as (char) 31 followed by "x".
      for(int i=0; i<diatable.length; i++){
         if( (diatable[i] != null) && (diatable[i].equals(default_diatable[i]) == false) ){
            ptr = new StringBuffer( String.valueOf((char) i) );
            ptr.append( diatable[i] );

            copy.daddChar( (short) 18, (byte) 2, ptr.toString() );
         }
      } // for 0<=i<256

      if( translateText != null ){
         ptr= new StringBuffer();
         Enumeration k = translateText.keys();
         Enumeration e = translateText.elements();

         for(int i=0; i<translateText.size(); i++){
            s1 = (String) k.nextElement();
            s2 = (String) e.nextElement();
            s1.replace( ' ', (char) 255 );
            s2.replace( ' ', (char) 255 );
            // Entries are laid out as key, NUL, text, NUL in one subfield with id 21;
            // MakeFieldData reads them back two tokens at a time.
            ptr.append( s1 + "\000" + s2 + "\000" );
         }

         copy.daddChar( (short) 21, (byte) 2, ptr.toString() );
      } // if( translateText != null )

      // The clone, with every setting now in a subfield, is encoded, and its bytes are returned.
      BerString record = new BerString( copy );

      return record.record();
   }

   ///////////////////////////////////////////////////////////////////////////////////////
   // PRIVATE ROUTINES

   private final boolean newField(DataDir parent, FieldData old_data, StringTokenizer buffer,
                                  int previous_token)
                                  throws IOException {
      // Parses one field block. The header tokens left in buffer after a field keyword name its
      // tags; each following line sets one option on this block's FieldData until "}" or end of
      // input, and nested field keywords recurse with a new child node. The result turns false
      // once any line of this block or of a nested block adds a message to output; previous_token
      // tells a conditional field from a plain one.
      DataDir        field = null;
      String  line = null;
      String  token = null;
      String  ptr = null;
      boolean rc = true;
      int     c = 0;
      int     tokenIndex = 0;

      // Built from the enclosing block's data, which is null for the root. It is attached before
      // anything else is added to parent, because add_inheritance, translateTags and MakeFieldData
      // read it back as the node's first child.
      FieldData data = new FieldData(old_data);
      if(previous_token == CONDITIONAL_FIELD) data.fConditionalTags = true;
      parent.daddObj((short) 9, (byte) 2, data);

      if(buffer != null && buffer.hasMoreTokens())
      {
         // Header tokens are split on spaces, commas and parentheses. This call also makes those
         // the tokenizer's delimiters for the plain nextToken calls below, and only this first
         // token is lowercased.
         token = buffer.nextToken(" ,()").toLowerCase();
         // DEFAULT adds no tags; it is reported only when the enclosing block is not data-ordered.
         if(token.equals("default"))
         {
            if(old_data != null && !old_data.data_ordered)
            {
               output.append(" *** line " + line_num + ": DEFAULT fields can only be " +
                             "specified for " + "data-ordered formats\n");
               rc = false;
            }
         } else if(token.equals("heading"))
         {
            // HEADING in a header is refused inside a data-ordered block and otherwise marks this
            // block as a heading.
            if(old_data != null && old_data.data_ordered)
            {
               output.append(" *** line " + line_num + ": HEADINGS can only be " +
                             "specified for " + "format-ordered formats\n");
               rc = false;
            }
            else
            {
               data.fHeading = true;
            }
         } else
         {
            // Each header token adds one or more tag paths: a range such as "7/3-5" expands to
            // 7/3, 7/4 and 7/5, a slash path converts each part with getTag, and a plain token
            // adds one tag. A "{" token on the header line ends the list.
            Vector tagpaths = new Vector(10, 10);
            StringBuffer tags = new StringBuffer();
            while(token != null)
            {
               if(token.indexOf('-') != -1) expandRange(token, tagpaths);
               else if (token.indexOf('/') != -1) {
               // process slash-separated tags
                  tags.setLength(0);
                  StringTokenizer ts = new StringTokenizer(token, "/");
                  if(ts.hasMoreTokens())
                     tags.append(getTag(ts.nextToken()));
                  while(ts.hasMoreTokens())
                     tags.append("/" + getTag(ts.nextToken()));
                  tagpaths.addElement(tags.toString());
               }
               else tagpaths.addElement(getTag(token));
               if(buffer.hasMoreTokens())
               {
                  token = buffer.nextToken();
                  if(token.equals("{")) token = null;
               }
               else token = null;
            } // while(token != null)
            // tagpath keeps the string form and tagpath_ints holds the same paths split at
            // slashes, so "12/1" becomes {12, 1}. A part that is not a number throws
            // NumberFormatException out of the parse.
            data.tagpath = new String[tagpaths.size()];
            tagpaths.copyInto(data.tagpath);
            // convert tagpaths to tagpath_ints
            data.tagpath_ints = new int[tagpaths.size()][];
            for(int i = 0; i < data.tagpath_ints.length; i++)
            {
                Vector v2 = new Vector(5, 5);
                StringTokenizer vst = 
                    new StringTokenizer((String)tagpaths.elementAt(i), "/");
                while(vst.hasMoreTokens()) v2.addElement(vst.nextToken());
                data.tagpath_ints[i] = new int[v2.size()];
                for(int j = 0; j < v2.size(); j++)
                    data.tagpath_ints[i][j] = Integer.parseInt((String)v2.elementAt(j));
            }
         }
      } // if(buffer != null && buffer.hasMoreTokens())

      // get_line has already removed comments and blank lines and joined continued lines, so each
      // line here starts with a keyword.
      while((line = get_line()).equals("") == false)
      {
         // Splitting on space and "(" makes "indent(4)" and "indent 4" give the same keyword;
         // later calls switch to other delimiters for the value.
         buffer = new StringTokenizer(line, " (");
         token = buffer.nextToken().toLowerCase();
         tokenIndex = parse_token(token);  // case insensitive
         // Token values of 128 and above are declared as bytes, so FCLfields_tokens holds them
         // sign-extended. NODATA (128) arrives as -128 and MARC_FCL_TAGS (141) as -115.
         switch(tokenIndex == -1 ? 0 : FCLfields_tokens[tokenIndex]) {
         // Flag keywords set one boolean and take no value. continue skips the separator handling
         // after the switch.
         case NODATA: data.fNoData = true;
                    continue;
         case BITSTRING: data.fBitstring = true;
                    continue;
         case HEXDUMP: data.fHexDump = true;
                    continue;
         case HEXDIR: data.fHexDir = true;
                    continue;
         case OBJECT_ID: data.fObjectID = true;
                    continue;
         case  TRANSLATE_TEXT:data.fTranslateText = true;
                    continue;
         // BEGIN_FIELD ('j') is the "{" keyword. It and KEEP_STATE are accepted and
         // ignored, so "{" may stand on a line of its own after a field header.
         case  BEGIN_FIELD: // fall thru
         case  KEEP_STATE: continue;
         case  URL: data.fURL = true;
                    continue;
         case  BOOTEDFIELDBINARY: data.fBootedFieldBinary = true;
                    continue;
         // Numeric options read the next token, split on spaces, commas and parentheses, so
         // "word_number(3)" sets WordNumber to 3. A missing value is reported; a non-numeric one
         // throws NumberFormatException.
         case  WORDNUMBER: 
            if(buffer.hasMoreTokens() == true)
            {
               token = buffer.nextToken(" ,()");
               data.WordNumber = Integer.parseInt(token);
            }
            else
            {
               output.append(" *** line " + line_num + ": No WORDNUMBER value provided\n");
               rc = false;
            }
            continue;
         case  SUBSTRLEN: 
            if(buffer.hasMoreTokens() == true)
            {
               token = buffer.nextToken(" ,()");
               data.SubstrLen = Integer.parseInt(token);
            }
            else
            {
               output.append(" *** line " + line_num + ": No SUBSTRLEN value provided\n");
               rc = false;
            }
            continue;
         case  SUBSTROFFSET: 
            if(buffer.hasMoreTokens() == true)
            {
               token = buffer.nextToken(" ,()");
               data.SubstrOffset = Integer.parseInt(token);
            }
            else
            {
               output.append(" *** line " + line_num + ": No SUBSTROFFSET value provided\n");
               rc = false;
            }
            continue;
         // Sets its own flag, then falls into SEPARATOR, so both read their text after the switch.
         case UNCONDITIONALSEPARATOR:  data.fUnconditionalSeparator = true;
         case SEPARATOR : // separator is parsed after the switch
            break;
         case MARC_FCL_TAGS: data.fMarcFCLTags = true;
                    continue;
         // The line is reported and skipped, and parsing goes on, so one run collects every error
         // in the file.
         case 0: output.append(" *** unrecognized token '" + token + "' in line " + line_num + '\n');
                 rc = false;
                 continue;
         // Fields and conditional fields hang under a new node with id 6. The recursive call
         // consumes lines through the child's "}" even after an earlier error, so this loop
         // resumes after it; once rc is false, the child's result is ignored.
         case FIELD: // fall thru
         case  CONDITIONAL_FIELD: 
            field = parent.daddTag((short) 6, (byte) 2);
            if(rc == true)
               rc = newField(field, data, buffer, FCLfields_tokens[tokenIndex]);
            else newField(field, data, buffer, FCLfields_tokens[tokenIndex]);
            continue;
         // A columns block is parsed the same way as a field but hangs under a node with id 13.
         case COLUMNS: 
            field = parent.daddTag((short) 13, (byte) 2);
            if(rc == true)
               rc = newField(field, data, buffer, FCLfields_tokens[tokenIndex]);
            else newField(field, data, buffer, FCLfields_tokens[tokenIndex]);
            continue;
         // HEADING sets its flag and then reads a label exactly as LABEL does.
         case HEADING: data.fHeading = true;  // fall thru
         // The value is the rest of the line from the delimiter after the keyword. Its first and
         // last characters are cut, and every double quote left becomes NUL. Inner spaces keep the
         // (char) 255 marks that flush_quotes gave them.
         case LABEL: if(buffer.hasMoreTokens() == true)
            {
               data.label = buffer.nextToken("");
               data.label = data.label.substring(1, data.label.length() - 1);
               data.label = data.label.replace('"', (char) 0);
            }
            else
            {
               output.append(" *** line " + line_num + ": Invalid " + FCLfields_names[tokenIndex] + "\n");
               rc = false;
            }
            continue;
         case MAX_FIELD_LEN: 
            if(buffer.hasMoreTokens() == true)
            {
               token = buffer.nextToken(" ,()");
               data.MaxFieldLen = Integer.parseInt(token);
            }
            else
            {
               output.append(" *** line " + line_num + ": No MAX_FIELD_LEN value provided\n");
               rc = false;
            }
            continue;
         // In order: the last character of the rest of the line is dropped; spaces from index 1 up
         // to the first other character become (char) 255; a run of (char) 255 at the end turns
         // back into spaces; the first character is cut; and double quotes become NUL.
         case TRAILER: 
            if(buffer.hasMoreTokens() == true)
            {
               StringBuffer t = new StringBuffer(buffer.nextToken(""));
               t.setLength(t.length() - 1);
               for(int i = 1; i < t.length() && t.charAt(i) == ' '; i++) t.setCharAt(i, (char) 255);
               for(int i = t.length() - 1; i >= 0 && (t.charAt(i) & 0xff) == 255; i--) t.setCharAt(i, (char) 32);
               data.trailer = t.toString().substring(1);
               data.trailer = data.trailer.replace('"', (char) 0);
            }
            else
            {
               output.append(" *** line " + line_num + ": Invalid " + FCLfields_names[tokenIndex] + "\n");
               rc = false;
            }
            continue;
         // The terminator is one value for the whole format, not for a block, so the last
         // terminator line anywhere in the file wins.
         case TERMINATOR: 
            if(buffer.hasMoreTokens() == true)
            {
               terminator = buffer.nextToken("");
               terminator = terminator.substring(1, terminator.length() - 1);
               terminator = terminator.replace('"', (char) 0);
            }
            else
            {
               output.append(" *** line " + line_num + ": Invalid " + FCLfields_names[tokenIndex] + "\n");
               rc = false;
            }
            continue;
         // A closing brace returns to the enclosing block's loop; at the top level it ends the
         // whole parse, and any later lines are left unread.
         case  END_FIELD: return rc;
         // Highlighting strings are cut at both ends like LABEL, but no quote is turned into NUL.
         case  HIGHLIGHTING_ON: 
            if(buffer.hasMoreTokens() == true)
            {
               data.highlighting_on = buffer.nextToken("");
               data.highlighting_on = data.highlighting_on.substring(1, data.highlighting_on.length() - 1);
            }
            else
            {
               output.append(" *** line " + line_num + ": Invalid HIGHLIGHTING_ON\n");
               rc = false;
            }
            continue;
         // Trimmed in the same steps as TRAILER, except that quotes are kept.
         case HIGHLIGHTING_OFF: 
            if(buffer.hasMoreTokens() == true)
            {
               StringBuffer t = new StringBuffer(buffer.nextToken(""));
               t.setLength(t.length() - 1);
               for(int i = 1; i < t.length() && t.charAt(i) == ' '; i++) t.setCharAt(i, (char) 255);
               for(int i = t.length() - 1; i >= 0 && (t.charAt(i) & 0xff) == 255; i--) t.setCharAt(i, (char) 32);
               data.highlighting_off = t.toString().substring(1);
            }
            else
            {
               output.append(" *** line " + line_num + ": Invalid HIGHLIGHTING_OFF\n");
               rc = false;
            }
            continue;
         // Reads its own block through "}" and replaces any earlier table. Lines it cannot use are
         // dropped without a message, so this keyword never makes the result false.
         case SGML_TAGS: 
            get_sgml_tags();
            continue;
         // Format-wide like TERMINATOR; cut at both ends, with quotes kept.
         case WORD_BREAK: 
            if(buffer.hasMoreTokens() == true)
            {
               WordBreak = buffer.nextToken("");
               WordBreak = WordBreak.substring(1, WordBreak.length() - 1);
            }
            else
            {
               output.append(" *** line " + line_num + ": Invalid WORD_BREAK\n");
               rc = false;
            }
            continue;
         case TRANSLATE_TEXT_TABLE: 
            // Reads through its own "}". A malformed line is reported and skipped, and the parse
            // then fails.
            int errLen = output.length();
            get_translate_text();
            // get_translate_text returns nothing, so its failures show only as growth of output.
            if(output.length() != errLen) rc = false;
            continue;
         // Cut and quote-replaced in the same steps as LABEL.
         case SUBSTITUTE_DATA: 
            if(buffer.hasMoreTokens() == true)
            {
               data.substitute_data = buffer.nextToken("");
               data.substitute_data = data.substitute_data.substring(1, data.substitute_data.length() - 1);
               data.substitute_data = data.substitute_data.replace('"', (char) 0);
            }
            else
            {
               output.append(" *** line " + line_num + ": Invalid " + FCLfields_names[tokenIndex] + "\n");
               rc = false;
            }
            continue;
         case MARC: data.fMarcTags = true;
                    continue;
         case SKIP: data.skip = true;
                    continue;
         // Relative, repeat, indent, length and column values are cast to short, so a number
         // outside the short range wraps.
         case RELATIVE_COLUMNS: 
            if(buffer.hasMoreTokens() == true)
            {
               token = buffer.nextToken(" ,()");
               data.relative_columns = (short) Integer.parseInt(token);
            }
            else
            {
               output.append(" *** line " + line_num + ": No RELATIVE_COLUMNS value provided\n");
               rc = false;
            }
            continue;
         case RELATIVE_LINES: 
            if(buffer.hasMoreTokens() == true)
            {
               token = buffer.nextToken(" ,()");
               data.relative_lines = (short) Integer.parseInt(token);
            }
            else
            {
               output.append(" *** line " + line_num + ": No RELATIVE_LINES value provided\n");
               rc = false;
            }
            continue;
         case REPEAT_WITH_LABEL: data.repeat_with_label = true;
                                 continue;
         case BREAK_IF_NOT_LABEL: data.fBreakIfNotLabel = true;
                                 continue;
         case REPEAT_LINES: 
            if(buffer.hasMoreTokens() == true)
            {
               token = buffer.nextToken(" ,()");
               data.repeat_lines = (short) Integer.parseInt(token);
            }
            else
            {
               output.append(" *** line " + line_num + ": No REPEAT_LINES value provided\n");
               rc = false;
            }
            continue;
         case REMOVE_TRAILING_SLASH: data.fRemoveTrailingSlash = true;
                                     continue;
         case BINARY: data.binary = true;
                      continue;
         case INDENT: 
            if(buffer.hasMoreTokens() == true)
            {
               token = buffer.nextToken(" ,()");
               data.indent = (short) Integer.parseInt(token);
            }
            else
            {
               output.append(" *** line " + line_num + ": No INDENT value provided\n");
               rc = false;
            }
            continue;
         case DATA_ORDERED: data.data_ordered = true;
                            continue;
         case LINE_LEN: 
            if(buffer.hasMoreTokens() == true)
            {
               token = buffer.nextToken(" ,()");
               data.line_len = (short) Integer.parseInt(token);
            }
            else
            {
               output.append(" *** line " + line_num + ": No LINE_LEN value provided\n");
               rc = false;
            }
            continue;
         case ABSOLUTE_COLUMN: 
            if(buffer.hasMoreTokens() == true)
            {
               token = buffer.nextToken(" ,()");
               data.absolute_column = (short) Integer.parseInt(token);
            }
            else
            {
               output.append(" *** line " + line_num + ": No ABSOLUTE_COLUMN value provided\n");
               rc = false;
            }
            continue;
         case COLUMN_SPACES: 
            if(buffer.hasMoreTokens() == true)
            {
               token = buffer.nextToken(" ,()");
               data.nSpaces = (short) Integer.parseInt(token);
            }
            else
            {
               output.append(" *** line " + line_num + ": No COLUMN_SPACES value provided\n");
               rc = false;
            }
            continue;
         case HIGHLIGHTING_COUNTS: data.fHighlightingCounts = true;
                                   continue;
         case HAS_DIACRITICS: data.fHasDiacritics = true;
                              continue;
         case NOT_REPEATABLE: data.fNotRepeatable = true;
                              continue;
         case OCLC_BIB: data.fOCLC_Bib = true;
                        continue;
         case SGML: data.fSGML_tags = true;
                    continue;
         // Only the first letter of the value counts: a or e, in either case, selects that set;
         // any other first character selects 'l'; and a missing value selects 'e'.
         case TRANSLATE:
                    if(buffer.hasMoreTokens() == true) {
                       String t = buffer.nextToken(" ,()");
                       if(Character.toLowerCase(t.charAt(0)) == 'a') {
                          data.characterSet = 'a';
                       }
                       else if(Character.toLowerCase(t.charAt(0)) == 'e') {
                          data.characterSet = 'e';
                       }
                       else data.characterSet = 'l';
                    }
                    else {
                       data.characterSet = 'e';
                    }
                    continue;
         // Allowed only in the root block, where old_data is null. The code is hex after a
         // backslash and decimal otherwise, so "\1f" and "31" both pick slot 31. The rest of the
         // line, with its first and last characters cut, becomes that slot's replacement. A code
         // past 255 throws ArrayIndexOutOfBoundsException, and a code with nothing after it throws
         // NoSuchElementException.
         case ADD_DIACRITIC:
                              if(old_data != null)  {
                                 output.append(" *** line " + line_num + ": Add_Diacritic command " +
                                               "must be at top of format\n");
                                 rc = false;
                              }
                              else {
                                 if(buffer.hasMoreTokens() == true)  {
                                    token = buffer.nextToken(" ,()");
                                    if(token.charAt(0)=='\\') c = Integer.parseInt(token.substring(1), 16);
                                    else c = Integer.parseInt(token);
                                    diatable[c] = buffer.nextToken("");
                                    diatable[c] = diatable[c].substring(1, diatable[c].length()-1);
                                 }
                                 else {
                                    output.append(" *** line " + line_num + ": no character specified " +
                                                  "in Add_Diacritic\n");
                                    rc = false;
                                 }
                              }
                              continue;
         // Names in the table that have no case here, such as delete_diacritic, are reported as
         // not handled.
         default: output.append(" *** still not processing token '" + token + "' in line " + 
                                line_num + "\n");
                  rc = false;
                  continue;
         }

         // Only SEPARATOR and UNCONDITIONALSEPARATOR reach this point; their text goes through the
         // same steps as TRAILER, quotes included.
         if(buffer.hasMoreTokens() == true)
         {
            StringBuffer t = new StringBuffer(buffer.nextToken(""));
            t.setLength(t.length() - 1);
            for(int i = 1; i < t.length() && t.charAt(i) == ' '; i++) t.setCharAt(i, (char) 255);
            for(int i = t.length() - 1; i >= 0 && (t.charAt(i) & 0xff) == 255; i--) t.setCharAt(i, (char) 32);
            data.separator = t.toString().substring(1);
            data.separator = data.separator.replace('"', (char) 0);
         }
         else
         {
            output.append(" *** line " + line_num + ": Invalid " + FCLfields_names[tokenIndex] + "\n");
            rc = false;
         }
      } // while((line = get_line()).equals("") == false)
      // End of input without a closing brace also ends the block and returns the result so far.
      return rc;
   }

   /**
    * Reads raw bytes up to a line end into the shared lineBuffer, one char per byte with no
    * charset decoding. A "\r" is taken as the first half of "\r\n", and the next byte is consumed
    * unread. Returns null only at end of input with nothing read; otherwise it returns a copy one
    * slot longer than the text, with a zero in the last slot.
    */
   private char[] readLine () throws IOException {
      InputStream in = this.in;
      char buf[] = lineBuffer;
      if (buf == null)
         buf = lineBuffer = new char[128];

      // room counts free slots. When it goes negative, the buffer is regrown to offset + 128 and
      // room is set to the new free space less the slot about to be filled, which is 127.
      int room = buf.length;
      int offset = 0;
      int c;

loop:    while (true) {
         switch (c = in.read ()) {
                 case -1:
                 case '\n':
                 break loop;

                 case '\r':
		 in.read();
		 break loop;

                 default:
                 if (--room < 0) {
                         buf = new char[offset + 128];
                         room = buf.length - offset - 1;
                         System.arraycopy (lineBuffer, 0, buf, 0, offset);
                         lineBuffer = buf;
                 }
                 buf[offset++] = (char) c;
                 break;
         }
      }
      // A last line with no newline is still returned; only an empty read at end of input gives
      // null.
      if ((c == -1) && (offset == 0))
         return null;
      // The spare zero slot stops get_line's leading-whitespace scan without a bounds check and
      // gives flush_quotes room to append a quote.
      char[] retBuf = new char[offset+1] ;
      System.arraycopy (buf, 0, retBuf, 0, offset);
      return retBuf;
   }

   /**
    *  Returns the next non-empty line of the file with whitespace collapsed,
    *  comments removed and continued lines joined; "" at end of file.
    **/
   private String get_line() throws IOException
   {
      char[] newLine = readLine();
      if(newLine == null) return "";
      // Counts physical lines for error messages; a continuation line joined below is not counted,
      // so later messages report one line fewer per join.
      line_num++;

      int i, offset = 0;
      int t[] = new int[1];

      // length excludes the spare slot. The array is edited in place, and length follows the live
      // text as characters are removed.
      int length = newLine.length-1 ;
      while((newLine[offset] == ' ' || newLine[offset] == '\011' || newLine[offset] == '=') ) offset++;
      // Leading spaces, tabs and '=' have been skipped, so the text is shifted to the start of the
      // array.
      if(offset > 0) {
         length -= offset;
         System.arraycopy( newLine, offset, newLine, 0, length );
         offset = 0;
      }
      // One pass collapses separator runs, cuts comments and handles quoted strings; offset is
      // adjusted wherever text shifts under it.
      for(;offset < length; offset++) {
      switch(newLine[offset]) {
      case ' ': // fall thru
      case '=': // fall thru
      // A space, '=' or newline, together with any spaces, tabs and '=' after it, becomes one
      // space, so "indent = 4" reads as "indent 4".
      case '\n':i = 0;
                while(offset+i < length && (newLine[offset+i] == ' ' || 
                   newLine[offset+i] == '\011' || newLine[offset+i] == '=' ) ) i++;
                newLine[offset] = ' ';
                if(i > 1) {
		   length -= (i-1);
                   System.arraycopy(newLine, offset + i, newLine, offset + 1, length - offset);
                }
                break;
      case '/': if(offset+1 < length && newLine[offset+1] == '*') {
                   int pastComment = flush_comment(newLine, length,offset);
        	   length -= (pastComment - offset);
                   System.arraycopy(newLine, pastComment, newLine, offset , length - offset);
                   if(offset > 0 && newLine[offset-1] == ' ') offset--;
                }
                break;
      // Quoted text goes to flush_quotes, which can shorten the line by resolving escapes and
      // moves offset past the closing quote.
      case '"': t[0] = offset;
                length =flush_quotes(newLine, length, t);
                offset = t[0];
      default:
      } /* switch */
      // A backslash as the last character is replaced by the next raw line. The new array again
      // keeps one spare slot, and the loop goes on into the joined text.
      if(offset == length - 1 && newLine[offset]=='\\')
      {
         char[] extraLine = readLine();
         if(extraLine != null) {
		 length--;
		 char[] t2 = new char[length+extraLine.length] ;
		 System.arraycopy(newLine, 0, t2, 0, length);
		 newLine = t2;
    		 System.arraycopy( extraLine, 0, newLine, length, extraLine.length);
		 length += extraLine.length - 1 ;
         }
      }
      } // for

      // Trailing spaces, tabs and '=' are trimmed, keeping at least one character.
      while(length > 1 && (newLine[length-1] == ' ' || 
             newLine[length-1] == '\011' || newLine[length-1] == '=' ) ) length--;
      // A line left empty, such as one holding only a comment, is skipped by reading the next one;
      // end of input still yields "".
      if(length == 0) {
                   return get_line();
      }
      return  new String(newLine,0, length);
   }

   private int flush_comment(char line[], int length, int offset)
   {
      offset+=2;
      while(offset < length - 1)
      {
         if(line[offset] == '*' && line[offset+1] == '/') return offset+2;
         offset++;
      } // while(offset < length - 1)
      return length;
   } // flush_comment(String line, int offset)

   /**
    *  Processes a quoted string starting at tmp[0]: resolves escapes and marks
    *  inner spaces.  Returns the new line length; tmp[0] is left past the closing quote.
    **/
   private int flush_quotes(char line[], int length, int[] tmp)
   {
      char c, tc, tc2;
      boolean first = true;
      int offset = tmp[0];
      c = ' ';
      offset++;
      // Scans until a double quote has been read or the line ends; the loop's own increment leaves
      // offset one past that quote.
      for(; c != '"' && offset < length; offset++)
      {
         c = line[offset];
         // Spaces before the first other character inside the quotes stay spaces; only later ones
         // are marked, so space-based tokenizing in newField keeps the string whole.
         if(c == ' ') {
             if(first == false) {
                 // mark inner spaces with (char) 255
                 c=(char)255;
                 line[offset] = c;
             }
         }
         else first = false;
         // An escape is resolved in place: the result is written over the backslash and the rest
         // of the line shifts left over the consumed characters.
         if(c == '\\' && offset + 1 < length)
         {
            tc = line[offset+1];
            if(offset + 2 < length) tc2 = line[offset+2];
            else tc2 = 0;
            // One or two hex digits, as judged by CType.isxdigit, give the character code, so
            // "\1fz" becomes the character with code 31 followed by z. A parse failure yields a
            // double quote, which ends the scan.
            if(CType.isxdigit(tc))
            {
               if(CType.isxdigit(tc2))
               {
                  try {
                     c = (char) Integer.parseInt( new String(line, offset+1, 2), 16 );
                  }
                  catch(NumberFormatException e) {
                     c = '"';
                  }
                  length -= 2;
                  line[offset] = c;
                  System.arraycopy(line, offset + 3, line, offset + 1, length - (offset + 1) );
               }
               else
               {
                  try {
                     c = (char) Integer.parseInt( new String(line, offset+1, 1), 16 );
                  }
                  catch(NumberFormatException e) {
                     c = '"';
                  }
                  length -= 1;
                  line[offset] = c;
                  System.arraycopy(line, offset + 2, line, offset + 1, length - (offset + 1) );
               } // if digit not xdigit
            } // if is xdigit
            else
            {
               // \" gives a quote that does not end the string; \t, \n and \r give those control
               // characters; \$ gives the character with code 1; and \\ gives one backslash. Any
               // other escape is left as written, and both of its characters are stepped over.
               switch(tc)
               {
                  case '"': tc = '"'; break;
                  case 't':  tc = '\t'; break;
                  case 'n':  tc = '\n'; break;
                  case 'r':  tc = '\r'; break;
                  case '$':  tc = '\001'; break;
                  case '\\': break;
                  default:   offset++; continue;
               } // switch(tc)
               length--;
               line[offset] = tc;
               System.arraycopy( line, offset + 2, line, offset + 1, length - (offset + 1));
               c = ' ';
            } // if not xdigit
         } // if escape
      } // for(; c != '"' && offset < length; offset++)
      // When the scan stops at the line end, a double quote is written into the spare slot and the
      // length grows by one.
      if(offset == length) line[length++] = '"';
      tmp[0] = offset;
      return length;
   } // flush_quotes(StringBuffer line, int offset)


   /**
    * parse_token
    *    Compares the given string against the list of all FCL fields.
    *    Returns the index of the FCL field if found, or -1 otherwise;
    **/
   private final int parse_token(String t)
   {
      int len=FCLfields_names.length;
      String[] array = FCLfields_names ;
      // Exact, case-sensitive comparison, so callers lowercase first; the returned index also
      // selects the token in FCLfields_tokens.
      for(int i=0; i<len; i++) {
         if(t.equals(array[i])) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Moves each node's string settings out of its FieldData into character subfields on that node,
    * using the ids MakeFieldData switches on, and sets each moved member to null. It then does the
    * same for each child whose id is FIELD.
    */
   private final void add_inheritance(DataDir dir)
   {
      // The first child must hold the FieldData placed there by newField or MakeFieldData; without
      // it, a message is printed and this node's children are not visited.
      FieldData data = (FieldData) dir.child().object();

      if(data == null)
      {
         System.out.println("****ADD_INHERITANCE DATA IS NULL!!!!");
         return;
      }

      if(data.highlighting_on != null)
      {
         dir.daddChar((short) HIGHLIGHTING_ON, (byte) 2, data.highlighting_on);
         data.highlighting_on = null;
      }
      if(data.highlighting_off != null)
      {
         dir.daddChar((short) HIGHLIGHTING_OFF, (byte) 2, data.highlighting_off);
         data.highlighting_off = null;
      }
      if(data.tagpath != null)
      {
         // Each path is followed by a NUL, so paths "12/1" and "7" become "12/1", NUL, "7", NUL,
         // which MakeFieldData splits on NUL.
         StringBuffer tags = new StringBuffer();
         for(int i = 0; i < data.tagpath.length; i++)
         {
            tags.append( data.tagpath[i] + "\0" );
         }
         dir.daddChar((short) TAG, (byte) 2, tags.toString());
         data.tagpath = null;
      }
      if(data.label != null)
      {
         dir.daddChar((short) LABEL, (byte) 2, data.label);
         data.label = null;
      }
      if(data.separator != null)
      {
         dir.daddChar((short) SEPARATOR, (byte) 2, data.separator);
         data.separator = null;
      }
      if(data.trailer != null)
      {
         dir.daddChar((short) TRAILER, (byte) 2, data.trailer);
         data.trailer = null;
      }
      if(data.substitute_data != null)
      {
         dir.daddChar((short) SUBSTITUTE_DATA, (byte) 2, data.substitute_data);
         data.substitute_data = null;
      }
      // The first child is skipped because it holds the FieldData itself.
      for(dir = dir.child().next(); dir != null; dir = dir.next())
         if(dir.fldid() == FIELD) add_inheritance(dir);
   }

   /**
    * Get lines until "}" is encountered.  Each line is treated as a 2-element
    * array, the first element is the token to convert, the 2nd is the
    * character code to substitute for the token.
    **/
   private final void get_sgml_tags() throws IOException
   {
      String line;
      int end_of_digits;
      int code;
      int t;
      int slash;


      // Each call replaces the whole table, so a second sgml_tags block discards the first.
      sgmlTags = new Hashtable(50);
      while((line = get_line()).equals("") == false)
      {
         // each line: tag[/text] code
         if(line.indexOf('{') != -1) continue;
         // Lines containing "{" are skipped and a line containing "}" ends the block, so neither
         // character can appear in an entry.
         if(line.indexOf('}') != -1) break;
         line = line.trim();
         if(line.length() > 0) {
            // The trailing digits are the code. For "em/bold 5", t stops at the space, code is 5,
            // the spaces before it are skipped, and the entry becomes "em" mapped to "5bold". A
            // line without a trailing number is ignored.
            end_of_digits = line.length();
            for(t = end_of_digits-1; (t >= 0) && Character.isDigit( line.charAt(t) ); t--);
            if(t + 1 < end_of_digits && Character.isDigit( line.charAt(t+1) )) {
               code = 0;
               if(end_of_digits == line.length()) code = Integer.parseInt(line.substring(t+1));
               else code = Integer.parseInt(line.substring(t+1, end_of_digits));
               for(; (t >= 0) && Character.isSpace(line.charAt(t)); t--);
               if(line.charAt(t) == '/') t--;
               if((slash = line.indexOf('/')) != -1) {
                  sgmlTags.put(line.substring(0, slash),
                               String.valueOf(code)+line.substring(slash + 1, t + 1));
               }
               else {
                  sgmlTags.put(line.substring(0, t + 1), String.valueOf(code));
               }
            }
         }
      } // while line = get_line()

   } // get_sgml_tags()


   /**
    * Get translate_text lines until "}" is encountered.
    *
    * Parse text of the following form:
    * 
    *   '{'
    *   Code="<sgml>" Text="<text>"
    *   [...]
    *   '}'
    *
    * and build the Hashtable "translateText"
    **/
   private final void get_translate_text() throws IOException
   {
      String line;
      int code_end;
      int text_end;
      int code = 0;
      int text = 0;
      int s;


      // A new table replaces any earlier one for each block.
      translateText = new Hashtable(10);

      while((line = get_line()).equals("") == false) {
         if(line.indexOf('{') != -1) continue;
         if(line.indexOf('}') != -1) break;
         s = 0;
         while(s < line.length() && Character.isSpace(line.charAt(s))) s++;
         // Each failed check appends a message and drops the line; newField learns of failures
         // only through these messages.
         if(!line.regionMatches(true, s, "code", 0, 4)) {
            output.append(" *** bad translate code\n");
            continue;
         }
         s = line.indexOf('"');
         if(s == -1) {
            output.append(" *** bad translate code\n");
            continue;
         }
         // code and code_end bound the text inside the first pair of quotes; text and text_end
         // bound the quoted text after the "text" keyword. Code="b" Text="bold" gives the entry
         // "b" mapped to "bold", and inner spaces keep their (char) 255 marks from get_line.
         code = ++s; // first char of text code 
         s = line.indexOf('"', s);
         if(s == -1) {
            output.append(" *** bad translate code\n");
            continue;
         }
         code_end = s;
         s++;
         while(s < line.length() && Character.isSpace(line.charAt(s))) s++;
         if(!line.regionMatches(true, s, "text", 0, 4)) {
            output.append(" **** bad translate text\n");
            continue;
         }
         // start of text token
         s = line.indexOf('"', s);
         if(s == -1) {
            output.append(" *** bad translate text\n");
            continue;
         }
         text = ++s;
         // end of text token
         text_end = line.indexOf('"', s);
         if(text_end == -1) {
            output.append(" *** bad translate code\n");
            continue;
         }
         // found a valid translate line
         translateText.put(line.substring(code, code_end), line.substring(text, text_end));
      } // while
   } // get_translate_text()


   /**
    * A tag that starts with a letter becomes that letter's alphabet position, judged by the first
    * character only, so "a" gives "1" and "C" gives "3"; a tag starting with a digit is returned
    * unchanged.
    */
   private final String getTag(String tag)
   {
      char c = Character.toLowerCase( tag.charAt(0) );
      if(Character.isDigit(c) != true)
         return String.valueOf( (c - 'a') + 1 );
      return  tag;
   } // getTag(String)


   /**
    * Expands "first-last", optionally after a slash path, into one tag path per number: "7/3-5"
    * adds 7/3, 7/4 and 7/5, and a range whose first number exceeds its last adds nothing. Letters
    * are not converted here, so a non-numeric bound throws NumberFormatException.
    */
   private void expandRange(String token, Vector tags)
   {
      int     first;
      int     last;
      int     hyphen = -1;
      int     slash = -1;
      String  leader = null;

      hyphen = token.indexOf('-');
      slash = token.lastIndexOf('/');
      last = Integer.parseInt(token.substring(hyphen + 1));
      if(slash == -1) {
          leader = null;
          first = Integer.parseInt(token.substring(0,hyphen));
      }
      else {
          leader = token.substring(0, slash + 1);
          first = Integer.parseInt(token.substring(slash + 1, hyphen));
      } // if(slash != -1)
      for(int i = first; i <= last; i++) {
         if(leader != null) tags.addElement(leader + Integer.toString(i));
         else tags.addElement(Integer.toString(i));
      }
   }

   /**
    * Rebuilds settings from a decoded record. The node's first child becomes its FieldData, each
    * later subfield sets a FieldData string or an instance-wide table, and nested FIELD and
    * COLUMNS nodes are handled recursively.
    */
   private void MakeFieldData(DataDir dir) {
      FieldData fdata;
      StringTokenizer st;

      dir = dir.child();
      if(dir.object() == null)
      {
         fdata = new FieldData();
         // fromByteArray decodes the settings saved for this node; an object already attached is
         // reused as it is.
         fdata.fromByteArray(dir.data());
         dir.daddObj(fdata);
      }
      else fdata = (FieldData) dir.object();

      // Ids without a case, flag ids among them, are passed over; only the string and table
      // subfields written by toByteArray are read here.
      for(dir = dir.next(); dir != null; dir = dir.next()) {
         switch(dir.fldid()) {
            // Each entry is code digits, a tag and an optional "/text". The code is stored as the
            // single character with that code, so "5em/bold" becomes "em" mapped to (char) 5
            // followed by "bold".
            case SGML_TAGS:   sgmlTags = new Hashtable(50);
                              st = new StringTokenizer(dir.dgetChar(), "\000");
                              while(st.hasMoreTokens()) {
                                 int i;
                                 String istring = st.nextToken();
                                 for(i = 0; i < istring.length() && Character.isDigit(istring.charAt(i)); i++);
                                 int code = Integer.parseInt(istring.substring(0, i));
                                 String key;
                                 int slash = istring.indexOf('/');
                                 if(slash == -1) {
                                    key = istring.substring(i);
                                    sgmlTags.put(key, String.valueOf((char) code));
                                 }
                                 else {
                                    key = istring.substring(i, slash);
                                    sgmlTags.put(key, String.valueOf((char) code) + istring.substring(slash + 1));
                                 }
                              }
                              break;
            // The first character is the slot index written by toByteArray, and the rest is that
            // slot's replacement.
            case DIACRITIC:   int c;
                              String ptr = dir.dgetChar();
                              c = ptr.charAt(0);
                              diatable[c] = ptr.substring(1);
                              break;
            case TERMINATOR:  terminator = dir.dgetChar();
                              break;
            case WORD_BREAK:  WordBreak = dir.dgetChar();
                              break;
            // Tag paths are rebuilt as in newField: the string is split on NUL into paths, and
            // each path is split on slashes into numbers.
            case TAG:         Vector v = new Vector(10, 10);
				      st = new StringTokenizer(dir.dgetChar(), "\000");
                              while(st.hasMoreTokens())
                                 v.addElement(st.nextToken());
                              fdata.tagpath = new String[v.size()];
                              v.copyInto(fdata.tagpath);
                              // convert tagpaths to tagpath_ints
                              fdata.tagpath_ints = new int[v.size()][];
                              for(int i = 0; i < fdata.tagpath_ints.length; i++)
                              {
                                 Vector v2 = new Vector(5, 5);
                                 st = new StringTokenizer((String)v.elementAt(i), "/");
                                 while(st.hasMoreTokens()) v2.addElement(st.nextToken());
                                 fdata.tagpath_ints[i] = new int[v2.size()];
                                 for(int j = 0; j < v2.size(); j++)
                                    fdata.tagpath_ints[i][j] =
                                    		Integer.parseInt((String)v2.elementAt(j));
                              }
                              break;
            case SEPARATOR:   fdata.separator = dir.dgetChar();
                              break;
            case LABEL:       fdata.label = dir.dgetChar();
                              break;
            case TRAILER:     fdata.trailer = dir.dgetChar();
                              break;
            case SUBSTITUTE_DATA: fdata.substitute_data = dir.dgetChar();
                              break;
            case HIGHLIGHTING_ON: fdata.highlighting_on = dir.dgetChar();
                              break;
            case HIGHLIGHTING_OFF: fdata.highlighting_off = dir.dgetChar();
                              break;
            case TRANSLATE_TEXT_TABLE: 
                              translateText = new Hashtable(10);
                              st = new StringTokenizer(dir.dgetChar(), "\000");
                              // Entries are read two NUL-separated tokens at a time, so a leftover
                              // odd token is ignored; (char) 255 becomes a space again.
                              while( st.countTokens() >= 2) {
                                 String key = st.nextToken();
                                 String text = st.nextToken();
                                 key = key.replace((char) 255, ' ');
                                 text = text.replace((char) 255, ' ');
                                 translateText.put(key, text);
                              } // while st.hasMoreTokens()
                              break;
            // A nested field or columns node gets the same treatment; control then falls into the
            // empty default.
            case  FIELD:
            case  COLUMNS: MakeFieldData(dir);
            default:
         } // switch
      } // for(dir = dir.next()...
   } // MakeFieldData()

   /**
    * Returns a copy of the text with diacritic codes replaced, or null when nothing was replaced.
    * A character with a combining table is first matched with the character after it, and the pair
    * is replaced by one string; failing that, a non-null diatable slot replaces the character
    * alone, and an empty slot deletes it. Characters with codes of 256 or more are copied
    * unchanged.
    */
   protected String doDiacritics( String original ) {
      StringBuffer fixed = null;
      int incr = 1;
      char ca[] = original.toCharArray();
      int i;
      int last_untranslated=0;
      String newStuff = null;

      i = 0;
      while(i < ca.length) {
         incr = 1;
         if(ca[i] >= 0 && ca[i] < 256) {
            newStuff = null;
            incr = 1;
            // The pair lookup needs a following character, so the last character of the text can
            // only use its own diatable slot.
            if(javaDiatable[ca[i]] != null) {
               if(original.length() > i+1) {
                  newStuff = (String) javaDiatable[ca[i]].get(new Character(ca[i+1]).toString());
                  if(newStuff != null) incr = 2;
               }
            }
            // For '~' followed by 'x', the tilde table has no "x" and slot 126 is null by default,
            // so both characters are kept as they are.
            if(newStuff == null) newStuff = diatable[ca[i]];
            if(newStuff != null) {
               // The output buffer is started only at the first replacement, with everything
               // before it; before each later replacement, the unreplaced stretch since the
               // previous one is copied.
               if(fixed == null) {
                  fixed = new StringBuffer(original.substring(0,i));
               }
               else if(last_untranslated != i) {
                  fixed.append(original.substring(last_untranslated, i));
               }
               // last_untranslated marks where unreplaced text resumes; for a replaced pair it
               // skips both characters.
               last_untranslated = i + incr;
               fixed.append(newStuff);
            }
         }
         i += incr;
      }

      // Text after the last replacement is appended before returning.
      if(fixed != null) {
         if(last_untranslated < i) fixed.append(original.substring(last_untranslated));
         return fixed.toString();
      }

      return null;
   }

   /**
    * For a node whose FieldData has the marc_fcl_tags flag, looks up the first number of each tag
    * path in MarcUtil.marcToFrequency and rebuilds the string path; later parts of a path are
    * kept. Children are visited as in add_inheritance, FIELD ids only.
    */
   private void translateTags(DataDir dir) {
      FieldData data;

      data = (FieldData) dir.child().object();

      if(data == null)
      {
         System.out.println("****translateTags DATA IS NULL!!!!");
         return;
      }
      if(data.fMarcFCLTags && data.tagpath != null) {
         for(int i = 0; i < data.tagpath_ints.length; i++) {
            // Only element 0 of each int path changes, and the string path is then rebuilt from
            // the ints, so both forms agree.
            data.tagpath_ints[i][0] = MarcUtil.marcToFrequency[data.tagpath_ints[i][0]];
            data.tagpath[i] = new String(Integer.toString(data.tagpath_ints[i][0]));
            for(int j = 1; j < data.tagpath_ints[i].length; j++)
                data.tagpath[i] = data.tagpath[i].concat("/" + Integer.toString(data.tagpath_ints[i][j]));
         }
      }

      for(dir = dir.child().next(); dir != null; dir = dir.next())
           if(dir.fldid() == FIELD) translateTags(dir);
   }

   /**
    * Keyed by the letter that follows the diacritic. They are filled once in the static block and
    * shared by every instance through javaDiatable.
    */
   private static Hashtable angstromTable=null;
   private static Hashtable graveTable=null;
   private static Hashtable cedillaTable=null;
   private static Hashtable acuteTable=null;
   private static Hashtable umlautTable=null;
   private static Hashtable tildeTable=null;
   private static Hashtable circumflexTable=null;
   /**
    * Character codes of the diacritics that have a combining table; they index javaDiatable.
    */
   private static final int ANGSTROM=176;
   private static final int GRAVE=170;
   private static final int RIGHT_CEDILLA=13;
   private static final int ACUTE=180;
   private static final int UMLAUT=168;
   private static final int TILDE=126;
   private static final int ACCENT_GRAVE=96;
   private static final int CEDILLA=184;
   private static final int CIRCUMFLEX=94;

   /**
    * Default replacement for each character code 0 to 255. In doDiacritics, null leaves the
    * character unchanged, an empty string removes it, and any other string replaces it. The table
    * is copied into diatable per instance, and toByteArray compares against it.
    */
   private final static String[] default_diatable = {
                   "",   "",   "",   "1",  "",   "",   "",   "2",    // 0-7
                   "3",  "4",  "",   "",   "",   "",   "",   "5",    // 8-15
                   "",   "6",  "",   "",   "",   "",   "",   "",     // 16-23
                   "",   "7",  "",   "",   "",   "",   "",   "",     // 24-31
                   null, null, null, null, null, null, null, null,   // 32-39
                   null, null, null, null, null, null, null, null,   // 40-47
                   null, null, null, null, null, null, null, null,   // 48-55
                   null, null, null, null, null, null, null, null,   // 56-63
                   null, null, null, null, null, null, null, null,   // 64-71
                   null, null, null, null, null, null, null, null,   // 72-79
                   null, null, null, null, null, null, null, null,   // 80-87
                   null, null, null, null, null, null, null, null,   // 88-95
                   null, null, null, null, null, null, null, null,   // 96-103
                   null, null, null, null, null, null, null, null,   // 104-111
                   null, null, null, null, null, null, null, null,   // 112-119
                   null, null, null, null, null, null, null, "",     // 120-127
                   "8",  "9",  "'",  "alpha", "beta", "gamma", "d", "i",  // 128-135
                   "l",  "oe", "o",  "o",  "u",  "l",  "0",  "1",    // 136-143
                   "2",  "3",  "4",  "5",  "6",  "7",  "8",  "9",    // 144-151
                   "0",  "L",  "OE", "O",  "O",  "U",  "",   "",     // 152-159
                   "",   null, null, null, null, "",   "",   "",     // 160-167
                   null, "",   "",   "",   null, "",   null, null,   // 168-175
                   null, null, "",   "",   null, "",   "",   null,   // 176-183
                   null, "",   "",   "",   "",   "",   "",   null,   // 184-191
                   "",   "",   "",   "",   "",   "",   null, "",     // 192-199
                   "",   "",   "",   "",   "",   "",   "",   "",     // 200-207
                   null, "",   "",   "",   "",   "",   "",   "",     // 208-215
                   "",   "",   "",   "",   "",   "",   null, "",     // 216-223
                   "",   "",   "",   "",   "",   "",   null, "",     // 224-231
                   "",   "",   "",   "",   "",   "",   "",   "",     // 232-239
                   null, "",   "",   "",   "",   "",   "",   "",     // 240-247
                   "",   "",   "",   "",   "",   "",   null, ""};    // 248-255

   /**
    * Indexed by character code; only the slots set in the constructors are non-null.
    */
   private Hashtable[] javaDiatable;

   static {
      // tables for diacritics that combine with the character that follows them
      angstromTable = new Hashtable(2);
      angstromTable.put("A", "\305");
      angstromTable.put("a", "\345");

      graveTable = new Hashtable(10);
      graveTable.put("A", "\300");
      graveTable.put("E", "\310");
      graveTable.put("I", "\314");
      graveTable.put("O", "\322");
      graveTable.put("U", "\331");
      graveTable.put("a", "\340");
      graveTable.put("e", "\350");
      graveTable.put("i", "\354");
      graveTable.put("o", "\362");
      graveTable.put("u", "\371");

      cedillaTable = new Hashtable(2);
      cedillaTable.put("C", "\307");
      cedillaTable.put("c", "\347");

      acuteTable = new Hashtable(12);
      acuteTable.put("A", "\301");
      acuteTable.put("E", "\311");
      acuteTable.put("I", "\315");
      acuteTable.put("O", "\323");
      acuteTable.put("U", "\332");
      acuteTable.put("Y", "\335");
      acuteTable.put("a", "\341");
      acuteTable.put("e", "\351");
      acuteTable.put("i", "\355");
      acuteTable.put("o", "\363");
      acuteTable.put("u", "\372");
      acuteTable.put("y", "\375");

      umlautTable = new Hashtable(12);
      umlautTable.put("A", "\304");
      umlautTable.put("E", "\313");
      umlautTable.put("I", "\317");
      umlautTable.put("O", "\326");
      umlautTable.put("U", "\334");
      umlautTable.put("Y", "\237");
      umlautTable.put("a", "\344");
      umlautTable.put("e", "\353");
      umlautTable.put("i", "\357");
      umlautTable.put("o", "\366");
      umlautTable.put("u", "\374");
      umlautTable.put("y", "\377");

      tildeTable = new Hashtable(6);
      tildeTable.put("A", "\303");
      tildeTable.put("N", "\321");
      tildeTable.put("O", "\325");
      // These two entries keep the tilde and the letter as two characters, so such a pair comes
      // out of doDiacritics unchanged.
      tildeTable.put("U", "~U");
      tildeTable.put("a", "\343");
      tildeTable.put("n", "\361");
      tildeTable.put("o", "\365");
      tildeTable.put("u", "~u");

      circumflexTable = new Hashtable(10);
      circumflexTable.put("A", "\302");
      circumflexTable.put("E", "\312");
      circumflexTable.put("I", "\316");
      circumflexTable.put("O", "\324");
      circumflexTable.put("U", "\333");
      circumflexTable.put("a", "\342");
      circumflexTable.put("e", "\352");
      circumflexTable.put("i", "\356");
      circumflexTable.put("o", "\364");
      circumflexTable.put("u", "\373");
   }

   /**
    * Builds a readable dump of the default table, one line per code with the code in decimal and
    * hex and its replacement, or the character itself where the slot is null, followed by the
    * entries of each combining table.
    */
   public static String testDiatable() {
      StringBuffer sb = new StringBuffer();

      for(int i=0; i<default_diatable.length; i++) {
         sb.append(i + "(" + Integer.toString(i,16) + "): '");
         if(default_diatable[i] == null) sb.append((char) i);
         else sb.append(default_diatable[i]);
         sb.append ("'\n");
      }
      sb.append("angstrom Aa: " +
           angstromTable.get("A") +
           angstromTable.get("a") +
           "\n");
      sb.append("grave AEIOUaeiou: " +
           graveTable.get("A") +
           graveTable.get("E") +
           graveTable.get("I") +
           graveTable.get("O") +
           graveTable.get("U") +
           graveTable.get("a") +
           graveTable.get("e") +
           graveTable.get("i") +
           graveTable.get("o") +
           graveTable.get("u") +
           "\n");
      sb.append("cedilla Cc: " +
           cedillaTable.get("C") +
           cedillaTable.get("c") +
           "\n");
      sb.append("acute AEIOUYaeiouy: " +
           acuteTable.get("A") +
           acuteTable.get("E") +
           acuteTable.get("I") +
           acuteTable.get("O") +
           acuteTable.get("U") +
           acuteTable.get("Y") +
           acuteTable.get("a") +
           acuteTable.get("e") +
           acuteTable.get("i") +
           acuteTable.get("o") +
           acuteTable.get("u") +
           "\n");
      sb.append("umlaut AEIOUYaeiouy: " +
           umlautTable.get("A") +
           umlautTable.get("E") +
           umlautTable.get("I") +
           umlautTable.get("O") +
           umlautTable.get("U") +
           umlautTable.get("Y") +
           umlautTable.get("a") +
           umlautTable.get("e") +
           umlautTable.get("i") +
           umlautTable.get("o") +
           umlautTable.get("u") +
           "\n");
      sb.append("tilde ANOano: " +
           tildeTable.get("A") +
           tildeTable.get("N") +
           tildeTable.get("O") +
           tildeTable.get("a") +
           tildeTable.get("n") +
           tildeTable.get("o") +
           "\n");
      sb.append("circumflex AEIOUaeiou: " +
           circumflexTable.get("A") +
           circumflexTable.get("E") +
           circumflexTable.get("I") +
           circumflexTable.get("O") +
           circumflexTable.get("U") +
           circumflexTable.get("a") +
           circumflexTable.get("e") +
           circumflexTable.get("i") +
           circumflexTable.get("o") +
           circumflexTable.get("u") +
           "\n");
      return sb.toString();
   }

   /**
    * Token values for keywords that only set FieldData members; newField uses them as case labels.
    */
   private static final byte MARC        = (byte) 101;
   private static final byte SKIP        = (byte) 102;
   private static final byte RELATIVE_LINES = (byte) 103;
   private static final byte REPEAT_WITH_LABEL = (byte) 104;
   private static final byte REPEAT_LINES = (byte) 105;
   private static final byte BINARY      = (byte)  108;
   private static final byte INDENT      = (byte) 109;
   private static final byte LINE_LEN    = (byte)  111;
   private static final byte ABSOLUTE_COLUMN = (byte) 112;
   private static final byte HEADING     = (byte)  114;
   private static final byte COLUMN_SPACES = (byte) 115;
   private static final byte HIGHLIGHTING_COUNTS = (byte) 116;
   private static final byte OCLC_BIB    = (byte) 117;
   private static final byte SGML        = (byte)  118;
   private static final byte TRANSLATE   = (byte) 119;
   private static final byte NOT_REPEATABLE = (byte) 120;
   private static final byte HAS_DIACRITICS = (byte) 121;
   private static final byte BREAK_IF_NOT_LABEL = (byte) 122;
   private static final byte MAX_FIELD_LEN = (byte) 126;
   private static final byte NODATA      = (byte) 128;
   private static final byte BITSTRING   = (byte) 129;
   private static final byte HEXDUMP      = (byte) 130;
   private static final byte HEXDIR      = (byte)  131;
   private static final byte OBJECT_ID   = (byte) 132;
   private static final byte TRANSLATE_TEXT = (byte) 133;
   private static final byte KEEP_STATE  = (byte)  134;
   private static final byte URL         = (byte)  135;
   private static final byte BOOTEDFIELDBINARY  = (byte)  136;
   private static final byte UNCONDITIONALSEPARATOR = (byte) 140;
   private static final byte WORDNUMBER = (byte) 137;
   private static final byte SUBSTRLEN = (byte) 138;
   private static final byte SUBSTROFFSET = (byte) 139;
   private static final byte MARC_FCL_TAGS = (byte) 141;

   /**
    * Subfield ids of the binary record. Several of them are also the token values of keywords in
    * newField, so one constant serves as both the switch case and the id written and read.
    */
   protected final static byte FIELD       = (byte)  6;
   private final static byte TAG        = (byte) 7;
   private final static byte LABEL      = (byte) 8;
   private final static byte SEPARATOR  = (byte) 10;
   private final static byte TRAILER    = (byte) 11;
   private final static byte TERMINATOR = (byte) 12;
   protected final static byte COLUMNS     = (byte)  13;
   private final static byte HIGHLIGHTING_ON     = (byte) 14;
   private final static byte HIGHLIGHTING_OFF    = (byte) 15;
   private final static byte HIGHLIGHTING_FLAG    = (byte) 16;
   private final static byte SGML_TAGS  = (byte) 17;
   private final static byte DIACRITIC  = (byte)  18;
   private final static byte WORD_BREAK    = (byte) 19;

   private final static byte SUBSTITUTE_DATA = (byte) 20;
   private final static byte TRANSLATE_TEXT_TABLE = (byte) 21;
   private final static byte HTML_DIACRITICS = (byte)  22;
   private final static byte SGML_STRIP_TAG = (byte)   1;

   /**
    * Token values taken from character codes; BEGIN_FIELD and END_FIELD are the tokens of the "{"
    * and "}" keywords.
    */
   private final static byte BEGIN_FIELD = (byte) 'j'; // 'j'
   private final static byte END_FIELD   = (byte) 'k'; // 'k'
   private final static byte CONDITIONAL_FIELD = (byte) 'q'; // 'q'
   private final static byte DATA_ORDERED      = (byte) 'n'; // 'n'
   /**
    * 127 is the largest value that stays positive as a byte.
    */
   private final static byte RELATIVE_COLUMNS = (byte) 127;
   private final static byte ADD_DIACRITIC = (byte) 123;
   private final static byte DELETE_DIACRITIC = (byte) 124;
   private final static byte REMOVE_TRAILING_SLASH = (byte) 125;

/**
 * Keyword names, matched exactly after lowercasing. Each position pairs with the same position in
 * FCLfields_tokens, and "has_008" maps to the same token as the name after it.
 */
static final String[]  FCLfields_names = {
      "marc", "skip",
      "field", "relative_columns",
      "relative_lines", "label", "separator",
      "repeat_with_label", "repeat_lines", "{",
      "}", "binary", "indent",
      "data_ordered", "line_len", "absolute_column",
      "trailer", "terminator", "conditional_field",
      "heading", "columns", "column_spaces",
      "highlighting_on", "highlighting_off", "highlighting_counts",
      "has_008", "oclc_bib", "sgml_tags",
      "sgml", "translate", "not_repeatable",
      "has_diacritics", "break_if_not_label",  "add_diacritic",
		"delete_diacritic",
      "remove_trailing_slash",           "max_field_len",
      "word_break", "nodata", "bitstring",
                                            "hexdump",             "hexdir",
      "object_id",       "substitute_data", "translate_text_table",
      "translate_text",  "keep_state",      "url",
      "bootedfieldbinary",  "unconditional_separator",
                                          "word_number",           "substr_len",
      "substr_offset",       "marc_fcl_tags"};

/**
 * Token value for each name above; the int array holds the byte constants sign-extended.
 */
static final int FCLfields_tokens[] = {
      MARC,              SKIP,
      FIELD,             RELATIVE_COLUMNS,
      RELATIVE_LINES,    LABEL,            SEPARATOR,
      REPEAT_WITH_LABEL, REPEAT_LINES,     BEGIN_FIELD,
      END_FIELD,         BINARY,           INDENT,
      DATA_ORDERED,      LINE_LEN,         ABSOLUTE_COLUMN,
      TRAILER,           TERMINATOR,        CONDITIONAL_FIELD,
      HEADING,           COLUMNS,          COLUMN_SPACES,
      HIGHLIGHTING_ON,   HIGHLIGHTING_OFF, HIGHLIGHTING_COUNTS,
      OCLC_BIB,          OCLC_BIB,
                                   SGML_TAGS,
      SGML,              TRANSLATE,        NOT_REPEATABLE,
      HAS_DIACRITICS,    BREAK_IF_NOT_LABEL,
                                   ADD_DIACRITIC,
      DELETE_DIACRITIC,
      REMOVE_TRAILING_SLASH, MAX_FIELD_LEN,
      WORD_BREAK,        NODATA,           BITSTRING,
      HEXDUMP,           HEXDIR,           OBJECT_ID,
      SUBSTITUTE_DATA,   TRANSLATE_TEXT_TABLE,
      TRANSLATE_TEXT,
      KEEP_STATE,        URL,  BOOTEDFIELDBINARY,
      UNCONDITIONALSEPARATOR,
                                   WORDNUMBER,
      SUBSTRLEN,         SUBSTROFFSET, MARC_FCL_TAGS};

static {
    // check that arrays are correct
    if(FCLfields_names.length != FCLfields_tokens.length) {
         // A length mismatch is only printed, not thrown, so class loading goes on.
         System.out.println("FCLfields arrays not correct!! " +
                "names length="+FCLfields_names.length + ";" +
                "tokens length="+FCLfields_tokens.length);
    }
    // Checked because doDiacritics and toByteArray index the copied table by character codes up to
    // 255.
    if(default_diatable.length != 256) {
         System.out.println("default diatable length is "+default_diatable.length);
    }
}

   /**
    * Filled by a translate_text_table block or by subfield 21; while null, translateTextAt returns
    * null and toByteArray writes no table.
    */
   private Hashtable translateText = null;
   /**
    * Filled by an sgml_tags block or by subfield 17; the form of the values depends on which of
    * the two filled it.
    */
   private Hashtable sgmlTags = null;
   private String terminator = "\n";
   private String WordBreak = " ";
   /**
    * Per-instance copy of default_diatable, changed by Add_Diacritic lines or by DIACRITIC
    * subfields.
    */
   private String[] diatable;

   /**
    * Collects one message per parse error; the stream constructor sets it to null when parsing
    * succeeded.
    */
   private StringBuffer output;
   private DataDir format;

   /**
    * Buffered source for readLine; null for a format loaded from binary.
    */
   private BufferedInputStream in;
   /**
    * Physical lines read by get_line, quoted in error messages.
    */
   private int line_num;

   /**
    * Scratch buffer reused by readLine across calls; it only grows.
    */
   char[] lineBuffer ;
}
