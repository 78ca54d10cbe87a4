package ORG.fenrotra.stats;

import ORG.fenrotra.jassi.UserHistory;
import ORG.fenrotra.log.StatsLog;
import ORG.fenrotra.util.IniFile;

import java.util.Vector;

/**
 * JaSSIUserStats.java
 *
 * The default statistics class: writes one comma-separated line per history entry
 * (UserHistory) of a session to a StatsLog set up from [Stats] statsdirectory,
 * statsfileName and rollInterval.
 * As OpServe does for its StatsLog, the file is opened only when [Stats] names a file or
 * directory; otherwise the stats go nowhere.
 */
public class JaSSIUserStats extends Stats
{
	private StatsLog log = new StatsLog();
	private boolean configured = false;	// a file was named, so open() may start a new one

	public JaSSIUserStats()
	{
	}

	public void open(IniFile ini, String host, int port)
	{
		String dir = ini.getValue("Stats", "statsdirectory");
		String name = ini.getValue("Stats", "statsfileName");
		if (dir == null && name == null)
			return;
		configured = true;
		log.open(host + "-" + port, name, dir);
		log.setrollOverTime(ini.getIntValue("Stats", "rollInterval", 0));
		log.println("TimeStamp,Action,Status,EndTime,PeerHostAddress,ThreadId");
	}

	public void open()
	{
		if (configured)
			log.open();
	}

	public void close()
	{
		log.close();
	}

	public void rollOver(long now)
	{
		log.rollOver(now);
	}

	/**
	 * A UserHistory entry gives one line of its fields; any other entry its toString(). The
	 * user is not written: the lines record what was done, as the history entries hold it.
	 */
	public void write(Object user, Vector v)
	{
		for (int i = 0; i < v.size(); i++)
		{
			Object o = v.elementAt(i);
			if (o instanceof UserHistory)
			{
				UserHistory h = (UserHistory)o;
				log.println(h.timestamp + "," + h.decodeAction(h.action) + "," + h.status + ","
					+ h.endtime + "," + h.peerHostAddress + "," + h.threadId());
			}
			else
				log.println(o);
		}
	}
}
