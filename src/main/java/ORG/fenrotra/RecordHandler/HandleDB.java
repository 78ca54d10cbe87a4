package ORG.fenrotra.RecordHandler;

import ORG.fenrotra.Newton.db.light.Header;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.util.IllegalParameterException;
import ORG.fenrotra.util.IniFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * A subclass of the HandleBER class to read Newton database header
 * files (hedr).
 * This class provides a way of processing Newton database header files (hedr).
 * It is a subclass of the {@link HandleBER} class.
 *
 */
public class HandleDB extends HandleBER
{
    private DataDir		dir = null;
    private Header		hedr;

    private int			largest = 0;
    private int			recordNumToRead = 0;
    private String		hdirFileName;
    private String		hedrFileName;

    public HandleDB() {
    	super();
	}

    /**
     * Valid only after Input(String) has created hedr.
     */
    public int getLastRecordID() { return hedr.largest(); }

    public void Input (InputStream is)
    throws IOException
    {   
		// Header reads need file names to locate the paired hdir file, so streams are refused.
		throw new IOException("Sorry, but you need to provide a filename");
    }

    public void Input (InputStream is, IniFile inifile)
    throws IOException
    {
		throw new IOException("Sorry, but you need to provide a filename");
    }

	/**
	 * Prepare the program to read a Newton Header/Directory file (hedr).
	 * The name of a header file (or it's absolute path) is passed in.
	 * The corresponding directory file (hdir) will be assumed to be in the
	 * same directory and be called the same name, except that "hedr" will be
	 * replaced by "hdir" as in {xx}down.hedr/hdir
	 */
    public void Input (String inputFileName)
    throws IOException
    {
		hedrFileName = inputFileName;
		// Only the first "hedr" in the whole path is replaced, so "/d/xxdown.hedr" pairs with
		// "/d/xxdown.hdir".
		int i = hedrFileName.indexOf("hedr");
		if(i < 0)
			throw new IOException("Can't generate hdir filename from " + hedrFileName);
		hdirFileName = hedrFileName.substring(0, i) + "hdir" + hedrFileName.substring(i+4);
		hedr = new Header(hedrFileName, hdirFileName, null);
		largest = hedr.largest();
    }

    public void Input (String inputFileName, IniFile inifile)
    		throws		IllegalParameterException, IOException,
			    		UnsupportedEncodingException
    {
    	Input(inputFileName);
		init(inifile, "HandleDB");
    }

    public byte[] loadRecord()
    throws IOException, MalformedRecordException
    {   
		return loadRecord(null);
    }

    public byte[] loadRecord(RecordData rd)
    throws
		IOException,
		MalformedRecordException
    {	BerString	rec = null;

		boolean	done = false;
		byte[]	record = null;

		// Record numbers start at 1 because of the pre-increment. Numbers for which get_record
		// returns null are skipped.
		while(!done) {
			while(rec == null && recordNumToRead < largest)
				rec = hedr.get_record(++recordNumToRead);
			// A null return means all records up to largest are used up.
			if(rec == null)
				return null;
			record = rec.record();
			numRecordsRead++;
			numBytesRead += record.length;
			if(recordFilter != null) {
				if(isDataDirFilter) {
					dir = null;
					dir = toDataDir(rec.record());
					if(recordFilter.isKeeper(dir))
						done = true;
				}
				else {
					if(recordFilter.isKeeper(rec))
						done = true;
				}
				if(!done) {
					rec = null;
					numRecordsSkipped++;
					if(numRecordsSkipped%10000 == 0)
						System.out.print(" skipped " + numRecordsSkipped + " ");
				}
			}
			else
				done = true;
		}
		if(lbc == null && rd != null) {
			rd.ber = rec;
		}
		return record;
    }

 	public int percentDone()
 	{
 		// For example, 50 of 200 read returns 25. With no records, the raw count is returned
 		// instead.
 		if(largest > 0)
			return (recordNumToRead*100/largest);
		return (recordNumToRead);
	}

	public String toString()
	{
		return("" + numRecordsRead + " Header records read from file '" + hedrFileName + "' which was " + numBytesRead + " bytes long.");
	}
}
