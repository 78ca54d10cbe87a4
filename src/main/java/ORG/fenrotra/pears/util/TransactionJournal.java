package ORG.fenrotra.pears.util;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.pears.Bartlett.Bartlett;
import ORG.fenrotra.util.IniFile;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The loader's journal of the changes it has not yet written to its database files. Before a
 * change is made the loader appends it here; once the files are written it cuts the journal
 * back to where it was. What is left in a journal therefore never reached the database (the
 * loader stopped on the way), and commit applies it again.
 * <p>
 * The journal is a file of BER records, one per change: tag 1 (context) holding the action (1 add
 * or replace, 2 delete), the description ini and database file of the database changed, and the
 * record.
 */
public class TransactionJournal
{
	private static final int ACTION = 1, DESC = 2, PDB = 3, RECORD = 4;

	private String fileName;
	private Vector pending = new Vector();

	/** Opens the journal, making an empty one (and its folder) when there is none. */
	public TransactionJournal(String fileName) throws IOException {
		this.fileName = fileName;
		File dir = new File(fileName).getAbsoluteFile().getParentFile();
		if(dir != null)
			dir.mkdirs();
		new RandomAccessFile(fileName, "rw").close();
	}

	/** Reads the changes the journal holds. */
	public void resync() throws IOException {
		pending = new Vector();
		InputStream in = new FileInputStream(fileName);
		try {
			while(true)
				pending.addElement(new DataDir(new BerString(in)));
		}
		catch(EOFException e) {
		}
		catch(IllegalArgumentException e) {
			throw new IOException(fileName + ": not a journal: " + e.getMessage());
		}
		finally {
			in.close();
		}
	}

	/**
	 * Applies the changes read by resync, in their order, through the loader of each database,
	 * and then empties the journal.
	 */
	public void commit() throws IOException {
		Hashtable loaders = new Hashtable();
		try {
			for(int i = 0; i < pending.size(); i++) {
				DataDir e = (DataDir)pending.elementAt(i);
				String desc = e.getData(DESC), pdb = e.getData(PDB);
				Bartlett b = (Bartlett)loaders.get(pdb);
				if(b == null)
					loaders.put(pdb, b = Bartlett.newBartlett(pdb, new IniFile(desc)));
				DataDir rec = new DataDir(new BerString(e.find(RECORD).data()));
				if(e.find(ACTION).getInt() == 2)
					b.DeleteJustOneRecord(rec);
				else
					b.AddJustOneRecord(rec);
			}
		}
		catch(IOException e) {
			throw e;
		}
		catch(Exception e) {
			throw new IOException(fileName + ": " + e);
		}
		pending = new Vector();
		truncate(0);
	}

	/** The journal's length now, to cut it back to later. */
	public long mark() throws IOException {
		RandomAccessFile f = new RandomAccessFile(fileName, "r");
		try {
			return f.length();
		}
		finally {
			f.close();
		}
	}

	/** Appends one change: action 1 add or replace, 2 delete. */
	public void append(int action, String descFile, String pdbFile, DataDir record) throws IOException {
		DataDir e = new DataDir(1, 2);
		e.add(ACTION, 2, action);
		e.add(DESC, 2, descFile);
		e.add(PDB, 2, pdbFile);
		e.add(RECORD, 2, new BerString(record).record());
		RandomAccessFile f = new RandomAccessFile(fileName, "rw");
		try {
			f.seek(f.length());
			f.write(new BerString(e).record());
		}
		finally {
			f.close();
		}
	}

	/** Cuts the journal back to the length mark gave. */
	public void truncate(long length) throws IOException {
		RandomAccessFile f = new RandomAccessFile(fileName, "rw");
		try {
			f.setLength(length);
		}
		finally {
			f.close();
		}
	}
}
