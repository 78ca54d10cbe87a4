package ORG.fenrotra.obi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ORG.fenrotra.pears.Bartlett.Bartlett;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The screens, page pieces and record display through HTTP, as a browser uses them: JaSSI from
 * its main with the shipped site (site/ini/Jassi.ini, its Interface.ini, site/html), the search
 * verbs against ZBase serving the sample databases books (MARC, shown by the MARC class
 * formatters) and articles (BER, shown by display rules), both built here from site/dbs, and
 * mail to an SMTP sink of this test. Free ports of 127.0.0.1.
 */
class ScreensTest
{
    @TempDir
    static Path dir;
    static Process zbase, jassi;
    static int port;
    static ServerSocket smtp;
    static final List<String> mails = new Vector<>();

    static final String RESULTS = "&next=html/briefresults.html&bad=html/searcherror.html";

    @BeforeAll
    static void start() throws Exception
    {
        Path data = Files.createDirectories(dir.resolve("data"));
        Files.copy(Path.of("site/ini/bib1.ini"), dir.resolve("bib1.ini"));
        build("books", "books.mrc", data);
        build("articles", "articles.ber", data);
        build("holdings", "holdings.ber", data);
        int zport = freePort();
        port = freePort();
        write("databases.ini", "[ZBaseDBs]\ndb1 = " + dir.resolve("books.ini") + "\ndb2 = " + dir.resolve("articles.ini")
            + "\ndb3 = " + dir.resolve("holdings.ini") + "\n");
        zbase = java("ORG.fenrotra.zbase.server.ZBase", write("ZBase.ini", "[ZBase]\nport = " + zport
            + "\ndatabases = " + dir.resolve("databases.ini") + "\n[ServerTrace]\ntracedirectory = " + dir
            + "\ntracefileName = ZBase\n"), "zbase");
        waitFor(zport);
        startSmtp();
        write("webzbase.ini", "#include " + Path.of("site/ini/display/ZBase.ini").toAbsolutePath() + "\n[ZBase]\nport = " + zport + "\n");
        jassi = java("ORG.fenrotra.jassi.JaSSI", write("Jassi.ini", "#include " + Path.of("site/ini/Jassi.ini").toAbsolutePath()
            + "\n[JaSSI]\nPort = " + port + "\nTempDirRoot = " + Files.createDirectories(dir.resolve("tmp"))
            + "\n[ZBase]\ninifile = " + dir.resolve("webzbase.ini") + "\n[ServerTrace]\ntracedirectory = " + dir
            + "\n[SessionTrace]\ntracedirectory = " + dir + "\n[Stats]\nstatsdirectory = " + dir
            + "\n[Operations]\nServerType =\n[InterfaceStyles]\ndup = site/html/styles/default.ini\n[InterfaceDisplayGadgets]\ndup = "
            + write("dup.ini", "[bases]\nbase1 = site/html/styles/display.ini\n[ResultsRecord]\ngadget = ORG.fenrotra.gadgets.FormatRecordsWithDuplicates\n")
            + "\n"), "jassi", "-Dmail.smtp.port=" + smtp.getLocalPort());
        waitFor(port);
    }

    @AfterAll
    static void stop() throws Exception
    {
        for (Process p : new Process[] { jassi, zbase })
            if (p != null)
                p.destroy();
        if (smtp != null)
            smtp.close();
    }

    /** Job 1: start screen, search screen (its header names the database), database list. */
    @Test
    void startSearchAndDatabaseScreens() throws Exception
    {
        String s = session("default");
        String page = get("html/homeframe.html?sessionid=" + s);
        assertTrue(page.contains("<h1>Library search</h1>") && page.contains("html/basicsearch.html?sessionid=" + s), page);
        page = get("html/basicsearch.html?sessionid=" + s + "&dbchoice=1&dbname=articles");
        assertTrue(page.contains("Search in <b>Sample articles</b>") && page.contains("<option value=\"au:\">Author words"), page);
        assertTrue(page.contains(">Library collections</a>"), page);
        page = get("html/dblist.html?sessionid=" + s);
        assertTrue(page.contains(">Sample books</a>") && page.contains("dbname=articles") && page.contains(">Book catalogue</a>"), page);
    }

