package ORG.fenrotra.db;

import ORG.fenrotra.access.AccessClient;
import ORG.fenrotra.log.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Per-session data of a Db: the session's log and access client, and whether its terms come
 * UTF-8 encoded. Each back end keeps its result sets in a subclass, which writes them to disk
 * and reads them back when the server swaps the session out.
 */
public class DbUserData
{ public Log log;
  public AccessClient access;
  public boolean utf8Encoding = false;
  /** The slot (from 1) of the scanned term, or of the term the scan started from, in the list the
   * last browse returned; 0 when the back end does not tell. */
  public int scanPosition;

  public DbUserData() {}

  public synchronized void writeToDisk(ObjectOutputStream os)
  throws IOException
  {}

  public synchronized void readFromDisk(ObjectInputStream is)
  throws IOException, ClassNotFoundException
  {}
}
