package ORG.fenrotra.db;

import ORG.fenrotra.log.Log;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.util.IniFileSection;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The sort keys a database can sort and dedup on, read from its ini:
 * <pre>
 * [sort]
 * localsort = true
 * key1      = titleKey          ; each keyN names a key section; reading stops at the first gap
 * dedupKeys = 4                 ; keys a dedup uses when the request names none (optional)
 *
 * [titleKey]
 * name      = Title             ; as tools/keyEntry writes a key section
 * use       = 4                 ; the sort key a client sends (name works too)
 * parm1     = 245/1             ; record fields to try, in order (FormatBerUtil field lists)
 * class     = ORG.fenrotra.zsorts.DefaultSortKey   ; the IDbSortKey (this is the default)
 * keyLength = 40                ; default 40
 * charset   = 0                 ; character set of the records, for FormatBerUtil (default 0)
 * </pre>
 */
public class Sorts
{ /** Lower-cased use value and name to Def. */
  Hashtable keys = new Hashtable();
  Vector defs = new Vector();
  String[] dedupKeys = null;

  /** One configured sort key. */
  static class Def
  { String name, use;
    String[] parms;
    IDbSortKey generator;
    int keyLength, charset;

    public String toString()
    { StringBuffer sb = new StringBuffer("  " + name + " (use " + use + ") " + generator.getClass().getName()
                                         + " length " + keyLength + " parms");
      for( int i=0; i<parms.length; i++ )
        sb.append(' ').append(parms[i]);
      return sb.append('\n').toString();
    }
  }

  public Sorts(IniFile ini, String section)
  { for( int i=1; ; i++ )
    { String keySection = ini.getValue(section, "key"+i);
      if( keySection==null )
        break;
      IniFileSection s = ini.getSection(keySection.trim());
      if( s==null )
      { Log.out.println("Sorts", "sort key section [" + keySection + "] missing");
        continue;
      }
      Def d = new Def();
      d.name = s.getValue("name")==null ? keySection.trim() : s.getValue("name");
      d.use = s.getValue("use")==null ? d.name : s.getValue("use");
      Vector p = new Vector();
      for( int j=1; s.getValue("parm"+j)!=null; j++ )
        p.addElement(s.getValue("parm"+j));
      d.parms = new String[p.size()];
      p.copyInto(d.parms);
      d.keyLength = s.getIntValue("keyLength", 40);
      d.charset = s.getIntValue("charset", 0);
      String className = s.getValue("class")==null ? "ORG.fenrotra.zsorts.DefaultSortKey" : s.getValue("class");
      try
      { d.generator = (IDbSortKey)Class.forName(className).getDeclaredConstructor().newInstance();
      }
      catch( Exception e )
      { Log.out.println("Sorts", "cannot load sort key class " + className + " " + e);
        continue;
      }
      defs.addElement(d);
      keys.put(d.use.toLowerCase(), d);
      keys.put(d.name.toLowerCase(), d);
    }
    String dk = ini.getValue(section, "dedupKeys");
    if( dk!=null )
    { StringTokenizer st = new StringTokenizer(dk);
      dedupKeys = new String[st.countTokens()];
      for( int i=0; i<dedupKeys.length; i++ )
        dedupKeys[i] = st.nextToken();
    }
  }

  /** The key a client named (by use value or name, any case), or null. */
  Def get(String key)
  { return (key==null) ? null : (Def)keys.get(key.trim().toLowerCase());
  }

  public String toString()
  { StringBuffer sb = new StringBuffer("Sort keys:\n");
    for( int i=0; i<defs.size(); i++ )
      sb.append(defs.elementAt(i));
    return sb.toString();
  }
}