    /**
     * Job 1: a search over both databases: brief records from the MARC formatter and from the
     * display rules, numbered on, under the result header and the jump bar to the next page.
     */
    @Test
    void searchShowsBriefResults() throws Exception
    {
        String s = session("default");
        String page = get("QUERY?sessionid=" + s + "&dbname=books+articles&entitytoprecno=1&numrecs=4&format=B&index1=kw%3A&term1=river" + RESULTS);
        assertTrue(page.contains("found <b class=\"postings\">6</b> records"), page);
        assertTrue(page.contains("Records: 1 - 4") && page.contains("Jump to:") && page.contains("recno=5"), page);
        assertTrue(page.contains(">Mills on the river.</a>") && page.contains("Harrow, Ada,"), page);
        assertTrue(page.contains("<p>4.&nbsp;<a href=") && page.contains("<b>Author</b>&nbsp;Grey, Tomas"), page);
    }

    /** Job 1: a full record with its neighbours' links; MARC fields labelled, subjects linked. */
    @Test
    void fullRecordScreen() throws Exception
    {
        String s = session("default");
        String rs = search(s, "books", "kw%3A", "river");
        String page = get("FETCH?sessionid=" + s + "&resultset=" + rs + "&recno=2&format=F&entitytoprecno=2&next=html/fullrecord.html&bad=html/searcherror.html");
        assertTrue(page.contains("<h1>Full record</h1>") && page.contains("<i>Physical Description</i>"), page);
        assertTrue(page.contains("Mills on the river.") && page.contains("termsrch-sh%3A=Rivers."), page);
        assertTrue(page.contains("recno=1&format=F") && page.contains("recno=3&format=F") && page.contains("Results list"), page);
        // the subject link searches the index the MARC formatter names (sh:)
        assertTrue(get("QUERY?sessionid=" + s + "&termsrch-sh%3A=Mills." + RESULTS).contains("<b class=\"postings\">1</b>"));
    }

    /** Job 1: the refine screen carries the query and narrows it; the sort screen sorts by title. */
    @Test
    void refineAndSortScreens() throws Exception
    {
        String s = session("default");
        String rs = search(s, "books", "kw%3A", "river");
        String page = get("html/refine.html?sessionid=" + s);
        assertTrue(page.contains("name=\"termsrchold\" value=\"kw: river\"") && page.contains("name=\"indexsrch\""), page);
        page = get("QUERY?sessionid=" + s + "&dbname=books&format=B&numrecs=10&entitytoprecno=1&termsrchold=kw%3A+river"
            + "&operatorsrch=and&termsrch=fish&indexsrch=kw%3A" + RESULTS);
        assertTrue(page.contains("<b class=\"postings\">1</b>") && page.contains("Cooking with river fish."), page);
        page = get("html/sort.html?sessionid=" + s);
        assertTrue(page.contains("<h1>Sort results</h1>") && page.contains("<option>Title</option>"), page);
        page = get("FETCH?sessionid=" + s + "&resultset=" + rs + "&recno=1&entitytoprecno=1&numrecs=10&format=B&key1=Title" + RESULTS);
        assertTrue(page.contains("Sorted by"), page);
        assertTrue(page.indexOf("Cooking with river fish.") < page.indexOf("Mills on the river.")
            && page.indexOf("Mills on the river.") < page.indexOf("The quiet river"), page);
    }

    /** Job 1: scan results around a title, with links to search each term and to the next terms. */
    @Test
    void scanResultsScreen() throws Exception
    {
        String s = session("default");
        String page = get("SCAN?sessionid=" + s + "&dbname=books&entityscanindex=ti%3D&index1=ti%3D&term1=mills&next=html/scanresults.html&bad=html/searcherror.html");
        assertTrue(page.contains("<strong>mills on the river</strong>") && page.contains("termsrch-ti%3D=%22mills+on+the+river%22"), page);
        Matcher m = Pattern.compile("href=\"/WebZ/(SCAN[^\"]*)\">Next terms").matcher(page);
        assertTrue(m.find(), page);
        String next = get(m.group(1));
        assertTrue(next.contains("<h1>Index terms</h1>") && !next.contains("<strong>bread and salt</strong>"), next);
    }

