package ORG.fenrotra.RecordHandler;

import ORG.fenrotra.LocalByteConverter.LocalByteConverter;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.util.IllegalParameterException;
import ORG.fenrotra.util.IniFile;

import java.io.BufferedInputStream;
import java.io.CharConversionException;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Handler for files of BER records, one after another (the form the database builder loads and
 * writes). A record is its BER encoding; toDataDir and fromDataDir decode and encode it.
 * <p>
 * Settings, read from the handler's own section ([HandleBER], [HandleDB] ...) of the description
 * ini given to Input:
 * <pre>
 * recordFilter = class implementing RecordFilter; records it refuses are skipped
 * isDataDirFilter = true: the filter is asked with the decoded record, else with the raw BER
 * localByteConverter = LocalByteConverter class; toDataDir converts every data field with it
 *                      and stores the characters as UTF-8 (as the display rules do)
 * </pre>
 */
public class HandleBER extends RecordHandler
{
	protected int			numRecordsSkipped = 0;
	protected boolean		isDataDirFilter = false;
	protected RecordFilter	recordFilter = null;
	protected LocalByteConverter	lbc = null;
	protected InputStream	in = null;

	public HandleBER() {
		super();
	}

	public void Input (String inputFileName)
	throws IllegalParameterException, IOException
	{
		Input(inputFileName == null ? null : new FileInputStream(inputFileName), null);
	}

	public void Input (String inputFileName, IniFile inifile)
			throws		IllegalParameterException, IOException,
						UnsupportedEncodingException
	{
		Input(inputFileName == null ? null : new FileInputStream(inputFileName), inifile);
	}

	public void Input (InputStream is, IniFile inifile)
	throws IllegalParameterException, IOException
	{
		if(in != null)
			in.close();
		in = (is == null ? null : new BufferedInputStream(is, 16384));
		String name = getClass().getName();
		init(inifile, name.substring(name.lastIndexOf('.') + 1));
	}

	/**
	 * Reads the settings of section from ini; a null ini changes nothing.
	 */
	protected void init(IniFile ini, String section)
	throws IllegalParameterException
	{
		if(ini == null)
			return;
		isDataDirFilter = ini.getBooleanValue(section, "isDataDirFilter", false);
		recordFilter = (RecordFilter)newObject(ini.getValue(section, "recordFilter", null));
		lbc = (LocalByteConverter)newObject(ini.getValue(section, "localByteConverter", null));
	}

	private static Object newObject(String className)
	throws IllegalParameterException
	{
		if(className == null)
			return null;
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch(Exception e) {
			throw new IllegalParameterException("Could not load class " + className + ": " + e);
		}
	}

	/**
	 * The next BER record that the filter keeps, or null at the end of the input. NUL bytes
	 * between records (padding) are skipped as garbage.
	 */
	public byte[] loadRecord()
	throws IOException, MalformedRecordException
	{
		if(in == null)
			return null;
		while(true) {
			int c;
			in.mark(1);
			while((c = in.read()) == 0) {
				numGarbageBytesRead++;
				in.mark(1);
			}
			if(c < 0)
				return null;
			in.reset();
			BerString rec;
			try {
				rec = new BerString(in);
			}
			catch(EOFException e) {
				throw new MalformedRecordException("BER record cut short at the end of the input");
			}
			byte[] record = rec.record();
			numRecordsRead++;
			numBytesRead += record.length;
			if(isKept(record))
				return record;
		}
	}

	/**
	 * Asks the record filter, if any, about a record just read; a refused record is counted as
	 * skipped.
	 */
	protected boolean isKept(byte[] record)
	throws IOException, MalformedRecordException
	{
		if(recordFilter == null)
			return true;
		boolean keep = isDataDirFilter ? recordFilter.isKeeper(toDataDir(record))
			: recordFilter.isKeeper(new BerString(record));
		if(!keep)
			numRecordsSkipped++;
		return keep;
	}

	public DataDir toDataDir(byte[] record)
	throws IOException, MalformedRecordException
	{
		DataDir dir;
		try {
			dir = new DataDir(new BerString(record));
		}
		catch(RuntimeException e) {
			throw new MalformedRecordException("bad BER record: " + e.getMessage());
		}
		if(lbc != null)
			convert(dir);
		numRecordsConverted++;
		return dir;
	}

	/**
	 * Converts the data of every primitive node under dir with lbc, storing it as UTF-8.
	 */
	protected void convert(DataDir dir)
	throws CharConversionException
	{
		for(DataDir d = dir.child(); d != null; d = d.next()) {
			if(d.form() == 1)
				convert(d);
			else if(d.data() != null) {
				byte[] b = d.data();
				char[] c = new char[b.length * 3];
				int len = lbc.convert(b, 0, b.length, c, 0, c.length);
				d.replaceUTF(new String(c, 0, len));
			}
		}
	}

	public byte[] fromDataDir(DataDir dir)
	throws IOException, MalformedRecordException
	{
		if(dir == null)
			throw new MalformedRecordException("no record to encode");
		byte[] record = new BerString(dir).record();
		numRecordsMade++;
		return record;
	}

	public String toString()
	{
		return("" + numRecordsRead + " records read (" + numBytesRead + " bytes), " + numRecordsSkipped
			+ " skipped, " + numRecordsConverted + " converted, " + numRecordsMade + " made by " + getClass().getName());
	}
}
