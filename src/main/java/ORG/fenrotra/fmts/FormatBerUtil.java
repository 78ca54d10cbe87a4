package ORG.fenrotra.fmts;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.jassi.JaSSI;
import ORG.fenrotra.util.Util;

import java.io.CharConversionException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import sun.io.ByteToCharConverter;

/**
Class containing common methods for use with the default format.
*/
public class FormatBerUtil {

 /**
 Flag for get<Formatted>BinaryFields methods indicating that the Vector passed to this method is to be returned in data order.
 */
 public static final boolean DATAORDERED = true;

 /**
 Flag for get<Formatted>BinaryFields methods indicating that the Vector passed to this method is to be returned in the same order as the format argument.
 */
 public static final boolean FORMATORDERED = false;

 public static final int ASCII = 1;
 public static final int EBCDIC = 2;
 public static final int ASIS = 3;
 public static final int UTF8 = 4;

 public static final String SPACE = " ";
 public static final String COMMASPACE = ", ";
 public static final String SEMICOLONSPACE = "; ";
 public static final String COLONSPACE = ": ";
 public static final String COMMA = ",";
 public static final String SEMICOLON = ";";
 public static final String COLON = ":";
 public StringBuffer o;
 public boolean doHtmlDiacritics = true;
 public int charSet = ASCII;
 public boolean saveMarcIndicators = false;
 private StringBuffer workBuffer;
 private static boolean debug = false;

 public FormatBerUtil() {
  o = new StringBuffer(300);
  workBuffer = new StringBuffer();
  charSet = ASCII;
 }

/**
Translate Ascii data in <var>dir</var>'s buffer to the Latin1 character set.
Returns null if <var>dir</var> is not of form 0.
@param dir The data directory containing the data to translate.
@return the translated data.
*/
 public static final String asciiToLatin1(DataDir dir) {
  if (dir.form() != 0) {
   return null;
  }
  byte newdata[] = dir.getBytes();
  return asciiToLatin1(newdata, newdata.length);
 }

/**
Translate Ascii data in <var>data</var> to the Latin1 character set.
@param data The data to translate.
@return the translated data.
*/
 public static final String asciiToLatin1(String data) {
  return asciiToLatin1(data, data.length());
 }

/**
Translate Ascii data in <var>data</var> to the Latin1 character set.
@param data The data to translate.
@param len The number of characters in <var>data</var> to translate.
@return the translated data.
*/
 public static final String asciiToLatin1(String data, int len) {
  byte newdata[] = new byte[len];
  data.getBytes(0, len, newdata, 0);
  return asciiToLatin1(newdata, len);
 }

/**
Translate Ascii data in <var>databytes</var> to the Latin1 character set in place.
@param databytes The array of data to translate.
@param len The number of characters in <var>databytes</var> to translate.
@return the translated data.
*/
 public static final String asciiToLatin1(byte databytes[], int len) {
  Latin1Conv.asciiToLatin1(databytes, databytes, len);
  return new String(databytes);
 }

 public static final String ebcdicToLatin1(DataDir dir) {
  if (dir.form() != 0) {
   return null;
  }
  byte newdata[] = dir.getBytes();
  return ebcdicToLatin1(newdata, newdata.length);
 }

 public static final String ebcdicToLatin1(String data) {
  return ebcdicToLatin1(data, data.length());
 }

 public static final String ebcdicToLatin1(String data, int len) {
  byte newdata[] = new byte[len];
  data.getBytes(0, len, newdata, 0);
  return ebcdicToLatin1(newdata, len);
 }

 public static final String ebcdicToLatin1(byte databytes[], int len) {
  Latin1Conv.ebcdicToLatin1(databytes, databytes, len);
  return new String(databytes);
 }

 public final void setSaveMarcIndicators(boolean flag) {
  saveMarcIndicators = flag;
 }

/**
set the default character set for all fields
*/
 public final void setCharSet(int i) {
  charSet = i;
 }

 public final boolean bufferEndsWith(char lookupChar) {
  if (o.charAt(o.length() - 1) == lookupChar) {
   return true;
  }
  return false;
 }

 public final boolean bufferEndsWith(String lookupChars) {
  if (lookupChars == null || lookupChars.length() == 0 || (o.length() - lookupChars.length() < 0)) {
   return false;
  }
  for (int i = lookupChars.length() - 1, loc = o.length() - 1; i >= 0; i--, loc--) {
   if (o.charAt(loc) != lookupChars.charAt(i)) {
    return false;
   }
  }
  return true;
 }

 public final int bufferLength() {
  return o.length();
 }

 public final boolean bufferStartsWith(char lookupChar) {
  if (o.charAt(0) == lookupChar) {
   return true;
  }
  return false;
 }

 public final boolean bufferStartsWith(String lookupChars) {
  if (lookupChars == null || lookupChars.length() == 0 || (o.length() < lookupChars.length())) {
   return false;
  }
  for (int i = 0; i < lookupChars.length(); i++) {
   if (o.charAt(i) != lookupChars.charAt(i)) {
    return false;
   }
  }
  return true;
 }

 public final void addText(String text) {
  if (text != null) {
   o.append(text);
  }
 }

 public final void addText(int value) {
  o.append(String.valueOf(value));
 }

 public final void insertText(int offset, String text) {
  if (text != null) {
   o.insert(offset, text);
  }
 }

 public final void insertText(int offset, int value) {
  o.insert(offset, String.valueOf(value));
 }

 public final void reset() {
  o.setLength(0);
 }

/**
 Append data from all fields contained withing <var>dir</var> ordered according to <var>fieldList</var> to the internal buffer.
 Uses a space as the separator.
 The data is appended in format order; only fields of form 0 are appended, as integers.
@param dir The data directory contaiing the data.
@param fieldList The fields to append.
*/
  public final void addBinaryFields(DataDir dir, String fieldList) {
  addBinaryFields("", SPACE, "", dir, fieldList, FORMATORDERED);
 }

/**
 Append data from all fields contained withing <var>dir</var> ordered according to <var>fieldList</var> to the internal buffer.
 Uses a space as the separator.
@param dir The data directory contaiing the data.
@param fieldList The fields to append.
@param dataOrdered  If FormatBerUtil.FORMATORDERED, the fields are appended in format order;
                    if FormatBerUtil.DATAORDERED, the fields are appended in data order.
*/
  public final void addBinaryFields(DataDir dir, String fieldList, boolean dataOrdered) {
  addBinaryFields("", SPACE, "", dir, fieldList, dataOrdered);
 }

/**
Append data from all fields contained withing <var>dir</var> ordered according to <var>fieldList</var> to the internal buffer,
interspersing the fields with <var>separator</var>.
The data is appended in format order; only fields of form 0 are appended, as integers.
@param separator The string to place between each field.
@param dir The data directory containing the data.
@param fieldList The fields to append.
*/
  public final void addBinaryFields(String separator, DataDir dir, String fieldList) {
  addBinaryFields("", separator, "", dir, fieldList, FORMATORDERED);
 }

/**
Append data from all fields contained withing <var>dir</var> ordered according to <var>fieldList</var> to the internal buffer,
interspersing the fields with <var>separator</var>.
Only fields of form 0 are appended, as integers.
@param separator The string to place between each field.
@param dir The data directory containing the data.
@param fieldList The fields to append.
@param dataOrdered  If FormatBerUtil.FORMATORDERED, the fields are appended in format order;
                    if FormatBerUtil.DATAORDERED, the fields are appended in data order.
*/
  public final void addBinaryFields(String separator, DataDir dir, String fieldList, boolean dataOrdered) {
  addBinaryFields("", separator, "", dir, fieldList, dataOrdered);
 }

 
/**
 Append data from all fields contained withing <var>dir</var> ordered according to <var>fieldList</var> to the internal buffer,
 interspersing the fields with a space, adding <var>label</var> to the begining of the buffer if any data is
 appended to the buffer, and adding <var>trailer</var> to the end of the data between the <var>label</var> and the <var>trailer</var>.
 The data is appended in format order; only fields of form 0 are appended, as integers.
@param label The string to add to the beginning of this section of data, only if there actually is any data to print.
@param trailer The string to add to the end of this section of data, only if there actually is any data to print.
@param dir The data directory containing the data.
@param fieldList The fields to append.
*/
 public final void addBinaryFields(String label, String trailer, DataDir dir, String fieldList) {
  addBinaryFields(label, SPACE, trailer, dir, fieldList, FORMATORDERED);
 }

 
/**
 Append data from all fields contained withing <var>dir</var> ordered according to <var>fieldList</var> to the internal buffer,
 interspersing the fields with a space, adding <var>label</var> to the begining of the buffer if any data is
 appended to the buffer, and adding <var>trailer</var> to the end of the data between the <var>label</var> and the <var>trailer</var>.
 Only fields of form 0 are appended, as integers.
@param label The string to add to the beginning of this section of data, only if there actually is any data to print.
@param trailer The string to add to the end of this section of data, only if there actually is any data to print.
@param dir The data directory containing the data.
@param fieldList The fields to append.
@param dataOrdered  If FormatBerUtil.FORMATORDERED, the fields are appended in format order;
                    if FormatBerUtil.DATAORDERED, the fields are appended in data order.
*/
 public final void addBinaryFields(String label, String trailer, DataDir dir, String fieldList, boolean dataOrdered) {
  addBinaryFields(label, SPACE, trailer, dir, fieldList, dataOrdered);
 }


/**
 Append data from all fields contained withing <var>dir</var> ordered according to <var>fieldList</var> to the internal buffer,
 interspersing the fields with <var>separator</var>, adding <var>label</var> to the begining of the buffer if any
 data is appended to the buffer, and adding <var>trailer</var> to the end of the data between the <var>label</var> and the <var>trailer</var>.
 The data is appended in format order; only fields of form 0 are appended, as integers.
@param label The string to add to the beginning of this section of data, only if there actually is any data to print.
@param separator The string to place between each field.
@param trailer The string to add to the end of this section of data, only if there actually is any data to print.
@param dir The data directory containing the data.
@param fieldList The fields to append.
*/
 public final void addBinaryFields(String label, String separator, String trailer, DataDir dir, String fieldList) {
  addBinaryFields(label, separator, trailer, dir, fieldList, FORMATORDERED);
 }

/**
 Append data from all fields contained withing <var>dir</var> ordered according to <var>fieldList</var> to the internal buffer,
 interspersing the fields with <var>separator</var>, adding <var>label</var> to the begining of the buffer if any
 data is appended to the buffer, and adding <var>trailer</var> to the end of the data between the <var>label</var> and the <var>trailer</var>.
 Only fields of form 0 are appended, as integers.
@param label The string to add to the beginning of this section of data, only if there actually is any data to print.
@param separator The string to place between each field.
@param trailer The string to add to the end of this section of data, only if there actually is any data to print.
@param dir The data directory containing the data.
@param fieldList The fields to append.
@param dataOrdered  If FormatBerUtil.FORMATORDERED, the fields are appended in format order;
                    if FormatBerUtil.DATAORDERED, the fields are appended in data order.
*/
 public final void addBinaryFields(String label, String separator, String trailer, DataDir dir, String fieldList, boolean dataOrdered) {
 if (label == null) {
   label = "";
 }
 if (trailer == null) {
   trailer = "";
 }
 int startPos = o.length();
 getData(o, fieldVector(dir, fieldList, dataOrdered), separator, false, false);
 if (o.length() > startPos) {
  o.insert(startPos, label);
  o.append(trailer);
 }
 }

/**
 Append the string data from all fields contained withing <var>dir</var> ordered according to <var>fieldList</var> to the internal buffer,
 interspersing the fields with a space.
 The data is appended in format order.
@param dir The data directory containing the data.
@param fieldList The fields to append. If fieldList is "*", print all fields in format order
*/
 public final void addFields(DataDir dir, String fieldList) {
  addFields("", SPACE, "", dir, fieldList, FORMATORDERED);
 }

/**
 Append the string data from all fields contained withing <var>dir</var> ordered according to <var>fieldList</var> to the internal buffer,
 interspersing the fields with a space.
@param dir The data directory containing the data.
@param fieldList The fields to append. If fieldList is "*", print all fields.
@param dataOrdered  If FormatBerUtil.FORMATORDERED, the fields are appended in format order;
                    if FormatBerUtil.DATAORDERED, the fields are appended in data order.
*/
 public final void addFields(DataDir dir, String fieldList, boolean dataOrdered) {
  addFields("", SPACE, "", dir, fieldList, dataOrdered);
 }

/**
 Append the string data from all fields contained withing <var>dir</var> ordered according to <var>fieldList</var> to the internal buffer,
 interspersing the fields with <var>separator</var>.
 Fields are appended in format order.
@param separator The string to place between each field.
@param dir The data directory containing the data.
@param fieldList The fields to append. If fieldList is "*", print all fields in format order.
*/
 public final void addFields(String separator, DataDir dir, String fieldList) {
  addFields("", separator, "", dir, fieldList, FORMATORDERED);
 }

/**
 Append the string data from all fields contained withing <var>dir</var> ordered according to <var>fieldList</var> to the internal buffer,
 interspersing the fields with <var>separator</var>.
@param separator The string to place between each field.
@param dir The data directory containing the data.
@param fieldList The fields to append. If fieldList is "*", print all fields.
@param dataOrdered  If FormatBerUtil.FORMATORDERED, the fields are appended in format order;
                    if FormatBerUtil.DATAORDERED, the fields are appended in data order.
*/
 public final void addFields(String separator, DataDir dir, String fieldList, boolean dataOrdered) {
  addFields("", separator, "", dir, fieldList, dataOrdered);
 }

/**
 Append the string data from all fields contained withing <var>dir</var> ordered according to <var>fieldList</var> to the internal buffer,
 interspersing the fields with a space, adding <var>label</var> to the begining of the buffer if any
 data is appended to the buffer, and adding <var>trailer</var> to the end of the data between the <var>label</var> and the <var>trailer</var>.
 Fields are appended in format order.
@param label The string to add to the beginning of this section of data, only if there actually is any data to print.
@param trailer The string to add to the end of this section of data, only if there actually is any data to print.
@param dir The data directory containing the data.
@param fieldList The fields to append. If fieldList is "*", print all fields in format order.
*/
 public final void addFields(String label, String trailer, DataDir dir, String fieldList) {
  addFields(label, SPACE, trailer, dir, fieldList, FORMATORDERED);
 }

/**
 Append the string data from all fields contained withing <var>dir</var> ordered according to <var>fieldList</var> to the internal buffer,
 interspersing the fields with a space, adding <var>label</var> to the begining of the buffer if any
 data is appended to the buffer, and adding <var>trailer</var> to the end of the data between the <var>label</var> and the <var>trailer</var>.
@param label The string to add to the beginning of this section of data, only if there actually is any data to print.
@param trailer The string to add to the end of this section of data, only if there actually is any data to print.
@param dir The data directory containing the data.
@param fieldList The fields to append. If fieldList is "*", print all fields.
@param dataOrdered  If FormatBerUtil.FORMATORDERED, the fields are appended in format order;
                    if FormatBerUtil.DATAORDERED, the fields are appended in data order.
*/
 public final void addFields(String label, String trailer, DataDir dir, String fieldList, boolean dataOrdered) {
  addFields(label, SPACE, trailer, dir, fieldList, dataOrdered);
 }

/**
 Append the string data from all fields contained withing <var>dir</var> ordered according to <var>fieldList</var> to the internal buffer,
 interspersing the fields with <var>separator</var>, adding <var>label</var> to the begining of the buffer if any
 data is appended to the buffer, and adding <var>trailer</var> to the end of the data between the <var>label</var> and the <var>trailer</var>.
 Fields are appended in format order.
@param label The string to add to the beginning of this section of data, only if there actually is any data to print.
@param separator The string to place between each field.
@param trailer The string to add to the end of this section of data, only if there actually is any data to print.
@param dir The data directory containing the data.
@param fieldList The fields to append. If fieldList is "*", print all fields.
*/
 public final void addFields(String label, String separator, String trailer, DataDir dir, String fieldList) {
  addFields(label, separator, trailer, dir, fieldList, FORMATORDERED);
 }

/**
 Append the string data from all fields contained withing <var>dir</var> ordered according to <var>fieldList</var> to the internal buffer,
 interspersing the fields with <var>separator</var>, adding <var>label</var> to the begining of the buffer if any
 data is appended to the buffer, and adding <var>trailer</var> to the end of the data between the <var>label</var> and the <var>trailer</var>.
@param label The string to add to the beginning of this section of data, only if there actually is any data to print.
@param separator The string to place between each field.
@param trailer The string to add to the end of this section of data, only if there actually is any data to print.
@param dir The data directory containing the data.
@param fieldList The fields to append. If fieldList is "*", print all fields in format order.
@param dataOrdered  If FormatBerUtil.FORMATORDERED, the fields are appended in format order;
                    if FormatBerUtil.DATAORDERED, the fields are appended in data order.
*/
 public final void addFields(String label, String separator, String trailer, DataDir dir, String fieldList, boolean dataOrdered) {
 if (label == null) {
   label = "";
 }
 if (trailer == null) {
   trailer = "";
 }
 int startPos = o.length();
 getData(o, fieldVector(dir, fieldList, dataOrdered), separator, true, doHtmlDiacritics);
 if (o.length() > startPos) {
  o.insert(startPos, label);
  if (!bufferEndsWith(trailer)) {
   o.append(trailer);
  }
 }
 }

