package ORG.fenrotra.jassi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web server run from its main with the shipped site (site/ini/Jassi.ini, site/html),
 * on a free port of 127.0.0.1, with a 2 second idle timeout and without the operations
 * server; requests go through a socket. The last test runs a second JaSSI under OpServe.
 */
class JaSSITest
{
    @TempDir
    static Path dir;
    static Process jassi;
    static int port;

    @BeforeAll
    static void start() throws Exception
    {
        port = freePort();
        jassi = startJaSSI("jassi", "[Sessions]\nIdleTimeout = 2\n[Operations]\nServerType =\n", port);
    }

    /** The STOP command ends the server gracefully. */
    @AfterAll
    static void stop() throws Exception
    {
        try {
            assertTrue(get(port, "/STOP:").body.contains("stopping"));
            assertTrue(jassi.waitFor(20, TimeUnit.SECONDS), "JaSSI still runs after STOP:");
            assertEquals(0, jassi.exitValue());
        }
        finally {
            jassi.destroyForcibly();
        }
    }

    /**
     * Job 1: a template is filled from the session (&x; plain, &x! HTML-escaped, &x% URL-encoded),
     * and its session id brings the next request back.
     */
    @Test
    void templateAndSession() throws Exception
    {
        Response first = get(port, "/WebZ/html/homeframe.html?entitydbname=a%3Cb+c");
        assertEquals(200, first.status);
        assertTrue(first.body.contains("(<b>a&lt;b c</b>)") && first.body.contains("&dbname=a%3Cb+c\""), first.body);
        String sid = sessionId(first.body);
        assertTrue(first.body.contains("(session <b>" + sid + "</b>)"), first.body);

        Response second = get(port, "/WebZ/html/homeframe.html?sessionid=" + sid);
        assertTrue(second.body.contains("(<b>a&lt;b c</b>)"), second.body);
        assertEquals(sid, sessionId(second.body));

        Response other = get(port, "/WebZ/html/homeframe.html");
        assertNotEquals(sid, sessionId(other.body));
        assertFalse(other.body.contains("a&lt;b c"));
    }

    /** Job 2: the URL's last segment runs a page class; an oclc-app tag chains to one. */
    @Test
    void pageClasses() throws Exception
    {
        Response chained = get(port, "/WebZ/html/dblist.html");
        assertTrue(chained.body.contains("<h1>Databases and topics</h1>"), chained.body);
        assertFalse(chained.body.contains("oclc-app"));

        Response byUrl = get(port, "/WebZ/currentsearch?entityCurrentSearchScreen=html/homeframe.html&entitydbname=Zed");
        assertTrue(byUrl.body.contains("(<b>Zed</b>)"), byUrl.body);
    }

    /**
     * Job 3: a next holding ../ is refused, and so is a request path outside the document root
     * (issue 22 job 1); a page that exists nowhere gives the failure page.
     */
    @Test
    void forbiddenAndMissing() throws Exception
    {
        assertEquals(403, get(port, "/WebZ/currentsearch?entityCurrentSearchScreen=../ini/Jassi.ini").status);
        Response outside = get(port, "/WebZ/../ini/Jassi.ini");
        assertEquals(403, outside.status);
        assertEquals("", outside.body);

        Response missing = get(port, "/WebZ/html/nosuch.html");
        assertEquals(200, missing.status);
        assertTrue(missing.body.contains("Page not found"), missing.body);
    }

    /** Issue 22 job 2: a page ends at its file's last byte. */
    @Test
    void pageEndsWithItsFile() throws Exception
    {
        assertTrue(get(port, "/WebZ/html/start.html").body.endsWith("</html>\n"));
    }

    /** An image is served byte for byte, whatever the server's default charset. */
    @Test
    void imageServedWhole() throws Exception
    {
        Response gif = get(port, "/WebZ/images/go.gif");
        assertEquals(200, gif.status);
        assertEquals(new String(Files.readAllBytes(Path.of("site/html/images/go.gif")), StandardCharsets.ISO_8859_1), gif.body);
    }

