package ORG.fenrotra.db;

import ORG.fenrotra.access.AccessClient;
import ORG.fenrotra.log.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is used to manage the UserData object by the DbMerge class.
 * The constructor takes the number of parts so it can create the necessary
 * partsData structure for itself. The merge results and the parts' user
 * data are written to and read from disk together.
 */
class DbMergeUserData extends DbUserData
{ Object[] partsData;
  Hashtable map;

  DbMergeUserData(int numParts, Object access)
  { partsData = new Object[numParts];
    map = new Hashtable(10);
    log = null;
    this.access = (AccessClient)access;
  }

  DbMergeUserData(int numParts, Object access, Log userlog)
  { partsData = new Object[numParts];
    map = new Hashtable(10);
    log = userlog;
    this.access = (AccessClient)access;
  }

  @Override
  public synchronized void writeToDisk(ObjectOutputStream os)
  throws IOException
  { Enumeration enumer = map.elements();
    while( enumer.hasMoreElements() )
    { MergeResult mro = (MergeResult)enumer.nextElement();
      mro.writeToDisk(os);
    }
    
    for( int i=0; i<partsData.length; i++)
      if( partsData[i]!=null )
        ((DbUserData)partsData[i]).writeToDisk(os);
  }

  @Override
  public synchronized void readFromDisk(ObjectInputStream is)
  throws IOException, ClassNotFoundException
  { Enumeration enumer = map.elements();
    while( enumer.hasMoreElements() )
    { MergeResult mro = (MergeResult)enumer.nextElement();
      mro.readFromDisk(is);
    }
    
    for( int i=0; i<partsData.length; i++)
      if( partsData[i]!=null )
        ((DbUserData)partsData[i]).readFromDisk(is);
  }
}
