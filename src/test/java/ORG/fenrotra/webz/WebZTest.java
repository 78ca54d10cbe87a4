package ORG.fenrotra.webz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The search verbs through HTTP to JaSSI (from its main, the shipped site/ini/Jassi.ini and
 * site/html templates) on free ports of 127.0.0.1. The Z39.50 side: yaz-ztest (Debian yaz),
 * searched directly as database "ztest" (its log shows what the verbs sent), and ZBase over the
 * same yaz-ztest as database "remote", which sorts and dedups (yaz-ztest does neither).
 */
class WebZTest
{
    @TempDir
    static Path dir;
    static Process ztest, zbase, jassi;
    static int port;

    @BeforeAll
    static void start() throws Exception
    {
        int zport = freePort(), zbport = freePort();
        port = freePort();
        Files.writeString(dir.resolve("dummy-words"), "ALPHA:3\nBETA:7\nCAT:12\nDOG:5\n");
        ztest = new ProcessBuilder("yaz-ztest", "-l", dir.resolve("ztest.log").toString(), "-w", dir.toString(),
            "tcp:127.0.0.1:" + zport).redirectErrorStream(true).redirectOutput(dir.resolve("ztest.out").toFile()).start();
        waitFor(ztest, zport);
        // ZBase: yaz-ztest's Default as the database "remote", sorted and deduped by ZBase
        write("remote.ini", "[database]\ndbName = remote\nZBaseDbType = ORG.fenrotra.db.DbRemoteZ\n"
            + "RemoteZDbName = Default\nRemoteZRecordSyntax = USMARC\nServerName = zserver\n"
            + "[zserver]\nhostname = 127.0.0.1\nport = " + zport + "\nReadTimeout = 20\n"
            + "[attributes]\n1.2.840.10003.3.1 = BIB1attributes\n[BIB1attributes]\nmap0 = Any\n[Any]\nabbrev = any:\n"
            + "use = 1016\nstructure = 2\n"
            + "[sort]\nlocalsort = true\nkey1 = titleKey\ndedupKeys = 4\n[titleKey]\nname = Title\nuse = 4\nparm1 = 245/1\n");
        write("databases.ini", "[ZBaseDBs]\ndb1 = " + dir.resolve("remote.ini") + "\n");
        zbase = java("ORG.fenrotra.zbase.server.ZBase", write("ZBase.ini", "#include " + site("ZBase.ini")
            + "\n[ZBase]\nport = " + zbport + "\ndatabases = " + dir.resolve("databases.ini")
            + "\n[ServerTrace]\ntracedirectory = " + dir + "\n[Operations]\nServerType =\n"), "zbase");
        waitFor(zbase, zbport);
        // the web: the shipped server ZBase with "remote", and the server ztest with "ztest"
        write("webremote.ini", "#include " + dir.resolve("remote.ini") + "\n[dedup]\nMaxDedupRecords = 100\n");
        write("webzbase.ini", "#include " + site("webz/ZBase.ini") + "\n[ZBase]\nport = " + zbport
            + "\n[ZBaseDBs]\ndb1 = " + dir.resolve("webremote.ini") + "\ndb2 =\ndb3 =\ndb4 =\n");
        write("webztest.ini", "#include " + site("dbs/ztest.ini") + "\n[database]\nZDbName = Default\nrecordSyntax = USMARC\n");
        write("ztestserver.ini", "[ztest]\nhostname = 127.0.0.1\nport = " + zport + "\nReadTimeout = 20\n"
            + "SupportsMergeReads = false\n[ztestDBs]\ndb1 = " + dir.resolve("webztest.ini") + "\n");
        jassi = java("ORG.fenrotra.jassi.JaSSI", write("Jassi.ini", "#include " + site("Jassi.ini")
            + "\n[JaSSI]\nPort = " + port + "\nTempDirRoot = " + dir.resolve("tmp")
            + "\n[ServerMngr]\nserver1 = ztest\n[ZBase]\ninifile = " + dir.resolve("webzbase.ini")
            + "\n[ztest]\ninitClass = ORG.fenrotra.webz.ZServer\ninifile = " + dir.resolve("ztestserver.ini")
            + "\n[ServerTrace]\ntracedirectory = " + dir + "\n[SessionTrace]\ntracedirectory = " + dir
            + "\n[Stats]\nstatsdirectory = " + dir + "\n[Operations]\nServerType =\n"), "jassi");
        waitFor(jassi, port);
    }

    @AfterAll
    static void stop()
    {
        for (Process p : new Process[] { jassi, zbase, ztest })
            if (p != null)
                p.destroy();
    }

    /** Job 1: INIT sends a Z39.50 Init for the session; an unknown database goes to the bad page. */
    @Test
    void initConnects() throws Exception
    {
        String s = session();
        int inits = count("Init OK");
        assertEquals("", get("INIT?sessionid=" + s + "&dbname=ztest&bad=html/error.html"));
        assertEquals(inits + 1, count("Init OK"));
        assertTrue(get("INIT?sessionid=" + s + "&dbname=nosuch&bad=html/error.html").contains("Could not locate the database name"));
    }

