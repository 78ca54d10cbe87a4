/*
 * Loads location settings into one static table. init reads the master file named by key "inifile"
 * of section "Locations", then opens each file listed there as loc1, loc2 and so on. It copies the
 * keys and values of every section of each file into a map, stored in the table under the section
 * name. The static get methods read that table and return null until an init has loaded it.
 */
package ORG.fenrotra.isoill;

import ORG.fenrotra.jassi.InitClass;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.util.IniFileSection;

import java.util.Enumeration;
import java.util.Hashtable;

public class LocationsLoader extends InitClass {
  private static Hashtable locations = null;

  @Override
  public void init(final IniFile ini) {
    final String iniName = ini.getValue("Locations", "inifile");
    String locIniName = null;
    String tmpStr1 = null;
    String sectionName = null;
    String key = null;
    final String locSection = "locations";
    IniFileSection section = null;
    IniFile locIni = null;
    IniFile locationsIni = null;
    Hashtable locMap = null;
    int i = 0;

    if (iniName != null) {
      try {
        locationsIni = new IniFile(iniName);
      } catch (final Exception e) {
        // Returning here leaves locations unassigned, which is null if no earlier init succeeded.
        // The lookups by section then return null.
        Log.out.println("Unable to open inifile '" + iniName + "'. No locations loaded.");
        return;
      }
    } else {
      Log.out.println("No locations inifile configured. No locations loaded.");
      return;
    }

    // The table is replaced only after the master file opens, so a later init that fails earlier
    // leaves the previous table in place; 25 is just the initial capacity.
    locations = new Hashtable(25);
    // Reads loc1, loc2, ... until the first missing entry
    while (true) {
      i = i + 1;

      tmpStr1 = new String("loc" + i);
      locIniName = locationsIni.getValue(locSection, tmpStr1);
      if (locIniName == null) {
        break;
      }

      locIni = null;
      try {
        Log.out.println(8, "Locations Ini: " + locIniName);
        locIni = new IniFile(locIniName);
      } catch (final Exception e) {
        // A file that cannot be opened is logged and skipped, and reading continues with
        // the next number.
        Log.out.println("Unable to open locations inifile '" + locIniName + "'.");
        locIni = null;
      }

      if (locIni != null) {
        // One map per location file, shared by all of its sections, so each section name of that
        // file maps to the same map holding every key of the file. A key found in two sections
        // keeps the value of the section enumerated last.
        locMap = new Hashtable();
        for (Enumeration e = locIni.getSections(); e.hasMoreElements();) {
          sectionName = (String) e.nextElement();
          section = locIni.getSection(sectionName);
          for (Enumeration ee = section.keys(); ee.hasMoreElements();) {
            key = (String) ee.nextElement();
            locMap.put(key, section.get(key));
          }
          // A section name already stored from an earlier locN file is overwritten by this file's
          // map.
          locations.put(sectionName, locMap);
        }
      }
    }
  }

  public static Hashtable get() {
    return locations;
  }

  public static Hashtable get(final String section) {
    if (locations == null) {
      return null;
    }
    return (Hashtable) locations.get(section);
  }

  /**
   * Returns null when no table is loaded, the section is absent or the key is absent.
   */
  public static String get(final String section, final String key) {
    if (locations == null) {
      return null;
    }
    final Hashtable ht = (Hashtable) locations.get(section);
    if (ht == null) {
      return null;
    }

    return (String) ht.get(key);
  }

  @Override
  public String toString() {
    final String nL = System.getProperty("line.separator");
    final StringBuffer outStr = new StringBuffer();
    Enumeration sections = null;
    String key = null;

    outStr.append(nL + ("--------------------------------"));
    // Only section names are listed, not their keys or values.
    if (locations != null && locations.size() > 0) {
      sections = locations.keys();
      while (sections.hasMoreElements()) {
        key = (String) sections.nextElement();
        outStr.append(nL + ("Locations for database(" + key + "): "));
      }
    } else {
      outStr.append("No Locations Found");
    }
    outStr.append(nL + ("--------------------------------"));
    outStr.append(nL);

    return outStr.toString();
  }
}
