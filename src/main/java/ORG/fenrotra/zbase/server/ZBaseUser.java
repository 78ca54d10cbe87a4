package ORG.fenrotra.zbase.server;

import ORG.fenrotra.access.AccessClient;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.db.Db;
import ORG.fenrotra.db.DbUserData;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.util.CancellableThread;
import ORG.fenrotra.z39.AccessControl;
import ORG.fenrotra.z39.CharactersetNegotiation;
import ORG.fenrotra.z39.DbPresentData;
import ORG.fenrotra.z39.DbResults;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.DuplicateCriteria;
import ORG.fenrotra.z39.ESUpdate;
import ORG.fenrotra.z39.ExtSvcData;
import ORG.fenrotra.z39.ExtSvcHandler;
import ORG.fenrotra.z39.External;
import ORG.fenrotra.z39.OtherInformation;
import ORG.fenrotra.z39.TermInfo;
import ORG.fenrotra.z39.client.Z39init;
import ORG.fenrotra.z39.client.Z39present;
import ORG.fenrotra.z39.oclcAccessControl1;
import ORG.fenrotra.z39.oclcUserInformation7;
import ORG.fenrotra.z39.oclcUserInformation8;
import ORG.fenrotra.z39.userInformationField;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One Z39.50 association of ZBase (the target side): it reads the origin's PDUs and answers
 * Init, Search, Present, Scan, Sort, Duplicate Detection, Delete Result Set, Extended Services
 * and Close through the database back ends. It is also the user object of the session's access
 * client (AccessClient.user()). PDU fields are written in their ASN.1 order.
 * <p>
 * A result set may span several databases: each database keeps its part under the set's name,
 * and the records are numbered through the databases in the order the search named them.
 */
public class ZBaseUser extends CancellableThread {

    static final String UTF8 = "1.0.10646.1.0.8";
    static final String USERINFO1 = "1.2.840.10003.10.3";
    static final String NEGOTIATION = "1.2.840.10003.15.1";
    /** Options answered 'y' when asked: search, present, delSet, scan, sort, extendedServices,
     * namedResultSets, duplicateDetection. */
    static final String OPTIONS = "yyynnnnyynynnnynnny";

    private ZBase server;

    private Socket sock;

    private OutputStream out;

    private InputStream in;

    private AccessClient access;

    private boolean utf8;

    private boolean initDone;

    private boolean closing;

    /** Lower-cased database name to { Db, its user data }. */
    private Hashtable dbs = new Hashtable();

    /** Result set name to its Set. */
    private Hashtable sets = new Hashtable();

    /** A result set: the databases holding it and their counts. */
    static class Set {
        String[] db;
        int[] count;

        Set(String[] db) {
            this.db = db;
            count = new int[db.length];
        }

        int total() {
            int n = 0;
            for (int i = 0; i < count.length; i++)
                n += count[i];
            return n;
        }
    }

    ZBaseUser(ZBase server, Socket sock, String sessionId) {
        super();
        setName(sessionId);
        this.server = server;
        this.sock = sock;
    }

    /** True when the origin chose UTF-8 at Init: its terms come UTF-8 encoded. */
    public boolean utf8Input() {
        return utf8;
    }

    public void run() {
        long start = 0;
        try {
            in = new BufferedInputStream(sock.getInputStream());
            out = new BufferedOutputStream(sock.getOutputStream());
            while (!closing) {
                DataDir req = new DataDir(new BerString(in));
                start = System.currentTimeMillis();
                if (Log.out.traceOn(64))
                    Log.out.println("ZBaseUser.run()." + getName(), "request:\n" + req);
                DataDir resp = answer(req);
                if (Log.out.traceOn(64))
                    Log.out.println("ZBaseUser.run()." + getName(), "response:\n" + resp);
                new BerString(resp).writeBerString(out);
                server.requestDone(System.currentTimeMillis() - start);
            }
        } catch (SocketTimeoutException e) {
            Log.out.println(8, "ZBaseUser.run()." + getName(), "idle timeout");
        } catch (EOFException e) {
            // the origin dropped the association
        } catch (Exception e) {
            if (!closing)
                Log.out.println("ZBaseUser.run()." + getName(), "association ended: " + e);
        } finally {
            end();
        }
    }

