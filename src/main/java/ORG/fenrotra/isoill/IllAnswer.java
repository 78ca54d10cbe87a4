/*
 * Decodes a BER-parsed answer message, held as a DataDir tree, into plain public fields and
 * renders them as text. The DataDir constructor walks fixed tag paths below the root's (16,0)
 * element and copies the requester id, the two qualifiers and a note as strings wherever the leaf
 * is found. A field stays null where a step finds nothing. An extension block is read only when a
 * marker value and an OID both match, and it then fills the status field and the reasons Vector.
 * The no-argument constructor leaves every field at its default for callers to fill in.
 */
package ORG.fenrotra.isoill;

import ORG.fenrotra.ber.DataDir;

import java.util.Vector;

public class IllAnswer {

      public String transactionQualifier;
      public String transactionGroupQualifier;
      public int oclcSpecificStatus;
      public boolean reasonsExist;

      /**
       * Holds one String per error entry found in the extension; it stays empty, with reasonsExist
       * false, when none is found.
       */
      public Vector reasons = new Vector ( );
      public String requesterId;
      public String note;

      public IllAnswer (){}

      public IllAnswer(DataDir dir){
         DataDir datadir, extdir, seqdir, statdir, errdir;
         int i;

         // The requester id sits four levels below (16,0); each later step runs only when the
         // previous one found a node, so a missing level leaves requesterId null.
         datadir = dir.find(16,0).find(1,2).find(0,2);
         if (datadir != null)
            datadir = datadir.find(0,2);
         if (datadir != null)
            datadir = datadir.find(1,2);
         if (datadir != null)
            datadir = datadir.find(27,0);
         if (datadir != null)
            requesterId = datadir.getString();

         datadir = dir.find(16,0).find(1,2).find(2,2).find(27,0);
         if (datadir != null)
            transactionQualifier = datadir.getString();
         datadir = dir.find(16,0).find(1,2).find(1,2).find(27,0);
         if (datadir != null)
            transactionGroupQualifier = datadir.getString();

         datadir = dir.find(16,0).find(32,2).find(3,2).find(16,0).find(0,2);
         // The extension is decoded only when this value is 28; any other value or a missing node
         // leaves the status at 0 and reasons empty.
         if (datadir != null && datadir.getLong() == 28) { // extension
            extdir = dir.find(16,0).find(33,2).find(8,0);
            if (extdir != null) {
               datadir = extdir.find(6,0);
               // The OID check keeps extensions of any other type from being read with this
               // layout.
               if (datadir != null && datadir.getOID().equals(IsoIll.OID_OCLC_SPECIFIC_RESULTS)) {
                  seqdir = extdir.find(0,2).find(16,0);
                  if (seqdir != null) {
                     statdir = seqdir.find(0,2);
                     if (statdir != null)
                        oclcSpecificStatus = (int)statdir.getLong();
                     errdir = seqdir.find(1,2);
                     if (errdir != null) {
                        DataDir errDir;
                        // datadir is non-null here after the OID match, so the loop runs at least
                        // once; it asks for (16,0) entries with i counting up from 0 and stops at
                        // the first i that returns null, so with two entries it tries i = 0, 1, 2.
                        // An entry lacking its (1,2) or (27,0) node adds no reason but does not
                        // end the loop.
                        for ( i=0; datadir != null ; i++ ) {
                           datadir = errdir.find(16,0,i);
                           if (datadir != null) {
                              errDir = datadir.find(1,2);
                              if (errDir != null)
                                 errDir = errDir.find(27,0);
                              if (errDir != null) {
                                 reasons.addElement(errDir.getString());
                                 reasonsExist = true;
                              }
                           }
                        }
                    
                     }
                  }
               }
            }
         }

         datadir = dir.find(16,0).find(46,2);
         if (datadir != null) {
            datadir = datadir.find(27,0);
            if (datadir != null)
               note = datadir.getString();
         }
      }


      /**
       * Lists the fields one per line with the platform line separator; null strings print as
       * "null", and reasons prints through Vector.toString as a bracketed list.
       */
      public String toString()
      {
        StringBuffer s = new StringBuffer();
        String newLine = System.getProperty("line.separator");

        s.append("IllAnswer:"+newLine);

        s.append(newLine+"transactionQualifier "+transactionQualifier);
        s.append(newLine+"transactionGroupQualifier "+transactionGroupQualifier);
        s.append(newLine+"oclcSpecificStatus "+oclcSpecificStatus);
        s.append(newLine+"reasonsExist "+reasonsExist);
        s.append(newLine+"reasons "+reasons);

        s.append(newLine+"requesterId "+requesterId+newLine);
        s.append(newLine+"note "+note+newLine);

        return s.toString();
      }
}
