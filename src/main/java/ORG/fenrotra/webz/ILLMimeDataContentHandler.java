package ORG.fenrotra.webz;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataContentHandler;
import javax.activation.DataSource;

/* Content handler for application/iso-10161-ill-1 data.
*/

public class ILLMimeDataContentHandler implements DataContentHandler {

  /* Returns the raw input stream of the DataSource.
  */
  public Object getContent(DataSource ds) {
     try {
        // The content is the raw stream. An IOException yields null instead of propagating.
        return ds.getInputStream();
     } catch (java.io.IOException io) {
        return null;
     }
  }

  /* Returns the raw input stream regardless of the requested flavor.
  */
  public Object getTransferData(DataFlavor df,DataSource ds){
     try {
        return ds.getInputStream();
     } catch (java.io.IOException io) {
        return null;
     }
  }

  /**
   * Offers a single flavor. Its second argument, the BER transfer encoding, is only the
   * human-readable name.
   */
  public DataFlavor[] getTransferDataFlavors() {
      DataFlavor[] flavors = new DataFlavor[1];
      flavors[0] = new DataFlavor("application/iso-10161-ill-1",
        "transfer-encoding=iso-8825-ber");
      return flavors;
  }
 
  /* Writes the byte[] content unchanged.
  */
  public void writeTo(Object obj, String mimeType, OutputStream os)
       throws IOException {
     // obj must be a byte[]. Any other content fails here with a ClassCastException.
     byte[] data = (byte[]) obj;
     os.write(data, 0, data.length);
     return;
  }

}
