package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;

import java.util.StringTokenizer;

/**
 * ISO ILL formatter for LIAS records.
 */
public class LIASISOILLFmt extends MarcISOILLFmt {
    /**
     * Method to return a CallNumber, given an System-specific MARC Dir.
     * @param inRec the Marc record dir.
     * @return String with the calln string.
     */
    protected String getCallNo(DataDir inRec) {
        return fmtUtil.getFormattedFields(inRec, "920/2");
    }

    /**
     * Method to locate an OCLC Number in (the proper) field of the source 
     * format record dir.
     * @param inRec the source format record dir.
     * @return String with the OCLC number.
     */
    protected String findOclcNo(DataDir inRec) {
        String method = "LIASISOILLFmt.findOclcNo";
        StringBuffer oclcBuff = new StringBuffer();
        int oclcOff = 0;
        String systemNo;

        // The result is null when 035/1 has no "(OCoLC)". It is an empty string when the field is
        // missing or no digits follow the prefix.
        systemNo = fmtUtil.getFormattedFields(inRec, "35/1");
        if( (systemNo != null) && (systemNo.length() > 0) ) {
            user.out.println(64, method, "035/1: " +systemNo);
            // look for oclc number with the format: (OCoLC)1234567
            oclcOff = systemNo.indexOf("(OCoLC)");
            if(oclcOff == -1)
              return null;;
            // Skip the 7 characters of "(OCoLC)".
            oclcOff = oclcOff+7;

            // remove any "ocm" or "OCM" that might be in there,
            // as in: (OCoLC)ocm6635435
            if( systemNo.startsWith("ocm", oclcOff) ||
                systemNo.startsWith("OCM", oclcOff) )
                oclcOff += 3;
  
            // Digits are copied up to the first non-digit, so "(OCoLC)ocm6635435" gives "6635435".
            // Only "ocm" and "OCM" are skipped before the digits.
            while( (oclcOff < systemNo.length()) &&
                    Character.isDigit(systemNo.charAt(oclcOff)) ) {
                oclcBuff.append(systemNo.charAt(oclcOff));
                oclcOff++;
                user.out.println(64, method, "oclcNo so far: " + oclcBuff.toString());
            } // end of WHILE
        } // end of IF

        return oclcBuff.toString();
    }

    /**
     * Method to extract the institution list of symbols from MARC "920" fields.
     * @param inRec the Marc record dir.
     * @return String with a space-separated list of symbols.
     */
    protected String getSendToList (DataDir inRec) {
        // "=" separates the holdings entries
        
        String method = "OPACISOILLFmt.getSendToList";
        String holdingString = null;
        DataDir holdingsDir = null;
        String holdings = null;
        StringTokenizer stringToke = null;
        String symbol = null;
        StringBuffer symList = new StringBuffer();

        // holdings are in tag "920"
        
        if (fmtUtil.fieldsExist(inRec, "920/1") == true) {
            // All 920/1 values are joined with "=" into one string, for example "MAIN=ANNEX".
            holdings = fmtUtil.getFormattedFields("=", inRec, "920/1");
            if (user.out.traceOn(64)){
                user.out.println("holdings String: " + holdings);
            }
            // The tokenizer is built with the default whitespace delimiters. nextToken("=") below
            // switches the delimiter to "=" for that call and every later one. So "MAIN=ANNEX"
            // yields "MAIN" then "ANNEX", and spaces stay inside a location.
            stringToke = new StringTokenizer(holdings);
            int count = 0;
            // No more than five holdings are looked at. getInst never returns null, so count rises
            // even for a location that maps to no symbol.
            while (stringToke.hasMoreTokens() && (count < 5)) {
                holdingString = stringToke.nextToken("=");
                if (user.out.traceOn(64)){
                    user.out.println(64, method, "OPAC holdings: " + holdingString);
                }
                symbol = LenderString.getInst((String)user.get("displaydbname"),holdingString);
                if(symbol != null) {
                  // Each symbol ends in a space, so the result is a space-separated list.
                  symList.append(symbol);
                  count++;
                }
            }
        } // end of IF(fieldsExist(inRec, "920/1")) 
        
        return symList.toString();
    }

}
