package ORG.fenrotra.db;

import ORG.fenrotra.access.AccessClient;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.z39.Z39session;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Per-session data of a DbRemoteZ: the session's Z39.50 association with the remote server and
 * its result sets (hitlist name to RemoteResult) and saved DbResults.
 */
class DbRemoteZUserData extends DbUserData
{ Z39session zsession;
  Hashtable results = new Hashtable(10);
  Hashtable dbResults = new Hashtable(10);
  boolean connected = false;

  DbRemoteZUserData(Z39session zsession, Object access, Log log)
  { this.zsession = zsession;
    this.access = (AccessClient)access;
    this.log = log;
  }

  @Override
  public synchronized void writeToDisk(ObjectOutputStream os)
  throws IOException
  { Enumeration e = results.elements();
    while( e.hasMoreElements() )
      ((RemoteResult)e.nextElement()).writeToDisk(os);
  }

  @Override
  public synchronized void readFromDisk(ObjectInputStream is)
  throws IOException, ClassNotFoundException
  { Enumeration e = results.elements();
    while( e.hasMoreElements() )
      ((RemoteResult)e.nextElement()).readFromDisk(is);
  }
}
