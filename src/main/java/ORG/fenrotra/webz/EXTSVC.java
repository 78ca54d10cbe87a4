package ORG.fenrotra.webz;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.jassi.FailurePage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.z39.AccessControl;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.ESUpdate;
import ORG.fenrotra.z39.ExtSvcData;
import ORG.fenrotra.z39.client.Z39present;

/**
 * Sends a Z39.50 Extended Services task to the server of the database and reports its answer.
 * The task is the one setESParms gave; when that holds no task yet (or none was given) it is a
 * database Update built from the widgets:
 * <table>
 * <tr><td>dbname</td><td>the database (as for QUERY)</td></tr>
 * <tr><td>updateaction</td><td>insert (default), replace, delete, or the Z39.50 action number</td></tr>
 * <tr><td>record</td><td>the record, in the database's record syntax (required)</td></tr>
 * <tr><td>next, bad</td><td>the pages that follow</td></tr>
 * </table>
 * Sets "esstatus" (1 done, 2 accepted, 3 failure) and "esresponse" (the task package the server
 * sent back); a failure gives code 82 with the server's diagnostic in zcode and zmsg. An
 * access-control stop (code 5) keeps the task in "saveESParms" for SETDBAUTHO to resume.
 */
public class EXTSVC extends ZVerb {

    protected ExtSvcData esParms = null;

    public EXTSVC() {
        super();
    }

    public void setESParms(ExtSvcData parms) {
        esParms = parms;
    }

    public void runit(RequestManager rMngr) {
        String method = "EXTSVC.runit()";
        String nextPage = null;
        int status = 0;
        user = rMngr.user;
        widgets = rMngr.action.widgets();
        user.out.println(1, method, "Enter method.");
        zUserData = ZUserData.get(user);
        synchronized (zUserData.zSessions) {
            user.put("msg", "");
            user.put("code", 0);
            user.put("zcode", 0);
            user.put("zmsg", "");
            user.remove("esstatus");
            user.remove("esresponse");
            try {
                WebZUserHistory.add(user, WebZUserHistory.EXTSVC);
                super.initZUser(false);
                if (zUserData.accessControlInterruptedCommand == 13 && esParms != null) {
                    // SETDBAUTHO has the credentials now: finish the interrupted task
                    zUserData.accessControlInterruptedCommand = 0;
                    resumeExtSvc();
                }
                else {
                    parseParms();
                    doExtSvc();
                }
                saveResults();
                nextPage = super.setUpPage("next", 0, "");
            }
            catch (FailurePage e) {
                status = e.code;
                if (e.code == 5) {
                    zUserData.accessControlInterruptedCommand = 13;
                    user.put("saveESParms", esParms);
                }
                user.out.println(method, "EXTSVC failed: status= " + e.code + " msg= " + e.msg);
                nextPage = super.setUpPage("bad", e.code, e.msg);
            }
            catch (Exception e) {
                Log.out.printError(this, 1024, e, e.toString(), "error in EXTSVC");
                status = 80;
                nextPage = super.setUpPage("bad", status, WebZErrors.msg(user.getBoolean("supportLang"), status));
            }
            finally {
                WebZUserHistory.update(user, WebZUserHistory.EXTSVC, status, user.getInt("zcode", 0),
                    (z39session == null) ? 0 : z39session.extSvc.requestLength,
                    (z39session == null) ? 0 : z39session.extSvc.responseLength);
                if (tempDb)
                    restoreDbState();
                if (nextPage != null)
                    rMngr.makeNext(nextPage);
                else
                    user.out.println(8, method, "Oops No next or bad provided");
            }
        }
        user.out.println(1, method, "Exit method.");
    }

