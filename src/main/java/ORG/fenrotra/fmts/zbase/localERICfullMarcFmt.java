package ORG.fenrotra.fmts.zbase;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.MarcBuilder;
import ORG.fenrotra.fmts.ZBaseFormatter;

import java.util.Vector;

/**
 * Builds a full MARC record from a local ERIC record, mapping fixed source paths to MARC tags and
 * subfields.
 */
public class localERICfullMarcFmt extends ZBaseFormatter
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
      return null;
    }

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
    this.marcRec.init();

    // 23  Publisher
    Vector f = FormatBerUtil.fieldVector(dir, "23/*");
    addFields(f, 45, 'a');
    addFields(f, 260, 'c');

    // 27  Author 
    f = FormatBerUtil.fieldVector(dir, "27/*");
    addFields(f, 100, 'a');

    // 26  Title  
    f = FormatBerUtil.fieldVector(dir, "26/1"); 
    addFields(f, 245, 'a');

    // 16  Publication Type
    f = FormatBerUtil.fieldVector(dir, "16/*");
    // Fields 16 and 37 both map to tag 37, but each addFields call opens its own field, so they
    // stay separate: one with subfield a, one with subfield c.
    addFields(f, 37, 'a');
    // 37  Sources
    f = FormatBerUtil.fieldVector(dir, "37/*");
    addFields(f, 37, 'c');
    // 19  Depn note
    f = FormatBerUtil.fieldVector(dir, "19/2"); // Dissertation
    addFields(f, 500, 'a');
    // 44  Abstract
    f = FormatBerUtil.fieldVector(dir, "44/1");
    addFields(f, 520, 'a');
    // 76  Edition Note
    f = FormatBerUtil.fieldVector(dir, "76/*");
    addFields(f, 546, 'a');
    // 50  Author Note  (Personal author Note)
    f = FormatBerUtil.fieldVector(dir, "50/*");
    addFields(f, 550, 'a');
    // 128 Org Affiliation Note
    f = FormatBerUtil.fieldVector(dir, "128/*");
    // As with 50 above, this gives a second 550 field rather than more subfields in the first.
    addFields(f, 550, 'a');

    // 132  Comments (Local comments)
    f = FormatBerUtil.fieldVector(dir, "132/1");
    addFields(f, 590, 'a');
    // 38             Grant (Award/Contract) Number
    // 49  Grantor
    f = FormatBerUtil.fieldVector(dir, "38/*, 49/*");
    // Both paths are fetched together, so grant numbers and grantors share one 590 field.
    addFields(f, 590, 'a');
    // 36             Expanded abbreviations
    f = FormatBerUtil.fieldVector(dir, "36/1");
    addFields(f, 590, 'a');

    // 35  Primary Subject
    f = FormatBerUtil.fieldVector(dir, "35/1"); 
    // Indicators "17" and "27" are the only difference between primary and secondary subject
    // fields.
    addSubjectFields(f, 650, 'a', "17");
    // 135 Secondary Subjects
    f = FormatBerUtil.fieldVector(dir, "135/1");
    addSubjectFields(f, 650, 'a', "27");
    
    // Holding data
    f = FormatBerUtil.fieldVector(dir, "277");
    // Only the first 277 element is used as holdings data.
    if (f != null && f.size() > 0) this.marcRec.appendHoldingsData((DataDir)f.elementAt(0));
    
    return super.makeMarcBerString(this.marcRec.buildIt());

  }

  private final void addFields(Vector f, int marcTag, char marcSubfield) 
  {
    // An empty vector adds nothing, so no empty field is opened.
    if (f.size() == 0) return;
    
    marcRec.newField(marcTag); // all values go as subfields of one new field
    for (int i=0; i<f.size(); i++) 
    {
      DataDir d = (DataDir) f.elementAt(i);
      marcRec.addSubFieldData(marcTag, marcSubfield, d.stringData());
    }
  }
  /**
   * Add one subject field, with indicators and a source subfield, per data dir in the vector.
   */
  private final void addSubjectFields(Vector f, int marcTag, char marcSubfield, String indicators)
  {
      // Unlike addFields, each value gets a field of its own, ending with subfield 2 set to
      // "ericd".
      for (int i=0; i<f.size(); i++) 
      {
        DataDir d = (DataDir) f.elementAt(i);
        marcRec.newField(marcTag);
        marcRec.addSubFieldData(marcTag, marcSubfield, d.stringData());
        marcRec.addIndicators(marcTag, indicators);
        marcRec.addSubFieldData(marcTag, '2', "ericd");
      }
  }


}
