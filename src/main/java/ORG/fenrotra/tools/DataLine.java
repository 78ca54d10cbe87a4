package ORG.fenrotra.tools;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.db.TagPath;

import java.util.Vector;

/**
 * The entries of one msdb2ber input line, which become one BER record.
 */
class DataLine
{
    private Vector entries = new Vector();

    DataLine()
    {
    }

    void addEntry(Entry e)
    {
        entries.addElement(e);
    }

    /**
     * Adds each entry to the record dir along its tag path: a new node for every step, the last
     * one holding the text. Entries that are empty or only the no-data filler (msdb2ber's
     * noDataChars, put in for an empty column) add nothing.
     */
    void addDirData(DataDir dir)
    {
        for (int i = 0; i < entries.size(); i++) {
            Entry e = (Entry)entries.elementAt(i);
            if (e.data.trim().length() == 0 || e.data.equals(msdb2ber.noDataChars))
                continue;
            TagPath[] path = e.field.path;
            DataDir d = dir;
            for (int j = 0; j < path.length - 1; j++)
                d = d.add(path[j].tag, path[j].type);
            d.add(path[path.length - 1].tag, path[path.length - 1].type, e.data.trim());
        }
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < entries.size(); i++)
            sb.append(entries.elementAt(i)).append('\n');
        return sb.toString();
    }
}
