package ORG.fenrotra.access.server;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import ORG.fenrotra.access.api.AccessConnection;
import ORG.fenrotra.access.api.AccessException;
import ORG.fenrotra.access.api.AuthoException;
import ORG.fenrotra.access.api.AuthoResults;
import ORG.fenrotra.access.api.MetaData;
import ORG.fenrotra.opserve.OpsSite;
import ORG.fenrotra.util.IniFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/**
 * The access server job: AccessServer (its main, in its own JVM) starts on the site's
 * AccessServer.ini (its folders moved into a temporary site), registers with OpServe and serves
 * AccessConnection. Then the authorization rules, through JDBC_Client on the same database: IP
 * patterns (the most specific wins, ranges), domain patterns, case, quotes taken as data.
 * The database is site/access/access.sql in MariaDB, which .ci/run starts; elsewhere the tests
 * are skipped when it cannot be reached.
 */
public class AccessServerTest {

	/** The database URL of the site's AccessServer.ini. */
	public static String url() throws Exception {
		return new IniFile("site/ini/AccessServer.ini").getValue("JDBC", "URL");
	}

	/** Skips the test outside CI when the database cannot be reached. */
	@BeforeAll
	public static void database() throws Exception {
		boolean up;
		try (Connection c = DriverManager.getConnection(url())) {
			up = true;
		} catch (Exception e) {
			up = false;
		}
		assumeTrue(up || System.getenv("CI") != null, "MariaDB with site/access/access.sql is not running");
	}

	@Test
	void accessServerAuthorizesAndKeepsResources(@TempDir(cleanup = CleanupMode.ON_SUCCESS) Path dir) throws Exception {
		try (OpsSite site = new OpsSite(dir)) {
			int port = OpsSite.freePort();
			Path accessIni = site.write("AccessServer.ini", Files.readString(Path.of("site/ini/AccessServer.ini"))
				.replace("site/ops", site.ops.toString()).replace("site/ini/HostMap.ini", dir.resolve("HostMap.ini").toString())
				.replace("site/logs", site.logs.toString()).replace("Port = 6100", "Port = " + port));
			Path opIni = site.writeOpServe(600, 10, "[ServerType]\nServerType1 = OpServe\nServerType2 = Access\n"
				+ "[Access]\nMinServers = 0\nMaxServers = 1\nStartThreshold = 4\nStopThreshold = 0\nStartSection1 = AccessStart\n"
				+ "[AccessStart]\nStartType = EXEC\nHost = localhost\nExecCmd = "
				+ OpsSite.javaCmd("ORG.fenrotra.access.server.AccessServer", accessIni.toString()) + "\n");
			Process opserve = site.start("OpServe", "ORG.fenrotra.opserve.opserve.OpServe", opIni.toString());
			OpsSite.waitFor("OpServe.conn", () -> site.opServePort() > 0, 20000);
			site.start("AccessServer", "ORG.fenrotra.access.server.AccessServer", accessIni.toString());
			OpsSite.waitFor("registered", () -> OpsSite.lines(site.ops.resolve("access.load")).size() == 1, 20000);
			assertTrue(OpsSite.lines(site.ops.resolve("access.load")).get(0).matches("1,localhost," + port + ",\\d+,\\d+"));

			AccessConnection c = new AccessConnection("localhost", port, 10);
			MetaData md = c.getMetaData();
			assertEquals("authos", md.getTableName("AUTHORIZATION"));
			assertEquals("password", md.getColNameByPurpose("authos", "PASSWORD"));

			// by name: the user's row and its linked tables (its databases)
			assertEquals("jsmith", c.authoByName("jsmith", "Secret1", null).getUserAutho());
			assertEquals(Set.of("books", "serials"), new HashSet<>(c.authoByName("jsmith", "Secret1", null).getDBList()));
			assertEquals(20, assertThrows(AuthoException.class, () -> c.authoByName("jsmith", "Secret2", null)).getErrCode());
			assertTrue(c.validAuthoName("jsmith", "Secret1"));
			Hashtable editor = c.getAuthoByName("editor", "RB", "Edit2", "JaSSI");
			assertEquals(List.of("editor", 3), List.of(editor.get("uid"), editor.get("interfacelevel")));
			assertThrows(AuthoException.class, () -> c.getAuthoByName("editor", "ZBase", "Edit2", "JaSSI"));

			// by IP and by domain
			assertEquals("ip:192.168.1.*", c.authoByIP("192.168.1.77", null).getUserAutho());
			assertThrows(AuthoException.class, () -> c.authoByIP("172.16.0.1", null));
			assertTrue(c.validIP("192.168.1.77"));
			assertThrows(AuthoException.class, () -> c.validIP("172.16.0.1"));
			assertEquals("dn:localhost", c.authoByDomain("localhost", null).getUserAutho());

			// sessions: "single" may hold one ZBase session at a time
			c.authoByName("single", "One", "ZBase");
			assertEquals(21, assertThrows(AuthoException.class, () -> c.authoByName("single", "One", "ZBase")).getErrCode());
			c.endUserSession("ZBase", "single");
			c.authoByName("single", "One", "ZBase");
			c.endUserSession("ZBase", "single");

			// resources: a persistent profile entry inserted, updated, selected and deleted
			Hashtable row = new Hashtable();
			row.put("uid", "jsmith");
			row.put("name", "lastdb");
			row.put("valu", "books");
			c.insertResource("pup", row);
			Hashtable change = new Hashtable();
			change.put("valu", "serials");
			c.updateResource("pup", change, new String[] {"uid", "name"}, new Object[] {"jsmith", "lastdb"}, new String[] {"=", "="});
			Vector rows = c.selectResource("pup", "uid", "jsmith", "=");
			assertEquals(1, rows.size());
			assertEquals("serials", ((Hashtable)rows.elementAt(0)).get("valu"));
			c.deleteResource("pup", "uid", "jsmith", "=");
			assertEquals(0, c.selectResource("pup", "uid", "jsmith", "=").size());
			assertEquals(1, c.selectResource("pup", "uid", "editor", "=").size());

			// list: the databases the editor may search, through its groups (catalogers, readers)
			assertEquals(Set.of("local", "books", "serials"), new HashSet<>(c.getList("editor", "search", "db")));
			// ... and none that jsmith may edit
			assertEquals(0, c.getList("jsmith", "edit", "db").size());

			site.uiCmd("term", false);
			assertTrue(opserve.waitFor(20, TimeUnit.SECONDS));
		}
	}

