package ORG.fenrotra.Newton.db;

/**
 * Gives two tests of an occurrence's restrictor: matches answers yes or no, while getValue gives a
 * graded score where negative means failure and the caller sets the threshold.
 */
public interface Restrictor {

    /**
       <tt>matches</tt> accepts a pointer to a restrictor value
       that is to be matched, and returns true if the restrictor in
       the occurrence of interest matches the supplied value.

       @param restrictor a restrictor value
       @return true if this occurrence of interest satifies this
       restrictor value, false otherwise
    */
    public boolean matches(byte[] restrictor);

    /**
       <tt>getValue</tt> accepts a pointer to a restrictor value that
       is to be compared, and returns an integer indicating how well
       the restrictor in the occurrence of interest matches the
       supplied value. A negative return value indicates a failed
       match, 0 indicates a perfect match, and a positive return
       value indicates the first matching character. It is up to the
       client of this method to apply a threshold to the retun value
       to declare a match or failure to match.

       @param restrictor a restrictor value
       @return an integer indicating how well the two restrictor value
       could be joined
    */
    public int getValue(byte[] restrictor);

} // interface Restrictor
