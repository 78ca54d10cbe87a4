/*
 * Imports one record from a file in the shared import location into a new edit session, then
 * redirects to the MEDIT verb. Both runit overloads run prunit. prunit checks authorization and
 * keeps the requested file inside the configured location. It reads the file's bytes and picks a
 * RecordHandler from the database ini's Import section, which turns the bytes into a DataDir. That
 * tree is merged through the template into an XML document, a fresh EditSessionInfo is built, and
 * deleteRecId removes the record id. Most failures put a message in "exporterrmsg" and forward to
 * the "exportfail" page; a failed authorization goes to the display page instead.
 */
package ORG.fenrotra.mantis.verbs;

import ORG.fenrotra.RecordHandler.MalformedRecordException;
import ORG.fenrotra.RecordHandler.RecordHandler;
import ORG.fenrotra.RecordHandler.UnrecognizedRecordHandlerException;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.mantis.EditSessionInfo;
import ORG.fenrotra.mantis.MantisInit;
import ORG.fenrotra.mantis.MantisUtil;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.util.IllegalParameterException;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.webz.Db;
import ORG.fenrotra.webz.ZDb;
import ORG.fenrotra.xml.om.Document;
import ORG.fenrotra.xml.om.Element;
import ORG.fenrotra.xml.util.XMLOutputStream;

import java.io.CharConversionException;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Verb for Import file
 */
/* This class assumes that the file is already present in the shared import directory and
 	the file name is passed on to this method in the request.
 	This method invokes the RecordHandler to read it in the internal format
 	and calls the merge method to display the record.
 	*/

public class MIMPORT extends MVerb {
    public MIMPORT() {
        super();
    }

    /**
     * The request manager passed here is ignored; all request state is picked up later in prunit
     * through stdSetup.
     */
    public MIMPORT(RequestManager rMngr) {
        this();
    }

    public void runit(RequestManager rMngr) {
        prunit(rMngr);
    }

    /**
     * The action is re-initialised from URLCmd so prunit sees that command's widgets; the caller's
     * widget set is saved first and put back afterwards so this nested run leaves it unchanged.
     */
    public void runit(RequestManager rMngr, String URLCmd) {
        DataPairs savewidgets = rMngr.action.widgets;
        rMngr.action.init(URLCmd);
        prunit(rMngr);
        rMngr.action.widgets = savewidgets;
    }

