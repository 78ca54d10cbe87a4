package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;

/**
 * ISO ILL formatter for DRA records.
 */
public class DRAISOILLFmt extends MarcISOILLFmt {
  /**
   * DRA records supply no call number.
   * @param inRec the DRA record dir.
   * @return null.
   */
  protected String getCallNo(DataDir inRec) {
      return null;
  }

  /**
   * Method to locate an OCLC Number in field 035 subfield 1 of a MARC Dir.
   * @param inRec the Marc record dir.
   * @return String with the OCLC number.
   */
  protected String findOclcNo(DataDir inRec) {
      String method = "DRAISOILLFmt.findOclcNo";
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
  
          // Digits are copied up to the first non-digit, so "(OCoLC)ocm6635435 x" yields
          // "6635435". Only "ocm" and "OCM" are skipped; any other letters after the prefix yield
          // "".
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
   * DRA records supply no list of institution symbols.
   * @param inRec the Marc record dir.
   * @return null.
   */
  protected String getSendToList (DataDir inRec) {
      return null;

  }

}
