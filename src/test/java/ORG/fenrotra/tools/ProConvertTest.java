/*
 * Runs ProConvert's main against the Access server's database, then checks the rows it leaves in
 * six tables and one statement in its log. The ini is copied into the JUnit temp dir with its log
 * path redirected there. Known rows are cleared before and after the run, and rows flattens each
 * query into strings for comparison.
 */
package ORG.fenrotra.tools;

import static org.junit.jupiter.api.Assertions.*;

import ORG.fenrotra.access.server.AccessServerTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ProConvert job: its main loads site/access/profiles.txt with site/ini/AccessTools.ini into
 * the Access server's tables (the database .ci/run starts; skipped elsewhere when it is down):
 * "like" records inherit, known databases and resources keep their ids, new ones are numbered,
 * the user's own resource autho comes from the entry named like the resource.
 */
class ProConvertTest {

	@BeforeAll
	static void database() throws Exception {
		AccessServerTest.database();
	}

	@Test
	void proConvertLoadsProfilesIntoTheAccessTables(@TempDir Path dir) throws Exception {
		// Only this exact log path string is replaced; if the shipped ini names another, the log
		// goes elsewhere and the log check below finds no file.
		Path ini = Files.writeString(dir.resolve("AccessTools.ini"), Files.readString(Path.of("site/ini/AccessTools.ini"))
			.replace("site/logs/ProConvert.log", dir.resolve("ProConvert.log").toString()));
		try (Connection c = DriverManager.getConnection(AccessServerTest.url())) {
			// Clearing first drops rows left by a run that failed midway, so the expected lists
			// hold only this run's rows.
			clean(c);
			ProConvert.main(new String[] {ini.toString(), "site/access/profiles.txt"});

			// A SQL NULL reads as "null", as for lib102's userresourcekey, because rows appends
			// whatever getString returns.
			assertEquals(List.of("lib100 Lib100pw 3 LIB lib libres", "lib101 Lib101pw 3 LIB lib libres", "lib102 Lib102pw 1 LIC lib102db null"),
				rows(c, "SELECT autho, password, sessions, instsym, userdbkey, userresourcekey FROM authos WHERE autho LIKE ? ORDER BY autho", "lib1%"));
			assertEquals(List.of("1 history Local history"), rows(c, "SELECT * FROM dbs WHERE dbname = ?", "history"));
			assertEquals(List.of("1", "101"), rows(c, "SELECT dbid FROM userdb WHERE userdbkey = ? ORDER BY dbid", "lib"));
			assertEquals(List.of("101"), rows(c, "SELECT dbid FROM userdb WHERE userdbkey = ?", "lib102db"));
			assertEquals(List.of("201 LocalZ null null", "1 RemoteZ rz-autho lib100-rz"),
				rows(c, "SELECT r.rsrcid, r.rsrcname, r.autho, u.autho FROM userresource u, resources r WHERE u.rsrcid = r.rsrcid"
					+ " AND u.userresourcekey = ? ORDER BY r.rsrcname", "libres"));
			assertEquals(List.of("Library One Hundred"), rows(c, "SELECT instname FROM inst WHERE instsym = ?", "LIB"));
			assertTrue(Files.readString(dir.resolve("ProConvert.log")).contains("INSERT INTO authos VALUES ('lib101','Lib101pw',NULL,3,"));
			// This second clean is not in a finally block, so after a failed assertion the rows
			// stay until the next run's first clean.
			clean(c);
		}
	}

	/** Removes what the profiles add. */
	private static void clean(Connection c) throws Exception {
		// The resources delete finds its ids through userresource, so it must run before the
		// userresource delete. In LI_ the underscore matches any single character, and lib% covers
		// both lib and lib102db.
		String[][] deletes = {
			{"DELETE FROM authos WHERE autho LIKE ?", "lib1%"},
			{"DELETE FROM userdb WHERE userdbkey LIKE ?", "lib%"},
			{"DELETE FROM dbs WHERE dbname = ?", "history"},
			{"DELETE FROM resources WHERE rsrcid < 100 AND rsrcid IN (SELECT rsrcid FROM userresource WHERE userresourcekey = ?)", "libres"},
			{"DELETE FROM userresource WHERE userresourcekey = ?", "libres"},
			{"DELETE FROM inst WHERE instsym LIKE ?", "LI_"}};
		for (String[] d : deletes)
			try (PreparedStatement st = c.prepareStatement(d[0])) {
				st.setString(1, d[1]);
				st.executeUpdate();
			}
	}

	/** The rows of a query, each its columns joined by blanks. */
	private static List<String> rows(Connection c, String sql, String value) throws Exception {
		List<String> rows = new ArrayList<>();
		try (PreparedStatement st = c.prepareStatement(sql)) {
			st.setString(1, value);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				StringBuilder b = new StringBuilder();
				// Columns are numbered from 1, and a blank goes before each column after the
				// first, so a, b, c give "a b c".
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					b.append(i > 1 ? " " : "").append(rs.getString(i));
				rows.add(b.toString());
			}
		}
		return rows;
	}
}
