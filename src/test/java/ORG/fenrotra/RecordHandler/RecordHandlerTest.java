/*
 * Exercises record handlers obtained by name from RecordHandler.getHandler. Each handler gets its
 * input through Input, hands out raw records through loadRecord until it returns null, and
 * converts them with toDataDir and fromDataDir. Its counters (records read, skipped and garbage
 * bytes) are checked afterwards. Inputs are the Latin-1 sample.mrc resource, byte streams built in
 * memory, and the shared books database's header file.
 */
package ORG.fenrotra.RecordHandler;

import static org.junit.jupiter.api.Assertions.*;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.zbase.server.ZBaseSite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The record handlers: USMARC (ISO 2709) to MARC-in-BER and back, BER files, the factory.
 * sample.mrc holds three records made for these tests with yaz-marcdump (Latin-1 text).
 */
class RecordHandlerTest {

	private static File sample() throws Exception {
		// toURI decodes any escaped characters in the resource URL before it becomes a file path.
		return new File(RecordHandlerTest.class.getResource("sample.mrc").toURI());
	}

	private static String text(DataDir d) {
		return d.getString();
	}

	/** Job: an ISO 2709 file becomes DataDir records and back, byte for byte. */
	@Test
	void usmarcFileRoundTripsThroughDataDir() throws Exception {
		RecordHandler rh = RecordHandler.getHandler("USMARC");
		rh.Input(sample().getPath());
		List<DataDir> dirs = new ArrayList<>();
		byte[] rec;
		while ((rec = rh.loadRecord()) != null) {
			DataDir dir = rh.toDataDir(rec);
			// Every record must convert to DataDir and back to exactly the bytes that were read.
			assertArrayEquals(rec, rh.fromDataDir(dir), "record " + (dirs.size() + 1));
			dirs.add(dir);
		}
		assertEquals(3, dirs.size());
		assertEquals(3, rh.getNumRecordsRead());
		assertEquals(3, rh.getNumRecordsConverted());
		assertEquals(3, rh.getNumRecordsMade());
		// Bytes read equal the file length and the garbage count is zero, so the file holds
		// nothing but the three records.
		assertEquals((int) sample().length(), rh.getNumBytesRead());
		assertEquals(0, rh.getNumGarbageBytesRead());

		// the layout the formatters read
		DataDir first = dirs.get(0);
		assertEquals("cam a a ", text(first.find(0, 2)));
		assertEquals("rf000001", text(first.find(1)));
		DataDir f245 = first.find(245);
		assertEquals(1, f245.form());
		assertEquals("10", text(f245.find(0)));
		// One slot more than the three subfields expected, so a fourth subfield would show up as a
		// non-null entry.
		String[] subs = new String[4];
		int i = 0;
		for (DataDir sf = f245.child().next(); sf != null; sf = sf.next())
			subs[i++] = sf.fldid() + "=" + new String(sf.data(), StandardCharsets.ISO_8859_1);
		assertArrayEquals(new String[] {"1=Caf\u00e9 society :", "2=essais sur le caf\u00e9 /", "3=J\u00f6rg M\u00fcller.", null}, subs);
		assertEquals("1", text(dirs.get(1).find(22).find(29)));	// subfield $2 is 27 + 2
		assertEquals("ngmaa ic", text(dirs.get(2).find(0, 2)));
	}

	@Test
	void fromDataDirLeavesOutFieldsWithNoMarcTag() throws Exception {
		RecordHandler rh = RecordHandler.getHandler("usmarc");
		// With no input, loadRecord returns null at once, and toDataDir still works on bytes
		// passed in directly.
		rh.Input(null);
		assertNull(rh.loadRecord());
		byte[] all = Files.readAllBytes(sample().toPath());
		// An ISO 2709 record begins with its total length in five ASCII digits, so this copy is
		// exactly the first record.
		byte[] rec = Arrays.copyOf(all, Integer.parseInt(new String(all, 0, 5, StandardCharsets.US_ASCII)));
		DataDir dir = rh.toDataDir(rec);
		dir.add(1064, 2, "12345");		// as PSPI adds beside the record
		// Field 1064 has no MARC tag, so the rebuilt record must equal the original.
		assertArrayEquals(rec, rh.fromDataDir(dir));
	}

