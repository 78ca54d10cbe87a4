/*
 * Checks the Bartlett loader by reading what it builds through the NewtonDatabase reader. desc
 * writes a loader description with three indexes (title words, title phrase, subject words), rec
 * builds a record whose leader starts with the status letter, and records writes records one after
 * another into a BER file. load runs the loader with those files and closes it, open writes a
 * matching reader ini for the five database files, and postings lists the record numbers of a
 * term. Tests cover terms, word positions, replace and delete, journal replay, bad input,
 * partitions and validate.
 */
package ORG.fenrotra.pears.Bartlett;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ORG.fenrotra.Newton.db.List;
import ORG.fenrotra.Newton.db.NewtonDatabase;
import ORG.fenrotra.Newton.db.Term;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.pears.util.MissingParameterException;
import ORG.fenrotra.pears.util.TransactionJournal;
import ORG.fenrotra.pears.util.validate;
import ORG.fenrotra.util.IniFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.BitSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The loader's rules, read back through the Newton readers (Newton.db.light) that search what it
 * builds: index terms as the description says, postings with their word positions, replaces and
 * deletes, the journal, bad records, partitions and validation.
 */
class BartlettTest {

	/**
	 * Each test gets a new directory, so databases named "t", "u" or "p1" never meet.
	 */
	@TempDir
	Path dir;

	/** Title words (id 2) and title phrase (id 3) from 245, subject words (id 6) from 650. */
	private String desc(String name, String extra) throws Exception {
		// recordIdTag 1 and recordStatusTag 0 make tag 1 the match key for replaces and the leader
		// the source of the status. TitlePhrase indexes 245/1, subfield 1 as a whole phrase
		// (structure 1).
		Path d = dir.resolve(name + ".ini");
		Files.writeString(d, "[DB]\nname = " + name + "\nfilename = " + dir.resolve(name + ".hedr")
			+ "\nrecordIdTag = 1\nrecordStatusTag = 0\n" + extra
			+ "[Bartlett]\ntransactionJournalName = " + dir.resolve(name + ".journal")
			+ "\nbadRecordMessageFile = " + dir.resolve(name + ".bad")
			+ "\n[Indexes]\nindex1 = Title\nindex2 = TitlePhrase\nindex3 = Subject\n"
			+ "[Title]\nalternateId = 2\nfields = 245\n[TitlePhrase]\nalternateId = 3\nstructure = 1\nfields = 245/1\n"
			+ "[Subject]\nalternateId = 6\nfields = 650\n");
		return d.toString();
	}

	/** A record in the MARC-in-BER layout: leader 0, id 1, 245 and 650 with indicators as child 0. */
	private static DataDir rec(String status, String id, String title, String subject) {
		DataDir d = new DataDir(0, 1);
		// The first leader character is the status: the tests use "n" to add, "c" to replace by id
		// and "d" to delete by id.
		d.add(0, 2, status + "am a a ");
		d.add(1, 2, id);
		DataDir f = d.add(245, 1);
		f.add(0, 2, "10");
		f.add(1, 2, title);
		if (subject != null) {
			f = d.add(650, 1);
			f.add(0, 2, " 0");
			f.add(1, 2, subject);
		}
		return d;
	}