    /** Issue 23 job 1: browsing past the end of an index gives the refine-scan page. */
    @Test
    void scanPastTheEnd() throws Exception
    {
        String page = get("SCAN?sessionid=" + session("default") + "&dbname=books&entityscanindex=ti%3D&index1=ti%3D&term1=zzzz&pos=1&next=html/scanresults.html&bad=html/searcherror.html");
        assertTrue(page.contains("No terms found."), page);
    }

    /** Issue 23 job 2: the author link of a full record (its comma escaped) finds the author's records. */
    @Test
    void authorLinkFindsTheAuthor() throws Exception
    {
        String page = mills(1);
        Matcher m = Pattern.compile("href=\"/WebZ/(QUERY[^\"]*termsrch-au[^\"]*)\"").matcher(page);
        assertTrue(m.find() && m.group(1).contains("Harrow%5C%2C+Ada%5C%2C"), page);
        assertTrue(get(m.group(1).replace("&amp;", "&")).contains("<b class=\"postings\">5</b>"));
    }

    /** Issue 23 job 3: an index widget that lost its ':' (a raw ':' ends a widget) is still an index. */
    @Test
    void unknownIndexWidget() throws Exception
    {
        String page = get("QUERY?sessionid=" + session("default") + "&dbname=books&numrecs=10&format=B&index1=zz:&term1=river" + RESULTS);
        assertTrue(page.contains("Unknown index: zz:"), page);
    }

    /** Issue 23 job 4: a record number past the end shows the server's diagnostic. */
    @Test
    void recordPastTheEnd() throws Exception
    {
        String page = mills(99);
        assertTrue(page.contains("No record: Present request out-of-range (code 13)"), page);
    }

    /** Issue 23 job 5: deduplicated results (style dup: FormatRecordsWithDuplicates) each get their number and link. */
    @Test
    void dedupedResultsNumbered() throws Exception
    {
        String page = get("QUERY?sessionid=" + session("dup") + "&dbname=books&entitytoprecno=1&numrecs=10&format=B&index1=au%3A&term1=harrow&dedup=1" + RESULTS);
        assertTrue(page.contains("<font>5.</font>") && page.contains("&recno=5&resultset="), page);
    }

    /** Issue 23 job 6: TempNav, plain and OBI, shows the count and the databases without "null" or a stray "&". */
    @Test
    void tempNav() throws Exception
    {
        for (String style : new String[] { "default", "obi" }) {
            String s = session(style);
            search(s, "books", "kw%3A", "cats");
            String page = gadget(s, "StyleTable.TempNav");
            assertTrue(page.contains(style.equals("obi") ? "</b> records found" : " Hits found") && page.contains("Sample books")
                && !page.contains("null") && !page.contains("&records"), page);
        }
    }

    /**
     * Issue 23 job 7: the thesaurus tree (a display-table gadget) shows the term of the shipped
     * term finder's thesaurus search; the OBI page pieces find all their labels.
     */
    @Test
    void thesaurusTreeAndObiLabels() throws Exception
    {
        assertTrue(get("html/termfinder.html?sessionid=" + session("default")).contains("name=\"termsrch\""));
        for (String style : new String[] { "default", "obi" }) {
            String s = session(style);
            get("ThesaurusQuery?sessionid=" + s + "&tdbname=articles&indexsrch=su%3A&termsrch=cats&format=B&next=html/thesaurus.html&bad=html/searcherror.html");
            String page = gadget(s, "FmtDisplay.ThesTreeDisplay");
            assertTrue(page.contains("name=\"term0\" value=\"cats\"") && !page.contains("null"), page);
        }
        String s = session("obi");
        search(s, "books", "kw%3A", "cats");
        for (String g : new String[] { "ToolbarAnchor", "ExpandHeader", "rssSearchHeader" })
            assertFalse(gadget(s, "StyleTable." + g).contains("null"), g);
    }

    /** Issue 23 job 8: a book's full record links to its full text, which the full-text page shows. */
    @Test
    void fullText() throws Exception
    {
        String page = mills(1);
        Matcher m = Pattern.compile("href=\"/WebZ/(FETCH[^\"]*format=T[^\"]*)\"").matcher(page);
        assertTrue(m.find(), page);
        page = get(m.group(1));
        assertTrue(page.contains("<h1>Full text</h1>") && page.contains("Mills stood on the Wend where the river falls fastest."), page);
    }

