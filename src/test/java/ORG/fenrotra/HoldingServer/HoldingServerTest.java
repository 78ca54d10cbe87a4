package ORG.fenrotra.HoldingServer;

import static org.junit.jupiter.api.Assertions.*;

import ORG.fenrotra.Newton.db.light.holdings.IHB;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.opserve.OpsSite;
import ORG.fenrotra.util.IniFile;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/**
 * The holdings jobs on the site's sample data (site/ini/HoldingServer.ini): HoldingServer with
 * HoldingClient, InstData's dump, HoldingInfo on standard input. Then the rules of HoldingInfo
 * (levels, ownership, suppliers, group errors) and the request types over the wire format, for
 * the user OCL (institution 1, Ohio, group OHIO).
 */
class HoldingServerTest {

	@BeforeAll
	static void load() throws Exception {
		IniFile ini = new IniFile("site/ini/HoldingServer.ini");
		assertTrue(InstData.initInstData(ini, InstData.INSTDATA_SECTION));
		IHB.initIHB(ini, "IHB");
	}

	@Test
	void holdingServerAnswersHoldingClient(@TempDir(cleanup = CleanupMode.ON_SUCCESS) Path dir) throws Exception {
		try (OpsSite site = new OpsSite(dir)) {
			int port = OpsSite.freePort();
			Path ini = site.write("HoldingServer.ini", Files.readString(Path.of("site/ini/HoldingServer.ini"))
				.replace("port = 6300", "port = " + port));
			Process server = site.start("HoldingServer", "ORG.fenrotra.HoldingServer.HoldingServer", ini.toString());
			OpsSite.waitFor("HoldingServer", () -> {
				try (Socket s = new Socket("localhost", port)) {
					return true;
				} catch (Exception e) {
					return false;
				}
			}, 20000);
			Path cmds = site.write("cmds", "holdinginfo 2 1 1 5\nholdinginfo 2 2 1234-5678\nquit\n");
			Process client = site.start("client", "ORG.fenrotra.HoldingServer.HoldingClient", "-hlocalhost", "-p" + port, "-i" + cmds);
			assertTrue(client.waitFor(20, TimeUnit.SECONDS));
			String out = site.logText("client.out");
			int issn = out.indexOf("holdinginfo 2 2");
			String byRecno = out.substring(0, issn), byIssn = out.substring(issn);
			assertTrue(byRecno.contains("Holdings #1:\nLibrary owns: Y\nCountry: US\n  State: OH\n    Institution: OCL\n      Name: Sample Library\n      Supplier: Y\n"), out);
			assertTrue(byRecno.contains("Country: CA\n  State: ON\n    Institution: ONA\n      Name: Ottawa Library\n"), out);
			assertTrue(byRecno.contains("Holdings #2:\nNo holdings"), out);
			assertTrue(byIssn.contains("Holdings #1:\nLibrary owns: N\nGroup owns: N\nCountry: US\n  State: OH\n    Institution: OHA\n"), out);
			assertTrue(byIssn.contains("Country: GB\n  State: EN\n    Institution: GBA\n"), out);
			server.destroy();
		}
	}