 // subfields built according to format order
 public final void addBinarySubfieldsFromFields(DataDir dir, String fieldList, String subFieldList) {
  addBinarySubfieldsFromFields(dir, fieldList, subFieldList, "", SPACE, "", "", SPACE, "", FORMATORDERED, FORMATORDERED);
 }

/**
Append binary subfield data from the fields specified in <var>fieldList</var> found in <var>dir</var>
interspersing the subfields with a space and the fields with a space.
@param dir The data directory to retrieve the fields from.
@param fieldList The fields to retrieve.
@param subFieldList The subfields to retrieve.
@param fieldsDataOrdered  If FormatBerUtil.FORMATORDERED, the fields are prioritized in format order when finding matches in the directory;
                    if FormatBerUtil.DATAORDERED, the fields are prioritized in data order when finding matches in the directory.
@param subfieldsDataOrdered  If FormatBerUtil.FORMATORDERED, the matching subfields for each field are prioritized in format order;
                    if FormatBerUtil.DATAORDERED, the matching subfields for each field are prioritized in data order.
*/
 public final void addBinarySubfieldsFromFields(DataDir dir, String fieldList, String subFieldList, boolean fieldsDataOrdered, boolean subfieldsDataOrdered) {
  addBinarySubfieldsFromFields(dir, fieldList, subFieldList, "", SPACE, "", "", SPACE, "", fieldsDataOrdered, subfieldsDataOrdered);
 }

/**
Append binary subfield data from the fields specified in <var>fieldList</var> found in <var>dir</var>
interspersing both the subfields and the fields with <var>separator</var>.
Subfields will be ordered according to the order in <var>subFieldList</var>.
@param separator The string to intersperse between subfields and between fields.
@param dir The data directory to retrieve the fields from.
@param fieldList The fields to retrieve.
@param subFieldList The subfields to retrieve.
*/
 public final void addBinarySubfieldsFromFields(String separator, DataDir dir, String fieldList, String subFieldList) {
  addBinarySubfieldsFromFields(dir, fieldList, subFieldList, "", separator, "", "", separator, "", FORMATORDERED, FORMATORDERED);
 }

/**
Append binary subfield data from the fields specified in <var>fieldList</var> found in <var>dir</var>
interspersing both the subfields and the fields with <var>separator</var>.
@param separator The string to intersperse between subfields and between fields.
@param dir The data directory to retrieve the fields from.
@param fieldList The fields to retrieve.
@param subFieldList The subfields to retrieve.
@param fieldsDataOrdered  If FormatBerUtil.FORMATORDERED, the fields are prioritized in format order when finding matches in the directory;
                    if FormatBerUtil.DATAORDERED, the fields are prioritized in data order when finding matches in the directory.
@param subfieldsDataOrdered  If FormatBerUtil.FORMATORDERED, the matching subfields for each field are prioritized in format order;
                    if FormatBerUtil.DATAORDERED, the matching subfields for each field are prioritized in data order.
*/
 public final void addBinarySubfieldsFromFields(String separator, DataDir dir, String fieldList, String subFieldList, boolean fieldsDataOrdered, boolean subfieldsDataOrdered) {
  addBinarySubfieldsFromFields(dir, fieldList, subFieldList, "", separator, "", "", separator, "", fieldsDataOrdered, subfieldsDataOrdered);
 }

/**
 Append binary subfield data from the fields specified in <var>fieldList</var> found in <var>dir</var>
 interspersing the subfields with a space and the fields with a space.
 Subfields will be ordered according to the order in <var>subFieldList</var>.
 The entire result is appended with <var>trailer</var> and prepended with <var>label</var>.
 Format order is used.
@param label The string to prepend to the subfield text.
@param trailer The string to append to the subfield text.
@param dir The data directory to retrieve the fields from.
@param fieldList The fields to retrieve.
@param subFieldList The subfields to retrieve.
*/
 public final void addBinarySubfieldsFromFields(String label, String trailer, DataDir dir, String fieldList, String subFieldList) {
 addBinarySubfieldsFromFields(dir, fieldList, subFieldList, label, SPACE, trailer, "", SPACE, "", FORMATORDERED, FORMATORDERED);
}

/**
 Append binary subfield data from the fields specified in <var>fieldList</var> found in <var>dir</var>
 interspersing the subfields with a space and the fields with a space.
 The entire result is appended with <var>trailer</var> and prepended with <var>label</var>.
@param label The string to prepend to the subfield text.
@param trailer The string to append to the subfield text.
@param dir The data directory to retrieve the fields from.
@param fieldList The fields to retrieve.
@param subFieldList The subfields to retrieve.
@param fieldsDataOrdered  If FormatBerUtil.FORMATORDERED, the fields are prioritized in format order when finding matches in the directory;
                    if FormatBerUtil.DATAORDERED, the fields are prioritized in data order when finding matches in the directory.
@param subfieldsDataOrdered  If FormatBerUtil.FORMATORDERED, the matching subfields for each field are prioritized in format order;
                    if FormatBerUtil.DATAORDERED, the matching subfields for each field are prioritized in data order.
*/
 public final void addBinarySubfieldsFromFields(String label, String trailer, DataDir dir, String fieldList, String subFieldList, boolean fieldsDataOrdered, boolean subfieldsDataOrdered) {
 addBinarySubfieldsFromFields(dir, fieldList, subFieldList, label, SPACE, trailer, "", SPACE, "", fieldsDataOrdered, subfieldsDataOrdered);
}

/**
 Append binary subfield data from the fields specified in <var>fieldList</var> found in <var>dir</var>
 interspersing both the subfields and the fields with <var>separator</var>, prepended with
 <var>label</var> and followed by <var>trailer</var>. Subfields will be ordered according to the order in <var>subFieldList</var>.
 Format order is used.
@param label The string to prepend to the subfield text.
@param separator The string to intersperse between subfields and between fields.
@param trailer The string to add to the end of the entire <var>dir</var> portion.
@param dir The data directory to retrieve the fields from.
@param fieldList The fields to retrieve.
@param subFieldList The subfields to retrieve.
*/
 public final void addBinarySubfieldsFromFields(String label, String separator, String trailer, DataDir dir, String fieldList, String subFieldList) {
  addBinarySubfieldsFromFields(dir, fieldList, subFieldList, label, separator, trailer, "", separator, "", FORMATORDERED, FORMATORDERED);
 }


/**
 Append binary subfield data from the fields specified in <var>fieldList</var> found in <var>dir</var>
 interspersing both the subfields and the fields with <var>separator</var>, prepended with
 <var>label</var> and followed by <var>trailer</var>.
@param label The string to prepend to the subfield text.
@param separator The string to intersperse between subfields and between fields.
@param trailer The string to add to the end of the entire <var>dir</var> portion.
@param dir The data directory to retrieve the fields from.
@param fieldList The fields to retrieve.
@param subFieldList The subfields to retrieve.
@param fieldsDataOrdered  If FormatBerUtil.FORMATORDERED, the fields are prioritized in format order when finding matches in the directory;
                    if FormatBerUtil.DATAORDERED, the fields are prioritized in data order when finding matches in the directory.
@param subfieldsDataOrdered  If FormatBerUtil.FORMATORDERED, the matching subfields for each field are prioritized in format order;
                    if FormatBerUtil.DATAORDERED, the matching subfields for each field are prioritized in data order.
*/
 public final void addBinarySubfieldsFromFields(String label, String separator, String trailer, DataDir dir, String fieldList, String subFieldList, boolean fieldsDataOrdered, boolean subfieldsDataOrdered) {
 addBinarySubfieldsFromFields(dir, fieldList, subFieldList, label, separator, trailer, "", separator, "", fieldsDataOrdered, subfieldsDataOrdered);
 }

 public final void addBinarySubfieldsFromFields(DataDir dir, String fieldList, String subFieldList, String fieldLabel, String fieldSeparator, String fieldTrailer, String subfieldLabel, String subfieldSeparator, String subfieldTrailer, boolean fieldsDataOrdered, boolean subfieldsDataOrdered) {
 int startLen = o.length();
 Vector fields = fieldVector(dir, fieldList, fieldsDataOrdered);
 int numFields = fields.size();
 if (subfieldLabel == null) {
  subfieldLabel = "";
 }
 if (subfieldTrailer == null) {
  subfieldTrailer = "";
 }
 for (int i = 0; i < numFields; i++) {
  DataDir adir = (DataDir) fields.elementAt(i);
  if (o.length() > startLen) {
   o.append(fieldSeparator);
  }
  int subfieldStart = o.length();
  getData(o, fieldVector(adir.subElement(), subFieldList, subfieldsDataOrdered), subfieldSeparator, false, false);
  if (o.length() > subfieldStart) {
   o.insert(subfieldStart, subfieldLabel);
   if (!bufferEndsWith(subfieldTrailer)) {
    o.append(subfieldTrailer);
   }
  }
 }
 if (o.length() > startLen) {
  o.insert(startLen, fieldLabel);
  if (!bufferEndsWith(fieldTrailer)) {
   o.append(fieldTrailer);
  }
 }
 }

