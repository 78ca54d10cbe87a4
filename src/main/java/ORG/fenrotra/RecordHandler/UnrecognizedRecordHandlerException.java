package ORG.fenrotra.RecordHandler;

/**
 * RecordHandler.getHandler knows no handler for the format name.
 */
public class UnrecognizedRecordHandlerException extends Exception
{
	public UnrecognizedRecordHandlerException(String msg)
	{
		super(msg);
	}
}
