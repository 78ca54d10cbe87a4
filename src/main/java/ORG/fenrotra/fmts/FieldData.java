/*
 * Parses one field's format specification into public settings that formatting code reads
 * directly. The settings cover the field's separator, label, trailer, indicators, anchor index and
 * ordering flag. After an optional '|', the rest of the string is split on '^' into subfield
 * entries. Each subfield's optional parenthesized settings go into parallel arrays indexed by
 * subfield position. Every value is read by getSetting as key='value'. When convertMarcTags is
 * set, letters in tags become digits through changeMarcTags. The lineBreak accessors return copies
 * with BREAK replaced, so the stored settings are never altered by them.
 */
package ORG.fenrotra.fmts;

import ORG.fenrotra.util.Util;

import java.util.StringTokenizer;

public class FieldData {
    public String fields;
    public String indicator1ForField = "*";
    public String indicator2ForField = "*";
    public String fieldSep = " ";
    public String fieldLabel = "";
    public String fieldTrailer = " ";
    public boolean fieldDataOrder;
    public String fieldAnchorIndex;
    
    public String[] subfields;
    
    public String[] sfSep;
    public String[] sfLabel;
    public String[] sfTrailer;              
    public String[] sfAnchorIndex;
    public boolean[] sfCombine;
    public boolean[] sfDataOrder;
    public String[] sfAnchorSep;
    public int sfRepeatFld = -999;
    public boolean sfldAnchorsDefined;
    public boolean fieldAnchorDefined;
    