    /** Ends the association: the databases are disconnected and the socket closed. */
    synchronized void end() {
        if (sock == null)
            return;
        closing = true;
        cancel();
        try {
            sock.close();
        } catch (IOException e) {
        }
        sock = null;
        for (Enumeration e = dbs.elements(); e.hasMoreElements(); ) {
            Object[] d = (Object[]) e.nextElement();
            ((Db) d[0]).disconnect(d[1]);
        }
        dbs.clear();
        if (access != null)
            access.close();
        server.endSession(this);
    }

    /** The answer to one PDU; before a successful Init only Init is taken. */
    DataDir answer(DataDir req) {
        int tag = (req.asn1class() == 2) ? req.fldid() : -1;
        if (tag == 20)
            return init(req);
        if (!initDone || tag == 48 || (tag != 22 && tag != 24 && tag != 26 && tag != 35 && tag != 43
                && tag != 46 && tag != 49)) {
            closing = true;
            DataDir r = pdu(48, req);
            r.add(211, 2, tag == 48 ? 0 : 6);    // finished, else protocolError
            return r;
        }
        try {
            switch (tag) {
            case 22:
                return search(req);
            case 24:
                return present(req);
            case 26:
                return delete(req);
            case 35:
                return scan(req);
            case 43:
                return sort(req, false);
            case 49:
                return sort(req, true);
            default:
                return extsvc(req);
            }
        } catch (Diagnostic1 d) {
            return failure(req, tag, d);
        } catch (Unanswered u) {
            // the origin sent another request instead of the access-control answer: the
            // interrupted operation is dropped unanswered and that request answered
            return answer(u.pdu);
        } catch (AccessControl a) {
            // A challenge raised by an operation itself (not at the database's first use, see
            // db) is not carried out: the operation is refused.
            return failure(req, tag, new Diagnostic1(101, null));
        } catch (Exception e) {
            // errors that are no diagnostic (a malformed request, a back-end failure)
            Log.out.printError(this, 1024, e, e.toString(), "ZBaseUser request [" + tag + "] failed");
            return failure(req, tag, new Diagnostic1(2, e.toString()));
        }
    }

    /** The response PDU of tag, with the request's referenceId. */
    private static DataDir pdu(int tag, DataDir req) {
        DataDir r = new DataDir(tag, 2);
        DataDir ref = req.find(2, 2);
        if (ref != null)
            r.daddDir(ref);
        return r;
    }

    /** A failure answer carrying d, for any request. */
    private DataDir failure(DataDir req, int tag, Diagnostic1 d) {
        DataDir r;
        switch (tag) {
        case 22:
            r = pdu(23, req);
            r.add(23, 2, 0);
            r.add(24, 2, 0);
            r.add(25, 2, 1);
            r.add(22, 2, 0);
            r.add(26, 2, 3);    // resultSetStatus none
            r.add(d.toDataDir(130, 2));
            return r;
        case 24:
            r = pdu(25, req);
            r.add(24, 2, 0);
            r.add(25, 2, 0);
            r.add(27, 2, 5);    // presentStatus failure
            r.add(d.toDataDir(130, 2));
            return r;
        case 26:
            r = pdu(27, req);
            r.add(0, 2, 9);     // deleteOperationStatus unspecified
            r.add(36, 2, Diagnostic1.msg(d.condition()));
            return r;
        case 35:
            r = pdu(36, req);
            r.add(4, 2, 6);     // scanStatus failure
            r.add(5, 2, 0);
            r.add(7, 2).add(2, 2).add(d.toDataDir(16, 0));
            return r;
        case 43:
        case 49:
            r = pdu(tag + 1, req);
            r.add(3, 2, tag == 43 ? 2 : 1);     // sortStatus failure, dedup status failure
            r.add(5, 2).add(d.toDataDir(16, 0));
            return r;
        default:
            r = pdu(47, req);
            r.add(3, 2, 3);     // operationStatus failure
            r.add(4, 2).add(d.toDataDir(16, 0));
            return r;
        }
    }

    // ------------------------------------------------------------------ Init