 public final void addAnchorAndSubfieldData(DataDir dir, String primaryFields, String anchorSubfields, String noanchorSubfields, String anchorIndex, boolean combineAnchorFields, int breakOnRepeatingField, String fieldSeparator, String anchorSeparator, String subfieldSeparator, boolean fieldsDataOrdered, boolean subfieldsDataOrdered, boolean createAnchors, String anchorCommand, String anchorNext, String anchorBad, String context, String anchorWidgets, String anchorTarget) {
  o.append(getAnchorAndSubfieldData(dir, primaryFields, new String[]{anchorSubfields}, noanchorSubfields, new String[]{anchorIndex}, new boolean[]{combineAnchorFields}, breakOnRepeatingField, fieldSeparator, new String[]{anchorSeparator}, subfieldSeparator, fieldsDataOrdered, subfieldsDataOrdered, createAnchors, anchorCommand, anchorNext, anchorBad, context, "&srchformat;", "&srchfmtclass;", anchorWidgets, anchorTarget));
 }

/**
<var>anchorSubfields</var> are the subfields to put anchors around.
<var>anchorIndex</var> is the index the anchors search on.
<var>noanchorSubfields</var> are the subfields that get no anchor but are still output.
<var>combineAnchorFields</var> tells whether the matching subfields are combined into one anchor;
otherwise each subfield gets its own anchor.
*/
 public final String getAnchorAndSubfieldData(DataDir dir, String primaryFields, String anchorSubfields, String noanchorSubfields, String anchorIndex, boolean combineAnchorFields, int breakOnRepeatingField, String fieldSeparator, String anchorSeparator, String subfieldSeparator, boolean fieldsDataOrdered, boolean subfieldsDataOrdered, boolean createAnchors, String anchorCommand, String anchorNext, String anchorBad, String context, String anchorWidgets, String anchorTarget) {
  return getAnchorAndSubfieldData(dir, primaryFields, new String[]{anchorSubfields}, noanchorSubfields, new String[]{anchorIndex}, new boolean[]{combineAnchorFields}, breakOnRepeatingField, fieldSeparator, new String[]{anchorSeparator}, subfieldSeparator, fieldsDataOrdered, subfieldsDataOrdered, createAnchors, anchorCommand, anchorNext, anchorBad, context, "&srchformat;", "&srchfmtclass;", anchorWidgets, anchorTarget);
 }

 Vector sfldDirs = new Vector(2);
 public final void addAnchorAndSubfieldData(DataDir dir, String primaryFields, String[] anchorSubfields, String noanchorSubfields, String[] anchorIndex, boolean[] combineAnchorFields, int breakOnRepeatingField, String fieldSeparator, String[] anchorSeparator, String subfieldSeparator, boolean fieldsDataOrdered, boolean subfieldsDataOrdered, boolean createAnchors, String anchorCommand, String anchorNext, String anchorBad, String context, String anchorWidgets, String anchorTarget) {
  o.append(getAnchorAndSubfieldData(dir, primaryFields, anchorSubfields, noanchorSubfields, anchorIndex, combineAnchorFields, breakOnRepeatingField, fieldSeparator, anchorSeparator, subfieldSeparator, fieldsDataOrdered, subfieldsDataOrdered, createAnchors, anchorCommand, anchorNext, anchorBad, context, "&srchformat;", "&srchfmtclass;", anchorWidgets, anchorTarget));
 }

 public final void addAnchorAndSubfieldDataWithIndicators(DataDir dir, String primaryFields, String indicator1, String indicator2, String subfields[], String anchorIndex[], boolean combineFields[], int breakOnRepeatingField, String fieldSeparator, String subfieldSeparator[], boolean fieldsDataOrdered, boolean subfieldsDataOrdered[], boolean createAnchors, boolean cleanUpQuery, String anchorCommand, String anchorNext, String anchorBad, String context, String anchorFormat, String anchorFmtclass, String anchorWidgets, String anchorTarget) {
  o.append(getAnchorAndSubfieldDataWithIndicators(dir, primaryFields, indicator1, indicator2, subfields, anchorIndex, combineFields, breakOnRepeatingField, fieldSeparator, subfieldSeparator, null, fieldsDataOrdered, subfieldsDataOrdered, createAnchors, cleanUpQuery, anchorCommand, anchorNext, anchorBad, context, anchorFormat, anchorFmtclass, anchorWidgets, anchorTarget));
 }

 public final String getAnchorAndSubfieldData(DataDir dir, String primaryFields, String[] anchorSubfields, String noanchorSubfields, String[] anchorIndex, boolean[] combineAnchorFields, int breakOnRepeatingSubfield, String fieldSeparator, String[] anchorSeparator, String subfieldSeparator, boolean fieldsDataOrdered, boolean subfieldsDataOrdered, boolean createAnchors, String anchorCommand, String anchorNext, String anchorBad, String context, String anchorWidgets, String anchorTarget) {
  return getAnchorAndSubfieldData(dir, primaryFields, anchorSubfields, noanchorSubfields, anchorIndex, combineAnchorFields, breakOnRepeatingSubfield, fieldSeparator, anchorSeparator, subfieldSeparator, fieldsDataOrdered, subfieldsDataOrdered, createAnchors, anchorCommand, anchorNext, anchorBad, context, "&srchformat;", "&srchfmtclass;", anchorWidgets, anchorTarget);
 }

/**
 * "primaryFields" contains the fields we are interested in seeing from this record.
 * The fields' subfields are specified in "anchorSubfields" and "noanchorSubfields".
 * The index label is given in "anchorIndex"; the "noanchorSubfields" set is output
 * without an anchor and is placed after the first anchor set.
 */
 public final String getAnchorAndSubfieldData(DataDir dir, String primaryFields, String[] anchorSubfields, String noanchorSubfields, String[] anchorIndex, boolean[] combineAnchorFields, int breakOnRepeatingSubfield, String fieldSeparator, String[] anchorSeparator, String subfieldSeparator, boolean fieldsDataOrdered, boolean subfieldsDataOrdered, boolean createAnchors, String anchorCommand, String anchorNext, String anchorBad, String context, String anchorFormat, String anchorFmtclass, String anchorWidgets, String anchorTarget) {
  String[] sflds = (String[]) null;
  String[] sfSep = (String[]) null;
  String[] idx = (String[]) null;
  boolean[] combine = (boolean[]) null;
  boolean[] order = (boolean[]) null;
  int offset = 0;
  int len = 0;
  if (anchorSubfields != null) {
   if (noanchorSubfields != null && noanchorSubfields.length() > 0){
    len = anchorSubfields.length + 1;
    sflds = new String[len];
    idx = new String[len];
    sfSep = new String[len];
    combine = new boolean[len];
    order = new boolean[len];
    // offset 0
    sflds[offset] = anchorSubfields[0];
    idx[offset] = anchorIndex[0];
    sfSep[offset] = anchorSeparator[0];
    combine[offset] = combineAnchorFields[0];
    order[offset++] = subfieldsDataOrdered;
    // offset 1
    sflds[offset] = noanchorSubfields;
    idx[offset] = null;
    sfSep[offset] = subfieldSeparator;
    combine[offset] = false;
    order[offset++] = subfieldsDataOrdered;
    for (int i = 1; i < anchorSubfields.length; i++) {
     sflds[offset] = anchorSubfields[i];
     idx[offset] = anchorIndex[i];
     sfSep[offset] = anchorSeparator[i];
     combine[offset] = combineAnchorFields[i];
     order[offset++] = subfieldsDataOrdered;
    }
   } else {
     sflds = anchorSubfields;
     len = anchorSubfields.length;
     idx = anchorIndex;
     sfSep = anchorSeparator;
     combine = combineAnchorFields;
     order = new boolean[len];
     for (int i = 0; i < len; i++) {
      order[i] = subfieldsDataOrdered;
    }
   }
  } else if (noanchorSubfields != null && noanchorSubfields.length() > 0){
     sflds = new String[]{noanchorSubfields};
     idx = new String[1];
     sfSep = new String[]{subfieldSeparator};
     combine = new boolean[1];
     order = new boolean[]{subfieldsDataOrdered};
  }
  return getAnchorAndSubfieldDataWithIndicators(dir, primaryFields, null, null, sflds, idx, combine, breakOnRepeatingSubfield, fieldSeparator, sfSep, null, fieldsDataOrdered, order, createAnchors, true, anchorCommand, anchorNext, anchorBad, context, anchorFormat, anchorFmtclass, anchorWidgets, anchorTarget);
 }

 public final String getAnchorAndSubfieldDataWithIndicators(DataDir dir, String primaryFields, String indicator1, String indicator2, String[] subfields, String[] anchorIndex, boolean[] combineFields, int breakOnRepeatingSubfield, String fieldSeparator, String[] subfieldSeparator, String[] subfieldAnchorSeparator, boolean fieldsDataOrdered, boolean[] subfieldsDataOrdered, boolean createAnchors, boolean cleanForQuery, String anchorCommand, String anchorNext, String anchorBad, String context, String anchorFormat, String anchorFmtclass, String anchorWidgets, String anchorTarget) {
 int startPos = 0;
 int startData = 0;
 StringBuffer tmp = new StringBuffer();
 StringBuffer out =new StringBuffer();
 Vector sfldList = null;
 Vector list = null;
 sfldDirs.removeAllElements();
 if (subfields != null && subfields.length > 0) {
  sfldList = new Vector();
  for (int j = 0; j < subfields.length; j++) {
   sfldList.addElement(breakDown(subfields[j]));
   sfldDirs.addElement(new Vector());
  }
 }
 Enumeration aa = fieldVector(dir, primaryFields, fieldsDataOrdered).elements();
 while (aa.hasMoreElements()) {
   DataDir adir = (DataDir) aa.nextElement();
   if (indicatorsExist(adir, indicator1, indicator2)){
     DataDir subdir = adir.subElement();
     boolean foundBreak, hasData;
     while (subdir != null) {
      foundBreak = false;
      hasData = false;
      for (; subdir != null; subdir = subdir.nextElement()) {
       if (subdir.fldid() == breakOnRepeatingSubfield) {
        if (foundBreak) {
         break;
        }
        foundBreak = true;
       }
       if (sfldList != null) {
        for (int j = 0; j < sfldList.size(); j++) {
         if (sfldList.elementAt(j) != null) {
          list = (Vector) sfldDirs.elementAt(j);
          if (fieldInList((Vector) sfldList.elementAt(j), subdir.fldid())) {
           hasData = true;
           list.addElement(subdir);
          }
         }
        }
       }
      }
      for (int j = 0; j < sfldDirs.size(); j++) {
       list = (Vector) sfldDirs.elementAt(j);
       if (createAnchors) {
        if (!combineFields[j]) {
 // break the list down into individual elements
         for(int ii = 0; ii < list.size(); ii++){
             DataDir workdir = (DataDir)list.elementAt(ii);
             if (out.length() > startData && subfieldSeparator[j] != null) {
                out.append(subfieldSeparator[j]);
             }
             if (anchorIndex[j] != null) {
              if (JaSSI.UTF8EncodeInput()){
                out.append(MakeQueryHotLink(anchorCommand, anchorIndex[j], workdir.getString(), cleanForQuery, anchorFormat, anchorFmtclass, anchorNext, anchorBad, context, anchorWidgets, anchorTarget, escapeMarkup(convertData(workdir, charSet, true))));
              }
              else {
                out.append(MakeQueryHotLink(anchorCommand, anchorIndex[j], (charSet == UTF8) ? workdir.getUTFString() : workdir.getString(), cleanForQuery, anchorFormat, anchorFmtclass, anchorNext, anchorBad, context, anchorWidgets, anchorTarget, escapeMarkup(convertData(workdir, charSet, true))));
              }
            } else {
              out.append(convertData(workdir, charSet, doHtmlDiacritics));
            }
          }
        } else {
         if (list.size() > 0 && out.length() > startData && subfieldSeparator[j] != null) {
          out.append(subfieldSeparator[j]);
         }
         tmp.setLength(0);
         if (anchorIndex[j] != null) {
          if (!subfieldsDataOrdered[j]) {
           getData(tmp, sortVector(list, (Vector) sfldList.elementAt(j)), subfieldSeparator[j], true, false);
          } else {
           getData(tmp, list, subfieldSeparator[j], true, false);
          }
          String displayData = tmp.toString();
          tmp.setLength(0);
          String anchorData;
          if (subfieldAnchorSeparator != null && subfieldAnchorSeparator[j] != null && !(subfieldSeparator[j].equals(subfieldAnchorSeparator[j]))) {
           if (!subfieldsDataOrdered[j]) {
            getData(tmp, sortVector(list, (Vector) sfldList.elementAt(j)), subfieldAnchorSeparator[j], true, false);
           } else {
            getData(tmp, list, subfieldAnchorSeparator[j], true, false);
           }
           anchorData = tmp.toString();
          } else {
            anchorData = displayData;
          }
          out.append(MakeQueryHotLink(anchorCommand, anchorIndex[j], anchorData, cleanForQuery, anchorFormat, anchorFmtclass, anchorNext, anchorBad, context, anchorWidgets, anchorTarget, escapeMarkup(convertData(displayData, charSet, true))));
         } else if (!subfieldsDataOrdered[j]) {
           getData(out, sortVector(list, (Vector) sfldList.elementAt(j)), subfieldSeparator[j], true, doHtmlDiacritics);
         } else {
          getData(out, list, subfieldSeparator[j], true, doHtmlDiacritics);
         }
        }
       } else {
        if (list.size() > 0 && out.length() > startData && subfieldSeparator[j] != null) {
         out.append(subfieldSeparator[j]);
        }
        if (!subfieldsDataOrdered[j]) {
         getData(out, sortVector(list, (Vector) sfldList.elementAt(j)), subfieldSeparator[j], true, doHtmlDiacritics);
        } else {
         getData(out, list, subfieldSeparator[j], true, doHtmlDiacritics);
        }
       }
      }
      if (startData != startPos && out.length() > startData) {
       out.insert(startData, fieldSeparator);
      }
      startData = out.length();
      for (int j = 0; j < sfldDirs.size(); j++) {
       list = (Vector) sfldDirs.elementAt(j);
       list.removeAllElements();
      }
     }
   }
  }
  return out.toString();
 }

