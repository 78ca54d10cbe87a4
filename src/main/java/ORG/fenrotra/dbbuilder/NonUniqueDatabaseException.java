package ORG.fenrotra.dbbuilder;

/**
 * Thrown when a database to register shares its name or its database file with one already
 * registered.
 */
public class NonUniqueDatabaseException extends Exception
{
	public NonUniqueDatabaseException(String message)
	{
		super(message);
	}
}
