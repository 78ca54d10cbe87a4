package ORG.fenrotra.Newton.query;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Test fixture: writes a small database in the layout Newton/db/light reads (high-to-low byte
 * order, count rules "restric" of 1 byte and "pos" of 2, every index with 2-byte extensions
 * holding the word position, a stop-word rule, hdir without one-liners, pdir, and an index of one
 * leaf region). Each record is a BER tree whose fields [1] are title words (index 1), [2] author
 * words (index 2) and [3] its language, a word restrictor (eng 1, fre 2) kept with every posting
 * and also indexed as index 3.
 */
class NewtonTestDb {

    static final int BLOCK = 4096;

    /** term + '\0' + index id -> record number (highest first) -> word positions */
    private final TreeMap<String, TreeMap<Integer, ArrayList<Integer>>> postings = new TreeMap<>();

    private final ArrayList<byte[]> records = new ArrayList<>();

    private final ArrayList<Integer> languages = new ArrayList<>();

    /**
     * Adds the next record (numbered from 1) with its title, author and language.
     */
    void add(String title, String author, String language) {
        DataDir rec = new DataDir(16, 0);
        rec.add(1, 2, title);
        rec.add(2, 2, author);
        rec.add(3, 2, language);
        records.add(new BerString(rec).record());
        languages.add(language.equals("eng") ? 1 : 2);
        int recno = records.size();
        index(title, 1, recno);
        index(author, 2, recno);
        index(language, 3, recno);
    }

    byte[] record(int recno) {
        return records.get(recno - 1);
    }

    private void index(String text, int id, int recno) {
        String[] words = text.toLowerCase().split(" ");
        for (int i = 0; i < words.length; i++) {
            postings.computeIfAbsent(words[i] + '\0' + (char) id, k -> new TreeMap<>((a, b) -> b - a))
                .computeIfAbsent(recno, k -> new ArrayList<>()).add(i + 1);
        }
    }