 public final void addSubfieldsFromFields(DataDir dir, String fieldList, String subFieldList) {
  addSubfieldsFromFields(dir, fieldList, subFieldList, "", SPACE, "", "", SPACE, "", FORMATORDERED, FORMATORDERED, -999);
 }

 public final void addSubfieldsFromFields(DataDir dir, String fieldList, String subFieldList, boolean fieldsDataOrdered, boolean subfieldsDataOrdered) {
  addSubfieldsFromFields(dir, fieldList, subFieldList, "", SPACE, "", "", SPACE, "", fieldsDataOrdered, subfieldsDataOrdered, -999);
 }

/**
Append subfield data from the fields specified in <var>fieldList</var> found in <var>dir</var>
interspersing both the subfields and the fields with <var>separator</var>.
Subfields will be ordered according in format order (a subfieldList of "*" does not cause the subfield data order to be reordered according to the data).
@param separator The string to intersperse between subfields and between fields.
@param dir The data directory to retrieve the fields from.
@param fieldList The fields to retrieve.
@param subFieldList The subfields to retrieve.
*/
 public final void addSubfieldsFromFields(String separator, DataDir dir, String fieldList, String subFieldList) {
  addSubfieldsFromFields(dir, fieldList, subFieldList, "", separator, "", "", separator, "", FORMATORDERED, FORMATORDERED, -999);
 }

/**
Append subfield data from the fields specified in <var>fieldList</var> found in <var>dir</var>
interspersing both the subfields and the fields with <var>separator</var>.
@param separator The string to intersperse between subfields and between fields.
@param dir The data directory to retrieve the fields from.
@param fieldList The fields to retrieve.
@param subFieldList The subfields to retrieve.
@param fieldsDataOrdered  If FormatBerUtil.FORMATORDERED, the fields are prioritized in format order when finding matches in the directory;
                    if FormatBerUtil.DATAORDERED, the fields are prioritized in data order when finding matches in the directory.
@param subfieldsDataOrdered  If FormatBerUtil.FORMATORDERED, the matching subfields for each field are prioritized in format order;
                    if FormatBerUtil.DATAORDERED, the matching subfields for each field are prioritized in data order.
*/
 public final void addSubfieldsFromFields(String separator, DataDir dir, String fieldList, String subFieldList, boolean fieldsDataOrdered, boolean subfieldsDataOrdered) {
  addSubfieldsFromFields(dir, fieldList, subFieldList, "", separator, "", "", separator, "", fieldsDataOrdered, subfieldsDataOrdered, -999);
 }

/**
Append subfield data from the fields specified in <var>fieldList</var> found in <var>dir</var>
interspersing the subfields with a space and the fields with a space.
The entire result is appended with <var>trailer</var> and prepended with <var>label</var>.
@param label The string to prepend to the subfield text.
@param trailer The string to append to the subfield text.
@param dir The data directory to retrieve the fields from.
@param fieldList The fields to retrieve.
@param subFieldList The subfields to retrieve.
*/
 public final void addSubfieldsFromFields(String label, String trailer, DataDir dir, String fieldList, String subFieldList) {
  addSubfieldsFromFields(dir, fieldList, subFieldList, label, SPACE, trailer, "", SPACE, "", FORMATORDERED, FORMATORDERED, -999);
}

/**
Append subfield data from the fields specified in <var>fieldList</var> found in <var>dir</var>
interspersing the subfields with a space and the fields with a space.
The entire result is appended with <var>trailer</var> and prepended with <var>label</var>.
@param label The string to prepend to the subfield text.
@param trailer The string to append to the subfield text.
@param dir The data directory to retrieve the fields from.
@param fieldList The fields to retrieve.
@param subFieldList The subfields to retrieve.
@param fieldsDataOrdered  If FormatBerUtil.FORMATORDERED, the fields are prioritized in format order when finding matches in the directory;
                    if FormatBerUtil.DATAORDERED, the fields are prioritized in data order when finding matches in the directory.
@param subfieldsDataOrdered  If FormatBerUtil.FORMATORDERED, the matching subfields for each field are prioritized in format order;
                    if FormatBerUtil.DATAORDERED, the matching subfields for each field are prioritized in data order.
*/
 public final void addSubfieldsFromFields(String label, String trailer, DataDir dir, String fieldList, String subFieldList, boolean fieldsDataOrdered, boolean subfieldsDataOrdered) {
  addSubfieldsFromFields(dir, fieldList, subFieldList, label, SPACE, trailer, "", SPACE, "", fieldsDataOrdered, subfieldsDataOrdered, -999);
}

/**
Append subfield data from the fields specified in <var>fieldList</var> found in <var>dir</var>
interspersing both the subfields and the fields with <var>separator</var>.
The entire result is appended with <var>trailer</var> and prepended with <var>label</var>.
Subfields will be ordered according in format order (a subfieldList of "*" does not cause the subfield data order to be reordered according to the data).
@param label The string to prepend to the subfield text.
@param separator The string to intersperse between subfields and between fields.
@param trailer The string to append to the subfield text.
@param dir The data directory to retrieve the fields from.
@param fieldList The fields to retrieve.
@param subFieldList The subfields to retrieve.
*/
 public final void addSubfieldsFromFields(String label, String separator, String trailer, DataDir dir, String fieldList, String subFieldList) {
  addSubfieldsFromFields(dir, fieldList, subFieldList, label, separator, trailer, "", separator, "", FORMATORDERED, FORMATORDERED, -999);
 }

/***
Append subfield data from the fields specified in <var>fieldList</var> found in <var>dir</var>
interspersing both the subfields and the fields with <var>separator</var>.
The entire result is appended with <var>trailer</var> and prepended with <var>label</var>.
@param label The string to prepend to the subfield text.
@param separator The string to intersperse between subfields and between fields.
@param trailer The string to append to the subfield text.
@param dir The data directory to retrieve the fields from.
@param fieldList The fields to retrieve.
@param subFieldList The subfields to retrieve.
@param fieldsDataOrdered  If FormatBerUtil.FORMATORDERED, the fields are prioritized in format order when finding matches in the directory;
                    if FormatBerUtil.DATAORDERED, the fields are prioritized in data order when finding matches in the directory.
@param subfieldsDataOrdered  If FormatBerUtil.FORMATORDERED, the matching subfields for each field are prioritized in format order;
                    if FormatBerUtil.DATAORDERED, the matching subfields for each field are prioritized in data order.
*/
 public final void addSubfieldsFromFields(String label, String separator, String trailer, DataDir dir, String fieldList, String subFieldList, boolean fieldsDataOrdered, boolean subfieldsDataOrdered) {
  addSubfieldsFromFields(dir, fieldList, subFieldList, label, separator, trailer, "", separator, "", fieldsDataOrdered, subfieldsDataOrdered, -999);
 }

 public final void addSubfieldsFromFields(DataDir dir, String fieldList, String subFieldList, String fieldLabel, String fieldSeparator, String fieldTrailer, String subfieldLabel, String subfieldSeparator, String subfieldTrailer, boolean fieldsDataOrdered, boolean subfieldsDataOrdered, int breakOnRepeatingSubfield) {
  int startLen = o.length(), numSubfields, numFields;
  Vector fields = fieldVector(dir, fieldList, fieldsDataOrdered);
  numFields = fields.size();
  if (subfieldLabel == null) {
   subfieldLabel = "";
  }
  if (subfieldTrailer == null) {
   subfieldTrailer = "";
  }
  for (int i = 0; i < numFields; i++) {
   DataDir adir = (DataDir) fields.elementAt(i);
   if (o.length() > startLen) {
    o.append(fieldSeparator);
   }
   int subfieldStart = o.length();
   Vector subfields = fieldVector(adir.subElement(), subFieldList, subfieldsDataOrdered);
   numSubfields = subfields.size();
   for (int j = 0; j < numSubfields; j++) {
    DataDir bdir = (DataDir) subfields.elementAt(j);
    if (bdir.fldid() != 0 || bdir.fldid() == 0 && saveMarcIndicators) {
     if (bdir.fldid() == breakOnRepeatingSubfield && o.length() > subfieldStart) {
      o.append(fieldSeparator);
      subfieldStart = o.length();
     } else if (o.length() > subfieldStart) {
      o.append(subfieldSeparator);
     }
     o.append(convertData(bdir, charSet, doHtmlDiacritics));
    }
   }
   if (o.length() > subfieldStart) {
    o.insert(subfieldStart, subfieldLabel);
    o.append(subfieldTrailer);
   }
  }
  if (o.length() > startLen) {
   if (fieldLabel == null) {
     fieldLabel = "";
   }
   if (fieldTrailer == null) {
    fieldTrailer = "";
   }
   o.insert(startLen, fieldLabel);
   if (!bufferEndsWith(fieldTrailer)) {
    o.append(fieldTrailer);
   }
  }
 }


 public final void addSubfieldsFromFields(DataDir dir, String fieldList, String subFieldList[], String fieldLabel, String fieldSeparator, String fieldTrailer, String subfieldLabel[], String subfieldSeparator[], String subfieldTrailer[], boolean fieldsDataOrdered, boolean subfieldsDataOrdered[], int breakOnRepeatingSubfield) {
  addSubfieldsFromFieldsWithValidIndicators(dir, "*", "*", fieldList, subFieldList, fieldLabel, fieldSeparator, fieldTrailer, subfieldLabel, subfieldSeparator, subfieldTrailer, fieldsDataOrdered, subfieldsDataOrdered, breakOnRepeatingSubfield);
 }

 public final void addSubfieldsFromFieldsWithValidIndicators(DataDir dir, String indicator1, String indicator2, String fieldList, String subFieldList[], String fieldLabel, String fieldSeparator, String fieldTrailer, String subfieldLabel[], String subfieldSeparator[], String subfieldTrailer[], boolean fieldsDataOrdered, boolean subfieldsDataOrdered[], int breakOnRepeatingSubfield) {
  int startPos = o.length();
  int startData = startPos;
  Vector sfldList = null;
  Vector list = null;
  sfldDirs.removeAllElements();
  if (subFieldList != null && subFieldList.length > 0) {
   sfldList = new Vector();
   for (int j = 0; j < subFieldList.length; j++) {
    sfldList.addElement(breakDown(subFieldList[j]));
    sfldDirs.addElement(new Vector());
   }
  }
  Enumeration aa = fieldVector(dir, fieldList, fieldsDataOrdered).elements();
  while (aa.hasMoreElements()) {
    DataDir adir = (DataDir) aa.nextElement();
    if (indicatorsExist(adir, indicator1, indicator2)){
      DataDir subdir = adir.subElement();
      boolean foundBreak, hasData;
      while (subdir != null) {
       foundBreak = false;
       hasData = false;
       for (; subdir != null; subdir = subdir.nextElement()) {
        if (subdir.fldid() == breakOnRepeatingSubfield) {
         if (foundBreak) {
          break;
         }
         foundBreak = true;
        }
        if (sfldList != null) {
         for (int j = 0; j < sfldList.size(); j++) {
          if (sfldList.elementAt(j) != null) {
           list = (Vector) sfldDirs.elementAt(j);
           if (fieldInList((Vector) sfldList.elementAt(j), subdir.fldid())) {
            hasData = true;
            list.addElement(subdir);
           }
          }
         }
        }
       }
       for (int j = 0; j < sfldDirs.size(); j++){
         list = (Vector) sfldDirs.elementAt(j);
         int subfieldStart = o.length();
         if (list.size() > 0) {
          if (subfieldSeparator[j] != null && o.length() > startData) {
           o.append(subfieldSeparator[j]);
          }
          if (subfieldLabel[j] != null && o.length() >= startData) {
           o.append(subfieldLabel[j]);
          }
         }
         if (!subfieldsDataOrdered[j]) {
          getData(o, sortVector(list, (Vector) sfldList.elementAt(j)), subfieldSeparator[j], true, doHtmlDiacritics);
         } else {
          getData(o, list, subfieldSeparator[j], true, doHtmlDiacritics);
         }
         if (o.length() > subfieldStart && subfieldTrailer[j] != null) {
          o.append(subfieldTrailer[j]);
         }
       }
       if (startData != startPos && o.length() > startData) {
        o.insert(startData, fieldSeparator);
       }
       startData = o.length();
       for (int j = 0; j < sfldDirs.size(); j++) {
        list = (Vector) sfldDirs.elementAt(j);
        list.removeAllElements();
       }
     }
    }
  }
  if (o.length() > startPos) {
   if (fieldLabel == null) {
     fieldLabel = "";
   }
   if (fieldTrailer == null) {
    fieldTrailer = "";
   }
   o.insert(startPos, fieldLabel);
   if (!bufferEndsWith(fieldTrailer)) {
    o.append(fieldTrailer);
   }
  }
 }

 public final void FetchHotLink(String command, int recno, String resultSet, String format, String fmtclass, String next, String bad, String context, String otherAnchorInfo, String anchorTarget, String anchorData) {
   o.append(MakeFetchHotLink(command, recno, resultSet, format, fmtclass, next, bad, context, otherAnchorInfo, anchorTarget, anchorData));
 }

