package ORG.fenrotra.mantis;

import static org.junit.jupiter.api.Assertions.*;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.mantis.hooks.CheckURLHook;
import ORG.fenrotra.mantis.hooks.DCElementHook;
import ORG.fenrotra.mantis.hooks.FormatDateHook;
import ORG.fenrotra.mantis.hooks.RequiredFieldHook;
import ORG.fenrotra.mantis.hooks.URL;
import ORG.fenrotra.mantis.hooks.VerifyNumericHook;
import ORG.fenrotra.mantis.hooks.VerifyUSZipCodeHook;
import ORG.fenrotra.mantis.util.Util;
import ORG.fenrotra.mantisbase.util.TagFile;
import ORG.fenrotra.mantisbase.util.XMLTranslater;
import ORG.fenrotra.xml.om.Document;
import ORG.fenrotra.xml.om.Element;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Vector;
import java.util.function.Supplier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the editor's jobs rest on: the checks of the template hooks, the MARC to Dublin Core
 * translation and back (run through MantisXML's hook pipeline, as the verbs run it), and the
 * record file reader of the online update.
 */
class MantisRulesTest
{
    /** An element as a template holds it: its value in RDF:Value. */
    static Element field(String name, String value) {
        return new XMLTranslater().toDoc("<" + name + "><RDF:Value>" + value + "</RDF:Value></" + name + ">").getRoot();
    }

    /** True when the hook finds fault with the value on the action. */
    static boolean fails(Supplier<MantisHook> hook, String action, String value) {
        MantisHook h = hook.get();
        Element el = field("DC:Field", value);
        boolean error = h.run(action, el, null);
        assertEquals(error, XMLTranslater.toSGML(el).contains("MANTIS:error"), "the error is put in the element");
        return error;
    }

    @Test
    void hookChecks() {
        // required: an empty value fails, but only when the form was edited
        assertTrue(fails(RequiredFieldHook::new, "edited", ""));
        assertFalse(fails(RequiredFieldHook::new, "edited", "Rivers"));
        assertFalse(fails(RequiredFieldHook::new, "display", ""));
        // numeric: digits only; empty passes
        assertTrue(fails(VerifyNumericHook::new, "edited", "19x9"));
        assertFalse(fails(VerifyNumericHook::new, "edited", "1999"));
        // URL: http:// and no inner spaces; empty passes
        assertTrue(fails(CheckURLHook::new, "edited", "www.example.org"));
        assertTrue(fails(CheckURLHook::new, "edited", "http://example.org/a b"));
        assertFalse(fails(CheckURLHook::new, "edited", "http://example.org/ab"));
        // US zip code: ##### or #####-####, on every action
        assertFalse(fails(VerifyUSZipCodeHook::new, "display", "43017"));
        assertFalse(fails(VerifyUSZipCodeHook::new, "display", "43017-3395"));
        assertTrue(fails(VerifyUSZipCodeHook::new, "display", "4301"));
        assertTrue(fails(VerifyUSZipCodeHook::new, "display", "43017 3395"));
        // date: no spaces
        assertTrue(fails(FormatDateHook::new, "edited", "1999 12"));
        assertFalse(fails(FormatDateHook::new, "edited", "1999-12"));
    }

    /** The URL hook links a controlled value without http:// and with no prefix set to the value itself. */
    @Test
    void urlHookLinkWithoutPrefix() {
        Element el = new XMLTranslater().toDoc("<DC:Identifier><RDF:Value>example.org/a</RDF:Value>"
            + "<RB:auth><RB:state><RDF:Value>controlled</RDF:Value></RB:state></RB:auth></DC:Identifier>").getRoot();
        ElementInfoObject eio = new ElementInfoObject();
        eio.self = el;
        eio.value = "example.org/a";
        String cell = new URL().displayTableCell("display", eio, new MantisXML(null, (Document) null, new Hashtable()), false, false, new StringBuffer(), "1");
        assertTrue(cell.contains("<a href=\"example.org/a\""), cell);
    }

    /** A URL identifier DCElementHook sees first (no URL recorded yet) is checked: a malformed one fails, a good or blank one passes. */
    @Test
    void dcElementHookChecksFirstUrl() {
        for (String[] c : new String[][] {{"www.example.org", "true"}, {"http://example.org/", "false"}, {"", "false"}}) {
            Document doc = new XMLTranslater().toDoc("<DC:Identifier><MANTIS:hook><RDF:Value>ORG.fenrotra.mantis.hooks.DCElementHook</RDF:Value></MANTIS:hook>"
                + "<DC:Scheme><RDF:Value>URL</RDF:Value></DC:Scheme><RDF:Value>" + c[0] + "</RDF:Value></DC:Identifier>");
            MantisXML xmltree = new MantisXML(doc, (Document) null, new Hashtable());
            DCElementHook h = new DCElementHook();
            h.setupArgs(MantisXML.findChild(doc.getRoot(), "MANTIS:hook"), xmltree);
            assertEquals(Boolean.parseBoolean(c[1]), h.run("edited", doc.getRoot(), xmltree), c[0]);
        }
    }

    /** MARC to flat Dublin Core and back: an edited title goes back into its 245 $a. */
    @Test
    void marcToDublinCoreAndBack() {
        TagFile tf = new TagFile(null, "PCDATA 1\nRDF:Value 4\nMANTIS:token 6\nID 10\nDC:Title 20\nDC:Creator 21\n"
            + "MANTIS:hook 27\nrec 30\n");
        Element template = new XMLTranslater(tf).toDoc(
            "<rec><MANTIS:hook><RDF:Value>ORG.fenrotra.mantis.hooks.MARCToDCTranslator</RDF:Value></MANTIS:hook></rec>").getRoot();
        DataDir marc = new DataDir(0, 1);
        marc.add(1, 2, "ocm0001");
        marc.add(245, 2).add(1, 2, "Old title");
        marc.add(100, 2).add(1, 2, "Hale, Ada");

        DataDir[] dc = MantisXML.fromNative(marc, template, tf, new Hashtable(), null);
        assertSame(marc, dc[1], "the native record is kept for the way back");
        DataDir title = dc[0].find(20);
        assertEquals("Old title", title.find(1).getString());
        assertEquals("ocm0001", dc[0].find(10).find(1).getString());
        assertEquals("Hale, Ada", dc[0].find(21).find(1).getString());

        title.find(1).replace("New title");
        DataDir back = MantisXML.toNative(dc[0], dc[1], template, tf, new Hashtable(), null);
        assertEquals("New title", back.find(245).find(1).getString());
        assertEquals("Hale, Ada", back.find(100).find(1).getString());
    }

    /** "Add constant data": the template's ConstantDataHook puts the constant subject in once, wherever the hook stands. */
    @Test
    void constantDataHooksRunOnce() {
        TagFile tf = new TagFile(null, "PCDATA 1\nRDF:Value 4\nDC:Title 20\nDC:Subject 22\nDC:Date 23\nMANTIS:hook 27\nrec 30\n");
        String hook = "<MANTIS:hook><RDF:Value>ORG.fenrotra.mantis.hooks.ConstantDataHook</RDF:Value></MANTIS:hook>";
        for (String template : new String[] {"<rec><DC:Title>" + hook + "<RDF:Value></RDF:Value></DC:Title><DC:Date><RDF:Value></RDF:Value></DC:Date></rec>",
            "<rec><DC:Title><RDF:Value></RDF:Value>" + hook + "</DC:Title></rec>"}) {
            DataDir constant = new DataDir(0, 1);
            constant.add(22, 2).add(1, 2, "Local history");
            DataDir record = new DataDir(0, 1);
            record.add(20, 2).add(1, 2, "Rivers");
            MantisXML.doConstantDataHooks(constant, record, new XMLTranslater(tf).toDoc(template).getRoot(), "dc", new Hashtable());
            int subjects = 0;
            for (DataDir d = record.child(); d != null; d = d.next())
                subjects += d.fldid() == 22 ? 1 : 0;
            assertEquals(1, subjects, template);
            assertEquals("Rivers", record.find(20).find(1).getString());
        }
    }

    /** A replicated element is cleaned of its copied values, also of the value after a token. */
    @Test
    void cleanEmptiesValueAfterToken() {
        Element el = new XMLTranslater().toDoc("<DC:Creator><MANTIS:token>245/a</MANTIS:token><RDF:Value>Hale, Ada</RDF:Value></DC:Creator>").getRoot();
        MantisXML.clean(el);
        assertEquals("", MantisXML.getValue(el));
        assertNull(MantisXML.findChild(el, "MANTIS:token"));
    }

    /** MARC to Dublin Core and back, unedited: a date from 261 $4 stays there, and no 260 is added. */
    @Test
    void marcDateFrom261StaysOnTheWayBack() {
        TagFile tf = new TagFile(null, "PCDATA 1\nRDF:Value 4\nMANTIS:token 6\nID 10\nDC:Title 20\nDC:Date 22\n"
            + "MANTIS:hook 27\nrec 30\n");
        Element template = new XMLTranslater(tf).toDoc(
            "<rec><MANTIS:hook><RDF:Value>ORG.fenrotra.mantis.hooks.MARCToDCTranslator</RDF:Value></MANTIS:hook></rec>").getRoot();
        DataDir marc = new DataDir(0, 1);
        marc.add(245, 2).add(1, 2, "Films of the year");
        marc.add(261, 2).add(4, 2, "1931");

        DataDir[] dc = MantisXML.fromNative(marc, template, tf, new Hashtable(), null);
        assertEquals("1931", dc[0].find(22).find(1).getString());
        DataDir back = MantisXML.toNative(dc[0], dc[1], template, tf, new Hashtable(), null);
        assertEquals("1931", back.find(261).find(4).getString());
        assertNull(back.find(260));
    }

    /** The update file reader: every record, also copied out; none gives null, not an empty list. */
    @Test
    void readAndWriteRecords(@TempDir Path dir) throws Exception {
        Path in = dir.resolve("update.ber");
        try (FileOutputStream out = new FileOutputStream(in.toFile())) {
            for (String t : new String[] {"one", "two"}) {
                DataDir d = new DataDir(0, 2);
                d.add(20, 2).add(1, 2, t);
                new BerString(d).writeBerString(out);
            }
        }
        Vector recs = Util.readAndWriteRecords(in.toString(), dir.resolve("copy.ber").toString(), dir.resolve("list.txt").toString());
        assertEquals(2, recs.size());
        assertEquals("two", ((DataDir)recs.elementAt(1)).find(20).find(1).getString());
        assertArrayEquals(Files.readAllBytes(in), Files.readAllBytes(dir.resolve("copy.ber")));
        assertTrue(Files.readString(dir.resolve("list.txt")).contains("one"));

        Files.write(dir.resolve("empty.ber"), new byte[0]);
        assertNull(Util.readAndWriteRecords(dir.resolve("empty.ber").toString(), null, null));
        assertNull(Util.readAndWriteRecords(dir.resolve("missing.ber").toString(), null, null));
    }
}
