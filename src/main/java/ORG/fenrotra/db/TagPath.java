package ORG.fenrotra.db;

import java.util.StringTokenizer;

/**
 * One step of a path to a field in a BER record: the tag number and its ASN.1 class. A path
 * token in the ini (<code>[Holdings] ihbTagPath</code> and the like) is steps joined by '/',
 * each step "number" (class 2, context) or "class,number"; for example "1,948/2,1" or "948/1".
 */
public class TagPath
{ public int type;
  public int tag;

  public TagPath(int type, int tag)
  { this.type = type;
    this.tag = tag;
  }

  /** The steps of one path token, or null when the token is not a path. */
  public static TagPath[] getTagPath(String token)
  { if( token==null )
      return null;
    StringTokenizer st = new StringTokenizer(token, "/");
    TagPath[] path = new TagPath[st.countTokens()];
    if( path.length==0 )
      return null;
    try
    { for( int i=0; i<path.length; i++ )
      { String step = st.nextToken();
        int comma = step.indexOf(',');
        if( comma==-1 )
          path[i] = new TagPath(2, Integer.parseInt(step.trim()));
        else
          path[i] = new TagPath(Integer.parseInt(step.substring(0, comma).trim()),
                                Integer.parseInt(step.substring(comma+1).trim()));
      }
    }
    catch( NumberFormatException e )
    { return null;
    }
    return path;
  }

  public String toString()
  { return type + "," + tag;
  }
}
