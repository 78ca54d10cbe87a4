package ORG.fenrotra.mantis.verbs;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.webz.EXTSVC;
import ORG.fenrotra.webz.WebZErrors;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.External;

/**
 * The update sub-verb of the editor (MSAVE, MUPDATE, MDELETE): sends the user's "updaterecord"
 * (a DataDir, the native record) as a Z39.50 database Update to the user's "dbname" through
 * EXTSVC. The caller's widget "updateaction" (insert, replace or delete) gives the action.
 * Sets in the user:
 * <table>
 * <tr><td>code</td><td>0 when the server updated the record, else the WebZ error (83-95 from the
 *     update back end, 80-82 from EXTSVC)</td></tr>
 * <tr><td>msg</td><td>the text of that error</td></tr>
 * <tr><td>responseUpdateRecord</td><td>the record the server sent back (with its record id), or
 *     null</td></tr>
 * </table>
 * It picks no page: the calling verb does.
 */
public class ESDbUpdate extends EXTSVC {

  public ESDbUpdate() {
    super();
  }

  /**
   * EXTSVC runs on widgets of its own (dbname, updateaction and the record as BER bytes, no
   * next or bad page); the caller's widgets are put back afterwards.
   */
  public void runit(RequestManager rMngr) {
    String method = "ESDbUpdate.runit";
    rMngr.user.out.println(1, method, "Enter method.");
    rMngr.user.put("responseUpdateRecord", (Object)null);
    DataPairs saveWidgets = rMngr.action.widgets;
    DataDir rec = (DataDir)rMngr.user.get("updaterecord");
    DataPairs w = new DataPairs();
    w.addElement("dbname", (String)rMngr.user.get("dbname"));
    w.addElement("updateaction", saveWidgets.get("updateaction", "insert"));
    if (rec != null) {
      byte[] b = new BerString(rec).record();
      char[] c = new char[b.length];
      for (int i = 0; i < b.length; i++)
        c[i] = (char)(b[i] & 0xff);
      w.addElement("record", new String(c));
    }
    rMngr.action.widgets = w;
    try {
      super.runit(rMngr);
    }
    finally {
      rMngr.action.widgets = saveWidgets;
    }
    if (user.getInt("code") == 0 && esParms != null && esParms.responseTaskPackage != null)
      readResponse(esParms.responseTaskPackage);
    if (user.out.traceOn(8))
      user.out.println(method, "code " + user.getInt("code") + " msg " + user.get("msg"));
    user.out.println(1, method, "Exit method.");
  }

  /**
   * The Update task package: targetPart [2] holds the update status [1] (1 success, 3 failure),
   * the global diagnostics [2] (the condition is the WebZ error) and the task package records
   * [3], whose first supplied record [1] is an EXTERNAL holding the updated record.
   */
  private void readResponse(DataDir pkg) {
    DataDir target = pkg.find(2);
    target = (target == null) ? null : target.find(16);
    if (target == null)
      return;
    DataDir d = target.find(1);
    int status = (d == null) ? 1 : d.getInt();
    if (status != 1) {
      int code = WebZErrors.esDatabaseUpdateFailed;
      if ((d = target.find(2)) != null)
        code = new Diagnostic1(d).condition();
      user.put("code", code);
      user.put("msg", WebZErrors.msg(code));
      return;
    }
    d = target.find(3);
    d = (d == null) ? null : d.find(16);
    d = (d == null) ? null : d.find(1);
    d = (d == null) ? null : d.find(1);
    if (d != null)
      user.put("responseUpdateRecord", External.content(d));
  }
}
