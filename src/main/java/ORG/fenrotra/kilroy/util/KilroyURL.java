package ORG.fenrotra.kilroy.util;

import ORG.fenrotra.ecat.util.Util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/**
 * Splits a url into lower-cased protocol and host, port, file and lower-cased extension, and
 * decides whether it should be harvested.
 */
public class KilroyURL {

  /**
   * given url strings of the form:
   *     [protocol]://[host]:[port]/[file].[ext]
   * e.g.:
   *     /frunk.html
   *     http://frunk.foo.bar:80/foo/bar/frunk.html
   * split the string into its constituent parts.
   */

  private String url      = null;
  private String protocol = null;
  private String host     = null;
  /**
   * -1 means no port was given.
   */
  private int port        = -1;
  private String file     = null;
  private String ext      = null;
  private String ref      = null;

  private static boolean debug   = false;

  public KilroyURL(URL u) {
    this(u.toExternalForm());
  }

  public KilroyURL(String u) {
    constructFromString(u);
  }

  public KilroyURL(URL u, String s) {
    //
    // If s is a valid url string, then create a URL object from it
    // and pass it on.
    //

    try {
      // java.net.URL resolves s against u and throws MalformedURLException for, e.g., an unknown
      // protocol.
      URL t = new URL(u,s);
      constructFromString(t.toExternalForm());
    } catch(MalformedURLException x) {

      //
      // Otherwise, resolve s against u by hand. A url built this way
      // is never harvested.
      //

      constructFromBase(u,s);
      meetsHarvestCriteria = false;
      // Marking it checked keeps meetsHarvestCriteria from overwriting the false.
      alreadyCheckedHarvestCriteria = true;
    }
  }

  /**
   * Null or empty input leaves every field null and port at -1.
   */
  private void constructFromString(String u) {
    //
    // Break this into its component parts--i.e., [protocol], [host], [port],
    // [file], [extension]
    //
    if (u == null || u.equals("")) return;
    url = u;

    //
    // remove any in-document ref
    //
    int pound = url.indexOf('#');
    // Cut the fragment before parsing so it never reaches file or ext; ref is left null.
    if (pound != -1) url = url.substring(0,pound);

    Vector parts   = Util.parseUrlString(url);
    if (parts != null) {
      protocol = (String)parts.elementAt(0);
      // Lower-cased so the "http" test in meetsHarvestCriteria is an exact match.
      protocol = protocol.toLowerCase();
      port     = ((Integer)parts.elementAt(1)).intValue();
      String unnormalizedHost = (String)parts.elementAt(2);
      file     = (String)parts.elementAt(3);
      ext      = (String)parts.elementAt(4);
      // Lower-cased so it matches the lower-case extension list.
      ext      = ext.toLowerCase();
      //
      // lower-case the host and splice it back into the url
      //
      if (unnormalizedHost == null || unnormalizedHost.equals("unparsed")) {
        // A null or "unparsed" host is kept as is, and the url is not touched.
        host     = unnormalizedHost;
      }
      else {
        host = unnormalizedHost.toLowerCase();
        int matchIndex = url.indexOf(unnormalizedHost);
        if (matchIndex >= 0)
          url = url.substring(0,matchIndex)+host+url.substring(matchIndex+host.length());
      }

      //
      // spaces in the url are changed into pluses
      //

      url = url.replace(' ','+');
    }
  }