 public static final String MakeFetchHotLink(String command, int recno, String resultSet, String format, String fmtclass, String next, String bad, String context, String otherAnchorInfo, String anchorTarget, String anchorData) {
  StringBuffer str = new StringBuffer();
  str.append("<a href=\"");
  str.append(MakeFetchURL(command, recno, resultSet, format, fmtclass, next, bad, context, otherAnchorInfo));
  str.append("\" ");
  if (anchorTarget != null && anchorTarget.length() > 0) {
   str.append(anchorTarget);
  }
  str.append(">");
  str.append(anchorData);
  str.append("</a>&nbsp;");
  return str.toString();
 }



 public static final String MakeFetchURL(String command, int recno, String resultSet, String format, String fmtclass, String next, String bad, String context, String otherAnchorInfo) {
  StringBuffer str = new StringBuffer();
  str.append(command);
  str.append("?");
  str.append(context);
  str.append("&recno=");
  str.append(String.valueOf(recno));
  if (resultSet != null && resultSet.length() > 0) {
   str.append("&resultset=");
   str.append(resultSet);
  }
  str.append("&format=");
  if (format != null && format.length() > 0) {
   if (format.startsWith("&") && format.endsWith(";")) {
    str.append(format);
   } else {
    str.append(URLEncoder.encode(format));
   }
  } else {
   str.append("F");
  }
  if (fmtclass != null && fmtclass.length() > 0) {
   str.append("&fmtclass=");
   str.append(fmtclass);
  }
  if (next != null && next.length() > 0) {
   str.append("&next=");
   str.append(next);
  }
  if (bad != null && bad.length() > 0) {
   str.append("&bad=");
   str.append(bad);
  }
  if (otherAnchorInfo != null && otherAnchorInfo.length() > 0) {
   str.append("&");
   str.append(otherAnchorInfo);
  }
  return str.toString();
 }

 public final void QueryHotLink(String command, String indexLabel, String term, boolean cleanQueryFlag, String format, String fmtclass, String next, String bad, String context, String otherAnchorInfo, String anchorTarget, String anchorData) {
  QueryHotLink(command, indexLabel, term, cleanQueryFlag, format, fmtclass, next, bad, context, otherAnchorInfo, anchorTarget, anchorData, null);
 }

 public final void QueryHotLink(String command, String indexLabel, String term, boolean cleanQueryFlag, String format, String fmtclass, String next, String bad, String context, String otherAnchorInfo, String anchorTarget, String anchorData, String separator) {
  o.append(MakeQueryHotLink(command, indexLabel, term, cleanQueryFlag, format, fmtclass, next, bad, context, otherAnchorInfo, anchorTarget, anchorData, separator));
 }

 public final void QueryHotLink(String command, String indexLabel, DataDir dir, String fieldList, boolean cleanQueryFlag, String format, String fmtclass, String next, String bad, String context, String otherAnchorInfo, String anchorTarget) {
  Vector dirVector = fieldVector(dir, fieldList);
  String data;
  int numFields = dirVector.size();
  for (int i = 0; i < numFields; i++) {
   DataDir adir = (DataDir) dirVector.elementAt(i);
   data = null;
   if (adir.fldid() != 0 || adir.fldid() == 0 && saveMarcIndicators) {
    data = convertData(adir, charSet, false);
   }
   if (data != null) {
    QueryHotLink(command, indexLabel, data, cleanQueryFlag, format, fmtclass, next, bad, context, otherAnchorInfo, anchorTarget, escapeMarkup(Diacritic.doHtmlDiacritics(data)));
   }
  }
 }

 public final void QueryHotLink(String command, String indexLabel, DataDir dir, String fieldList,
                       String subFieldList, boolean cleanQueryFlag, String format,
                       String fmtclass, String next, String bad, String context, String otherAnchorInfo, String anchorTarget) {
 QueryHotLink(command, indexLabel, dir, fieldList, subFieldList, cleanQueryFlag, format, fmtclass, next, bad, context, otherAnchorInfo, anchorTarget, false);
 }

 public final void QueryHotLink(String command, String indexLabel, DataDir dir, String fieldList,
                       String subFieldList, boolean cleanQueryFlag, String format,
                       String fmtclass, String next, String bad, String context, String otherAnchorInfo, String anchorTarget, boolean dataOrdered) {
  Vector fVector = fieldVector(dir, fieldList, dataOrdered);
  int numFields = fVector.size();
  for (int i = 0; i < numFields; i++) {
   DataDir adir = (DataDir) fVector.elementAt(i);
   Vector sVector = fieldVector(adir.subElement(), subFieldList, dataOrdered);
   int numSubFields = sVector.size();
   for (int j = 0; j < numSubFields; j++) {
    String data = null;
    DataDir bdir = (DataDir) sVector.elementAt(j);
    if (bdir.fldid() != 0 || bdir.fldid() == 0 && saveMarcIndicators) {
     data = convertData(bdir, charSet, false);
    }
    if (data != null) {
     QueryHotLink(command, indexLabel, data, cleanQueryFlag, format,
                  fmtclass, next, bad, context, otherAnchorInfo, anchorTarget, escapeMarkup(Diacritic.doHtmlDiacritics(data)));
    }
   }
  }
 }

 public final void QueryHotLink(String command, String indexLabel, DataDir dir, String fieldList,
                       boolean cleanQueryFlag, String format,
                       String fmtclass, String next, String bad, String context, String otherAnchorInfo,
                       String anchorTarget, String separator, String terminator) {
 QueryHotLink(command, indexLabel, dir, fieldList, cleanQueryFlag, format, fmtclass, next, bad, context, otherAnchorInfo, anchorTarget, separator, terminator, false);
 }

 /*
  * Each field is written as a query link followed by the separator. If terminator != null and any link was written,
  * the output is cut back at the last "&nbsp;" (one more character when a separator
  * is given), then the terminator and a closing "&nbsp;" are appended.
  */
 public final void QueryHotLink(String command, String indexLabel, DataDir dir, String fieldList,
                       boolean cleanQueryFlag, String format,
                       String fmtclass, String next, String bad, String context, String otherAnchorInfo,
                       String anchorTarget, String separator, String terminator, boolean dataOrdered) {
  DataDir adir;
  Vector dirVector = fieldVector(dir, fieldList, dataOrdered);
  String data;
  int offset, startLen = o.length(), numFields = dirVector.size();
  for (int i = 0; i < numFields; i++) {
   adir = (DataDir) dirVector.elementAt(i);
   data = null;
   if (adir.fldid() != 0 || adir.fldid() == 0 && saveMarcIndicators) {
    data = convertData(adir, charSet, false);
   }
   if (data != null) {
    QueryHotLink(command, indexLabel, data, cleanQueryFlag, format, fmtclass, next, bad, context, otherAnchorInfo, anchorTarget, escapeMarkup(Diacritic.doHtmlDiacritics(data)), separator);
   }
  }
  if (terminator != null && o.length() > startLen) {
   for (offset = o.length() - 5; offset > 0 && !(o.charAt(offset) == '&' && o.charAt(offset + 1) == 'n' && o.charAt(offset + 2) == 'b' && o.charAt(offset + 3) == 's' && o.charAt(offset + 4) == 'p' && o.charAt(offset + 5) == ';'); offset--);
   if (separator != null) {
    o.setLength(offset - 1);
   } else {
    o.setLength(offset);
   }
   o.append(terminator);
   o.append("&nbsp;");
  }
 }

 public static final String MakeQueryHotLink(String command, String indexLabel, String term, boolean cleanQueryFlag, String format, String fmtclass, String next, String bad, String context, String otherAnchorInfo, String anchorTarget, String anchorData) {
  return MakeQueryHotLink(command, indexLabel, term, cleanQueryFlag, format, fmtclass, next, bad, context, otherAnchorInfo, anchorTarget, anchorData, null);
 }

 public static final String MakeQueryHotLink(String command, String indexLabel, String term, boolean cleanQueryFlag, String format, String fmtclass, String next, String bad, String context, String otherAnchorInfo, String anchorTarget, String anchorData, String trailer) {
  StringBuffer str = new StringBuffer();
  str.append("<a href=\"");
  str.append(MakeQueryURL(command, indexLabel, term, cleanQueryFlag, format, fmtclass, next, bad, context, otherAnchorInfo));
  str.append("\" ");
  if (anchorTarget != null && anchorTarget.length() > 0) {
   str.append(anchorTarget);
  }
  str.append(">");
  str.append(anchorData);
  str.append("</a>");
  if (trailer != null) {
   str.append(trailer);
  }
  str.append("&nbsp;");
  return str.toString();
 }

 public static final String MakeQueryURL(String command, String indexLabel, String term, boolean cleanQueryFlag, String format, String fmtclass, String next, String bad, String context, String otherURLInfo) {
  StringBuffer str = new StringBuffer();
  str.append(command);
  str.append("?");
  str.append(context);
  str.append("&termsrch");
  if (indexLabel != null && indexLabel.length() > 0) {
   str.append("-");
   str.append(URLEncoder.encode(indexLabel));
  }
  str.append("=");
  if (cleanQueryFlag) {
   str.append(URLEncoder.encode(cleanForQuery(term)));
  } else {
   str.append(URLEncoder.encode(term));
  }
  if (format != null && format.length() > 0) {
   str.append("&format=");
   if (format.startsWith("&") && format.endsWith(";")) {
    str.append(format);
   } else {
    str.append(URLEncoder.encode(format));
   }
  }
  if (fmtclass != null && fmtclass.length() > 0) {
   str.append("&fmtclass=");
   str.append(fmtclass);
  }
  if (next != null && next.length() > 0) {
   str.append("&next=");
   str.append(next);
  }
  if (bad != null && bad.length() > 0) {
   str.append("&bad=");
   str.append(bad);
  }
  if (otherURLInfo != null && otherURLInfo.length() > 0) {
   str.append("&");
   str.append(otherURLInfo);
  }
  return str.toString();
 }

// The following set of methods return formatted fields to the
// calling method rather than adding them to the buffer.

/**
 Returns binary data from all fields contained withing <var>dir</var> ordered according to <var>fieldList</var>.
 Uses a space as the separator.
 The data is returned in format order; only fields of form 0 are included, as integers.
@param dir The data directory contaiing the data.
@param fieldList The fields to append.
*/
  public final String getFormattedBinaryFields(DataDir dir, String fieldList) {
  return getFormattedBinaryFields(SPACE, dir, fieldList, FORMATORDERED);
 }

/**
 Returns binary data from all fields contained withing <var>dir</var> ordered according to <var>fieldList</var>.
 Uses a space as the separator.
@param dir The data directory contaiing the data.
@param fieldList The fields to append.
@param dataOrdered  If FormatBerUtil.FORMATORDERED, the fields are appended in format order;
                    if FormatBerUtil.DATAORDERED, the fields are appended in data order.
*/
  public final String getFormattedBinaryFields(DataDir dir, String fieldList, boolean dataOrdered) {
  return getFormattedBinaryFields(SPACE, dir, fieldList, dataOrdered);
 }

/**
 Returns binary data from all fields contained withing <var>dir</var> ordered according to <var>fieldList</var>
 interspersing the fields with <var>separator</var>.
@param separator The string to place between each field.
@param dir The data directory containing the data.
@param fieldList The fields to append.
@param dataOrdered  If FormatBerUtil.FORMATORDERED, the fields are appended in format order;
                    if FormatBerUtil.DATAORDERED, the fields are appended in data order.
*/
  public final String getFormattedBinaryFields(String separator, DataDir dir, String fieldList, boolean dataOrdered) {
  workBuffer.setLength(0);
  getData(workBuffer, fieldVector(dir, fieldList, dataOrdered), separator, false, false);
  return workBuffer.toString();
 }

/**
 Returns binary subfield data from all fields contained withing <var>dir</var> ordered according to <var>fieldList</var>
 Uses spaces as separators.
@param dir The data directory contaiing the data.
@param fieldList The fields to append.
@param subFieldList The subfields to append.
*/
 public final String getFormattedBinarySubfieldsFromFields(DataDir dir, String fieldList, String subFieldList){
  return getFormattedBinarySubfieldsFromFields(SPACE, dir, fieldList, subFieldList, FORMATORDERED, FORMATORDERED);
}
/**
 Returns binary subfield data from all fields contained withing <var>dir</var> ordered according to <var>fieldList</var>
 Uses spaces as separators.
@param dir The data directory contaiing the data.
@param fieldList The fields to append.
@param subFieldList The subfields to append.
@param fieldsDataOrdered  If FormatBerUtil.FORMATORDERED, the fields are appended in format order;
                    if FormatBerUtil.DATAORDERED, the fields are appended in data order.
@param subfieldsDataOrdered  If FormatBerUtil.FORMATORDERED, the subfields are appended in format order;
                       if FormatBerUtil.DATAORDERED, the subfields are appended in data order.
*/
 public final String getFormattedBinarySubfieldsFromFields(DataDir dir, String fieldList, String subFieldList, boolean fieldsDataOrdered, boolean subfieldsDataOrdered){
  return getFormattedBinarySubfieldsFromFields(SPACE, dir, fieldList, subFieldList, fieldsDataOrdered, subfieldsDataOrdered);
}

/**
 Returns binary subfield data from all fields contained withing <var>dir</var> ordered according to <var>fieldList</var>
@param separator The string to place between each field and each subfield.
@param dir The data directory contaiing the data.
@param fieldList The fields to append.
@param subFieldList The subfields to append.
@param fieldsDataOrdered  If FormatBerUtil.FORMATORDERED, the fields are appended in format order;
                    if FormatBerUtil.DATAORDERED, the fields are appended in data order.
@param subfieldsDataOrdered  If FormatBerUtil.FORMATORDERED, the subfields are appended in format order;
                       if FormatBerUtil.DATAORDERED, the subfields are appended in data order.
*/
 public final String getFormattedBinarySubfieldsFromFields(String separator, DataDir dir, String fieldList, String subFieldList, boolean fieldsDataOrdered, boolean subfieldsDataOrdered){
  workBuffer.setLength(0);
  Vector fields = fieldVector(dir, fieldList, fieldsDataOrdered);
  int numFields = fields.size();
  for (int i = 0; i < numFields; i++) {
   DataDir adir = (DataDir) fields.elementAt(i);
   if (workBuffer.length() > 0) {
    workBuffer.append(separator);
   }
   getData(workBuffer, fieldVector(adir.subElement(), subFieldList, subfieldsDataOrdered), separator, false, false);
  }
  return workBuffer.toString();
 }

/**
Returns a formatted String of the data from the fields in the directory <var>dir</var> specified by <var>fieldList</var>.
Fields will be formatted according to format order (a fieldList of "*" or any other directive does not cause the field data order to be reordered according to the directory order).
@param dir The directory object to retrieve fields from.
@param fieldList The fields to retrieve. If <var>fieldList</var> is "*", all fields are added according to format order.
*/
 public final String getFormattedFields(DataDir dir, String fieldList) {
  return getFormattedFields(SPACE, dir, fieldList, doHtmlDiacritics, FORMATORDERED);
 }

/**
Returns a formatted String of the data from the fields in the directory <var>dir</var> specified by <var>fieldList</var>.
@param dir The directory object to retrieve fields from.
@param fieldList The fields to retrieve. If <var>fieldList</var> is "*", all fields are added.
@param doDiacritics If true, convert diacritics to their HTML form.
@param dataOrdered  If FormatBerUtil.FORMATORDERED, the fields are formatted in format order;
                    if FormatBerUtil.DATAORDERED, the fields are formatted in data order.
*/
 public final String getFormattedFields(DataDir dir, String fieldList, boolean doDiacritics, boolean dataOrdered) {
  return getFormattedFields(SPACE, dir, fieldList, doDiacritics, dataOrdered);
 }

/**
Returns a formatted String of the data from the fields in the directory <var>dir</var> specified by <var>fieldList</var>.
Fields will be separated by <var>separator</var>. Fields will be formatted according to format order
(a fieldList of "*" or any other directive does not cause the field data order to be reordered according to the directory order).
@param separator The string used to separate the fields in the output string.
@param dir The directory object to retrieve fields from.
@param fieldList The fields to retrieve. If <var>fieldList</var> is "*", all fields are added according to format order.
*/
 public final String getFormattedFields(String separator, DataDir dir, String fieldList) {
  return getFormattedFields(separator, dir, fieldList, doHtmlDiacritics, FORMATORDERED);
 }

/**
Returns a formatted String of the data from the fields in the directory <var>dir</var> specified by <var>fieldList</var>.
Fields will be separated by <var>separator</var>. Fields will be formatted according to format order
(a fieldList of "*" or any other directive does not cause the field data order to be reordered according to the directory order).
@param separator The string used to separate the fields in the output string.
@param dir The directory object to retrieve fields from.
@param fieldList The fields to retrieve. If <var>fieldList</var> is "*", all fields are added according to format order.
@param doDiacritics If true, convert diacritics to their HTML form.
*/
 public final String getFormattedFields(String separator, DataDir dir, String fieldList, boolean doDiacritics) {
  return getFormattedFields(separator, dir, fieldList, doDiacritics, FORMATORDERED);
 }

/**
Returns a formatted String of the data from the fields in the directory <var>dir</var> specified by <var>fieldList</var>.
Fields will be separated by <var>separator</var>.
@param separator The string used to separate the fields in the output string.
@param dir The directory object to retrieve fields from.
@param fieldList The fields to retrieve. If <var>fieldList</var> is "*", all fields are added.
@param doDiacritics If true, convert diacritics to their HTML form.
@param fieldsDataOrdered  If FormatBerUtil.FORMATORDERED, the fields are formatted in format order;
                    if FormatBerUtil.DATAORDERED, the fields are formatted in data order.
*/
 public final String getFormattedFields(String separator, DataDir dir, String fieldList, boolean doDiacritics, boolean fieldsDataOrdered) {
  workBuffer.setLength(0);
  getData(workBuffer, fieldVector(dir, fieldList, fieldsDataOrdered), separator, true, doDiacritics);
  return workBuffer.toString();
 }