	@Test
	void badMarcIsReportedAndGarbageCounted() throws Exception {
		byte[] all = Files.readAllBytes(sample().toPath());
		int len1 = Integer.parseInt(new String(all, 0, 5, StandardCharsets.US_ASCII));
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Garbage adds up to 3: the CR LF before the first record and the newline between records.
		// The 40-byte truncated second record throws instead of being counted.
		buf.write("\r\n".getBytes());
		buf.write(all, 0, len1);
		buf.write('\n');
		buf.write(all, len1, 40);		// the second record, cut short
		RecordHandler rh = RecordHandler.getHandler("MARC");
		rh.Input(new ByteArrayInputStream(buf.toByteArray()), null);
		assertNotNull(rh.loadRecord());
		assertThrows(MalformedRecordException.class, rh::loadRecord);
		assertNull(rh.loadRecord());
		assertEquals(3, rh.getNumGarbageBytesRead());

		byte[] bad = Arrays.copyOf(all, len1);
		// The leader's base address must be digits; a letter there makes toDataDir throw.
		bad[13] = 'x';					// base address
		assertThrows(MalformedRecordException.class, () -> rh.toDataDir(bad));
		byte[] badCode = Arrays.copyOf(all, len1);
		// Finds the subfield delimiter 0x1F followed by code b; the code, not the delimiter, is
		// replaced by '#'.
		int at = new String(badCode, StandardCharsets.ISO_8859_1).indexOf("\u001fbessais");
		badCode[at + 1] = '#';
		assertThrows(MalformedRecordException.class, () -> rh.toDataDir(badCode));
	}

	/** Keeps records whose field 1 is "keep". */
	public static class KeepFilter implements RecordFilter {
		public boolean isKeeper(DataDir record) { return "keep".equals(record.getData(1)); }
		/**
		 * Never consulted here, because the ini sets isDataDirFilter, which routes records to the
		 * DataDir overload.
		 */
		public boolean isKeeper(BerString record) { return false; }
	}

	@Test
	void berFilesAreReadWithPaddingAndFilter() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		for (String s : new String[] {"keep", "drop", "keep"}) {
			DataDir d = new DataDir(0, 1);
			d.add(1, 2, s);
			buf.write(new BerString(d).record());
			// One zero byte after each record acts as padding; the three bytes make up the garbage
			// count checked below.
			buf.write(0);
		}
		IniFile ini = new IniFile(new ByteArrayInputStream(("[HandleBER]\nisDataDirFilter = true\nrecordFilter = "
			+ KeepFilter.class.getName() + "\n").getBytes()));
		HandleBER rh = (HandleBER) RecordHandler.getHandler("BER");
		rh.Input(new ByteArrayInputStream(buf.toByteArray()), ini);
		// The first load returns the first "keep" record; the second skips "drop" and returns the
		// third; the third load returns null.
		assertEquals("keep", rh.toDataDir(rh.loadRecord()).getData(1));
		assertNotNull(rh.loadRecord());
		assertNull(rh.loadRecord());
		assertEquals(3, rh.getNumRecordsRead());
		assertEquals(1, rh.numRecordsSkipped);
		assertEquals(3, rh.getNumGarbageBytesRead());
		// A BER SEQUENCE header that claims 5 content bytes but is followed by only one.
		assertThrows(MalformedRecordException.class, () -> rh.toDataDir(new byte[] {0x30, 0x05, 1}));
	}

	/** Job: a Newton database read back through its header file, whole and through a filter. */
	@Test
	void dbRecordsAreReadUpToTheLastAndRefusedOnesSkipped() throws Exception {
		String hedr = ZBaseSite.shared().dir.resolve("data/books.hedr").toString();
		HandleDB all = (HandleDB) RecordHandler.getHandler("PDB");
		all.Input(hedr);
		int n = 0;
		while (all.loadRecord() != null)
			n++;
		assertEquals(30, n);
		// percentDone reaches 100 once the last record has been read.
		assertEquals(100, all.percentDone());
		IniFile ini = new IniFile(new ByteArrayInputStream(("[HandleDB]\nrecordFilter = "
			+ KeepFilter.class.getName() + "\n").getBytes()));
		HandleDB none = (HandleDB) RecordHandler.getHandler("PDB");
		none.Input(hedr, ini);
		// No book record's field 1 is "keep", so all 30 are skipped; the timeout bounds the
		// skipping loop if it never ends.
		assertNull(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> none.loadRecord()));
		assertEquals(30, none.numRecordsSkipped);
	}

	@Test
	void factoryMapsNamesToClasses() throws Exception {
		// "PDB" and "DB" both map to HandleDB and "MARC" to HandleUSMARC; an unknown name or null
		// throws UnrecognizedRecordHandlerException.
		assertEquals("HandleDB", RecordHandler.getHandler("PDB").getClass().getSimpleName());
		assertEquals("HandleDB", RecordHandler.getHandler("DB").getClass().getSimpleName());
		assertEquals("HandleUSMARC", RecordHandler.getHandler("MARC").getClass().getSimpleName());
		assertThrows(UnrecognizedRecordHandlerException.class, () -> RecordHandler.getHandler("NOSUCH"));
		assertThrows(UnrecognizedRecordHandlerException.class, () -> RecordHandler.getHandler(null));
	}
}