  /**
   * The result is built as a new KilroyURL and its fields are copied here; ref is not copied.
   */
  private void constructFromBase(URL u, String s) {
    KilroyURL base = new KilroyURL(u);
    KilroyURL rel  = new KilroyURL(s);
    KilroyURL it   = null;

    if (rel.getProtocol() == null) {

      // s has no protocol of its own: build the url from the base

      if (s == null || s.equals("")) {
        // return base
        if (debug) System.out.println("it = base");
        // Null or empty s resolves to the base itself.
        it = base;
      }
      else {
        // collapse every "//" in s into a single "/"
        if (debug) System.out.println("got here 1: s = "+s);
        // Slashes are removed one at a time, so "a///b" becomes "a//b" and then "a/b". A trailing
        // "//" leaves one "/".
        int b = s.indexOf("//");
        while (b >= 0) {
          if (b+2 < s.length()) s = s.substring(0,b+1)+s.substring(b+2);
          else s = s.substring(0,b+1);
          b = s.indexOf("//");
        }

        if (debug) System.out.println("got here 2: s = "+s);

        // Check to see if this has "./" in it somewhere. If so, clean
        // it up into something without any of that sort of stuff in it.
        if (s.indexOf("./") >= 0) {

          String st1 = s;
          String st2 = null;
          // st3 must equal st1 at the top of each pass, so a pattern no branch handles leaves the
          // string unchanged.
          String st3 = st1;
          int levelsBack     = 0;

          // loop for patterns "./"

          int i = st1.indexOf("./");
          while (i >= 0) {

            if (i > 0 && st1.charAt(i-1) == '.') {
              //
              // we're dealing with "../" fragments (and possibly multiples
              // thereof)
              //
              if (i == 1) {
                // started with "../"
                if (3 < st1.length()) st3 = st1.substring(3);
                else st3 = "";
                // A leading "../" is stripped and counted, and Case 1.2 climbs that many
                // directories up from the base.
                levelsBack++;
              }
              else {
                if (i == 2 && st1.charAt(0) == '/') {
                  // started with "/../"
                  st3 = st1.substring(3);
                  // "/../x" becomes "/x", and the count goes unused because the result is rooted.
                  levelsBack++;
                }
                else {
                  //
                  // preceded by "/": drop the "../" together with the
                  // path segment in front of it
                  //
                  if (st1.charAt(i-2) == '/') {
                    // Find the slash before the previous segment, so "foo/bar/../baz" becomes
                    // "foo/baz". With only one slash before it, "bar/../baz" becomes "baz".
                    int numPrevSlashes = 0;
                    int prevSlash      = -1;
                    int j      = i-2;
                    while (j >= 0 && numPrevSlashes < 2) {
                      if (st1.charAt(j) == '/') {
                        numPrevSlashes++;
                        if (numPrevSlashes == 2) prevSlash = j;
                      }
                      j--;
                    }
                    if (numPrevSlashes > 1)
                 	    if (i+2 < st1.length()) st3 = st1.substring(0,prevSlash+1)+st1.substring(i+2);
			    else st3 = st1.substring(0,prevSlash+1);
                    else
                      if (i+2 < st1.length()) st3 = st1.substring(i+2);
                      else st3 = "";
                  }
                }
              }
            }
            else if (i == 0) {
              // started with "./"
              if (2 < st1.length()) st3 = st1.substring(2);
              else st3 = "";
            }
            else if (st1.charAt(i-1) == '/') {
		// drop a "./" that follows a slash
		if (i+2 < st1.length()) st3 = st1.substring(0,i)+st1.substring(i+2);
		else st3 = st1.substring(0,i);
            }
            if (debug) System.out.println("bottom of \"./\" loop, i = "+i+", s3 = "+st3);
            st2 = st1;
            st1 = st3;

            // loop again...

            if (st1.length() == st2.length()) i = st1.indexOf("./",i+2);
            else i = st1.indexOf("./");
            if (debug) System.out.println("bottom of \"./\" loop, i = "+i+", levelsBack = "+levelsBack);
          }

          // deal with paths ending with "/." or "/.."

          // remove any "/." that follows last slash in string
          if (st1.endsWith("/.")) {
            // including trailing /
            st1 = st1.substring(0,st1.lastIndexOf("/")+1);
          }

          // remove any "/.." that follows last slash in string
          if (st1.endsWith("/..")) {
            // "/foo/baz/.." becomes "/foo/baz" and then "/foo/". With no slash left, the path
            // becomes empty.
            st1 = st1.substring(0,st1.lastIndexOf("/"));
            // including trailing / if not ''
            if (st1.lastIndexOf("/") >= 0) st1 = st1.substring(0,st1.lastIndexOf("/")+1);
            else st1 = "";
          }

          s = st1;
          if (debug) System.out.println("166: "+s);

          if (s.startsWith("/")) {
            // Case 1.1
            //   st1 starts with "/"
            StringBuffer sb = new StringBuffer(base.getProtocol()+"://"+base.getHost());
            // Port -1 means none, so no ":port" is written.
            if (base.getPort() != -1) sb.append(":"+base.getPort());
            sb.append(s);
            if (debug) System.out.println("it = new KilroyURL #1");
            it = new KilroyURL(sb.toString());
          }
          else {
            // Case 1.2
            //   st1 does not start with "/"
            int p = base.getFile().lastIndexOf("/");
            String newFilePrefix = "";
            if (p >= 0) {
              if (p > 0) {
                // take the directory of the base file and walk back one
                // level for every leading "../" that was removed

                newFilePrefix = base.getFile().substring(0,p);

                // For a base file "/a/b/c.html", "../x" gives prefix "/a". Climbing past the root
                // stops there: "../../../x" gives an empty prefix and a url ending in "/x".
                for (int k=0;k<levelsBack;k++) {
                  p = newFilePrefix.lastIndexOf("/");
                  if (p > 0) {
                    newFilePrefix = newFilePrefix.substring(0,p);
                  }
                  else {
                    k = levelsBack;
                    newFilePrefix = "/";
                  }
                }
              }
              else {
                newFilePrefix = "/";
              }
            }
            // A prefix of "/" is blanked so that appending "/"+s never yields "//".
            if (newFilePrefix.equals("/")) newFilePrefix = "";
            if (debug) System.out.println("newFilePrefix = "+newFilePrefix);
            StringBuffer sb = new StringBuffer(base.getProtocol()+"://"+base.getHost());
            if (base.getPort() != -1) sb.append(":"+base.getPort());
            sb.append(newFilePrefix+"/"+s);

            if (debug) System.out.println("it = new KilroyURL #2: "+sb.toString());
            it = new KilroyURL(sb.toString());
          }
        }
        else {
          if (debug) System.out.println("189: "+s);

          if (s.startsWith("/")) {

            // Case 2.1
            //   s starts with "/"
            StringBuffer sb = new StringBuffer(base.getProtocol()+"://"+base.getHost());
            if (base.getPort() != -1) sb.append(":"+base.getPort());
            sb.append(s);
            if (debug) System.out.println("it = new KilroyURL #3");
            it = new KilroyURL(sb.toString());
          }
          else {

            // Case 2.2
            //   s does not start with "/"
            int p = base.getFile().lastIndexOf("/");
            String newFilePrefix = "";
            if (p > 0) {
              newFilePrefix = base.getFile().substring(0,p);
            }
            // A last slash at index 0, or none at all, leaves the prefix empty, so the url is
            // rooted at the host.
            if (newFilePrefix.equals("/")) newFilePrefix = "";
            StringBuffer sb = new StringBuffer(base.getProtocol()+"://"+base.getHost());
            if (base.getPort() != -1) sb.append(":"+base.getPort());
            sb.append(newFilePrefix+"/"+s);

            if (debug) System.out.println("it = new KilroyURL #4: "+sb.toString());
            it = new KilroyURL(sb.toString());
          }
        }
      }
    }
    else {
      // s names its own protocol, so the base is ignored.
      it = rel;
      if (debug) {
        System.out.println("186");
        System.out.flush();
      }
    }

    if (debug && it == null) {
      System.out.println("it == null");
    }
    else if (debug) {
      System.out.println(it.toString());
      System.out.flush();
    }

    this.url      = it.getUrl();
    this.protocol = it.getProtocol();
    this.host     = it.getHost();
    this.port     = it.getPort();
    this.file     = it.getFile();
    this.ext      = it.getExt();
  }

