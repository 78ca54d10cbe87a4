package ORG.fenrotra.overcite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 *
 *   The settings of one FCL field (or of the whole format, at the top), as FCL parses them and
 *   overcite applies them. FCL keeps it as the first child of the field's node.
 *
 *   In the binary form the strings and tag paths are separate children of the field's node
 *   (FCL.add_inheritance writes them, FCL.MakeFieldData reads them back), so toByteArray and
 *   fromByteArray carry only the characterSet, the numbers and the flags.
 *
 **/
public class FieldData {
   public String   tagpath[];            // "245", "245/1": parts are tag numbers
   public int      tagpath_ints[][];     // the same, as numbers
   public String   label;
   public String   separator;
   public String   trailer;
   public String   substitute_data;      // printed in place of the data when no field matches
   public String   highlighting_on;
   public String   highlighting_off;
   public char     characterSet;         // 'a', 'e' or 'l' from TRANSLATE; 0 when not given
   public short    relative_lines;
   public short    relative_columns;
   public short    repeat_lines;
   public short    indent;
   public short    line_len;
   public short    absolute_column;
   public short    nSpaces;              // COLUMN_SPACES
   public int      WordNumber;
   public int      SubstrLen;
   public int      SubstrOffset;
   public int      MaxFieldLen;
   public boolean  data_ordered;
   public boolean  skip;
   public boolean  repeat_with_label;
   public boolean  binary;
   public boolean  fHeading;
   public boolean  fConditionalTags;
   public boolean  fNoData;
   public boolean  fBitstring;
   public boolean  fHexDump;
   public boolean  fHexDir;
   public boolean  fObjectID;
   public boolean  fTranslateText;
   public boolean  fURL;
   public boolean  fBootedFieldBinary;
   public boolean  fUnconditionalSeparator;
   public boolean  fMarcFCLTags;
   public boolean  fMarcTags;
   public boolean  fRemoveTrailingSlash;
   public boolean  fBreakIfNotLabel;
   public boolean  fHighlightingCounts;
   public boolean  fHasDiacritics;
   public boolean  fNotRepeatable;
   public boolean  fOCLC_Bib;
   public boolean  fSGML_tags;

   public FieldData() {
   }

   /**
    *  A field nested in parent (null at the top). It inherits the settings that style text: the
    *  highlighting strings, the character set, line length and indent, and the diacritics,
    *  translate, SGML and trailing-slash flags. Tags, texts, order and repeat settings belong to
    *  each field alone.
    **/
   public FieldData(FieldData parent) {
      if(parent == null) return;
      highlighting_on = parent.highlighting_on;
      highlighting_off = parent.highlighting_off;
      characterSet = parent.characterSet;
      line_len = parent.line_len;
      indent = parent.indent;
      fHasDiacritics = parent.fHasDiacritics;
      fTranslateText = parent.fTranslateText;
      fSGML_tags = parent.fSGML_tags;
      fRemoveTrailingSlash = parent.fRemoveTrailingSlash;
   }

   /**
    *  The binary form: characterSet, the seven shorts, the four ints and the 24 flags, in the
    *  order they are declared. DataDir.daddObj nodes are encoded with it.
    **/
   public byte[] toByteArray() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(64);
      DataOutputStream out = new DataOutputStream(bytes);
      try {
         out.writeByte(characterSet);
         short s[] = { relative_lines, relative_columns, repeat_lines, indent, line_len,
                       absolute_column, nSpaces };
         for(int i = 0; i < s.length; i++) out.writeShort(s[i]);
         out.writeInt(WordNumber);
         out.writeInt(SubstrLen);
         out.writeInt(SubstrOffset);
         out.writeInt(MaxFieldLen);
         boolean f[] = flags();
         for(int i = 0; i < f.length; i++) out.writeBoolean(f[i]);
      }
      catch(IOException e) {
         // a ByteArrayOutputStream does not fail
      }
      return bytes.toByteArray();
   }

   /**
    *  Sets the members toByteArray writes from its bytes. Short or missing bytes leave the rest
    *  as they are.
    **/
   public void fromByteArray(byte[] b) {
      if(b == null) return;
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
      try {
         characterSet = (char) in.readUnsignedByte();
         relative_lines = in.readShort();
         relative_columns = in.readShort();
         repeat_lines = in.readShort();
         indent = in.readShort();
         line_len = in.readShort();
         absolute_column = in.readShort();
         nSpaces = in.readShort();
         WordNumber = in.readInt();
         SubstrLen = in.readInt();
         SubstrOffset = in.readInt();
         MaxFieldLen = in.readInt();
         boolean f[] = new boolean[24];
         for(int i = 0; i < f.length; i++) f[i] = in.readBoolean();
         data_ordered = f[0];   skip = f[1];              repeat_with_label = f[2];
         binary = f[3];         fHeading = f[4];          fConditionalTags = f[5];
         fNoData = f[6];        fBitstring = f[7];        fHexDump = f[8];
         fHexDir = f[9];        fObjectID = f[10];        fTranslateText = f[11];
         fURL = f[12];          fBootedFieldBinary = f[13]; fUnconditionalSeparator = f[14];
         fMarcFCLTags = f[15];  fMarcTags = f[16];        fRemoveTrailingSlash = f[17];
         fBreakIfNotLabel = f[18]; fHighlightingCounts = f[19]; fHasDiacritics = f[20];
         fNotRepeatable = f[21]; fOCLC_Bib = f[22];       fSGML_tags = f[23];
      }
      catch(IOException e) {
         // an older or shorter form: what was read stays
      }
   }

   private boolean[] flags() {
      boolean f[] = { data_ordered, skip, repeat_with_label, binary, fHeading, fConditionalTags,
                      fNoData, fBitstring, fHexDump, fHexDir, fObjectID, fTranslateText,
                      fURL, fBootedFieldBinary, fUnconditionalSeparator, fMarcFCLTags, fMarcTags,
                      fRemoveTrailingSlash, fBreakIfNotLabel, fHighlightingCounts, fHasDiacritics,
                      fNotRepeatable, fOCLC_Bib, fSGML_tags };
      return f;
   }
}
