package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.WebZFormatter;

import java.net.URLEncoder;
import java.util.Vector;

/**
 * Constructs a holdings search key from subfield 1 of a record and
 * tags the record with a field 2002 holding "DRAHOLDINGS".
 */
 
public class DRAHoldingsSearchKey extends WebZFormatter  {
    public DRAHoldingsSearchKey() {
      super();
    }

    /**
     * @param   userObject      WebZ user information.
     * @param   records Vector of the records that we're to format.
     * @return  The constructed output.
     */
    public String doFormat(Object userObject, Vector records)  {
        String method = "DRAHoldingsSearchKey.doFormat()";
        super.doFormat(userObject, records);
        user.out.println(1, method, "Enter method.");

        // this call assumes a single logical result record
        if(((records == null) || (records.size() == 0)))
          return null;
          
        // Only the first record is used; any others are ignored.
        DataDir inputDir = (DataDir)records.elementAt(0);
        
        // a record already tagged with field 2002 gets no search key;
        // otherwise try to extract the key from subfield 1
        if(fmtUtil.fieldsExist(inputDir, "2002") == true) {
          return null;
        }
        String formattedField = fmtUtil.getFormattedFields(inputDir, "1");
        if(formattedField == null) {
          return null; // i.e. doesn't invoke search key search!
        }
        // The key has the form ":term-hk%3A=%22value%22:". For a subfield value abc it is
        // ":term-hk%3A=%22abc%22:".
        fmtUtil.addText(":term-");
        fmtUtil.addText(URLEncoder.encode("hk:"));
        fmtUtil.addText("=");
        fmtUtil.addText(URLEncoder.encode("\"" + formattedField +"\"")); // encode while adding
        fmtUtil.addText(":");
        // Marking the record with field 2002 makes a later call on the same record return null, so
        // the key is built once per record.
        DataDir newTag = inputDir.daddTag(2002, (byte) 2);
        newTag.daddChar(1, (byte) 2, "DRAHOLDINGS");

        if(user.out.traceOn(8) == true)
          user.out.println("Formatted data: " + fmtUtil.toString());

        user.out.println(1, method, "Exit method.");
      return fmtUtil.toString();
    }
  } //end class