    /**
     * Each failure branch calls makeNext and returns at once, so only a fully successful import
     * reaches the MEDIT redirect at the end.
     */
    private void prunit(RequestManager rMngr) {
        String method = "MIMPORT.runit()";
        EditSessionInfo editInfo = null;
        String output = null;
        StringBuffer buf = new StringBuffer();
        String next = null;
        String localDbname = null;
        String module = null;
        String dbname = null;
        String impFileName = null;
        String location = null;
        DataDir importDir = null;
        RecordHandler rh = null;
        IniFile iniDbFile = null;
        IniFile iniFile = null;
        String dbIni = null;
        FileInputStream fos = null;
        String form = null;
        DataDir dir = null;
        DataDir newdir = null;
        byte impBytes[] = null;
        File impFile = null;
        String separator = null;
        // Runs before anything below reads user, widgets, style or accessClient.
        super.stdSetup(rMngr);
        user.out.println(1, method, "Enter method.");

        // set default
        if(!widgets.contains("action"))
            widgets.addElement("action", "import");
        // end default

        templateName = widgets.get("template");
        // templateName may stay null; it is passed as is to MantisUtil.getInfo and stored as the
        // session's lastTemplateName.
        if (templateName != null)
            Log.out.println("MIMPORT templateName: '" + templateName + "'");


        module = widgets.get("module");
        // A non-empty session dbname is written back as both dbname and displaydbname, and any
        // dbname widget is dropped, so the database used below always comes from the session. An
        // empty string counts as unset.
        localDbname = (String) user.get("dbname");
        if (localDbname != null && !localDbname.equals("")) {
            System.out.println("MIMPORT: setting dbname(" + localDbname + ")");
            user.put("dbname", localDbname);
            user.put("displaydbname", localDbname);
            widgets.removeAll("dbname");
        }

        dbname = (String) user.get("dbname");

        // A failed check forwards to the display page, not exportfail, with an authorization
        // warning in MantisHdrMsg; authFlag is set to true on both paths.
        if (!accessClient.checkAutho("import", dbname, "db")) {
            user.out.println(64, method,
                             "Failed Autho Check for dbname: " + dbname);
            user.put("MantisHdrMsg", authWarnMsg("Import", accessClient.autho()));
            next = (String)style.get("pages", "display");
            user.put("authFlag", true);
            System.out.println("MIMPORT: set authFlag to True");
            rMngr.makeNext(next);
            return;
        }

        user.put("authFlag", true);

        impFileName = widgets.get("filenames");
        // A null location ends the import before the file name is even looked at.
        location = (String)MantisInit.getFromGlobal("ExImLocation"); // where the import file should be located.

        if(location == null) {
            System.out.println("No such location on the system.");
            user.out.println("No such location on the system.");
            user.put("exporterrmsg", "No such location on the system.");
            next = (String)style.get("pages", "exportfail");
            rMngr.makeNext(next);
            return;
        }


        if(impFileName != null) {
            separator = System.getProperty("file.separator");
            // The file name comes straight from the request and may hold relative parts such as
            // "..", so it is checked against the location before any read.
            impFile = new File(location + separator + impFileName);
            boolean inLocation = false;
            try {
                // Canonical paths resolve ".." and links. For example, with location /data/imp and
                // file name ../etc/x, the canonical path is /data/etc/x; it does not start with
                // /data/imp/, so the file is rejected.
                inLocation = isInLocation(new File(location + separator), impFile);
            }
            catch(IOException ioe) {
                ioe.printStackTrace();
                user.put("exporterrmsg", ioe.toString());
                next = (String)style.get("pages", "exportfail");
                rMngr.makeNext(next);
                return;
            }
            if(!inLocation) {
                user.out.println("The import file is not in the import location.");
                user.put("exporterrmsg", "The import file is not in the import location.");
                next = (String)style.get("pages", "exportfail");
                rMngr.makeNext(next);
                return;
            }
            // File.length() returns 0 for a file that does not exist, so a missing file takes the
            // same "empty" branch as a zero-length one.
            int impFileSize = (int) impFile.length();
            if(impFileSize > 0) {
                impBytes = new byte[impFileSize];
                try {
                    fos = new FileInputStream(impFile);
                    DataInputStream dis = new DataInputStream(fos);
                    // Reads the file one byte per step into impBytes. If the file gets shorter
                    // while being read, readByte throws an EOFException, which the IOException
                    // handler below catches.
                    for (int i = 0; i < impFile.length(); i++)
                        if (dis != null)
                            impBytes[i] = dis.readByte();
                }
                catch(IOException ioe) {
                    ioe.printStackTrace();
                    user.put("exporterrmsg", ioe.toString());
                    next = (String)style.get("pages", "exportfail");
                    rMngr.makeNext(next);
                    return;
                }
                catch(SecurityException se) {
                    se.printStackTrace();
                    user.put("exporterrmsg", se.toString());
                    next = (String)style.get("pages", "exportfail");
                    rMngr.makeNext(next);
                    return;
                }
                finally {
                    // The finally block closes the stream both after a successful read and after
                    // the catch blocks return; a failed close is ignored.
                    if (fos != null) {
                        try {
                            fos.close();
                        }
                        catch(IOException closeEx) {
                            // nothing more to do if the close fails
                        }
                    }
                }

                // The database's ini file supplies the Import section: recordSyntax is required
                // and dbdescfile is optional.
                dbIni = (Db.get(dbname)).dbIniFile();

                try {
                    iniFile = new IniFile(dbIni);
                }
                catch(IOException ioe) {
                    ioe.printStackTrace();
                    user.put("exporterrmsg", ioe.toString());
                    next = (String)style.get("pages", "exportfail");
                    rMngr.makeNext(next);
                    return;
                }

                String recordSyntax = iniFile.getValue("Import", "recordSyntax", null);
                if(recordSyntax == null) {
                    System.out.println("record Syntax must be provided.");
                    user.put("exporterrmsg", "record Syntax must be provided.");
                    next = (String)style.get("pages", "exportfail");
                    rMngr.makeNext(next);
                    return;
                }


                try {
                    // The handler is chosen by the recordSyntax name; an unknown name or any other
                    // failure here ends the import.
                    rh = RecordHandler.getHandler(recordSyntax);
                }
                catch(UnrecognizedRecordHandlerException urhe) {
                    urhe.printStackTrace();
                    user.put("exporterrmsg", urhe.toString());
                    next = (String)style.get("pages", "exportfail");
                    rMngr.makeNext(next);
                    return;
                }
                catch(Exception e) {
                    e.printStackTrace();
                    user.put("exporterrmsg", e.toString());
                    next = (String)style.get("pages", "exportfail");
                    rMngr.makeNext(next);
                    return;
                }

                // When dbdescfile is given, it is used as the record description; otherwise the
                // database ini itself is passed to the handler.
                String dbIniFile = iniFile.getValue("Import", "dbdescfile", null);
                try {
                    if(dbIniFile != null)
                        iniDbFile = new IniFile(dbIniFile);
                    else
                        iniDbFile = new IniFile(dbIni);

                    // Configures the handler with the chosen description file before the bytes are
                    // converted below.
                    rh.Input((String) null, iniDbFile);
                }
                catch(IllegalParameterException ipe) {
                    ipe.printStackTrace();
                    user.put("exporterrmsg", ipe.toString());
                    next = (String)style.get("pages", "exportfail");
                    rMngr.makeNext(next);
                    return;
                }
                catch(IOException ioe) {
                    ioe.printStackTrace();
                    user.put("exporterrmsg", ioe.toString());
                    next = (String)style.get("pages", "exportfail");
                    rMngr.makeNext(next);
                    return;
                }
                catch(Exception e) {
                    e.printStackTrace();
                    user.put("exporterrmsg", e.toString());
                    next = (String)style.get("pages", "exportfail");
                    rMngr.makeNext(next);
                    return;
                }

                try {
                    // Converts the whole byte array into one DataDir tree. Unexpected errors show
                    // a fixed message instead of the exception text.
                    importDir = rh.toDataDir(impBytes);
                }
                catch(CharConversionException cce) {
                    cce.printStackTrace();
                    user.put("exporterrmsg", cce.toString());
                    next = (String)style.get("pages", "exportfail");
                    rMngr.makeNext(next);
                    return;
                }
                catch(MalformedRecordException me) {
                    me.printStackTrace();
                    user.put("exporterrmsg", me.toString());
                    next = (String)style.get("pages", "exportfail");
                    rMngr.makeNext(next);
                    return;
                }
                catch(Exception e) {
                    e.printStackTrace();
                    user.put("exporterrmsg", "Error occurred during Import. Please see jassi_rb log for more information.");
                    next = (String)style.get("pages", "exportfail");
                    rMngr.makeNext(next);
                    return;
                }

                MantisUtil mu = null;

                // Gets the template-specific translation data (trans, templatedoc, templatedir)
                // used for the merge and for the conversions back.
                mu = MantisUtil.getInfo(user, templateName);

                editInfo = initMUser();

                Document xmldoc = null;
                Element root = null;
                DataDir native_dir = null;

                // The unconverted import tree is kept as raw_data and later as the XML tree's
                // native_dir; toNative uses it below.
                editInfo.raw_data = importDir;
                user.put("displaydbname", dbname);

                xmldoc = new Document();
                // The XML root is named after the translator's recordSeparator, and merge fills it
                // from the template root and the imported data.
                root = xmldoc.createElement(0, mu.trans.recordSeparator);
                xmldoc.setEncoding("ASCII");
                xmldoc.setOutputStyle(XMLOutputStream.PRETTY);

                xmldoc.addChild(root, null);
                native_dir = editInfo.raw_data;
                mu.trans.merge(mu.templatedoc.getRoot(), importDir, xmldoc.getRoot(), xmldoc);

                editInfo.xmltree = new MantisXML(xmldoc, rMngr, mu);
                editInfo.xmltree.native_dir = native_dir;

                editInfo.lastTemplateName = templateName;
                editInfo.setNewRecord(true);
                editInfo.dbname = dbname;
                editInfo.isImportRecord = true;
                // setupEditSession may return a different session object, so mu is re-read from
                // its xmltree instead of reusing the earlier value.
                editInfo = setupEditSession(editInfo);
                mu = editInfo.xmltree.mu;

                // get the DataDir rep. of the record:
                newdir = new DataDir(9, 1);
                // The edited XML is turned back into a DataDir. It is stripped against the
                // template into newdir, converted to native form using the original import tree,
                // and then passed through update.
                dir = mu.trans.toDir(editInfo.xmltree.getDoc());

                mu.trans.strip(mu.templatedir, dir, newdir, "");

                newdir = MantisXML.toNative(newdir, editInfo.xmltree.native_dir, mu.templatedoc.getRoot(), mu.trans.tf, user, mu);

                newdir = MantisXML.update(newdir, mu.templatedoc.getRoot(), mu.trans.tf, user, mu);

                if (editInfo.dbname == null) {
                    editInfo.dbname = dbname;
                }

                // the imported record must not keep its original record id
                deleteRecId( editInfo, newdir);

                // Clearing resultset and recno detaches the session from any earlier search
                // result, and the flags mark it as a new record that came from an import.
                editInfo.resultset = null;
                editInfo.recno = null;
                editInfo.setUpdate(true);

                editInfo.setNewRecord(true);
                editInfo.importFile = impFile;
                editInfo.importInfo = "isImport";


                // The session is placed in the user state only while the hooks run, and is removed
                // right after.
                user.put("esi", editInfo);
                editInfo.xmltree.doHooks(action);
                user.remove("esi");
                setButton("updateButton");
                // The redirect is "/MEDIT?editsessionid=" plus the session id, then ":" and the
                // widgets, with "=" between each name and value and ":" between pairs.
                buf.append("/MEDIT?editsessionid=" + (String)user.get("editsessionid"));
                buf.append(":" + widgets.toString("=", ":", true));
                rMngr.makeNext(buf.toString());
                user.out.println(1, method, "Exit method.");
                return;
            }
            else {
                // Reached for an empty file and for a missing one, since both report length 0.
                user.out.println("The import file is empty.");
                user.put("exporterrmsg", "The import file is empty."); // need to display this msg.
                next = (String)style.get("pages", "exportfail");
                rMngr.makeNext(next);
                return;
            }

        }
        else {
            // Reached when the request has no filenames widget.
            System.out.println("There is no file for import.");
            user.out.println("There is no file for import.");
            user.put("exporterrmsg", "There is no file for import."); // need to display this msg.
            next = (String)style.get("pages", "exportfail");
            rMngr.makeNext(next);
            return;
        }
    }

