/*
 * Turns BER records from a Z39.50 server into MARC records. Each sub-element's field id is mapped
 * through MarcUtil.frequencyToMarc to a MARC tag, and the tag decides how its data goes into the
 * shared builder marcRec. The array form of doFormat creates that builder once, and buildMarc
 * re-initialises it for every record, so records are built strictly one after another.
 */
package ORG.fenrotra.fmts.zbase;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.MarcBuilder;
import ORG.fenrotra.fmts.ZBaseFormatter;
import ORG.fenrotra.util.MarcUtil;

public class WCATfullMarcFmt extends ZBaseFormatter
{

  /**
   * Written as field 003 at the start of every record.
   */
  private static String NUC = "OCoLC";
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
      return null;
    }

    marcRec = new MarcBuilder();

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

  private final BerString buildMarc(DataDir dir) 
  {
    marcRec.init();
    
    DataDir subdir = dir.subElement();

    int tag = -1;
    marcRec.charSet(FormatBerUtil.ASCII);
    // Source fields that map to tag 3 are skipped below, so this stays the only 003.
    marcRec.addFieldData(3,NUC);
    
    while (subdir != null) 
    {
      tag = -1;
      try
      {
        // An unparsable mapping or an out-of-range field id leaves tag at -1, which falls to the
        // default branch.
        tag = Integer.parseInt(MarcUtil.frequencyToMarc[subdir.fldid()]);
      }catch (Exception e){}
      switch (tag)
      {
        case 0:
        {
          fieldData = FormatBerUtil.ebcdicToLatin1(subdir);
          marcRec.charSet(FormatBerUtil.ASCII);
          // Reads leader values from fixed positions 0, 1, 2, 5 and 6 of the converted field, so
          // it needs at least seven characters.
          marcRec.recordStatus(fieldData.charAt(0));
          marcRec.recordType(fieldData.charAt(1));
          marcRec.bibliographicLevel(fieldData.charAt(2));
          marcRec.encodingLevel(fieldData.charAt(5));
          marcRec.catalogingSourceCode(fieldData.charAt(6));
          break;
        }
      case 1:
        {
          marcRec.charSet(FormatBerUtil.ASCII);
          // For example, integer data 12345 becomes "ocm12345".
          marcRec.addFieldData(tag,"ocm"+subdir.integerData());
          break;
        }
      case 5: 
      case 9:
      case 19:
        {
          marcRec.charSet(FormatBerUtil.ASCII);
          marcRec.addFieldData(tag, subdir.integerData());
          break;
        }
      case 3:
      case 7:
        {
          // suppressed
          break;
        }
      case 8:
        {
          fieldData = FormatBerUtil.ebcdicToLatin1(subdir);
          marcRec.charSet(FormatBerUtil.ASCII);
          // The first two characters of the converted 008 data are dropped.
          marcRec.addFieldData(tag, fieldData.substring(2));
          break;
        }
      case 122:
        {
          // Raw sub-elements passed as they are get the EBCDIC charset, while converted or numeric
          // data uses ASCII.
          marcRec.charSet(FormatBerUtil.EBCDIC);
          marcRec.appendHoldingsData(subdir);
          break;
        }
      default:
        {
          marcRec.charSet(FormatBerUtil.EBCDIC);
          marcRec.addAllWithOriginalSubfield(tag, subdir);
          break;   
        }
      }
      subdir = subdir.nextElement();
    }
    return super.makeMarcBerString(marcRec.buildIt());

  }
  
}