    /**
     * Builds the Update task from the widgets when no task was given.
     */
    protected void parseParms() throws FailurePage {
        if (esParms == null)
            esParms = new ExtSvcData();
        if (esParms.packageTypeOID != null && esParms.requestTaskPackage != null)
            return;
        String record = widgets.get("record");
        if (record == null || record.length() == 0)
            throw new FailurePage(81, WebZErrors.msg(user.getBoolean("supportLang"), 81));
        String a = widgets.get("updateaction", "insert");
        int action;
        if (a.equalsIgnoreCase("insert"))
            action = 1;
        else if (a.equalsIgnoreCase("replace"))
            action = 2;
        else if (a.equalsIgnoreCase("delete"))
            action = 3;
        else {
            try {
                action = Integer.parseInt(a);
            }
            catch (NumberFormatException e) {
                throw new FailurePage(81, WebZErrors.msg(user.getBoolean("supportLang"), 81));
            }
        }
        // esRequest [1]: toKeep [1] (action, database), notToKeep [2] (the record [4], an EXTERNAL
        // with the record octet-aligned)
        DataDir task = new DataDir(0, 2);
        DataDir esRequest = task.add(1, 2);
        DataDir toKeep = esRequest.add(1, 2).add(16, 0);
        toKeep.add(1, 2, action);
        toKeep.add(2, 2, zDb.zName());
        DataDir ext = esRequest.add(2, 2).add(16, 0).add(16, 0).add(4, 2);
        String syntax = Z39present.syntaxOID(zDb.recordSyntax());
        if (syntax != null)
            ext.addOID(6, 0, syntax);
        byte[] b = new byte[record.length()];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) record.charAt(i);
        ext.add(1, 2, b);
        esParms.packageTypeOID = ESUpdate.OID;
        esParms.requestTaskPackage = task;
    }

    protected void doExtSvc() throws FailurePage {
        String method = "EXTSVC.doExtSvc()";
        try {
            z39session.extSvc.doExtSvc(zServer.fUseRefId() ? z39session.refId++ : 0, esParms);
        }
        catch (AccessControl a) {
            user.out.println(8, method, "AccessControl on EXTSVC: sending autho/password");
            try {
                super.doAccessControl(a);
            }
            catch (FailurePage f) {
                throw f;
            }
            catch (Exception e) {
                Log.out.printError(this, 1024, e, e.toString(), "Access Control in EXTSVC");
                throw new FailurePage(80, WebZErrors.msg(user.getBoolean("supportLang"), 80));
            }
            catch (Diagnostic1 d) {
                throw diagnostic(d);
            }
        }
        catch (Exception e) {
            Log.out.printError(this, 1024, e, e.toString(), "Z39.50 Extended Services failed");
            throw new FailurePage(80, WebZErrors.msg(user.getBoolean("supportLang"), 80));
        }
        catch (Diagnostic1 d) {
            throw diagnostic(d);
        }
    }

    protected void resumeExtSvc() throws FailurePage {
        try {
            super.doAccessControl(z39session.extSvc.accessControl);
        }
        catch (FailurePage f) {
            throw f;
        }
        catch (Exception e) {
            Log.out.printError(this, 1024, e, e.toString(), "Access Control in EXTSVC resume");
            throw new FailurePage(80, WebZErrors.msg(user.getBoolean("supportLang"), 80));
        }
        catch (Diagnostic1 d) {
            throw diagnostic(d);
        }
    }

    /**
     * The server's answer to the user; a failure status or a diagnostic gives code 82.
     */
    protected void saveResults() throws FailurePage {
        user.put("esstatus", esParms.operationStatus);
        if (esParms.responseTaskPackage != null)
            user.put("esresponse", esParms.responseTaskPackage.toString());
        if (esParms.diagnostic != null)
            throw diagnostic(esParms.diagnostic);
        if (esParms.operationStatus == 3)
            throw new FailurePage(82, WebZErrors.msg(user.getBoolean("supportLang"), 82));
    }

    private FailurePage diagnostic(Diagnostic1 d) {
        user.put("zcode", d.condition());
        if (d.addinfo() != null)
            user.put("zmsg", d.addinfo());
        else if (user.getBoolean("supportLang"))
            user.put("zmsg", "&LangTable.z3950error.msgs" + d.condition() + ";");
        else
            user.put("zmsg", Diagnostic1.msg(d.condition()));
        return new FailurePage(82, WebZErrors.msg(user.getBoolean("supportLang"), 82));
    }
}
