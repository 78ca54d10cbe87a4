package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;

/**
 * This is a temporary class. Its sole purpose is to hold recno's and record
 * strings and convert them to and from BerStrings. Basically a nicety for
 * storing and retrieving.
 */
class Trec
{
    static final int RECORD = 1000;
    static final int RECNUM = 1001;
    private String rec;
    private int recno;

    Trec(BerString trec)
    {

        /*
         * This is used to read the record back out of its BerString form.
         */
        DataDir t = new DataDir(trec);
        // Children other than RECORD and RECNUM are skipped; a missing RECORD leaves rec null and
        // a missing RECNUM leaves recno 0.
        for (t = t.child(); t != null; t = t.next()) {
            if (t.fldid() == RECORD) {
                rec = t.getString();
            } else if (t.fldid() == RECNUM) {
                recno = t.getInt();
            }
        }
    }

    Trec(String rec, int recno)
    {
        this.rec = rec;
        this.recno = recno;
    }

    BerString toBerString()
    {
        DataDir t = new DataDir(0, (byte) 1);
        // A null record is left out, so reading it back gives a null rec again.
        if (rec != null) {
            t.add(RECORD, 2, rec);
        }
        t.add(RECNUM, 2, recno);

        return new BerString(t);
    }

    int reclen()
    {
        return rec.length();
    }

    String rec()
    {
        return rec;
    }

    int recno()
    {
        return recno;
    }

    @Override
    public String toString()
    {
        return new StringBuilder("Trec rec(").append(rec).append(") recno(")
            .append(recno).append(")").toString();
    }
}