    /** Job 1: a word, two index terms with an operator, a limit; no hits gives code 29, no term code 20. */
    @Test
    void queryFindsRecords() throws Exception
    {
        String s = session();
        String page = query(s, "ztest", "term1=7");
        assertTrue(page.contains("<b class=\"postings\">7</b>") && page.contains("<span class=\"returned\">7</span>"), page);
        assertLogged("Present OK -   1 1+7");

        page = query(s, "ztest", "term1=cat&index1=ti%3A&term2=dog&index2=au%3A&operator2=or");
        assertTrue(page.contains("class=\"code\">0<"), page);
        assertLogged("RPN @attrset Bib-1 @or @attr 1=4 @attr 4=2 cat @attr 1=1003 @attr 4=2 dog");

        query(s, "ztest", "term1=5&limit-au%3A=smith");
        assertLogged("@and @attr 1=1016 @attr 4=2 5 @attr 1=1003 @attr 4=2 smith");

        page = query(s, "ztest", "term1=0");
        assertTrue(page.contains("Search results") && page.contains("class=\"code\">29<"), page);
        page = query(s, "ztest", "term1=");
        assertTrue(page.contains("class=\"code\">20<") && page.contains("Unable to find input query"), page);
    }

    /** Job 2: FETCH shows record 3 in full; without recno it fails with code 30. */
    @Test
    void fetchShowsOneRecord() throws Exception
    {
        String s = session();
        String rs = resultSet(query(s, "ztest", "term1=7"));
        String page = get("FETCH?sessionid=" + s + "&resultset=" + rs + "&recno=3&format=F&next=html/record.html&bad=html/error.html");
        assertTrue(page.contains("<span class=\"recno\">3</span> of 7") && page.contains("<span class=\"returned\">1</span>"), page);
        assertLogged("Present OK -   " + rs + " 3+1");
        page = get("FETCH?sessionid=" + s + "&resultset=" + rs + "&format=F&next=html/record.html&bad=html/error.html");
        assertTrue(page.contains("class=\"code\">30<"), page);
    }

    /** Job 3: SCAN asks for 21 terms around the term, in the index named. */
    @Test
    void scanListsTerms() throws Exception
    {
        String page = get("SCAN?sessionid=" + session() + "&dbname=ztest&term1=cat&index1=ti%3A&next=html/scan.html&bad=html/error.html");
        assertTrue(page.contains("<span class=\"numterms\">21</span>"), page);
        assertLogged("Scan Default OK 4 - 11+21+0 RPN @attr 1=4 @attr 4=2 cat");
    }

    /** Job 3: LIMIT stores a limit the next QUERY applies, until a reset. */
    @Test
    void limitAppliesToNextQuery() throws Exception
    {
        String s = session();
        String page = get("LIMIT?sessionid=" + s + "&dbname=ztest&limit-ti%3A=river&next=html/limits.html");
        assertTrue(page.contains("<b class=\"limits\">Title: river</b>"), page);
        query(s, "ztest", "term1=3");
        assertLogged("@and @attr 1=1016 @attr 4=2 3 @attr 1=4 @attr 4=2 river");
        get("LIMIT?sessionid=" + s + "&dbname=ztest&reset=true&next=html/limits.html");
        query(s, "ztest", "term1=4");
        assertLogged("RPN @attrset Bib-1 @attr 1=1016 @attr 4=2 4\n");
    }

    /** Job 3: a QUERY with a sort key makes a sorted result set after the search's own. */
    @Test
    void querySorts() throws Exception
    {
        String s = session();
        int rs = Integer.parseInt(resultSet(query(s, "remote", "term1=12")));
        String page = query(s, "remote", "term1=12&key1=title");
        assertEquals(String.valueOf(rs + 2), resultSet(page));
        assertTrue(page.contains("<b class=\"postings\">12</b>") && page.contains("(sort status 0)"), page);
        page = query(s, "remote", "term1=12&key1=nosuchkey");
        assertTrue(page.contains("(sort status 52)"), page);
    }

    /** Job 3: dedup drops the records whose title is already in the set. */
    @Test
    void queryDedups() throws Exception
    {
        String page = query(session(), "remote", "term1=12&dedup=1");
        int postings = Integer.parseInt(between(page, "<b class=\"postings\">", "<"));
        assertTrue(postings > 0 && postings < 12, page);
    }

    /** Job 4: SETDBAUTHO stores a database's password (code 5 without one); LOGOFF ends the session. */
    @Test
    void authorizationAndLogoff() throws Exception
    {
        String s = session();
        query(s, "ztest", "term1=2");
        assertTrue(get("SETDBAUTHO?sessionid=" + s + "&dbname=ztest&authoztest=ann&passwordztest=pw&next=html/results.html&bad=html/error.html")
            .contains("Search results"));
        assertTrue(get("SETDBAUTHO?sessionid=" + s + "&dbname=ztest&next=html/results.html&bad=html/error.html")
            .contains("class=\"code\">5<"));
        int closes = count("Close OK");
        get("LOGOFF?sessionid=" + s + "&next=html/search.html");
        assertNotEquals(s, sessionId(get("html/search.html?sessionid=" + s)));
        for (int i = 0; i < 50 && count("Close OK") == closes; i++)
            Thread.sleep(100);
        assertEquals(closes + 1, count("Close OK"));
    }

