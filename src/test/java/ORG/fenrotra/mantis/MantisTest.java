/*
 * Builds a complete editor site in a temporary folder, starts its servers as separate processes,
 * and then drives the record editor over plain HTTP. The editor's pages are checked with regular
 * expressions. Other checks read the lock server's locks, the record-number files, and the output
 * of yaz-client run against the Z39.50 server. start() writes every ini file and database, then
 * brings up OpServe, the access and lock servers, ZBase and JaSSI in that order, each one after
 * the previous has reported itself. All tests share the static dir, site and port set there, and
 * also share the databases, so a test counts postings only for terms its own records use. The
 * helpers chain together. login gives a session id, search leaves a result set in that session,
 * edit opens the set's first record, editSession reads the edit session id from the page, and
 * confirm follows the YES link of the confirmation page.
 */
package ORG.fenrotra.mantis;

import static org.junit.jupiter.api.Assertions.*;

import ORG.fenrotra.access.server.AccessServerTest;
import ORG.fenrotra.lock.Lock;
import ORG.fenrotra.lock.LockClient;
import ORG.fenrotra.opserve.OpsSite;
import ORG.fenrotra.pears.Bartlett.Bartlett;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/**
 * The record editor's jobs through HTTP to JaSSI (its main, in its own JVM, on the editor's
 * site/ini/mantis/Jassi.ini with the style "mantis"), with OpServe, the access server (name
 * authorization on), the lock server and ZBase running. The editor's databases dc and save are
 * built from the site's descriptions into a temporary folder; the site's templates are copied
 * there. The access server's database is site/access/access.sql in MariaDB (which .ci/run
 * starts), with its users dceditor (may edit dc and save) and dcreader (may only search); the
 * test skips outside CI when the database cannot be reached.
 */
class MantisTest
{
    /**
     * The folder is static so that start() can use it and every test shares it. ON_SUCCESS deletes
     * it only when all tests pass, so the logs, ini files and databases of a failing run remain to
     * be read.
     */
    @TempDir(cleanup = CleanupMode.ON_SUCCESS)
    static Path dir;
    /**
     * Holds the written ini files, the ops folder (where the servers' .load files appear), the log
     * folder and the started processes. It is still null when start() ends before the assignment,
     * and stop() checks for that.
     */
    static OpsSite site;
    /**
     * JaSSI's HTTP port, taken free in start() and written to Jassi.ini. Every request made by
     * http() goes to this port.
     */
    static int port;

    @BeforeAll
    static void start() throws Exception {
        // Called before anything is built. If it ends the class, no folder has been filled and no
        // process started, and site is still null for stop().
        AccessServerTest.database();
        site = new OpsSite(dir);
        // The absolute path of the checked-in site folder. The generated ini files name their
        // #include targets through it, so those targets do not depend on the working directory of
        // the process that reads them.
        String s = new File("site").getAbsolutePath();
        // Every database file (hedr, hdir, post, pdir, indx, journal and update files) of the
        // three databases goes here.
        Path data = Files.createDirectories(dir.resolve("data"));
        // The import and export location named in Jassi.ini. viewsExportImportLogoff expects
        // exactly one file in it after its export.
        Files.createDirectories(dir.resolve("exim"));
        // The templates are copied so that the template editor and the copied ini files work on
        // files under dir, not on the checked-in ones. Files.copy without options fails when a
        // target already exists, so mantis must not exist yet.
        copy(Path.of("site/mantis"), dir.resolve("mantis"));
        // Each recnum file holds the last record number handed out. Tests read it back: a clone's
        // id is its value plus one, and two new books raise books.recnum by two.
        Files.writeString(dir.resolve("dc.recnum"), "6");
        Files.writeString(dir.resolve("save.recnum"), "0");
        Files.writeString(dir.resolve("books.recnum"), "30");
        // Each pass builds one database. It rewrites its description so that the data paths point
        // into dir, creates the database with Bartlett, and writes the ZBase database ini and the
        // JaSSI-side webz ini for it.
        for (String db : new String[] {"dc", "save", "books"}) {
            // The checked-in description names site/dbs/data/. Replacing that prefix with the
            // temporary data folder keeps the built files out of the source tree.
            Path desc = site.write(db + "-desc.ini", Files.readString(Path.of("site/dbs/" + db + ".ini")).replace("site/dbs/data/", data + "/"));
            // Bartlett is given the database name, -d with the rewritten description and, except
            // for save, -i with the records to load. dc is loaded from its .ber file and books
            // from its .mrc file. save gets no input file, which is why a save search finds
            // nothing until a working copy is stored.
            new Bartlett(db.equals("save") ? new String[] {db, "-d" + desc} : new String[] {db, "-d" + desc, "-isite/dbs/" + db + (db.equals("dc") ? ".ber" : ".mrc")});
            // One key per index file type, each pointing to data/<db>.<type>. For example, the key
            // hedr of dc becomes data/dc.hedr.
            StringBuilder b = new StringBuilder("[database]\n");
            for (String k : new String[] {"hedr", "hdir", "post", "pdir", "indx"})
                b.append(k).append(" = ").append(data).append('/').append(db).append('.').append(k).append('\n');
            // Adds the file paths ZBase reads for this database: pdbFile, the description, the
            // journal and update files, and the recnum file written above. It then adds the log
            // and journal folders for extended-services updates, and lastly includes the
            // checked-in settings of the database.
            b.append("pdbFile = ").append(data).append('/').append(db).append(".hedr\ndescFile = ").append(desc)
                .append("\njournalfile = ").append(data).append('/').append(db).append(".updates\nupdatefile = ").append(data)
                .append('/').append(db).append(".update\nrecnumfile = ").append(dir.resolve(db + ".recnum"))
                .append("\n[ExtendedServicesDbUpdate]\nlogs = ").append(site.logs).append("\njournalUpdateDir = ").append(data)
                .append("\n#include ").append(s).append("/ini/dbs/").append(db).append(".ini\n");
            site.write(db + ".ini", b.toString());
            // the books keep the MARC template of the editor's own ini
            site.write("webz-" + db + ".ini", db.equals("books") ? "#include " + dir + "/books.ini\n#include " + s + "/ini/mantis/books.ini\n" : "[" + db + "Template]\ntemplate = " + dir + "/mantis/" + db + "/" + db + ".xml\ntagfile = "
                + dir + "/mantis/" + db + "/" + db + ".tags\nconstantxml = " + dir + "/mantis/dc/constant.xml\n#include " + dir + "/"
                + db + ".ini\n#include " + s + "/ini/webz/" + db + ".ini\n");
        }
        // The same Operations and trace sections go into every server's ini. This way all
        // processes share one ops folder, where the waits below look for the .load files, and one
        // log folder.
        String ops = "[Operations]\nOpsConfigDir = " + site.ops + "\nHostMapIni = " + dir.resolve("HostMap.ini") + "\n";
        String trace = "[ServerTrace]\ntracedirectory = " + site.logs + "\nTraceDirectory = " + site.logs + "\n[Stats]\nstatsdirectory = " + site.logs + "\n";
        // ZBase's Z39.50 port goes both into ZBase.ini and into JaSSI's webz-ZBase.ini, so JaSSI
        // reaches this ZBase. yaz() later reads the port back out of ZBase.ini.
        int zport = OpsSite.freePort();
        port = OpsSite.freePort();
        // ZBase serves four databases: the lock database from the checked-in ini, and dc, save and
        // books from the files written in the loop.
        site.write("databases.ini", "[ZBaseDBs]\ndb1 = " + s + "/ini/dbs/lock.ini\ndb2 = " + dir + "/dc.ini\ndb3 = " + dir + "/save.ini\ndb4 = " + dir + "/books.ini\n");
        // SSAdmin connects through the connection file in the ops folder, with at most two
        // connection retries.
        site.write("SSAdmin.ini", "[SSAdmin]\nconnFile = " + site.ops.resolve("OpServe.conn") + "\nOpServeExecCmd = true\nMaxConnectRetries = 2\n#include " + s + "/ini/SSAdmin.ini\n");
        Path opIni = site.write("OpServe.ini", ops + trace + "#include " + s + "/ini/OpServe.ini\n");
        // Port 0 leaves the access server's port open in this file. The waits and lookups in this
        // class never read that port, only the access.load file.
        Path accessIni = site.write("AccessServer.ini", "[Access]\nPort = 0\n" + ops + trace + "#include " + s + "/ini/AccessServer.ini\n");
        // Port 0 here as well. locks() and refusedSubmitKeepsRecordLocked read the lock server's
        // real port from the third comma-separated field of lock.load.
        Path lockIni = site.write("LockServer.ini", "[LockServer]\nport = 0\n" + ops + trace + "#include " + s + "/ini/LockServer.ini\n");
        Path zbaseIni = site.write("ZBase.ini", "[ZBase]\nIniFileRoot = " + dir + "\nport = " + zport + "\ndatabases = " + dir.resolve("databases.ini")
            + "\n" + ops + trace + "#include " + s + "/ini/ZBase.ini\n");
        // JaSSI's own database list. webz-dc.ini is used for db2, db4, db5 and db6, webz-save.ini
        // for db3 and db7, and books only for db8, all behind the checked-in webz ZBase settings.
        site.write("webz-ZBase.ini", "[ZBase]\nport = " + zport + "\n[ZBaseDBs]\ndb1 = " + s + "/ini/webz/lock.ini\ndb2 = " + dir + "/webz-dc.ini\ndb3 = "
            + dir + "/webz-save.ini\ndb4 = " + dir + "/webz-dc.ini\ndb5 = " + dir + "/webz-dc.ini\ndb6 = " + dir + "/webz-dc.ini\ndb7 = " + dir
            + "/webz-save.ini\ndb8 = " + dir + "/webz-books.ini\n#include " + s + "/ini/webz/ZBase.ini\n");
        // Jassi.ini sets the HTTP port, a tmp folder, the webz ZBase file, the export location and
        // session traces. It also defines the interface style mantisshort, which is style mantis
        // with an editTimeout of 2, and editSessionPastItsTimeout signs in with that style.
        Path jassiIni = site.write("Jassi.ini", "[JaSSI]\nPort = " + port + "\nTempDirRoot = " + dir.resolve("tmp") + "\n[ZBase]\ninifile = "
            + dir.resolve("webz-ZBase.ini") + "\n[ExpImportLocation]\ndefault = " + dir.resolve("exim") + "\n[SessionTrace]\ntracedirectory = "
            + site.logs + "\n[InterfaceStyles]\nmantisshort = " + site.write("mantisshort.ini", "[bases]\nbase1 = " + s + "/html/styles/mantis.ini\n[defaults]\neditTimeout = 2\n")
            + "\n" + ops + trace + "#include " + s + "/ini/mantis/Jassi.ini\n");
        // The servers start in dependency order, and each wait holds back the next start until the
        // previous server has shown it is up. For OpServe that is a port. For the access, lock and
        // ZBase servers it is their .load file in the ops folder, with a limit of 20 seconds each.
        site.start("OpServe", "ORG.fenrotra.opserve.opserve.OpServe", opIni.toString());
        OpsSite.waitFor("OpServe", () -> site.opServePort() > 0, 20000);
        site.start("AccessServer", "ORG.fenrotra.access.server.AccessServer", accessIni.toString());
        site.start("LockServer", "ORG.fenrotra.lock.LockServer", lockIni.toString());
        OpsSite.waitFor("access and lock servers", () -> Files.exists(site.ops.resolve("access.load")) && Files.exists(site.ops.resolve("lock.load")), 20000);
        site.start("ZBase", "ORG.fenrotra.zbase.server.ZBase", zbaseIni.toString());
        OpsSite.waitFor("ZBase", () -> Files.exists(site.ops.resolve("zbase.load")), 20000);
        site.start("JaSSI", "ORG.fenrotra.jassi.JaSSI", jassiIni.toString());
        // JaSSI counts as up only when the sign-in page is served and contains "Sign in". A
        // refused or broken connection while it starts returns false, so the wait retries instead
        // of failing, for up to 30 seconds.
        OpsSite.waitFor("JaSSI", () -> {
            try {
                return get("/WebZ/html/mantis/login.html").contains("Sign in");
            }
            catch (IOException e) {
                return false;
            }
        }, 30000);
        // MantisInit loads the templates on threads of their own
        Thread.sleep(1000);
    }