    /** Job 1 and 2: the history lists the searches; a history query combines two of them. */
    @Test
    void historyScreenAndHistoryQuery() throws Exception
    {
        String s = session("default");
        String river = search(s, "books", "kw%3A", "river");
        String fish = search(s, "books", "kw%3A", "fish");
        String page = get("html/historysearch.html?sessionid=" + s);
        assertTrue(page.contains("value=\"#" + river + "\"") && page.contains("value=\"#" + fish + "\"") && page.contains(">kw: fish</font></a>"), page);
        page = get("HistoryQuery?sessionid=" + s + "&entitytoprecno=1&numrecs=10&format=B&historyterm1=%23" + fish
            + "&historyterm2=%23" + river + "&operator=and" + RESULTS);
        assertTrue(page.contains("Your search <b>kw: fish and (kw: river)</b>") && page.contains("<b class=\"postings\">1</b>"), page);
    }

    /** The history shows a search's text as text: markup in it is escaped, not written into the page. */
    @Test
    void historyEscapesTheQuery() throws Exception
    {
        String s = session("default");
        search(s, "books", "kw%3A", "fish+or+%3Cb%3Efish");
        String page = get("html/historysearch.html?sessionid=" + s);
        assertTrue(page.contains(">kw: fish or &lt;b&gt;fish</font></a>") && !page.contains("<b>fish"), page);
    }

    /** Job 1: a failed search (unknown index) gives the error screen with the parser's message. */
    @Test
    void errorScreen() throws Exception
    {
        String s = session("default");
        String page = get("QUERY?sessionid=" + s + "&dbname=books&numrecs=10&format=B&index1=zz%3A&term1=river" + RESULTS);
        assertTrue(page.contains("<h1>Search failed</h1>") && page.contains("Could not parse input query") && page.contains("Unknown index: zz:"), page);
    }

    /** Job 2: an advanced query in full format shows full records (multifull) on the results page. */
    @Test
    void advancedQuery() throws Exception
    {
        String s = session("default");
        String page = get("AdvancedQuery?sessionid=" + s + "&dbname=books&entitytoprecno=1&index1=kw%3A&term1=river"
            + "&operator2=and&index2=au%3A&term2=harrow&advancednumrecs=5&format=F" + RESULTS);
        assertTrue(page.contains("Your search <b>kw: river and au: harrow</b>") && page.contains("<b class=\"postings\">2</b>"), page);
        assertTrue(page.contains("multifullresultsrecord") && page.contains("<i>Title</i>") && page.contains("Lindford : Marsh Press"), page);
    }

    /** Job 2: a topic query searches the topic's databases together. */
    @Test
    void topicQuery() throws Exception
    {
        String s = session("default");
        String page = get("TopicQuery?sessionid=" + s + "&active=0&entitytoprecno=1&numrecs=10&format=B&TopicArea=library&index1=kw%3A&term1=cats" + RESULTS);
        assertTrue(page.contains("in <b>All sample databases</b> found <b class=\"postings\">4</b>"), page);
        assertTrue(page.contains("Cats of the old town.") && page.contains("A cat in the library.") && page.contains("The reading room cat"), page);
        assertTrue(get("TopicQuery?sessionid=" + s + "&active=0&index1=kw%3A&term1=cats" + RESULTS).contains("<p class=\"error\">No topic chosen for the search.</p>"));
    }

    /** Job 2: a thesaurus query looks a subject up in another database without touching the search. */
    @Test
    void thesaurusQuery() throws Exception
    {
        String s = session("default");
        search(s, "books", "kw%3A", "river");
        String page = get("ThesaurusQuery?sessionid=" + s + "&tdbname=articles&index1=su%3A&term1=cats&format=B&next=html/thesaurus.html&bad=html/searcherror.html");
        assertTrue(page.contains("Entries of <b>Sample articles</b>: <b class=\"postings\">2</b>"), page);
        assertTrue(page.contains("Cats as library keepers") && page.contains("The reading room cat"), page);
        assertTrue(get("html/briefresults.html?sessionid=" + s).contains("Mills on the river."));
    }

