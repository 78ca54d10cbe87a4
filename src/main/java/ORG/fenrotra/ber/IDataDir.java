package ORG.fenrotra.ber;

/**
 * An object that can be written to a DataDir and rebuilt from one. Implementations need a public
 * no-argument constructor, so that BerHashtable and BerVector can rebuild them by class name.
 */
public interface IDataDir
{
	/** This object as a DataDir tree. */
	DataDir toDataDir();

	/** Fills this object from a tree made by toDataDir. */
	void init(DataDir dir);
}
