/*
 * Supplies three lookups for OPAC records: the call number, the OCLC number and the lender list,
 * each read from fixed element paths through the shared fmtUtil helper. findOclcNo pulls the run
 * of digits that follows an "(OCoLC)" tag in the system-number field. getSendToList walks the
 * holdings entries and maps each location string to a lender symbol for the current display
 * database. Both log their progress at trace level 64.
 */
package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;

import java.util.Vector;

public class OpacISOILLFmt extends MarcISOILLFmt {
    protected String getCallNo(DataDir dir) {
        return fmtUtil.getFormattedFields(dir, "1002/0/2/11");
    }

    /**
     * Returns null when the field exists but has no "(OCoLC)" tag, and an empty string when the
     * field is missing or no digits follow. For "(OCoLC)ocm12345678 x" it skips the 7 tag
     * characters and the 3-character prefix, then collects "12345678".
     */
    protected String findOclcNo(DataDir dir) {
        final String method = "OpacISOILLFmt.findOclcNo";
        StringBuffer oclcBuff = new StringBuffer();
        String systemNo = fmtUtil.getFormattedFields(dir, "35/1");
        if (systemNo != null && systemNo.length() > 0) {
            user.out.println(64, method, "035/1: " + systemNo);
            int oclcOff = systemNo.indexOf("(OCoLC)");
            if (oclcOff == -1)
                return null;

            // 7 is the length of "(OCoLC)", so the offset lands on the first character after the
            // tag.
            oclcOff += 7;
            if (systemNo.startsWith("ocm", oclcOff) || 
                systemNo.startsWith("OCM", oclcOff))
                oclcOff += 3;

            // Collection stops at the first non-digit or at the end of the string; the length test
            // keeps charAt in range.
            for (; oclcOff < systemNo.length() && 
                       Character.isDigit(systemNo.charAt(oclcOff)); oclcOff++) {
                oclcBuff.append(systemNo.charAt(oclcOff));
                user.out.println(64, method, 
                                 "oclcNo so far: " + oclcBuff.toString());
            }
        }
        return oclcBuff.toString();
    }

    protected String getSendToList(DataDir dir) { // from OPAC hol rec
        final String method = "OpacISOILLFmt.getSendToList";
        String              holdingString   = null;
        DataDir             holdingsDir     = null;
        Vector              holdings        = null;
        String              symbol          = null;
        StringBuffer        symList         = new StringBuffer();

        if(fmtUtil.fieldsExist(dir,"1002"))
        {
            holdings = FormatBerUtil.fieldVector(dir,"1002/0/2");
            int             count           = 0;
            // At most five symbols are collected; entries whose location maps to no symbol don't
            // count toward the limit.
            for (int i = 0; i < holdings.size() && count < 5; i++) {
                holdingsDir=(DataDir)holdings.elementAt(i);
                holdingString = fmtUtil.getFormattedFields(holdingsDir, "2/9");
                if(user.out.traceOn(64))
                    user.out.println(64, method, "OPAC holdings: " +
                                                        holdingString);
                // Symbols are appended back to back, so the result is the plain concatenation of
                // up to five returned strings.
                symbol=LenderString.getInst((String)user.get("displaydbname"), 
                                            holdingString);
                if(symbol != null)
                {
                    symList.append(symbol);
                    count++;
                }
            }
        }
        return symList.toString();
    }
}