	@Test
	void instDataAndHoldingInfoMains(@TempDir(cleanup = CleanupMode.ON_SUCCESS) Path dir) throws Exception {
		try (OpsSite site = new OpsSite(dir)) {
			Process dump = site.start("InstData", "ORG.fenrotra.HoldingServer.InstData", "site/ini/HoldingServer.ini", "-d");
			assertTrue(dump.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, dump.exitValue());
			String out = site.logText("InstData.out");
			assertEquals(-1, out.indexOf("logInit"), out);   // -d names no log file
			assertTrue(out.contains("InstInfo: InstNum(1) InstSym(OCL) InstName(Sample Library) State(OH) Country(US) ILLStatus(S) InstType(F)\n\tGroupSyms(OHIO\0\0) GACs(OHIO) GACULs(null)"), out);
			assertTrue(out.contains("GroupInfo: GroupSymbol(GLUL) GroupName(Great Lakes Union List) GroupType(2) NumOfInsts(2)"), out);
			assertTrue(out.contains("Region(OH) States(IN MI PA KY WV)"), out);
			// -debug traces on standard output; no arguments give the usage line
			Process debug = site.start("debug", "ORG.fenrotra.HoldingServer.InstData", "site/ini/HoldingServer.ini", "-debug");
			Process usage = site.start("usage", "ORG.fenrotra.HoldingServer.InstData");
			assertTrue(debug.waitFor(20, TimeUnit.SECONDS) && usage.waitFor(20, TimeUnit.SECONDS));
			assertTrue(site.logText("debug.out").contains("instsym = (OCL); instnum = (1)"), site.logText("debug.out"));
			assertTrue(site.logText("usage.out").startsWith("Usage: java ORG.fenrotra.HoldingServer.InstData"), site.logText("usage.out"));

			Process info = site.startPiped("ORG.fenrotra.HoldingServer.HoldingInfo", "site/ini/HoldingServer.ini");
			info.getOutputStream().write("2\n5\nq\n".getBytes(StandardCharsets.ISO_8859_1));
			info.getOutputStream().close();
			assertTrue(info.waitFor(20, TimeUnit.SECONDS));
			out = new String(info.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
			// [TestData]: names, minimal level, as OCL in group OHIO
			assertTrue(out.contains("Rec#: 2\nLibrary owns: N\nGroup owns: N\nCountry: US\n  State: OH\n    Institution: OHA\n      Name: Akron Public Library\n"), out);
			assertTrue(out.contains("Rec#: 5\nNo holdings"), out);
		}
	}

	/** The holdings of a record for OCL in Ohio. */
	static DataDir holding(int recno, int infoType, char level, long inst, String group) {
		return new DataDir(new HoldingInfo(IHB.getBitSet(recno), infoType, level, inst, group, "OH").getHoldingData());
	}

	/** The institution symbols of a holdings record, in order. */
	static List<String> syms(DataDir holding) {
		List<String> syms = new ArrayList<>();
		for (DataDir c = holding.find(1); c != null; c = c.findNext(1, (byte) -1))
			for (DataDir s = c.find(3); s != null; s = s.findNext(3, (byte) -1))
				for (DataDir i = s.find(5); i != null; i = i.findNext(5, (byte) -1))
					syms.add(i.getString());
		return syms;
	}

	@Test
	void holdingLevels() {
		// minimal: all holders up to 20 (the US first), else the user's state when it has 10,
		// else the user's region when it has 10
		assertEquals(List.of("OCL", "OHA", "INA", "NYA", "ONA"), syms(holding(1, 2, 'm', 1, null)));
		assertEquals(List.of("OCL", "OHA", "OHB", "OHC", "OHD", "OHE", "OHF", "OHG", "OHH", "OHK", "OHL"), syms(holding(3, 2, 'm', 1, null)));
		assertEquals(List.of("OHA", "OHB", "OHC", "OHD", "OHE", "OHF", "INA", "INB", "INC", "KYA", "MIA", "MIB", "PAA", "PAB"),
			syms(holding(4, 2, 'M', 1, null)));
		// region: the user's state and its region; all: every holder, the user's state first
		assertEquals(19, syms(holding(3, 2, 'R', 1, null)).size());
		List<String> all = syms(holding(3, 2, 'A', 1, null));
		assertEquals(26, all.size());
		assertEquals(List.of("OCL", "CAA", "ONA", "DEA", "GBA"), List.of(all.get(0), all.get(11), all.get(23), all.get(24), all.get(25)));
		// group: the holders in the user's group, and group ownership
		DataDir group = holding(2, 2, 'g', 1, "OHIO");
		assertEquals(List.of("OHA", "OHB", "OHG"), syms(group));
		assertNull(group.getData(2));
		assertEquals("Y", group.getData(5));
		// none: a no-holdings record; so is a record without holders
		assertEquals("Y", holding(1, 2, 'N', 1, null).getData(4));
		assertEquals("Y", holding(5, 2, 'A', 1, null).getData(4));
	}

	@Test
	void holdingRules() {
		// info types: 1 only whether the user's library owns it, 3 no names, 0 names and the bits
		DataDir owns = holding(1, 1, 'm', 1, null);
		assertEquals("Y", owns.getData(2));
		assertNull(owns.find(1));
		assertEquals(List.of("N", "N"), List.of(holding(2, 1, 'm', 1, null).getData(2), holding(2, 1, 'm', 1, null).getData(5)));
		assertNull(holding(1, 3, 'm', 1, null).find(1).find(3).find(7));
		assertArrayEquals(new byte[] {0x60, 0x08, 0x08, (byte) 0x80}, holding(1, 0, 'm', 1, null).find(3).data());
		// suppliers: an ILL non-supplier never; a selective library only for users sharing a group
		DataDir ny = new DataDir(new HoldingInfo(IHB.getBitSet(2), 2, 'A', 20, null, "NY").getHoldingData());
		assertEquals("Y N N", supplier(ny, "OHA") + " " + supplier(ny, "OHG") + " " + supplier(ny, "OHH"));
		assertEquals("Y", supplier(holding(2, 2, 'A', 1, null), "OHG"));
		// errors: unknown user, bad level, groups that are not the user's, unknown or a union list
		// (no state given: a state given is written into the user's shared InstInfo)
		for (Object[] e : new Object[][] {{99L, 'm', null, HoldingInfo.INVALID_INST}, {1L, 'z', null, HoldingInfo.INVALID_HOLDING_LEVEL},
				{1L, 'g', null, HoldingInfo.BAD_GROUP_SYMBOL}, {1L, 'g', "XXXX", HoldingInfo.BAD_GROUP_SYMBOL},
				{1L, 'g', "GLUL", HoldingInfo.GROUP_IS_UL}, {20L, 'g', "OHIO", HoldingInfo.NOT_IN_GROUP}}) {
			HoldingInfo h = new HoldingInfo(IHB.getBitSet(2), 2, (Character)e[1], (Long)e[0], (String)e[2], null);
			assertEquals("Y", new DataDir(h.getHoldingData()).getData(4));
			assertEquals((int)(Short)e[3], h.ErrorCode);
		}
	}

	/** The supplier flag (Y or N) of an institution in a holdings record. */
	static String supplier(DataDir holding, String sym) {
		for (DataDir c = holding.find(1); c != null; c = c.findNext(1, (byte) -1))
			for (DataDir s = c.find(3); s != null; s = s.findNext(3, (byte) -1))
				for (DataDir i = s.find(5); i != null; i = i.findNext(5, (byte) -1))
					if (sym.equals(i.getString()))
						return String.valueOf((char) i.findNext(8, (byte) -1).getInt());
		return null;
	}

	@Test
	void requestTypesOverTheWire() throws Exception {
		HoldingInfoClient client = new HoldingInfoClient();
		// by record numbers, as OCL given by symbol
		client.Response(serve(client.Request("t1", 1, new int[] {1, 5}, null, 1, 'm', 0, "OCL", "OH", null)));
		assertEquals(List.of("t1", 1, 2), List.of(client.TransactionID, client.StatusCode, client.HoldingDatas.length));
		assertEquals("Y", new DataDir(client.HoldingDatas[0]).getData(2));
		assertEquals("Y", new DataDir(client.HoldingDatas[1]).getData(4));
		// by ISSNs, as institution 1 given by number; an unknown ISSN has no holdings
		client.Response(serve(client.Request(null, 2, null, new String[] {"0028-0836", "9999-9999"}, 2, 'm', 1, null, "OH", null)));
		assertEquals(14, syms(new DataDir(client.HoldingDatas[0])).size());
		assertEquals("Y", new DataDir(client.HoldingDatas[1]).getData(4));
		// an unknown institution gets a bare no-holdings record; nothing to ask for, no request
		client.Response(serve(client.Request(null, 1, new int[] {1}, null, 1, 'm', 0, "ZZZ", "OH", null)));
		assertNull(client.HoldingDatas);
		assertNull(client.Request(null, 2, new int[] {1}, null, 1, 'm', 1, null, null, null));

		ByteArrayOutputStream b = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(b, true));
		try {
			client.Response(serve(client.Request(null, 1, new int[] {1}, null, 0, 'm', 1, null, "OH", null)));
			client.dumpHoldingInfo();
		} finally {
			System.setOut(out);
		}
		assertTrue(b.toString().contains("Holdings #1:\nLibrary owns: Y\n"), b.toString());
		assertTrue(b.toString().contains("Holding bits: 1 2 12 20 24"), b.toString());
	}

	/** The server's answer to a request (TransactionHandler, on a thread of its own as it names it). */
	static BerString serve(BerString request) throws InterruptedException {
		TransactionHandler th = new TransactionHandler();
		Thread t = new Thread(() -> th.handle(request));
		t.start();
		t.join();
		return th.response;
	}
}
