/*
 * Couples the postings file with an optional directory file to locate a postings list for a Tuple.
 * findList chooses the region number. getList then reads that region, fills in or checks the
 * tuple's list offset, next list and list end, and hands back the region buffer. The caller gives
 * that buffer back through putRegionBuffer.
 */
package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.Newton.db.DbOutOfSyncException;
import ORG.fenrotra.Newton.io.Buffer;
import ORG.fenrotra.Newton.io.ByteOrder;

import java.io.IOException;

class Posting {

    private Post post;
    private Pdir pdir = null;
    private ByteOrder byteorder;

    Posting(String post_file, String pdir_file, ByteOrder byteorder)
        throws IOException
    {
        this.byteorder = byteorder;
        post = new Post(post_file, byteorder);
        if(pdir_file != null) {
            try {
                pdir = new Pdir(pdir_file, byteorder);
            } catch(IOException e) {
                // Closes the postings file that is already open, so it is not left open when the
                // directory fails to open.
                post.close();
                throw e;
            }
        }
    }

    void close() {
        if(post != null)        post.close();
        if(pdir != null)        pdir.close();
    }

    boolean OK() {
        // Without a directory, only the postings file is checked.
        if(pdir == null)        return post.OK();
        if(post.OK() && pdir.OK()) return true;
        return false;
    }

    String postFileName() {
        if(post != null)        return post.filename();
        else                    return null;
    }

    String pdirFileName() {
        if(pdir != null)        return pdir.filename();
        else                    return null;
    }

    Buffer findList(Tuple tuple)
        throws DbOutOfSyncException, IOException
    {
        if(pdir != null)
            tuple.regionNumber = pdir.get_post_region(tuple.listId);
        else
            tuple.regionNumber =
                tuple.listId / (post.block_size()/15 + 1);
        if(tuple.regionNumber == -1) {
            return null;
        }
        return getList(tuple);
    }

    Buffer getList(Tuple tuple)
        throws DbOutOfSyncException, IOException
    {
        Buffer region = post.GetRegion(tuple.regionNumber, post.getRegionBuffer());
        // An offset of 0 means the list has not been located yet; once it is set, later calls only
        // confirm the list number at the cached offset.
        if(tuple.listOffset == 0) {
            tuple.listOffset = post.find_list(region.region, tuple.listId);
            // find_list returns 0 when the list is absent from the expected region.
            if(tuple.listOffset == 0)
                throw new DbOutOfSyncException("postings list moved");
            tuple.nextList = Post.getNextList(region.region, tuple.listOffset, byteorder);
            // listEnd is an absolute offset within the region: the header offset plus the list
            // length.
            tuple.listEnd = Post.getListLen(region.region,tuple.listOffset, byteorder)+tuple.listOffset;
        }
        else if(tuple.listId != Post.getListnum(region.region, tuple.listOffset, byteorder))
            throw new DbOutOfSyncException("postings list moved");
        return region;
    }

    String getStats() {
        StringBuffer stats = new StringBuffer(post.getStats());
        if(pdir != null)
            stats.append("\n" + pdir.getStats());
        return stats.toString();
    }

    void putRegionBuffer(Buffer buffer) {
        post.putRegionBuffer(buffer);
    }
}
