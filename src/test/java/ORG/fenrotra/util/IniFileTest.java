/*
 * Tests IniFile's case-insensitive lookups and defaults, its #include handling, name resolution
 * against a static root directory, and editing through putValue and writeIniFile. Input comes from
 * a byte stream or from files written into the per-test temp dir in ISO-8859-1.
 */
package ORG.fenrotra.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IniFileTest
{
    @TempDir
    Path dir;

    /**
     * Parent directories are created so nested names such as inc/common.ini work.
     */
    private String write(String name, String text) throws Exception
    {
        Path p = dir.resolve(name);
        Files.createDirectories(p.getParent());
        Files.write(p, text.getBytes(StandardCharsets.ISO_8859_1));
        return p.toString();
    }

    @Test
    void lookupsIgnoreCaseAndReturnDefaults() throws Exception
    {
        // Section and key names come back lower-cased and in file order. Values lose surrounding
        // blanks but keep their quotes, and the leading # line sets no key.
        IniFile ini = new IniFile(new ByteArrayInputStream((
            "# comment = no\n[LockServer]\nHost = alpha \nPort=2100\nempty =\nbad = x1\nflag = Yes\n"
            + "[Import]\nrecordSyntax = \"USMARC\"\n").getBytes(StandardCharsets.ISO_8859_1)));

        assertEquals("alpha", ini.getValue("lockserver", "HOST"));
        assertEquals("\"USMARC\"", ini.getValue("IMPORT", "recordsyntax"));
        assertEquals(2100, ini.getIntValue("LockServer", "port", 0));
        assertTrue(ini.getBooleanValue("lockserver", "FLAG", false));
        assertEquals(List.of("lockserver", "import"), Collections.list(ini.getSections()));
        assertArrayEquals(new String[] {"host", "port", "empty", "bad", "flag"},
                          ini.getSection("LOCKSERVER").getKeys());

        // A fresh String object lets assertSame prove the caller's own default comes back, not an
        // equal copy.
        String def = new String("dflt");
        assertSame(def, ini.getStringValue("LockServer", "missing", def));
        // An empty value counts as missing.
        assertSame(def, ini.getValue("LockServer", "empty", def));
        assertSame(def, ini.getValue("NoSection", "host", def));
        // x1 doesn't parse as an int, so the default 7 comes back.
        assertEquals(7, ini.getIntValue("LockServer", "bad", 7));
        assertNull(ini.getValue("LockServer", "missing"));
        assertNull(ini.getValue("comment", "no"));
        assertNull(ini.getSection("NoSection"));
        // Unlike getValue, getStringValue without a default throws on a missing key, both on the
        // file and on a section.
        assertThrows(IniMissingValueException.class, () -> ini.getStringValue("LockServer", "missing"));
        assertThrows(IniMissingValueException.class, () -> ini.getSection("lockserver").getStringValue("missing"));
        assertThrows(FileNotFoundException.class, () -> new IniFile(dir.resolve("none.ini").toString()));
    }

    @Test
    void includesFillGapsAndAreListed() throws Exception
    {
        String inc = write("inc/common.ini", "[DB]\nfilename = common.pdb\nname = common\n[Bartlett]\nnipOutputFile = nip.out\n");
        // The main file's own name=own wins over the included name=common, while keys and sections
        // found only in the include are added. The missing gone.ini raises nothing but is still
        // listed.
        String main = write("main.ini", "[db]\nName = own\n#include inc/common.ini\n#include gone.ini\n");

        IniFile ini = new IniFile(main);
        assertEquals("own", ini.getValue("DB", "name"));
        assertEquals("common.pdb", ini.getValue("DB", "filename"));
        assertEquals("nip.out", ini.getValue("Bartlett", "nipOutputFile"));
        Vector names = ini.getAllIncludeFileNames();
        assertEquals(2, names.size());
        // Canonical paths are compared so that differences in path spelling don't matter.
        assertEquals(new File(inc).getCanonicalPath(), new File((String)names.elementAt(0)).getCanonicalPath());
        assertFalse(new File((String)names.elementAt(1)).exists());
    }

    @Test
    void relativeNamesResolveAgainstRootDir() throws Exception
    {
        String path = write("servers/z.ini", "[Server]\nport = 210\n");
        try
        {
            // rootDir is static, so the finally resets it to null; otherwise later tests would
            // resolve relative names against this temp dir.
            IniFile.setRootDir(dir.toString());
            assertTrue(IniFile.rootDir.endsWith(File.separator));
            IniFile ini = new IniFile("servers/z.ini");
            assertEquals(210, ini.getIntValue("server", "port", 0));
            // origFilename keeps the relative name as given, while fileName holds the path
            // resolved under the root.
            assertEquals("servers/z.ini", ini.origFilename());
            assertEquals(new File(path).getCanonicalPath(), new File(ini.fileName).getCanonicalPath());
        }
        finally
        {
            IniFile.setRootDir(null);
        }
    }

    @Test
    void putValueAndWriteIniFileRoundTrip() throws Exception
    {
        String path = write("desc.ini", "# desc\n[DB]\nFileName = old.pdb\nname = x\n\n[Other]\na = 1\n");
        // Without the second constructor argument, putValue refuses and returns false; with true,
        // it accepts.
        assertFalse(new IniFile(path).putValue("DB", "filename", "no.pdb"));

        IniFile ini = new IniFile(path, true);
        // The key matches regardless of case, and the written file keeps its original spelling
        // FileName.
        assertTrue(ini.putValue("db", "FILENAME", "/data/new.pdb"));
        assertTrue(ini.putValue("DB", "InputRecordType", "USMARC"));
        assertTrue(ini.putValue("LockServer", "host", "localhost"));
        assertEquals("/data/new.pdb", ini.getValue("DB", "filename"));
        // writeIniFile writes back to the same path, and the leading # desc comment survives.
        ini.writeIniFile();

        IniFile back = new IniFile(path);
        assertEquals("/data/new.pdb", back.getValue("db", "filename"));
        assertEquals("USMARC", back.getValue("db", "inputrecordtype"));
        assertEquals("x", back.getValue("db", "name"));
        assertEquals("1", back.getValue("other", "a"));
        assertEquals("localhost", back.getValue("lockserver", "host"));
        String text = new String(Files.readAllBytes(Path.of(path)), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("# desc"));
        assertTrue(text.contains("FileName = /data/new.pdb"));
    }
}
