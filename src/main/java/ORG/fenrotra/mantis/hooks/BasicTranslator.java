/*
 * Converts MARC directories through the utility's translator, applying fixMARC on load from native
 * form and unfixMARC on the way back.
 */
package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisUtil;
import ORG.fenrotra.mantisbase.util.TagFile;

import java.util.Hashtable;

public class BasicTranslator extends MantisHook {
	public BasicTranslator() {
		processChildren = true;
	}
	
	public DataDir fromNative(DataDir dir, TagFile tf,
		Hashtable user,
		MantisUtil mu) {
		// The copy is taken before fixMARC, so native_dir keeps the untranslated directory.
		native_dir = (DataDir)dir.clone();
		dir = mu.trans.fixMARC(dir);
		return dir;
	}
	public DataDir toNative(DataDir dir, DataDir native_dir, TagFile tf,
		Hashtable user,
		MantisUtil mu) {
		dir = mu.trans.unfixMARC(dir);
		return dir;
	}
}
