package ORG.fenrotra.Newton.db.light.holdings;

import ORG.fenrotra.Newton.db.light.Header;
import ORG.fenrotra.Newton.query.BitSet;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.db.TagPath;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.util.sorts;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A class to handle the IHB.
 *
 */

public class IHB {
    private static final boolean debug = false;
    /**
     * These are parallel arrays with one entry per configured part.
     */
    private Header ihb[];
    private int largest[];
    private int start[];
    public String linkholdings = null;
    public String issn_tagpath = null;
    
    /**
     * Create an IHB.
     *
     * @param inifile the IniFile containing the configuration information
     * @param section the section that contains the configuration information
     */
    public IHB (IniFile inifile, String section) 
    throws Exception {
      // "parts" names one ini section per part. Each section gives its own hedr, hdir and start.
      String t = inifile.getValue(section, "parts");
      if (t != null) {
	StringTokenizer st = new StringTokenizer(t);
	ihb = new Header[st.countTokens()];
	start = new int[st.countTokens()];
	int i=0;
	while (st.hasMoreTokens()) {
	  String holding_section = st.nextToken();
	  ihb[i] = init(inifile, holding_section);
	  start[i] = Integer.parseInt(inifile.getValue(holding_section, "start"));
	  i++;
	}
      }
      else {
        ihb = new Header[1];
	start = new int[1];
	// With a single part, start[0] stays 0.
	ihb[0] = init(inifile, section);
      }
      largest = new int[ihb.length];
      for (int i=0; i<ihb.length; i++)
        largest[i] = ihb[i].largest();
      linkholdings = inifile.getValue(section, "linkholdings");
      issn_tagpath = inifile.getValue(section, "issn_tagpath");
    }
    
    private Header init (IniFile inifile, String section)
    throws Exception {
      String hedr = inifile.getValue(section, "hedr");
      if (hedr == null) {
        System.out.println("Cannot find IHB hedr name");
	return null;
      }
      String hdir = inifile.getValue(section, "hdir");
      if (hdir == null) {
        System.out.println("Cannot find IHB hdir name");
	return null;
      }
      return new Header(hedr, hdir, null);
    }
    
    /**
     * Close the IHB and associated resources.
     */
    public void close () {
      for (int i=0; i<ihb.length; i++)
        ihb[i].close();
    }
    
    /**
     * Get the specified IHB record with group named first.
     *
     * @param inst_owns 1 to return only the ownership flag; otherwise the full holdings are returned
     * @param recno the record number of the entry
     * @return the specified IHB record as processed by the IHB class
     */
    public DataDir getRecord (int inst_owns, int recno) 
    throws IOException {
      int inst_owns_item = 0;
      BerString r = null;
      int i;
      // Parts are searched from last to first. If recno is not above a part's largest, it is read
      // directly. Otherwise recno rounded down to a multiple of largest must equal start. For
      // example, with largest 1000 and start 5000, recno 5123 reads record 124.
      for (i=ihb.length-1; i>=0; i--) {
        if (recno <= largest[i]) {
	  r = ihb[i].get_record(recno);
	  break;
	}
	else if (recno-recno%largest[i] == start[i]) {
	  r = ihb[i].get_record(recno%largest[i]+1);
	  break;
	}
      }
      // No part covers recno.
      if (r == null) return null;
      DataDir d = new DataDir(r);
      DataDir child;
      // Field 5 holds the compressed ownership bit set.
      for (child = d.child(); child != null; child = child.next())
        if (child.fldid() == 5) break;
      BitSet bs = new BitSet(child.data());
      byte bits[] = bs.uncompress();
      String insts[];
      // Set bits are read from last to first and mapped through InstTable. One unknown position
      // drops the whole list.
      if (bs.count() > 0) {
	insts = new String[bs.count()];
	insts[0] = InstTable.getAll(bs.last());
	if (insts[0] == null) insts = null;
      }
      else {
        insts = null;
      }
      for (i=1; insts != null && i < bs.count(); i++) {
	insts[i] = InstTable.getAll(bs.previous());
	if (insts[i] == null) insts = null;
      }
      // Sorting puts entries with the same country and state next to each other. The grouping
      // loops below rely on that.
      if (insts != null) sorts.bubblesort(insts);
      for (i=0; insts != null && i < insts.length; i++) {
	// Characters 4 to 7 are the institution symbol.
	String instsym = insts[i].substring(4,7);
	if (instsym.equals(InstTable.getUserInstsym())) {
	  inst_owns_item = 1;
	  break;
	}
      }
      // Own-flag Y or N comes first in the result.
      DataDir newDir = new DataDir(277, (byte) 1);
      if (inst_owns_item == 1)
        newDir.daddChar(2, (byte) 2, "Y");
      else
        newDir.daddChar(2, (byte) 2, "N");
      // A value of 1 returns only the ownership flag.
      if (inst_owns == 1) return newDir;
      // convert insts[] to dir format
      Vector v = new Vector();
      // Groups entries by country (chars 0-2), then state (chars 2-4). Char 7 goes to tag 8 and
      // the rest from char 8 goes to tag 7.
      for (i=0; insts != null && i<insts.length; ) {
	DataDir c = new DataDir(1, (byte) 2);
	String ctry = insts[i].substring(0,2);
	c.daddChar(2, (byte) 2, ctry);
	while (i<insts.length && insts[i].regionMatches(0, ctry, 0, 2)) {
	  String st = insts[i].substring(2,4);
	  DataDir s = c.daddTag(3, (byte) 2);
	  s.daddChar(4, (byte) 2, st);
	  while (i<insts.length && insts[i].regionMatches(0, ctry, 0, 2) && insts[i].regionMatches(2, st, 0, 2)) {
	    s.daddChar(5, (byte) 2, insts[i].substring(4,7));
	    s.daddChar(7, (byte) 2, insts[i].substring(8));
	    s.daddChar(8, (byte) 2, insts[i].substring(7,8));
	    i++;
	  }
	}
	// sort the US to the top of the vector
	if (ctry.equals("US"))
	  v.insertElementAt(c, 0);
	else
	  v.addElement(c);
      }
      for (i=0; i<v.size(); i++) 
        newDir.daddDir((DataDir )v.elementAt(i));
      // The compressed field 5 is replaced by the uncompressed bits. The original record is then
      // nested last under the result.
      d.daddChar(5, (byte) 2, bits);
      child.ddelDir();
      newDir.daddDir(d);
      return(newDir);
    }

