/*
 * Startup step that builds the shared list of topic entries from an ini file. init uses the file
 * named by the Topics section's inifile key, or the given ini itself when that key is absent. It
 * then builds the default entry, sets the per-topic selection cap and reads the numbered topic
 * keys. topicAreas() returns the list that init leaves, which is null until init has run.
 */
package ORG.fenrotra.obi.util;

import ORG.fenrotra.jassi.InitClass;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.util.IniFile;

import java.util.Vector;

public class TopicLoader extends InitClass {
    private static Vector topicAreas;
    static TopicEntry defaultTopicEntry;
    
    public TopicLoader() {
    }
    
    public void init(IniFile ini) {
	String iniName;
	String tmpStr1 = null;
	String topicName = null;
	TopicEntry entry = null;
	IniFile topicIni;
	// If the named file cannot be opened, init returns before touching any static state, so values
	// from an earlier run, if any, stay in place.
	if ((iniName = ini.getValue("Topics", "inifile")) != null) {
	    try {
		topicIni = new IniFile(iniName);
	    }
	    catch (Exception e) {
		Log.out.println(new StringBuilder("Unable to open inifile '").
				append(iniName).
				append("'. No topics loaded.").toString());
		return;
	    }
	}
	else {
	    topicIni = ini;
	}

	defaultTopicEntry = new TopicEntry("default",topicIni);
	topicAreas = new Vector(10);
	// A missing maxdbs key yields -1, which TopicEntry treats as no cap.
	TopicEntry.setMaxDbs(topicIni.getIntValue("Topics",
						  "maxdbs", -1));

	// topic0 is optional; numbering stops at the first gap after it
	for (int i = 0; true; i++) {
	    // With topic0 absent and topic1 and topic2 present, i = 0 is skipped, two entries are
	    // loaded and i = 3 ends the loop.
	    tmpStr1 = 
		new String(new StringBuilder("topic").
			   append(i).toString());
	    topicName = topicIni.getValue("Topics",tmpStr1);
	    if (topicName != null) {
		entry = new TopicEntry(topicName,topicIni);
		topicAreas.addElement(entry);
	    }
	    else {
		if (i > 0) {
		    break;
		}
	    }
	}
    }
    
    public static Vector topicAreas() {
	return topicAreas;
    }

    public String toString() {
	String lineSep = System.getProperty("line.separator");
	StringBuffer outStr = new StringBuffer();
	outStr.append(new StringBuilder("DefaultTopic: ").
		      append(defaultTopicEntry).toString());
	outStr.append(new StringBuilder("Topics Count: ").
		      append(topicAreas.size()).toString());
	outStr.append("\n--------------------------------");
	for(int i = 0; i < topicAreas.size(); i++) {
	    outStr.append(topicAreas.elementAt(i));
	    outStr.append("\n--------------------------------");
	}
	outStr.append("\n");
	return outStr.toString();
    }
}
