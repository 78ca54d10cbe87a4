/*
 * Sets up a site in a temporary folder and starts OpServe, the access server and ZBase as separate
 * processes from ini files. Each ini is the site's own text with its paths and ports rewritten
 * into that folder. The processes start in order, and each step waits before the next: OpServe's
 * port first, then the access server's line in access.load, then ZBase's port. Once all three are
 * up, Z39session clients check that Init and search are allowed or refused per user.
 */
package ORG.fenrotra.zbase.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ORG.fenrotra.access.server.AccessServerTest;
import ORG.fenrotra.opserve.OpsSite;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.Z39session;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/**
 * ZBase with ZBaseAccessClient (job 5), started from its main beside an OpServe and the access
 * server on the site's sample users (site/access/access.sql in MariaDB, as AccessServerTest
 * needs it): a known user and password init and search the databases the user has; an unknown
 * user is refused at Init.
 */
class ZBaseAccessTest {

	@BeforeAll
	static void database() throws Exception {
		// Loads the access server's sample users before any test, since the server reads them at
		// start.
		AccessServerTest.database();
	}

	@Test
	void accessServerAuthorisesUsersAtInit(@TempDir(cleanup = CleanupMode.ON_SUCCESS) Path dir) throws Throwable {
		// The try block closes ops when it ends, also when an assertion throws.
		try (OpsSite ops = new OpsSite(dir)) {
			ZBaseSite site = new ZBaseSite(Files.createDirectories(dir.resolve("z")));
			// Two free ports: accessPort for the access server, port for ZBase.
			int accessPort = OpsSite.freePort(), port = OpsSite.freePort();
			// Each replace must match the site ini's text exactly; a replace that matches nothing
			// leaves the site path or port 6100 in place unchanged.
			Path accessIni = ops.write("AccessServer.ini", Files.readString(Path.of("site/ini/AccessServer.ini"))
				.replace("site/ops", ops.ops.toString()).replace("site/ini/HostMap.ini", dir.resolve("HostMap.ini").toString())
				.replace("site/logs", ops.logs.toString()).replace("Port = 6100", "Port = " + accessPort));
			// The [Operations] section registers ZBase with the OpServe; the [Access] section
			// names the access client class and allows one connection retry.
			Path zbIni = site.zbaseIni(port, "", "[Operations]\nOpsConfigDir = " + ops.ops + "\nHostMapIni = "
				+ dir.resolve("HostMap.ini") + "\nServerType = ZBase\nPort = 0\n[Access]\n"
				+ "ClientClass = ORG.fenrotra.zbase.access.ZBaseAccessClient\nAuthorizationByName = true\n"
				+ "ServerType = Access\nConnectionRetries = 1\n", ops.logs);
			Path opIni = ops.writeOpServe(600, 10, "[ServerType]\nServerType1 = OpServe\nServerType2 = Access\n"
				+ "ServerType3 = ZBase\n" + type("Access", accessIni) + type("ZBase", zbIni));
			// OpServe must be up before the other two start.
			ops.start("OpServe", "ORG.fenrotra.opserve.opserve.OpServe", opIni.toString());
			OpsSite.waitFor("OpServe.conn", () -> ops.opServePort() > 0, 20000);
			ops.start("AccessServer", "ORG.fenrotra.access.server.AccessServer", accessIni.toString());
			// One line in access.load marks the access server as registered, so it is registered
			// before ZBase starts.
			OpsSite.waitFor("access registered", () -> OpsSite.lines(ops.ops.resolve("access.load")).size() == 1, 20000);
			ops.start("ZBase", "ORG.fenrotra.zbase.server.ZBase", zbIni.toString());
			ZBaseSite.waitForPort(port);

			Z39session s = ZBaseSite.session(port, "jsmith", "Secret1");
			assertTrue(s.fInitDone);
			s.search.doSearch(1, 0, 1, 0, 1, "1", "books", null, null, null, "river", 0, null, null, null, null, null, null, true);
			assertTrue(s.search.resultCount > 0);
			// articles is not among jsmith's databases
			Diagnostic1 d = assertThrows(Diagnostic1.class, () -> s.search.doSearch(2, 0, 1, 0, 1, "2", "articles", null,
				null, null, "river", 0, null, null, null, null, null, null, true));
			// jsmith has books but not articles, so this search is refused with condition 236,
			// while the books search above returned hits.
			assertEquals(236, d.condition());
			s.closeConnection();

			// An unknown user fails at Init, so session itself throws and no session is returned.
			d = assertThrows(Diagnostic1.class, () -> ZBaseSite.session(port, "nobody", "x"));
			assertEquals(101, d.condition());
			assertEquals("Invalid authorization/password", d.addinfo());
		}
	}

	/**
	 * Any name other than "Access" gets ZBase's main; for example, type("Access", ini) gives an
	 * [Access] section with StartSection1 = AccessStart and an [AccessStart] section that runs the
	 * access server on ini.
	 */
	private static String type(String name, Path ini) {
		String main = name.equals("Access") ? "ORG.fenrotra.access.server.AccessServer" : "ORG.fenrotra.zbase.server.ZBase";
		return "[" + name + "]\nMinServers = 0\nMaxServers = 1\nStartThreshold = 4\nStopThreshold = 0\nStartSection1 = "
			+ name + "Start\n[" + name + "Start]\nStartType = EXEC\nHost = localhost\nExecCmd = "
			+ OpsSite.javaCmd(main, ini.toString()) + "\n";
	}
}
