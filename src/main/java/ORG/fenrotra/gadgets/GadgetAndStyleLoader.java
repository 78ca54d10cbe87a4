package ORG.fenrotra.gadgets;

import ORG.fenrotra.jassi.InitClass;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.util.IniFileSection;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Loads the interface style, display gadget and language tables named in
 * the interface .ini file.
 *
 * If a [GadgetAndStyles] section exists, each key is a category and its
 * value names the section listing the files for that category. Otherwise
 * the sections [InterfaceStyles], [InterfaceDisplayGadgets] and
 * [InterfaceLanguages] are loaded.
 *
 * Each of these sections consists of pairs naming a type and the file to
 * load for it. For example:
 *
 * [InterfaceStyles]
 * Frames=conf/jassi/DefaultFrames.txt
 * TitleDisplay=conf/jassi/TitleDisplay.txt
 *
 * Each file is loaded into a StyleTable keyed by section name. A section
 * holds its variable/value pairs; a "gadget" key names the class to call
 * to process that section, for example:
 *
 * [ResultsDisplay]
 * gadget=ORG.fenrotra.gadgets.FormatRecordsWithDuplicates
 * norecordsmessage=lang.results.oops
 *
 * A [bases] section with base1, base2, ... entries names files that are
 * loaded first, nested at most 10 levels deep.
 */

public class GadgetAndStyleLoader extends InitClass {

  /**
   * Initialize Styles and DisplayGadgets
   * @param ini the interface .ini file
   */

  public void init(IniFile ini) {
    IniFileSection section = ini.getSection("GadgetAndStyles");
    if (section != null) {
      String[] categories = section.getKeys();
      String iniSect;
      for (int i = 0; categories != null && i < categories.length; ++i) {
        iniSect = ini.getValue("gadgetAndStyles", categories[i]);
        if (iniSect != null) {
          loadInterfaceSection(ini, iniSect, categories[i]);
        }
      }
    }
    else { // default sections
      loadInterfaceSection(ini, "InterfaceStyles", "Style");
      loadInterfaceSection(ini, "InterfaceDisplayGadgets", "Display");
      loadInterfaceSection(ini, "InterfaceLanguages", "Language");
    }
  }

  /**
   * Loads every file listed in the named section. Display files go to the display gadget tables,
   * Style files to the style tables, and any other category is saved under its own name. A missing
   * section loads nothing. A file that fails to load is logged, and the rest are still loaded.
   */
  public static void loadInterfaceSection(IniFile ini, String sectionname,
                                          String category) {
    IniFile typeIni;
    StyleTable style;
    String typeIniName;
    IniFileSection sect = ini.getSection(sectionname);
    if (sect == null) {
      return;
    }
    String[] typeNames = sect.getKeys();
    String tname;
    for (int i = 0; typeNames != null && i < typeNames.length; ++i) {
      tname = typeNames[i];
      typeIniName = ini.getValue(sectionname, tname);
      if (typeIniName != null) {
        try {
          typeIni = new IniFile(typeIniName);
          style = loadDefine(typeIni);
          if (style != null) {
            if (category.equalsIgnoreCase("Display")) {
              StyleTable.saveDisplayGadgets(tname, style);
            }
            else if (category.equalsIgnoreCase("Style")) {
              StyleTable.saveStyle(tname, style);
            }
            else {
              StyleTable.saveStyle(category, tname, style);
            }
          }
        }
        catch (Exception e) {
          Log.out.printError(GadgetAndStyleLoader.class,
                             1024, e, "Initialization Error",
                             "Unable to load : " + typeIniName);
        }
      }
    }
  }

  /**
   * Load displayTable
   */
  private static StyleTable loadDefine(IniFile ini) {
    StyleTable info = new StyleTable(20);
    loadDefine(ini, info, 0);
    return info;
  }

