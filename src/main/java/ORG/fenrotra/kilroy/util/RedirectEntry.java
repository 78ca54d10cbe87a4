/*
 * Holds one redirect record and renders it as a space-separated line, keyed either by its id or by
 * its url.
 */
package ORG.fenrotra.kilroy.util;

public class RedirectEntry {

  public KilroyURL url;
  public String id;
  public String method;
  public String status;

  public RedirectEntry() {}

  public RedirectEntry(String method, KilroyURL url, String id, String status) {
    this.id     = id;
    this.url    = url;
    this.method = method;
    this.status = status;
  }

  public String toStringID() {
    return method+" "+this.id+" "+this.status;
  }

  public String toStringURL() {
    // Throws a NullPointerException when url is null, as it is after the no-argument constructor.
    return method+" "+this.url.toString()+" "+this.status;
  }
}
