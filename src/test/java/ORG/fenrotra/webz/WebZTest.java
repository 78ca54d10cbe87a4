package ORG.fenrotra.webz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.opserve.OpsSite;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.zbase.server.ZBaseSite;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import peers.IllPeer;

/**
 * The verbs through HTTP to JaSSI, started from its main with the shipped site/ini/Jassi.ini and
 * site/html on free ports of 127.0.0.1, against ZBase serving the sample databases books,
 * articles and both (built here, ZBaseSite) beside an OpServe and a lock server (the Extended
 * Services update locks the database). articles takes interlibrary loans through the ISO ILL
 * service (to the ILL peer, stubs/peers/IllPeer), books by mail (to GreenMail). Hit counts are
 * checked against the database's own (DbDemo's find). ztest and ztestauth are yaz-ztest (Debian's
 * yaz, started here) behind ZBase, ztestauth for users with their own password on it.
 */
class WebZTest
{
    @TempDir
    static Path dir;
    static ZBaseSite site;
    static OpsSite ops;
    static IllPeer peer;
    static GreenMail mail;
    static Process jassi;
    static Process ztest;
    static int port;

    @BeforeAll
    static void start() throws Exception
    {
        site = new ZBaseSite(Files.createDirectories(dir.resolve("z")));
        ops = new OpsSite(Files.createDirectories(dir.resolve("o")));
        Path both = site.write("both.ini", Files.readString(Path.of("site/ini/dbs/both.ini")).replace("site/ini/dbs/", site.dir + "/"));
        int ztestPort = OpsSite.freePort();
        ztest = new ProcessBuilder("yaz-ztest", "-l", dir.resolve("ztest.log").toString(), "tcp:127.0.0.1:" + ztestPort)
            .redirectErrorStream(true).redirectOutput(dir.resolve("ztest.out").toFile()).start();
        Path server = site.write("ztestserver.ini", "[ztest]\nhostname = 127.0.0.1\nport = " + ztestPort + "\n");
        String[] dbs = { both.toString(), "ztest", "ztestauth", site.dir.resolve("holdings.ini").toString() };
        for (int i = 1; i < 3; i++)
            dbs[i] = site.write(dbs[i] + ".ini", "#include " + site("dbs/" + dbs[i] + ".ini") + "\n[database]\nServerIniFile = "
                + server + "\n").toString();
        int zport = site.startRegistered(ops, "[ServerTrace]\ntraceLevel = 64\n", dbs);
        peer = new IllPeer("127.0.0.1", 0);
        new Thread(peer).start();
        mail = new GreenMail(new ServerSetup(OpsSite.freePort(), "127.0.0.1", "smtp"));
        mail.start();
        // the shipped servers: ZBase and the ISO ILL peer on their ports
        IniFile shipped = new IniFile("site/ini/Jassi.ini");
        write("webz.ini", "#include " + site(shipped.getValue("ZBase", "inifile")) + "\n[ZBase]\nport = " + zport + "\n");
        write("isoill.ini", "#include " + site(shipped.getValue("ISOILL", "inifile")) + "\n[ISOILL]\nport = " + peer.port() + "\n");
        port = OpsSite.freePort();
        Path ini = write("Jassi.ini", "#include " + site("Jassi.ini") + "\n[JaSSI]\nPort = " + port + "\nTempDirRoot = "
            + dir.resolve("tmp") + "\n[ZBase]\ninifile = " + dir.resolve("webz.ini") + "\n[ISOILL]\ninifile = "
            + dir.resolve("isoill.ini") + "\n[ServerTrace]\ntracedirectory = " + dir + "\n[SessionTrace]\ntracedirectory = "
            + dir + "\n[Stats]\nstatsdirectory = " + dir + "\n[Operations]\nServerType =\n");
        jassi = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=ISO-8859-1",
            "-Dmail.smtp.port=" + mail.getSmtp().getPort(), "-cp", System.getProperty("java.class.path"),
            "ORG.fenrotra.jassi.JaSSI", ini.toString()).redirectErrorStream(true)
            .redirectOutput(dir.resolve("jassi.out").toFile()).start();
        OpsSite.waitFor("JaSSI", () -> {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return true;
            }
            catch (IOException e) {
                assertTrue(jassi.isAlive(), "JaSSI ended: see " + dir);
                return false;
            }
        }, 30000);
    }

    @AfterAll
    static void stop() throws IOException
    {
        if (jassi != null)
            jassi.destroy();
        if (ops != null)
            ops.close();
        if (peer != null)
            peer.close();
        if (mail != null)
            mail.stop();
        if (ztest != null)
            ztest.destroy();
    }

    /** Job 1: INIT sends an Init; QUERY by word, by two index terms, with a limit; no hits (29); no term (20). */
    @Test
    void initAndQueryFindWhatTheDatabaseFinds() throws Throwable
    {
        int inits = requests(20);
        String s = session();   // the search page's post-process is an INIT of books
        assertEquals(inits + 1, requests(20));
        assertEquals("", get("INIT?sessionid=" + s + "&dbname=books&bad=html/error.html"));
        assertTrue(get("INIT?sessionid=" + s + "&dbname=nosuch&bad=html/error.html").contains("Could not locate the database name"));

        String page = get("QUERY?sessionid=" + s + "&dbname=books&term1=river&next=html/briefresults.html&bad=html/error.html");
        assertEquals(site.count("books", "river"), postings(page));
        assertTrue(page.contains("Cooking with river fish."), page);
        assertEquals(site.count("books", "au: harrow and ti: river"),
            postings(query(s, "books", "term1=harrow&index1=au%3A&term2=river&index2=ti%3A&operator2=and")));
        assertEquals(site.count("books", "river and yr: 1998"), postings(query(s, "books", "term1=river&limit-yr%3A=1998")));
        assertEquals(site.count("books", "river") + site.count("articles", "river"), postings(query(s, "both", "term1=river")));

        page = query(s, "books", "term1=zyzzyva");
        assertTrue(page.contains("Search results") && page.contains("class=\"code\">29<"), page);
        page = query(s, "books", "term1=");
        assertTrue(page.contains("class=\"code\">20<") && page.contains("Unable to find input query"), page);
    }

    /** Job 2: FETCH shows record 3 in full; without recno it fails with code 30. */
    @Test
    void fetchShowsRecordThreeInFull() throws Exception
    {
        String s = session();
        String rs = resultSet(query(s, "books", "term1=harrow&index1=au%3A"));
        String page = get("FETCH?sessionid=" + s + "&resultset=" + rs + "&recno=3&format=F&next=html/fullrecord.html&bad=html/error.html");
        assertTrue(text(page).contains("Record: 3") && page.contains("Mills on the river.") && page.contains("155 p."), page);
        page = get("FETCH?sessionid=" + s + "&resultset=" + rs + "&format=F&next=html/record.html&bad=html/error.html");
        assertTrue(page.contains("class=\"code\">30<"), page);
    }

    /** Job 3: SCAN lists the terms around a term with their postings. */
    @Test
    void scanListsTermsWithPostings() throws Throwable
    {
        String page = get("SCAN?sessionid=" + session() + "&dbname=books&term1=river&index1=kw%3A&entityscanindex=kw%3A"
            + "&next=html/scanresults.html&bad=html/error.html");
        assertTrue(text(page).contains("river - " + site.count("books", "river") + " "), page);
        assertTrue(text(page).contains("rivers - " + site.count("books", "rivers") + " "), page);
    }

    /**
     * Job 3: LIMIT stores a limit the next QUERY applies, until a reset (the limits page's link,
     * after which the page shows none: issue 22 job 7).
     */
    @Test
    void limitAppliesToTheNextQuery() throws Throwable
    {
        String s = session();
        String page = get("LIMIT?sessionid=" + s + "&dbname=books&limit-yr%3A=1998&next=html/limits.html");
        assertTrue(page.contains("<b class=\"limits\">Year: 1998</b>"), page);
        assertEquals(site.count("books", "river and yr: 1998"), postings(query(s, "books", "term1=river")));
        page = get(between(page, "<a href=\"/WebZ/", "\">No limits"));
        assertTrue(page.contains("<b class=\"limits\">none</b>"), page);
        assertEquals(site.count("books", "river"), postings(query(s, "books", "term1=river")));
    }

    /** Issue 22 job 8: a search of books and articles shows each database's count. */
    @Test
    void twoDatabasesCountEach() throws Throwable
    {
        String page = text(get("QUERY?sessionid=" + session() + "&dbname=books+articles&term1=cats&format=B"
            + "&next=html/briefresults.html&bad=html/searcherror.html"));
        assertTrue(page.contains("Sample books : " + site.count("books", "cats") + " ")
            && page.contains("Sample articles : " + site.count("articles", "cats") + " "), page);
    }

    /** Job 3: QUERY with a sort key shows the records in its order; an unknown key gives sort status 52. */
    @Test
    void querySortsByTheKeyGiven() throws Exception
    {
        String s = session();
        String page = get("QUERY?sessionid=" + s + "&dbname=books&term1=harrow&index1=au%3A&key1=Title"
            + "&next=html/briefresults.html&bad=html/error.html");
        int last = -1;
        for (String title : new String[] { "Bridges of iron.", "Floods of the Wend.", "Mills on the river.",
            "The quiet river", "Villages of the Wend valley." }) {
            assertTrue(page.indexOf(title) > last, title + " out of order in " + page);
            last = page.indexOf(title);
        }
        assertTrue(query(s, "books", "term1=harrow&index1=au%3A&key1=nosuchkey").contains("(sort status 52)"));
    }

    /** Job 3: dedup on the author key leaves one record of each author. */
    @Test
    void dedupDropsDuplicates() throws Throwable
    {
        String s = session();
        assertEquals(site.count("books", "au: harrow"), postings(query(s, "books", "term1=harrow&index1=au%3A&dedup=1")));
        assertEquals(2, postings(query(s, "books", "term1=harrow&index1=au%3A&dedup=1&dedupkey1=1003")));
    }

    /** Job 4: SETDBAUTHO stores a database's password (code 5 without one); LOGOFF closes the session. */
    @Test
    void setDbAuthoAndLogoff() throws Exception
    {
        String s = session();
        query(s, "books", "term1=river");
        assertTrue(get("SETDBAUTHO?sessionid=" + s + "&dbname=books&authobooks=ann&passwordbooks=pw&next=html/results.html"
            + "&bad=html/error.html").contains("Search results"));
        assertTrue(get("SETDBAUTHO?sessionid=" + s + "&dbname=books&next=html/results.html&bad=html/error.html")
            .contains("class=\"code\">5<"));
        int closes = requests(48);
        get("LOGOFF?sessionid=" + s + "&next=html/search.html");
        assertNotEquals(s, sessionId(get("html/search.html?sessionid=" + s)));
        for (int i = 0; i < 50 && requests(48) == closes; i++)
            Thread.sleep(100);
        assertEquals(closes + 1, requests(48));
    }

    /**
     * Job 4: ZBase stops a search of ztestauth for the user's password on yaz-ztest; the search
     * screens' error page leads to the password form, whose SETDBAUTHO gives it and runs the
     * search on, with the password in the Init to yaz-ztest (issue 22 job 3).
     */
    @Test
    void passwordFormRunsTheInterruptedQueryOn() throws Exception
    {
        List<String[]> form = form(get("QUERY?sessionid=" + session() + "&dbname=ztestauth&term1=19&format=B"
            + "&next=html/briefresults.html&bad=html/searcherror.html"));
        assertEquals("SETDBAUTHO", form.get(0)[1]);
        String page = post(form, "authoztestauth", "reader1", "passwordztestauth", "pw1");
        assertEquals(19, postings(page));
        assertTrue(page.contains(">How to program a computer</a>"), page);
        assertTrue(Files.readString(dir.resolve("ztest.log")).contains("Auth idPass reader1"));
    }

    /** Issue 22 job 6: the records of ztest show in the brief and the full display. */
    @Test
    void ztestRecordsDisplay() throws Exception
    {
        String s = session();
        String page = get("QUERY?sessionid=" + s + "&dbname=ztest&term1=3&format=B&next=html/briefresults.html&bad=html/searcherror.html");
        assertTrue(page.contains(">How to program a computer</a>"), page);
        Matcher full = Pattern.compile("href=\"/WebZ/([^\"]*)\" >How to program").matcher(page);
        assertTrue(full.find(), page);
        page = get(full.group(1));
        assertTrue(page.contains("<i>Title</i>") && page.contains("Jack Collins"), page);
    }

    /** Job 5: EXTSVC inserts a record into books through ZBase's update service; no record gives 81. */
    @Test
    void extendedServiceUpdatesTheDatabase() throws Exception
    {
        String s = session();
        String record = URLEncoder.encode(new String(ZBaseSite.record("bk9001", "Zebra crossings.").record(),
            StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1);
        String page = get("EXTSVC?sessionid=" + s + "&dbname=books&updateaction=insert&record=" + record
            + "&next=html/es.html&bad=html/error.html");
        assertTrue(page.contains("<b class=\"esstatus\">1</b>"), page);
        assertEquals(1, postings(query(s, "books", "term1=zebra")));
        assertTrue(get("EXTSVC?sessionid=" + s + "&dbname=books&next=html/es.html&bad=html/error.html").contains("class=\"code\">81<"));
    }

    /**
     * Job 6: the full display of the article with an image (ar0012) saves its image information
     * and links to its page images (issue 25 job 3): the page, its count and navigation, and its
     * image through ImageFETCH, the TIFF (48x32) made a GIF of a third of the size by tif2gif,
     * and that GIF again to a second request of the image.
     */
    @Test
    void imageFetchSendsTheTiffAsGif() throws Exception
    {
        String s = session();
        String rs = resultSet(query(s, "articles", "term1=tower"));
        String page = get("FETCH?sessionid=" + s + "&resultset=" + rs + "&recno=1&format=F&next=html/fullrecord.html&bad=html/error.html");
        page = get("html/images.html" + between(page, "<a href=\"/WebZ/html/images.html", "\""));
        assertTrue(text(page).contains("Record: 1 of 1 Title: Repairing tower clocks Page 1 of 1"), page);
        String img = between(page, "<img src=\"/WebZ/", "\"");
        assertTrue(img.startsWith("ImageFETCH?sessionid=" + s + "&r="), img);
        String[] reply = reply("GET /WebZ/" + img + " HTTP/1.0\r\n\r\n");
        assertTrue(reply[0].contains("image/gif"), reply[0]);
        BufferedImage gif = ImageIO.read(new ByteArrayInputStream(reply[1].getBytes(StandardCharsets.ISO_8859_1)));
        assertEquals(16, gif.getWidth());
        assertEquals(11, gif.getHeight());
        String[] again = reply("GET /WebZ/" + img + " HTTP/1.0\r\n\r\n");
        assertTrue(again[0].startsWith("HTTP/1.0 200 ") && again[0].contains("image/gif") && again[1].equals(reply[1]), again[0]);
    }

    /**
     * Issue 25 job 2: the full record of a serial (an article with an ISSN) shows the local holdings
     * of its ISSN (FormatRecordsAndAttachHoldings, AddHoldings) and the button "Local holdings",
     * which leads to the local holdings page (localholdingsscreen, RecordHoldings).
     */
    @Test
    void fullRecordOfASerialShowsItsLocalHoldings() throws Exception
    {
        String s = session();
        String rs = resultSet(query(s, "articles", "term1=cats"));
        String page = get("FETCH?sessionid=" + s + "&resultset=" + rs + "&recno=1&format=F&next=html/fullrecord.html&bad=html/error.html");
        assertTrue(text(page).contains("Local holdings Location Harbour branch Call No Z671 .L5 Volume v.8 (2017)-v.12 (2021)"), page);
        page = get(between(page, "1234-5678 <a href=\"/WebZ/", "\""));
        assertTrue(text(page).contains("Sample articles (1) 1. Location Harbour branch Call No Z671 .L5"), page);
        assertTrue(text(page).contains("2. Location Main library Call No Z671 .L5 Volumes v.1 (2010)- Availability Available"
            + " Note Current issues in the reading room"), page);
    }

    /**
     * Issue 18 job 1: an article's ILL form goes by ISOILL to the ILL peer (issue 22 job 4);
     * without a title the verb refuses it.
     */
    @Test
    void isoIllSendsTheFormToThePeer() throws Exception
    {
        List<String[]> form = illForm("articles", "cats");
        assertEquals("ISOILL", form.get(0)[1]);
        String page = post(form, "ClientName", "Ann Reader");
        assertTrue(page.contains("Sent to lender OCL") && page.contains("Cats as library keepers"), page);
        page = post(form, "BibTitle", "");
        assertTrue(page.contains("Title is required. (code 71)"), page);
    }

    /**
     * Issue 18 job 2: ILLMIMEEmail mails a book's form as the ISO ILL APDU to the address of the
     * site's ILL service (issue 22 job 5; ILLEmail's text mail: obi.ScreensTest).
     */
    @Test
    void illMimeEmailMailsTheApdu() throws Exception
    {
        List<String[]> form = illForm("books", "harrow");
        assertEquals("ILLEmail", form.get(0)[1]);
        form.get(0)[1] = "ILLMIMEEmail";
        post(form, "ClientName", "Ann Reader");
        assertTrue(mail.waitForIncomingEmail(10000, 1));
        MimeMessage m = mail.getReceivedMessages()[0];
        assertEquals("iso-ill@localhost", m.getAllRecipients()[0].toString());
        assertTrue(m.getContentType().startsWith("application/iso-10161-ill-1"), m.getContentType());
        byte[] ber = m.getInputStream().readAllBytes();
        DataDir apdu = new DataDir(new BerString(ber));
        assertEquals("Villages of the Wend valley.", apdu.find(16, 0).find(16, 2).find(4, 2).find(27, 0).getString());
        assertTrue(new String(ber, StandardCharsets.ISO_8859_1).contains("Ann Reader"));
    }

    /** The query filter: a phrase, not, an index in the widget name, an unknown index. */
    @Test
    void queryFilterRules() throws Throwable
    {
        String s = session();
        assertEquals(site.count("books", "ti= \"the quiet river\""), postings(query(s, "books", "term1=%22the+quiet+river%22&index1=ti%3D")));
        assertEquals(site.count("books", "river not fish"), postings(query(s, "books", "term1=river&term2=fish&operator2=not")));
        assertEquals(site.count("books", "au: harrow"), postings(query(s, "books", "termsrch-au%3A=harrow")));
        String page = query(s, "books", "term1=river&index1=xx%3A");
        assertTrue(page.contains("class=\"code\">21<") && page.contains("Unknown index: xx:"), page);
    }

    /** A FETCH of records already fetched sends no Present; result sets number on from the last. */
    @Test
    void cacheAndResultSetNumbers() throws Exception
    {
        String s = session();
        String rs = resultSet(query(s, "books", "term1=harrow&index1=au%3A"));
        String fetch = "FETCH?sessionid=" + s + "&resultset=" + rs + "&recno=4&format=F&next=html/record.html&bad=html/error.html";
        assertTrue(get(fetch).contains("<span class=\"recno\">4</span>"));
        int presents = requests(24);
        assertTrue(get(fetch).contains("<span class=\"recno\">4</span>"));
        assertEquals(presents, requests(24));
        assertEquals(String.valueOf(Integer.parseInt(rs) + 1), resultSet(query(s, "books", "term1=river")));
    }

    // issue 33: password page, next record, save icon

    /** Issue 33 item 4: declining the password page (a new search instead) leaves the new search to run. */
    @Test
    void searchAfterDecliningThePasswordPage() throws Throwable
    {
        String s = session();
        assertEquals("SETDBAUTHO", form(get("QUERY?sessionid=" + s + "&dbname=ztestauth&term1=19&format=B"
            + "&next=html/briefresults.html&bad=html/searcherror.html")).get(0)[1]);
        assertEquals(site.count("books", "river"), postings(query(s, "books", "term1=river")));
    }

    // issue 33: records, holdings, indexes, databases, mail

    /** Issue 33 item 1: the full record of an article (articles has no full text) shows no full-text link and no error. */
    @Test
    void fullRecordWithoutFullText() throws Exception
    {
        String s = session();
        String rs = resultSet(query(s, "articles", "term1=cats"));
        String page = get("FETCH?sessionid=" + s + "&resultset=" + rs + "&recno=1&format=F&next=html/fullrecord.html&bad=html/error.html");
        assertTrue(page.contains("Cats as library keepers") && !page.contains("Error formatting"), page);
    }

    /** Issue 33 item 3: ztest answers the indexes of the search pages (kw:, su:, sh: of its subject links) and lists them. */
    @Test
    void ztestIndexes() throws Exception
    {
        String s = session();
        for (String index : new String[] { "kw", "su", "sh" })
            assertEquals(3, postings(query(s, "ztest", "index1=" + index + "%3A&term1=3")), index);
        assertTrue(get("html/basicsearch.html?sessionid=" + s + "&dbchoice=1&dbname=ztest").contains("<option value=\"kw:\">Keywords"));
    }

    /** Issue 33 item 2 (a): the local holdings page of a second serial in a session shows that serial's holdings. */
    @Test
    void localHoldingsOfTheRecordShown() throws Exception
    {
        String s = session();
        String page = "";
        for (String[] serial : new String[][] { { "cats", "1234-5678" }, { "bridges", "0028-0836" } }) {
            String rs = resultSet(query(s, "articles", "term1=" + serial[0]));
            page = get("FETCH?sessionid=" + s + "&resultset=" + rs + "&recno=1&format=F&next=html/fullrecord.html&bad=html/error.html");
            page = get(between(page, serial[1] + " <a href=\"/WebZ/", "\"").replace("&amp;", "&"));
        }
        assertTrue(text(page).contains("1. Location Main library Call No TG300 .B7"), page);
    }

    /** Issue 33 item 2 (b): the local holdings page of a thesaurus record shows its holdings and leads back to it. */
    @Test
    void localHoldingsOfAThesaurusRecord() throws Exception
    {
        String s = session();
        String page = get("ThesaurusQuery?sessionid=" + s + "&tdbname=articles&indexsrch=su%3A&termsrch=libraries&format=B"
            + "&next=html/thesaurus.html&bad=html/searcherror.html");
        page = get(between(page, "1234-5678 <a href=\"/WebZ/", "\"").replace("&amp;", "&"));
        assertTrue(text(page).contains("Sample articles (1) 1. Location Harbour branch Call No Z671 .L5"), page);
        page = get(between(page, "<a href=\"/WebZ/", "\">Full record"));
        assertTrue(text(page).contains("Night opening in small libraries"), page);
    }

    // issue 36: browse after the password page, advanced search after a topic, an article's ISSN

    /**
     * Issue 36 item 1: a browse after a declined password page (of a search, of a browse) runs as
     * itself, and the page answered later resumes nothing; one answered at once resumes its browse,
     * after which a browse runs as itself (yaz-ztest itself answers no browse).
     */
    @Test
    void browseAfterThePasswordPage() throws Exception
    {
        String s = session(), stone = "Terms of <b>Sample books</b> from <b>ti= stone</b>";
        form(get("QUERY?sessionid=" + s + "&dbname=ztestauth&term1=19&next=html/results.html&bad=html/searcherror.html"));
        String page = scan(s, "books", "stone");
        assertTrue(page.contains(stone), page);
        post(form(scan(s, "ztestauth", "river")), "authoztestauth", "reader1", "passwordztestauth", "pw1");
        page = scan(s, "books", "stone");
        assertTrue(page.contains(stone), page);
        s = session();
        List<String[]> form = form(scan(s, "ztestauth", "river"));
        page = scan(s, "books", "stone");
        assertTrue(page.contains(stone), page);
        page = post(form, "authoztestauth", "reader1", "passwordztestauth", "pw1");
        assertTrue(page.contains(stone), page);
    }

    /** Issue 36 item 6: the ILL request of an article (its form, sent by ISOILL) carries its ISSN. */
    @Test
    void illRequestOfAnArticleCarriesItsIssn() throws Exception
    {
        String page = post(illForm("articles", "cats"), "ClientName", "Ann Reader");
        assertTrue(text(page).contains("Sent to lender OCL") && text(page).contains("ISSN: 1234-5678"), page);
    }

    /** Issue 36 item 7: the README's address for the web server leads by its pages' links and forms to a record shown in full. */
    @Test
    void readmeAddressLeadsToARecord() throws Exception
    {
        String page = get(between(Files.readString(Path.of("README.md")), "(http://127.0.0.1:8080/WebZ/", ")"));
        page = post(form(get(between(page, "<a href=\"/WebZ/", "\">Search</a>"))), "term1", "mills");
        page = get("FETCH" + between(page, "<a href=\"/WebZ/FETCH", "\" >Mills on the river.</a>"));
        assertTrue(page.contains("Mills on the river.") && page.contains("155 p."), page);
    }

    /** Issue 36 item 2: the thesaurus as a session's first search: its records' search links take a search's defaults. */
    @Test
    void thesaurusAsTheFirstSearch() throws Exception
    {
        String s = session();
        String page = get("ThesaurusQuery?sessionid=" + s + "&tdbname=articles&indexsrch=su%3A&termsrch=cats&format=B"
            + "&next=html/thesaurus.html&bad=html/searcherror.html");
        String link = between(page, "termsrch-su%3A=Cats", "\"").replace("&amp;", "&");
        assertTrue(link.startsWith("&format=B&fmtclass=&") && link.endsWith("&numrecs=10"), link);
        assertTrue(get("QUERY?sessionid=" + s + "&termsrch-su%3A=Cats" + link).contains("Cats of the old town."));
    }

    /** Issue 36 item 3: each save icon of the double check's page (a temporary search) saves the record beside it. */
    @Test
    void saveIconsOfTheDoubleCheck() throws Exception
    {
        String s = session();
        String rs = resultSet(query(s, "books", "term1=salt"));
        get("FETCH?sessionid=" + s + "&resultset=" + rs + "&recno=3&format=F&entitytoprecno=3&next=html/fullrecord.html&bad=html/error.html");
        Matcher m = Pattern.compile("href=\"/WebZ/(BookMark[^\"]*)\"").matcher(get("DoubleCheck?sessionid=" + s + "&bad=html/error.html"));
        while (m.find())
            get(m.group(1).replace("&amp;", "&"));
        String page = text(get("html/bookmarks.html?sessionid=" + s));
        assertTrue(page.matches(".*1\\. Salt and stone.*"), page);
    }

    /** Issue 36 item 4: the page images of a thesaurus record show its search, its image and lead to it. */
    @Test
    void pageImagesOfAThesaurusRecord() throws Exception
    {
        String s = session();
        String rs = resultSet(query(s, "articles", "term1=river"));
        get("FETCH?sessionid=" + s + "&resultset=" + rs + "&recno=2&format=F&entitytoprecno=2&next=html/fullrecord.html&bad=html/error.html");
        String page = get("ThesaurusQuery?sessionid=" + s + "&tdbname=articles&indexsrch=su%3A&termsrch=clocks&format=B"
            + "&next=html/thesaurus.html&bad=html/searcherror.html");
        page = get("html/images.html" + between(page, "<a href=\"/WebZ/html/images.html", "\"").replace("&amp;", "&"));
        assertTrue(text(page).contains("Search: su: clocks Database: Sample articles Record: 1 of 1"), page);
        assertTrue(reply("GET /WebZ/" + between(page, "<img src=\"/WebZ/", "\"") + " HTTP/1.0\r\n\r\n")[0].contains("image/gif"));
        assertTrue(text(get(between(page, "<a href=\"/WebZ/", "\">Full record"))).contains("Record id ar0012"));
    }

    //-----------------------------------------------------------------------

    static String scan(String s, String db, String term) throws IOException
    {
        return get("SCAN?sessionid=" + s + "&dbname=" + db + "&index1=ti%3D&entityscanindex=ti%3D&term1=" + term
            + "&next=html/scanresults.html&bad=html/searcherror.html");
    }

    static String query(String s, String db, String terms) throws IOException
    {
        return get("QUERY?sessionid=" + s + "&dbname=" + db + "&" + terms + "&next=html/results.html&bad=html/error.html");
    }

    /**
     * The ILL form of the first record a word finds in db, reached as a user does (full record,
     * its ILL link).
     */
    static List<String[]> illForm(String db, String word) throws Exception
    {
        String s = session();
        String rs = resultSet(query(s, db, "term1=" + word));
        get("FETCH?sessionid=" + s + "&resultset=" + rs + "&recno=1&format=F&next=html/fullrecord.html&bad=html/error.html");
        return form(get("html/illform.html?sessionid=" + s));
    }

    /** The form of a page: its action first, then its fields in order. */
    static List<String[]> form(String page)
    {
        List<String[]> form = new ArrayList<>();
        form.add(new String[] { "", between(page, "action=\"/WebZ/", "\"") });
        Matcher m = Pattern.compile("<input type=\"(?:hidden|text|password)\" name=\"([^\"]*)\"(?: value=\"([^\"]*)\")?").matcher(page);
        while (m.find())
            form.add(new String[] { m.group(1), m.group(2) == null ? "" : m.group(2).replace("&quot;", "\"").replace("&amp;", "&") });
        return form;
    }

    /**
     * POSTs a form (see form) to its action, the first field of each name in set (name, value,
     * name, value, ...) set to the value after it; the page that comes back.
     */
    static String post(List<String[]> form, String... set) throws IOException
    {
        StringBuilder body = new StringBuilder();
        List<String> pairs = new ArrayList<>(List.of(set));
        for (String[] f : form.subList(1, form.size())) {
            int i = pairs.indexOf(f[0]);
            String v = i < 0 ? f[1] : pairs.get(i + 1);
            if (i >= 0)
                pairs.subList(i, i + 2).clear();
            body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(f[0], StandardCharsets.ISO_8859_1))
                .append('=').append(URLEncoder.encode(v, StandardCharsets.ISO_8859_1));
        }
        return http("POST /WebZ/" + form.get(0)[1] + " HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\n"
            + "Content-Length: " + body.length() + "\r\n\r\n" + body);
    }

    /**
     * A new session, with the default screens: its id from the search page. The page's
     * post-process (an INIT of the default database) runs on after the page is sent; the session
     * is handed out once ZBase has answered its Init, so that no request of a test races it.
     */
    static String session() throws Exception
    {
        int inits = logged("response", 21);
        String s = sessionId(get("initialize?style=default&next=html/search.html"));
        for (int i = 0; i < 100 && logged("response", 21) == inits; i++)
            Thread.sleep(100);
        return s;
    }

    static String sessionId(String page)
    {
        return between(page, "name=\"sessionid\" value=\"", "\"");
    }

    static String resultSet(String page)
    {
        return between(page, "(result set ", ")");
    }

    static int postings(String page)
    {
        return Integer.parseInt(between(page, "<b class=\"postings\">", "<"));
    }

    /** The page's text: no tags, one blank for each run of blanks. */
    static String text(String page)
    {
        return page.replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replaceAll("\\s+", " ");
    }

    static String between(String s, String from, String to)
    {
        Matcher m = Pattern.compile(Pattern.quote(from) + "(.*?)" + Pattern.quote(to)).matcher(s);
        assertTrue(m.find(), s);
        return m.group(1);
    }

    /** The Z39.50 requests of one PDU tag ZBase has logged (20 Init, 24 Present, 48 Close). */
    static int requests(int tag) throws IOException
    {
        return logged("request", tag);
    }

    /** The PDUs of one tag ZBase has logged as what ("request" or "response"). */
    static int logged(String what, int tag) throws IOException
    {
        String log = "";
        for (File f : ops.logs.toFile().listFiles())
            if (f.getName().startsWith("ZBase"))
                log += Files.readString(f.toPath(), StandardCharsets.ISO_8859_1);
        return log.split(Pattern.quote(what + ":\n[CTX " + tag + "]\n"), -1).length - 1;
    }

    /** One HTTP/1.0 GET of /WebZ/path; the body. */
    static String get(String path) throws IOException
    {
        return http("GET /WebZ/" + path + " HTTP/1.0\r\n\r\n");
    }

    static String http(String request) throws IOException
    {
        return reply(request)[1];
    }

    /** The head and the body of JaSSI's reply to a request, bytes as ISO-8859-1 characters. */
    static String[] reply(String request) throws IOException
    {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            s.setSoTimeout(60000);
            OutputStream out = s.getOutputStream();
            out.write(request.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            String all = new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            return new String[] { all.substring(0, all.indexOf("\r\n\r\n")), all.substring(all.indexOf("\r\n\r\n") + 4) };
        }
    }

    /** The absolute path of a file of site/ini. */
    static String site(String name)
    {
        return new File("site/ini/" + name).getAbsolutePath();
    }

    static Path write(String name, String text) throws IOException
    {
        return Files.writeString(dir.resolve(name), text);
    }

    /** Issue 41 item 1: Back on a thesaurus record, the thesaurus the session's first search, shows a page of the session. */
    @Test
    void backAfterAThesaurusFirstSession() throws Exception
    {
        String page = get("html/termfinder.html?sessionid=" + session());
        page = post(form(page.substring(page.indexOf("<h2>Thesaurus"))), "termsrch", "clocks");
        page = get("html/images.html" + between(page, "<a href=\"/WebZ/html/images.html", "\"").replace("&amp;", "&"));
        page = get(between(page, "<a href=\"/WebZ/", "\">Full record"));
        page = get(between(page, "<a href=\"/WebZ/", "\">Back"));
        assertTrue(page.contains("<h1>Search</h1>"), page);
    }

    /** Issue 41 item 6: New search on a basic search's results, after an advanced search, is the basic screen. */
    @Test
    void newSearchAfterAnAdvancedSearch() throws Exception
    {
        String s = session();
        post(form(get("html/advancedsearch.html?sessionid=" + s)), "term1", "river");
        String page = post(form(get("html/basicsearch.html?sessionid=" + s + "&dbchoice=1&dbname=books")), "term1", "salt");
        page = get(between(page, "<a href=\"/WebZ/", "\">New search"));
        assertTrue(page.contains("<h1>Search</h1>"), page);
    }

    /** Issue 41 item 3: saved records and their mail keep their own formats after a full-records search. */
    @Test
    void savedRecordsAfterAFullRecordsSearch() throws Exception
    {
        String s = session();
        String page = get("AdvancedQuery?sessionid=" + s + "&dbname=books&index1=au%3A&term1=perez&format=F"
            + "&next=html/briefresults.html&bad=html/error.html");
        Matcher m = Pattern.compile("href=\"/WebZ/(BookMark[^\"]*&recno=3&[^\"]*)\"").matcher(page);
        assertTrue(m.find(), page);
        get(m.group(1).replace("&amp;", "&"));
        assertTrue(text(get("html/bookmarks.html?sessionid=" + s)).contains("1. The clockmaker's daughter. Perez, Carmen, Source: Sample books"));
        page = get("html/bookmarkmail.html?sessionid=" + s);
        List<String[]> form = form(page);
        form.add(new String[] { "name", between(page, "name=\"name\" value=\"", "\"") });
        int n = mail.getReceivedMessages().length;
        post(form, "email", "ann@localhost");
        assertTrue(mail.waitForIncomingEmail(10000, n + 1));
        String body = (String) mail.getReceivedMessages()[n].getContent();
        mail.purgeEmailFromAllMailboxes();
        assertTrue(body.contains("Title: The clockmaker's daughter.") && !body.contains("<"), body);
    }

    /** Issue 41 item 5: the catalogue check of a book whose title begins with "The" finds that book. */
    @Test
    void catalogueCheckOfACatalogueBook() throws Exception
    {
        String s = session();
        String rs = resultSet(query(s, "books", "term1=bridge"));
        get("FETCH?sessionid=" + s + "&resultset=" + rs + "&recno=1&format=F&next=html/fullrecord.html&bad=html/error.html");
        String page = text(get("DoubleCheck?sessionid=" + s + "&bad=html/error.html"));
        assertTrue(page.contains("These records may be the item you want: Title The long bridge."), page);
    }

    /** Issue 41 item 2: a search resumed after the password page is used like any other: its records open and History lists it. */
    @Test
    void searchResumedAfterThePasswordPage() throws Exception
    {
        String s = session();
        String page = post(form(get("QUERY?sessionid=" + s + "&dbname=ztestauth&term1=computer&format=B"
            + "&next=html/briefresults.html&bad=html/searcherror.html")), "authoztestauth", "reader1", "passwordztestauth", "pw1");
        page = get("FETCH" + between(page, "<a href=\"/WebZ/FETCH", "\" >How to program a computer</a>"));
        assertTrue(page.contains("<i>Title</i>") && page.contains("Jack Collins"), page);
        page = text(get("html/historysearch.html?sessionid=" + s));
        assertTrue(page.contains("yaz-ztest test server (own password) computer 23"), page);
    }

    /** Issue 41 item 4: the link of a browsed title with an operator word ("bread and salt") finds the records its count says. */
    @Test
    void browseLinkOfATermWithAnOperatorWord() throws Exception
    {
        Matcher link = Pattern.compile("<a href=\"/WebZ/(QUERY[^\"]*)\" ><font>(\\d+)<").matcher(scan(session(), "books", "salt"));
        assertTrue(link.find() && link.group(1).contains("bread+and+salt"));
        assertEquals(Integer.parseInt(link.group(2)), postings(get(link.group(1))));
    }

    /** Issue 46 item 1: an empty thesaurus lookup shows QUERY's own check, as every other empty box does. */
    @Test
    void emptyThesaurusLookup() throws Exception
    {
        String page = get("html/termfinder.html?sessionid=" + session());
        page = text(post(form(page.substring(page.indexOf("<h2>Thesaurus")))));
        assertTrue(page.contains("Unable to find input query Code 20."), page);
    }

    /** Issue 46 item 2: Refine of a year-limited advanced search keeps its limit. */
    @Test
    void refineKeepsTheYearLimit() throws Throwable
    {
        String s = session(), both = "lindford and yr: 2000-2010";
        assertEquals(site.count("books", both) + site.count("articles", both), postings(get("AdvancedQuery?sessionid=" + s
            + "&dbname=books+articles&index1=kw%3A&term1=lindford&limit-yr%3A=2000-2010&next=html/briefresults.html&bad=html/error.html")));
        String old = between(get("html/refine.html?sessionid=" + s), "name=\"termsrchold\" value=\"", "\"");
        both += " and au: harrow";
        assertEquals(site.count("books", both) + site.count("articles", both), postings(get("QUERY?sessionid=" + s
            + "&dbname=books+articles&termsrchold=" + URLEncoder.encode(old, StandardCharsets.ISO_8859_1)
            + "&operatorsrch=and&termsrch=harrow&indexsrch=au%3A&next=html/briefresults.html&bad=html/error.html")));
    }

    /** Issue 46 item 3: a term list search (defaultoperator=or) keeps its "or" on History's link and on Refine. */
    @Test
    void termListSearchOnHistoryAndRefine() throws Throwable
    {
        String s = session();
        String page = get("TermFinderQuery?sessionid=" + s + "&dbname=books&termA=river&next=html/termlist.html&bad=html/error.html");
        List<String[]> form = form(page);
        for (String t : new String[] { "Mills", "Rivers" }) {
            Matcher m = Pattern.compile("name=\"([^\"]*)\"  value=\"" + t + "\"").matcher(page);
            assertTrue(m.find(), page);
            form.add(new String[] { m.group(1), t });
        }
        int found = postings(post(form));
        assertEquals(site.count("books", "su: mills or su: rivers"), found);
        Matcher link = Pattern.compile("href=\"/WebZ/(QUERY[^\"]*)\" ><font>su: Mills").matcher(get("html/historysearch.html?sessionid=" + s));
        assertTrue(link.find());
        assertEquals(found, postings(get(link.group(1))));
        String old = between(get("html/refine.html?sessionid=" + s), "name=\"termsrchold\" value=\"", "\"");
        assertEquals(site.count("books", "(su: mills or su: rivers) and river"), postings(get("QUERY?sessionid=" + s
            + "&dbname=books&termsrchold=" + URLEncoder.encode(old, StandardCharsets.ISO_8859_1)
            + "&operatorsrch=and&termsrch=river&indexsrch=kw%3A&next=html/briefresults.html&bad=html/error.html")));
    }
}