    private DataDir init(DataDir req) {
        String autho = null, password = null;
        DataDir id = req.find(7, 2);
        id = (id == null) ? null : id.child();
        if (id != null && id.form() == 0) {        // open: "user/password"
            String s = id.getString();
            int slash = s.indexOf('/');
            autho = (slash < 0) ? s : s.substring(0, slash);
            password = (slash < 0) ? null : s.substring(slash + 1);
        } else if (id != null && id.fldid() == 16) {   // idPass
            autho = id.getData(1);
            password = id.getData(2);
        }
        // UTF-8 is taken when the origin proposes it in character set negotiation.
        utf8 = Z39init.hasOid(req, UTF8);
        boolean ok;
        String refusal = null;
        try {
            if (access == null)
                access = server.newAccessClient(this);
            ok = access.authorizeByName(autho, password);
            if (!ok)
                refusal = access.authorizeErrorMessage();
        } catch (Exception e) {
            Log.out.printError(this, 1024, e, e.toString(), "ZBaseUser.init: access client");
            ok = false;
            refusal = e.toString();
        }
        initDone = ok;
        closing = !ok;
        DataDir r = pdu(21, req);
        r.add(3, 2, Z39init.bits("yyy"));
        r.add(4, 2, Z39init.bits(options(req.find(4, 2))));
        r.add(5, 2, intOf(req, 5, 1048576));
        r.add(6, 2, intOf(req, 6, 1048576));
        r.add(12, 2, ok ? 1 : 0);
        r.add(110, 2, "fenrotra");
        r.add(111, 2, "ORG.fenrotra ZBase");
        r.add(112, 2, "1");
        if (!ok)
            r.add(new userInformationField(new External(new Diagnostic1(101, refusal).toDataDir(16, 0))));
        else if (utf8) {
            CharactersetNegotiation cs = new CharactersetNegotiation(2);
            cs.add(null, UTF8);
            OtherInformation info = new OtherInformation();
            info.add(new External(NEGOTIATION, cs));
            r.add(new userInformationField(new External(USERINFO1, info)));
        }
        if (Log.out.traceOn(8))
            Log.out.println("ZBaseUser.init()." + getName(), "autho=" + autho + " accepted=" + ok + " utf8=" + utf8);
        return r;
    }

    /** The options asked for that the server gives, as 'y'/'n' per bit. */
    private static String options(DataDir d) {
        StringBuffer sb = new StringBuffer();
        byte[] b = (d == null) ? null : d.data();
        for (int i = 0; i < OPTIONS.length(); i++) {
            boolean asked = b != null && 1 + i / 8 < b.length && (b[1 + i / 8] & (0x80 >> (i % 8))) != 0;
            sb.append(asked && OPTIONS.charAt(i) == 'y' ? 'y' : 'n');
        }
        return sb.toString();
    }

    private static int intOf(DataDir d, int tag, int dflt) {
        DataDir n = d.find(tag, 2);
        return (n == null) ? dflt : n.getInt();
    }

    // ------------------------------------------------------------------ databases

    /**
     * { Db, user data } of a database, connected on first use in this session. A back end that
     * wants credentials first (DbRemoteZ: a remote server's autho) challenges; its challenge goes
     * to the origin and the origin's answer back to it, until the back end lets the session in.
     */
    private Object[] db(String name) throws Exception, Diagnostic1 {
        Object[] e = (Object[]) dbs.get(name.toLowerCase());
        if (e != null)
            return e;
        Db db = server.getDb(name);
        Object ud = db.initDbUserData(getName(), access, Log.out, null);
        if (ud == null)
            throw new Diagnostic1(109, name);
        if (ud instanceof DbUserData)
            ((DbUserData) ud).utf8Encoding = utf8;
        for (;;) {
            try {
                db.accessAllowed(ud);
                break;
            } catch (AccessControl a) {
                db.accessControl(challenge(a, name), ud);
            }
        }
        db.connect(null, ud);
        e = new Object[] { db, ud };
        dbs.put(name.toLowerCase(), e);
        return e;
    }

    /** A request the origin sent while an access-control answer was awaited. */
    static class Unanswered extends Exception {
        DataDir pdu;

        Unanswered(DataDir pdu) {
            this.pdu = pdu;
        }
    }

