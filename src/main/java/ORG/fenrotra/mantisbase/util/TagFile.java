/*
 * Keeps a two-way map between tag names and integer tag numbers, loaded from a text tag file whose
 * lines read "name number [blankOK]", with '#' starting a comment. The constructors take the raw
 * text from the file or from a given string and parse it into a name table and a number table.
 * getTagNum assigns a number to an unknown name, either a fixed one for a few special names or one
 * past the highest seen. printTagNums appends entries not yet on disk to the file. In lock-server
 * mode getTagNum does this itself under a named lock, so several processes share one numbering.
 */
package ORG.fenrotra.mantisbase.util;

import ORG.fenrotra.lock.LockClient;
import ORG.fenrotra.lock.LockResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

//******************************************************************************
// TagFile Class
//******************************************************************************
@SuppressWarnings(value = { "unchecked" })
public class TagFile
{
    private Hashtable tags = new Hashtable();// 'name' => TagEntry
    private Hashtable nums = new Hashtable();// 'num' => TagEntry
    // The values are Integer objects. A name present here counts as already in the file, so
    // printTagNums skips it.
    private Hashtable onDisk = new Hashtable();// 'name' => 'num'

    // Set when getTagNum adds an entry. printTagNums does nothing while it is false and sets it
    // again if its write fails.
    private boolean hasChanged = false;
    // File timestamp from the last read or write. getTagNum compares it with the file's current
    // timestamp to detect tags appended by another process.
    private long lastModified = 0L;
    private File tagfileFile = null;
    // True only with the lock-server constructor. In that mode an unknown tag triggers locking, a
    // possible reload and an immediate write-back.
    private boolean updateOnDisk = false;

    private String tagfile = null;
    private String tagdata = null;
    private String tagdata_win = null;
    private LockClient lc = null;
    // Built from the tag file path, so processes using the same path contend for the same lock.
    private String lockKey = null;

    // When PCDATA, ATTRIBUTE, MANTISGROUP and ID are missing from the file, getTagNum gives them
    // the fixed numbers 1, 2, 3 and 10.
    public final static String PCDATA = "PCDATA";
    public final static String TOKEN = "MANTIS:token";
    public final static String ATTRIBUTE = "Attribute";
    public final static String MANTISGROUP = "MANTIS:Group";
    public final static String MANTISACCEPT = "MANTIS:accept";
    public final static String MANTISID = "MANTIS:id";
    public final static String MANTISWILDCARD = "MANTIS:wildcard";
    public final static String MANTISPATTERN = "MANTIS:pattern";
    public final static String MANTISRECURSE = "MANTIS:recurse";
    public final static String MANTISDATAORDER = "MANTIS:dataOrder";
    public final static String RDFVALUE = "RDF:Value";
    public final static String RDFTYPE = "RDF:Type";
    public final static String ID = "ID";

    public TagFile()
    {
    }
    
    // The file is loaded before the lock client is created, and write-back is enabled last.
    public TagFile(String tagfile, String host, int port)
    {
        this.tagfile = tagfile;
        loadTagDataFromFile();
        loadTagNums();
        this.lockKey = "TagFileKey:"+tagfile;
        this.lc = new LockClient(host, port);
        this.updateOnDisk = true;
    }// end public TagFile

    public TagFile(String tagfile)
    {
        this.tagfile = tagfile;
        loadTagDataFromFile();
        loadTagNums();
    }// public TagFile(String tagfile)

    // Parses the given text instead of reading the file. tagfileFile stays null, but printTagNums
    // still appends to the tagfile path.
    public TagFile(String tagfile, String tagdata)
    {
        this.tagfile = tagfile;
        this.tagdata = tagdata;
        loadTagNums();
    }// end public TagFile

    public String getTagData()
    {
        return tagdata;
    }
    
    public String getTagData_win()
    {
        return tagdata_win;
    }

    public Enumeration getKeys()
    {
        return tags.keys();
    }
    
    public TagEntry getTagEntry(String tag)
    {
        return (TagEntry)tags.get(tag);
    }


