/*
 * Builds a 256-slot table of alternate indexes from an ini file. Numbered altIndexN entries each
 * name a section, whose className and indexId choose the class to instantiate and its slot.
 * getAlternateIndex then looks an index up by id, returning null for ids of 256 or more.
 */
package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.util.IniFile;

class AlternateIndexes {
    AlternateIndexes(IniFile iniFile, String section) {
	indexes = new AlternateIndex[256];

	String indexSection;
	int i = 1;
	// Numbering starts at 1 and stops at the first missing altIndexN, so a gap hides later
	// entries.
	while ((indexSection = iniFile.getValue(section, "altIndex" + i)) != null) {
	    loadIndex(iniFile, indexSection);
	    i++;
	}
    }


    private void loadIndex(IniFile iniFile, String section) {
	String className = iniFile.getValue(section, "className");

	// need the light package to be the default.
	if (className == null) {
	    className = "ORG.fenrotra.Newton.db.light.HoldingLibraryAlternateIndex";
	}

	int indexId = iniFile.getIntValue(section, "indexId", -1);
	
	// Ids outside 0..255 are skipped because they would fall outside the table.
	if (indexId < 0 || indexId > 255) return;

	try {
	    Class indexClass = Class.forName(className);
	    indexes[indexId] = (AlternateIndex) indexClass.newInstance();
	    indexes[indexId].init(iniFile, section);
	} catch (Exception e) {
	    // log the exception somewhere someday.
	    System.out.println(e);
	}
    }

    AlternateIndex getAlternateIndex(int indexId) {
	if (indexId < indexes.length) {
	    return indexes[indexId];
	} else {
	    return null;
	}
    }

    AlternateIndex[] indexes;
}
