package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.Newton.io.ByteOrder;

/**
 * Database descriptor header with two layouts; bytes 2 and 3 both being 0xFF mark version 5 and
 * later.
 */
class ZDBDESC
{
    /**
     * Kept as read; the multi-byte fields below are decoded with the byteorder argument, not with
     * this byte.
     */
    byte zdb_byteorder;
    byte characterset;
    byte[] padding_for_version_4 = new byte[2];
    int num_counts;
    int num_gens;
    int num_indexes;
    int num_inds;
    int num_stopwords;
    int numrestrictions;
    int hdir_divisor;
    int oneliner_size;
    byte recnorule_flag;
    byte no_hdir_flag;
    boolean sparse_database_flag;
    int struclen;
    int num_onlys;
    boolean hedrcompression;
    int recnum_norm;
    int version;
    int num_trunc;
    int dbdesclen;
    int rule_offset; // represents an offset in the __undocumented_tail of the
    // dbdesc containing stopword, synonym, abbrev and also potentially
    // nocompress stuff.

    /*
     * struclen, dbdesclen, rule_offset are internal forget them.
     */

    ZDBDESC(byte[] region, int offset, ByteOrder byteorder)
    {
        // some indexes we don't know. For now read the documented parts
        // and don't assume knowledge of the indexes.
        if (((int)region[offset + 2] & 0xFF) == 0xFF &&
            ((int)region[offset + 3] & 0xFF) == 0xFF) {
            // version 5 and up
            zdb_byteorder = (byte)(region[offset] & 0xFF);
            characterset = region[offset + 1]; // ascii, latin1 etc
            padding_for_version_4[0] = region[offset + 2];
            padding_for_version_4[1] = region[offset + 3];

            // Version 5 fields sit two bytes later than their version 4 counterparts, e.g.
            // dbdesclen at 4 instead of 2 and num_onlys at 36 instead of 34.
            dbdesclen = byteorder.dbIntAt(region, offset + 4);
            num_counts = byteorder.dbShortAt(region, offset + 8);
            num_gens = byteorder.dbShortAt(region, offset + 10);
            // Bytes 12 and 13 are not read.
            num_indexes = byteorder.dbShortAt(region, offset + 14);
            num_inds = byteorder.dbShortAt(region, offset + 16);
            num_stopwords = byteorder.dbShortAt(region, offset + 18);
            numrestrictions = byteorder.dbShortAt(region, offset + 20);
            hdir_divisor = byteorder.dbShortAt(region, offset + 22);
            oneliner_size = region[offset + 24] & 0xFF;
            recnorule_flag = region[offset + 25];
            no_hdir_flag = region[offset + 26];
            sparse_database_flag = region[offset + 27] != 0;
            version = byteorder.dbIntAt(region, offset + 28);
            struclen = byteorder.dbIntAt(region, offset + 32);
            num_onlys = byteorder.dbShortAt(region, offset + 36);
            hedrcompression = region[offset + 38] != 0;
            recnum_norm = byteorder.dbIntAt(region, offset + 40);
            // Bytes 44 to 49 are not read.
            num_trunc = byteorder.dbShortAt(region, offset + 50);

            // the offset to the rest of info in the undocumented tail is
            // last byte in struclen -1 or struclen (v5) depending on version.

            rule_offset = struclen - 1;
            // Only exactly version 5 uses struclen itself; every other version, later ones
            // included, uses struclen - 1. With struclen 80 that gives 80 for version 5 and 79 for
            // version 6.
            if (version == 5) {
                rule_offset++;
            }
        } else {
            // version 4 and older
            zdb_byteorder = (byte)(region[offset] & 0xFF);
            characterset = region[offset + 1];
            // mark the padding the same way a version 5 header does
            padding_for_version_4[0] = padding_for_version_4[1] = (byte)0xFF;
            dbdesclen = byteorder.dbIntAt(region, offset + 2);
            num_counts = byteorder.dbShortAt(region, offset + 6);
            num_gens = byteorder.dbShortAt(region, offset + 8);
            num_indexes = byteorder.dbShortAt(region, offset + 12);
            num_inds = byteorder.dbShortAt(region, offset + 14);
            num_stopwords = byteorder.dbShortAt(region, offset + 16);
            numrestrictions = byteorder.dbShortAt(region, offset + 18);
            hdir_divisor = byteorder.dbShortAt(region, offset + 20);
            oneliner_size = region[offset + 22] & 0xFF;
            recnorule_flag = region[offset + 23];
            no_hdir_flag = region[offset + 24];
            sparse_database_flag = region[offset + 25] != 0;

            // This layout has no version field read, so the version is fixed here.
            version = 4;

            // With the fixed struclen of 71, rule_offset below becomes 70.
            struclen = 71; // fixed size so just set it!!
            // Bytes 26 to 33 are not read in this layout.
            num_onlys = byteorder.dbShortAt(region, offset + 34);
            hedrcompression = region[offset + 36] != 0;
            // Not read from a version 4 header, so both are 0.
            recnum_norm = 0;
            num_trunc = 0;

            // the offset to the rest of info in the undocumented tail is
            // last byte in struclen -1 or struclen (v5) depending on version.
            rule_offset = struclen - 1;
        }
    } // ZDBDESC(byte[], int, ByteOrder) constructor

    @Override
    public String toString()
    {
        return new String(new StringBuilder("zdb_byteorder=")
            .append(zdb_byteorder)
            .append(";characterset=")
            .append(characterset)
            .append(";padding_for_version_4[]=")
            .append(padding_for_version_4[0])
            .append(padding_for_version_4[1])
            .append(";num_counts=")
            .append(num_counts)
            .append(";num_gens=")
            .append(num_gens)
            .append(";num_indexes=")
            .append(num_indexes)
            .append(";num_inds=")
            .append(num_inds)
            .append(";num_stopwords=")
            .append(num_stopwords)
            .append(";numrestrictions=")
            .append(numrestrictions)
            .append(";hdir_divisor=")
            .append(hdir_divisor)
            .append(";oneliner_size=")
            .append(oneliner_size)
            .append(";recnorule_flag=")
            .append(recnorule_flag)
            .append(";no_hdir_flag=")
            .append(no_hdir_flag)
            .append(";sparse_database_flag=")
            .append(sparse_database_flag)
            .append(";struclen=")
            .append(struclen)
            .append(";num_onlys=")
            .append(num_onlys)
            .append(";hedrcompression=")
            .append(hedrcompression)
            .append(";recnum_norm=")
            .append(recnum_norm)
            .append(";version=")
            .append(version)
            .append(";num_trunc=")
            .append(num_trunc)
            .append(";dbdesclen=")
            .append(dbdesclen)
            .append(";rule_offset=")
            .append(rule_offset)
            .toString()) ;
    } // toString()
}
