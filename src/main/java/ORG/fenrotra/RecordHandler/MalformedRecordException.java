package ORG.fenrotra.RecordHandler;

/**
 * A record that its handler cannot read or build.
 */
public class MalformedRecordException extends Exception
{
	public MalformedRecordException(String msg)
	{
		super(msg);
	}
}
