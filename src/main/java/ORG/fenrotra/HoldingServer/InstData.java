/*
 * Loads institution, group and region reference tables from files named in one ini section into
 * static Hashtables, then answers lookups from those tables. initInstData runs the loaders in a
 * fixed order. First the count file supplies the record counts, then the BER institution file
 * fills Institutions and the symbol index, and a text file adds names. A BER institution-group
 * file then attaches group symbols, a BER group file fills Groups, and a text file fills Regions.
 * The order matters because later loaders read the counts or look up entries made by earlier ones.
 * Messages go through traceLog to a chosen PrintStream or standard output, and main drives a load
 * from the command line.
 */
package ORG.fenrotra.HoldingServer;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.BufferedBerStream;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.util.IniFile;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class InstData {
	   // The DEBUG flag prints voluminous, but very useful debugging info
   private static boolean DEBUG = false;
   /**
    * Set by a -d option other than -debug; dumps the tables after the group and region steps only.
    */
   private static boolean DUMP_DATA = false;
   
   private static final String CLASS = "InstData";
   public static final String INSTDATA_SECTION = "InstData";
   /**
    * Total bytes per fixed-length record in the institution info file, 12-byte prefix included;
    * initInstData replaces it with the ini value inst_info_len, also defaulting to 84.
    */
   private static int InstInfoLen = 84;
   /**
    * Destination for traceLog; while null, messages go to standard output.
    */
   private static PrintStream InstDataLog = null;
   public static final int INST_SYM_LEN = 3;
   public static final int GROUP_SYM_LEN = 4;
   public static final int STATE_CODE_LEN = 2;
   public static final int COUNTRY_CODE_LEN = 2;

   /**
    * Initial capacities for the tables; they are created with load factor 1, so a table rehashes
    * only when its entry count exceeds its capacity.
    */
   private static final int INST_SIZE = 30000;   // number of institution records
   private static final int GROUP_SIZE = 1000;   // number of group records
   private static final int REGION_SIZE = 300;      // number of region records

   /**
    * Record counts read from the count file by initInstCount; they fix how many records
    * initInstInfo and initGroupInfo read.
    */
   public static long NumInsts = 0;
   public static long NumGroups = 0;
   // instStructures
   private static Hashtable Institutions = null;	
   /**
    * Group symbol prefix of GROUP_SYM_LEN characters to GroupInfo, filled by initGroupInfo.
    */
   private static Hashtable Groups = null;	
   /**
    * First INST_SYM_LEN characters of an institution symbol to its institution number as a Long; a
    * later record with the same prefix replaces the earlier entry.
    */
   private static Hashtable InstIndex = null;
   /**
    * Region key prefix of STATE_CODE_LEN characters to the rest of its line, filled by
    * initRegionInfo.
    */
   private static Hashtable Regions = null;	

   /**
    * Returns true only when every loader succeeds; the first loader that returns false ends the
    * run, leaving the tables partly built. Any exception raised inside is caught here and also
    * reported as false.
    */
   public static boolean initInstData (IniFile iniFile, String instDataSection)
      throws FileNotFoundException, IOException, EOFException, NullPointerException
   {
      final String method = "initInstData";
      
      try {
         long stime = System.currentTimeMillis();
         String instSymFile = null;
         String instCountFile = null;      
         String instInfoFile = null;   
         String instGroupFile = null;   
         String groupInfoFile = null;   
         String regionFile = null;   
   
         if (iniFile == null) 
            return false;					
   
         // Reads each file name from the ini section; a missing key gives each loader a null name,
         // which its FileInputStream constructor turns into a logged false.
         instSymFile = iniFile.getValue(instDataSection, "inst_sym_file");
         instCountFile = iniFile.getValue(instDataSection, "inst_count_file");
         instInfoFile = iniFile.getValue(instDataSection, "inst_info_file");
         instGroupFile = iniFile.getValue(instDataSection, "inst_Group_file");
         groupInfoFile = iniFile.getValue(instDataSection, "group_info_file");
         regionFile = iniFile.getValue(instDataSection, "region_file");
         
         InstInfoLen = iniFile.getIntValue(instDataSection, "inst_info_len", 84);
         
         // Must run first: initInstInfo and initGroupInfo loop exactly NumInsts and NumGroups
         // times.
         if (!initInstCount (instCountFile)) {
            traceLog ("InstData: " + method + ": " + "Error Initializing instCountFile.\n");
            return false;
         }
        
         Runtime rt = Runtime.getRuntime();
         long mtime = System.currentTimeMillis();
         
         if (!initInstInfo (instInfoFile)) {
            traceLog ("InstData: " + method + ": " + "Error Initializing instInfoFile.\n");
            return false;
         }

         traceLog ("\nTime to initialize cvtinst is: " + (System.currentTimeMillis()-mtime));
         // A gc before each memory report makes the used-memory figure reflect what the loaded
         // tables retain.
         rt.gc();
         traceLog("totalmem = " + rt.totalMemory());
         traceLog("free mem = " + rt.freeMemory());
         traceLog("mem used = " + (rt.totalMemory() - rt.freeMemory()));
         traceLog ("Institutions size = " + Institutions.size());
         traceLog ("InstIndex size = " + InstIndex.size());
         
         if (DEBUG) {
            dumpInstInfo();
            dumpInstIndex();
         }      

         mtime = System.currentTimeMillis();
         // Names are looked up through InstIndex, so this must follow initInstInfo.
         if (!initInstNames (instSymFile)) {
            traceLog ("InstData: " + method + ": " + "Error Initializing instSymFile.\n");
            return false;
         }

         traceLog ("\nTime to update instnames is: " + (System.currentTimeMillis()-mtime));
         rt.gc();
         traceLog("totalmem = " + rt.totalMemory());
         traceLog("free mem = " + rt.freeMemory());
         traceLog("mem used = " + (rt.totalMemory() - rt.freeMemory()));
         if (DEBUG)
            dumpInstInfo();
         
         mtime = System.currentTimeMillis();
         // Group links are looked up by institution number in Institutions, so this too needs
         // initInstInfo done.
         if (!initInstByGrps (instGroupFile)) {
            traceLog ("InstData: " + method + ": " + "Error Initializing instByGroupFile.\n");
            return false;
         }
   
         traceLog ("\nTime to initialize instbygroup is: " + (System.currentTimeMillis()-mtime));
         rt.gc();
         traceLog("totalmem = " + rt.totalMemory());
         traceLog("free mem = " + rt.freeMemory());
         traceLog("mem used = " + (rt.totalMemory() - rt.freeMemory()));
         if (DEBUG || DUMP_DATA)
            dumpInstInfo();
   
         mtime = System.currentTimeMillis();
   
         if (!initGroupInfo (groupInfoFile)) {
            traceLog ("InstData: " + method + ": " + "Error Initializing groupInfoFile.\n");
            return false;
         }
   
         traceLog ("\nTime to initialize group is: " + (System.currentTimeMillis()-mtime));
         rt.gc();
         traceLog("totalmem = " + rt.totalMemory());
         traceLog("free mem = " + rt.freeMemory());
         traceLog("mem used = " + (rt.totalMemory() - rt.freeMemory()));
         traceLog ("Groups size = " + Groups.size());
         if (DEBUG || DUMP_DATA)
            dumpGroupInfo();
         
         mtime = System.currentTimeMillis();
         
         if (!initRegionInfo (regionFile)) {
            traceLog ("InstData: " + method + ": " + "Error Initializing regionInfoFile.\n");
            return false;
         }
   
         traceLog ("\nTime to initialize region is: " + (System.currentTimeMillis()-mtime));
         rt.gc();
         traceLog("totalmem = " + rt.totalMemory());
         traceLog("free mem = " + rt.freeMemory());
         traceLog("mem used = " + (rt.totalMemory() - rt.freeMemory()));
         
         traceLog ("Regions size = " + Regions.size());
         if (DEBUG || DUMP_DATA) 
            dumpRegionInfo();

         System.out.println("Time to initialize InstData was: " + (System.currentTimeMillis() - stime));
         return true;
      } catch (Exception e) {
         System.err.println("InstData: " + method + ": " + e.toString());
         return false;
      }
   }   

   /**
    * Reads the whole count file into memory and decodes two 4-byte big-endian integers from its
    * first eight bytes. A file shorter than eight bytes goes out of array range, and the catch
    * turns that into false.
    */
   private static boolean initInstCount (String fileName) 
      throws FileNotFoundException, IOException, EOFException, NullPointerException
   {
      final String method = "initInstCount";
      FileInputStream in = null;
       
      try {
         in = new FileInputStream (fileName);
      } catch (FileNotFoundException e) {
         traceLog ("InstData: " + method + ": " + e.toString());
         return false;
      } catch (NullPointerException e) {
         traceLog ("InstData: " + method + ": " + e.toString());
         return false;
      }
      
      try {
         File file = new File(fileName);    

         if (DEBUG)
            traceLog("InstCountFile length = " + file.length());

         // Sizes the buffer from the file length, so the read loop below fills the whole file.
         byte[] buf = new byte[(int)file.length()];
         
         int thisRead = 0;
         int numRead = 0;
         // read may return fewer bytes than asked, so reading repeats at the advancing offset
         // until it returns 0 or -1.
         while ((thisRead = in.read(buf, numRead, buf.length-numRead)) > 0) {
            numRead += thisRead;
            if (DEBUG) {
               traceLog("numRead = " + numRead + " thisRead = " + thisRead);
            }
         }  
           
         // get the count of institution and group records  
         NumInsts = (((buf[0] & 0xff) << 24) +
                     ((buf[1] & 0xff) << 16) +
                     ((buf[2] & 0xff) << 8) +
                     (buf[3] & 0xff));
         // Bytes 00 00 01 2C decode as 1*256 + 44 = 300.
         NumGroups = (((buf[4] & 0xff) << 24) +
                     ((buf[5] & 0xff) << 16) +
                     ((buf[6] & 0xff) << 8) +
                     (buf[7] & 0xff));
         traceLog("\nNumInsts = " + NumInsts);
         traceLog("NumGroups = " + NumGroups);
         return true;
      } catch (Exception e) {
         System.err.println("InstData: " + method + ": " + e.toString());
         return false;
      } finally {
         closeQuietly(in);
      }
   }
                                                                                
   /**
    * Reads exactly NumInsts fixed-size records and fills Institutions and InstIndex from them.
    * Running short of records or hitting a bad record makes the catch return false.
    */
   private static boolean initInstInfo (String fileName) 
      throws FileNotFoundException, IOException, EOFException, NullPointerException
   {
      final String method = "initInstInfo";
      FileInputStream in = null;
       
      try {
         in = new FileInputStream (fileName);
      } catch (FileNotFoundException e) {
         traceLog ("InstData: " + method + ": " + e.toString());
         return false;
      } catch (NullPointerException e) {
         traceLog ("InstData: " + method + ": " + e.toString());
         return false;
      }
      
      try {
         BufferedBerStream berStream = new BufferedBerStream (in);
         BerString berRec = null;
                                                                                
         // Both tables are created fresh here, so a second call discards any earlier contents.
         Institutions = new Hashtable (INST_SIZE, 1);
         InstIndex = new Hashtable (INST_SIZE, 1);
         // Add the records from the BER encoded INST file to the institution tables.
         // Each fixed-length record has a 12 byte prefix and is padded to InstInfoLen.
                                                                                
         traceLog ("\nInitializing Inst Info ......");
         for (int i=0; i<NumInsts; i++) {
            // Each record starts with a 12-byte prefix that is skipped before the BER string is
            // read.
            in.skip(12);
            berRec = berStream.readBerString();
            if (DEBUG)
               traceLog(berRec.toString());
            DataDir dir = new DataDir(berRec);
            if (DEBUG) {      
               traceLog("dir = " + dir);
               traceLog("dir recLen = " + dir.recLen());
            }

            // Skips the padding to the next record boundary: with InstInfoLen 84 and a record
            // length of 50, 84 - 12 - 50 = 22 bytes are skipped.
            in.skip(InstInfoLen - 12 - dir.recLen());            

            // A null from getInstInfo(DataDir) makes the next lines throw, which ends the load
            // with false.
            InstInfo instInfo = getInstInfo(dir);
            
            if (DEBUG)
               traceLog(instInfo.toString());   
               
            Institutions.put(new Long(instInfo.InstNum), instInfo);   
            // A symbol shorter than INST_SYM_LEN characters makes substring throw, which also ends
            // the load with false.
            InstIndex.put(instInfo.InstSym.substring(0, INST_SYM_LEN), new Long(instInfo.InstNum));  
         }
         return true;
      } catch (Exception e) {
         System.err.println("InstData: " + method + ": " + e.toString());
         return false;
      } finally {
         closeQuietly(in);
      }
   }

   /**
    * Adds a display name to each known institution from a text file whose lines hold a symbol,
    * padding, the name, and a run of three spaces.
    */
   private static boolean
   initInstNames (String fileName) throws FileNotFoundException, IOException, EOFException, NullPointerException
   {
      final String method = "initInstNames";
      FileInputStream infile = null;

      try {
         infile = new FileInputStream(fileName);
      } catch (FileNotFoundException e) {
         traceLog("InstData: " + method + ": " + e.toString());
         return false;
      } catch (NullPointerException e) {
         traceLog("InstData: " + method + ": " + e.toString());
         return false;
      }

      BufferedReader in = new BufferedReader(new FileReader(fileName)); 
      traceLog("\nInitializing inst.sym...");

      String line = null;
      String rest = null;
      String cty = null;
      String state = null;
      String instsym = null;
      String instname = null;
      String ill = null;
      int index = 0;

      try {
         while ((line = in.readLine()) != null) {
            // The delimiter string is treated as a set of characters, so tokens split on single
            // spaces; a line with one token only carries no name and is passed over.
            StringTokenizer st = new StringTokenizer(line, "   ");
            instsym = st.nextToken();
            
            if(st.hasMoreTokens()){
               // The name is taken to start at column 6. For the line "ABC   First Bank   X", rest
               // is "First Bank   X" and the name ends before the first three-space run, giving
               // "First Bank".
               rest = line.substring(6);
               index = rest.indexOf("   ");
               // If rest holds no three-space run, indexOf gives -1 and substring throws an
               // unchecked exception. The catches here do not handle it, so it reaches
               // initInstData, which returns false.
               instname = rest.substring(0, index);
               if (DEBUG)
                  traceLog("instname='" + instname + "'");
               InstInfo instInfo = getInstInfo(instsym);
               // Unknown symbols are logged and skipped without failing the load.
               if (instInfo == null) {
                  traceLog ("InstData: " + method + ": " + 
                     "Error: instsym=(" + instsym + ") not exist.\n");
                  continue;
               }
               instInfo.setInstName(instname);  
               // Puts the same object back under its own number, so the table's contents are
               // unchanged apart from the name just set.
               Institutions.put(new Long(instInfo.InstNum), instInfo);
            }
         }
         in.close();
         return true;
      } catch (EOFException e) {
         System.err.println("InstData: " + method + ": " + e.toString());
         return false;
      } catch (IOException e) {   
         System.err.println("InstData: " + method + ": " + e.toString());
         return false;
      } catch (NullPointerException e) {
         traceLog("InstData: " + method + ": " + e.toString());
         return false;   
      } finally {
         closeQuietly(infile);
         closeQuietly(in);
      }
   }

   /**
    * Reads BER records until the stream returns null or throws EOFException; both count as a
    * normal end.
    */
   private static boolean
   initInstByGrps (String fileName) throws FileNotFoundException, IOException, EOFException, NullPointerException
   {
      final String method = "initInstByGrps";
      FileInputStream in = null;

      try {
         in = new FileInputStream(fileName);
      } catch (FileNotFoundException e) {
         traceLog("InstData: " + method + ": " + e.toString());
         return false;
      } catch (NullPointerException e) {
         traceLog("InstData: " + method + ": " + e.toString());
         return false;
      }

      BufferedBerStream berStream = new BufferedBerStream(in);
      BerString berRec = null;

      traceLog("\nInitializing InstByGrps ......");
      try {
         while ((berRec = berStream.readBerString()) != null) {
            if (DEBUG)
               traceLog(berRec.toString());
            DataDir dir = new DataDir(berRec);
            if (DEBUG) {
               traceLog("dir = " + dir);
               traceLog("dir recLen = " + dir.recLen());
            }

            // setGrpsByInst catches and prints its own errors, so one bad record does not stop the
            // remaining records from loading.
            setGrpsByInst(dir);
         }
         return true;
	} catch (EOFException e) {
 		return true;
      } catch (IOException e) {
         System.err.println("InstData: " + method + ": " + e.toString());
		 return false;
      } catch (NullPointerException e) {
         traceLog("InstData: " + method + ": " + e.toString());
		 return false;
	  } finally {
	     closeQuietly(in);
	  }
   }

   /**
    * Reads exactly NumGroups BER records into a fresh Groups table keyed by the first
    * GROUP_SYM_LEN characters of each group symbol. EOFException or IOException gives false. Other
    * exceptions, such as a null GroupInfo, reach initInstData, which returns false.
    */
   private static boolean initGroupInfo (String fileName) 
      throws FileNotFoundException, IOException, EOFException, NullPointerException
   {
      final String method = "initGroupInfo";
      FileInputStream in = null;
       
      try {
         in = new FileInputStream (fileName);
      } catch (FileNotFoundException e) {
         traceLog ("InstData: " + method + ": " + e.toString());
         return false;
      } catch (NullPointerException e) {
         traceLog ("InstData: " + method + ": " + e.toString());
         return false;
      }
      
      try {
         BufferedBerStream berStream = new BufferedBerStream (in);
         BerString berRec = null;
                                                                                
         // Add the records from the BER encoded GROUP INFO file to the Groups Hashtable.
                                                                                
         Groups = new Hashtable (GROUP_SIZE, 1);
         traceLog ("\nInitializing Group Info ......");
         for (int i=0; i<NumGroups; i++) {
            berRec = berStream.readBerString();
            if (DEBUG)
               traceLog(berRec.toString());
            DataDir dir = new DataDir(berRec);
            if (DEBUG) {      
               traceLog("dir = " + dir);
               traceLog("dir recLen = " + dir.recLen());
            }

            GroupInfo groupInfo = getGroupInfo(dir);
            if (DEBUG)
               traceLog(groupInfo.toString());   
            Groups.put(groupInfo.GroupSymbol.substring(0, GROUP_SYM_LEN), groupInfo);
         }
         return true;
      } catch (EOFException e) {
         System.err.println("InstData: " + method + ": " + e.toString());
         return false;
      } catch (IOException e) {   
         System.err.println("InstData: " + method + ": " + e.toString());
         return false;
      } finally {
         closeQuietly(in);
      }
   }

   /**
    * Fills Regions from a text file whose lines are a key, one space, then a list. For "NE CT MA
    * ME", the key "NE" maps to "CT MA ME".
    */
   private static boolean initRegionInfo (String fileName) 
      throws FileNotFoundException, IOException, EOFException, NullPointerException
   {
      final String method = "initRegionInfo";
      FileInputStream infile = null;
      BufferedReader in = null;
       
      try {
         infile = new FileInputStream (fileName);
      } catch (FileNotFoundException e) {
         traceLog ("InstData: " + method + ": " + e.toString());
         return false;
      } catch (NullPointerException e) {
         traceLog ("InstData: " + method + ": " + e.toString());
         return false;
      }
      
      try {
         in = new BufferedReader(new FileReader(fileName)); 
         Regions = new Hashtable(REGION_SIZE, 1);

         traceLog ("\nInitializing Region Info ...");
         String line = null;
         String key = null;
         String states = null;
         int index = 0;
         
         while ((line = in.readLine()) != null) {
            // A blank line makes nextToken throw NoSuchElementException, which the final catch
            // turns into false.
            StringTokenizer st = new StringTokenizer(line, " ");
            key = st.nextToken();
            states = null;
            // Assumes exactly one space follows the key; a line made of the key alone makes
            // substring run past the end and the load fail.
            states = line.substring(key.length()+1);
            if (DEBUG) 
               traceLog("region = " + key + "states = " + states); 
            
            // Only the first STATE_CODE_LEN characters of the key are stored, so keys sharing that
            // prefix overwrite one another.
            Regions.put(key.substring(0, STATE_CODE_LEN), states);
         } //while
         in.close();
         return true;
      } catch (EOFException e) {
         System.err.println("InstData: " + method + ": " + e.toString());
         return false;
      } catch (IOException e) {   
         System.err.println("InstData: " + method + ": " + e.toString());
         return false;
      } catch (NullPointerException e) {
         traceLog ("InstData: " + method + ": " + e.toString());
         return false;
      } catch (Exception e) {
         System.err.println("InstData: " + method + ": " + e.toString());
         return false;
      } finally {
         closeQuietly(infile);
         closeQuietly(in);
      }
   }
   
   /**
    * Maps an institution number to its stored symbol through getInstSym's lookup in Institutions.
    * Unknown numbers, and calls made before loading, return null. Like the other public getters,
    * it synchronizes on the class.
    */
   public static synchronized String getInstSym (long instNum) {
      final String method = "getInstSym";
      if (DEBUG) {
         traceLog ("InstData: " + method + ":" + "instNum = " + instNum); 
      }
      
      try {
         InstInfo instInfo = getInstInfo (instNum);
         if (instInfo == null) {
            traceLog ("InstData: " + method + ":" +
                                      "Error: NULL instInfo for instNum = " + instNum);
            return null;
         }
          
         if (DEBUG)
            traceLog ("InstData: " + method + ":" + "instSym = " + instInfo.InstSym); 
         return instInfo.InstSym;
      } catch (Exception e) {
         System.err.println("InstData: " + method + ": " + e.toString());
         return null;
      }
   }

   /**
    * Looks up the number for the symbol's first three characters. It returns 0 when the symbol is
    * unknown, too short or null, because the resulting exception is caught.
    */
   public static synchronized long getInstNum (String instSym) {
      final String method = "getInstNum";
      Long instNumO = null;
      long instNum = 0;
      
      if (DEBUG)
         traceLog("InstData: " + method + ": " + "instSym = " + instSym);

      try {
         instNumO = (Long) InstIndex.get(instSym.substring(0, 3));
         instNum = instNumO.longValue();
         if (DEBUG) 
            traceLog("InstData: " + method + ": " + "instnum = " + instNum);
         return instNum;
      } catch (Exception e) {
         System.err.println("InstData: " + method + ": " + e.toString());
         return 0;
      }      
   }
   
   /**
    * Direct lookup by number; returns null for unknown numbers but throws NullPointerException if
    * called before initInstInfo has created the table.
    */
   public static synchronized InstInfo getInstInfo (long instNum) {
      final String method = "getInstInfo";
      if (DEBUG)
         traceLog ("InstData: " + method + ":" + "instNum = " + instNum);

      InstInfo instInfo = (InstInfo) Institutions.get(new Long(instNum));   
      if (DEBUG)
         traceLog(String.valueOf(instInfo));
      return instInfo;   
   }

   /**
    * Goes through InstIndex using only the symbol's first INST_SYM_LEN characters, so "ABCD" and
    * "ABC" find the same institution. Misses are logged and give null.
    */
   public static synchronized InstInfo getInstInfo (String instSym) {
      final String method = "getInstInfo";
      Long instNumO = null;      
      InstInfo instInfo = null;      

      if (DEBUG)
         traceLog("InstData: " + method + ": " + "instSym = " + instSym);

      try {
         instNumO = (Long)InstIndex.get(instSym.substring(0, INST_SYM_LEN));
         if (instNumO == null) {
            traceLog ("InstData: " + method + ": " +
                   "Error: instSym = " + instSym + " not exist in InstIndex.");
            return null;
         }
         
         instInfo = (InstInfo) Institutions.get(instNumO);
         
         if (DEBUG)
            traceLog(instInfo.toString());
            
         return instInfo;
      } catch (Exception e) {
         System.err.println("InstData: " + method + ": " + e.toString());
         return null;
      }
   }

   /**
    * Builds an InstInfo by walking the record's child fields and keeping the value of each
    * recognised field id. Unrecognised ids are ignored, and absent fields stay 0 or null. The name
    * is passed as null and filled in later by initInstNames.
    */
   private static InstInfo getInstInfo (DataDir dir) {
      final String method = "getInstInfo";
      DataDir parm = null;
      DataDir subparm = null;
      long instnum = 0;
      String instsym = null;
      String state = null;
      String country = null;
      String grpsyms = null;
      char illstatus = 0;
      char insttype = 0;

      if (DEBUG)
         traceLog ("Inst DIR:\n" + dir.toString());

      try {
         parm = dir.child();
         // If a field id repeats, the later value wins because each case simply overwrites its
         // variable.
         while (parm != null) {
            switch (parm.fldid()) {
              case 203:
                instnum = parm.dgetNum();
                break;
      
              case 204:
                instsym = parm.dgetChar();
                break;
      
              case 208:
                state = parm.dgetChar();
                break;
      
              case 209:
                country = parm.dgetChar();
                break;
      
              case 210:
                // The numeric field value is narrowed to a char, keeping only its low 16 bits.
                illstatus = (char)parm.dgetNum();
                break;
                
              case 211:
                insttype = (char)parm.dgetNum();
                break;
                
              case 292:
                grpsyms = parm.dgetChar();
                break;
      
              default:
                break;
            }
            parm = parm.next();
         }
      
         InstInfo instInfo = new InstInfo(
                instnum, instsym, null, state, country, illstatus, insttype, grpsyms);
          
         if (DEBUG)
            traceLog (instInfo.toString());

         return instInfo;
      } catch (Exception e) {
         System.err.println("InstData: " + method + ": " + e.toString());
         return null;
      }
   }

   /**
    * Looks up a group by the first GROUP_SYM_LEN characters of the given symbol. A shorter symbol
    * makes substring throw, and a null symbol throws as well; neither is caught here.
    */
   public static synchronized GroupInfo getGroupInfo (String groupSym) {
      final String method = "getGroupInfo";
      
      if (DEBUG)
         traceLog("InstData: " + method + ":" + "groupSym = " + groupSym);
   
      GroupInfo groupInfo = (GroupInfo) Groups.get(groupSym.substring(0, GROUP_SYM_LEN));   
      if (DEBUG)
         traceLog(String.valueOf(groupInfo));
   
      return groupInfo;   
   }

   /**
    * Builds a GroupInfo from the record's child fields in the same way as getInstInfo(DataDir):
    * the last value of each known id is kept and any other id is ignored.
    */
   private static GroupInfo getGroupInfo (DataDir dir) {
      final String method = "getGroupInfo";
      DataDir parm = null;
      DataDir subparm = null;
      int instnums = 0;
      String groupsym = null;
      String groupname = null;
      String instsyms = null;
      int grouptype = 0;

      if (DEBUG)
         traceLog ("Group DIR:\n" + dir.toString());
   
      try {
         parm = dir.child();
         while (parm != null) {
            switch (parm.fldid()) {
              case 292:
                groupsym = parm.dgetChar();
                break;
      
              case 293:
                instnums = parm.dgetNum();
                break;
      
              case 297:
                grouptype = parm.dgetNum();
                break;
      
              case 296:
                groupname = parm.dgetChar();
                break;
                
              case 295:
                instsyms = parm.dgetChar();
                break;
      
              default:
                break;
            }
            parm = parm.next();
         }
      
         GroupInfo groupInfo = new GroupInfo(
                groupsym, groupname, grouptype, instsyms, instnums);

         if (DEBUG)
            traceLog (groupInfo.toString());

         return groupInfo;
      } catch (Exception e) {
         System.err.println("InstData: " + method + ": " + e.toString());
         return null;
      }
   }

   /**
    * Returns the stored list for the region's first STATE_CODE_LEN characters, or null when none
    * is stored.
    */
   public static synchronized  String getRegion(String region) {
      final String method = "getRegion";

      if (DEBUG)
         traceLog ("InstData: " + method + ":" + "region = " + region);

      String states = (String)(Regions.get(region.substring(0, STATE_CODE_LEN)));
      if (DEBUG)
         traceLog(states);
      return states;
   }

   /**
    * Attaches group symbols to an existing institution, found by the number carried in the record.
    * A record whose number is missing or unknown is logged and changes nothing, and any exception
    * is printed rather than passed on.
    */
   private static void setGrpsByInst (DataDir dir) {
      final String method = "setGrpsByInst";
      DataDir parm = null;
      DataDir subparm = null;
      long instnum = 0;
      String instsym = null;
      String grpsyms = null;

      try {
		 parm = dir.child();
		 while (parm != null) {
			 switch (parm.fldid()) {
			 case 292:
			     grpsyms = parm.dgetChar();
			     break;
	     
	         case 294:
	             // No break here: after the number is read, this same field is also read as text
	             // into instsym.
	             instnum = parm.dgetNum();
	             // falls through
	         case 295:
	             instsym = parm.dgetChar();
	             break;
	     
	         default:
	             break;
			 }
		     parm = parm.next();
	     }

	     if (DEBUG)
	         traceLog("instnum=(" + instnum + ")" + "\t"+
	         		  "instsym=(" + instsym + ")" + "\t" +
	        		  "grpsyms=" + grpsyms);   

		 // A record with no number field looks up 0 here.
		 InstInfo instInfo = getInstInfo(instnum);
         if (instInfo == null) {
             traceLog("Error: instnum=(" + instnum + ")" + "\t"+
                     "instsym=(" + instsym + ")" + "\t" +
                     "grpsyms=" + grpsyms);
            return;
         }
        
         // Group symbols must be set before getGACs is called on the same object.
         instInfo.setGroupSyms(grpsyms);
         instInfo.getGACs();
         Institutions.put(new Long(instInfo.InstNum), instInfo);
	  } catch (Exception e) {
		  System.err.println("InstData: " + method + ": " + e.toString());
      }
   }
   
   
   /**
    * Prints every InstInfo in the table's own key order, which is not sorted.
    */
   public static void dumpInstInfo() {
      final String method = "dumpInstInfo";
   
      try {
         Enumeration e = Institutions.keys(); 
         traceLog("Institutions size = " + Institutions.size());
         traceLog("\nDumpInst:\n");
         while (e.hasMoreElements()) {
            Long key = (Long) e.nextElement();
            InstInfo instInfo = (InstInfo)Institutions.get(key);
            traceLog(instInfo.toString());
         }
      } catch (Exception e) {
         System.err.println("InstData: " + method + ": " + e.toString());
      }
   }

   /**
    * Lists each indexed symbol prefix with its number, printed after narrowing to int.
    */
   public static void dumpInstIndex() {
      final String method = "dumpInstIndex";
   
      try {
         Enumeration e = InstIndex.keys(); 
         traceLog("InstIndex size = " + InstIndex.size());
         traceLog("\nDumpInstIndex:\n");
         while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            Long instnumo = (Long)InstIndex.get(key);
            int instnum = instnumo.intValue();
            traceLog("instsym = (" + key + "); instnum = (" + instnum + ")");      
         }
      } catch (Exception e) {
         System.err.println("InstData: " + method + ": " + e.toString());
      }
   }

   /**
    * Reads each entry back through the synchronized getGroupInfo, so a key shorter than
    * GROUP_SYM_LEN would throw and end the dump.
    */
   public static void dumpGroupInfo() {
      final String method = "dumpGroupInfo";
   
      try {
         Enumeration e = Groups.keys(); 
         traceLog ("Groups size = " + Groups.size());
         traceLog ("\nDumpGroup:\n");
         while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            GroupInfo groupInfo = getGroupInfo(key);
            traceLog(groupInfo.toString());
         }
      } catch (Exception e) {
         System.err.println("InstData: " + method + ": " + e.toString());
      }
   }

   /**
    * Like dumpGroupInfo, each entry is read back through getRegion.
    */
   public static void dumpRegionInfo() {
      final String method = "dumpRegionInfo";
   
      try {
         Enumeration e = Regions.keys(); 
         traceLog("Regions size = " + Regions.size());
         traceLog("\nDumpRegion:\n");
         while (e.hasMoreElements()) {
            String key = (String) e.nextElement();   
            String states = getRegion(key);
            traceLog(
               "Region(" + key + ") States(" + states + ")");
         }
      } catch (Exception e) {
         System.err.println("InstData: " + method + ": " + e.toString());
      }
   }

   /**
    * Sends later traceLog output back to standard output.
    */
   public static void logInit () {
      final String method = "logInit";
      InstDataLog = null;
   }
      
   /**
    * Opens the named file, replacing any existing content, with autoflush on so each println
    * reaches the file at once. If it cannot be opened, the error is printed and the previous log
    * stays in use.
    */
   public static void logInit (String logFile) {
      final String method = "logInit";
      try {
         InstDataLog = new PrintStream(new FileOutputStream(logFile), true);
      } catch (FileNotFoundException e) {
         System.err.println("InstData: " + method + ": " + e.toString());
      } catch (IOException e) {
         System.err.println("InstData: " + method + ": " + e.toString());
      } catch (Exception e) {
         System.err.println("InstData: " + method + ": " + e.toString());
      }
   }
                        
   public static void logInit (PrintStream log) {
      final String method = "logInit";
      InstDataLog = log;
   }

   /**
    * Every trace message goes through here, so logInit decides where all of them appear.
    */
   private static void traceLog (String msg) {
      if (InstDataLog != null)
         InstDataLog.println(msg);
      else
         System.out.println(msg);   
   }

   /**
    * Lets finally blocks close streams without an IOException from close replacing the method's
    * return value; a null argument is ignored.
    */
   private static void closeQuietly (Closeable c) {
      if (c == null)
         return;
      try {
         c.close();
      } catch (IOException e) {
         System.err.println("InstData: closeQuietly: " + e.toString());
      }
   }

   /**
    * Takes the ini file path first, then options. -debug sets DEBUG. Any other -d option sets
    * DUMP_DATA and, like -o, treats text after the two option characters as a log file name. The
    * process exits with 1 on bad arguments or a failed load.
    */
   public static void main (String[] args) throws IOException {
      final String method = "main";
      String s = null;
             
      Runtime rt = Runtime.getRuntime();
      long mtime = System.currentTimeMillis();
   
      if (args.length == 0) {
         System.out.println("Usage: java ORG.fenrotra.HoldingServer.InstData <iniFile> <Options>\n");
         System.exit(1);
      }
      
      IniFile iniFile = null;
      try {
         iniFile = new IniFile(args[0]);
      } catch (IOException e) {
         System.err.println ("InstData: " + method + ": " + e.toString());
         System.exit(1);
      } catch (NullPointerException e) {
         traceLog ("InstData: " + method + ": " + e.toString());
         System.exit(1);
      }

      // Resets logging to standard output before options are read, so a log file named in the
      // options takes effect for the whole load.
      logInit();
      for (int i=1; i < args.length; ++i) {
         if (args[i].charAt(0) == '-') {
            switch (Character.toLowerCase(args[i].charAt(1))) {
            case 'd':
               // Compares characters 1 to 5 of the argument with "debug", ignoring case, so
               // "-debug" and "-DEBUG" both match.
               if (args[i].regionMatches(true, 1, "debug", 0, 5)) {
                  DEBUG = true;
                  break;
               }
               // For example, "-dx.log" sets DUMP_DATA and then falls into the 'o' case, which
               // sends the log to x.log; a bare "-d" only sets the flag.
               DUMP_DATA = true;
               // falls through
            case 'o':
               if (args[i].length() > 2)
                  logInit(args[i].substring(2));
               break;
            }
         }
      }   

      // Uses the fixed section name "InstData" in the ini file.
      if (!initInstData(iniFile, INSTDATA_SECTION)) {
         traceLog("ERROR Initializing InstData.\n");
         System.exit(1);
      }

      traceLog("\nTotal time is: " + (System.currentTimeMillis()-mtime));
      rt.gc();
      traceLog("Total mem used = " + (rt.totalMemory() - rt.freeMemory()));
   }

}
