package ORG.fenrotra.webz;

import ORG.fenrotra.log.Log;
import ORG.fenrotra.util.IniFile;

import java.util.Hashtable;

/**A small cache of format objects, so format classes are not constantly
 * loaded.
 */

public class Format {
  
  private static final boolean debug = false;
  
  /**
   * Shared by all threads and keyed by whichFormat followed by name; every access holds its lock.
   */
  static Hashtable allFormat = new Hashtable(20);
  private String name;
  private Object fmtObj;
  /** looks up Format in Cache, instantiates new Format as necessary
   *@param name is the name of the class to be loaded as format.
   */
  public static Format getFormat(String name, String whichFormat){
    // No name gives no format, and nothing is stored.
    if (name == null || name.length() == 0) {
      return null;
    }
    Format newFormat = null;
    synchronized (allFormat) {
      if (allFormat.containsKey(whichFormat+name)) {
        return (Format)allFormat.get(whichFormat+name);
      }
      // Built under the lock, so each key is loaded once. A Format whose load failed is stored too
      // and is returned by later lookups.
      newFormat = new Format(name, whichFormat);
      allFormat.put(whichFormat+name, newFormat);
      return newFormat;
    }
  }
  
  /**constructor
   *@param name is the name of the class to be loaded as format.
   */
  Format(String name, String whichFormat) {
    this.name = name;
    

      // The name is tried first as a class. If that fails, it is read as an ini file whose
      // whichFormat section names the generator class, with a default.
      try { //a class
        fmtObj = Class.forName(name);
      } catch (Exception ee) {
        try {//a template
          IniFile ini = new IniFile(name);
          String tmp = ini.getValue(whichFormat,"class","ORG.fenrotra.fmts.RulesBasedDisplayGenerator");
          Class gen = Class.forName(tmp);
          DisplayGenerator dg = (DisplayGenerator)gen.newInstance();
          dg.init(ini, whichFormat);
          fmtObj = dg;
        } catch (Exception e) {
          Log.out.printError(this, 1024,e,e.toString(),"Cannot load format: " + name);
        }
      }
    }
    
  public String name() {
    return name;
  }
  
  /**
   * At most one of fmtclass and getGenerator returns non-null; both are null if loading failed.
   */
  public Class fmtclass() {
    if (fmtObj instanceof Class)
      return (Class)fmtObj;
    else return null;
  }

  public boolean isGenerator () {
    if (fmtObj instanceof DisplayGenerator) return true;
    else return false;
  }
  
  public DisplayGenerator getGenerator() {
    if (fmtObj instanceof DisplayGenerator) 
      return (DisplayGenerator)fmtObj;
    else return null;
  }
  
  public String toString(){
    return "FormatClassName: " + name;
  }
  
}