	@Test
	void authorizationRules() throws Exception {
		JDBC_Client jdbc = new JDBC_Client(new IniFile("site/ini/AccessServer.ini"));
		// IP: the most specific row wins; a part may be a range or *
		assertEquals("ip:192.168.1.5", jdbc.AuthoByIP("192.168.1.5").getUserAutho());
		assertEquals("ip:192.168.1.*", jdbc.AuthoByIP("192.168.1.6").getUserAutho());
		assertEquals("ip:10.1-5.*.*", jdbc.AuthoByIP("10.5.200.1").getUserAutho());
		assertThrows(AuthoException.class, () -> jdbc.AuthoByIP("10.6.0.1"));
		assertEquals(21, assertThrows(AccessException.class, () -> jdbc.AuthoByIP("localhost")).getErrCode());
		assertFalse(jdbc.validIP("10.6.0.1"));

		// domains: the name itself, else *.<domain> going up, case aside; a name ending in a dot
		assertEquals("dn:*.example.edu", jdbc.AuthoByDomain("www.lib.example.edu").getUserAutho());
		assertEquals("dn:lib.example.org", jdbc.AuthoByDomain("LIB.Example.ORG").getUserAutho());
		assertThrows(AuthoException.class, () -> jdbc.AuthoByDomain("lib.example.com"));
		assertEquals(22, assertThrows(AccessException.class, () -> jdbc.AuthoByDomain("host.")).getErrCode());

		// names compare case-insensitively, passwords case-sensitively
		assertEquals("jsmith", jdbc.AuthoByName("JSmith", "Secret1").getUserAutho());
		assertThrows(AuthoException.class, () -> jdbc.AuthoByName("jsmith", "SECRET1"));
		// without a password only a row with the password ' NULL ' matches
		assertEquals("guest", jdbc.AuthoByName("guest").getUserAutho());
		assertThrows(AuthoException.class, () -> jdbc.AuthoByName("jsmith"));
		// ... and, with a system, only a row of that system
		assertThrows(AuthoException.class, () -> jdbc.AuthoRowByName("guest", "RB"));
		// quotes and backslashes are data, not SQL
		assertThrows(AuthoException.class, () -> jdbc.AuthoByName("jsmith' OR 'a'='a", "x' OR 'a'='a"));
		assertThrows(AuthoException.class, () -> jdbc.AuthoByName("jsmith\\", "Secret1"));
		assertThrows(AuthoException.class, () -> jdbc.AuthoByDomain("x' OR 'a'='a"));

		// the session limit of a table of several rows is the first row's
		AuthoResults single = jdbc.AuthoByName("single", "One");
		single.addRow("authos", new Hashtable(single.getAuthoRow()));
		assertEquals(1, single.getMaxSessions());
		jdbc.close();
	}
}