 public final String getFormattedSubfieldsFromFields(DataDir dir, String fieldList, String subFieldList) {
  return getFormattedSubfieldsFromFields(SPACE, dir, fieldList, subFieldList, doHtmlDiacritics, FORMATORDERED, FORMATORDERED);
 }

 public final String getFormattedSubfieldsFromFields(DataDir dir, String fieldList, String subFieldList, boolean fieldsDataOrdered, boolean subfieldsDataOrdered) {
  return getFormattedSubfieldsFromFields(SPACE, dir, fieldList, subFieldList, doHtmlDiacritics, fieldsDataOrdered, subfieldsDataOrdered);
 }

 public final String getFormattedSubfieldsFromFields(DataDir dir, String fieldList, String subFieldList, boolean doDiacritics) {
  return getFormattedSubfieldsFromFields(SPACE, dir, fieldList, subFieldList, doDiacritics, FORMATORDERED, FORMATORDERED);
 }

 public final String getFormattedSubfieldsFromFields(String separator, DataDir dir, String fieldList, String subFieldList) {
  return getFormattedSubfieldsFromFields(separator, dir, fieldList, subFieldList, doHtmlDiacritics, FORMATORDERED, FORMATORDERED);
 }

 public final String getFormattedSubfieldsFromFields(String separator, DataDir dir, String fieldList, String subFieldList, boolean doDiacritics) {
  return getFormattedSubfieldsFromFields(separator, dir, fieldList, subFieldList, doDiacritics, FORMATORDERED, FORMATORDERED);
 }

 public final String getFormattedSubfieldsFromFields(String separator, DataDir dir, String fieldList, String subFieldList, boolean doDiacritics, boolean fieldsDataOrdered, boolean subfieldsDataOrdered) {
  workBuffer.setLength(0);
  Vector fields = fieldVector(dir, fieldList, fieldsDataOrdered);
  int numFields = fields.size();
  for (int i = 0; i < numFields; i++) {
   DataDir adir = (DataDir) fields.elementAt(i);
   if (workBuffer.length() > 0) {
    workBuffer.append(separator);
   }
   getData(workBuffer, fieldVector(adir.subElement(), subFieldList, subfieldsDataOrdered), separator, true, doDiacritics);
  }
  return workBuffer.toString();
 }

 public final String getFormattedSubfieldsFromFields(DataDir dir, String fieldList, String[] subFieldList, String fldSeparator, String[] sfldSeparator, boolean fieldsDataOrdered, boolean[] subfieldsDataOrdered, boolean doDiacritics) {
  return getFormattedSubfieldsFromFieldsWithValidIndicators(dir, "*", "*", fieldList, subFieldList, fldSeparator, sfldSeparator, fieldsDataOrdered, subfieldsDataOrdered, doDiacritics, -999);
 }

/**
Returns a formatted String of the data from the fields of the directory <var>dir</var> specified by <var>fieldList</var>
containing subfields specified by <var>subFieldList</var> and a valid set of indicators.
Each set of subfields is separated by its entry in <var>sfldSeparator</var> and fields are separated by <var>fldSeparator</var>.
Returns null if <var>dir</var>, <var>fieldList</var> or <var>subFieldList</var> is null.
@param dir The directory object to retrieve fields from.
@param indicator1 Comma-separated accepted values of the first indicator; "*", empty or null accepts any.
@param indicator2 Comma-separated accepted values of the second indicator; "*", empty or null accepts any.
@param fieldList The fields to retrieve.
@param subFieldList The sets of subfields to retrieve.
@param fldSeparator The string used to separate the fields in the output string.
@param sfldSeparator The strings used to separate the subfields of each set in the output string.
@param fieldsDataOrdered  If FormatBerUtil.FORMATORDERED, the fields are formatted in format order;
                    if FormatBerUtil.DATAORDERED, the fields are formatted in data order.
@param subfieldsDataOrdered  If FormatBerUtil.FORMATORDERED, the subfields are formatted in format order;
                    if FormatBerUtil.DATAORDERED, the subfields are formatted in data order.
@param doDiacritics If true, convert diacritics to their HTML form.
@param breakOnRepeatingSfld When this subfield id is seen a second time within a field, the subfields
collected so far are output as one group and a new group is started. -999 means no break.
*/
 public final String getFormattedSubfieldsFromFieldsWithValidIndicators(DataDir dir, String indicator1, String indicator2, String fieldList, String[] subFieldList, String fldSeparator, String[] sfldSeparator, boolean fieldsDataOrdered, boolean[] subfieldsDataOrdered, boolean doDiacritics, int breakOnRepeatingSfld) {
  if (dir == null || fieldList == null || subFieldList == null) {
   return null;
  }
  workBuffer.setLength(0);
  int startPos = 0;
  int startData = 0;
  Vector sfldList = null;
  Vector list = null;
  sfldDirs.removeAllElements();
  if (subFieldList != null && subFieldList.length > 0) {
   sfldList = new Vector();
   for (int j = 0; j < subFieldList.length; j++) {
    sfldList.addElement(breakDown(subFieldList[j]));
    sfldDirs.addElement(new Vector());
   }
 }
 Enumeration aa = fieldVector(dir, fieldList, fieldsDataOrdered).elements();
 while (aa.hasMoreElements()) {
  DataDir adir = (DataDir) aa.nextElement();
  if (indicatorsExist(adir, indicator1, indicator2)){
    DataDir subdir = adir.subElement();
    boolean foundBreak, hasData;
    while (subdir != null) {
     foundBreak = false;
     hasData = false;
     for (; subdir != null; subdir = subdir.nextElement()) {
      if (subdir.fldid() == breakOnRepeatingSfld) {
       if (foundBreak) {
        break;
       }
       foundBreak = true;
      }
      if (sfldList != null) {
       for (int j = 0; j < sfldList.size(); j++) {
        if (sfldList.elementAt(j) != null) {
         list = (Vector) sfldDirs.elementAt(j);
         if (fieldInList((Vector) sfldList.elementAt(j), subdir.fldid())) {
          hasData = true;
          list.addElement(subdir);
         }
        }
       }
      }
     }
     for (int j = 0; j < sfldDirs.size(); j++) {
      list = (Vector) sfldDirs.elementAt(j);
      if (list.size() > 0 && workBuffer.length() > startData && sfldSeparator[j] != null) {
       workBuffer.append(sfldSeparator[j]);
      }
      if (!subfieldsDataOrdered[j]) {
       getData(workBuffer, sortVector(list, (Vector) sfldList.elementAt(j)), sfldSeparator[j], true, doDiacritics);
      } else {
       getData(workBuffer, list, sfldSeparator[j], true, doDiacritics);
      }
     }
      if (startData != startPos && workBuffer.length() > startData) {
       workBuffer.insert(startData, fldSeparator);
      }
      startData = workBuffer.length();
      for (int j = 0; j < sfldDirs.size(); j++) {
       list = (Vector) sfldDirs.elementAt(j);
       list.removeAllElements();
      }
     }
    }
  }
  return workBuffer.toString();
 }

// These methods add an HTML anchor for each matching field or
// subfield in the passed data directory to the current buffer.
 public final void addAnchorEachField(DataDir dir, String fieldList){
  addAnchorEachField(dir, fieldList, null);
 }

 public final void addAnchorEachField(DataDir dir, String fieldList, String httpTarget) {
  Vector fields = fieldVector(dir, fieldList);
  int numFields = fields.size();
  int numSubfields = 0;
  for (int i = 0; i < numFields; i++) {
   DataDir adir = (DataDir) fields.elementAt(i);
   String data = convertData(adir, charSet);
   if (data != null && !(data.equalsIgnoreCase("http:") && data.length() == 5)) {
    String url = convertData(adir, charSet, false);
    if (isScriptUrl(url)) {
     o.append(escapeMarkup(data));
     o.append(" ");
     continue;
    }
    o.append("<A href=\"");
    o.append(escapeAttribute(url));
    o.append("\" ");
    if (httpTarget != null && httpTarget.length() > 0) {
     o.append("target=\"");
     o.append(httpTarget);
     o.append("\"");
    }
    o.append(">");
    o.append(escapeMarkup(data));
    o.append("</a> ");
   }
  }
 }

 public final void addAnchorEachSubfield(DataDir dir, String fieldList, String subFieldList) {
  addAnchorEachSubfield(dir, fieldList, subFieldList, null);
 }

