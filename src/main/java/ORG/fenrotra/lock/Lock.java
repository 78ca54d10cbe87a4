package ORG.fenrotra.lock;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;

import java.util.Date;

/**
 * One record lock, and the parsed request that asks for it.
 * <p>
 * A request is a <code>[APPLICATION 1000]</code> directory holding the command class name
 * (1090) and the lock fields, all context class: 1010 user, 1020 key, 1030 description,
 * 1060 type and 1070 timeout in milliseconds. A field that is not sent stays null (any value
 * for QueryIt), and a request without a timeout keeps the server's default. The reply entries
 * (1050) use the same field tags, plus 1080 for the time stamp. Tag 1090 for the command is
 * a free choice: the reply tags stop at 1080.
 */
public class Lock
{
	public static final int ROOT = 1000;
	public static final int USER = 1010;
	public static final int KEY = 1020;
	public static final int DESC = 1030;
	public static final int TYPE = 1060;
	public static final int TIMEOUT = 1070;
	public static final int TIMESTAMP = 1080;
	public static final int COMMAND = 1090;

	private String lockCommand = null;
	private String lockUserId = null;
	private String lockKey = null;
	private String lockDesc = null;
	/**
	 * Only echoed back to the client; no client sets it, so it stays 0.
	 */
	private int lockType = 0;
	/**
	 * Milliseconds; 0 or less never times out.
	 */
	private long timeout;
	private long timeStamp;

	/**
	 * A new lock, stamped now, with the server's default timeout in milliseconds.
	 */
	public Lock(long defaultTimeout)
	{
		timeout = defaultTimeout;
		timeStamp = System.currentTimeMillis();
	}

	/**
	 * A lock as the server describes it in a 1050 reply entry. Fields missing from the entry
	 * (Touch and UnLockIt send no time stamp) stay null or 0.
	 */
	Lock(DataDir entry)
	{
		this(0);
		timeStamp = 0;
		read(entry);
	}

	/**
	 * Fills this lock from a lock request. The BerString is only read, so the caller may
	 * decode it again.
	 */
	public void parseBERRequest(BerString request)
	{
		read(new DataDir(request));
	}

	private void read(DataDir dir)
	{
		for (DataDir sub = dir.child(); sub != null; sub = sub.next())
		{
			switch (sub.fldid())
			{
				case COMMAND:   lockCommand = sub.getString(); break;
				case USER:      lockUserId = sub.getString(); break;
				case KEY:       lockKey = sub.getString(); break;
				case DESC:      lockDesc = sub.getString(); break;
				case TYPE:      lockType = sub.getInt(); break;
				case TIMEOUT:   timeout = sub.getLong(); break;
				case TIMESTAMP: timeStamp = sub.getLong(); break;
			}
		}
	}

	public String getLockCommand()
	{
		return lockCommand;
	}

	public String getLockUserId()
	{
		return lockUserId;
	}

	public String getLockKey()
	{
		return lockKey;
	}

	public String getLockDesc()
	{
		return lockDesc;
	}

	public int getLockType()
	{
		return lockType;
	}

	public long getTimeout()
	{
		return timeout;
	}

	public void setTimeout(long timeout)
	{
		this.timeout = timeout;
	}

	public long getTimeStamp()
	{
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp)
	{
		this.timeStamp = timeStamp;
	}

	/**
	 * True once a lock with a positive timeout has not been touched for longer than it.
	 */
	public boolean timedOut()
	{
		return timeout > 0 && System.currentTimeMillis() - timeStamp > timeout;
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		if (lockCommand != null)
			buf.append(lockCommand).append(": ");
		buf.append("key=").append(lockKey);
		buf.append(" user=").append(lockUserId);
		buf.append(" desc=").append(lockDesc);
		buf.append(" type=").append(lockType);
		buf.append(" timeout=").append(timeout);
		if (timeStamp != 0)
			buf.append(" timestamp=").append(new Date(timeStamp));
		return buf.toString();
	}
}
