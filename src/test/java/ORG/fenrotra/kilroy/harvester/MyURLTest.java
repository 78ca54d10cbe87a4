/*
 * Checks MyURL.fetch against an HttpServer on a free loopback port, started once before the tests
 * and stopped after them. The handler gives the same HTML body to every path, so the cases differ
 * only by status code, Location and content type.
 */
package ORG.fenrotra.kilroy.harvester;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** MyURL.fetch (the harvester's HTTP client) against an HTTP server on this machine. */
class MyURLTest {
	static HttpServer server;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			String path = x.getRequestURI().getPath();
			byte[] body = "<html>Kilroy was here</html>".getBytes();
			if (path.equals("/old.html"))
				x.getResponseHeaders().add("Location", "page.html");
			x.getResponseHeaders().add("Content-type", path.endsWith(".gif") ? "image/gif" : "text/html");
			// /page.html and any .gif give 200, /old.html gives 302, and anything else, such as
			// /gone.html, gives 404.
			int code = path.equals("/page.html") || path.endsWith(".gif") ? 200 : path.equals("/old.html") ? 302 : 404;
			x.sendResponseHeaders(code, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@Test
	void fetchesAPageFollowingARedirect() {
		MyURL u = MyURL.fetch(base + "old.html");
		assertEquals(0, u.error);
		assertEquals("200", u.statusCode);
		assertEquals("<html>Kilroy was here</html>", u.rdata);
		// Two entries for one hop; the entry at index 1 is the final GET of page.html with its
		// 200.
		assertEquals(2, u.redirects.size());
		assertEquals("GET " + base + "page.html 200",
			((ORG.fenrotra.kilroy.util.RedirectEntry)u.redirects.elementAt(1)).toStringURL());
	}

	@Test
	void missingPageAndNonTextAreErrors() {
		MyURL u = MyURL.fetch(base + "gone.html");
		assertEquals(1, u.error);
		assertEquals("404", u.statusCode);
		u = MyURL.fetch(base + "logo.gif");
		assertEquals(1, u.error);
		// The .gif comes back with 200 and image/gif, yet fetch counts it as an error with status
		// 156 and keeps no data.
		assertEquals("156", u.statusCode);
		assertEquals("", u.rdata);
	}
}