  /**
   * Reads data into the supplied display definition table
   */
  private static void loadDefine(IniFile ini, StyleTable info, int level) {
    // Level 0 is the top file, and bases may nest to level 10. Deeper files are logged and
    // skipped, so bases that include each other stop there instead of recursing forever.
    if (level > 10) {
      Log.out.println("loadDefine(" + ini.fileName +
                      ") too many includes");
      return;
    }
    // load bases
    IniFileSection iniSection = ini.getSection("bases");
    if (iniSection != null) {
      // Bases are read as base1, base2, ... up to the first missing number. With base1 and base3
      // only, just base1 is loaded.
      for (int i = 1;; ++i) {
        String value = ini.getValue("bases", "base" + i);
        if (value == null) {
          break;
        }
        IniFile baseIni;
        try {
          baseIni = new IniFile(value);
          // Bases are loaded before this file's own sections, so a key set here replaces the same
          // key from a base.
          loadDefine(baseIni, info, level + 1);
        }
        catch (IOException ioe) {
          System.out.println("Can't load base " + value + ": " + ioe);
        }
      }
    }
    // load class and other defs
    Enumeration sections = ini.getSections();
    Class gadget = null;
    while (sections.hasMoreElements()) {
      String section = (String) sections.nextElement();
      if (section.equals("bases")) { // already processed
        continue;
      }
      // An existing section, typically from a base, is extended rather than replaced.
      Object o = info.get(section);
      Hashtable sectionHash;
      if (o instanceof Hashtable && o != null) {
        sectionHash = (Hashtable)o;
      }
      else {
        sectionHash = new Hashtable(10);
      }
      String[] varNames = ini.getSection(section).getKeys();
      for (int i = 0; i < varNames.length; ++i) {
        String value = ini.getValue(section, varNames[i]);
        if (value != null) {
          // load gadget class
          if (varNames[i].equalsIgnoreCase("gadget")) {
            // Gadget entries are stored as Class objects. If the class can't be loaded, the key is
            // skipped, and any value a base gave it is kept.
            gadget = Loadit(value);
            if (gadget != null) {
              sectionHash.put(varNames[i], gadget);
            }
          }
          else { // other entry
            sectionHash.put(varNames[i], value);
          }
        }
      }
      // Sections with no usable entries are not stored.
      if (sectionHash.size() > 0) {
        info.put(section, sectionHash);
      }
    }
  }

  /**
   * Base toString
   * @return String
   */
  public String toString() {
    StringBuffer prt = new StringBuffer();
    Hashtable savedTables = StyleTable.getStyleTables();
    printTable(savedTables, "InterfaceStyle: ", prt);
    savedTables = StyleTable.getDisplayGadgetsTables();
    printTable(savedTables, "Format Display Gadgets: ", prt);
    savedTables = StyleTable.getStyleTables("language");
    printTable(savedTables, "Languages: ", prt);
    return prt.toString();
  }

  private void printTable(Hashtable maintable, String label, StringBuffer prt) {
    if (maintable == null) {
      return;
    }
    Enumeration e = maintable.keys();
    while (e.hasMoreElements()) {
      String type = (String) e.nextElement();
      prt.append(label);
      prt.append(type);
      prt.append("\n---------------------------\n");
      // now print type table
      Object tHash = maintable.get(type);
      if (tHash != null && tHash instanceof StyleTable) {
        Enumeration f = ((StyleTable)tHash).keys();
        while (f.hasMoreElements()) {
          String table = (String) f.nextElement();
          Hashtable sHash = (Hashtable)((StyleTable)tHash).get(table);
          if (sHash != null) {
            prt.append("[" + table + "] Section\n");
            Enumeration g = sHash.keys();
            while (g.hasMoreElements()) {
              String variable = (String) g.nextElement();
              prt.append(variable + " = " + sHash.get(variable) + "\n");
            }
            prt.append("\n");
          }
        }
      }
      prt.append("----------------------------\n");
    }
  }

  /**
   * Loads the gadget class with the given name, caching it in the
   * GadgetClasses table.
   *
   * @return the class, or null if it can't be loaded
   */
  private static Class Loadit(String name) {
    // Loaded classes are cached in the shared GadgetClasses table, which is created on first use.
    // Failed names are not cached, so they are tried again on each lookup.
    Class gadget = null;
    Hashtable gadgetClasses = (Hashtable) StyleTable.getStyleTables().
        get("GadgetClasses");
    if (gadgetClasses != null) {
      gadget = (Class) gadgetClasses.get(name);
      if (gadget != null) {
        return gadget;
      }
    }
    else {
      gadgetClasses = new Hashtable(5);
      StyleTable.getStyleTables().put("GadgetClasses", gadgetClasses);
    }
    // didn't find, try to load
    try {
      gadget = Class.forName(name);
      gadgetClasses.put(name, gadget);
    }
    catch (ClassNotFoundException e) {
      Log.out.println("GadgetBuilder(" + name + ") Not found");
    }
    catch (Exception e) {
      e.printStackTrace();
      Log.out.println("GadgetBuilder(" + name +
                      ") Unable to create instance");
    }
    return gadget;
  }

}