    /**
     * Sends the origin an AccessControlRequest [28] with a back end's challenge and returns the
     * oclcAccessControl1 of its AccessControlResponse [29] (null when it answers none). Only the
     * product's own form (type 1) is sent; a challenge of another form refuses the database.
     */
    private Object challenge(AccessControl a, String name) throws Exception, Diagnostic1 {
        if (a.type() != 1)
            throw new Diagnostic1(101, name);
        DataDir r = new DataDir(28, 2);
        r.add(0, 2).daddDir(((oclcAccessControl1) a.additionalInfo()).toExternal(false));
        if (Log.out.traceOn(64))
            Log.out.println("ZBaseUser.challenge()." + getName(), "response:\n" + r);
        new BerString(r).writeBerString(out);
        DataDir resp = new DataDir(new BerString(in));
        if (Log.out.traceOn(64))
            Log.out.println("ZBaseUser.challenge()." + getName(), "request:\n" + resp);
        if (resp.asn1class() != 2 || resp.fldid() != 29)
            throw new Unanswered(resp);
        DataDir d = resp.find(0, 2);
        return (d == null) ? null : new oclcAccessControl1(d);
    }

    private Set getSet(String name) throws Diagnostic1 {
        Set s = (Set) sets.get(name == null ? "default" : name);
        if (s == null)
            throw new Diagnostic1(30, name);
        return s;
    }

    private static String[] strings(DataDir list) {
        Vector v = new Vector();
        for (DataDir d = (list == null) ? null : list.child(); d != null; d = d.next())
            v.addElement(d.getString());
        String[] s = new String[v.size()];
        v.copyInto(s);
        return s;
    }

    /** The generic element set name of an ElementSetNames (or its parent), else dflt. */
    private static String esn(DataDir d, String dflt) {
        d = (d == null) ? null : d.find(0, 2);
        return (d == null) ? dflt : d.getString();
    }

    // ------------------------------------------------------------------ Search

    private DataDir search(DataDir req) throws Exception, Diagnostic1 {
        String name = req.getData(17);
        if (name == null)
            name = "default";
        boolean replace = intOf(req, 16, 1) != 0;
        String[] names = strings(req.find(18, 2));
        if (!replace && sets.containsKey(name))
            throw new Diagnostic1(21, name);
        if (names.length == 0)
            throw new Diagnostic1(109, "no database named");

        // the query: type-1 and type-101 go to the back ends as their RPN structure, type-0 as text
        String text = null;
        DataDir rpn = null;
        DataDir q = req.find(21, 2);
        q = (q == null) ? null : q.child();
        if (q != null && (q.fldid() == 1 || q.fldid() == 101)) {
            for (rpn = q.child(); rpn != null && rpn.fldid() == 6 && rpn.asn1class() == 0; rpn = rpn.next())
                ;
        } else if (q != null && q.fldid() == 0) {
            DataDir t = (q.child() != null) ? q.child() : q;
            text = utf8 ? t.getUTFString() : t.getString();
        }
        if (rpn == null && text == null)
            throw new Diagnostic1(107, null);

        // additional search information: the summary asked for, estimate and ranking
        String summaryOid = null;
        Object addl = null;
        DataDir info = req.find(203, 2);
        for (DataDir e = (info == null) ? null : info.child(); e != null; e = e.next()) {
            DataDir d = e.find(5, 2);
            if (d != null && (DbResults.SUMMARY_OID.equals(d.getOID()) || DbResults.RESTRICTOR_OID.equals(d.getOID())))
                summaryOid = d.getOID();
            if ((d = e.find(4, 2)) == null || External.content(d) == null)
                continue;
            if (oclcUserInformation7.OID.equals(External.oid(d)))
                addl = new oclcUserInformation7(External.content(d));
            else if (oclcUserInformation8.OID.equals(External.oid(d)))
                addl = new oclcUserInformation8(External.content(d));
        }

        Set set = new Set(names);
        Diagnostic1 first = null;
        boolean any = false;
        DbResults[] results = new DbResults[names.length];
        for (int i = 0; i < names.length; i++) {
            try {
                Object[] e = db(names[i]);
                Db db = (Db) e[0];
                try {
                    set.count[i] = db.search(text, name, replace, rpn, restrictorSummary(summaryOid), addl, e[1]);
                    any = true;
                } finally {
                    DbResults[] r = db.getDbResults(name, e[1]);
                    results[i] = (r != null && r.length > 0) ? r[0] : null;
                    if (results[i] != null)
                        results[i].componentResults = db.getComponentResults(name, e[1]);
                }
            } catch (AccessControl a) {
                if (first == null)
                    first = new Diagnostic1(101, names[i]);
            } catch (Diagnostic1 d) {
                if (first == null)
                    first = d;
                if (results[i] == null)
                    (results[i] = new DbResults(names[i], 0)).addDiagnostic(d);
            }
        }
        if (!any) {
            sets.remove(name);
            throw first;
        }
        sets.put(name, set);

        // piggy-backed records: a small set whole, a medium set in part
        int total = set.total(), n = 0;
        String esn = null;
        if (total <= intOf(req, 13, 0)) {
            n = total;
            esn = esn(req.find(100, 2), "B");
        } else if (total < intOf(req, 14, 1)) {
            n = Math.min(total, intOf(req, 15, 0));
            esn = esn(req.find(101, 2), "B");
        }
        DataDir r = pdu(23, req);
        r.add(23, 2, total);
        DataDir records = null;
        Diagnostic1 pd = null;
        if (n > 0) {
            try {
                records = records(present(set, name, 1, n, esn, syntaxOf(req)));
            } catch (Diagnostic1 d) {
                pd = d;
            }
        }
        int returned = (records == null) ? 0 : records.count();
        r.add(24, 2, returned);
        r.add(25, 2, returned + 1);
        r.add(22, 2, 1);
        if (n > 0)
            r.add(27, 2, (pd != null) ? 5 : 0);
        if (records != null)
            r.add(records);
        else if (pd != null)
            r.add(pd.toDataDir(130, 2));
        if (summaryOid != null || addl != null) {
            OtherInformation oi = new OtherInformation();
            if (summaryOid != null) {
                DataDir seq = new DataDir(16, 0);
                for (int i = 0; i < results.length; i++)
                    seq.add((results[i] != null ? results[i] : new DbResults(names[i], set.count[i])).toDataDir());
                oi.add(new External(summaryOid, seq));
            }
            if (addl instanceof oclcUserInformation7)
                oi.add(((oclcUserInformation7) addl).toExternal());
            else if (addl instanceof oclcUserInformation8)
                oi.add(((oclcUserInformation8) addl).toExternal());
            oi.setFldid(203);
            r.add(oi);
        }
        return r;
    }

