package ORG.fenrotra.tools;

import ORG.fenrotra.util.IniFile;

import java.io.File;

/**
 * The start of IniDb: loads database settings from ini files and writes them out as new-style
 * ini files (servers/&lt;name&gt;.ini, dbs/&lt;name&gt;.ini and databases.ini) under an output
 * folder.
 * <pre>
 * java ORG.fenrotra.tools.IniConvert &lt;output folder&gt; [-d databases.ini] [-n newton.ini]
 *      [-i irpserv.ini] [-w webz.ini] [-v]
 * </pre>
 * -d reads new-style files and replaces whatever the others loaded; the old-style files are read
 * in the order newton, irpserv, webz, each adding to what the one before loaded (IniDb's
 * loaders share their tables). -v prints each database as it is loaded.
 */
public class IniConvert
{
    public static void main(String[] args) throws Exception
    {
        String out = null, dbs = null, newton = null, irpserv = null, webz = null;
        boolean debug = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-v"))
                debug = true;
            else if (args[i].startsWith("-") && args[i].length() == 2 && i + 1 < args.length) {
                switch (args[i].charAt(1)) {
                case 'd': dbs = args[++i]; break;
                case 'n': newton = args[++i]; break;
                case 'i': irpserv = args[++i]; break;
                case 'w': webz = args[++i]; break;
                default: out = null; i = args.length; break;
                }
            }
            else
                out = args[i];
        }
        if (out == null || (dbs == null && newton == null && irpserv == null && webz == null)) {
            System.out.println("usage: IniConvert <output folder> [-d databases.ini] [-n newton.ini] [-i irpserv.ini] [-w webz.ini] [-v]");
            System.exit(1);
        }
        new IniDb();		// puts the local server in the tables
        if (newton != null)
            IniDb.loadNewtonIni(new IniFile(newton), debug);
        if (irpserv != null)
            IniDb.loadIrpservIni(new IniFile(irpserv), debug);
        if (webz != null)
            IniDb.loadWebzIni(new IniFile(webz), debug);
        if (dbs != null)
            IniDb.loadDatabaseIni(new IniFile(dbs), debug);
        new File(out, "servers").mkdirs();
        new File(out, "dbs").mkdirs();
        IniDb.writeServerInis(out);
        IniDb.writeDbInis(out);
    }
}
