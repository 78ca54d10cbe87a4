/*
 * Lets java.io.RandomAccessFile serve as a RandomAccessInterface, the handle Mfile opens when the
 * ioClass property is unset.
 */
package ORG.fenrotra.Newton.io;

import java.io.IOException;
import java.io.RandomAccessFile;

public class LocalRandomAccessFile extends RandomAccessFile implements RandomAccessInterface {
  public LocalRandomAccessFile() throws IOException {
    super((String) null, (String) null);
  }

  public LocalRandomAccessFile(String name, String mode) throws IOException {
    super(name, mode);
  }
}