    /**
     * Writes test.hedr, .hdir, .post, .pdir, .indx and test.ini into dir; returns the ini file.
     */
    File write(File dir) throws IOException {
        writeHedr(new File(dir, "test.hedr"));
        writePostAndIndex(new File(dir, "test.post"), new File(dir, "test.pdir"),
            new File(dir, "test.indx"));
        File ini = new File(dir, "test.ini");
        String path = dir.getPath() + File.separator + "test.";
        try (FileOutputStream out = new FileOutputStream(ini)) {
            out.write(("[database]\ndbName = testdb\nhedr = " + path + "hedr\nhdir = " + path
                + "hdir\npost = " + path + "post\npdir = " + path + "pdir\nindx = " + path + "indx\n"
                + "[RichProperties]\ninifile = " + ini.getPath() + "\n"
                + "[attributes]\n1.2.840.10003.3.1 = BIB1attributes\n"
                + "[BIB1attributes]\nmap0 = Title\nmap1 = Author\nmap2 = Language\n"
                + "[Title]\nabbrev = ti:\nuse = 4\nstructure = 2\nalternateId = 1\n"
                + "[Author]\nabbrev = au:\nuse = 1003\nstructure = 2\nalternateId = 2\n"
                + "[Language]\nabbrev = la:\nuse = 54\nstructure = 2\nalternateId = 3\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        }
        return ini;
    }

    private static byte[] region0() {
        byte[] r = new byte[BLOCK];
        putShort(r, 8, BLOCK);
        return r;
    }

    private void writeHedr(File f) throws IOException {
        ArrayList<byte[]> regions = new ArrayList<>();
        byte[] r0 = region0();
        regions.add(r0);
        // rule table: count rules, index rules, restrictor rule, stop words, end
        byte[] rules = new byte[8 + 2 * 22 + 8 + 3 * 26 + 8 + 40 + 8 + 8 + 4 + 8];
        int o = 0;
        putInt(rules, o, 1);
        putInt(rules, o + 4, 8 + 2 * 22);
        System.arraycopy("restric".getBytes(StandardCharsets.ISO_8859_1), 0, rules, o + 12, 7);
        putShort(rules, o + 20, 1);
        System.arraycopy("pos".getBytes(StandardCharsets.ISO_8859_1), 0, rules, o + 34, 3);
        putShort(rules, o + 42, 2);
        o += 8 + 2 * 22;
        putInt(rules, o, 5);
        putInt(rules, o + 4, 8 + 3 * 26);
        for (int i = 0; i < 3; i++) {
            rules[o + 8 + i * 26] = (byte) (i + 1);
            putShort(rules, o + 8 + i * 26 + 22, 2);
        }
        o += 8 + 3 * 26;
        // new-style restrictor rule: index 3, mask 0x0f, values 1 to 2, terms "eng" and "fre"
        putInt(rules, o, 0x0c);
        putInt(rules, o + 4, 8 + 40 + 8);
        rules[o + 8] = 3;
        putInt(rules, o + 18, 0x0f);
        putInt(rules, o + 24, 1);
        putInt(rules, o + 28, 2);
        putShort(rules, o + 40, 8);
        putShort(rules, o + 42, 2);
        System.arraycopy("eng\0fre\0".getBytes(StandardCharsets.ISO_8859_1), 0, rules, o + 48, 8);
        o += 8 + 40 + 8;
        putInt(rules, o, 0x0a);
        putInt(rules, o + 4, 8 + 4);
        System.arraycopy("the\0".getBytes(StandardCharsets.ISO_8859_1), 0, rules, o + 8, 4);
        int d = 126;
        r0[d] = 1;
        r0[d + 2] = r0[d + 3] = (byte) 0xFF;
        putInt(r0, d + 4, 52 + rules.length);
        putShort(r0, d + 8, 2);
        putShort(r0, d + 14, 3);
        putShort(r0, d + 20, 1);
        putInt(r0, d + 28, 5);
        putInt(r0, d + 32, 52);
        System.arraycopy(rules, 0, r0, d + 52, rules.length);
        r0[44] = 1;
        putInt(r0, 40, records.size());

        // records, one fragment each, packed into regions from 1
        int[] hedrRegion = new int[records.size()];
        byte[] r = null;
        int used = 0;
        for (int i = 0; i < records.size(); i++) {
            byte[] rec = records.get(i);
            if (r == null || used + 20 + rec.length > BLOCK) {
                r = newRegion(regions);
                used = 8;
            }
            putInt(r, used, i + 1);
            putInt(r, used + 4, rec.length + 20);
            putShort(r, used + 16, rec.length + 20);
            putShort(r, used + 18, 1);
            System.arraycopy(rec, 0, r, used + 20, rec.length);
            used += 20 + rec.length;
            putShort(r, 2, BLOCK - used);
            hedrRegion[i] = regions.size() - 1;
        }
        putInt(r0, 28, regions.size());
        writeRegions(f, regions);

        regions = new ArrayList<>();
        byte[] h0 = region0();
        regions.add(h0);
        int perRegion = (BLOCK - 8) / 4;
        putInt(h0, 32, records.size());
        putShort(h0, 36, 4);
        putShort(h0, 38, perRegion);
        putInt(h0, 40, 1);
        for (int i = 0; i < records.size(); i++) {
            if (i % perRegion == 0) {
                r = newRegion(regions);
            }
            putInt(r, 8 + (i % perRegion) * 4, hedrRegion[i]);
        }
        putInt(h0, 28, regions.size());
        writeRegions(new File(f.getPath().replace(".hedr", ".hdir")), regions);
    }

    private void writePostAndIndex(File post, File pdir, File indx) throws IOException {
        ArrayList<byte[]> posts = new ArrayList<>();
        posts.add(region0());
        byte[] dir = newRegion(new ArrayList<>());
        byte[] leaf = new byte[BLOCK];
        putInt(leaf, 4, 1);
        int lo = 18, listId = 0, used = BLOCK;
        byte[] r = null;
        for (Map.Entry<String, TreeMap<Integer, ArrayList<Integer>>> e : postings.entrySet()) {
            // the posting list: {list, next list, length, count} then recno, restrictor, count,
            // positions
            int len = 12;
            for (ArrayList<Integer> p : e.getValue().values()) {
                len += 4 + 1 + 1 + 2 * p.size();
            }
            if (used + len > BLOCK) {
                r = newRegion(posts);
                used = 8;
            }
            putInt(r, used, ++listId);
            putShort(r, used + 8, len);
            putShort(r, used + 10, e.getValue().size());
            int o = used + 12;
            for (Map.Entry<Integer, ArrayList<Integer>> p : e.getValue().entrySet()) {
                putInt(r, o, p.getKey());
                r[o + 4] = (byte) (int) languages.get(p.getKey() - 1);
                r[o + 5] = (byte) p.getValue().size();
                o += 6;
                for (int pos : p.getValue()) {
                    putShort(r, o, pos);
                    o += 2;
                }
            }
            used += len;
            putShort(r, 2, BLOCK - used);
            putInt(dir, 8 + listId * 4, posts.size() - 1);

            // the leaf entry: length, prefix byte, text, index id, data length, data
            String key = e.getKey();
            byte[] text = key.substring(0, key.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            int count = e.getValue().size();
            byte[] data = {1, (byte) count, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            putInt(data, 2, listId);
            putInt(data, 6, e.getValue().firstKey());
            putInt(data, 10, e.getValue().lastKey());
            putShort(data, 14, count);
            putShort(leaf, 16, lo);
            leaf[lo++] = (byte) (text.length + 2);
            leaf[lo++] = 0;
            System.arraycopy(text, 0, leaf, lo, text.length);
            lo += text.length;
            leaf[lo++] = (byte) key.charAt(key.length() - 1);
            leaf[lo++] = (byte) data.length;
            System.arraycopy(data, 0, leaf, lo, data.length);
            lo += data.length;
        }
        putShort(leaf, 2, BLOCK - lo - 1);
        writeRegions(post, posts);
        ArrayList<byte[]> dirs = new ArrayList<>();
        dirs.add(region0());
        dirs.add(dir);
        writeRegions(pdir, dirs);
        ArrayList<byte[]> index = new ArrayList<>();
        index.add(region0());
        putInt(index.get(0), 40, 1);
        index.add(leaf);
        writeRegions(indx, index);
    }

    private static byte[] newRegion(ArrayList<byte[]> regions) {
        byte[] r = new byte[BLOCK];
        putInt(r, 4, regions.size());
        regions.add(r);
        return r;
    }

    private static void writeRegions(File f, ArrayList<byte[]> regions) throws IOException {
        try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
            out.setLength(0);
            for (byte[] r : regions) {
                out.write(r);
            }
        }
    }

    private static void putInt(byte[] b, int o, int v) {
        b[o] = (byte) (v >> 24);
        b[o + 1] = (byte) (v >> 16);
        b[o + 2] = (byte) (v >> 8);
        b[o + 3] = (byte) v;
    }

    private static void putShort(byte[] b, int o, int v) {
        b[o] = (byte) (v >> 8);
        b[o + 1] = (byte) v;
    }
}
