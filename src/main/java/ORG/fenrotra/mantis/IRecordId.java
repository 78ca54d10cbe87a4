package ORG.fenrotra.mantis;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.db.Db;

/**
 generates an id for a new record in its own database.
*/

public interface IRecordId {


   /**
    Increment the counter.
   */

   public void incrementit();


   /**
    Compute a new record id for this record and return it.
    @param db the database to be updated.
    @param dir the new or modified Dir
    @return the recordId for this dir.
   */

   public String runit(Db db, DataDir dir);

}
