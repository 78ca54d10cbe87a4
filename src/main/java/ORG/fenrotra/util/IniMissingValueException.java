package ORG.fenrotra.util;

/**
 * Thrown when a required ini value is absent.
 */
public class IniMissingValueException extends Exception
{
    public IniMissingValueException(String msg)
    {
        super(msg);
    }
}
