package ORG.fenrotra.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Log.java
 *
 * A trace log. Log.out is the process-wide server log; until a server sets it up it is a
 * console log, so tools and early setup code can write to it. Each UserStateObject has its
 * own Log. Trace levels are bit flags: println(level, ...) is written only when traceOn(level).
 *
 * open(id, name, dir) writes to the file dir/name.id.yyyyMMddHHmmss, so every open() (and so
 * every roll-over) starts a new file. The timestamp in the name is this class's choice: the
 * callers only say that a re-open or roll-over puts a new log in place of the old one.
 */
public class Log
{
	public static final int TRACE_NONE = 0x00;
	public static final int TRACE_ENTERS_AND_EXITS = 0x01;
	public static final int TRACE_PARMS = 0x04;
	public static final int TRACE_MSGS = 0x08;
	public static final int TRACE_READ_MSGS = 0x10;
	public static final int TRACE_WRITE_MSGS = 0x20;
	/** Every bit, so the dump (64) and error (1024) levels are included too. */
	public static final int TRACE_ALL = ~0;

	private static final String[] names = { "TRACE_NONE", "TRACE_ENTERS_AND_EXITS", "TRACE_PARMS",
		"TRACE_MSGS", "TRACE_READ_MSGS", "TRACE_WRITE_MSGS", "TRACE_ALL" };
	private static final int[] levels = { TRACE_NONE, TRACE_ENTERS_AND_EXITS, TRACE_PARMS,
		TRACE_MSGS, TRACE_READ_MSGS, TRACE_WRITE_MSGS, TRACE_ALL };
	private static final DateTimeFormatter lineTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	private static final DateTimeFormatter fileTime = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	/** The server log; a console log until a server replaces it. */
	public static Log out = new Log("Log");

	private int traceLevel = TRACE_NONE;
	private String id, name, dir;
	private int rollOverTime = 0;		// seconds, 0 = never
	private long openTime;
	/** Where lines go now: the open file, the console, or nowhere (null). */
	private volatile OutputStream target;
	/** Stays the same across close/open/roll-over, so System.setOut(getLogfile()) keeps working. */
	private final PrintStream logfile = new PrintStream(new OutputStream() {
		public void write(int b) throws IOException { write(new byte[] { (byte)b }, 0, 1); }
		// No lock here: System.out may be this stream, and its callers hold only its own lock.
		public void write(byte[] b, int off, int len) throws IOException
		{
			OutputStream t = target;
			if (t != null) t.write(b, off, len);
		}
		public void flush() throws IOException
		{
			OutputStream t = target;
			if (t != null) t.flush();
		}
	}, true);

	/** A log that writes nowhere until it is opened. Log classes are loaded by name with this. */
	public Log()
	{
	}

	/** A console (stdout) log whose lines are tagged with name. */
	public Log(String name)
	{
		this.id = name;
		target = System.out;
	}

	/** Makes Log.out a console log tagged with name (used when log setup failed). */
	public static void setOut(String name)
	{
		out = new Log(name);
	}

	/**
	 * Parses a trace flag name (TRACE_MSGS, ...; any case) or an integer (decimal, 0x hex).
	 * null is TRACE_NONE. Anything else throws NumberFormatException.
	 */
	public static int parseTraceLevel(String s)
	{
		if (s == null)
			return TRACE_NONE;
		s = s.trim();
		for (int i = 0; i < names.length; i++)
			if (names[i].equalsIgnoreCase(s))
				return levels[i];
		return Integer.decode(s).intValue();
	}

	public boolean traceOn(int level)
	{
		return (traceLevel & level) != 0;
	}

	public int getTraceLevel()
	{
		return traceLevel;
	}

	public void putTraceLevel(int level)
	{
		traceLevel = level;
	}

	/** Same names and numbers as parseTraceLevel; null (key absent) is TRACE_NONE. */
	public void putTraceLevel(String level)
	{
		traceLevel = parseTraceLevel(level);
	}

	public void println(Object msg)
	{
		write(null, msg);
	}

	public void println(String method, String msg)
	{
		write(method, msg);
	}

	public void println(int level, Object msg)
	{
		if (traceOn(level))
			write(null, msg);
	}

	public void println(int level, String method, Object msg)
	{
		if (traceOn(level))
			write(method, msg);
	}

	/**
	 * Writes an error with its source, title, message and stack trace. Callers never test
	 * traceOn first, so an error is written whatever the trace level.
	 */
	public synchronized void printError(Object src, int level, Throwable e, String title, String msg)
	{
		write(null, "ERROR " + title + " in " + src + ": " + msg);
		if (e != null)
			e.printStackTrace(logfile);
	}

	/** Formats one line; StatsLog writes the bare message. */
	protected String format(String method, Object msg)
	{
		return LocalDateTime.now().format(lineTime) + " " + (id == null ? "" : id + " ")
			+ (method == null ? "" : method + ": ") + msg;
	}

	protected synchronized void write(String method, Object msg)
	{
		if (rollOverTime > 0)
			rollOver(System.currentTimeMillis());
		logfile.println(format(method, msg));
	}

	/**
	 * Opens the log file dir/name.id.timestamp. dir may be null (current directory) and may
	 * end with a separator; a null name is taken as the class's simple name.
	 */
	public synchronized void open(String id, String name, String dir)
	{
		this.id = id;
		this.name = name;
		this.dir = dir;
		open();
	}

	/** Opens a new file in place of the last one, with the id, name and dir last given. */
	public synchronized void open()
	{
		close();
		String file = (name == null ? getClass().getSimpleName() : name) + "." + id + "."
			+ LocalDateTime.now().format(fileTime);
		try
		{
			target = new FileOutputStream(new File(dir, file), true);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		openTime = System.currentTimeMillis();
	}

	/** Closes the file; until the next open() lines go nowhere. A console log stays open. */
	public synchronized void close()
	{
		if (target instanceof FileOutputStream)
		{
			try { target.close(); } catch (IOException e) {}
			target = null;
		}
	}

	/** The log's stream; the same object for the life of the log. */
	public PrintStream getLogfile()
	{
		return logfile;
	}

	/** Roll-over interval in seconds; 0 turns roll-over off. */
	public void setrollOverTime(int seconds)
	{
		rollOverTime = seconds;
	}

	/** Starts a new file when the open file is older than the roll-over interval at time now. */
	public synchronized void rollOver(long now)
	{
		if (rollOverTime > 0 && target instanceof FileOutputStream && now - openTime >= rollOverTime * 1000L)
			open();
	}
}
