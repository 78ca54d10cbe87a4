package ORG.fenrotra.fmts.zbase;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.MarcBuilder;
import ORG.fenrotra.fmts.ZBaseFormatter;

import java.util.Vector;

/**
 Build a brief marc record from a local ERIC record.
 
 */
public class localERICbriefMarcFmt extends ZBaseFormatter
{


  /**
   Format the BerString into a marc record.
   
   @param record the raw (BER format) data from the z39.50 server.
   @return a BerString containing the marc record.
   */
  public BerString doFormat(DataDir record)
  {
    return buildMarc(record);
  }

  public BerString[] doFormat(BerString[] records) 
  {
    if (records == null || records.length == 0)
    {
      // Null or empty input gives null, not an empty array; null entries stay null in the result.
      return null;
    }

    // Set once for the batch; buildMarc never changes it, so every record shares it.
    marcRec = new MarcBuilder();
    marcRec.charSet(FormatBerUtil.ASCII);

    BerString[] fmttedRecords = new BerString[records.length];

    for (int i=0; i<records.length; i++) 
    {
      if (records[i] != null) 
      {
        DataDir dir = new DataDir(records[i]);
        fmttedRecords[i] = buildMarc(dir); 
      }
    }
    return fmttedRecords;

  }


  /**
   Build the marc record
   */
  private final BerString buildMarc(DataDir dir) 
  {
    marcRec.init();

    int tag = -1;
    
    // The same field 23 values feed both tag 45 and tag 260.
    Vector f = FormatBerUtil.fieldVector(dir, "23/*");
    addFields(f, 45, 1);
    addFields(f, 260, 1);
    
    f = FormatBerUtil.fieldVector(dir, "27/*");
    addFields(f, 100, 1);
     
    f = FormatBerUtil.fieldVector(dir, "26/1"); 
    addFields(f, 245, 1);
    
    return super.makeMarcBerString(marcRec.buildIt());

  }

  private final void addFields(Vector f, int marcTag, int marcSubfield) 
  {
    // One subfield per value, added to the tag without opening a new field first.
    for (int i=0; i<f.size(); i++) 
    {
      DataDir d = (DataDir) f.elementAt(i);
      marcRec.addSubFieldData(marcTag, marcSubfield, d.stringData());
    }
  }



}
