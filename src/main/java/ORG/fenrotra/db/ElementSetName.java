package ORG.fenrotra.db;

import ORG.fenrotra.Newton.db.NewtonDatabase;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.z39.DbPresentData;
import ORG.fenrotra.z39.Diagnostic1;

import java.io.IOException;

/**
 * An element set of a DbNewton: which form of each record a present returns. The base fetches
 * the records in the light format this set names (B, F, FH, FA, BH, FI, BI, R), with the user's
 * holdings, and hands them back in BER (record syntax 1.2.840.10003.5.1000.17.1). Another syntax
 * is made by the Z39Formatter the database ini names in <code>[Formats]</code> for it:
 * Z39FullMarc / Z39BriefMarc for MARC (1.2.840.10003.5.10), Z39FullText / Z39BriefText for
 * SUTRS (1.2.840.10003.5.101), Z39BriefBer for brief BER; brief sets use the Brief entries.
 * Other syntaxes give diagnostic 239. Rank scores, when asked for, are added to each record as
 * a tag 1002 number.
 */
public abstract class ElementSetName
{ public static final String BER = "1.2.840.10003.5.1000.17.1";
  public static final String MARC = "1.2.840.10003.5.10";
  public static final String SUTRS = "1.2.840.10003.5.101";

  protected String dbName;
  /** The light record format fetched. */
  protected String format;
  protected boolean brief;
  protected Z39Formatter marcFormatter, textFormatter, berFormatter;

  protected ElementSetName(String format, boolean brief)
  { this.format = format;
    this.brief = brief;
  }

  public void initialize(String dbName, IniFile inifile)
  { this.dbName = dbName;
    String size = brief ? "Brief" : "Full";
    marcFormatter = load(inifile, "Z39" + size + "Marc");
    textFormatter = load(inifile, "Z39" + size + "Text");
    if( brief )
      berFormatter = load(inifile, "Z39BriefBer");
  }

  private Z39Formatter load(IniFile inifile, String key)
  { String className = inifile.getValue("Formats", key);
    if( className==null || className.trim().length()==0 )
      return null;
    try
    { return (Z39Formatter)Class.forName(className.trim()).getDeclaredConstructor().newInstance();
    }
    catch( Exception e )
    { Log.out.println("ElementSetName", "Cannot load [Formats] " + key + "=" + className + " " + e);
      return null;
    }
  }

  /**
   * The records themselves, before formatting. light adds holdings only for a user object: the
   * access client's UserHoldings, else this session's data (its Holdings class then takes the
   * user of its own settings).
   */
  protected BerString[] fetch(NewtonDatabase db, String parms, int[] recnos, DbNewtonUserData data)
  throws IOException, Diagnostic1
  { Object holdings = (data.access==null) ? null : data.access.get("UserHoldings", "UserHoldings");
    return db.getRecord(recnos, format, holdings!=null ? holdings : data);
  }

  public DbPresentData[] getRecords(NewtonDatabase db, String syntax, String parms, int[] recnos,
                                    long[] scores, DbNewtonUserData data)
  throws IOException, Diagnostic1
  { BerString[] recs = fetch(db, parms, recnos, data);
    if( recs==null )
      throw new Diagnostic1(2, "Unable to return records in the requested record syntax");
    if( scores!=null )
      for( int i=0; i<recs.length && i<scores.length; i++ )
        if( recs[i]!=null )
        { DataDir dir = new DataDir(recs[i]);
          dir.add(1002, 2, scores[i]);
          recs[i] = new BerString(dir);
        }
    String outSyntax = BER;
    Z39Formatter f = null;
    if( syntax!=null && !syntax.equals(BER) )
    { f = syntax.equals(MARC) ? marcFormatter : syntax.equals(SUTRS) ? textFormatter : null;
      if( f==null )
        throw new Diagnostic1(239, syntax);
      outSyntax = syntax;
    }
    else
      f = berFormatter;
    if( f!=null )
      recs = f.doFormat(recs);
    DbPresentData[] out = new DbPresentData[recs.length];
    for( int i=0; i<recs.length; i++ )
    { out[i] = new DbPresentData(dbName, recs[i]);
      out[i].recordSyntax = outSyntax;
    }
    return out;
  }

  public DbPresentData[] getRecords(NewtonDatabase db, String syntax, String parms, int[] recnos,
                                    DbNewtonUserData data)
  throws IOException, Diagnostic1
  { return getRecords(db, syntax, parms, recnos, null, data);
  }

  public String toString()
  { return getClass().getName() + " format=" + format + (marcFormatter!=null ? " marc=" + marcFormatter.getClass().getName() : "")
           + (textFormatter!=null ? " text=" + textFormatter.getClass().getName() : "");
  }
}
