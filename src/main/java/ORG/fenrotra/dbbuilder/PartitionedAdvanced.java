package ORG.fenrotra.dbbuilder;

import ORG.fenrotra.RecordHandler.MalformedRecordException;
import ORG.fenrotra.RecordHandler.RecordHandler;
import ORG.fenrotra.RecordHandler.UnrecognizedRecordHandlerException;
import ORG.fenrotra.util.IllegalParameterException;
import ORG.fenrotra.util.IniFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;

/**
 * The Advanced commands for partitioned databases: each works on every partition in turn, and on
 * the database itself when it is not partitioned.
 */
public class PartitionedAdvanced extends Advanced
{
	public PartitionedAdvanced() {
		super();
	}

	public PartitionedAdvanced(String language, String country) {
		super(language, country);
	}

	public PartitionedAdvanced(Locale locale) {
		super(locale);
	}

	/**
	 * Commits the journals of the database, or those of each partition when it is partitioned
	 * (its own description names none); false when one fails.
	 */
	public boolean recommitJournal(RegisteredDatabase rd) {
		boolean ret = true;
		try {
			if(!rd.isPartitioned())
				ret = super.recommitJournal(rd);
			IniFile[] inis = rd.getPartitionDescriptions();
			for(int i = 0; i < inis.length; i++)
				ret &= super.recommitJournal(partition(rd, inis[i], i));
		}
		catch(IOException iox) {
			logEvent(iox, "exception.unknown");
			ret = false;
		}
		return ret;
	}

	/**
	 * Exports the partitions one after the other, as if they were one database: skipRecords and
	 * numberOfRecords count over all of them. os is closed at the end.
	 */
	public String batchRecordExport(RegisteredDatabase rd, int numberOfRecords, int skipRecords, OutputStream os)
	throws IOException, FileNotFoundException, UnrecognizedRecordHandlerException, IllegalParameterException {
		if(!rd.isPartitioned())
			return super.batchRecordExport(rd, numberOfRecords, skipRecords, os);
		// Advanced closes the stream it is given, and this one takes every partition.
		OutputStream all = new FilterOutputStream(os) {
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}
			public void close() throws IOException {
				flush();
			}
		};
		String report = "";
		IniFile[] inis = rd.getPartitionDescriptions();
		for(int i = 0; i < inis.length && numberOfRecords > 0; i++) {
			RegisteredDatabase p = partition(rd, inis[i], i);
			int count = countRecords(p);
			int skip = Math.min(skipRecords, count);
			int n = Math.min(numberOfRecords, count - skip);
			skipRecords -= skip;
			if(n > 0) {
				report = super.batchRecordExport(p, n, skip, all);
				numberOfRecords -= n;
			}
		}
		os.close();
		return report;
	}

	/**
	 * The time of the newest partition file (of the description file when no partition file is
	 * there yet), never null.
	 */
	public Date retrieveLatestUpdateTime(RegisteredDatabase rd) {
		try {
			if(!rd.isPartitioned())
				return super.retrieveLatestUpdateTime(rd);
			long newest = new File(rd.getDescFile()).lastModified();
			IniFile[] inis = rd.getPartitionDescriptions();
			boolean found = false;
			for(int i = 0; i < inis.length; i++) {
				File f = new File(partition(rd, inis[i], i).getDatabaseFile());
				if(f.exists() && (!found || f.lastModified() > newest)) {
					newest = f.lastModified();
					found = true;
				}
			}
			return new Date(newest);
		}
		catch(IOException iox) {
			logEvent(iox, "exception.unknown");
			return new Date(new File(rd.getDescFile()).lastModified());
		}
	}

	/**
	 * Partition i of rd, named and placed as its description says (partition_N and N.pdb beside
	 * the description by default, as PartitionedCreation has it).
	 */
	private RegisteredDatabase partition(RegisteredDatabase rd, IniFile ini, int i) {
		RegisteredDatabase p = new RegisteredDatabase();
		String name = ini.getStringValue("DB", "name", "partition_" + (i + 1));
		p.setDbbuilderName(name);
		p.setDescFile(ini.fileName);
		p.setDatabaseFile(ini.getStringValue("DB", "filename",
			new File(new File(ini.fileName).getParentFile(), name + ".pdb").getPath()));
		p.setLogDirectory(rd.getLogDirectory());
		p.setBackupDirectory(rd.getBackupDirectory());
		p.setZbaseFile(rd.getZbaseFile());
		return p;
	}

	private int countRecords(RegisteredDatabase p)
	throws IOException, UnrecognizedRecordHandlerException, IllegalParameterException {
		RecordHandler rh = RecordHandler.getHandler("PDB");
		rh.Input(p.getDatabaseFile(), new IniFile(p.getDescFile()));
		int n = 0;
		while(true) {
			try {
				if(rh.loadRecord() == null)
					break;
			}
			catch(MalformedRecordException mre) {
			}
			n++;
		}
		return n;
	}
}