    // Returns the number for a tag name and creates one when the name is unknown. Example: if the
    // file's highest number is 57, an unknown "Foo" gets 58 and is added to both tables and to
    // tagdata as "Foo   58". It is then marked for writing.
    public int getTagNum(final String tag)
    {
        TagEntry te = (TagEntry) tags.get(tag);
        if (te == null && updateOnDisk)
        {
            // Retries until the lock server reports status 0, with no limit on attempts.
            LockResponse lr = lc.lock("TagFile", lockKey, "Locking TagFile", 60);
            while (lr.status != 0)
            {
                    lr = lc.lock("TagFile", lockKey, "Locking TagFile", 60);
            }
            // Reloads only when the file is newer than the last read or write, which picks up tags
            // other processes have appended. loadTagNums adds to the tables without clearing them.
            if (lastModified < tagfileFile.lastModified())
            {
                loadTagDataFromFile();
                loadTagNums();
                te = (TagEntry) tags.get(tag);
                // When the reload finds the tag, the lock is released here, because the creation
                // path below, which also unlocks, is skipped.
                if (te != null)
                {
                    Integer i = te.getTagNumInt();
                    if (i != null && updateOnDisk)
                    {
                        lc.unlock("TagFile", lockKey);
                    }
                }
            }
        }
        if (te == null)
        {// couldn't find the tag we were looking for
            int num;
            if (tag.equals(TagFile.PCDATA))
            {// special case
                num = 1;
            }
            else if (tag.equals(TagFile.ATTRIBUTE))
            {// special case
                num = 2;
            }
            else if (tag.equals(TagFile.MANTISGROUP))
            {// special case
                num = 3;
            }
            else if (tag.equals(TagFile.ID))
            {// special case
                num = 10;
            }
            else
            {// give it the next number
                // lastNum starts at 10 and only rises, so a generated number is at least 11 and
                // stays clear of the fixed 1, 2, 3 and 10.
                this.lastNum++;
                num = this.lastNum;
            }
            te = new TagEntry(tag, Integer.toString(num), new Integer(num));
            tags.put(tag, te);
            // Keeps the raw text in step with the tables, so getTagData includes the new line.
            tagdata = (tagdata == null ? "" : tagdata)+tag+"   "+num+"\n";
            if (tag.startsWith("MARC:Tag"))
            {
                // Throwing and catching here only prints a stack trace that shows which caller
                // created a new MARC tag number.
                try
                {
                    throw new Exception("TagFile.getTagNum: new TagEntry(\""+tag+"\", "+num+")");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            nums.put(Integer.toString(num), te);
            hasChanged = true;
            // The new entry is written out before the lock is released, so the next process to
            // reload sees it.
            if (updateOnDisk)
            {
                printTagNums();
                lc.unlock("TagFile", lockKey);
            }
            return num;
        } else
        {
            Integer i = te.getTagNumInt();
            return i.intValue();
        }
    }// end public int getTagNum

    // Looks up a name by its number given as text. An unknown number is returned unchanged, so
    // "99" gives "99".
    public String getTagName(final String num)
    {
        TagEntry te = (TagEntry) nums.get(num);
        if (te == null)
        {
            return num;
        } else
        {
            return te.getTagName();
        }
    }// end public String getTagName

    //****************************************************************************
    // LOAD TAG NUMs
    //****************************************************************************
    private int lastNum = 10;
    private int lastNumLoaded = 10;

    // Parses tagdata line by line into the tables. Example: "Title  12  blankOK  # note" loses its
    // comment and yields tag Title, number 12 and blankOK true, raising lastNum to 12 if it was
    // lower. Lines with fewer than two tokens are skipped, and a third token other than blankOK is
    // ignored. A later line with the same name or number replaces the earlier one.
    private void loadTagNums()
    {
        if (tagdata == null)
        {
            return;
        }
        try
        {
            BufferedReader br = new BufferedReader(new StringReader(tagdata));
            String line;
            boolean blankOK = false;

            while ((line = br.readLine()) != null)
            {
                int i = line.indexOf((int) '#');
                if (i != -1)
                {
                    line = line.substring(0, i);
                }
                StringTokenizer st = new StringTokenizer(line);
                if (!st.hasMoreTokens())
                {
                    continue;
                }
                String tag = st.nextToken();
                if (!st.hasMoreTokens())
                {
                    continue;
                }
                String num = st.nextToken();
                blankOK = false;
                if (st.hasMoreTokens())
                {
                    String aux = st.nextToken();
                    if (aux.equalsIgnoreCase("blankOK"))
                    {
                        blankOK = true;
                    }
                }
                // A line with a non-numeric number is skipped and the load goes on.
                Integer Num;
                try
                {
                    Num = new Integer(num); //Might throw NumberFormatException
                }
                catch (NumberFormatException nfe)
                {
                    System.err.println("Bad number in tagfile '" + tagfile + "' " + nfe);
                    continue;
                }
                int inum = Num.intValue();
                // Records the name as already in the file, so printTagNums will not append it
                // again.
                onDisk.put(tag, Num);
                TagEntry te = new TagEntry(tag, num, Num, blankOK);
                tags.put(tag, te);
                nums.put(num, te);
                if (inum > lastNum)
                {
                    lastNum = inum;
                }
            }
            br.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.err.println("Error reading tagfile '" + tagfile + "' " + e);
        }
        lastNumLoaded = lastNum;
    }// end private void loadTagNums

   // Reads the file into tagdata with newline endings and into tagdata_win with
   // carriage-return-plus-newline endings, and records the file's timestamp first. If the file is
   // missing, both strings keep their previous values, and the later append in printTagNums
   // creates the file.
   private void loadTagDataFromFile()
    {
        if (tagfile == null)
        {
            return;
        }
        try
        {
            if (tagfileFile == null)
            {
                this.tagfileFile = new File(tagfile);
            }
            lastModified = tagfileFile.lastModified();
            BufferedReader br = new BufferedReader(new FileReader(tagfileFile));
            try
            {
                StringBuffer sb = new StringBuffer();
                StringBuffer sb_win = new StringBuffer();
                String line;
                while ((line = br.readLine()) != null)
                {
                    sb.append(line);
                    sb.append("\n");
                    sb_win.append(line);
                    sb_win.append("\r");
                    sb_win.append("\n");
                }
                this.tagdata = sb.toString();
                this.tagdata_win = sb_win.toString();
            }
            finally
            {
                br.close();
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            System.err.println("Can't find tagfile '" + tagfile
                + "' creating a new one.");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.err.println("Error reading tagfile '" + tagfile + "' " + e);
        }
    }// end private void loadTagDataFromFile()

   // Appends every entry not in onDisk to the tag file, with blankOK when flagged, and writes its
   // name alone to a companion ".list" file. Existing lines are never rewritten.
   public void printTagNums()
    {
       // Clearing the flag first and setting it again in the catch makes a failed write retry on
       // the next call.
       if (!hasChanged) return;
       hasChanged = false;
       if (tagfile == null)
        {
            return;
        }
        PrintWriter pw = null;
        PrintWriter pws = null;
        try
        {
            pw = new PrintWriter(new BufferedWriter(new FileWriter(tagfile, true)));
            pws = new PrintWriter(new BufferedWriter(new FileWriter(tagfile+".list", true)));
            Hashtable written = new Hashtable();
            Enumeration keys = tags.keys();
            while (keys.hasMoreElements())
            {
                String key = (String) keys.nextElement();
                TagEntry te = (TagEntry) tags.get(key);
                Integer value = te.getTagNumInt();
                if (!onDisk.containsKey(key))
                {
                    written.put(key, value);
                    if (te.getBlankOK())
                    {
                       pw.println(key + "   " + value +"   blankOK");
                    }
                    else
                    {
                       pw.println(key + "   " + value);
                    }
                    pws.println(key);
                }
            }
            lastNumLoaded = lastNum;
            // no File object when the tag data was given directly
            if (tagfileFile != null)
            {
                lastModified = tagfileFile.lastModified();
            }
            pw.flush();
            pw.close();
            // PrintWriter does not throw on I/O errors, so checkError is the only sign of a failed
            // write. Throwing sends control to the catch, which keeps hasChanged set.
            if (pw.checkError())
            {
                throw new IOException("write failed");
            }
            // Entries count as on disk only once the write has succeeded.
            onDisk.putAll(written);
            pws.flush();
            pws.close();
        }
        catch (Exception e)
        {
            hasChanged = true;
            System.err.println("Error writing tagfile '" + tagfile + "' " + e);
        }
        finally
        {
            if (pw != null) pw.close();
            if (pws != null) pws.close();
        }
    }// end public void printTagNums
}// end public class TagFile
