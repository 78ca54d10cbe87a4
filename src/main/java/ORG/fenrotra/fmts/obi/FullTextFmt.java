package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.WebZFormatter;

import java.util.Vector;

/**
 * Formats the full text held in field 1 of each record as HTML.
 */
public class FullTextFmt extends WebZFormatter {

    /**
     * The top-level method for formatting DataDirs into html.
     * 
     * @param userObject    The WebZ user information.
     * @param inputRecords  Vector of the DataDirs that we're to format.
     * @return The formatted output.
     */
    public String doFormat(Object userObject, Vector inputRecords) {
      String method = "FullTextFmt.doFormat()";
      // super.doFormat sets up user and tempRecords; a null result ends formatting.
      if(super.doFormat(userObject, inputRecords) == null)
          return null;
      user.out.println(1, method, "Enter method.");

      tempRecords.append("<table><tr><td>");
      tempRecords.append(defaultTextFont);
      for(j = 0; j < inputRecords.size(); j++) {
        DataDir inputDir = (DataDir)inputRecords.elementAt(j);
        tempRecords.append(formatRecord(inputDir, j));
      }
      tempRecords.append("</font></td></tr></table>");

      if(user.out.traceOn(8) == true)
        user.out.println("FullText output: " +  tempRecords.toString());

      user.out.println(1, method, "Exit method.");
      return tempRecords.toString();
    } 

    /**
     * Copies the data of field 1 into a byte buffer, turning each
     * CR/LF pair into a <BR> and each doubled CR/LF pair into a <P>,
     * and returns that as a string.
     *
     * @param inputDir  the DataDir to manipulate.
     * @param whichRecord  the record's position in the input.
     * @return  the converted text of field 1.
     */
    private final String formatRecord(DataDir inputDir, int whichRecord) {
      byte[] outbuff = new byte[0];
      int outlen = 0;
      
      // Every field 1 child is converted, but each one replaces outbuff, so only the last one's
      // text is returned.
      DataDir inDir = inputDir.child();
      while(inDir != null) {
        if(inDir.fldid() == 1) {
          byte[] inbuff = inDir.data();
          int npairs = 0;
          int p = 0;
          int q = 0;
          // This first pass sizes the output. Each CR/LF pair adds 2 bytes, the growth from
          // turning 2 bytes into <BR>. For example, "a\r\nb" (4 bytes) needs 6 bytes for "a<BR>b".
          while(p < inbuff.length) {
            if( (p+1 < inbuff.length) && ((inbuff[p] & 255) == 13) &&
                ((inbuff[p+1] & 255) == 10) ) {
              npairs += 2;
            }
            p++;
          }
          outbuff = new byte[inbuff.length + npairs];
          p=0; q=0;
          while(p < inbuff.length) {
            if( (p+1 < inbuff.length) && ((inbuff[p] & 255) == 13) &&
                ((inbuff[p+1] & 255) == 10) ) {
              // A CR/LF pair followed by another pair becomes <P>. p += 3 plus the p++ below
              // consumes all four bytes, so "a\r\n\r\nb" gives "a<P>b".
              if( (p+3 < inbuff.length) && ((inbuff[p+2] & 255) == 13) &&
                  ((inbuff[p+3] & 255) == 10) ) {
                outbuff[q++] = 60;
                outbuff[q++] = 80;
                outbuff[q++] = 62;
                p += 3;
              } else {
                outbuff[q++] = 60;
                outbuff[q++] = 66;
                outbuff[q++] = 82;
                outbuff[q++] = 62;
                // This step together with the loop's p++ skips the LF of the pair.
                p++;
              }
            } else {
              outbuff[q++] = inbuff[p];
            }
            p++;
          }
          outlen = q;
        }
        inDir = inDir.next();
      } // Done with input DataDir copy

      return new String(outbuff, 0, outlen);
    } // end of formatRecord()
}