    /** Job 2: the term finder lists the subject headings of the records that hold the words. */
    @Test
    void termFinderList() throws Exception
    {
        String s = session("default");
        search(s, "books", "kw%3A", "river");
        String page = get("TermFinderQuery?sessionid=" + s + "&dbname=books&next=html/termlist.html&bad=html/searcherror.html&termA=river");
        assertTrue(page.contains("Found 5 possible terms in Sample books"), page);
        assertTrue(page.contains("name=\"term5-su:\"  value=\"Rivers\"") && page.contains("value=\"Local history\""), page);
        page = get("QUERY?sessionid=" + s + "&dbname=books&entitytoprecno=1&numrecs=10&format=B&term1-su%3A=Mills&term2-su%3A=Fish&defaultoperator=or" + RESULTS);
        assertTrue(page.contains("<b class=\"postings\">2</b>"), page);
    }

    /** Job 2: bookmarks of both databases, listed brief and full, one deleted, the rest mailed. */
    @Test
    void bookmarksAndMail() throws Exception
    {
        String s = session("default");
        String books = search(s, "books", "kw%3A", "river");
        get("BookMark?sessionid=" + s + "&resultset=" + books + "&recno=2&format=F&next=html/bookmarks.html&bad=html/searcherror.html");
        assertTrue(get("BookMark?sessionid=" + s + "&resultset=" + books + "&recno=3&vectoroffset=99&format=F&next=html/bookmarkmail.html")
            .contains("value=\"booksRS" + books + "FR3\""));
        String articles = search(s, "articles", "kw%3A", "cats");
        String page = get("BookMark?sessionid=" + s + "&resultset=" + articles + "&recno=1&format=F&next=html/bookmarks.html&bad=html/searcherror.html");
        assertTrue(page.contains("<b>Mills on the river.</b>") && page.contains("<b>Title</b>&nbsp;Cats as library keepers"), page);
        assertTrue(page.contains("<b>Source: </b>Sample books") && page.contains("<b>Source: </b>Sample articles"), page);
        page = get("html/bookmarkfull.html?sessionid=" + s);
        assertTrue(page.contains("Saved Record from Search: kw: river") && page.contains("Physical Description: 155 p.")
            && page.contains("<b>Record id</b>&nbsp;ar0004"), page);
        String mills = "booksRS" + books + "FR2";
        page = get("BookMark?sessionid=" + s + "&action=delete&next=html/bookmarks.html&name=" + mills);
        assertFalse(page.contains("Mills on the river."), page);
        assertTrue(page.contains("Cats as library keepers"), page);

        int before = mails.size();
        page = get("EmailRecs?sessionid=" + s + "&next=html/bookmarkmailed.html&bad=html/bookmarkmailfailed.html"
            + "&email=reader%40example.org&from=ann%40example.org&person=Ann&subject=Saved&note=for+Tuesday&name=articlesRS" + articles + "FR1");
        assertTrue(page.contains("<h1>Records mailed</h1>"), page);
        String mail = waitForMail(before);
        assertTrue(mail.contains("To: reader@example.org") && mail.contains("Hello Ann,") && mail.contains("for Tuesday")
            && mail.contains("From: ann@example.org") && mail.contains("Cats as library keepers"), mail);
        assertTrue(get("EmailRecs?sessionid=" + s + "&next=html/bookmarkmailed.html&bad=html/bookmarkmailfailed.html&name=nosuch&email=x%40example.org")
            .contains("<h1>Mail not sent</h1>"));
    }

