package ORG.fenrotra.Newton.db;

/**
 * Tallies how often each restrictor occurs in a List; addEntry adds to the tally, and
 * nextRestrictorEntry reads each entry back once until it returns null.
 */
public interface RestrictorSummary {

    /**
       <tt>addEntry</tt> accepts a restrictor attribute and creates a
       summary entry for it accumulates a count in that entry
       representing the number of times that this restrictor attribute
       appears in the List. If the specified entry has not yet been
       used, then it is added to the list of used entries.

       @param restrictor the restrictor entry
    */
    public void addEntry(byte[] restrictor);

    /**
       <tt>nextRestrictorEntry</tt> returns a RestrictorSummaryEntry
       object for a restrictor entry in this RestrictorSummary object
       along with a count of how many times that restrictor appeared
       in this list. Restrictor entries are returned sequentially.
       After the last restrictor entry has been returned, null is
       returned.

       @return a RestrictorSummaryEntry object or null if there are
       no more entries
    */
    public RestrictorSummaryEntry nextRestrictorEntry();

} // interface RestrictorSummary