 public final void addAnchorEachSubfield(DataDir dir, String fieldList, String subFieldList, String httpTarget) {
  Vector fields = fieldVector(dir, fieldList);
  int numFields = fields.size();
  int numSubfields = 0;
  for (int i = 0; i < numFields; i++) {
   DataDir adir = (DataDir) fields.elementAt(i);
   if (adir != null && adir.count() > 0) {
    Vector subfields = fieldVector(adir.subElement(), subFieldList);
    numSubfields = subfields.size();
    for (int j = 0; j < numSubfields; j++) {
     DataDir abdir = (DataDir) subfields.elementAt(j);
     String data = convertData(abdir, charSet);
     if (data != null && !(data.equalsIgnoreCase("http:") && data.length() == 5)) {
      String url = convertData(abdir, charSet, false);
      if (isScriptUrl(url)) {
       o.append(escapeMarkup(data));
       o.append(" ");
       continue;
      }
      o.append("<A href=\"");
      o.append(escapeAttribute(url));
      o.append("\" ");
      if (httpTarget != null && httpTarget.length() > 0) {
       o.append("target=\"");
       o.append(httpTarget);
       o.append("\"");
      }
      o.append(">");
      o.append(escapeMarkup(data));
      o.append("</a> ");
     }
    }
   }
  }
 }

// Static utility methods

 public static final String cleanForQuery(String s) {
  StringBuffer sbuf = new StringBuffer();
  int i, l = s.length(), ch = -1;
/*
 Punctuation standing alone (a space on both sides, or at either end next to a space)
 is dropped together with the following space. Otherwise most punctuation is kept,
 query operators are escaped with a backslash, and ( ) + are removed.
 */

 for (i = 0; i < l; i++) {
   ch = s.charAt(i);
   switch (ch) {
    case '!':
    case '$':
    case '%':
    case '\'':
    case '-':
    case '.':
    case '/':
    case ';':
    case '<':
    case '>':
    case '@':
    case '[':
    case '\\':
    case ']':
    case '^':
    case '_':
    case '`':
    case '|':
    case '~':
                {
                        boolean keepit = true;
                        switch (i) {
                                case 0: if (l > 1 && s.charAt(i + 1) == ' ') {
                                                keepit = false;
                                                i++;
                                        }
                                        break;
                                default: if ((i + 1) < l) {
                                                if ((s.charAt(i - 1) == ' ') && (s.charAt(i + 1) == ' ')){
                                                        keepit = false;
                                                        i ++;
                                                }
                                                break;
                                        }
                                        if (s.charAt(i - 1) == ' ') {
                                                keepit = false;
                                        }
                                        break;
                        }
                        if (keepit) sbuf.append((char) ch);
                        break;
                }
     case '#':
     case '*':
     case ',':
     case ':':
     case '=':
     case '?':
     case '{':
     case '}':
                {
                        boolean keepit = true;
                        switch (i) {
                                case 0: if (l > 1 && s.charAt(i + 1) == ' ') {
                                                keepit = false;
                                                i++;
                                        }
                                        break;
                                default: if ((i + 1) < l) {
                                                if ((s.charAt(i - 1) == ' ') && (s.charAt(i + 1) == ' ')) {
                                                        keepit = false;
                                                        i ++;
                                                }
                                                break;
                                        }
                                        if (s.charAt(i - 1) == ' ') {
                                                keepit = false;
                                        }
                                        break;
                        }
                        if (keepit) {
                                sbuf.append("\\");
                                sbuf.append((char) ch);
                        }
                        break;
                }
     case '(':
     case ')':
     case '+':
      break;
     default:
      sbuf.append((char) ch);
      break;
    }
   }
  return sbuf.toString();
 }

 public static final String deweyClean(String s) {
  StringBuffer sbuf = new StringBuffer();
  int i, l = s.length(), ch = -1;
/*
Keep only the digits, inserting "%23" before the fourth input character.
 */

  for (i = 0; i < l; i++) {
    if (i == 3) {
     sbuf.append("%23");
    }
    ch = s.charAt(i);
    switch (ch) {
     case '0':
     case '1':
     case '2':
     case '3':
     case '4':
     case '5':
     case '6':
     case '7':
     case '8':
     case '9': {sbuf.append((char) ch);}
      break;
     default: // anything else is not returned
    }
  }
  return sbuf.toString();
 }

 /**
This method wraps a string at <var>lineLength</var>, breaking at the last space where possible,
and starts each continuation line with <var>indent</var>. Existing line breaks are kept.
@param s The string to wrap.
@param lineLength The length of each line.
@param indent The string to add at the beginning of each continuation line.
@return The wrapped string.
*/
 public static final String splitLine(String s, int lineLength, String indent) {
   if (JaSSI.UTF8EncodeInput()){  // decode the UTF-8 bytes before measuring lines
     int numChars = 0;
     byte utf8Bytes[] = s.getBytes();
     char unicodeChars[] = new char[utf8Bytes.length * 2];
     ByteToCharConverter UTFToChar = Util.getUTF8ByteToCharConverter();
       try {
        numChars = UTFToChar.convert(utf8Bytes, 0, utf8Bytes.length,
                                  unicodeChars, 0, utf8Bytes.length * 2);
    } catch ( CharConversionException e ) {
        numChars = UTFToChar.nextCharIndex();
    }
    s = new String( unicodeChars, 0, numChars );
     Util.freeUTF8ByteToCharConverter(UTFToChar);
  }
  StringBuffer sb = new StringBuffer(s.length() + 10);
  for (StringTokenizer st = new StringTokenizer(s, "\n", true); st.hasMoreTokens();) {
   String line = st.nextToken();
   int l, lastSpace;
   while ((l = line.length()) > 0) {
    if (l <= lineLength) {
     sb.append(line);
     line = "";
     continue;
    }
    lastSpace = line.lastIndexOf(' ', lineLength);
    if (lastSpace < indent.length()) {
     lastSpace = lineLength;
    }
    sb.append(new StringBuilder(String.valueOf(line.substring(0, lastSpace + 1))).append("\n").toString());
    line =new StringBuilder(String.valueOf(indent)).append(line.substring(lastSpace + 1)).toString();
   }
  }
  s = sb.toString();
  if (JaSSI.UTF8EncodeInput()) {
   byte[] utfBytes = Util.getUTF8Bytes(s);
   s = new String(utfBytes);
  }
  return s;
 }

 public static Vector fieldVector(DataDir dir, String fieldList) {
 return fieldVector(dir, fieldList, FORMATORDERED, -999);
 }

 public static Vector fieldVector(DataDir dir, String fieldList, boolean dataOrdered) {
 return fieldVector(dir, fieldList, dataOrdered, -999);
 }

 /**
  * @param dir the data directory to be searched
  * @param fieldList a comma delimited list of field numbers. A field number can be a range
  * x-y, "*" matches any field, and "/" introduces a path to deeper fields.
  * @param dataOrdered  If FormatBerUtil.FORMATORDERED, the fields are retrieved in format order;
                    if FormatBerUtil.DATAORDERED, the fields are retrieved in data order.
  * @param breakOnRepeatingField collection stops when this field id is met after a field
  * has been collected; -999 means no break.
  *
  * @return a Vector containing the matching fields.
  */

 public static Vector fieldVector(DataDir dir, String fieldList, boolean dataOrdered, int breakOnRepeatingField) {
  if (dir == null) {
   return new Vector();
  }
  Vector fieldVec = new Vector(5);
  DataDir root; 
  if (dir.parent() == null) {
    root = dir.subElement();
  } else {
   root = dir;
  }
  if (debug) {
   System.out.println(new StringBuilder("Calling getFields with: \n").append(root).toString());
   System.out.println(new StringBuilder("FieldList to retrieve: ").append(fieldList).toString());
  }
  if (dataOrdered) {
   getFieldsInDataOrder(fieldVec, root, fieldList, breakOnRepeatingField);
  } else {
   getFieldsInFormatOrder(fieldVec, root, fieldList, breakOnRepeatingField);
  }
  if (debug) {
   System.out.println(new StringBuilder("Data ORder flag = ").append(dataOrdered).toString());
   for (int i = 0; i < fieldVec.size(); i++) {
    DataDir d = (DataDir) fieldVec.elementAt(i);
    System.out.println(new StringBuilder("FieldVec[").append(i).append("] is: \n").append(d).toString());
   }
   return fieldVec;
  }
  return fieldVec;
 }

 private static final boolean getFieldsInDataOrder(Vector fieldVec, DataDir dir, String fieldList,  int breakOnRepeatingField) {
  boolean done = false;
  if (dir == null) {
   return false;
  }
  Vector fields = breakDown(fieldList);
  if (fields == null) {
   return true;
  }
  for (DataDir subdir = dir; subdir != null; subdir = subdir.nextElement()) {
   for (int k = 0; k < fields.size(); k++) {
    FLDLST f = (FLDLST) fields.elementAt(k);
    if (f.currentFld == -1 || f.currentFld == subdir.fldid()) {
     if (f.moreData == null) {
      if (subdir.fldid() == breakOnRepeatingField && fieldVec.size() > 0) { return true; }
      if (!fieldVec.contains(subdir)) {
       fieldVec.addElement(subdir);
      }
     } else {
      done = getFieldsInDataOrder(fieldVec, subdir.subElement(), f.moreData, breakOnRepeatingField);
      if (done) {
       return done;
      }
     }
    }
   }
  }
  return done;
 }

 private static final boolean getFieldsInFormatOrder(Vector fieldVec, DataDir dir,  String fieldList, int breakOnRepeatingField) {
  boolean done = false;
  if (dir == null) {
   return false;
  }
  Vector fields = breakDown(fieldList);
  if (fields == null) {
   return true;
  }
  for (int i = 0; i < fields.size(); i++) { //this value might be wildcard
   for (DataDir subdir = dir; subdir != null; subdir = subdir.nextElement()) { 
    FLDLST f = (FLDLST) fields.elementAt(i);
    if (f.currentFld == -1 || f.currentFld == subdir.fldid()) {
     if (f.moreData == null) {
      if (subdir.fldid() == breakOnRepeatingField && fieldVec.size() > 0) { return true; }
      if (!fieldVec.contains(subdir)) {
       fieldVec.addElement(subdir);
      }
     } else {
      done = getFieldsInFormatOrder(fieldVec, subdir.subElement(), f.moreData, breakOnRepeatingField);
      if (done) {
       return done;
      }
     }
    }
   }
  }
  return done;
 }


 public final boolean indicatorsExist(DataDir dir, String indicator1, String indicator2) {
  boolean exist = false;
  exist = indicator1Exist(dir, indicator1);
  if (!exist) {
   return exist;
  }
  return indicator2Exist(dir, indicator2);
 }


 public final boolean indicator2Exist(DataDir dir, String indicator2) {
  if (dir == null || dir.child() == null) {
   return false;
  }
  if (indicator2 == null
      || indicator2.length() == 0
      || indicator2.equals("*") ) {
   return true;
  }
  boolean current = saveMarcIndicators;
  saveMarcIndicators = true;
  StringBuffer indicatorBuf = new StringBuffer();
  getData(indicatorBuf, fieldVector(dir.child(), "0"), SPACE, true, doHtmlDiacritics);
  String indicators = indicatorBuf.toString();
  saveMarcIndicators = current;
  if (indicators == null || indicators.length() == 0) {
   return false;
  }
  StringTokenizer tokens = new StringTokenizer(indicator2, COMMA);
  String ind2 = indicators.substring(1);
  String accepted;
  do {
   if (!tokens.hasMoreTokens()) {
    return false;
   }
   accepted = tokens.nextToken();
   if (accepted.equals(ind2)) {
    return true;
   }
  } while (true);
 }


 public final boolean indicator1Exist(DataDir dir, String indicator1) {
  if (dir == null || dir.child() == null) {
   return false;
  }
  if (indicator1 == null
      || indicator1.length() == 0
      || indicator1.equals("*") ) {
   return true;
  }
  boolean current = saveMarcIndicators;
  saveMarcIndicators = true;
  StringBuffer indicatorBuf = new StringBuffer();
  getData(indicatorBuf, fieldVector(dir.child(), "0"), SPACE, true, doHtmlDiacritics);
  String indicators = indicatorBuf.toString();
  saveMarcIndicators = current;
  if (indicators == null || indicators.length() == 0) {
   return false;
  }
  StringTokenizer tokens = new StringTokenizer(indicator1, COMMA);
  String ind1 = indicators.substring(0, 1);
  String accepted;
  do {
   if (!tokens.hasMoreTokens()) {
    return false;
   }
   accepted = tokens.nextToken();
   if (accepted.equals(ind1)) {
    return true;
   }
  } while (true);
 }


 public final boolean fieldsExist(DataDir dir, String fieldList) {
  boolean found = false;
  if (dir == null) {
   return false;
  }
  Vector fields = breakDown(fieldList);
  if (fields == null) {
   return false;
  }
  DataDir savedir;
  if (dir.parent() == null) {
    savedir = dir.subElement();
  } else {
    savedir = dir;
  }
  for (int i=0; i<fields.size(); i++){
    for (DataDir subdir = savedir; subdir != null; subdir = subdir.nextElement()) {
     FLDLST f = (FLDLST) fields.elementAt(i);
     if (f.currentFld == -1 || f.currentFld == subdir.fldid()) {
      if (f.moreData == null) {
       return true;
      } else {
       found = fieldsExist(subdir.subElement(), f.moreData);
       if (found) {
        return found;
       }
      }
     }
    }
   }
   return found;
 }


/**
  Returns whether <var>fieldId</var> is contained within <var>fieldList</var>.
  Each field is either explicitly defined in <var>fieldList</var> by fieldId or is defined by a range.
  @param fieldList A comma-separated list of field numbers.
  @param fieldId the field number to test for existence within <var>fieldList</var>.
  @see FormatBerUtil#fieldInList(Vector, int)
 */
 public static final boolean fieldInList(String fieldList, int fieldId) {
  return fieldInList(breakDown(fieldList), fieldId);
 }