    /** Job 5: EXTSVC sends a database update and shows the server's answer; no record gives code 81. */
    @Test
    void extendedServiceUpdate() throws Exception
    {
        String s = session();
        String page = get("EXTSVC?sessionid=" + s + "&dbname=ztest&updateaction=insert&record=hello&next=html/es.html&bad=html/error.html");
        assertTrue(page.contains("<b class=\"esstatus\">1</b>"), page);
        assertLogged("Extended Service: Database Update (done)");
        assertTrue(get("EXTSVC?sessionid=" + s + "&dbname=ztest&next=html/es.html&bad=html/error.html").contains("class=\"code\">81<"));
    }

    /** The query filter: quoted phrases, not, an index in the widget name, an unknown index. */
    @Test
    void queryFilterRules() throws Exception
    {
        String s = session();
        query(s, "ztest", "term1=%22big+cat%22&index1=ti%3A&term2=dog&operator2=not");
        // one term for the phrase (the client sends it with the parser's quotes)
        assertTrue(Pattern.compile("@not @attr 1=4 @attr 4=2 \"[\\\\\"]*big cat[\\\\\"]*\" @attr 1=1016 @attr 4=2 dog").matcher(log()).find(), log());
        query(s, "ztest", "termsrch-au%3A=smith");
        assertLogged("RPN @attrset Bib-1 @attr 1=1003 @attr 4=2 smith\n");
        String page = query(s, "ztest", "term1=cat&index1=xx%3A");
        assertTrue(page.contains("class=\"code\">21<") && page.contains("Unknown index: xx:"), page);
    }

    /** A FETCH within the records the QUERY got sends no Present; a result set numbers on from the last. */
    @Test
    void cacheAndResultSetNumbers() throws Exception
    {
        String s = session();
        String rs = resultSet(query(s, "ztest", "term1=7"));
        int presents = count("Present OK");
        String page = get("FETCH?sessionid=" + s + "&resultset=" + rs + "&recno=3&numrecs=1&format=B&next=html/record.html&bad=html/error.html");
        assertTrue(page.contains("<span class=\"recno\">3</span>"), page);
        assertEquals(presents, count("Present OK"));
        assertEquals(String.valueOf(Integer.parseInt(rs) + 1), resultSet(query(s, "ztest", "term1=3")));
    }

    //-----------------------------------------------------------------------

    static String query(String s, String db, String terms) throws IOException
    {
        return get("QUERY?sessionid=" + s + "&dbname=" + db + "&" + terms + "&next=html/results.html&bad=html/error.html");
    }

    /** A new session: its id from the search page. */
    static String session() throws IOException
    {
        return sessionId(get("html/search.html"));
    }

    static String sessionId(String page)
    {
        return between(page, "name=\"sessionid\" value=\"", "\"");
    }

    static String resultSet(String page)
    {
        return between(page, "(result set ", ")");
    }

    static String between(String s, String from, String to)
    {
        Matcher m = Pattern.compile(Pattern.quote(from) + "(.*?)" + Pattern.quote(to)).matcher(s);
        assertTrue(m.find(), s);
        return m.group(1);
    }

    static String log() throws IOException
    {
        return Files.readString(dir.resolve("ztest.log"), StandardCharsets.ISO_8859_1);
    }

    static void assertLogged(String what) throws IOException
    {
        assertTrue(log().contains(what), what + " not in\n" + log());
    }

    static int count(String what) throws IOException
    {
        return log().split(Pattern.quote(what), -1).length - 1;
    }

    /** One HTTP/1.0 GET of /WebZ/path; the body, without the NUL JaSSI ends pages with. */
    static String get(String path) throws IOException
    {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            s.setSoTimeout(30000);
            OutputStream out = s.getOutputStream();
            out.write(("GET /WebZ/" + path + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            String all = new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            return all.substring(all.indexOf("\r\n\r\n") + 4).replace("\0", "");
        }
    }

    static String site(String name)
    {
        return new File("site/ini/" + name).getAbsolutePath();
    }

    static Path write(String name, String text) throws IOException
    {
        return Files.writeString(dir.resolve(name), text);
    }

    static int freePort() throws IOException
    {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    static void waitFor(Process p, int port) throws Exception
    {
        for (int i = 0; i < 150; i++) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            }
            catch (IOException e) {
                assertTrue(p.isAlive(), "ended: see " + dir);
                Thread.sleep(200);
            }
        }
        throw new IOException("nothing listens on " + port);
    }

    static Process java(String main, Path ini, String name) throws IOException
    {
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            main, ini.toString()).redirectErrorStream(true).redirectOutput(dir.resolve(name + ".out").toFile()).start();
    }
}
