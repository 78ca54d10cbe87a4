package ORG.fenrotra.db;

/**
 * Left in Db.dbs in place of a database that has been closed, so the name stays known while
 * the entry no longer counts as an open Db (Db.SetupDatabase opens the database afresh).
 */
public class DbDeleted
{ public Db closedDb;

  public DbDeleted(Db db)
  { closedDb = db;
  }

  public String toString()
  { return "closed database";
  }
}
