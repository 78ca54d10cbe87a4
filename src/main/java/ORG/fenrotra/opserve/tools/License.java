/*
 * Writes a one-entry license file. The integer in the first argument goes into a DataDir, which is
 * BER-encoded into the file license in the working directory. The file is then read back and
 * decoded so both printed trees can be compared.
 */
package ORG.fenrotra.opserve.tools;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class License {
  public static final void main(String[] args) {
    try {
      DataDir dir = new DataDir(1, (byte) 1);
      
      dir.daddNum(100, (byte) 1, Integer.parseInt(args[0]));

      BerString ber = new BerString(dir);
      System.out.println(dir);

      FileOutputStream fout = new FileOutputStream("license");
      ber.writeBerString(fout);
      fout.close();

      System.out.println();
      System.out.println("Verifying license");
      FileInputStream fin = new FileInputStream("license");
      BerString newber = new BerString(fin);
      DataDir newDir = new DataDir(newber);
      System.out.println(newDir);
    }
    catch (Exception e) {
      e.printStackTrace();
      // Any failure, including a missing or non-numeric argument, exits with status -1.
      System.exit(-1);
    }
  }
}
