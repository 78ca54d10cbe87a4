package ORG.fenrotra.webz;

import ORG.fenrotra.util.IniFile;

import java.util.Vector;

/**
 * A record display made from a format ini (Format loads it by the ini's class key).
 */
public interface DisplayGenerator {

	/**
	 * Reads the display from the section typeOfFormat of the ini.
	 */
	public void init(IniFile ini, String typeOfFormat);

	/**
	 * The display of records (DataDirs), the first of them numbered startRecno.
	 */
	public String generate(Vector records, int startRecno, DisplayUserData ud);
}