    /** Restrictor counts are made when the origin asks for the restrictor summary. */
    private static boolean restrictorSummary(String summaryOid) {
        return DbResults.RESTRICTOR_OID.equals(summaryOid);
    }

    private static String syntaxOf(DataDir req) {
        DataDir d = req.find(104, 2);
        return (d == null) ? null : d.getOID();
    }

    // ------------------------------------------------------------------ Present

    private DataDir present(DataDir req) throws Exception, Diagnostic1 {
        String name = req.getData(31);
        int start = intOf(req, 30, 1);
        int n = intOf(req, 29, 0);
        String esn = esn(req.find(19, 2), "F");
        DataDir records = records(present(getSet(name), name, start, n, esn, syntaxOf(req)));
        DataDir r = pdu(25, req);
        r.add(24, 2, records.count());
        r.add(25, 2, start + records.count());
        r.add(27, 2, 0);
        r.add(records);
        return r;
    }

    /**
     * Records start to start+n-1 of the set (cut at its end), from each database holding them.
     * @exception Diagnostic1 13 when start is outside the set
     */
    private DbPresentData[] present(Set set, String name, int start, int n, String esn, String syntax)
            throws Exception, Diagnostic1 {
        if (n < 0 || start < 1 || start > set.total())
            throw new Diagnostic1(13, null);
        int end = Math.min(start + n - 1, set.total());
        Vector v = new Vector();
        for (int i = 0, base = 0; i < set.db.length && start <= end; base += set.count[i++]) {
            if (start > base + set.count[i])
                continue;
            int k = Math.min(end, base + set.count[i]) - start + 1;
            Object[] e = db(set.db[i]);
            DbPresentData[] recs = ((Db) e[0]).present(name, start - base, k, esn, syntax, e[1]);
            for (int j = 0; recs != null && j < recs.length; j++)
                v.addElement(recs[j]);
            start += k;
        }
        DbPresentData[] recs = new DbPresentData[v.size()];
        v.copyInto(recs);
        return recs;
    }

