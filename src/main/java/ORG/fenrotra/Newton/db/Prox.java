package ORG.fenrotra.Newton.db;

public interface Prox {

    /**
       <tt>compare</tt> accepts two ordinals (hitx and hity) from
       ProxList objects, and returns 0 if adjacency constraints
       were met by those two hits; 1 if hity less than hitx + a
       proximity-specific threshold; and -1 if hity less than hitx
       by an arbitrary amount.

       @param hitx the first ordinal
       @param hity the second ordinal
       @return a value indicating how well the two ordinal could be
       joined
    */
    public int compare(int hitx, int hity);

} // interface Prox
