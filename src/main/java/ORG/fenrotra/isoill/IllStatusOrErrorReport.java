/*
 * Fills its fields by walking a decoded BER tree of DataDir nodes: the requester ID, the
 * transaction qualifiers, a note, correlation info, and a list of error strings found in an
 * extension. Each value comes from a (27,0) leaf reached by a fixed chain of find calls, and a
 * field stays null when its path is missing. The no-argument constructor leaves every field empty
 * for callers to set.
 */
package ORG.fenrotra.isoill;

import ORG.fenrotra.ber.DataDir;

import java.util.Vector;

public class IllStatusOrErrorReport {
  
  public String transactionQualifier;
  public String transactionGroupQualifier;
  public String note;
  public String correlationInfo;
  public boolean errorOccurred;
  public Vector errors = new Vector();
  public String requesterId;
  
  public IllStatusOrErrorReport() { 
     super();
  }
  
  public IllStatusOrErrorReport(DataDir dir) {
    
    DataDir extdir = dir.find(16,0).find(1, 2).find(0, 2);
    DataDir datadir = null;
    // find, fill in Requester ID
    if (extdir!=null) {
       datadir = extdir.find(0, 2);
       if (datadir != null) datadir = datadir.find(1, 2);
       if (datadir != null) datadir = datadir.find(27,0);
    }
    if (datadir != null) {
      requesterId = datadir.getString();
    }
    
    // find, fill in transactionQualifier
    datadir = dir.find(16,0).find(1, 2).find(2, 2).find(27,0);
    if (datadir != null) {
      transactionQualifier = datadir.getString();
    }
    
    // find, fill in transactionGroupQualifier
    datadir = dir.find(16,0).find(1, 2).find(1, 2).find(27,0);
    if (datadir != null) {
      transactionGroupQualifier = datadir.getString();
    }
    
    // find, fill in note
    datadir = dir.find(16,0).find(46, 2);
    if (datadir != null) {
      datadir = datadir.find(27,0);
      if (datadir != null) {
        note = datadir.getString();
      }
    }
    
    // find, fill in correlationInfo
    datadir = dir.find(16,0).find(45, 2);
    // errorOccurred depends only on whether the (45,2) element exists; correlationInfo is then
    // read through its find(0) child and may still be null.
    if (datadir != null) {
      errorOccurred = true;
    } else {
      errorOccurred = false;
    }
    if (errorOccurred) {
      datadir = datadir.find(0); 
      if (datadir != null) {
        datadir = datadir.find(27,0);
        if (datadir != null) {
          correlationInfo = datadir.getString();
        }
      } 
    }
    
    // collect the error strings carried in the extension, if it has the expected OID
    extdir = dir.find(16,0).find(49, 2);
    if (extdir == null) {
      return;
    }
    extdir = extdir.find(16,0).find(2, 2).find(8,0);
    if (extdir == null) {
      return;
    }
    datadir = extdir.find(6,0);
    // The error list is read only when the (6,0) node carries the OCLC ILL error-list OID; any
    // other OID, or a missing (0,2) node, leaves errors empty.
    if (datadir != null && datadir.getOID().equals(IsoIll.OID_OCLC_ILL_ERROR_LIST)){
      DataDir sindir = extdir.find(0, 2);
      if (sindir!=null) {
        sindir = sindir.find(16,0);
      } else {
        return;
      }
      int i = 0;
      // datadir starts as the non-null OID node, so the loop runs at least once; after that it
      // holds the result for index i, and the loop stops at the first index that returns null.
      // With entries at 0, 1 and 2 it makes four lookups and adds up to three strings, skipping
      // any entry without a (1,2) then (27,0) leaf.
      while (datadir != null) {
        datadir = sindir.find(16,0,i);
        if (datadir != null) {
          DataDir errdir = datadir.find(1, 2);
          if (errdir != null) errdir = errdir.find(27,0);
          if (errdir != null) {
            errors.addElement(errdir.getString());
          }
        }
        i++;
      }
    } else {
       return;
    }
  }

  public String toString() {
    StringBuffer s = new StringBuffer();
    String newLine = System.getProperty("line.separator");
    s.append("IllStatusOrErrorReport:" +  newLine);
    s.append(newLine + "transactionQualifier "+ transactionQualifier);
    s.append(newLine + "transactionGroupQualifier "+ transactionGroupQualifier);
    s.append(newLine + "note "+note);
    s.append(newLine + "errorOccurred " + errorOccurred);
    s.append(newLine + "correlationInfo " + correlationInfo);
    s.append(newLine + "errors " + errors);
    s.append(newLine + "requesterId " + requesterId + newLine);
    return s.toString();
  }
}