    /** responseRecords [28]: NamePlusRecords, each record octet-aligned in a retrievalRecord EXTERNAL. */
    private static DataDir records(DbPresentData[] recs) {
        DataDir list = new DataDir(28, 2);
        for (int i = 0; i < recs.length; i++) {
            DataDir npr = list.add(16, 0);
            if (recs[i].dbName != null)
                npr.add(0, 2, recs[i].dbName);
            Object data = recs[i].data;
            byte[] bytes = (data instanceof BerString) ? ((BerString) data).record()
                    : (data instanceof DataDir) ? new BerString((DataDir) data).record() : null;
            if (bytes == null) {
                npr.add(1, 2).add(2, 2).add(new Diagnostic1(14, null).toDataDir(16, 0));
                continue;
            }
            DataDir ext = npr.add(1, 2).add(1, 2).add(8, 0);
            ext.addOID(6, 0, (recs[i].recordSyntax != null) ? recs[i].recordSyntax : Z39present.BER_SYNTAX);
            ext.add(1, 2, bytes);
        }
        return list;
    }

    // ------------------------------------------------------------------ Delete

    private DataDir delete(DataDir req) throws Exception, Diagnostic1 {
        String[] names;
        if (intOf(req, 32, 0) == 1) {
            names = new String[sets.size()];
            sets.keySet().toArray(names);
        } else
            names = strings(req.find(16, 0));
        int status = 0;
        for (int i = 0; i < names.length; i++) {
            Set s = (Set) sets.remove(names[i]);
            if (s == null) {
                status = 1;     // resultSetDidNotExist
                continue;
            }
            for (int j = 0; j < s.db.length; j++) {
                Object[] e = db(s.db[j]);
                ((Db) e[0]).deleteHitlist(names[i], e[1]);
            }
        }
        DataDir r = pdu(27, req);
        r.add(0, 2, status);
        return r;
    }

    // ------------------------------------------------------------------ Scan

    /**
     * Scans the first database named (lists of several databases are not merged). A start term
     * without attributes goes to the back end as query text, so the database's default browse
     * index is used.
     */
    private DataDir scan(DataDir req) throws Exception, Diagnostic1, AccessControl {
        String[] names = strings(req.find(3, 2));
        DataDir apt = req.find(102, 2);
        DataDir t = (apt == null) ? null : apt.find(45, 2);
        if (names.length == 0 || t == null)
            throw new Diagnostic1(228, null);
        String term = utf8 ? t.getUTFString() : t.getString();
        DataDir attrs = apt.find(44, 2);
        if (attrs == null || attrs.child() == null) {
            attrs = null;
            if (term.indexOf(' ') >= 0)
                term = "\"" + term + "\"";
        }
        int step = intOf(req, 5, 0), num = intOf(req, 6, 20), pos = intOf(req, 7, 1);
        Object[] e = db(names[0]);
        TermInfo[] terms = ((Db) e[0]).browse(term, pos, num, attrs, null, step, e[1]);
        int n = (terms == null) ? 0 : terms.length;
        int at = (e[1] instanceof DbUserData) ? ((DbUserData) e[1]).scanPosition : 0;
        DataDir r = pdu(36, req);
        r.add(3, 2, step);
        r.add(4, 2, (n < num) ? 1 : 0);     // partial-1 when fewer terms came than asked
        r.add(5, 2, n);
        if (n > 0)
            r.add(6, 2, Math.max(1, Math.min((at > 0) ? at : pos, n)));
        DataDir list = r.add(7, 2).add(1, 2);
        for (int i = 0; i < n; i++)
            list.add(terms[i].toDataDir());
        return r;
    }

    // ------------------------------------------------------------------ Sort, Duplicate Detection

