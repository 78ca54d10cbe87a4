package ORG.fenrotra.tools;

import ORG.fenrotra.db.TagPath;

import java.util.StringTokenizer;

/**
 * The description of one column of an msdb2ber input file, from an entry fieldN of [Fields]:
 * a tag path (db.TagPath: tags joined by '/', each "tag" or "class,tag") saying where in the BER
 * record the column's data goes, then optionally a name for the column. For example
 * <code>field3 = 245/1 Title</code> puts the third column in subfield 1 of field 245.
 */
class FieldItem
{
    TagPath[] path;
    String name;

    FieldItem(String spec)
    {
        StringTokenizer st = new StringTokenizer(spec);
        String p = st.hasMoreTokens() ? st.nextToken() : "";
        path = TagPath.getTagPath(p);
        if (path == null)
            throw new IllegalArgumentException("field specification without a tag path: " + spec);
        name = st.hasMoreTokens() ? spec.substring(spec.indexOf(p) + p.length()).trim() : "";
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < path.length; i++)
            sb.append(i > 0 ? "/" : "").append(path[i].tag);
        return sb.append(' ').append(name).toString().trim();
    }
}