    /** Job 3: the ILL form fills from the chosen record; the request is mailed and confirmed. */
    @Test
    void illFormAndConfirmation() throws Exception
    {
        String s = session("default");
        String rs = search(s, "books", "kw%3A", "river");
        String page = get("FETCH?sessionid=" + s + "&resultset=" + rs + "&recno=2&format=F&entitytoprecno=2&next=html/fullrecord.html&bad=html/searcherror.html");
        assertTrue(page.contains("Request this item (interlibrary loan)"), page);
        page = get("html/illform.html?sessionid=" + s);
        assertTrue(page.contains("action=\"/WebZ/ILLEmail\"") && page.contains("name=\"BibTitle\" value=\"Mills on the river.\"")
            && page.contains("name=\"BibAuthor\" value=\"Harrow, Ada,\"") && page.contains("name=\"BibPubDate\" value=\"2001.\""), page);
        int before = mails.size();
        page = get("ILLEmail?sessionid=" + s + "&entityILLReturnURL=html/illconfirm.html&bad=html/illerror.html"
            + "&BibTitle=Mills+on+the+river.&BibAuthor=Harrow%2C+Ada%2C&BibSource=books&ClientName=Ann+Reader");
        assertTrue(page.contains("Your ILL request has been mailed.") && page.contains("Mills on the river.") && page.contains("Ann Reader"), page);
        String mail = waitForMail(before);
        assertTrue(mail.contains("To: ill@localhost") && mail.contains("Title: Mills on the river.") && mail.contains("Client Name: Ann Reader"), mail);

        // an article: the display rules put its data into the form
        rs = search(s, "articles", "kw%3A", "cats");
        get("FETCH?sessionid=" + s + "&resultset=" + rs + "&recno=1&format=F&entitytoprecno=1&next=html/fullrecord.html&bad=html/searcherror.html");
        page = get("html/illform.html?sessionid=" + s);
        assertTrue(page.contains("name=\"BibArticleTitle\" value=\"Cats as library keepers\"") && page.contains("name=\"BibTitle\" value=\"Library life\""), page);
    }

    /** The OBI gadgets with their language table: the search tabs and the result header. */
    @Test
    void obiStyle() throws Exception
    {
        String s = session("obi");
        String page = get("html/basicsearch.html?sessionid=" + s + "&dbchoice=1&dbname=books");
        assertTrue(page.contains("SearchTabbar") && page.contains("html/advancedsearch.html?active=4") && page.contains(">Related topics</font>"), page);
        page = get("QUERY?sessionid=" + s + "&dbname=books&entitytoprecno=1&numrecs=2&format=B&index1=kw%3A&term1=river" + RESULTS);
        assertTrue(page.contains("Records&nbsp;1 - 2") && page.contains("Jump to:"), page);
    }

    // issue 33: password page, next record, save icon

    /** Issue 33 item 5: a full record of a search over two databases links to the next record. */
    @Test
    void nextRecordOverTwoDatabases() throws Exception
    {
        String s = session("default");
        String page = get("QUERY?sessionid=" + s + "&dbname=books+articles&entitytoprecno=1&numrecs=10&format=B&index1=kw%3A&term1=cats" + RESULTS);
        Matcher m = Pattern.compile("href=\"/WebZ/(FETCH[^\"]*&recno=3&[^\"]*format=F[^\"]*)\"").matcher(page);
        assertTrue(m.find(), page);
        page = get(m.group(1));
        assertTrue(page.contains("&recno=4&format=F&entitytoprecno=4&next=html/fullrecord.html&bad=html/searcherror.html\">Next record</a>"), page);
    }

    /** Issue 33 item 6: a record saved by its save icon on the results list leaves the list brief. */
    @Test
    void saveIconKeepsTheListBrief() throws Exception
    {
        String s = session("default");
        String rs = search(s, "books", "kw%3A", "river");
        String page = get("BookMark?sessionid=" + s + "&recno=1&resultset=" + rs + "&format=F" + RESULTS);
        assertTrue(page.contains(">Mills on the river.</a>") && !page.contains("Physical Description"), page);
    }

    // issue 33: records, holdings, indexes, databases, mail

    /** Issue 33 item 7: the Databases page offers no entry that cannot be searched (the group all, the lock server's Lock). */
    @Test
    void databasesPageOffersOnlySearchableEntries() throws Exception
    {
        String page = get("html/dblist.html?sessionid=" + session("default"));
        assertTrue(page.contains("dbname=articles\"") && !page.contains("dbname=all\"") && !page.contains("dbname=Lock\""), page);
    }