    /**
     * Get the specified IHB record with group named first for a specific issn.
     *
     * @param issn for which we want the IHB information
     * @return the specified IHB record as processed by the IHB class
     */
    public DataDir getRecord (String issn) {
      // Always returns null.
      return null;
    }

    /** The IHB of the holdings server (HoldingServer.HoldingInfo), set up by initIHB. */
    private static IHB serverIHB = null;
    /** ISSN -> record number (Integer) of the server's IHB. */
    private static Hashtable issnRecnos = new Hashtable();

    /**
     * Opens the IHB of the section for getBitSet. When the section gives issn_tagpath (a
     * db.TagPath token, e.g. "0/5"), the ISSN found there in each record is indexed.
     */
    public static void initIHB (IniFile inifile, String section)
    throws Exception {
      serverIHB = new IHB(inifile, section);
      TagPath path[] = TagPath.getTagPath(serverIHB.issn_tagpath);
      for (int i=0; path != null && i<serverIHB.ihb.length; i++)
        for (int r=1; r<=serverIHB.largest[i]; r++) {
          BerString b = serverIHB.ihb[i].get_record(r);
          DataDir d = b == null ? null : new DataDir(b);
          for (int j=0; d != null && j<path.length; j++)
            d = d.find(path[j].tag, path[j].type);
          // A part with a start holds record start+r-1 as its record r (see getRecord).
          if (d != null)
            issnRecnos.put(d.getString(), new Integer(serverIHB.start[i] == 0 ? r : serverIHB.start[i]+r-1));
        }
    }

    /**
     * The holding institutions of a record: the bitset in its field 5. Null when no part holds
     * the record or it cannot be read.
     */
    public static BitSet getBitSet (int recno) {
      try {
        for (int i=serverIHB.ihb.length-1; i>=0; i--) {
          BerString r;
          if (recno <= serverIHB.largest[i])
            r = serverIHB.ihb[i].get_record(recno);
          else if (recno-recno%serverIHB.largest[i] == serverIHB.start[i])
            r = serverIHB.ihb[i].get_record(recno%serverIHB.largest[i]+1);
          else
            continue;
          DataDir d = r == null ? null : new DataDir(r).find(5);
          return d == null ? null : new BitSet(d.data());
        }
      } catch (IOException e) {
        Log.out.println("IHB.getBitSet", recno + ": " + e);
      }
      return null;
    }

    /**
     * The holding institutions of the record with this ISSN; null when no record has it.
     */
    public static BitSet getBitSet (String issn) {
      Integer recno = issn == null ? null : (Integer)issnRecnos.get(issn);
      return recno == null ? null : getBitSet(recno.intValue());
    }

    /**
     * Arguments are the section name, the first record number, and the end number, which is
     * excluded. Merged records go to recs.out.
     */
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
    // Keeps header fields 0 and 8. Field 1 is copied from field 1 inside the IHB record's field 0,
    // when that exists; getRecord nests the IHB record last under its result.
    for (t=dHeader.child(); t != null; t=t.next())
      if (t.fldid() == 0 || t.fldid() == 8)
        root.daddDir(t);
    for (t=dIHB.child(); t.next() != null; t=t.next())
      ;
    for (t=t.child(); t != null; t=t.next())
      if (t.fldid() == 0) break;
    if (t != null) {
      for (t=t.child(); t != null; t=t.next())
        if (t.fldid() == 1) break;
      if (t != null) 
        root.daddNum(1, (byte) 2, t.dgetNum());
    }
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
