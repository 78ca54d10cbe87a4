/*
 * Restrictor calls that read a value in place inside a byte array; lightList uses them, when a
 * restrictor implements this, instead of copying the restrictor bytes out.
 */
package ORG.fenrotra.Newton.db.light;

/**
 * Assorted [faster] methods which may be implemented for the Restrictor interface.
 * 
 */
public interface lightRestrictorAPI {
    public abstract boolean init(Dbdesc dbdesc, int restIndex, String term, Object userData);

    public abstract boolean init(Dbdesc dbdesc, int restIndex, Object userData);

    public abstract boolean init(Dbdesc dbdesc, int restIndex, int value1, int value2, Object userData);

    /**
     * In lightList calls, offset is four bytes past the current record number's position.
     */
    public abstract boolean matches(byte[] restValue, int offset);

    public abstract int getValue(byte[] restValue, int offset);

    public abstract int isRestrictor(String term);

    public abstract boolean rangeValid();
}