	private String records(String name, DataDir... recs) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (DataDir d : recs)
			new BerString(d).writeBerString(out);
		Path p = dir.resolve(name);
		Files.write(p, out.toByteArray());
		return p.toString();
	}

	private static Bartlett load(String name, String desc, String input) throws Exception {
		// The loader is closed before its counters are read and before the readers open its files.
		Bartlett b = new Bartlett(new String[] {name, "-d" + desc, "-i" + input, "-cBER", "-fcn"});
		b.close();
		return b;
	}

	/** The database as DbNewton opens it, with a Bib-1 map of the three indexes. */
	private NewtonDatabase open(String name) throws Exception {
		Path ini = dir.resolve(name + ".db.ini");
		StringBuffer sb = new StringBuffer("[database]\ndbName = " + name + "\n");
		for (String k : new String[] {"hedr", "hdir", "post", "pdir", "indx"})
			sb.append(k).append(" = ").append(dir.resolve(name + "." + k)).append('\n');
		// Each alternateId matches the loader's index id (2, 3, 6), which postings selects through
		// "newtonId=".
		sb.append("[attributes]\n1.2.840.10003.3.1 = Bib1\n[Bib1]\nmap0 = Title\nmap1 = TitlePhrase\nmap2 = Subject\n"
			+ "[Title]\nuse = 4\nstructure = 2\nalternateId = 2\n[TitlePhrase]\nuse = 4\nstructure = 1\nalternateId = 3\n"
			+ "[Subject]\nuse = 21\nstructure = 2\nalternateId = 6\n");
		Files.writeString(ini, sb);
		NewtonDatabase db = NewtonDatabase.SetupDatabase(new IniFile(ini.toString()), "database");
		assertNotNull(db);
		return db;
	}

	/** The records a term of index id is posted to, highest first; empty when it is not a term. */
	private static String postings(NewtonDatabase db, String term, int id) throws Throwable {
		Term t = (Term)db.findTerm(term, "newtonId=" + id, null);
		// An empty string covers both a null term and a term that the reader did not match.
		if (t == null || !t.matched())
			return "";
		List l = db.getList(t);
		StringBuffer sb = new StringBuffer();
		// nextRecno returns a value of 0 or less at the end of the list.
		for (int r; (r = l.nextRecno()) > 0; )
			sb.append(sb.length() > 0 ? " " : "").append(r);
		return sb.toString();
	}

	@Test
	void indexesHoldTheTermsTheDescriptionNames() throws Throwable {
		String desc = desc("t", "");
		Bartlett b = load("t", desc, records("in.ber", rec("n", "id1", "The Quiet River.", "Rivers"),
			rec("n", "id2", "Mills on the river", "Mills"), rec("n", "id3", "Steel and steam", "Rivers")));
		assertEquals(3, b.getNumAdded());
		assertEquals(3, b.getDBReporters()[0].getNumRecs());
		NewtonDatabase db = open("t");
		try {
			// "The Quiet River." and "Mills on the river" both give the word "river", so records 1
			// and 2 hold it, listed highest first.
			assertEquals("2 1", postings(db, "river", 2));
			// The phrase index stores the whole 245 $a, lower-cased and without its final period,
			// only for record 1.
			assertEquals("1", postings(db, "the quiet river", 3));
			assertEquals("3 1", postings(db, "rivers", 6));
			assertEquals("", postings(db, "rivers", 2));		// a subject word is no title word
			assertEquals("", postings(db, "10", 2));			// the indicators are left out
			assertEquals("", postings(db, "river", 3));		// a phrase index holds whole fields
			assertEquals(3, db.getLargestRecordNumber());
			// Records are numbered in load order, so record 2 is id2.
			DataDir r = new DataDir(db.getRecord(2, "F", null));
			assertEquals("id2", r.find(1).getString());
		}
		finally {
			db.close();
		}
	}

	@Test
	void postingsCarryTheWordPositions() throws Throwable {
		load("p", desc("p", ""), records("in.ber", rec("n", "a", "black cat dog", null),
			rec("n", "b", "cat dog cat", null)));
		NewtonDatabase db = open("p");
		try {
			Term t = (Term)db.findTerm("cat", "newtonId=2", null);
			List l = db.getList(t);
			assertEquals(2, l.nextRecno());
			// "cat dog cat" holds "cat" at words 1 and 3, counting from 1, so there are two
			// positions; in "black cat dog" it is word 2.
			assertEquals(2, l.numExtensions(db.getProx("2=1")));
			BitSet pos = l.getProxInfo(db.getProx("2=1"), null);
			assertEquals("{1, 3}", pos.toString());
			assertEquals(1, l.nextRecno());
			assertEquals("{2}", l.getProxInfo(db.getProx("2=1"), null).toString());
		}
		finally {
			db.close();
		}
	}

	@Test
	void updatesReplaceAndDeleteByIdAndTheJournalReplaysWhatWasNotWritten() throws Throwable {
		String desc = desc("u", "");
		load("u", desc, records("in.ber", rec("n", "id1", "first title", null),
			rec("n", "id2", "second title", null), rec("n", "id3", "third title", null)));
		Bartlett b = load("u", desc, records("upd.ber", rec("c", "id2", "second edition", null),
			rec("d", "id3", "third title", null), rec("n", "id4", "fourth title", null)));
		// id2 is replaced (status c), id3 deleted (status d) and id4 added (status n); once the
		// load ends the journal is empty.
		assertEquals(1, b.getNumAdded());
		assertEquals(1, b.getNumReplaced());
		assertEquals(1, b.getNumDeleted());
		assertEquals(0, new File(dir.toFile(), "u.journal").length());

		// a change journalled but never written, as when the loader stops half way
		TransactionJournal tj = new TransactionJournal(dir.resolve("u.journal").toString());
		// A delete of id1 is journalled but not applied; reopening the journal and calling resync
		// applies it, and commit empties the file again.
		tj.append(2, desc, dir.resolve("u.hedr").toString(), rec("d", "id1", "", null));
		tj = new TransactionJournal(dir.resolve("u.journal").toString());
		tj.resync();
		tj.commit();
		assertEquals(0, new File(dir.toFile(), "u.journal").length());

		NewtonDatabase db = open("u");
		try {
			// id4 got record number 4, and the deleted numbers 1 and 3 stay empty.
			assertEquals(4, db.getLargestRecordNumber());	// deleted numbers stay empty
			assertNull(db.getRecord(1, "F", null));
			assertNull(db.getRecord(3, "F", null));
			// After the replace, delete and journal delete, only record 4 still has "title" as a
			// title word.
			assertEquals("4", postings(db, "title", 2));
			assertEquals("2", postings(db, "edition", 2));
			// The replaced record's old phrase "second title" is gone from the phrase index too.
			assertEquals("", postings(db, "second", 3));
			assertEquals("", postings(db, "third", 2));
			assertEquals("", postings(db, "first", 2));
		}
		finally {
			db.close();
		}
	}

	@Test
	void aBadRecordIsCountedAndReported() throws Throwable {
		String desc = desc("b", "");
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		new BerString(rec("n", "x1", "one", null)).writeBerString(in);
		in.write(new byte[] {0x30, 0x03, 0x04, 0x05, 0x41});	// its content runs past its end
		new BerString(rec("n", "x2", "two", null)).writeBerString(in);
		Path p = dir.resolve("bad.ber");
		Files.write(p, in.toByteArray());
		Bartlett b = load("b", desc, p.toString());
		// The records before and after the damaged one are both loaded, and the damaged one is
		// counted and written to the bad-record file.
		assertEquals(2, b.getNumAdded());
		assertEquals(1, b.getNumBadRecs());
		assertTrue(Files.readString(dir.resolve("b.bad")).contains("bad record 2"));
		// Without -d no description is given, and the constructor throws
		// MissingParameterException.
		assertThrows(MissingParameterException.class, () -> new Bartlett(new String[] {"b", "-i" + p}));
	}

	@Test
	void newRecordsGoToTheLastPartitionAndChangesStayWhereTheirRecordIs() throws Throwable {
		String d1 = desc("p1", ""), d2 = desc("p2", "");
		Path top = dir.resolve("top.ini");
		// The top description only lists two partition descriptions, and loading it fills both
		// partitions.
		Files.writeString(top, "[DB]\nname = top\n[Partitions]\nDatabase1 = " + d1 + "\nDatabase2 = " + d2 + "\n");
		load("p1", d1, records("a.ber", rec("n", "k1", "alpha", null)));
		// k1 is already in p1, so it is replaced there; k2 is new and goes to p2, the last
		// partition.
		Bartlett b = load("top", top.toString(), records("b.ber", rec("n", "k1", "alpha beta", null),
			rec("n", "k2", "gamma", null)));
		assertEquals(2, b.getDBReporters().length);
		assertEquals(1, b.getNumReplaced());
		NewtonDatabase db1 = open("p1"), db2 = open("p2");
		try {
			// Each partition numbers its own records, so both hits are record 1.
			assertEquals("1", postings(db1, "beta", 2));
			assertEquals("1", postings(db2, "gamma", 2));
			assertEquals("", postings(db2, "beta", 2));
		}
		finally {
			db1.close();
			db2.close();
		}
	}

	@Test
	void validateReportsWhatTheLoaderWroteAndFindsADamagedPostingList() throws Throwable {
		String desc = desc("v", "");
		Bartlett b = load("v", desc, records("in.ber", rec("n", "1", "red green", "colours"),
			rec("n", "2", "green blue", null)));
		// validate reads back the same description, and its term, region and record counts must
		// match what the loader reported.
		validate v = new validate(new String[] {"v", "-ini" + desc, "-all"});
		v.run();
		assertEquals(b.getDBReporters()[0].getNumTerms(), v.getDBReporter().getNumTerms());
		assertEquals(b.getDBReporters()[0].getNumRegions(), v.getDBReporter().getNumRegions());
		assertEquals(2, v.getDBReporter().getNumRecs());
		RandomAccessFile post = new RandomAccessFile(dir.resolve("v.post").toFile(), "rw");
		// Overwriting one byte inside the posting file makes a second validate run throw
		// IllegalStateException.
		post.seek(4096 + 8 + 3);		// the id of the first list
		post.write(99);
		post.close();
		assertThrows(IllegalStateException.class, () -> new validate(new String[] {"v", "-ini" + desc, "-all"}).run());
	}
}