 private static final boolean fieldInList(Vector fields, int fieldId) {
  if (fields == null) {
   return false;
  }
  for (int i=0; i<fields.size(); i++){
   if ((((FLDLST) fields.elementAt(i)).currentFld == -1)
       || (((FLDLST) fields.elementAt(i)).currentFld == fieldId)) {
    return true;
   }
  }
  return false;
 }

 // parsed field lists, keyed by the collapsed list text
 private static Hashtable savedBreakDowns = new Hashtable(200);

 private static final Vector breakDown(String fieldList) {
  if (fieldList == null || fieldList.length() == 0) {
   return null;
  }
  fieldList = Util.collapseString(fieldList, " ");
  if (savedBreakDowns.containsKey(fieldList)) {
   return (Vector) savedBreakDowns.get(fieldList);
  }
  String num, moreTags;
  Vector v = split(',', fieldList);
  Enumeration e = v.elements();
  int fieldId, i = 0;
  Vector n = new Vector(v.size());
  while (e.hasMoreElements()) {
   String s = (String) e.nextElement();
   int j, slash;
   if (debug) {
 System.out.println(new StringBuilder("getFields looking for: ").append(s).toString());
   }
   moreTags = num = null;
   if ((slash = s.indexOf('/')) != -1) {
    num = s.substring(0, slash);
    if (slash < s.length()) {
     moreTags = s.substring(slash + 1);
    }
   }
   if (s.charAt(0) == '*') {
    fieldId = -1;
   } else {
    if (num != null) {
     s = num;
    }
    try {
     fieldId = Integer.parseInt(s);
    } catch (Exception ee) {fieldId = -2;}
    if (debug) {
     System.out.println(new StringBuilder("fieldsid to look for: ").append(fieldId).toString());
    }
   }
   for (j = 0; j < n.size(); j++) {
    FLDLST f = (FLDLST) n.elementAt(j);
    if (f.currentFld == fieldId && f.moreData != null && moreTags != null) {
     String moreData = f.moreData;
     f.moreData = new StringBuilder(String.valueOf(moreData)).append(",").append(moreTags).toString();
     break;
    }
   }
   if (j == n.size()) {
    n.addElement(new FLDLST(fieldId, moreTags));
   }
  }
  if (debug) {
   for (i = 0; i < n.size(); i++) {
    System.out.println(new StringBuilder("BreakDownFields[").append(i).append("]: ").append(n.elementAt(i)).toString());
   }
  }
  savedBreakDowns.put(fieldList, n);
  return n;
 }

 public final boolean fieldsExist1(DataDir dir, String fieldList) {
  boolean foundIt = false;
  String num, s;
  String moreTags = null;
  Enumeration e = split(',', fieldList).elements();
  while (e.hasMoreElements() && !foundIt) {
   s = (String) e.nextElement();
   moreTags = null;
   if (s.charAt(0) == '*') {
    foundIt = true;
    continue;
   }
   int fieldId, slash = s.indexOf('/');
   if (slash != -1) {
    num=s.substring(0, slash);
    if (slash < s.length()) {
     moreTags = s.substring(slash+1);
    }
    s=num;
   }
   fieldId = new Integer(s).intValue();
   DataDir subdir;
   for (subdir=dir.subElement(); subdir!=null && subdir.fldid()!=fieldId; subdir=subdir.nextElement());
   if (subdir!=null) {
    if (moreTags != null) {
     foundIt = fieldsExist1(subdir, moreTags);
    } else {
     foundIt = true;
    }
   }
  }
  return foundIt;
 }

 /**
 @return the contents of the output buffer
 */
 @Override
 public final String toString() {
  return o.toString();
 }

/**
 Returns the data of the subfields in <var>dirVector</var>, ordered by the subfield ids in <var>subfieldList</var>
 and interspersed with <var>separator</var>.
 @see FormatBerUtil#getFormattedSubfieldsInOrder(DataDir, String, String, boolean, boolean)
*/
 public final String getFormattedSubfieldsInOrder(Vector dirVector, String subfieldList, String separator, boolean stringData, boolean doDiacritics) {
  if (dirVector == null || dirVector.size() == 0) {
   return "";
  }
  workBuffer.setLength(0);
  if (separator == null) {
   separator = "";
  }
  Enumeration sf = split(',', subfieldList).elements();
  while (sf.hasMoreElements()) {
   String s = (String) sf.nextElement();
   int fieldId = new Integer(s).intValue();
   Enumeration sub = dirVector.elements();
   while (sub.hasMoreElements()) {
    String data = null;
    DataDir subdir = (DataDir) sub.nextElement();
    if (subdir.fldid() == fieldId) {
     if (stringData) {
      data = convertData(subdir, charSet, doDiacritics);
     } else if (subdir.form() == 0) {
      data = String.valueOf(subdir.getInt());
     }
     if (data != null) {
      if (workBuffer.length() > 0) {
       workBuffer.append(separator);
      }
      workBuffer.append(data);
     }
    }
   }
  }
  return workBuffer.toString();
 }

/**
 Returns the data of <var>dir</var> itself; <var>subfieldList</var> and <var>separator</var> are not used.
 @see FormatBerUtil#getFormattedSubfieldsInOrder(Vector, String, String, boolean, boolean)
*/
 public final String getFormattedSubfieldsInOrder(DataDir dir, String subfieldList, String separator, boolean stringData, boolean doDiacritics) {
  if (dir==null) {
   return "";
  }
  String data = "";
  if (stringData) {
   data = convertData(dir, charSet, doDiacritics);
  } else if (dir.form()==0) {
   data = String.valueOf(dir.getInt());
  }
  return data;
 }

/**
 Returns the data of the subfields in <var>dirVector</var> in the order they appear, interspersed with <var>separator</var>.
 @see FormatBerUtil#getFormattedSubfieldsInOrder(Vector, String, String, boolean, boolean)
 */
 public final String getFormattedSubfieldsInDataOrder(Vector dirVector, String separator, boolean stringData, boolean doDiacritics) {
  if (dirVector == null) {
   return "";
  }
  int dirCount = dirVector.size();
  if (dirCount == 0) {
   return "";
  }
  String data;
  if (dirCount == 1) {
   data = "";
   DataDir subdir = (DataDir) dirVector.elementAt(0);
   if (stringData) {
    data = convertData(subdir, charSet, doDiacritics);
   } else if (subdir.form() == 0) {
    data = String.valueOf(subdir.getInt());
   }
   return data;
  }
  if (separator == null) {
   separator = "";
  }
  workBuffer.setLength(0);
  int startLen = 0;
  Enumeration sub = dirVector.elements();
  while (sub.hasMoreElements()) {
   data = null;
   DataDir subdir = (DataDir) sub.nextElement();
   if (stringData) {
    data = convertData(subdir, charSet, doDiacritics);
   } else if (subdir.form() == 0) {
    data = String.valueOf(subdir.getInt());
   }
   if (data != null) {
    if (workBuffer.length() > startLen) {
     workBuffer.append(separator);
    }
    workBuffer.append(data);
   }
  }
  return workBuffer.toString();
 }

//---- Private utility methods

 /**
  @param c the delimiter
  @param s a list of field numbers/ranges separated by c
  @return a Vector of the trimmed elements, with ranges expanded to single numbers
 */
 private static final Vector split(char c, String s) {
   Vector v =new Vector(5);
  int pos = -1, end = -1;
  boolean done = false;
  while (!done) {
   String element;
   end = pos+1;
   pos = s.indexOf(c, end);
   if (pos == -1) {
    element = s.substring(end).trim(); // last element, remove blanks
    done = true;
   } else {
    element = s.substring(end, pos).trim(); // remove blanks
   }
   if (element.indexOf('-') != -1) {
    expandRanges(v, element);
   } else {
    v.addElement(element);
   }
  }
  if (debug) {
   System.out.println(new StringBuilder("new split vector: input: ").append(s).append(" output: ").toString());
   for (int i=0; i<v.size(); i++) {
    System.out.println(new StringBuilder("element: ").append((String) v.elementAt(i)).toString());
   }
   return v;
  }
  return v;
 }

 private static final void expandRanges(Vector v, String s) {
  int i, loc = -1, slash = -1;
  String otherPathInfo = null;
  String dataPart = null;
  if ((slash = s.indexOf('/')) != -1) {
   dataPart = s.substring(0, slash);
   otherPathInfo = s.substring(slash);
  } else {
   dataPart = s;
   otherPathInfo = "";
  }
  loc = dataPart.indexOf('-');
  if (loc > 0) {
   int first = new Integer(dataPart.substring(0, loc));
   int last;
   if (loc+1 < dataPart.length()) {
    last = new Integer(dataPart.substring(loc+1));
   } else {
    last = first;
   }
   for (i = first; i <= last; i++) {
    if (otherPathInfo != null) {
     v.addElement(new StringBuilder(String.valueOf(String.valueOf(i))).append(otherPathInfo).toString());
    } else {
     v.addElement(String.valueOf(i));
    }
   }
  } else {
   v.addElement(new StringBuilder(String.valueOf(dataPart)).append(otherPathInfo).toString());
  }
 }

 private final String convertData(DataDir dir, int charSet) {
  return convertData(dir, charSet, true);
 }

 public static String escapeAttribute(String s) {
  if (s == null) {
   return "";
  }
  StringBuffer sb = new StringBuffer(s.length() + 16);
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

 // leaves '&' as is so that diacritic entities still display
 private static String escapeMarkup(String s) {
  if (s == null) {
   return "";
  }
  StringBuffer sb = new StringBuffer(s.length() + 16);
  for (int i = 0; i < s.length(); i++) {
   char c = s.charAt(i);
   switch (c) {
    case '<': sb.append("&lt;"); break;
    case '>': sb.append("&gt;"); break;
    case '"': sb.append("&quot;"); break;
    case '\'': sb.append("&#39;"); break;
    default: sb.append(c);
   }
  }
  return sb.toString();
 }

 private static boolean isScriptUrl(String s) {
  if (s == null) {
   return false;
  }
  StringBuffer sb = new StringBuffer(s.length());
  for (int i = 0; i < s.length(); i++) {
   char c = s.charAt(i);
   if (c > ' ') {
    sb.append(Character.toLowerCase(c));
   }
  }
  return sb.toString().startsWith("javascript:");
 }

 private final String convertData(DataDir dir, int charSet, boolean doDiacritics) {
   if (dir == null || dir.count() == 0 || dir.form() != 0) {
    return null;
   }
   if (charSet == UTF8) {
     if (JaSSI.UTF8EncodeInput()) {
       return convertData(dir.getString(), charSet, doDiacritics);
     }
     else {
        return convertData(dir.getUTFString(), charSet, doDiacritics);
     }
   }
   if (charSet == EBCDIC) {
     if (doDiacritics) {
      return Diacritic.doHtmlDiacritics(ebcdicToLatin1(dir));
     }
     return ebcdicToLatin1(dir);
   }
   return convertData(dir.getString(), charSet, doDiacritics);
 }

 private final String convertData(String indata, int charSet, boolean doDiacritics) {
   String data = null;
   switch (charSet) {
    case EBCDIC:{
      if (doDiacritics) {
       data = Diacritic.doHtmlDiacritics(ebcdicToLatin1(indata));
      } else {
       data = ebcdicToLatin1(indata);
      }
      break;
    }
    case ASCII: {
     if (doDiacritics) {
      data = Diacritic.doHtmlDiacritics(asciiToLatin1(indata));
     } else {
      data = asciiToLatin1(indata);
     }
     break;
   }
   case UTF8: // UTF-8 data is returned unchanged
    data = indata;
    break;
   default: {
     if (doDiacritics) {
      data = Diacritic.doHtmlDiacritics(indata);
     } else {
      data = indata;
     }
   }
   }
   return data;
 }

 private final void getData(StringBuffer buf, Vector dirVector, String separator, boolean stringData, boolean doDiacritics) {
  if (dirVector == null) {
   return;
  }
  if (separator == null) {
   separator = "";
  }
  int startLen = buf.length(), numFields = dirVector.size();
  for (int i=0; i < numFields; i++) {
   String data = null;
   DataDir adir = (DataDir) dirVector.elementAt(i);
   if (adir.fldid() != 0 || adir.fldid() == 0 && saveMarcIndicators) {
    if (stringData) {
     data = convertData(adir, charSet, doDiacritics);
    } else if (adir.form() == 0) {
     data = String.valueOf(adir.getInt());
    }
   }
   if (data != null) {
    if (buf.length() > startLen) {
     buf.append(separator);
    }
    buf.append(data);
   }
  }
 }

 public final Vector sortFields(Vector dirVector, String fieldList) {
  return sortVector(dirVector, breakDown(fieldList));
 }

 private final Vector sortVector(Vector dirVector, Vector fieldOrder) {
  if (dirVector == null) {
   return null;
  }
  Vector newDir=new Vector(dirVector.size());
  for (int i=0; i<fieldOrder.size(); i++){
   FLDLST f = (FLDLST) fieldOrder.elementAt(i);
   for (int j=0; j<dirVector.size(); j++){
    DataDir adir = (DataDir) dirVector.elementAt(j);
    if (adir.fldid()==f.currentFld  && !newDir.contains(adir)) {
     newDir.addElement(adir);
    }
   }
  }
  return newDir;
 }
}
