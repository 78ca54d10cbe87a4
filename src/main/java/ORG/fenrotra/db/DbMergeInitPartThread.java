package ORG.fenrotra.db;

import ORG.fenrotra.log.Log;
import ORG.fenrotra.util.IniFile;

/**
 * This class starts a thread and initializes a Db process.
 */

class DbMergeInitPartThread extends Thread
{ public boolean openWorked = true;
  public String pieceName = null;
  public DbMerge db = null;
  public Db part = null;
  public IniFile partIni;

  public DbMergeInitPartThread() {}
  
  /**
   * This constructor sets up the fields for action within the merge.
   * @param pieceName the name of the db part to open.
   * @param db backpointer to the DbMerge object that created this object.
   * @param partIni the ini file of the db part.
   */
  public DbMergeInitPartThread(String pieceName, DbMerge db, IniFile partIni)
  { this.pieceName = pieceName;
    this.db = db;
    this.partIni = partIni;
  }

  /**
   * openWorked becomes false when openDb returns null or throws; openWorked and part are
   * meaningful only after run has finished.
   */
  @Override
  public void run()
  { try
    { if( (part=Db.openDb(partIni, "database"))==null )
        openWorked = false;
    }
    catch(Exception e)
    { openWorked = false;
      Log.out.printError(this, 1024, e,
            "Initialization Error",
            "Could Not open the database "+pieceName+" in the merged Db");
    }
  } // public void run()
}