    /** A STOP: from an address that is not this machine's stops nothing. */
    @Test
    void stopOnlyFromThisMachine() throws Exception
    {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port, InetAddress.getByName("127.0.0.2"), 0)) {
            s.getOutputStream().write("GET /STOP: HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            assertFalse(new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1).contains("stopping"));
        }
        assertEquals(200, get(port, "/WebZ/html/start.html").status);
    }

    /** A session idle longer than the timeout is gone: its id starts a new, empty session. */
    @Test
    void sessionExpires() throws Exception
    {
        String sid = sessionId(get(port, "/WebZ/html/homeframe.html?entitydbname=Eve").body);
        Thread.sleep(5000);
        Response later = get(port, "/WebZ/html/homeframe.html?sessionid=" + sid);
        assertNotEquals(sid, sessionId(later.body));
        assertFalse(later.body.contains("(<b>Eve</b>)"));
    }

    /** Job 4: under a running OpServe, JaSSI registers, "list" shows it and "stop" ends it. */
    @Test
    void operationsServer() throws Exception
    {
        Path ops = Files.createDirectories(dir.resolve("ops"));
        Path logs = Files.createDirectories(dir.resolve("opslogs"));
        Path opIni = ini("OpServe", site("OpServe.ini"), "[Operations]\nOpsConfigDir = " + ops
            + "\n[ServerTrace]\nTraceDirectory = " + logs + "\n[Stats]\nstatsdirectory = " + logs + "\n");
        Path adminIni = ini("SSAdmin", site("SSAdmin.ini"), "[SSAdmin]\nconnFile = " + ops.resolve("OpServe.conn")
            + "\nOpServeExecCmd = true\nMaxConnectRetries = 2\n");
        Process opserve = java("ORG.fenrotra.opserve.opserve.OpServe", opIni, "opserve");
        Process second = null;
        try {
            for (int i = 0; i < 100 && !Files.exists(ops.resolve("OpServe.conn")); i++)
                Thread.sleep(200);
            int port2 = freePort();
            second = startJaSSI("jassi2", "[Operations]\nOpsConfigDir = " + ops + "\n", port2);
            assertEquals(200, get(port2, "/WebZ/html/start.html").status);

            String list = admin(adminIni, "list\nquit\n");
            assertTrue(list.matches("(?s).*JaSSI\\s*\\|[^\\n]*\\|\\s*" + port2 + "\\s*\\|.*"), list);

            admin(adminIni, "stop -t JaSSI\nquit\n");
            assertTrue(second.waitFor(20, TimeUnit.SECONDS), "JaSSI still runs after stop");
        }
        finally {
            if (second != null)
                second.destroyForcibly();
            opserve.destroyForcibly();
        }
    }

    //-----------------------------------------------------------------------

    static class Response
    {
        int status;
        String body;
    }

    /** One HTTP/1.0 GET through a socket; the answer is read as ISO-8859-1, as JaSSI writes it. */
    static Response get(int port, String path) throws IOException
    {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            s.setSoTimeout(20000);
            OutputStream out = s.getOutputStream();
            out.write(("GET " + path + " HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            String all = new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            Response r = new Response();
            r.status = Integer.parseInt(all.substring(all.indexOf(' ') + 1, all.indexOf(' ') + 4));
            r.body = all.substring(all.indexOf("\r\n\r\n") + 4);
            return r;
        }
    }

    /** The session id the page's links carry (&context;). */
    static String sessionId(String body)
    {
        Matcher m = Pattern.compile("sessionid=([^\"&<]+)").matcher(body);
        assertTrue(m.find(), body);
        return m.group(1);
    }

    static int freePort() throws IOException
    {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    static String site(String name)
    {
        return new File("site/ini/" + name).getAbsolutePath();
    }

    /** An ini that includes a shipped one and overrides some of its keys. */
    static Path ini(String name, String include, String overrides) throws IOException
    {
        Path p = dir.resolve(name + ".ini");
        Files.writeString(p, "#include " + include + "\n" + overrides);
        return p;
    }

    /** Start JaSSI on port with the shipped ini, its logs and temp files in the test folder. */
    static Process startJaSSI(String name, String overrides, int port) throws Exception
    {
        Path logs = Files.createDirectories(dir.resolve(name + "logs"));
        Path ini = ini(name, site("Jassi.ini"), "[JaSSI]\nPort = " + port + "\nTempDirRoot = " + dir.resolve(name + "tmp")
            + "\n[ServerTrace]\ntracedirectory = " + logs + "\n[SessionTrace]\ntracedirectory = " + logs
            + "\n[Stats]\nstatsdirectory = " + logs + "\n" + overrides);
        Process p = java("ORG.fenrotra.jassi.JaSSI", ini, name);
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return p;
            }
            catch (IOException e) {
                assertTrue(p.isAlive(), name + " ended: see " + dir.resolve(name + ".out"));
                Thread.sleep(200);
            }
        }
        throw new IOException(name + " does not listen on " + port);
    }

    static Process java(String main, Path ini, String name) throws IOException
    {
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            main, ini.toString())
            .redirectErrorStream(true).redirectOutput(dir.resolve(name + ".out").toFile()).start();
    }

    /** Run the operator console with the given commands; returns what it printed. */
    static String admin(Path ini, String commands) throws Exception
    {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "ORG.fenrotra.opserve.tty.SSAdmin", ini.toString()).redirectErrorStream(true).start();
        try (OutputStream in = p.getOutputStream()) {
            in.write(commands.getBytes(StandardCharsets.ISO_8859_1));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream is = p.getInputStream()) {
            is.transferTo(out);
        }
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        return out.toString(StandardCharsets.ISO_8859_1);
    }
}
