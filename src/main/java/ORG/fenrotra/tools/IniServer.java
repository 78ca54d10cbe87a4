package ORG.fenrotra.tools;

import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.webz.ZServer;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A Z39.50 server as IniDb gathers it from old-style ini files, written back out as the server
 * ini that ZServer reads: its section with host, port and capabilities, and the section
 * &lt;name&gt;DBs listing the ini files of its databases (dbs/&lt;name&gt;.ini, as IniDb writes
 * them).
 */
class IniServer extends ZServer
{
    /** Set once the irpserv settings (or, for the local server, none) are read. */
    boolean zInitted = false;
    /** Set once the WebZ settings are read. */
    boolean webzInitted = false;
    boolean fComponentPostings = false;

    IniServer(String name)
    {
        super();
        serverName = name;
    }

    /**
     * Reads the irpserv server section: host (or hostname), port, componentpostings.
     */
    void loadIrpservIni(IniFile ini, String section)
    {
        hostName = ini.getValue(section, "host", ini.getValue(section, "hostname"));
        serverPort = ini.getIntValue(section, "port", serverPort);
        fComponentPostings = ini.getBooleanValue(section, "componentpostings", false);
        zInitted = true;
    }

    /**
     * Reads the WebZ server section, which has ZServer's own keys.
     */
    void loadWebZIni(IniFile ini, String section)
    {
        init(section, ini);
        webzInitted = true;
    }

    void addDb(String section, IniDb db)
    {
        if (dbList == null)
            dbList = new Hashtable(20);
        dbList.put(section, db);
    }

    String toIniString()
    {
        StringBuffer str = new StringBuffer();
        str.append("[" + serverName + "]\n");
        str.append(IniFile.makeString("hostname", hostName));
        str.append(IniFile.makeString("port", String.valueOf(serverPort)));
        if (id != null)
            str.append(IniFile.makeString("autho", id));
        if (passWord != null)
            str.append(IniFile.makeString("password", passWord));
        str.append(IniFile.makeBoolean("RequiresAuthorization", authoRequired, false));
        str.append(IniFile.makeString("QueryType", String.valueOf(queryType)));
        str.append(IniFile.makeBoolean("SupportsSort", fCanDoSort, true));
        str.append(IniFile.makeBoolean("SupportsScan", fCanDoScan, true));
        str.append(IniFile.makeBoolean("SupportsMergeReads", fCanDoDedup, true));
        str.append(IniFile.makeBoolean("SupportsMultiDbQuery", fCanDoMultiDbSearch, true));
        str.append(IniFile.makeBoolean("UseSortAttributesField", fUseSortAttributes, false));
        str.append(IniFile.makeBoolean("ComponentPostings", fComponentPostings, false));
        str.append(IniFile.makeString("ReadTimeout", String.valueOf(timeoutPeriod)));
        str.append(IniFile.makeString("InitWaitTimeout", String.valueOf(initTimeout)));
        str.append("\n[" + serverName + "DBs]\n");
        int i = 1;
        for (Enumeration e = (dbList == null) ? new Hashtable().elements() : dbList.elements(); e.hasMoreElements(); i++)
            str.append(IniFile.makeString("db" + i, "dbs/" + ((IniDb)e.nextElement()).name() + ".ini"));
        return str.toString();
    }
}
