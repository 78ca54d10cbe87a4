package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.Newton.db.DbOutOfSyncException;
import ORG.fenrotra.Newton.io.Buffer;
import ORG.fenrotra.Newton.io.ByteOrder;

import java.io.IOException;

class Tuple
{
    int listId;
    int listEnd;
    int listOffset;
    int nextList;
    int regionNumber;
    int smallestRecnum;
    int largestRecnum;
    int numRecs;


    /**
     * Reads and parses tuples from the database.
     * 
     * @param buffer the buffer to read.
     * @param dataOffset the offset in the buffer to start reading.
     * @param byteorder the byte order of the database.
     * @param recordOffset the number used for converting recnos into offsets
     * into the binary sort list.
     * @param posting the Posting used to locate the chained lists.
     * @return an array of Tuple objects.
     * @throws DbOutOfSyncException if the database is out of sync.
     */
    static Tuple[] getTuples(Buffer buffer, int dataOffset,
        ByteOrder byteorder, int recordOffset, Posting posting)
        throws DbOutOfSyncException
    {
        byte[] data = buffer.region;
        // The first byte packs the list type in its top two bits and the tuple count in the low
        // six; 0x85 gives type 2 and count 5.
        int list_type = (data[dataOffset] & 0xFF) >> 6;
        int num_tuples = data[dataOffset++] & 0x3F;
        // Count 0 means the real count is in the next byte; 63 means a two-byte count follows in
        // database byte order.
        if (num_tuples == 0) {
            num_tuples = data[dataOffset++] & 0xFF;
        } else if (num_tuples == 63) {
            num_tuples = byteorder.dbShortAt(data, dataOffset);
            dataOffset += Short.SIZE / 8;
        }
        // Skips a variable-length value: every byte with the 0x80 bit set continues it, and the
        // first byte without that bit ends it.
        for (; (data[dataOffset] & 0x80) != 0; dataOffset++) {
            // skip bytes that have the continuation bit set
        } // while
        dataOffset++; // for the last one
        Tuple[] tuples = new Tuple[num_tuples];

        // if this output format then this list is long
        // and the value read here is not a word count but the id of the
        // first list holding the postings. So what we need to do here is
        // follow the chain of lists and copy their tuples.

        if (list_type == 2) {
            int dre_num_words = byteorder.dbIntAt(data, dataOffset);

            int tupCnt = 0;
            Tuple tmp = new Tuple(dre_num_words);
            try {
                // A listId of 0 ends the chain. All chained lists together must hold no more than
                // num_tuples tuples, since the array is sized from the header count.
                while (tmp.listId != 0) {
                    // findList() will return the correct buffer to read
                    buffer = posting.findList(tmp);
                    data = buffer.region;
                    dataOffset = tmp.listOffset + Post.listHdrSize; // skip over the header,
                                                        // assume
                    // listID of the lists match
                    while (dataOffset < tmp.listEnd) {
                        tuples[tupCnt] =
                            new Tuple(data, dataOffset, byteorder, recordOffset);

                        // each tuple is 14 bytes long
                        dataOffset += 14;
                        tupCnt++;
                    } // while
                    tmp = new Tuple(tmp.nextList); // get the next list
                } // while
            } catch (DbOutOfSyncException e) {
                e.printStackTrace();
                throw e;
            } catch (IOException e) {
                e.printStackTrace();
                throw new DbOutOfSyncException(e.toString());
            }
        } else {
            for (int i = 0; i < num_tuples; i++) {
                tuples[i] =
                    new Tuple(data, dataOffset, byteorder, recordOffset);
                dataOffset += 14;
            } // for
        } // if
        return tuples;
    } // getTuples

    /**
     * Reads one 14-byte tuple: list id, largest recnum and smallest recnum, four bytes each, then
     * an unsigned two-byte record count.
     */
    Tuple(byte[] data, int dataOffset, ByteOrder byteorder, int recordOffset)
    {
        listId = byteorder.dbIntAt(data, dataOffset);

        // Recnums are rebased by recordOffset: a stored 1500 with recordOffset 1000 becomes 500.
        largestRecnum = byteorder.dbIntAt(data, dataOffset + 4) - recordOffset;
        smallestRecnum = byteorder.dbIntAt(data, dataOffset + 8) - recordOffset;
        numRecs = byteorder.dbUShortAt(data, dataOffset + 12);
    } // Tuple(byte[], int, ByteOrder, int) constructor


    Tuple(int listId)
    {
        this.listId = listId;
    } // Tuple(int) constructor

    @Override
    public String toString()
    {
        return new String(new StringBuilder("Tuple: listId=")
            .append(listId)
            .append("; smallestRecnum=")
            .append(smallestRecnum)
            .append("; largestRecnum=")
            .append(largestRecnum)
            .append("; numRecs=")
            .append(numRecs)
            .append("; listEnd=")
            .append(listEnd)
            .append("; listOffset=")
            .append(listOffset)
            .append("; nextList=")
            .append(nextList)
            .append(";regionNumber=")
            .append(regionNumber)
            .append("\n")
            .toString()) ;
    } // toString()
}
