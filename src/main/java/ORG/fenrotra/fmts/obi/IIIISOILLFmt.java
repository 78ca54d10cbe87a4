package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;

import java.util.Vector;

/**
 * ISO ILL formatter for Innopac records.
 */
public class IIIISOILLFmt extends MarcISOILLFmt {
    /**
     * Method to return a CallNumber, given an Innopac tagspecial MARC Dir.
     * @param inRec the Marc record dir.
     * @return String with the calln string.
     */
    protected String getCallNo(DataDir inRec) {
        return fmtUtil.getFormattedFields(inRec, "1002/0/2/11");
    }

    /**
     * Method to extract the institution list of symbols from Innopac tagspecial field 1002.
     * @param inRec the Marc record dir.
     * @return String with a space-separated list of symbols.
     */
    protected String getSendToList (DataDir inRec) {
        String method = "IIIISOILLFmt.getSendToList";
        String holdingString = null;
        LenderString lenders = null;
        DataDir holdingsDir = null;
        String symbol = null;
        StringBuffer symList = new StringBuffer();

        if (fmtUtil.fieldsExist(inRec, "1002") == true) {
            Vector holdings = FormatBerUtil.fieldVector(inRec, "1002/0/2");
            int count = 0;
            // No more than five holdings are looked at. LenderString.getInst never returns null,
            // so count rises for every holding, even one that maps to an empty string.
            for(int i=0; (i < holdings.size()) && (count < 5); i++) {
                holdingsDir = (DataDir)holdings.elementAt(i);
                holdingString =
                  fmtUtil.getFormattedFields(holdingsDir, "2/9");
                if (user.out.traceOn(64)) {
                    user.out.println(64, "III holdings: " + holdingString);
                }
                symbol = LenderString.getInst((String)user.get("displaydbname"),holdingString);
                if(symbol != null) {
                  // Each symbol already ends in a space, so appending gives a space-separated
                  // list. No 1002 field gives "".
                  symList.append(symbol);
                  count++;
                }
            }
        } // end of IF(TagSpecial = 1002)
        
        return symList.toString();
    }
}
