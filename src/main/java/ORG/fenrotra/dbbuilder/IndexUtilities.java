package ORG.fenrotra.dbbuilder;

import ORG.fenrotra.pears.Bartlett.Bartlett;
import ORG.fenrotra.util.IniFile;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Creation and maintenance with reindexing on top.
 */
public class IndexUtilities extends CreationAndMaintenance
{
	public IndexUtilities() {
		super();
	}

	public IndexUtilities(String language, String country) {
		super(language, country);
	}

	public IndexUtilities(Locale locale) {
		super(locale);
	}

	/**
	 * Rebuilds the indexes whose numbers are in indexIds (number N is the entry indexN of the
	 * description's [Indexes]) from the records of the database, logs the time taken and returns
	 * the validation report. The loader builds all the indexes of a database in one pass over its
	 * records, so the indexes not listed are written again too, with the same content.
	 */
	public String reindexDatabase(RegisteredDatabase rd, List indexIds) throws IOException {
		long time = System.currentTimeMillis();
		IniFile ini = new IniFile(rd.getDescFile());
		for(int i = 0; i < indexIds.size(); i++) {
			if(ini.getValue("Indexes", "index" + indexIds.get(i)) == null)
				throw new IOException(rd.getDbbuilderName() + ": no index " + indexIds.get(i)
					+ " in [Indexes] of " + rd.getDescFile());
		}
		Bartlett b = null;
		try {
			b = Bartlett.newBartlett(rd.getDatabaseFile(), ini);
			b.addRecords(new Vector());
		}
		catch(IOException e) {
			throw e;
		}
		catch(Exception e) {
			throw new IOException(e.toString());
		}
		finally {
			if(b != null)
				b.close();
		}
		time = System.currentTimeMillis() - time;
		rd.logDatabaseEvent(getLocalizedString("dbs.log.file"),
			getLocalizedString("reindex.completion.time") + " " + resolver.resolve(time / 1000.0));
		return validateDatabase(rd);
	}
}