    /** Issue 33 item 8: a saved article is mailed as plain text, as a saved book is. */
    @Test
    void savedArticleMailedAsText() throws Exception
    {
        String s = session("default");
        String rs = search(s, "articles", "kw%3A", "cats");
        get("BookMark?sessionid=" + s + "&resultset=" + rs + "&recno=1&format=F&next=html/bookmarks.html&bad=html/searcherror.html");
        int before = mails.size();
        get("EmailRecs?sessionid=" + s + "&next=html/bookmarkmailed.html&bad=html/bookmarkmailfailed.html&email=reader%40example.org&name=articlesRS" + rs + "FR1");
        String mail = waitForMail(before);
        assertTrue(mail.contains("Title: Cats as library keepers\nAuthor: Quist, Nora\n") && !mail.contains("<b>") && !mail.contains("&nbsp;"), mail);
    }

    // issue 36: advanced search after a topic, the README's address

    /** Issue 36 item 5: an advanced search after a topic search counts the databases it searched. */
    @Test
    void advancedQueryAfterATopic() throws Exception
    {
        String s = session("default");
        get("TopicQuery?sessionid=" + s + "&active=0&entitytoprecno=1&numrecs=10&format=B&TopicArea=catalog&index1=kw%3A&term1=river" + RESULTS);
        String page = get("AdvancedQuery?sessionid=" + s + "&dbname=books+articles&entitytoprecno=1&index1=kw%3A&term1=fish&format=B" + RESULTS);
        assertTrue(page.contains("<font>Sample articles</font></b></a>") && !page.contains("<i>Book catalogue</i>"), page);
    }

    // issue 46: the obi style's index tabs and ILL confirmation

    /** Issue 46 item 4: the obi search screen's "Title words" tab searches ti: (harbours: 1 record; kw: 3). */
    @Test
    void obiTabSearchesItsIndex() throws Exception
    {
        String s = session("obi");
        String page = get("html/basicsearch.html?sessionid=" + s + "&dbchoice=1&dbname=books");
        Matcher m = Pattern.compile("href=\"/WebZ/([^\"]*)\" >\\s*<font>Title words").matcher(page);
        assertTrue(m.find(), page);
        page = submit(get(m.group(1)), "harbours");
        assertTrue(page.contains("Your search <b>ti: harbours</b>") && page.contains("<b class=\"postings\">1</b>"), page);
    }

    /** Issue 46 item 5: the obi ILL confirmation shows each value of the sent form in its cell. */
    @Test
    void obiIllConfirmationValuesInCells() throws Exception
    {
        String s = session("obi");
        get("FETCH?sessionid=" + s + "&resultset=" + search(s, "books", "kw%3A", "beekeeping") + "&recno=1&format=F&next=html/fullrecord.html&bad=html/searcherror.html");
        int before = mails.size();
        String page = submit(get("html/illform.html?sessionid=" + s), "Ann Reader", "A123", "ann@example.org", "", "20270131");
        waitForMail(before);
        assertTrue(page.contains("Name</th><td>Ann Reader</td></tr>") && page.contains("Email</th><td>ann@example.org</td></tr>")
            && page.contains("Need before</th><td>20270131</td></tr>") && page.contains("Title</th><td>Beekeeping for beginners.</td></tr>"), page);
    }

    /** The page's form sent as a browser sends it: hidden fields, each select's first option, the text boxes given texts. */
    static String submit(String page, String... texts) throws IOException
    {
        Matcher m = Pattern.compile("action=\"/WebZ/(\\w+)|<input type=\"(text|hidden)\" name=\"([^\"]*)\"[^>]*?(?:value=\\s*\"([^\"]*)\")?>"
            + "|<select name=\"([^\"]*)\">\\s*<option value=\"([^\"]*)\"").matcher(page.substring(page.indexOf("<form"), page.indexOf("</form>")));
        StringBuilder q = new StringBuilder();
        for (int t = 0; m.find(); ) {
            String v = m.group(3) == null ? m.group(6) : m.group(2).equals("hidden") ? m.group(4) : t < texts.length ? texts[t++] : "";
            q.append(m.group(1) != null ? m.group(1) + "?" : (m.group(3) != null ? m.group(3) : m.group(5)) + "="
                + java.net.URLEncoder.encode(v == null ? "" : v, StandardCharsets.ISO_8859_1) + "&");
        }
        return get(q.toString());
    }

    //-----------------------------------------------------------------------

    /** A new session in the style, through initialize; its id. */
    static String session(String style) throws Exception
    {
        String page = get("initialize?style=" + style + "&next=startscreen");
        Matcher m = Pattern.compile("sessionid=([^\"&<:]+)").matcher(page);
        assertTrue(m.find(), page);
        return m.group(1);
    }