    @AfterAll
    static void stop() throws Exception {
        // start() can stop before site is assigned, for example when the database check ends the
        // class, and then there is nothing to close.
        if (site == null)
            return;
        site.close();
    }

    /**
     * Files.walk lists a folder before its contents, so every directory is created before the
     * files inside it are copied. The first path is the root itself, and relativize turns it into
     * an empty path, so the first copy creates the target folder.
     */
    static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator)
                Files.copy(p, to.resolve(from.relativize(p).toString()));
        }
    }

    // ------------------------------------------------------------------ HTTP

    /** One HTTP/1.0 request (a POST when form is given); the answer's body, read as ISO-8859-1. */
    static String http(String path, Map<String, String> form) throws IOException {
        // The 60-second read timeout makes a server that never answers fail the test with an
        // exception instead of blocking it.
        try (Socket sock = new Socket(InetAddress.getLoopbackAddress(), port)) {
            sock.setSoTimeout(60000);
            StringBuilder body = new StringBuilder();
            // Names and values are encoded as ISO-8859-1, so a Latin-1 letter becomes a single
            // escaped byte. For example, ä becomes %E4 and a space becomes +. Pairs are joined
            // with & in the map's order.
            if (form != null)
                for (Map.Entry<String, String> e : form.entrySet())
                    body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "ISO-8859-1"))
                        .append('=').append(URLEncoder.encode(e.getValue(), "ISO-8859-1"));
            // An HTTP/1.0 request without keep-alive makes the server close the connection after
            // answering, which is what lets readAllBytes return. After URL encoding every
            // character is ASCII, so body.length() equals the byte count sent as Content-Length.
            String req = (form == null ? "GET " : "POST ") + path + " HTTP/1.0\r\nHost: 127.0.0.1\r\n"
                + (form == null ? "\r\n" : "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
            OutputStream out = sock.getOutputStream();
            out.write(req.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            InputStream in = sock.getInputStream();
            String all = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            // The headers end at the first blank line, and everything after those four characters
            // is the body. If there is no blank line, indexOf returns -1 and the result starts at
            // the fourth character.
            return all.substring(all.indexOf("\r\n\r\n") + 4);
        }
    }

    static String get(String path) throws IOException {
        return http(path, null);
    }

    /**
     * The arguments alternate between name and value. An odd count throws
     * ArrayIndexOutOfBoundsException on the last name. The LinkedHashMap keeps them in the given
     * order, but a repeated name keeps only its last value.
     */
    static String post(String path, String... pairs) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            form.put(pairs[i], pairs[i + 1]);
        return http(path, form);
    }

    static String find(String regex, String page) {
        // With DOTALL, a lazy .*? can cross line breaks in the HTML. The first match is used, and
        // a missing one fails the test with the whole page in the message.
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(page);
        assertTrue(m.find(), regex + " not in:\n" + page);
        return m.group(1);
    }

    /** The form field (the element number) of the labelled element. */
    static String field(String label, String page) {
        // The label is matched as the bold text, and the lazy .*? takes the nearest name=digits
        // after it. For example, from ">Title</b></td><td><input name=12" the result is "12",
        // which tests then use as the form field name.
        return find(">" + label + "</b>.*?name=(\\d+)", page);
    }

    /** A new session signed in as user; returns its id. */
    static String login(String user, String password) throws IOException {
        // Each load of the sign-in page carries a new session id in a hidden field. RBAuthorize
        // signs that session in with style mantis, and the assertion proves the next page, home,
        // was reached.
        String sid = find("name=\"sessionid\" value=\"([^\"]+)\"", get("/WebZ/html/mantis/login.html"));
        String home = post("/WebZ/RBAuthorize", "sessionid", sid, "style", "mantis", "autho", user, "password", password,
            "next", "html/mantis/home.html?", "bad", "html/mantis/login.html");
        assertTrue(home.contains("Signed in as <b>" + user + "</b>"), home);
        return sid;
    }

    static String search(String sid, String db, String term) throws IOException {
        // The result is the posting count read from the results page, returned as a string. The
        // query also leaves its result set in the session, and MEDIT and MDISPLAY without a record
        // number work on that set.
        return find("class=\"postings\">(\\d+)<", post("/WebZ/QUERY", "sessionid", sid, "dbname", db, "index1", "kw:", "term1", term,
            "next", "html/mantis/results.html", "bad", "html/mantis/results.html"));
    }

    /** Opens the first record of a search for editing; returns the edit form. */
    static String edit(String sid, String term) throws IOException {
        // The posting count is not checked here. MEDIT then opens the first record of the search
        // just made.
        search(sid, "dc", term);
        return get("/WebZ/MEDIT?sessionid=" + sid);
    }

    static String editSession(String page) {
        return find("editsessionid\" value=\"(\\d+)\"", page);
    }

    /** A new dc record from the work form with its title and year, submitted: the page after YES. */
    static String newRecord(String sid, String title, String year) throws IOException {
        // Query parameters to JaSSI are separated by colons. The work form is filled with title
        // and year and sent with MUPDATE.x, the image-button name that makes MVerb submit, and
        // then the confirmation is followed.
        String form = get("/WebZ/LoadWorkForm?sessionid=" + sid + ":entitydbname=dc:dbname=dc:form=dc");
        return confirm("MUPDATE", "confirm", post("/WebZ/MVerb", "sessionid", sid, "editsessionid", editSession(form), "myaction", "edited",
            field("Title", form), title, field("Year", form), year, "MUPDATE.x", "Submit"));
    }

    /** Follows the YES link of a confirmation the page asks for. */
    static String confirm(String verb, String flag, String page) throws IOException {
        // The link is found by verb and flag. For example, with verb MUPDATE and flag confirm it
        // matches an href such as "/WebZ/MUPDATE?...confirm=true...", which is then fetched.
        return get(find("href=\"(/WebZ/" + verb + "\\?[^\"]*" + flag + "=true[^\"]*)\"", page));
    }

    static Vector locks(String key) throws IOException {
        // The lock server's port is the third comma-separated field of the first line of
        // lock.load. A query that finds no lock can give null results, which is returned as an
        // empty Vector so callers can use size() and isEmpty().
        String[] load = Files.readAllLines(site.ops.resolve("lock.load")).get(0).split(",");
        Vector v = new LockClient("localhost", Integer.parseInt(load[2])).query(null, key, null).results;
        return v == null ? new Vector() : v;
    }

    // ------------------------------------------------------------------ the jobs

    /** Job 1: sign-in and rights, a new record from a work form, the lock of an edited record. */
    @Test
    void signInEditAndLock() throws Exception {
        // A user allowed only to search can sign in and search, but MEDIT answers with the rights
        // message instead of the record.
        String reader = login("dcreader", "Dc1");
        String page = edit(reader, "rivers");
        assertTrue(page.contains("<b>dcreader</b> is not allowed to Edit records"), page);
        // A wrong password is tried twice: once on the session already signed in as the reader,
        // and once on a fresh session. Neither attempt may produce a signed-in page.
        page = post("/WebZ/RBAuthorize", "sessionid", reader, "style", "mantis", "autho", "dceditor", "password", "wrong",
            "next", "html/mantis/home.html?", "bad", "html/mantis/login.html");
        assertTrue(page.contains("Password incorrect") && !page.contains("Signed in"), page);
        String sid = find("name=\"sessionid\" value=\"([^\"]+)\"", get("/WebZ/html/mantis/login.html"));
        page = post("/WebZ/RBAuthorize", "sessionid", sid, "style", "mantis", "autho", "dceditor", "password", "wrong",
            "next", "html/mantis/home.html?", "bad", "html/mantis/login.html");
        assertTrue(page.contains("Password incorrect") && !page.contains("Signed in"), page);

        String editor = login("dceditor", "Dc10");
        String form = get("/WebZ/LoadWorkForm?sessionid=" + editor + ":entitydbname=dc:dbname=dc:form=dc");
        assertTrue(form.contains("action=\"/WebZ/MVerb\"") && form.contains(">Title</b>"), form);

        // Opening record 1 (rivers) for editing creates exactly one lock on record:dc:1. Its user
        // id starts with the user name, a colon and the session id, so the lock belongs to that
        // session.
        form = edit(editor, "rivers");
        assertTrue(form.contains("value=\"Rivers of the North\""), form);
        Vector l = locks("record:dc:1");
        assertEquals(1, l.size());
        assertTrue(((Lock) l.get(0)).getLockUserId().startsWith("dceditor:" + editor), ((Lock) l.get(0)).getLockUserId());

        // The same user in a second session is refused with the lock error and is not shown the
        // record, so the lock is exclusive per session, not per user.
        String second = login("dceditor", "Dc10");
        page = edit(second, "rivers");
        assertTrue(page.contains("Exclusive Lock Error") && !page.contains("value=\"Rivers of the North\""), page);
    }

    /** Job 2: save a working copy, restore it, submit it, stop editing, copy and delete a record. */
    @Test
    void saveRestoreSubmitCancelCloneDelete() throws Exception {
        String sid = login("dceditor", "Dc10");
        String form = edit(sid, "bridges");
        // Save, sent with the changed title, asks for confirmation first. After confirming, the
        // save page lists the working copy with its database and status, and the save database
        // finds it by a word of the new title.
        String page = post("/WebZ/MVerb", "sessionid", sid, "editsessionid", editSession(form), "myaction", "edited",
            field("Title", form), "Bridges of stone, iron and wood", "MSAVE.x", "Save");
        page = confirm("MSAVE", "confirmSave", page);
        assertTrue(page.contains("Save was successful") && page.contains("<td>Bridges of stone, iron and wood</td>")
            && page.contains("<td>dc</td>") && page.contains("<td>In-process</td>"), page);
        assertEquals("1", search(sid, "save", "wood"));

        // MUNSAVE takes the edit session id from the save page's links. After the restore, the
        // working copy is gone from save, so the same word gives 0.
        page = get("/WebZ/MUNSAVE?sessionid=" + sid + ":editsessionid=" + find("editsessionid=(\\d+)", page));
        page = confirm("MUNSAVE", "confirmUnSave", page);
        assertTrue(page.contains("successfully <b>restored</b>") && page.contains("value=\"Bridges of stone, iron and wood\""), page);
        assertEquals("0", search(sid, "save", "wood"));

        // The restored record is submitted without any field posted, so the title it keeps comes
        // from the working copy. dc then finds it by that title.
        page = post("/WebZ/MVerb", "sessionid", sid, "editsessionid", editSession(page), "myaction", "edited", "MUPDATE.x", "Submit");
        page = confirm("MUPDATE", "confirm", page);
        assertTrue(page.contains("Update completed"), page);
        assertEquals("1", search(sid, "dc", "wood"));

        // Bridges is record 2 of dc. A completed update releases its lock.
        assertTrue(locks("record:dc:2").isEmpty(), "the update frees the record");

        // Opening reeds (record 6) locks it, and confirming MCANCEL releases the lock without
        // storing anything.
        form = edit(sid, "reeds");
        String esi = editSession(form);
        assertEquals(1, locks("record:dc:6").size(), form);
        confirm("MCANCEL", "confirmCancel", get("/WebZ/MCANCEL?sessionid=" + sid + ":editsessionid=" + esi));
        assertTrue(locks("record:dc:6").isEmpty());

        form = edit(sid, "winter");
        // The expected id of the copy is read at run time, because earlier tests may already have
        // added records. For example, if dc.recnum holds 7, the copy must get id 8.
        String id = String.valueOf(Integer.parseInt(Files.readString(dir.resolve("dc.recnum")).trim()) + 1);
        page = get("/WebZ/MCLONE?sessionid=" + sid + ":editsessionid=" + editSession(form));
        page = post("/WebZ/MVerb", "sessionid", sid, "editsessionid", editSession(page), "myaction", "edited", "MUPDATE.x", "Submit");
        page = confirm("MUPDATE", "confirm", page);
        assertTrue(page.contains("Update completed"), page);
        // The file is compared without trimming, so after the update it must hold exactly the new
        // number with no line break.
        assertEquals(id, Files.readString(dir.resolve("dc.recnum")));
        // The original and the copy both contain winter, and the copy's id is itself found by the
        // keyword search.
        assertEquals("2", search(sid, "dc", "winter"));
        assertEquals("1", search(sid, "dc", id));

        // The update page links to the copy's edit session. Deleting through that link removes the
        // id from the index but leaves the original winter record.
        esi = find("editsessionid=(\\d+)", page);
        page = confirm("MDELETE", "confirm", get("/WebZ/MDELETE?sessionid=" + sid + ":editsessionid=" + esi));
        assertTrue(page.contains("Delete completed"), page);
        assertEquals("0", search(sid, "dc", id));
        assertEquals("1", search(sid, "dc", "winter"));
    }

    /** A copy asked for without an edit session, in a session that has edited no stored record yet, opens its edit form. */
    @Test
    void cloneWithoutEditSession() throws Exception {
        String sid = login("dceditor", "Dc10");
        // MCLONE with module=newblank, a template and a database, but no edit session, must still
        // open an edit form. The form is cancelled afterwards so no new record or lock remains.
        String page = get("/WebZ/MCLONE?sessionid=" + sid + ":module=newblank:template=dc:dbname=dc");
        assertTrue(page.contains("<title>Edit record</title>") && page.contains(">Title</b>"), page);
        confirm("MCANCEL", "confirmCancel", get("/WebZ/MCANCEL?sessionid=" + sid + ":editsessionid=" + editSession(page)));
    }

    /** Job 3: the template's hooks refuse an empty title and a year that is not a number. */
    @Test
    void hookChecksFail() throws Exception {
        String sid = login("dceditor", "Dc10");
        String form = edit(sid, "seed");
        // A post without MUPDATE.x or MSAVE.x runs only the template checks. An empty title and
        // the year "20x1" each produce their message, and the form keeps the value that was typed.
        String page = post("/WebZ/MVerb", "sessionid", sid, "editsessionid", editSession(form), "myaction", "edited",
            field("Title", form), "", field("Year", form), "20x1");
        assertTrue(page.contains("This field is a required field."), page);
        assertTrue(page.contains("This element may only contain numeric data."), page);
        assertTrue(page.contains("value=\"20x1\""), page);

        // a second Check from the first page (its older esicounter), title corrected: only the year's message, once
        page = post("/WebZ/MVerb", "sessionid", sid, "editsessionid", editSession(form), "esicounter", find("esicounter\" value=\"(\\d+)\"", form),
            "myaction", "edited", field("Title", form), "The village seed library", field("Year", form), "20x1");
        // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // is the number of occurrences. Text that appears once gives two pieces, hence a count of
        // 1.
        assertEquals(1, page.split("This element may only contain numeric data.", -1).length - 1, page);
        assertFalse(page.contains("This field is a required field."), page);
        // Only the year is posted, and no error may follow. The title was corrected by the
        // previous post, so the record now passes both checks.
        page = post("/WebZ/MVerb", "sessionid", sid, "editsessionid", editSession(form), "myaction", "edited", field("Year", form), "2021");
        assertTrue(page.contains("<title>Edit record</title>") && page.contains("value=\"2021\"") && !page.contains("An error occurred"), page);
    }

    /** Issue 24 job 3: a record edited in the brief template keeps the fields that template does not show. */
    @Test
    void briefTemplateKeepsOtherFields() throws Exception {
        String sid = login("dceditor", "Dc10");
        // MTLOAD with template=dcbrief switches the open edit session to the brief template, and
        // the page it returns carries the edit session used for the submit.
        String page = get("/WebZ/MTLOAD?sessionid=" + sid + ":editsessionid=" + editSession(edit(sid, "reeds")) + ":template=dcbrief:submodule=edit");
        page = post("/WebZ/MVerb", "sessionid", sid, "editsessionid", editSession(page), "myaction", "edited",
            field("Title", page), "Paper from river reeds and marshes", "MUPDATE.x", "Submit");
        assertTrue(confirm("MUPDATE", "confirm", page).contains("Update completed"));
        assertEquals("1", search(sid, "dc", "marshes"));
        // crafts is a term the changed title does not contain, so finding it shows that the submit
        // through the brief template kept the record's other fields.
        assertEquals("1", search(sid, "dc", "crafts"));
    }

    /** Issue 24 jobs 4 and 5: the home page lists every template, and "Your records" opens a record in its own template. */
    @Test
    void homePageTemplatesAndYourRecords() throws Exception {
        String sid = login("dceditor", "Dc10");
        String page = get("/WebZ/html/mantis/home.html?sessionid=" + sid);
        // Each template gets its own template= link on the home page, and no link may have been
        // built from a missing template name.
        assertTrue(page.contains("&template=dc\"") && page.contains("&template=dcbrief\"") && !page.contains("template=null"), page);
        // A new blank record is opened in dc and switched to dcbrief, so that the session holds
        // records in more than one template before reeds is opened.
        page = get("/WebZ/MEDIT?sessionid=" + sid + "&module=newblank&next=html/mantis/edit.html&dbname=dc&template=dc");
        get("/WebZ/MTLOAD?sessionid=" + sid + ":editsessionid=" + editSession(page) + ":template=dcbrief:submodule=edit");
        String esi = editSession(edit(sid, "reeds"));
        // Takes the first MEDIT link following a locked.gif icon on the home page. The page it
        // opens must be an edit page that shows the Subject label.
        page = get(find("locked.gif.*?href=\"(/WebZ/MEDIT\\?[^\"]*)\"", get("/WebZ/html/mantis/home.html?sessionid=" + sid)));
        assertTrue(page.contains("<title>Edit record</title>") && page.contains(">Subject</b>"), page);
        // Only the reeds edit session is cancelled, which releases record 6 for other tests.
        confirm("MCANCEL", "confirmCancel", get("/WebZ/MCANCEL?sessionid=" + sid + ":editsessionid=" + esi));
    }

    /** Job 4: the views, another template, the constant data, export and import, logging off. */
    @Test
    void viewsExportImportLogoff() throws Exception {
        String sid = login("dceditor", "Dc10");
        String esi = editSession(edit(sid, "lighthouses"));
        String cmd = "sessionid=" + sid + ":editsessionid=" + esi;
        // The XML view shows the record HTML-escaped, with white space allowed between the title
        // and value elements. The Long view has none, so its pattern puts them side by side.
        String xml = get("/WebZ/MVIEW?" + cmd + ":submodule=XML");
        assertTrue(xml.matches("(?s).*&lt;DC:Title&gt;\\s*&lt;RDF:Value&gt;Lighthouses of the western coast.*"), xml);
        assertTrue(get("/WebZ/MVIEW?" + cmd + ":submodule=Long").contains("&lt;DC:Title&gt;&lt;RDF:Value&gt;Lighthouses"));
        String page = get("/WebZ/MDISPLAY?" + cmd);
        assertTrue(page.contains("<td>Lighthouses of the western coast</td>"), page);
        page = get("/WebZ/MTLOAD?" + cmd + ":template=dcbrief:submodule=edit");
        // The brief template shows Author but not Subject, and keeps the title. Switching back to
        // dc shows the title as well.
        assertTrue(page.contains(">Author</b>") && !page.contains(">Subject</b>") && page.contains("value=\"Lighthouses of the western coast\""), page);
        page = get("/WebZ/MTLOAD?" + cmd + ":template=dc:submodule=edit");
        assertTrue(page.contains("value=\"Lighthouses of the western coast\""), page);
        // The constant-data page opens with the record's value already selected in the list.
        page = get("/WebZ/MAddBaseTemplate?" + cmd);
        assertTrue(page.contains("selected>Local history</option>"), page);

        // savetofile=true writes the export into the exim folder set in Jassi.ini. Exactly one
        // file must be there, so no other test may export.
        page = get("/WebZ/MEXPORT?" + cmd + ":savetofile=true");
        assertTrue(page.contains("Export completed"), page);
        String[] files = dir.resolve("exim").toFile().list();
        assertEquals(1, files.length);
        // Importing the exported file by name opens it in a new edit session with its title, and
        // this session is not the one that was exported.
        page = post("/WebZ/MIMPORT", "sessionid", sid, "dbname", "dc", "filenames", files[0]);
        assertTrue(page.contains("value=\"Lighthouses of the western coast\"") && page.contains("editsessionid\" value=\""), page);
        assertNotEquals(esi, editSession(page));

        // Logging off with an edit session still open asks for confirmation first. Following the
        // confirmLogoff link lands on the start page.
        page = get("/WebZ/MLOGOFF?sessionid=" + sid + ":next=html/start.html:confirm=html/mantis/logoff.html");
        assertTrue(page.contains("Log off anyway"), page);
        page = get(find("href=\"(/WebZ/MLOGOFF\\?[^\"]*confirmLogoff=true[^\"]*)\"", page));
        assertTrue(page.contains("<h1>Welcome</h1>"), page);
        // JaSSI deletes the user after it has answered
        String home = "/WebZ/html/mantis/home.html?sessionid=" + sid;
        // The home page is polled up to 20 times, 100 ms apart, for at most about 2 seconds, until
        // the signed-off session id no longer appears.
        for (int i = 0; i < 20 && get(home).contains(sid); i++) Thread.sleep(100);
        assertFalse(get(home).contains(sid));
    }

    /** Job 5: the template editor loads a template, adds and moves an element and saves it. */
    @Test
    void templateEditor() throws Exception {
        String sid = login("dceditor", "Dc10");
        // The loaded template shows its elements with move-up buttons named movu<node>, and Title
        // among them.
        String page = get("/WebZ/TemplateEditor?sessionid=" + sid + ":template=site/mantis/dc/dc.xml");
        assertTrue(page.contains("name=movu2") && page.contains(">Title</b>"), page);
        // An image button is pressed by posting its x and y coordinates. adds2 opens the add form
        // next to node 2, and the values sent with it do not matter.
        page = post("/WebZ/TemplateEditor", "sessionid", sid, "adds2.x", "1", "adds2.y", "1");
        // The add form's fields are looked up by their labels, where &nbsp; appears as written in
        // the page. The new element DC:Publisher, with label Publisher, is shown as a textbox at
        // node 2.
        page = post("/WebZ/TemplateEditor", "sessionid", sid, "action", "edited", "adds", "true", "actionNode", "2",
            field("Element&nbsp;name&nbsp;", page), "DC:Publisher", field("Label", page), "Publisher",
            find(">Shown&nbsp;as&nbsp;.*?</b>.*?name=(\\d+)", page), "textbox");
        // The greedy .* picks the last movu button before the Publisher label, which is
        // Publisher's own move-up button.
        String node = find(".*name=movu(\\d+)", page.substring(0, page.indexOf(">Publisher</b>")));
        page = post("/WebZ/TemplateEditor", "sessionid", sid, "movu" + node + ".x", "1", "movu" + node + ".y", "1");
        // Pressing that button moves Publisher above Title in the editor's page.
        assertTrue(page.indexOf(">Publisher</b>") < page.indexOf(">Title</b>"), page);
        // saveAs opens the file-name form, and submitAs with a file name writes the template
        // there. The file lies in the copied mantis folder under dir.
        post("/WebZ/TemplateEditor", "sessionid", sid, "action", "saveAs");
        Path saved = dir.resolve("mantis/dc/dc-new.xml");
        page = post("/WebZ/TemplateEditor", "sessionid", sid, "action", "submitAs", "filename", saved.toString());
        assertTrue(page.contains("Submission of template was successful"), page);
        String xml = Files.readString(saved);
        // indexOf > 0 proves DC:Publisher is present at all, since a missing element gives -1. The
        // second comparison checks the element order in the written file.
        assertTrue(xml.indexOf("<DC:Publisher>") > 0 && xml.indexOf("<DC:Publisher>") < xml.indexOf("<DC:Title>"), xml);
    }

    /** The template editor opens only templates in its template folder (dbsroot); another file gives back its form. */
    @Test
    void templateEditorOpensOnlyTemplates() throws Exception {
        String sid = login("dceditor", "Dc10");
        // A file outside the template folder, named either directly or through ../ segments, gives
        // back the editor's file form and none of that file's text (artifactId is a pom.xml
        // element).
        for (String name : new String[] {"pom.xml", "site/mantis/../../pom.xml"}) {
            String page = get("/WebZ/TemplateEditor?sessionid=" + sid + ":template=" + name);
            assertTrue(page.contains("Template file:") && !page.contains("artifactId"), page);
        }
        // The alternate parameter opens the brief template of the template folder, which shows its
        // Title element.
        assertTrue(get("/WebZ/TemplateEditor?sessionid=" + sid + ":alternate=site/mantis/dc/brief.xml").contains(">Title</b>"));
    }

    /** The template editor's "save as" with the file name left empty answers that nothing was saved. */
    @Test
    void templateEditorSaveAsWithoutName() throws Exception {
        String sid = login("dceditor", "Dc10");
        assertTrue(get("/WebZ/TemplateEditor?sessionid=" + sid + ":template=site/mantis/dc/brief.xml").contains(">Title</b>"));
        // saveAs followed by submitAs with an empty file name must answer with the not-successful
        // message.
        post("/WebZ/TemplateEditor", "sessionid", sid, "action", "saveAs");
        String page = post("/WebZ/TemplateEditor", "sessionid", sid, "action", "submitAs", "filename", "");
        assertTrue(page.contains("Submission of template was <b> NOT </b> successful."), page);
    }

    /** Issue 24 job 7: a MARC record of the books opens with its 008 form and fields; a new 245 is submitted, shown and found. */
    @Test
    void marcRecordEditAndSubmit() throws Exception {
        String sid = login("dceditor", "Dc10");
        search(sid, "books", "gardens");
        String page = get("/WebZ/MEDIT?sessionid=" + sid);
        // The MARC edit page shows the 008 fixed field DtSt as a one-character input, and the 245
        // field as text with its $b subfield.
        assertTrue(page.contains("name=DtSt type size=1 value=\"s\"") && page.contains(">Winter gardens : $b planting for the cold months."), page);
        // The textarea following value="245" holds that field's content, and only it is replaced
        // before Submit.
        page = post("/WebZ/MVerb", "sessionid", sid, "editsessionid", editSession(page), "myaction", "edited",
            find("value=\"245\".*?<textarea name=(\\d+)", page), "Winter gardens : $b planting for the frosty months.", "MUPDATE.x", "Submit");
        page = confirm("MUPDATE", "confirm", page);
        assertTrue(page.contains("<h1>Record in books</h1>"));
        // The display puts two spaces after $b and one space before the closing tag, and the
        // assertion expects exactly that text.
        assertTrue(page.contains("<td valign=top>Winter gardens : $b  planting for the frosty months. </td>"), page);
        assertEquals("1", search(sid, "books", "frosty"));
        // A term of other books still gives the same count after this record changed.
        assertEquals("3", search(sid, "books", "lindqvist"));
    }

    /** Issue 31 job 1: "edit it" and "display it" after a search that found nothing answer with the editor's page. */
    @Test
    void editOrDisplayAfterEmptySearch() throws Exception {
        String sid = login("dceditor", "Dc10");
        // A term that matches nothing leaves an empty result set. Both MEDIT and MDISPLAY must
        // answer with the editor's no-record page instead of an error.
        assertEquals("0", search(sid, "dc", "zzzqqq"));
        for (String verb : new String[] {"MEDIT", "MDISPLAY"}) {
            String page = get("/WebZ/" + verb + "?sessionid=" + sid);
            assertTrue(page.contains("Can't find a record to work with"), page);
        }
        // A later search that does find a record makes MDISPLAY work again in the same session.
        search(sid, "dc", "lighthouses");
        assertTrue(get("/WebZ/MDISPLAY?sessionid=" + sid).contains("<td>Lighthouses of the western coast</td>"));
    }

    /** Issue 51: the buttons of the page that found no record (Save a working copy, Stop editing) answer with that page. */
    @Test
    void buttonsAfterEmptySearch() throws Exception {
        String sid = login("dceditor", "Dc10");
        assertEquals("0", search(sid, "dc", "zzzqqq"));
        String page = get("/WebZ/MDISPLAY?sessionid=" + sid);
        // Each button link (MSAVE, MCANCEL) is taken from the no-record page itself, and following
        // it must return that same message.
        for (String verb : new String[] {"MSAVE", "MCANCEL"}) {
            String next = get(find("href=\"(/WebZ/" + verb + "\\?[^\"]*)\"", page));
            assertTrue(next.contains("Can't find a record to work with"), next);
        }
    }

    /** Issue 31 job 2: after a new record is submitted, "Your records" still shows the record it names. */
    @Test
    void yourRecordsAfterNewRecord() throws Exception {
        String sid = login("dceditor", "Dc10");
        String form = edit(sid, "bauer");
        // bauer is changed and submitted, then a new record is submitted. The link labelled
        // "Dublin Core records(4)" must still display the records with bauer's new year.
        String page = post("/WebZ/MVerb", "sessionid", sid, "editsessionid", editSession(form), "myaction", "edited", field("Year", form), "2017", "MUPDATE.x", "Submit");
        assertTrue(confirm("MUPDATE", "confirm", page).contains("Update completed"));
        form = get("/WebZ/LoadWorkForm?sessionid=" + sid + ":entitydbname=dc:dbname=dc:form=dc");
        page = post("/WebZ/MVerb", "sessionid", sid, "editsessionid", editSession(form), "myaction", "edited", field("Title", form), "A new record on owls", field("Year", form), "2020", "MUPDATE.x", "Submit");
        assertTrue(confirm("MUPDATE", "confirm", page).contains("Update completed"));
        // The parentheses in the link text are escaped because the label itself contains them.
        page = get(find("href=\"(/WebZ/MDISPLAY\\?[^\"]*)\"[^>]*>Dublin Core records\\(4\\)<", get("/WebZ/html/mantis/home.html?sessionid=" + sid)));
        assertTrue(page.contains("<td>Bauer, Kurt</td>") && page.contains("<td>2017</td>"), page);
    }

    /** Issue 31 job 3: Submit after restoring a working copy shows the record as submitted. */
    @Test
    void submitAfterRestoringWorkingCopy() throws Exception {
        String sid = login("dceditor", "Dc10");
        String form = edit(sid, "okafor");
        // The flow is: save a working copy, restore it, change title and year, submit. The
        // confirmed page must show the values as submitted, not those of the working copy.
        String page = post("/WebZ/MVerb", "sessionid", sid, "editsessionid", editSession(form), "myaction", "edited", field("Title", form), "Bridges of the working copy", "MSAVE.x", "Save");
        page = confirm("MSAVE", "confirmSave", page);
        page = confirm("MUNSAVE", "confirmUnSave", get("/WebZ/MUNSAVE?sessionid=" + sid + ":editsessionid=" + find("editsessionid=(\\d+)", page)));
        page = post("/WebZ/MVerb", "sessionid", sid, "editsessionid", editSession(page), "myaction", "edited", field("Title", page), "Bridges as submitted", field("Year", page), "2011", "MUPDATE.x", "Submit");
        page = confirm("MUPDATE", "confirm", page);
        assertTrue(page.contains("Update completed") && page.contains("<td>Bridges as submitted</td>") && page.contains("<td>2011</td>"), page);
    }

    /** Issue 51: a Submit the database refuses (another update holds it) says so, stores nothing and keeps the record locked. */
    @Test
    void refusedSubmitKeepsRecordLocked() throws Exception {
        String sid = login("dceditor", "Dc10");
        assertTrue(newRecord(sid, "Kites over the windy hills", "2019").contains("Update completed"));
        String form = edit(sid, "kites");
        String page = post("/WebZ/MVerb", "sessionid", sid, "editsessionid", editSession(form), "myaction", "edited",
            field("Title", form), "Kites over the windy downs", "MUPDATE.x", "Submit");
        // The test locks the whole dc database under its own name through the lock server. Status
        // 0 means the lock was granted, and without it the refusal below would not be exercised.
        LockClient lc = new LockClient("localhost", Integer.parseInt(Files.readAllLines(site.ops.resolve("lock.load")).get(0).split(",")[2]));
        assertEquals(0, lc.lock("MantisTest", "dc", "Lock database").status);
        // The database lock is released in finally, so later tests can update dc even when
        // following the confirmation throws.
        try {
            page = confirm("MUPDATE", "confirm", page);
        }
        finally {
            lc.unlock("MantisTest", "dc");
        }
        // The refused update reports failure and stores nothing. A second session still meets the
        // lock error, so the record stays locked for the first one.
        assertTrue(page.contains("Update failed") && !page.contains("Update completed"), page);
        assertEquals("0", search(sid, "dc", "downs"));
        String other = edit(login("dceditor", "Dc10"), "kites");
        assertTrue(other.contains("Exclusive Lock Error"), other);
    }

    /** Issue 31 job 4: dc to dcbrief and back keeps Subject and Year, and Submit stores them. */
    @Test
    void templateRoundTripKeepsFields() throws Exception {
        String sid = login("dceditor", "Dc10");
        // cmd keeps the edit session of doyle's record, so both template switches act on the same
        // open record.
        String cmd = "/WebZ/MTLOAD?sessionid=" + sid + ":editsessionid=" + editSession(edit(sid, "doyle"));
        get(cmd + ":template=dcbrief:submodule=edit");
        String page = get(cmd + ":template=dc:submodule=edit");
        // After switching to dcbrief and back to dc, the year is still in the form. The submitted
        // page then shows both the Subject value and the year.
        assertTrue(page.contains("value=\"2010\""), page);
        page = post("/WebZ/MVerb", "sessionid", sid, "editsessionid", editSession(page), "myaction", "edited", "MUPDATE.x", "Submit");
        page = confirm("MUPDATE", "confirm", page);
        assertTrue(page.contains("<td>Lighthouses</td>") && page.contains("<td>2010</td>"), page);
    }

    /** Issue 31 job 5: new books from the home page's "Book" work form and "Blank record" are stored, get ids and are found. */
    @Test
    void newBooksFromHomePage() throws Exception {
        String sid = login("dceditor", "Dc10");
        // The current count is read before the two new books, because books.recnum must end up
        // exactly two higher.
        int books = Integer.parseInt(Files.readString(dir.resolve("books.recnum")).trim());
        String home = get("/WebZ/html/mantis/home.html?sessionid=" + sid);
        String form = get(find("href=\"(/WebZ/LoadWorkForm\\?[^\"]*form=bks[^\"]*)\"", home));
        String page = post("/WebZ/MVerb", "sessionid", sid, "editsessionid", editSession(form), "myaction", "edited",
            find("name=\"(\\d+\\.element)\" [^>]*value=\"09\\|\"", form), "090",
            find("value=\"245\".*?<textarea name=(\\d+)", form), "Moths of the night meadow", "MUPDATE.x", "Submit");
        assertTrue(confirm("MUPDATE", "confirm", page).contains("Update completed"));
        form = get(find("href=\"(/WebZ/MEDIT\\?[^\"]*module=newblank[^\"]*dbname=books)\"", home));
        // The blank record has one empty field. n is its form name, and n.element is the name of
        // its label input.
        String n = find("name=\"(\\d+)\\.element\"", form);
        // The label becomes 245, the indicators input whose focusHandler names n gets 10, and n
        // gets the text. Without a submit verb, the page comes back showing 245 and 10, and a
        // second post submits it.
        page = post("/WebZ/MVerb", "sessionid", sid, "editsessionid", editSession(form), "myaction", "edited", n + ".element", "245",
            find("name=(\\d+) value=\"\" onfocus=\"focusHandler\\(this, " + n, form), "10", n, "Ospreys above the estuary");
        assertTrue(page.contains("value=\"245\"") && page.contains("value=\"10\""), page);
        page = post("/WebZ/MVerb", "sessionid", sid, "editsessionid", editSession(page), "myaction", "edited", "MUPDATE.x", "Submit");
        assertTrue(confirm("MUPDATE", "confirm", page).contains("Update completed"));
        assertEquals(String.valueOf(books + 2), Files.readString(dir.resolve("books.recnum")));
        assertEquals("1", search(sid, "books", "moths"));
        assertEquals("1", search(sid, "books", "ospreys"));
    }

    // ------------------------------------------------------------------ issue 37, jobs 7 and 8

    /** The value of a fixed field (Type, BLvl, Conf ...) in the edit form of a MARC record. */
    static String fixed(String code, String page) {
        // The fixed-field inputs are written as "name=<code> type size=<digit> value", and the
        // single character of the value is returned.
        return find("name=" + code + " type size=\\d value=\"(.)\"", page);
    }

    /** Issue 37 job 7: the Book work form gives its leader and 008; the blank record shows its fixed fields. */
    @Test
    void bookWorkFormAndBlankRecord() throws Exception {
        String sid = login("dceditor", "Dc10");
        String page = get("/WebZ/LoadWorkForm?sessionid=" + sid + ":dbname=books:form=bks");
        // Type a, BLvl m, Conf 0 and Fict 0 of the Book work form are joined together, so the
        // expected text is "am00".
        assertEquals("am00", fixed("Type", page) + fixed("BLvl", page) + fixed("Conf", page) + fixed("Fict", page), page);
        page = get("/WebZ/MEDIT?sessionid=" + sid + "&module=newblank&next=html/mantis/edit.html&template=marc&dbname=books");
        // The blank MARC record shows its fixed fields as a form, with a Type label and a BLvl
        // input, and not as a raw MARC:Tag000 element.
        assertTrue(page.contains("<b>Type:</b>") && page.contains("name=BLvl") && !page.contains("MARC:Tag000"), page);
    }

    /** Issue 37 job 8: the sign-in page, the home page's nine new MARC records, each record of a result set. */
    @Test
    void editorPagesOpenEachRecord() throws Exception {
        // The sign-in page shown before any attempt carries no leftover &authomsg parameter.
        assertFalse(get("/WebZ/html/mantis/login.html").contains("&authomsg"));
        String sid = login("dceditor", "Dc10");
        String home = get("/WebZ/html/mantis/home.html?sessionid=" + sid);
        // Each work-form link for books on the home page is opened. Its link text is recorded with
        // its Type and BLvl values, in page order, so the expected string fixes both the order of
        // the forms and the fixed fields of each.
        Matcher m = Pattern.compile("href=\"(/WebZ/LoadWorkForm[^\"]*dbname=books)\">([^<]*)<").matcher(home);
        String types = "";
        while (m.find()) {
            String form = get(m.group(1));
            types += m.group(2) + " " + fixed("Type", form) + fixed("BLvl", form) + ",";
        }
        assertEquals("Book am,Serial as,Visual materials gm,Map em,Sound recording jm,Score cm,Computer file mm,Mixed materials pc,", types, home);
        assertTrue(home.contains("template=marc&dbname=books\">Blank record<"), home);

        // rivers or paper finds two dc records. The results page's form gives the display action
        // and the result set number, and recno 1 and 2 must each display a different one of the
        // two titles.
        String results = post("/WebZ/QUERY", "sessionid", sid, "dbname", "dc", "index1", "kw:", "term1", "rivers or paper",
            "next", "html/mantis/results.html", "bad", "html/mantis/results.html");
        assertTrue(results.contains("name=\"recno\" value=\"1\""), results);
        String display = find("formaction=\"([^\"]*)\"", results), set = find("name=\"resultset\" value=\"(\\d+)\"", results);
        String[] titles = new String[2];
        for (int i = 0; i < 2; i++)
            titles[i] = find("<td>(Paper from river reeds|Rivers of the North)", post(display, "sessionid", sid, "resultset", set, "recno", "" + (i + 1)));
        assertNotEquals(titles[0], titles[1]);
    }

    // ------------------------------------------------------------------ issue 37: leader, holdings field, Add Field

    /** What yaz-client prints for the commands, run against the editor's Z39.50 server. */
    static String yaz(String... commands) throws Exception {
        // The Z39.50 port is the first "port = " line of ZBase.ini, which is the one written under
        // [ZBase]. stderr is merged into the output so errors show up in the returned text.
        Process p = new ProcessBuilder("yaz-client", "tcp:127.0.0.1:" + find("port = (\\d+)", Files.readString(dir.resolve("ZBase.ini")))).redirectErrorStream(true).start();
        // The commands are sent one per line, followed by quit. Closing stdin ends the input, so
        // readAllBytes returns once the client exits.
        p.getOutputStream().write((String.join("\n", commands) + "\nquit\n").getBytes(StandardCharsets.ISO_8859_1));
        p.getOutputStream().close();
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    /** Issue 37 job 4: a book whose 300 is edited, its fixed-field form posted as shown, keeps its leader. */
    @Test
    void marcEditKeepsLeader() throws Exception {
        String sid = login("dceditor", "Dc10");
        search(sid, "books", "quiet");
        String form = get("/WebZ/MEDIT?sessionid=" + sid);
        // The pairs are collected in a Vector, because the fixed-field inputs are added to them
        // afterwards. Only the 300 field is changed, and editView is sent back with the value the
        // form shows.
        Vector<String> v = new Vector<>(java.util.List.of("sessionid", sid, "editsessionid", editSession(form), "myaction", "edited", "editView", find("name=\"editView\" value=\"(\\d+)\"", form),
            find("value=\"300\".*?<textarea name=(\\d+)", form), "212 p. : $b ill. ; $c 24 cm.", "MUPDATE.x", "Submit"));
        // Every fixed-field input is posted with the value the form shows, as a browser would send
        // it, so the leader is rebuilt from unchanged values.
        for (Matcher m = Pattern.compile("<input type=textbox name=(\\w+) type size=\\d+ value=\"([^\"]*)\"").matcher(form); m.find(); )
            v.addAll(java.util.List.of(m.group(1), m.group(2)));
        assertTrue(confirm("MUPDATE", "confirm", post("/WebZ/MVerb", v.toArray(new String[0]))).contains("Update completed"));
        String out = yaz("base books", "find quiet", "format usmarc", "show 1");
        // In the leader the record length and base address vary, so each is matched as five
        // digits. The rest of the leader, nam a22 and " a 4500", must stay as it was, and the 300
        // field must show the new page count.
        assertTrue(out.matches("(?s).*\\n\\d{5}nam a22\\d{5} a 4500\\n.*300    \\$a 212 p\\. .*"), out);
    }

    /** Issue 51: a book submitted after another session opened a new book keeps its own record status and entry date. */
    @Test
    void marcEditKeepsItsOwnFixedFieldsAfterAnotherForm() throws Exception {
        String a = login("dceditor", "Dc10"), b = login("dceditor", "Dc10");
        search(a, "books", "beekeeping");
        String form = get("/WebZ/MEDIT?sessionid=" + a);
        // Session b opens a blank MARC record between a loading its book and a submitting it, so
        // the blank form is built while a's form is still open.
        String other = get("/WebZ/MEDIT?sessionid=" + b + "&module=newblank&next=html/mantis/edit.html&template=marc&dbname=books");
        Vector<String> v = new Vector<>(java.util.List.of("sessionid", a, "editsessionid", editSession(form), "myaction", "edited", "editView", find("name=\"editView\" value=\"(\\d+)\"", form),
            find("value=\"300\".*?<textarea name=(\\d+)", form), "96 p. : $b ill. ; $c 22 cm.", "MUPDATE.x", "Submit"));
        for (Matcher m = Pattern.compile("<input type=textbox name=(\\w+) type size=\\d+ value=\"([^\"]*)\"").matcher(form); m.find(); )
            v.addAll(java.util.List.of(m.group(1), m.group(2)));
        assertTrue(confirm("MUPDATE", "confirm", post("/WebZ/MVerb", v.toArray(new String[0]))).contains("Update completed"));
        // b's blank record is cancelled after a's submit, so no new book is stored and the blank
        // record's edit session is removed.
        confirm("MCANCEL", "confirmCancel", get("/WebZ/MCANCEL?sessionid=" + b + ":editsessionid=" + editSession(other)));
        String out = yaz("base books", "find beekeeping", "format usmarc", "show 1");
        // The stored book must keep its own leader and its own 008 start, not values from b's
        // blank record.
        assertTrue(out.matches("(?s).*\\n\\d{5}nam a22\\d{5} a 4500\\n.*\\n008 240101s.*300    \\$a 96 p\\. .*"), out);
    }

    /** Issue 51: Submit of a subfield code that is no MARC code ($A) comes back with MARCHook's message, unstored. */
    @Test
    void marcSubmitRefusesUnknownSubfieldCode() throws Exception {
        String sid = login("dceditor", "Dc10");
        search(sid, "books", "honey");
        String form = get("/WebZ/MEDIT?sessionid=" + sid);
        String page = post("/WebZ/MVerb", "sessionid", sid, "editsessionid", editSession(form), "myaction", "edited",
            find("value=\"300\".*?<textarea name=(\\d+)", form), "$A 180 p.", "MUPDATE.x", "Submit");
        // The cancel comes before the assertion, so the record is released even when the assertion
        // fails.
        confirm("MCANCEL", "confirmCancel", get("/WebZ/MCANCEL?sessionid=" + sid + ":editsessionid=" + editSession(form)));
        // A subfield code that is no MARC code gives the hook's message, and the page offers no
        // confirm link, so nothing can be stored.
        assertTrue(page.contains("Invalid delimiter.") && !page.contains("confirm=true"), page);
    }

    /** Issue 37 job 5: a book edited while the holdings server runs is stored without the holdings field 948. */
    @Test
    void marcEditStoresNoHoldings() throws Exception {
        int hport = OpsSite.freePort();
        // The checked-in holdings ini is copied with its port replaced by a free one, and that
        // copy is started.
        site.write("HoldingServer.ini", Files.readString(Path.of("site/ini/HoldingServer.ini")).replace("port = 6300", "port = " + hport));
        Process holdings = site.start("HoldingServer", "ORG.fenrotra.HoldingServer.HoldingServer", dir.resolve("HoldingServer.ini").toString());
        try {
            // The holdings server counts as up once a connection to its port is accepted. Until
            // then the attempt fails and the wait retries, for up to 20 seconds.
            OpsSite.waitFor("the holdings server", () -> {
                try (Socket s = new Socket(InetAddress.getLoopbackAddress(), hport)) {
                    return true;
                }
                catch (IOException e) {
                    return false;
                }
            }, 20000);
            String sid = login("dceditor", "Dc10");
            search(sid, "books", "quiet");
            String form = get("/WebZ/MEDIT?sessionid=" + sid);
            String page = post("/WebZ/MVerb", "sessionid", sid, "editsessionid", editSession(form), "myaction", "edited",
                find("value=\"300\".*?<textarea name=(\\d+)", form), "214 p. : $b ill. ; $c 24 cm.", "MUPDATE.x", "Submit");
            assertTrue(confirm("MUPDATE", "confirm", page).contains("Update completed"));
            String out = yaz("base books", "find quiet", "elements FH", "show 1");
            // The element set FH returns the record with its holdings. Splitting on "\n948 "
            // giving exactly two pieces means exactly one 948 line is present.
            assertTrue(out.contains("$a 214 p.") && out.split("\n948 ", -1).length == 2, out);
        }
        finally {
            // The holdings server is stopped in finally, so it does not outlive this test whether
            // it passes or not.
            holdings.destroy();
        }
    }

    /** Issue 37 job 6: "Add Field" of a field of a book in the MARC template adds a field row. */
    @Test
    void marcAddField() throws Exception {
        String sid = login("dceditor", "Dc10");
        search(sid, "books", "gardens");
        String form = get("/WebZ/MEDIT?sessionid=" + sid);
        String page = post("/WebZ/MVerb", "sessionid", sid, "editsessionid", editSession(form), "myaction", "edited",
            "rep" + find("name=\"(\\d+)\\.element\" [^>]*value=\"650\"", form) + ".x", "1");
        confirm("MCANCEL", "confirmCancel", get("/WebZ/MCANCEL?sessionid=" + sid + ":editsessionid=" + editSession(form)));
        // Each field row carries one ".element\"" name, so the number of pieces counts rows plus
        // one. For example, a form with 10 rows gives 11 pieces, and the returned page with 11
        // rows gives 12, so 12 - 1 = 11.
        assertEquals(form.split("\\.element\"", -1).length, page.split("\\.element\"", -1).length - 1, page);
    }

    // ------------------------------------------------------------------ issue 37 (jobs 1-3)

    /** Issue 37 job 1: after a search of another database, an edit session's Edit and Delete act on its own record. */
    @Test
    void editSessionLinksAfterAnotherSearch() throws Exception {
        String sid = login("dceditor", "Dc10");
        // A new record is submitted, then books is searched. The links on the submit page must
        // still act on the dc record they were made for.
        String done = newRecord(sid, "Kestrels over the dunes", "2022");
        assertEquals("1", search(sid, "books", "quiet"));
        String page = get(find("href=\"(/WebZ/MEDIT\\?[^\"]*)\"", done));
        assertTrue(page.contains("<h1>Edit a record of dc</h1>") && page.contains("value=\"Kestrels over the dunes\""), page);
        // Deleting through the same page's link removes only the new dc record, and the books
        // search still finds its one record.
        page = confirm("MDELETE", "confirm", get(find("href=\"(/WebZ/MDELETE\\?[^\"]*)\"", done)));
        assertTrue(page.contains("Delete completed"), page);
        assertEquals("0", search(sid, "dc", "kestrels"));
        assertEquals("1", search(sid, "books", "quiet"));
    }

    /** Issue 37 job 2: a new-record link opens in the database it names, whatever the last search. */
    @Test
    void newRecordLinksOpenInTheirDatabase() throws Exception {
        String sid = login("dceditor", "Dc10");
        // After an empty books search, the dc work form opens in dc, without the books form's 020
        // field.
        assertEquals("0", search(sid, "books", "zzzqqq"));
        String form = get("/WebZ/LoadWorkForm?sessionid=" + sid + ":entitydbname=dc:dbname=dc:form=dc");
        assertTrue(form.contains("<h1>Edit a record of dc</h1>") && form.contains(">Title</b>") && !form.contains("value=\"020\""), form);
        search(sid, "dc", "lighthouses");
        // Parameters separated by & work as well as colons. After a dc search, the bks form opens
        // in books, showing the 09| label.
        form = get("/WebZ/LoadWorkForm?sessionid=" + sid + "&form=bks&dbname=books");
        assertTrue(form.contains("<h1>Edit a record of books</h1>") && form.contains("value=\"09|\"") && !form.contains(">Title</b>"), form);
    }

    /** Issue 37 job 3: the Book form's 090 label shows its fill; Latin-1 letters are shown on Check, stored by Submit and found. */
    @Test
    void latin1LettersStoredAndShown() throws Exception {
        String sid = login("dceditor", "Dc10");
        assertTrue(get("/WebZ/LoadWorkForm?sessionid=" + sid + "&form=bks&dbname=books").contains("value=\"09|\""));
        String form = get("/WebZ/LoadWorkForm?sessionid=" + sid + ":entitydbname=dc:dbname=dc:form=dc");
        // A post without a verb returns the form showing ä and ö as numeric character references,
        // so the letters arrived as single ISO-8859-1 bytes.
        String page = post("/WebZ/MVerb", "sessionid", sid, "editsessionid", editSession(form), "myaction", "edited",
            field("Title", form), "Fj\u00e4llstugor och sj\u00f6ar", field("Year", form), "2023");
        assertTrue(page.contains("value=\"Fj&#228;llstugor och sj&#246;ar\""), page);
        // The values typed before are already in the edit session, so Submit is posted alone.
        // Searching with ö finds the stored record.
        page = confirm("MUPDATE", "confirm", post("/WebZ/MVerb", "sessionid", sid, "editsessionid", editSession(page), "myaction", "edited", "MUPDATE.x", "Submit"));
        assertTrue(page.contains("<td>Fj&#228;llstugor och sj&#246;ar</td>"), page);
        assertEquals("1", search(sid, "dc", "sj\u00f6ar"));
    }

    // ------------------------------------------------------------------ issue 42

    /** Issue 42 job 2: the blank record, its fixed fields filled in and submitted, stores the leader and 008 its form shows. */
    @Test
    void blankRecordStoresItsFixedFields() throws Exception {
        String sid = login("dceditor", "Dc10");
        String form = get("/WebZ/MEDIT?sessionid=" + sid + "&module=newblank&next=html/mantis/edit.html&template=marc&dbname=books");
        // n is the name of the blank record's only field, and n.element is its label.
        String n = find("name=\"(\\d+)\\.element\"", form);
        // The fixed fields Type, BLvl, Elvl, Lang, DtSt and DateF are posted by their input names,
        // together with one 245 field.
        String page = post("/WebZ/MVerb", "sessionid", sid, "editsessionid", editSession(form), "myaction", "edited", "editView", find("name=\"editView\" value=\"(\\d+)\"", form),
            "Type", "a", "BLvl", "m", "Elvl", "7", "Lang", "eng", "DtSt", "s", "DateF", "1999", n + ".element", "245", n, "Herons of the salt marsh", "MUPDATE.x", "Submit");
        assertTrue(confirm("MUPDATE", "confirm", page).contains("Update completed"));
        String out = yaz("base books", "find herons", "format usmarc", "show 1");
        // The leader must read " am  22" plus a five-digit base address, then Elvl 7 and "  4500".
        // The 008 must be six digits of entry data, then s1999, 24 spaces, eng and two spaces.
        assertTrue(out.matches("(?s).*\\n\\d{5} am  22\\d{5}7  4500\\n.*\\n008 \\d{6}s1999 {24}eng  \\n.*"), out);
    }

    /** Issue 42 job 1: Submit runs MARCHook's checks: a 245 with indicators "1x" and a 650 relabelled 65Y come back to the edit form with the messages, unstored, the tag file untouched. */
    @Test
    void marcSubmitChecksIndicators() throws Exception {
        String sid = login("dceditor", "Dc10");
        search(sid, "books", "mills");
        String form = get("/WebZ/MEDIT?sessionid=" + sid);
        String n = find("name=\"(\\d+)\\.element\" [^>]*value=\"245\"", form);
        // The checked-in tag file is read before the submit, so it can be compared byte for byte
        // afterwards.
        String f = find("name=\"(\\d+)\\.element\" [^>]*value=\"650\"", form), tags = Files.readString(Path.of("site/mantis/books/marc.tags"));
        String page = post("/WebZ/MVerb", "sessionid", sid, "editsessionid", editSession(form), "myaction", "edited",
            find("name=(\\d+) value=\"[^\"]*\" onfocus=\"focusHandler\\(this, " + n, form), "1x", f + ".element", "65Y", f, "Mills.", "MUPDATE.x", "Submit");
        // The cancel comes before the assertions, so the record is released even when they fail.
        confirm("MCANCEL", "confirmCancel", get("/WebZ/MCANCEL?sessionid=" + sid + ":editsessionid=" + editSession(form)));
        assertTrue(page.contains("All indicator characters must be digits or spaces.") && page.contains("Field label must be numeric.")
            && page.contains("An error occurred.") && !page.contains("confirm=true"), page);
        // A refused submit must not write into the tag file the template uses.
        assertEquals(tags, Files.readString(Path.of("site/mantis/books/marc.tags")));
    }

    /** Issue 42 job 3: new records cancelled leave "Your records", and a working copy saved after them is listed. */
    @Test
    void yourRecordsAfterCancelledNewRecords() throws Exception {
        String sid = login("dceditor", "Dc10");
        // Five new work forms are opened, and each one is cancelled and confirmed.
        for (int i = 0; i < 5; i++)
            confirm("MCANCEL", "confirmCancel", get("/WebZ/MCANCEL?sessionid=" + sid + ":editsessionid="
                + editSession(get("/WebZ/LoadWorkForm?sessionid=" + sid + ":entitydbname=dc:dbname=dc:form=dc"))));
        String form = edit(sid, "reeds");
        // A working copy of reeds is saved and confirmed after those cancellations, and the home
        // page must then link to it in the save database.
        confirm("MSAVE", "confirmSave", post("/WebZ/MVerb", "sessionid", sid, "editsessionid", editSession(form), "myaction", "edited", "MSAVE.x", "Save"));
        String home = get("/WebZ/html/mantis/home.html?sessionid=" + sid);
        assertTrue(!home.contains("records(n") && home.contains("&dbname=save&entitymyaction"), home);
    }

    // ------------------------------------------------------------------ issue 47

    /** Issue 47 job 1: an edit session left past its editTimeout (2 s in the style mantisshort) is removed: its Submit and links get MVerb's answer, show no other record and store nothing, and the record opens again. */
    @Test
    void editSessionPastItsTimeout() throws Exception {
        // The session is signed in with style mantisshort by hand, because login() always uses
        // style mantis. That style's editTimeout of 2 applies.
        String sid = find("name=\"sessionid\" value=\"([^\"]+)\"", get("/WebZ/html/mantis/login.html"));
        post("/WebZ/RBAuthorize", "sessionid", sid, "style", "mantisshort", "autho", "dceditor", "password", "Dc10", "next", "html/mantis/home.html?", "bad", "html/mantis/login.html");
        String form = edit(sid, "bees");
        // The wait of 3 seconds is longer than the editTimeout of 2.
        Thread.sleep(3000);
        // Opening a new work form after the timeout gives a second edit session. Its id must not
        // appear in the answer to the timed-out session.
        String other = editSession(get("/WebZ/LoadWorkForm?sessionid=" + sid + ":entitydbname=dc:dbname=dc:form=dc"));
        String page = post("/WebZ/MVerb", "sessionid", sid, "editsessionid", editSession(form), "myaction", "edited",
            field("Title", form), "Keeping bees past the timeout", "MUPDATE.x", "Submit");
        assertTrue(page.contains("It may have timed out.") && !page.contains("confirm=true") && !page.contains(other), page);
        // The MCANCEL link on the timeout page, followed, gets the same message.
        assertTrue(get(find("href=\"(/WebZ/MCANCEL\\?[^\"]*)\"", page)).contains("It may have timed out."));
        confirm("MCANCEL", "confirmCancel", get("/WebZ/MCANCEL?sessionid=" + sid + ":editsessionid=" + other));
        assertEquals("0", search(sid, "dc", "timeout"));
        // After the timeout the bees record opens again for the same session, and is then
        // cancelled.
        String again = edit(sid, "bees");
        confirm("MCANCEL", "confirmCancel", get("/WebZ/MCANCEL?sessionid=" + sid + ":editsessionid=" + editSession(again)));
    }

    /** Issue 47 job 2: "Add constant data" from the page refusing a locked record, and that page's Display, offer no Submit. */
    @Test
    void constantDataAfterLockRefusal() throws Exception {
        // Session a holds bridges open, and session b is refused. b's constant-data link and the
        // display of b's edit session must offer no MUPDATE.
        String a = login("dceditor", "Dc10"), esi = editSession(edit(a, "bridges")), b = login("dceditor", "Dc10");
        String page = get(find("href=\"(/WebZ/MAddBaseTemplate\\?[^\"]*)\"", edit(b, "bridges")));
        String display = get("/WebZ/MDISPLAY?sessionid=" + b + ":editsessionid=" + find("editsessionid=(\\d+)", page));
        // a's edit session is cancelled before the assertions, so bridges is released even when
        // they fail.
        confirm("MCANCEL", "confirmCancel", get("/WebZ/MCANCEL?sessionid=" + a + ":editsessionid=" + esi));
        assertTrue(page.contains("Exclusive Lock Error") && !page.contains("MUPDATE"), page);
        assertFalse(display.contains("MUPDATE"), display);
    }

    /** Issue 47 job 3: the page after Delete offers no "Add constant data" for the deleted record. */
    @Test
    void noConstantDataAfterDelete() throws Exception {
        String sid = login("dceditor", "Dc10");
        String done = newRecord(sid, "Otters of the mill stream", "2024");
        // The delete link comes from the page after the new record's submit. The confirmed
        // deletion page must have no MAddBaseTemplate link.
        String page = confirm("MDELETE", "confirm", get(find("href=\"(/WebZ/MDELETE\\?[^\"]*)\"", done)));
        assertTrue(page.contains("Delete completed") && !page.contains("MAddBaseTemplate"), page);
    }
}
