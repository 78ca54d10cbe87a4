package ORG.fenrotra.dbbuilder;

/**
 * Thrown when a database name is not in the registry.
 */
public class NonExistentDatabaseException extends Exception
{
	public NonExistentDatabaseException(String message)
	{
		super(message);
	}
}
