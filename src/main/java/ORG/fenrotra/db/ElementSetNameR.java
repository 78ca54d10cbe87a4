package ORG.fenrotra.db;

import ORG.fenrotra.Newton.db.NewtonDatabase;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;

/**
 * Element set R: record numbers only. Each record is {1000: {1001: record number}}, the tags of
 * the engine's one-line records (Newton/db/light/Trec); the database files are not read.
 */
public class ElementSetNameR extends ElementSetName
{ public ElementSetNameR()
  { super("R", false);
  }

  @Override
  protected BerString[] fetch(NewtonDatabase db, String parms, int[] recnos, DbNewtonUserData data)
  { BerString[] recs = new BerString[recnos.length];
    for( int i=0; i<recnos.length; i++ )
    { DataDir dir = new DataDir(1000, 2);
      dir.add(1001, 2, recnos[i]);
      recs[i] = new BerString(dir);
    }
    return recs;
  }
}
