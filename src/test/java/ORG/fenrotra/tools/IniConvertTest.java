package ORG.fenrotra.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ORG.fenrotra.zbase.server.ZBaseSite;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * IniDb through its start, IniConvert, started as its own JVM on old-style newton and irpserv
 * ini files and on the sample's new-style databases.ini.
 */
class IniConvertTest {

	@TempDir
	Path dir;

	/** Two databases: cat on the local server (newton), remote on the Z39.50 server far. */
	static final String IRPSERV = "[databases]\ndatabase0 = cat\ndatabase1 = remote\n"
		+ "[cat]\nnickname = Catalog\ndbid = 12\nserver = local\nindex0 = 1 1016 word\nindex1 = 3 4 phrase\n"
		+ "[remote]\nserver = far\nindex0 = 1 1016 word\n[local]\ntype = newton\n"
		+ "[far]\ntype = z39\nhost = z.example.org\nport = 210\n";

	/** Runs IniConvert in folder with the arguments; it must end with status 0. */
	private static void convert(Path folder, String... args) throws Exception {
		java(folder, "ORG.fenrotra.tools.IniConvert", args);
	}

	/** Runs mainClass in folder with the arguments; it must end with status 0. Returns its output. */
	private static String java(Path folder, String mainClass, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), mainClass));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).directory(folder.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), out);
		return out;
	}

	@Test
	void oldStyleInisBecomeServerDatabaseAndListFiles() throws Exception {
		Files.writeString(dir.resolve("newton.ini"), "[newton]\n[cat]\ndbid = 12\nlongname = Catalogue\n"
			+ "hedr = /data/cat.hedr,pool,20\nhdir = /data/cat.hdir\npost = /data/cat.post\npdir = /data/cat.pdir\n"
			+ "indx = /data/cat.indx\n");
		Files.writeString(dir.resolve("irpserv.ini"), IRPSERV);
		convert(dir, "out", "-n", "newton.ini", "-i", "irpserv.ini");
		String list = Files.readString(dir.resolve("out/databases.ini"));
		assertTrue(list.contains("dbs/cat.ini") && list.contains("dbs/remote.ini"), list);
		String cat = Files.readString(dir.resolve("out/dbs/cat.ini"));
		assertTrue(cat.contains("ZBaseDbType = ORG.fenrotra.db.DbNewton"), cat);
		assertTrue(cat.contains("hedr = /data/cat.hedr\n"), cat);
		assertTrue(cat.contains("use = 4\nstructure = 1\nalternateId = 3"), cat);
		String far = Files.readString(dir.resolve("out/servers/far.ini"));
		assertTrue(far.contains("hostname = z.example.org\nport = 210"), far);
		assertTrue(Files.readString(dir.resolve("out/dbs/remote.ini")).contains("ServerName = far"));
	}

	/** irpserv.ini alone: the index maps as the Bib-1 attribute set and far's list of its databases, as -w writes them. */
	@Test
	void irpservIniAloneNamesTheIndexMapAndListsTheServersDatabases() throws Exception {
		Files.writeString(dir.resolve("irpserv.ini"), IRPSERV);
		convert(dir, "out", "-i", "irpserv.ini");
		String remote = Files.readString(dir.resolve("out/dbs/remote.ini"));
		assertTrue(remote.contains("[attributes]\n1.2.840.10003.3.1 = BIB1attributes\n\n[BIB1attributes]\nmap0 = u:1016-s:2\n"), remote);
		String far = Files.readString(dir.resolve("out/servers/far.ini"));
		assertTrue(far.contains("[farDBs]\ndb1 = dbs/remote.ini\n"), far);
	}

	/** The sample databases.ini, with the merged database both over books and articles. */
	@Test
	void mergedDatabaseIsWrittenWithItsParts() throws Exception {
		convert(Path.of(".").toAbsolutePath(), dir.toString(), "-d", "site/ini/databases.ini");
		String both = Files.readString(dir.resolve("dbs/both.ini"));
		assertTrue(both.contains("ZBaseDbType = ORG.fenrotra.db.DbMerge\nparts = dbs/books.ini dbs/articles.ini\n"), both);
		String books = Files.readString(dir.resolve("dbs/books.ini"));
		assertTrue(books.contains("hedr = site/dbs/data/books.hedr\n"));
		assertTrue(books.contains("Z39FullMarc = ORG.fenrotra.zbase.server.ZBaseMarcFormatter\n"), books);
		assertTrue(books.contains("[Holdings]\nhasholdings = true\n") && books.contains("[dateKey]\nname = Date\n")
			&& books.contains("[ExtendedServices]\n"), books);
		assertTrue(Files.readString(dir.resolve("dbs/ztest.ini")).contains("RemoteZRecordSyntax = USMARC\n"));
		assertTrue(Files.readString(dir.resolve("databases.ini")).contains("[ZBaseDbs]\ndb1= dbs/"));
		convert(dir, "again", "-d", "databases.ini");		// its Lock.ini has no ZBaseDbType
		assertTrue(Files.exists(dir.resolve("again/dbs/Lock.ini")));
	}

	/** The sample books, converted, search as the site's own in DbDemo, its terms normalized by bib1.ini's normalizer. */
	@Test
	void convertedDatabaseSearchesAsTheOriginal() throws Exception {
		ZBaseSite site = ZBaseSite.shared();
		convert(dir, "out", "-d", site.write("convert.ini", "[ZBaseDBs]\ndb1 = " + site.dir.resolve("books.ini") + "\n").toString());
		Path cmds = Files.writeString(dir.resolve("cmds"), "db books\nfind river\nfind ti: river\nfind clockmaker's\nfind au= harrow, ada,\nquit\n");
		String out = java(dir, "ORG.fenrotra.db.DbDemo", "-dout/databases.ini", "-b", "-i" + cmds);
		assertTrue(out.contains("#1: 3 records found") && out.contains("#2: 3 records found"), out);
		assertTrue(out.contains("#3: 1 records found") && out.contains("#4: 5 records found"), out);
	}
}
