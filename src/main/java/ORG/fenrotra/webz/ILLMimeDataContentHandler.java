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
  public Object getContent(DataSource ds) throws IOException {
     // The content is the raw stream. An IOException goes to the caller.
     return ds.getInputStream();
  }

  /* Returns the raw input stream regardless of the requested flavor.
  */
  public Object getTransferData(DataFlavor df,DataSource ds) throws IOException {
     return ds.getInputStream();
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
