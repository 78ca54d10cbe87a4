/*
 * Builds recs.out from record numbers args[1] up to but not including args[2]. For each number it
 * takes the IHB record with full holdings from test.ini section args[0] and the header record from
 * section args[0] + "header", and writes header fields 0, 8 and 1 followed by the IHB record as
 * one BER record; numbers missing from either source are skipped.
 */
package ORG.fenrotra.Newton.db.light.holdings;

import ORG.fenrotra.Newton.db.light.Header;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.util.IniFile;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class preProcess {

    public static void main (String args[]) {

    IHB ihb = null;
    try {
    long mtime = System.currentTimeMillis();
    IniFile ini = new IniFile(new FileInputStream("test.ini"));
    ihb = new IHB(ini, args[0]);

    String hedrName = ini.getValue(args[0]+"header", "hedr");
    String hdirName = ini.getValue(args[0]+"header", "hdir");
    if (hedrName == null || hdirName == null) {
      System.out.println("hedrName=" + hedrName + "; hdirName=" + hdirName);
      System.exit(1);
    }
    Header header = new Header(hedrName, hdirName, null);

    // InstTable must be loaded before getRecord, which reads institution strings from it; without
    // institution_file the records come back listing no institutions.
    String inst = ini.getValue("general", "institution_file");
    if (inst != null) InstTable.init(inst);
    System.out.println("Time to initialize="+(System.currentTimeMillis() - mtime));
    mtime = System.currentTimeMillis();
    int start = Integer.parseInt(args[1]);
    int end = Integer.parseInt(args[2]);
    DataOutputStream out = new DataOutputStream(new FileOutputStream("recs.out"));
    try {
    int counter=0;
    for (int i=start; i<end; i++) {
    DataDir dIHB = ihb.getRecord(0, i);
    DataDir dHeader = null;
    BerString bHeader = header.get_record(i);
    if (bHeader != null) dHeader = new DataDir(bHeader);
    if (dIHB != null && dHeader != null) {
    DataDir root = new DataDir(0, (byte) 1);
    DataDir t;
    for (t=dHeader.child(); t != null; t=t.next())
      if (t.fldid() == 0 || t.fldid() == 8 || t.fldid() == 1)
        root.daddDir(t);
    root.daddDir(dIHB);
    BerString bAll = new BerString(root);
    out.write(bAll.record());
    counter++;
    }
    }
    System.out.println("Time to output "+counter+" records="+(System.currentTimeMillis()-mtime));
    } finally { out.close(); }
    } catch (Exception e) {System.out.println(e);}
    }
}