  public String getUrl() {
    return url;
  }

  public String getProtocol() {
    return protocol;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public String getFile() {
    return file;
  }

  public String getExt() {
    return ext;
  }

  public String toString() {
    return url;
  }

  private boolean meetsHarvestCriteria = true;
  private boolean alreadyCheckedHarvestCriteria = false;

  public boolean meetsHarvestCriteria() {
    //
    // standard harvest criteria--what type of urls should be followed.
    // Only plain http urls are followed; excluded are listed extensions,
    // low non-standard ports, cgi calls and some hosts.
    //
    if (!alreadyCheckedHarvestCriteria) {
      if (!protocol.equals("http")) {
        meetsHarvestCriteria = false;
      }
      else if ("|gif|tgz|gz|z|zip|tar|tif|tiff|ps|eps|bmp|pcx|jpg|jpe|jpeg|mpg|mpe|mpeg|map|dvi|xbm|pbm|pgm|pnm|ppm|xwd|xpm|ras|arc|shar|lzh|lzw|bin|exe|com|bat|lib|a|o|so|dll|hdf|wav|au|midi|mid|snd|h|c|c++|cpp|cpio|gtar|sit|hqx|avi|qt|mov|aif|aiff|aifc|fif|ief|rgb|class|java|ppt|pdf|cgi|".indexOf("|"+ext+"|") != -1) {
        meetsHarvestCriteria = false;
      }
      else if (port < 1024 && port != -1 && port != 80) {
        // Ports 1 to 1023 are rejected except 80. -1 (none) and ports from 1024 up pass, e.g.
        // 8080.
        meetsHarvestCriteria = false;
      }
      else if (url.indexOf('?') != -1 || url.toLowerCase().indexOf("/cgi") != -1) {
        // A '?' anywhere, or "/cgi" in any case, marks a script call.
        meetsHarvestCriteria = false;
      }
      else {
        //
        // Exceptions:
        //
        if (host.endsWith(".disney.com") ||
            host.endsWith(".drive.net") ||
            host.endsWith(".landings.com") ||
            host.endsWith(".lanl.gov") ||
            host.endsWith(".imdb.com")) {
          // The suffixes start with a dot, so the bare domain itself still passes.
          meetsHarvestCriteria = false;
        }
      }
      // The answer is cached; no field changes after construction, so it stays valid.
      alreadyCheckedHarvestCriteria = true;
    }
    return meetsHarvestCriteria;
  }

  /**
   * Prints the parts of each relative url resolved against a fixed base; command-line arguments
   * replace the built-in list.
   */
  public static void main(String[] args) {

    String[] rels = {"foo","/foo/bar","/foo/bar/../baz","foo/bar","foo/bar/../baz","/foo/./bar/../baz/..","foo/bar/../../../baz","/foo/bar/../../../baz","http://zap.pop.bif/123.html","http://zap.pop.bif/frob/../123.html"};
    if (args.length > 0) {
      rels = args;
    }

    URL u = null;
    KilroyURL k = null;
    for (int i=0; i<rels.length; i++) {
      System.out.println(rels[i]);
      try {
        u = new URL("http://www.xxx.yyy/zzz/aaa.html");
      } catch(MalformedURLException x) {
        System.exit(-1);
      }
      k = new KilroyURL(u,rels[i]);

      System.out.println("url:      "+k.getUrl());
      System.out.println("protocol: "+k.getProtocol());
      System.out.println("host:     "+k.getHost());
      System.out.println("port:     "+k.getPort());
      System.out.println("file:     "+k.getFile());
      System.out.println("ext:      "+k.getExt());
      System.out.println("harvest?: "+k.meetsHarvestCriteria());
    }
  }
}