    /**
     * Adding a trailing separator before the prefix test stops a sibling directory from passing.
     * With base /data/imp, the file /data/imp2/x does not start with /data/imp/, so it is
     * rejected. Any IOException from canonicalization reaches the caller.
     */
    private static boolean isInLocation(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
            basePath = basePath + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * recordIdTag is a "/"-separated path of numeric field ids, such as "10/2". The method finds
     * that path in the record and deletes the whole top-level field where the path starts. Nothing
     * happens when the record or the tag is null.
     */
    private void deleteRecId(EditSessionInfo esi, DataDir rec) {
        Db Db1 = ZDb.get(esi.dbname);
        String recIdTag = Db1.recordIdTag();

        if (rec == null || recIdTag == null)
            return;

        DataDir subdir = null;
        DataDir recIdDir = null;
        String tmp = null;
        Vector vTag = new Vector(5);
        int tag = 0;
        boolean found = false;
        // Each token is trimmed and parsed as an int when it is used, so a token that is not a
        // number throws NumberFormatException.
        StringTokenizer st = new StringTokenizer(recIdTag, "/", false);
        int cnt = 0;

        while (st.hasMoreTokens()) {
            vTag.addElement(st.nextToken());
        }

        // Walks the record's top-level fields looking for the first id. On a match it remembers
        // that top-level node, descends into its children and looks for the next id; otherwise it
        // moves to the next sibling. For "10/2", field 10 is found and remembered, and then its
        // children are searched for 2. If no child matches, subdir becomes null, both loops end,
        // and found stays false.
        subdir = rec.child();
        while ((!found) && (subdir != null)) {
            cnt = 0;
            tag = Integer.parseInt(((String) vTag.elementAt(cnt)).trim());

            while ((subdir != null) && (! found) && (cnt < vTag.size())) {
                if (subdir.fldid() == tag) {
                    if (cnt == 0)
                        recIdDir = subdir;

                    if (cnt == vTag.size() - 1) {
                        found = true;
                        continue;
                    } else {
                        subdir = subdir.child();
                        cnt ++;
                        tmp = ((String) vTag.elementAt(cnt)).trim();
                        tag = Integer.parseInt(tmp);
                        continue;
                    }
                } else {
                    subdir = subdir.next();
                }
            }
        }

        // The remembered top-level node is deleted, which removes the whole field-10 subtree in
        // the example, not just the leaf. The session is then rebuilt from the changed record with
        // a null template name.
        if (found) {
            if (recIdDir != null) {
                recIdDir.delete();
            }
            String templateName = null;
            esi.raw_data = rec;
            esi.setFromRawData(user, rMngr, templateName);
        }
    }
}
