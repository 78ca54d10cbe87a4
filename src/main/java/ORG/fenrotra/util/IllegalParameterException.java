package ORG.fenrotra.util;

/**
 * Thrown when a parameter has a value that cannot be used.
 */
public class IllegalParameterException extends Exception
{
    public IllegalParameterException()
    {
        super();
    }

    public IllegalParameterException(String msg)
    {
        super(msg);
    }
}
