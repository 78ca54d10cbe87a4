package ORG.fenrotra.RecordHandler;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.util.IllegalParameterException;
import ORG.fenrotra.util.IniFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Base of the record handlers. A handler reads the records of one format from a file or stream
 * (Input, then loadRecord until it returns null) and converts single records between that format
 * and a BER tree (toDataDir, fromDataDir). It counts what it did for the callers' reports.
 * <p>
 * getHandler finds the handler class for a format name in the [RecordHandlers] section of the
 * classpath resource handlers.ini; a name that is not listed there is tried as
 * ORG.fenrotra.RecordHandler.Handle&lt;NAME&gt; (as "DB" is served by HandleDB).
 * <p>
 * There is deliberately no one-argument Input(InputStream): callers write rh.Input(null) to set up
 * a handler that only converts, and that must resolve to Input(String).
 */
public abstract class RecordHandler
{
	private static IniFile handlers = null;

	protected int		numRecordsRead = 0;
	protected int		numBytesRead = 0;
	protected int		numGarbageBytesRead = 0;
	protected int		numRecordsConverted = 0;
	protected int		numRecordsMade = 0;

	/**
	 * A new handler for the format name (any case).
	 */
	public static RecordHandler getHandler(String name)
	throws UnrecognizedRecordHandlerException
	{
		if(name == null)
			throw new UnrecognizedRecordHandlerException("no record handler name given");
		String className = null;
		synchronized(RecordHandler.class) {
			if(handlers == null) {
				try {
					InputStream in = RecordHandler.class.getResourceAsStream("/handlers.ini");
					if(in != null) {
						handlers = new IniFile(in);
						in.close();
					}
				}
				catch(IOException e) {
					Log.out.println("RecordHandler.getHandler", "can't read handlers.ini: " + e);
				}
			}
			if(handlers != null)
				className = handlers.getValue("RecordHandlers", name, null);
		}
		if(className == null)
			className = "ORG.fenrotra.RecordHandler.Handle" + name.toUpperCase();
		try {
			return (RecordHandler)Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch(Exception e) {
			throw new UnrecognizedRecordHandlerException("no record handler for '" + name + "' (" + className + "): " + e);
		}
	}

	/**
	 * Prepares to read the named file; null means no input (the handler only converts).
	 */
	public abstract void Input(String inputFileName)
	throws IllegalParameterException, IOException;

	/**
	 * As Input(String), with the settings of a description ini file.
	 */
	public abstract void Input(String inputFileName, IniFile inifile)
	throws IllegalParameterException, IOException, UnsupportedEncodingException;

	/**
	 * Prepares to read a stream; null means no input (the handler only converts).
	 */
	public abstract void Input(InputStream is, IniFile inifile)
	throws IllegalParameterException, IOException;

	/**
	 * The next record in the handler's own format, or null after the last one.
	 */
	public abstract byte[] loadRecord()
	throws IOException, MalformedRecordException;

	/**
	 * One record of the handler's format as a BER tree.
	 */
	public abstract DataDir toDataDir(byte[] record)
	throws IOException, MalformedRecordException;

	/**
	 * A BER tree as one record of the handler's format.
	 */
	public abstract byte[] fromDataDir(DataDir dir)
	throws IOException, MalformedRecordException;

	public int getNumBytesRead() { return numBytesRead; }
	public int getNumGarbageBytesRead() { return numGarbageBytesRead; }
	public int getNumRecordsConverted() { return numRecordsConverted; }
	public int getNumRecordsMade() { return numRecordsMade; }
	public int getNumRecordsRead() { return numRecordsRead; }
}
