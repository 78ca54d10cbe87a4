package ORG.fenrotra.fmts;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.util.MarcUtil;

import java.util.Vector;

/**
 * Builds one ISO 2709 (MARC) record at a time: set the leader codes and add fields, then buildIt
 * gives the whole record, one char per byte. Fields come out in the order they were opened.
 * <p>
 * The fields of a record in BER ("MARC in BER") are read in the layout the formatters and the
 * editor use: a control field (tags 1-9) is a primitive node holding its data; a data field is a
 * constructed node whose child 0 holds the two indicators and whose other children are the
 * subfields, 1-26 for codes a-z and 27-36 for codes 0-9. BER field 0 is the leader, eight
 * characters: leader positions 5-9 and 17-19.
 */
public class MarcBuilder {

    private static final char FT = 0x1e;     // field terminator
    private static final char RT = 0x1d;     // record terminator
    private static final char US = 0x1f;     // subfield delimiter
    private static final int[] LEADER_POS = {5, 6, 7, 8, 9, 17, 18, 19};

    private MARCLEADER leader;
    private Vector fields = new Vector();
    private int charSet = FormatBerUtil.ASCII;

    /** One field: a control field keeps its data in body only. */
    private static class Field {
        int tag;
        boolean control;
        String ind = "  ";
        StringBuffer body = new StringBuffer();

        Field(int tag, boolean control) {
            this.tag = tag;
            this.control = control;
        }
    }

    public MarcBuilder() {
        init();
    }

    /**
     * Starts a new record: default leader, no fields. The character set stays as it was set.
     */
    public void init() {
        leader = new MARCLEADER();
        fields.removeAllElements();
    }

    /**
     * How the bytes of DataDir data given later are read, in FormatBerUtil's codes: 2 (EBCDIC)
     * converts them from EBCDIC; any other value (1, ASCII) takes them as they are. Strings are
     * always taken as they are.
     */
    public void charSet(int set) {
        charSet = set;
    }

    public void recordStatus(char c) { leader.setStatus(c); }
    public void recordType(char c) { leader.setRecType(c); }
    public void bibliographicLevel(char c) { leader.setBibLvl(c); }
    public void encodingLevel(char c) { leader.setEncodingLvl(c); }

    /**
     * Leader position 18 (descriptive cataloging form): the callers take it from the seventh
     * character of the BER leader, which holds leader/18.
     */
    public void catalogingSourceCode(char c) { leader.setDescriptiveCatForm(c); }

    /**
     * Adds a field holding data as it is (a control field's data, or a data field's whole content
     * with indicators and delimiters). Tag 0 sets the leader from its eight BER characters.
     */
    public void addFieldData(int tag, String data) {
        if (data == null)
            return;
        if (tag == 0) {
            for (int i = 0; i < LEADER_POS.length && i < data.length(); i++)
                leader.info[LEADER_POS[i]] = data.charAt(i);
            return;
        }
        Field f = new Field(tag, true);
        f.body.append(data);
        fields.addElement(f);
    }

    public void addFieldData(int tag, int data) {
        addFieldData(tag, String.valueOf(data));
    }

    /**
     * Adds the BER field dir under MARC tag tag: a primitive node as a control field (or the
     * leader for tag 0), a constructed one as a data field with its indicators and subfields in
     * their BER order and with their own codes. Children that are no subfield are left out.
     */
    public void addAllWithOriginalSubfield(int tag, DataDir dir) {
        if (dir.form() == 0) {
            addFieldData(tag, text(dir));
            return;
        }
        newField(tag);
        for (DataDir sf = dir.child(); sf != null; sf = sf.next()) {
            String data = text(sf);
            if (data == null)
                continue;
            if (sf.fldid() == 0)
                addIndicators(tag, data);
            else if (sf.fldid() <= 36)
                addSubFieldData(tag, sf.fldid(), data);
        }
    }

    /**
     * Appends a holdings field (BER field 122 or 277) under the MARC tag of its field id. The code
     * does not show a holdings layout of its own, so it is read as any other BER field.
     */
    public void appendHoldingsData(DataDir dir) {
        try {
            addAllWithOriginalSubfield(Integer.parseInt(MarcUtil.frequencyToMarc[dir.fldid()]), dir);
        } catch (Exception e) {
            // a field id with no MARC tag adds nothing
        }
    }

    /** Opens a new occurrence of tag; subfields and indicators for tag go to it from now on. */
    public void newField(int tag) {
        fields.addElement(new Field(tag, false));
    }

    /** Adds a subfield to the last field opened for tag, opening one if there is none. */
    public void addSubFieldData(int tag, char code, String data) {
        openField(tag).body.append(US).append(code).append(data);
    }

    /** As addSubFieldData(int, char, String), with the code as its BER number (1 = a, 27 = 0). */
    public void addSubFieldData(int tag, int subfield, String data) {
        addSubFieldData(tag, (char) (subfield > 26 ? '0' + subfield - 27 : 'a' + subfield - 1), data);
    }

    /** Sets the indicators of the last field opened for tag; missing ones are blanks. */
    public void addIndicators(int tag, String indicators) {
        openField(tag).ind = (indicators + "  ").substring(0, 2);
    }

    /**
     * The record: leader, directory and fields, one char per byte.
     * @exception ArrayIndexOutOfBoundsException a field or the record is too long for ISO 2709
     */
    public String buildIt() {
        StringBuffer dir = new StringBuffer();
        StringBuffer data = new StringBuffer();
        MARCDIRECTORY entry = new MARCDIRECTORY();
        for (int i = 0; i < fields.size(); i++) {
            Field f = (Field) fields.elementAt(i);
            int start = data.length();
            if (!f.control)
                data.append(f.ind);
            data.append(f.body).append(FT);
            entry.clearIt();
            entry.setField(f.tag);
            entry.setLength(data.length() - start);
            entry.setOffset(start);
            dir.append(entry.entry);
        }
        int base = 24 + dir.length() + 1;
        leader.setHeaderLength(base);
        leader.setRecLength(base + data.length() + 1);
        return new StringBuffer().append(leader.info).append(dir).append(FT).append(data).append(RT).toString();
    }

    private Field openField(int tag) {
        for (int i = fields.size() - 1; i >= 0; i--) {
            Field f = (Field) fields.elementAt(i);
            if (f.tag == tag && !f.control)
                return f;
        }
        newField(tag);
        return (Field) fields.lastElement();
    }

    /** The node's data as text, one char per byte, converted from EBCDIC under charSet 2. */
    private String text(DataDir d) {
        byte[] b = d.data();
        if (b == null)
            return null;
        b = b.clone();
        if (charSet == FormatBerUtil.EBCDIC)
            Latin1Conv.ebcdicToLatin1(b, b, b.length);
        return new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