    /** A search on the results page; the result set name. */
    static String search(String s, String db, String index, String term) throws Exception
    {
        get("QUERY?sessionid=" + s + "&dbname=" + db + "&entitytoprecno=1&numrecs=10&format=B&index1=" + index + "&term1=" + term + RESULTS);
        Matcher m = Pattern.compile("resultset=(\\d+)").matcher(get("html/sort.html?sessionid=" + s));
        assertTrue(m.find());
        return m.group(1);
    }

    /** Record recno of the search ti: mills (1 record) in books, on the full-record page of a new session. */
    static String mills(int recno) throws Exception
    {
        String s = session("default");
        return get("FETCH?sessionid=" + s + "&resultset=" + search(s, "books", "ti%3A", "mills") + "&recno=" + recno
            + "&format=F&next=html/fullrecord.html&bad=html/searcherror.html");
    }

    /** The error page showing a gadget in its message (a page of the site placing it). */
    static String gadget(String s, String entity) throws IOException
    {
        return get("html/searcherror.html?sessionid=" + s + "&entitymsg=%26" + entity + ".gadget%3B");
    }

    /** The body of one HTTP/1.0 GET of /WebZ/path (status 200). */
    static String get(String path) throws IOException
    {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            s.setSoTimeout(60000);
            OutputStream out = s.getOutputStream();
            out.write(("GET /WebZ/" + path + " HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            String all = new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(all.startsWith("HTTP/1.0 200"), all);
            return all.substring(all.indexOf("\r\n\r\n") + 4);
        }
    }

    /** An SMTP server that keeps every message it is given. */
    static void startSmtp() throws IOException
    {
        smtp = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!smtp.isClosed()) {
                try (Socket c = smtp.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
                    PrintStream out = new PrintStream(c.getOutputStream(), true, "ISO-8859-1");
                    out.print("220 sink\r\n");
                    for (String line; (line = in.readLine()) != null; ) {
                        if (line.toUpperCase().startsWith("DATA")) {
                            out.print("354 go\r\n");
                            StringBuilder msg = new StringBuilder();
                            for (String l; (l = in.readLine()) != null && !l.equals("."); )
                                msg.append(l).append('\n');
                            mails.add(msg.toString());
                        }
                        else if (line.toUpperCase().startsWith("QUIT")) {
                            out.print("221 bye\r\n");
                            break;
                        }
                        out.print("250 ok\r\n");
                    }
                }
                catch (IOException e) {
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static String waitForMail(int before) throws InterruptedException
    {
        for (int i = 0; i < 100 && mails.size() <= before; i++)
            Thread.sleep(100);
        assertEquals(before + 1, mails.size());
        return mails.get(before);
    }

    /** Builds site/dbs/name's records into data/ with the database loader; writes name.ini for ZBase. */
    static void build(String name, String records, Path data) throws Exception
    {
        Path desc = write(name + ".desc.ini", moved("site/dbs/" + name + ".ini", data));
        new Bartlett(new String[] { "-d" + desc, "-isite/dbs/" + records, "-b" + dir.resolve(name + ".bad") });
        write(name + ".ini", moved("site/ini/dbs/" + name + ".ini", data).replace("#include ../bib1.ini", "#include bib1.ini"));
    }

    static String moved(String file, Path data) throws IOException
    {
        return Files.readString(Path.of(file), StandardCharsets.ISO_8859_1).replace("site/dbs/data/", data + "/")
            .replace("site/logs/", dir + "/");
    }

    static Path write(String name, String text) throws IOException
    {
        return Files.writeString(dir.resolve(name), text, StandardCharsets.ISO_8859_1);
    }

    static Process java(String main, Path ini, String log, String... props) throws IOException
    {
        List<String> cmd = new Vector<>(List.of(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=ISO-8859-1"));
        cmd.addAll(List.of(props));
        cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), main, ini.toString()));
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve(log + ".out").toFile()).start();
    }

    static void waitFor(int p) throws Exception
    {
        for (int i = 0; ; i++) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), p)) {
                return;
            }
            catch (IOException e) {
                if (i > 300)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    static int freePort() throws IOException
    {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }
}
