package ORG.fenrotra.db;

import ORG.fenrotra.Newton.query.ResultSet;
import ORG.fenrotra.access.AccessClient;
import ORG.fenrotra.log.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Per-session data of a DbNewton: the result sets by name (also the table that "@name"
 * references in a query look in), the saved DbResults by name, and the version of the database
 * copy the session was opened on.
 */
public class DbNewtonUserData extends DbUserData
{ Hashtable map = new Hashtable(10);
  Hashtable dbResults = new Hashtable(10);
  boolean connected = false;
  int dbVersion;

  DbNewtonUserData(int dbVersion, Object access, Log log)
  { this.dbVersion = dbVersion;
    this.access = (AccessClient)access;
    this.log = log;
  }

  /** Without an access client every database is allowed. */
  boolean dbAccessAllowed(String dbName)
  { return access==null || access.dbAccessAllowed(dbName);
  }

  @Override
  public synchronized void writeToDisk(ObjectOutputStream os)
  throws IOException
  { Enumeration e = map.elements();
    while( e.hasMoreElements() )
      ((ResultSet)e.nextElement()).writeToDisk(os);
  }

  @Override
  public synchronized void readFromDisk(ObjectInputStream is)
  throws IOException, ClassNotFoundException
  { Enumeration e = map.elements();
    while( e.hasMoreElements() )
      ((ResultSet)e.nextElement()).readFromDisk(is);
  }
}
