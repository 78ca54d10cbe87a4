/*
 * Exports the record in the current edit session to the browser or to a file, in the record syntax
 * named by the database's ini file. A first request that carries none of the browse, savetofile or
 * submodule widgets only shows a confirmation header, with links that call MEXPORT again carrying
 * savetofile=true or browse=true. Otherwise prunit converts the edited document into a DataDir,
 * and getBytesArray encodes it through a RecordHandler. doExporttoBrowser sends the bytes as the
 * response body, while getFileName and doExporttoFile write them to a timestamped file under the
 * global ExImLocation. Failures put a message in exporterrmsg and select the style's exportfail
 * page, and the outcome of a file export goes into MantisHdrMsg before the export page is chosen.
 */
package ORG.fenrotra.mantis.verbs;

import ORG.fenrotra.RecordHandler.MalformedRecordException;
import ORG.fenrotra.RecordHandler.RecordHandler;
import ORG.fenrotra.RecordHandler.UnrecognizedRecordHandlerException;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.mantis.EditSessionInfo;
import ORG.fenrotra.mantis.ElementInfoObject;
import ORG.fenrotra.mantis.MantisInit;
import ORG.fenrotra.mantis.MantisUtil;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.util.IllegalParameterException;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.webz.Db;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MEXPORT extends MVerb {

    private String recordSyntax = null;

    public MEXPORT() {
    }

    public MEXPORT(RequestManager r) {
    }

    /**
     * Run this verb with the specified requestManager.
     */
    public void runit(RequestManager rMngr) {
        prunit(rMngr);
    }

    /**
     * Runs against a command string; action.init replaces the widget pairs, so the caller's
     * widgets are saved and restored around prunit.
     */
    public void runit(RequestManager rMngr, String URLCmd) {
        DataPairs savewidgets = rMngr.action.widgets;
        rMngr.action.init(URLCmd); // init resets our data pairs too
        prunit(rMngr);
        rMngr.action.widgets = savewidgets;
    }

    private void prunit(RequestManager rMngr) {
        String method = "MEXPORT.runit()";
        EditSessionInfo editInfo = null;
        String output = null;
        String next = null;
        String dbname = null;
        String localDbname = null;
        StringBuffer sb = new StringBuffer();
        String browse = null;
        String savetofile = null;
        String submodule = null;
        String prevAct = null;
        ElementInfoObject eio = null;
        boolean doneFlag = false;
        byte[] bytes = null;
        IniFile iniFile = null;
        String fileName = null;
        String dbIni = null;
        boolean exportconfirm = false;

        super.stdSetup(rMngr);

        user.out.println(1, method, "Enter method.");

        // The error message is reset on every request, so the exportfail page never shows text
        // left from an earlier export.
        user.put("exporterrmsg", "No error message");
        // set default sub-action
        if (!widgets.contains("action")) {
            widgets.addElement("action", "export");
        }
        localDbname = widgets.get("dbname");
        if ((localDbname != null) && (!localDbname.equals(""))) {
            if (user.out.traceOn(8)) {
                user.out.println("MDISPLAY: setting dbname("
                        + localDbname + ")");
            }
            user.put("dbname", localDbname);
            user.put("displaydbname", localDbname);
        }
        editInfo = initMUser();
        // get both the local and global templates plus xmltree
        editInfo = setupEditSession(editInfo);
        if (editInfo == null) return;
        dbname = (String) user.get("dbname");
        // If the session user has no dbname, the edit session's own dbname is used for
        // authorization and for looking up the ini file.
        if (dbname == null || dbname.equals(""))
            dbname = editInfo.dbname;

        // check authorization for EXPORT action
        if (!accessClient.checkAutho("export", dbname, "db")) {
            user.out.println(64, method,
                    "Failed Autho Check for dbname: " + dbname);
            user.put("MantisHdrMsg", authWarnMsg("EXPORT", accessClient
                    .autho()));
            next = (String) style.get("pages", "display");
            user.put("authFlag", true);
            rMngr.makeNext(next);
            return;
        }
        user.put("authFlag", true);
        browse = widgets.get("browse");
        savetofile = widgets.get("savetofile");
        submodule = widgets.get("submodule");
        // None of the three widgets means this is the first visit: build the confirmation prompt
        // instead of exporting.
        if ((savetofile == null) && (browse == null) && (submodule == null)) {
            exportconfirm = true;
            // put a href to ask the user to confirm the export.
            sb.append("<a name=\"anchor\"><hr><center>");
            sb.append("<font color=\"red\">");
            sb.append("Are you sure you want to <b>Export</b> ");
            sb.append("this record?<br>\n");
            // Each link repeats the edit session id and current action, plus savetofile or browse,
            // so the follow-up request skips this prompt and runs the matching export.
            sb.append("<a href=\"/WebZ/MEXPORT?&context;");
            sb.append(":editsessionid=" + editsessionid);
            sb.append(":savetofile=true:action=" + action);
            sb.append("\"><b>Export</b></a>&nbsp;&nbsp;&nbsp;");
            sb.append("<a href=\"/WebZ/MEXPORT?&context;");
            sb.append(":editsessionid=" + editsessionid);
            sb.append(":browse=true:action=" + action);
            sb.append("\"><b>Export As...</b></a>&nbsp;&nbsp;&nbsp;");
            sb.append("<a href=\"javascript:history.back()");
            sb.append("\"><b>Cancel</b></a></font></center>");
            eio = editInfo.xmltree.getElementInfo(editInfo.xmltree.getDoc()
                    .getRoot(), false);
            editInfo.xmltree.displayHeader(eio, sb, action);
            user.put("MantisHdrMsg", sb.toString());
            // After the prompt is built the action is switched to display; the header for the
            // record root has already been rendered with the old action.
            action = "display";
        }
        
            // The conversion runs on every request, including the confirmation, although bytes are
            // encoded only when an export widget is set. The document becomes a DataDir, is
            // stripped against the template directory into newdir, and then passes through
            // toNative and update.
            MantisUtil mu = editInfo.xmltree.mu;
            //Lets create a BER representation of the record being edited.
            DataDir newdir = new DataDir(0, 1);
            DataDir dir = mu.trans.toDir(editInfo.xmltree.getDoc());
            mu.trans.strip(mu.templatedir, dir, newdir, "");

            newdir = ORG.fenrotra.mantis.MantisXML.toNative(newdir, editInfo.xmltree.native_dir, mu.templatedoc
                    .getRoot(), mu.trans.tf, user, mu);

            newdir = ORG.fenrotra.mantis.MantisXML.update(newdir, mu.templatedoc
                    .getRoot(), mu.trans.tf, user, mu);
            DataDir berHandler = newdir;
            
        
      //find the export type and create a handle to get to the appropiate Input record handler
        dbIni = Db.get(dbname).dbIniFile();
        try {
            iniFile = new IniFile(dbIni);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            user.put("exporterrmsg", ioe.toString());
            next = (String) style.get("pages", "exportfail");
            rMngr.makeNext(next);
            return;
        }
        //get the Record Syntax of the file being exported to....
        String recordSyntax = iniFile.getValue("Export", "RecordSyntax", null);
       //Exit when no record syntax is configured...
       if(recordSyntax == null) {
           user.out.println("record syntax must be provided.");
           user.put("exporterrmsg", "record syntax must be provided");
           next = (String) style.get("pages", "exportfail");
           rMngr.makeNext(next);
           return;
       }

       user.put("previousAction", "export");
       user.put("displayMethod", "export");
       unSetButton("exporttofileButton");
       unSetButton("exporttobrowserButton");

        browse = widgets.get("browse");
        savetofile = widgets.get("savetofile");
        submodule = widgets.get("submodule");
        
        // These four checks are independent ifs rather than else-ifs, so one request can reach
        // more than one export branch.
        if(submodule != null && submodule.equals("Browser")) {
            try {
                bytes = getBytesArray(berHandler, iniFile, recordSyntax);
            } catch(IOException ioe) {
                user.put("exporterrmsg", ioe.toString());
                next = (String) style.get("pages", "exportfail");
                rMngr.makeNext(next);
                return;
            }
            doExporttoBrowser(bytes);
        } 
        if(browse != null && browse.equals("true")) {
            try {
                bytes = getBytesArray(berHandler, iniFile, recordSyntax);
            } catch(IOException ioe) {
                user.put("exporterrmsg", ioe.toString());
                next = (String) style.get("pages", "exportfail");
                rMngr.makeNext(next);
                return;
            }
            doExporttoBrowser(bytes);
        } 
        // The file name is built before encoding, so a missing or escaping location fails without
        // encoding the record.
        if(submodule != null && submodule.equals("File")) {
            try {
                fileName = getFileName(dbname,recordSyntax);
            } catch(IOException ioe) {
                user.put("exporterrmsg", ioe.toString());
                next = (String) style.get("pages", "exportfail");
                rMngr.makeNext(next);
                return;
            }
            try {
                bytes = getBytesArray(berHandler, iniFile, recordSyntax);
            } catch(IOException ioe) {
                user.put("exporterrmsg", ioe.toString());
                next = (String) style.get("pages", "exportfail");
                rMngr.makeNext(next);
                return;
            }
            doneFlag = doExporttoFile(bytes, fileName);
        }
        if(savetofile != null && savetofile.equals("true")) {
            try {
                fileName = getFileName(dbname,recordSyntax);
            } catch(IOException ioe) {
                user.put("exporterrmsg", ioe.toString());
                next = (String) style.get("pages", "exportfail");
                rMngr.makeNext(next);
                return;
            }
            try {
                bytes = getBytesArray(berHandler, iniFile, recordSyntax);
            } catch(IOException ioe) {
                user.put("exporterrmsg", ioe.toString());
                next = (String) style.get("pages", "exportfail");
                rMngr.makeNext(next);
                return;
            }
            doneFlag = doExporttoFile(bytes, fileName);
            
        }
        
       // doneFlag is set only by the two file branches, so a successful write is the only case
       // that reports completion with the file path.
       if(doneFlag) {
           user.put(
               "MantisHdrMsg",
               "<a name=\"anchor\"></a>" + "<center><font color=\"green\">" + "<b>"
                       + "Export completed. The record was exported to "+fileName + "</b></font></center>" + "\n");
           exportconfirm = false;
   
           
       } else
          
       if((savetofile !=null) || (submodule != null)){
           user.put(
               "MantisHdrMsg",
               "<a name=\"anchor\"></a>" + "<center><font color=\"green\">" + "<b>"
                       + "Export fails. Please check the Logs for detail." + "</b></font></center>"
                       + "\n");
           exportconfirm = false;
       }
       // exportconfirm stays true only on the confirmation prompt, where all buttons are cleared.
       if(exportconfirm) {
           unSetAllButton();
       }
       next = (String)style.get("pages", "export");
       rMngr.makeNext(next);

       stdClose(editInfo);
        user.out.println(1, method, "Exit method.");
    }

    /**
     * Builds location + separator + dbname + autho + "EXP_D" + an eight-digit date + "_T" + a
     * six-digit time + "." + recordSyntax, using the default time zone. A missing ExImLocation
     * global throws IOException. The canonical path of the result must lie inside the canonical
     * location, so a dbname such as "../x" that resolves outside it is rejected.
     */
    private String getFileName(String dbname, String recordSyntax) throws IOException {
        
        String loginName = (String) user.get("autho");
        String location = (String) MantisInit.getFromGlobal("ExImLocation");
        if(location == null) {
            System.out.println("No such location on the system.");
            throw new IOException("No such location on the system.");
        }
        String separator = System.getProperty("file.separator");
        
        SimpleDateFormat date1 = new SimpleDateFormat("'D'yyyyMMdd");
        date1.setTimeZone(TimeZone.getDefault());
        String dateNow = date1.format(new Date());
        
        SimpleDateFormat time1 = new SimpleDateFormat("'T'HHmmss");
        time1.setTimeZone(TimeZone.getDefault());
        String timeNow = time1.format(new Date());
                    
        String fileName = location+separator+dbname+autho+"EXP_"+dateNow+"_"+timeNow+"."+recordSyntax;
        String basePath = new File(location).getCanonicalPath();
        String filePath = new File(fileName).getCanonicalPath();
        // The trailing separator stops a sibling directory from passing the prefix test; for
        // example, a location of /exp must not accept /exp2/file.
        if(!basePath.endsWith(separator)) {
            basePath = basePath + separator;
        }
        if(!filePath.startsWith(basePath)) {
            System.out.println("Export file name is outside the export location.");
            throw new IOException("Export file name is outside the export location.");
        }
        return fileName;
    }
    /**
     * Looks up a RecordHandler by syntax name and configures it with a description ini file. That
     * file is the Export section's dbdescfile, or, when that key is absent, the file the database
     * ini was read from. The handler then encodes the DataDir. Every failure is rethrown as an
     * IOException carrying the original exception's text, so prunit can show it in exporterrmsg.
     */
    private byte[] getBytesArray(DataDir berHandler, IniFile iniFile, String recordSyntax) throws IOException{
        byte[] bytesArray = null;
        RecordHandler rh = null;
        IniFile iniDbFile = null;

        try {
            rh= RecordHandler.getHandler(recordSyntax);
        } catch (UnrecognizedRecordHandlerException urhe) {
            urhe.printStackTrace();
            throw new IOException(urhe.toString());
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e.toString());
        }
        // find the dbdesc inifile..
        //if not found defaults to the dbini file....
        String dbIniFile = iniFile.getValue("Export", "dbdescfile", null);
        try {
            if(dbIniFile != null) {
                iniDbFile = new IniFile(dbIniFile);
            } else {
                iniDbFile = new IniFile(iniFile.origFilename());
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw new IOException(ioe.toString());
        }


        try {
            // Input must configure the handler from the description file before fromDataDir can
            // encode.
            rh.Input((String)null, iniDbFile);
        } catch (IllegalParameterException ipe) {
            ipe.printStackTrace();
            user.out.println(ipe.toString());
            throw new IOException(ipe.toString());
        } catch (IOException ioe) {
            ioe.printStackTrace();
            user.out.println(ioe.toString());
            throw new IOException(ioe.toString());
        } catch (Exception e) {
            e.printStackTrace();
            user.out.println(e.toString());
            throw new IOException(e.toString());
        }
        try {
            bytesArray = rh.fromDataDir(berHandler);
        } catch (MalformedRecordException me) {
            me.printStackTrace();
            throw new IOException(me.toString());
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e.toString());
        }
        return bytesArray;
    }
    private void doExporttoBrowser(byte[] bytes)
    {
        // The bytes become a String in the platform default charset and are sent as the body with
        // content type binary/marc.
        String st = new String(bytes);
        rMngr.putHttpResponseHeader("Content-type", "binary/marc");
        rMngr.putHttpResponseBody(st);
    }

    /**
     * Returns true only when the stream opened and the whole array was written. A failure to open
     * or write returns false after printing the stack trace, and the stream is closed in finally
     * whether or not the write succeeded.
     */
    private boolean doExporttoFile(byte[] bytes, String fileName)
    {
        boolean done = false;
        
        File exportFile = null;
        FileOutputStream exportFileStream = null;
        
        exportFile = new File(fileName);
        if ( exportFile != null ) {
            try {
                exportFileStream = new FileOutputStream(exportFile);
            } catch (IOException e) {
                e.printStackTrace();
                return done;
            } catch (SecurityException se) {
                se.printStackTrace();
                return done;
            }
        } else {
            user.out.println("Failure to create File Handle");
        }
        if ( exportFileStream != null ) {
            try {
                exportFileStream.write(bytes);
                done = true;
            } catch (IOException e) {
                e.printStackTrace();
                return done;
            } finally {
                try {
                    exportFileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            user.out.println("Failure to create FileOutputStream.");
        }
        return done;
    }
}
