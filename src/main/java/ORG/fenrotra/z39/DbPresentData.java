package ORG.fenrotra.z39;

import java.util.Vector;

/**
 * One retrieved record and the database it came from. On the client side data is a DataDir (a
 * BerString when decoding was not asked for); in a database back end it is the BerString.
 */
public class DbPresentData
{
	public String dbName;
	public Object data;
	/** The record syntax OID, when known. */
	public String recordSyntax;
	/** Records found to be duplicates of this one (DbPresentData), or null. */
	public Vector duplicateRecords;

	public DbPresentData(String dbName, Object data) {
		this.dbName = dbName;
		this.data = data;
	}

	public String dbName() {
		return dbName;
	}

	public boolean hasDuplicates() {
		return duplicateRecords != null && duplicateRecords.size() > 0;
	}

	public Vector getDuplicates() {
		return duplicateRecords;
	}

	public void saveDuplicate(DbPresentData dup) {
		if (duplicateRecords == null)
			duplicateRecords = new Vector();
		duplicateRecords.addElement(dup);
	}

	public String toString() {
		return "DbPresentData " + dbName + " " + recordSyntax + (hasDuplicates() ? " +" + duplicateRecords.size() + " duplicates" : "");
	}
}