    /**
     * Sorts (or, for a Duplicate Detection, dedups) the first input set into the output set. Each
     * database sorts its own part of a set spanning several. A sort key is a sort field name, or
     * the use attribute of sort attributes; either names a key of the database's [sort].
     */
    private DataDir sort(DataDir req, boolean dedup) throws Exception, Diagnostic1 {
        String[] in = strings(req.find(3, 2));
        String outName = req.getData(4);
        String[] keys = null;
        int[] order = null;
        boolean useAttrs = false;
        DuplicateCriteria crit = null;
        if (dedup) {
            DataDir d = req.find(5, 2);
            String[] applicable = (d == null) ? null : strings(External.content(d));
            d = req.find(8, 2);
            d = (d == null) ? null : d.child();
            crit = new DuplicateCriteria((d != null && d.fldid() == 2) ? 2 : 1, (d == null) ? 1 : d.getInt(), applicable);
        } else {
            DataDir seq = req.find(5, 2);
            keys = new String[(seq == null) ? 0 : seq.count()];
            order = new int[keys.length];
            int i = 0;
            for (DataDir spec = (seq == null) ? null : seq.child(); spec != null; spec = spec.next(), i++) {
                for (DataDir d = spec.child(); d != null; d = d.next()) {
                    if (d.fldid() == 1 && d.form() == 0)
                        order[i] = (d.getInt() == 1 || d.getInt() == 4) ? 1 : 0;      // descending (and descendingByFrequency)
                    else if (d.fldid() == 1 && d.child() != null) {
                        DataDir k = d.child();
                        if (k.fldid() == 0)
                            keys[i] = k.getString();
                        else if (k.fldid() == 2 && k.find(44, 2) != null) {
                            useAttrs = true;
                            for (DataDir a = k.find(44, 2).child(); a != null; a = a.next())
                                if (intOf(a, 120, 0) == 1)
                                    keys[i] = String.valueOf(intOf(a, 121, 0));
                        }
                    }
                }
                if (keys[i] == null)
                    throw new Diagnostic1(237, "unsupported sort key");
            }
        }
        if (in.length == 0 || outName == null)
            throw new Diagnostic1(208, null);
        Set set = getSet(in[0]), out = new Set(set.db);
        for (int i = 0; i < set.db.length; i++) {
            Object[] e = db(set.db[i]);
            Db db = (Db) e[0];
            db.sort(in[0], outName, keys, order, useAttrs, false, crit, e[1]);
            out.count[i] = db.postings(outName, e[1]);
        }
        sets.put(outName, out);
        DataDir r = pdu(dedup ? 50 : 44, req);
        r.add(3, 2, 0);
        if (!dedup) {
            r.add(6, 2, out.total());
            return r;
        }
        r.add(4, 2, out.total());
        DataDir seq = new DataDir(16, 0);
        for (int i = 0; i < out.db.length; i++)
            seq.add(new DbResults(out.db[i], out.count[i]).toDataDir());
        OtherInformation oi = new OtherInformation();
        oi.add(new External(DbResults.SUMMARY_OID, seq));
        r.add(oi);
        return r;
    }

    // ------------------------------------------------------------------ Extended Services

    /**
     * Runs the task in the database its Update request names (toKeep databaseName), through that
     * back end's [ExtendedServices] class. A back end that gives no status has failed: without a
     * diagnostic of its own, the answer carries 224 (immediate execution failed).
     */
    private DataDir extsvc(DataDir req) throws Exception, Diagnostic1, AccessControl {
        ExtSvcHandler handler = new ESUpdate();
        ExtSvcData es = handler.getData(req);
        String dbName = ((ESUpdate) handler).getDatabaseName(es.requestTaskPackage);
        if (dbName == null)
            throw new Diagnostic1(235, "no database named in the task package");
        Object[] e = db(dbName);
        es = ((Db) e[0]).extsvc(es, handler, e[1]);
        DataDir r = pdu(47, req);
        r.add(3, 2, (es.operationStatus == 0) ? 3 : es.operationStatus);
        if (es.diagnostic == null && es.operationStatus == 0)
            es.diagnostic = new Diagnostic1(224, dbName);
        if (es.diagnostic != null)
            r.add(4, 2).add(es.diagnostic.toDataDir(16, 0));
        if (es.responseTaskPackage != null) {
            DataDir tp = r.add(5, 2);
            DataDir ext = new External(es.packageTypeOID, es.responseTaskPackage);
            for (DataDir d = ext.child(); d != null; d = d.next())
                tp.daddDir(d);
        }
        return r;
    }
}
