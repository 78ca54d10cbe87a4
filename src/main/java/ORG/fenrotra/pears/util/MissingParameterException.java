package ORG.fenrotra.pears.util;

/**
 * Thrown by the loader when an argument it cannot do without (the description ini, -d) is not
 * given.
 */
public class MissingParameterException extends Exception
{
	public MissingParameterException(String msg)
	{
		super(msg);
	}
}
