package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;

import java.util.Vector;

/**
 * Override ISO ILL Formatter so that it can extract OCLC and local callnum
 * from NOTIS MARC.
 *
 * @see ORG.fenrotra.fmts.obi.MarcISOILLFmt
 */


public class NotisISOILLFmt extends MarcISOILLFmt {

    /**
     * Get the live local call number.  Use it for the callNo attribute.
     *
     * This method is NOTIS specific: we know that the call number is in 1002$16
     * $9 is the library and $11 is the callnum so we format this string.
     *
     * @param dir the MARC directory to query.
     * @return the call number.
     */
    protected String getCallNo(DataDir dir) {
        return fmtUtil.getFormattedFields(dir, "1002/0/16/11");
    }    //getCallNo


    // Pull the digits following "(OCoLC)" (and an optional ocm/OCM prefix) out of the 035.
    protected String findOclcNo(DataDir dir) {
        String method = "NotisISOILLFmt.findOclcNo";
        StringBuffer oclcBuff = new StringBuffer();
        String systemNo = fmtUtil.getFormattedFields(dir, "35/1");
        if (systemNo != null && systemNo.length() > 0) {
            user.out.println(64, method, new StringBuilder("035/1: ").append(systemNo).toString());
            int oclcOff = systemNo.indexOf("(OCoLC)");
            // Returns null when 035/1 lacks "(OCoLC)", but an empty string when 035/1 itself is
            // empty.
            if (oclcOff == -1) return null;
            // Skips the 7 characters of "(OCoLC)". Collecting stops at the first non-digit, so
            // "(OCoLC)ocm01234567 x" gives "01234567".
            oclcOff += 7;
            if (systemNo.startsWith("ocm", oclcOff) || systemNo.startsWith("OCM", oclcOff)) oclcOff += 3;
            while (oclcOff < systemNo.length() && Character.isDigit(systemNo.charAt(oclcOff))) {
                oclcBuff.append(systemNo.charAt(oclcOff));
                oclcOff++;
                user.out.println(64, method, new StringBuilder("oclcNo so far: ").append(oclcBuff.toString()).toString());
            }
        }
        return oclcBuff.toString();
    }

    /**
     * Get the iso ill send to list from the NOTIS 1002.
     *
     * @param dir the object directory we are operating on.
     * @return the sendToList.
     */
    protected String getSendToList(DataDir dir) {
        String method = "NotisISOILLFmt.getSendToList";
        String holdingString = null;
        DataDir holdingsDir = null;
        Vector holdings = null;
        String symbol = null;
        StringBuffer symList = new StringBuffer();
        if (fmtUtil.fieldsExist(dir, "1002")) {
            holdings = FormatBerUtil.fieldVector(dir, "1002/0/16");
            int count = 0;
            // Stops once five symbols are found. Holdings for which LenderString returns null do
            // not count toward the five, and the symbols are concatenated with no separator.
            for (int i = 0; i < holdings.size() && count < 5; i++) {
                holdingsDir = (DataDir)holdings.elementAt(i);
                holdingString = fmtUtil.getFormattedFields(holdingsDir, "16/9");
                if (user.out.traceOn(64)) {
                    user.out.println(64, method, new StringBuilder("Notis holdings: ").append(holdingString).toString());
                }
                // The lookup uses the displaydbname value from the user object together with the
                // 1002 $9 text.
                symbol = LenderString.getInst((String)user.get("displaydbname"), holdingString);
                if (symbol != null) {
                    symList.append(symbol);
                    count++;
                }
            }
        }
        return symList.toString();
    }    //getSendToList
}