    /**
     * Without '|', only field-level settings are read from the whole string: the subfield arrays
     * stay null, and idx= and repeatsfld= are not looked for. With '|', sep, lab, trl and
     * formatordered come only from the text before it, while ind1, ind2, idx and repeatsfld are
     * searched in the whole string. Any exception ends parsing silently and keeps whatever was set
     * so far; null data leaves every default in place.
     */
    FieldData(String data,boolean convertMarcTags) {
        try {
            // fields and subfields are separated by '|'
            int pos = data.indexOf("|");
    
            int acnt=0;
            int sfcnt = 0;
            int numSfld=0;
                
            if (pos == -1) {
                fieldSep = getSetting(data, "sep=", " ");  
                fieldLabel = getSetting(data, "lab=", "");               
                fieldTrailer = getSetting(data, "trl=", "");   
                indicator1ForField = getSetting(data, "ind1=", null);
                indicator2ForField = getSetting(data, "ind2=", null);
                fieldDataOrder = getDataOrdered(data);
                fields = getFields(data);
                if (convertMarcTags) {
                    fields = changeMarcTags(fields);
                }
                return;
            } else {
                String fieldpart = data.substring(0,pos);
                fieldSep = getSetting(fieldpart, "sep=", " ");  
                fieldLabel = getSetting(fieldpart, "lab=", "");               
                fieldTrailer = getSetting(fieldpart, "trl=", ""); 
                indicator1ForField = getSetting(data, "ind1=", null);
                indicator2ForField = getSetting(data, "ind2=", null);
                fieldAnchorIndex = getSetting(data, "idx=", null);
                // The value passes through tag conversion before parsing, so repeatsfld='b' with
                // conversion on becomes "2" and then 2; an unparsable value leaves sfRepeatFld at
                // -999.
                String cmdInfo = getSetting(data, "repeatsfld=", null);
                if (cmdInfo != null) {
                    try {
                        if (convertMarcTags) {
                            cmdInfo = changeMarcTags(cmdInfo);                            
                        }
                        sfRepeatFld = Integer.parseInt(cmdInfo);
                    } catch (Exception e) {}
                }            
                if (fieldAnchorIndex != null) {
                    fieldAnchorDefined = true;
                }
                fieldDataOrder = getDataOrdered(fieldpart);
                fields = getFields(fieldpart);
                if (convertMarcTags) {
                    fields = changeMarcTags(fields);                        
                }
    
                // StringTokenizer skips empty tokens, so "a^^b" yields two subfields; countTokens
                // sizes every parallel array before the loop, which keeps i within bounds.
                StringTokenizer sftokens = new  StringTokenizer(data.substring(pos+1)
                                         ,"^");
                int i=0;
                numSfld = sftokens.countTokens();
                subfields = new String[numSfld];
                sfSep = new String[numSfld];
                sfAnchorSep = new String[numSfld];
    
                sfDataOrder = new boolean[numSfld];
                sfCombine = new boolean[numSfld];
    
                sfLabel = new String[numSfld];
                sfTrailer = new String[numSfld];
                sfAnchorIndex = new String[numSfld];
    
                while (sftokens.hasMoreTokens()) {
                    String sfld = sftokens.nextToken();
                    // These defaults apply when a subfield has no parentheses; sfAnchorIndex[i]
                    // then stays null from array creation.
                    sfCombine[i] = false;
                    sfDataOrder[i] = true;
                    sfSep[i] = " ";                    
                    sfAnchorSep[i] = " ";                    
                    sfTrailer[i] = "";
                    sfLabel[i] = "";
                    // optional subfield settings follow in parentheses
                    pos = sfld.indexOf('(');
                    if (pos != -1) {
                        // An unclosed parenthesis takes everything after '(' as the settings.
                        int pos1 = sfld.indexOf(')',pos+1);
                        String sfldParms;
                        if (pos1 != -1) {
                            sfldParms = sfld.substring(pos+1,pos1);
                        } else {
                            sfldParms = sfld.substring(pos+1);
                        }
                        sfld = sfld.substring(0,pos);                        
                        sfAnchorIndex[i] = getSetting(sfldParms, "idx=", null);
                        // getSfSep is used because a plain "sep=" search would match inside
                        // "anchorsep=".
                        sfSep[i] = getSfSep(sfldParms, " ");
                        sfAnchorSep[i] = getSetting(sfldParms, "anchorsep=", " ");                                
    
                        sfTrailer[i] = getSetting(sfldParms, "trl=", "");
                        sfLabel[i] = getSetting(sfldParms, "lab=", ""); 
                        sfLabel[i] = getSetting(sfldParms, "lab=", ""); 
                        
                        sfDataOrder[i] = getDataOrdered(sfldParms);    
    
                        // "combine" is matched case-sensitively anywhere in the settings, unlike
                        // formatordered, which getDataOrdered lowercases first.
                        if (sfldParms.indexOf("combine") != -1) {
                            sfCombine[i] = true;
                        }
                    } 
                    if (sfAnchorIndex[i] != null) {
                        sfldAnchorsDefined = true;
                    }
                    
                    if (convertMarcTags) {
                        subfields[i] = changeMarcTags(sfld);
                    } else {
                        subfields[i] = sfld;    
                    }
                    i++;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Lowercases the text, then replaces each letter with its alphabet position and leaves other
     * characters unchanged: "245a" gives "2451" and "z" gives "26". Character.isLetter is also
     * true for non-ASCII letters, which map to other numbers.
     */
    String changeMarcTags(String sfld) {
        String s = sfld.toLowerCase();    
        StringBuffer b = new StringBuffer();        
        for (int i=0; i < s.length(); i++) {        
            char c = s.charAt(i);
            if (Character.isLetter(c)) {                
                int num = c - 'a' + 1;
                b.append(String.valueOf(num));
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Finds the key case-insensitively, but only lowercase keys can match, since only data is
     * lowercased. The value starts one character past the key, skipping the opening quote, and
     * runs to the next quote. For example, "sep=', '" gives ", ". Without a closing quote, or
     * without the key, def is returned.
     */
    String getSetting(String data, String key, String def) {
        int beg = data.toLowerCase().indexOf(key);
        if (beg == -1) {
            return def;            
        }
        int end = data.indexOf("'", beg + key.length() + 1);
        if (end != -1) {
            // Each quote preceded by a backslash is kept as a literal quote and the scan
            // continues: "lab='it\'s'" collects "it", then "'", then "s", giving "it's"; if the
            // quotes run out, the rest of the string is taken.
            if (data.charAt(end-1) == '\\') {
                // value contains escaped quotes
                StringBuffer s = new StringBuffer();
                int start = beg + key.length() + 1;
                while (end != -1 && data.charAt(end-1) == '\\') {
                    s.append(data.substring(start,end-1));                    
                    s.append("'");
                    start = end+1;                    
                    end = data.indexOf("'", start);
                }
                if (end != -1) {
                    s.append(data.substring(start,end));
                } else {
                    s.append(data.substring(start));
                }
                
                s = new StringBuffer(Util.replaceString(s.toString(), "\\?", ";"));
                return s.toString();
            } else {
                String valD = data.substring(beg + key.length() + 1, end);
                return Util.replaceString(valD, "\\?", ";");
            }
        }
        return def;    
    }
    
    /**
     * Like getSetting with key sep=, but skips matches that are part of an anchorsep= key.
     */
    private String getSfSep(String data, String def) {
        String lower = data.toLowerCase();
        int beg = lower.indexOf("sep=");
        // startsWith with a negative offset returns false, so a match at index below 6 is
        // accepted; in "anchorsep='-' sep=','" the first match is skipped and the second gives
        // ",".
        while (beg != -1 && lower.startsWith("anchor", beg - 6)) {
            beg = lower.indexOf("sep=", beg + 1);
        }
        if (beg == -1) {
            return def;
        }
        // Cutting at beg makes getSetting find this match first rather than any earlier one inside
        // anchorsep=.
        return getSetting(data.substring(beg), "sep=", def);
    }

    /**
     * Ordered unless "formatordered" appears anywhere, in any case.
     */
    boolean getDataOrdered(String data) {
        if (data.toLowerCase().indexOf("formatordered") != -1) 
            return false;
        return true;    
    }
    
    /**
     * The field list is the text before the first '(', or the whole string.
     */
    String getFields(String data) {
        int beg = data.indexOf("(");
        if (beg == -1) {
            return data;
        } 
        return data.substring(0,beg);       
    }    

    /**
     * Each accessor replaces the token BREAK with the caller's line break in a new string.
     */
    public final String fieldSep(String lineBreak) { return Util.replaceString(fieldSep,"BREAK",lineBreak); }
    public final String fieldLabel(String lineBreak) { return Util.replaceString(fieldLabel,"BREAK",lineBreak); }
    public final String fieldTrailer(String lineBreak) { return Util.replaceString(fieldTrailer,"BREAK",lineBreak); }
    public final String[] sfSep(String lineBreak) { 
        if (sfSep == null) return null;
        String[] newA = new String[sfSep.length];
        for (int i=0; i < sfSep.length; ++i) {
            newA[i] = Util.replaceString(sfSep[i],"BREAK",lineBreak);
        }
        return newA;
    }
    /**
     * Same BREAK replacement as the instance accessors, but for any array; null in gives null out.
     */
    public final static String[] translateBREAK(String[] inString, String lineBreak) { 
        if (inString == null) return null;
        String[] newA = new String[inString.length];
        for (int i=0; i < inString.length; ++i) {
            newA[i] = Util.replaceString(inString[i],"BREAK",lineBreak);
        }
        return newA;
    }
    public final String[] sfLabel(String lineBreak) {         
        if (sfLabel == null) return null;       

        
        String[] newA = new String[sfLabel.length];
        for (int i=0; i < sfLabel.length; ++i) {
            
            newA[i] = Util.replaceString(sfLabel[i],"BREAK",lineBreak);
            
        }
        return newA;
    }
    public final String[] sfTrailer(String lineBreak) { 
        if (sfTrailer == null) return null;    
        String[] newA = new String[sfTrailer.length];
        for (int i=0; i < sfTrailer.length; ++i) {
            newA[i] = Util.replaceString(sfTrailer[i],"BREAK",lineBreak);
        }
        return newA;
    }

    
    /**
     * Subfield entries are printed by index across the parallel arrays, which are allocated
     * together; the repeat field appears only when subfields exist.
     */
    public String toString() {
        StringBuffer str = new StringBuffer();
        str.append("Fields(" + fields + ")\n");
        str.append("FieldLabel(" + fieldLabel + ")\n");
        str.append("FieldSep(" + fieldSep + ")\n");
        str.append("FieldTrailer(" + fieldTrailer + ")\n");
        str.append("FieldIndex(" + fieldAnchorIndex + ")\n");
        str.append("Indicator1(" + indicator1ForField + ")\n");
        str.append("Indicator2(" + indicator2ForField + ")\n");
        if (subfields != null) {
            for (int i=0; i < subfields.length; ++i) {
                str.append("Sfld(" + subfields[i] + ")\n");
                str.append("  Label(" + sfLabel[i] + ")\n");
                str.append("  Sep(" + sfSep[i] + ")\n");
                str.append("  Trailer(" + sfTrailer[i] + ")\n");
                str.append("  Combine(" + sfCombine[i] + ")\n");
                str.append("  DataOrdered(" + sfDataOrder[i] + ")\n");
                str.append("  AnchorIndex(" + sfAnchorIndex[i] + ")\n");
                str.append("  AnchorSep(" + sfAnchorSep[i] + ")\n");
            }
            str.append("  SfldRepeatFld(" + sfRepeatFld + ")\n");
        }
        return str.toString();                
    }
            
    
}
