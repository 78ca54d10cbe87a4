package ORG.fenrotra.mantis;

import ORG.fenrotra.log.Log;
import ORG.fenrotra.util.IniFile;

class MantisURLInitThread extends Thread
{
    MantisInit mi;
    IniFile ini;
    public MantisURLInitThread(MantisInit mi, IniFile ini)
    {
	this.mi = mi;
	this.ini = ini;
    }
    public void run()
    {
	// load the urls of the main ini, then those of each listed ini file
	mi.loadURLs(ini);
	// file0 may be absent. After it, the first missing fileN ends the scan. An unreadable file is
	// logged and skipped.
	for (int i = 0; true; i++) 
        {
	    String fn = ini.getValue("Mantis", "file"+i);
	    if (fn != null) 
	    {		
		try {
		    IniFile newini = new IniFile(fn);
		    mi.loadURLs(newini);
		}
		catch (Exception e) {
		    Log.out.println("Unable to open inifile '"+fn+"'.");
		}
	    }
	    else if (i > 0)
		break;
	}
    }
}
