package ORG.fenrotra.dbbuilder;

import ORG.fenrotra.pears.Bartlett.Bartlett;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Vector;

/**
 * Menu command that keeps the registered databases in one static array shared by every instance.
 * Each add, remove or edit rewrites that list through writeRegisteredDatabases.
 */
public class Registration extends PearsMenuCommand {

	/**
	 * Method Registration
	 * 
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @throws ClassNotFoundException
	 */
	public Registration() throws IOException, FileNotFoundException,
			ClassNotFoundException {
		super();
		// Every constructor reloads the list. Because the field is static, this replaces whatever
		// any earlier instance held.
		registeredDbs = readRegisteredDbs();
	}

	/**
	 * Method Registration
	 * 
	 * @param language
	 * @param country
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @throws ClassNotFoundException
	 */
	public Registration(String language, String country) throws IOException,
			FileNotFoundException, ClassNotFoundException {
		super(language, country);
		registeredDbs = readRegisteredDbs();
	}

	/**
	 * Method Registration
	 * 
	 * @param locale
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @throws ClassNotFoundException
	 */
	public Registration(Locale locale) throws IOException,
			FileNotFoundException, ClassNotFoundException {
		super(locale);
		registeredDbs = readRegisteredDbs();
	}

	/**
	 * @return the registered databases
	 */
	public RegisteredDatabase[] getRegisteredDbs() {
		return registeredDbs;
	}

	/**
	 * @param registeredDbs
	 */
	public void setRegisteredDbs(RegisteredDatabase[] registeredDbs) {
		// Assigns the static field, so the new array is seen by all instances, not just this one.
		Registration.registeredDbs = registeredDbs;
	}

	/**
	 * Method getDatabaseByName
	 * 
	 * @param name
	 * @return RegisteredDatabase
	 */
	public RegisteredDatabase getDatabaseByName(String name)
			throws NonExistentDatabaseException {
		// A null list means no databases, so every lookup fails with the same exception as an
		// unmatched name.
		if (registeredDbs == null)
			throw new NonExistentDatabaseException(
					getLocalizedString("exception.noSuchDatabase"));

		for (int i = 0; i < registeredDbs.length; i++) {
			// Names match ignoring case, so "books" finds an entry registered as "BOOKS". The
			// first match in array order wins.
			if (registeredDbs[i].getDbbuilderName().equalsIgnoreCase(name))
				return registeredDbs[i];
		}

		// The database has not been found.
		throw new NonExistentDatabaseException(
				getLocalizedString("exception.noSuchDatabase"));
	}

	/**
	 * Method addDbs
	 * 
	 * @throws NonUniqueDatabaseException
	 * @throws IOException
	 */
	public void addDbs(RegisteredDatabase newDb)
			throws NonUniqueDatabaseException, IOException {

		// Ensure that newDb does not clash with an already registered database
		isUniqueDb(newDb);

		// The database is unique. Write the new db to the ini file.
		newDb.updateIniFile();
		// The ini file is written and canonicalized before the list changes. If either step
		// throws, the in-memory and saved lists stay as they were.
		newDb.canonicalizeIniFile();

		// Update the registeredDbs structure
		if (registeredDbs == null) {
			// An empty array lets the first registration go through the same copy path as any
			// later one.
			registeredDbs = new RegisteredDatabase[0];
		}
		Vector vector = new Vector(registeredDbs.length + 1);
		vector.addAll((Collection) Arrays.asList(registeredDbs));
		vector.addElement(newDb);
		RegisteredDatabase[] newArray = new RegisteredDatabase[vector.size()];
		for (int i = 0; i < newArray.length; i++) {
			newArray[i] = (RegisteredDatabase) vector.elementAt(i);
		}
		// Sorting uses RegisteredDatabase's natural order, so the list stays sorted after every
		// add and remove.
		Arrays.sort(newArray);
		this.setRegisteredDbs(newArray);
		// The list is saved before the empty database is built. A failure in createEmptyDatabase
		// therefore leaves the registration in place.
		writeRegisteredDatabases(getRegisteredDbs());

		// Create a new database out of this desc file
		createEmptyDatabase(newDb);
	}

	/**
	 * Method createEmptyDatabase
	 * 
	 * @param db
	 * @throws IOException
	 */
	private void createEmptyDatabase(RegisteredDatabase db) throws IOException {
		// If a database does not yet exist for this desc file, create it

		// bypass if a ssdot database already exists
		File file = new File(db.getDatabaseFile());
		// An existing database file is never rebuilt, and without a desc file there is nothing to
		// build from. Both cases return silently.
		if (file.exists()) {
			return;
		}

		// bypass if the desc file does not exist
		file = new File(db.getDescFile());
		if (!file.exists()) {
			return;
		}

		// "-i" is joined directly to the desc file path, while "-d" takes it as a separate
		// argument.
		String[] args = { db.getDbbuilderName(), "-d", db.getDescFile(),
				"-i" + db.getDescFile(), "-fn", "-n0" };

		// Append mode keeps earlier log entries.
		PrintStream control = new PrintStream(new FileOutputStream(
				SSDOT.LOG_FILE, true));
		// The original streams are kept so the finally block can restore them even when Bartlett
		// throws.
		PrintStream o = System.out;
		PrintStream e = System.err;
		try {
			// While Bartlett is constructed, all of its console output goes into the log file.
			System.setOut(control);
			System.setErr(control);
			pearsObj = new Bartlett(args);
		} catch (RuntimeException re) {
			// Both branches wrap the failure in an IOException whose message arguments are the
			// absolute path of "ssdot_log" and the cause.
			throw new IOException(resolver.resolve(
					"exception.initialization",
					new Object[] { (new File("ssdot_log")).getAbsolutePath(),
							re }));
		} catch (Exception e1) {
			throw new IOException(resolver.resolve(
					"exception.initialization",
					new Object[] { (new File("ssdot_log")).getAbsolutePath(),
							e1 }));
		} finally {
			// Flushing before restoring sends buffered Bartlett output to the log, not the
			// console. Errors here are swallowed so they cannot replace the exception being
			// thrown.
			try {
				System.out.flush();
				System.err.flush();
				System.setOut(o);
				System.setErr(e);
			} catch (Exception ex) {
			}
			control.close();
		}
		// Logging success is best effort; a failure here does not undo the new database.
		try {
			db.logDatabaseEvent(getLocalizedString("dbs.log.file"),
					getLocalizedString("init.success"));
		} catch (Exception ex) {
		}
	}

	/**
	 * Method isUniqueDb
	 * ensures that db does not equal an already registered database
	 * 
	 * @param db
	 * @throws NonUniqueDatabaseException
	 */
	public void isUniqueDb(RegisteredDatabase db)
			throws NonUniqueDatabaseException {
		// With no registered databases there is nothing to clash with.
		if (registeredDbs == null)
			return;

		for (int i = 0; i < registeredDbs.length; i++) {
			if (db.equals(registeredDbs[i])) {
				// Either the ini file or the database file names are shared
				// by something already registered.
				StringBuffer message = new StringBuffer(
						getLocalizedString("exception.nonUniqueDatabase"));
				// The message names the dbbuilder name when the names match ignoring case, and the
				// database file otherwise.
				if (db.getDbbuilderName().equalsIgnoreCase(
						registeredDbs[i].getDbbuilderName())) {
					// The databases share dbbuilder names
					message.append(" ");
					message.append(db.getDbbuilderName());
					message.append(" ");
					message.append(getLocalizedString("exception.notUnique"));
				} else {
					// The databases do not share dbbuilder names, but
					// they do have the same underlying database file
					message.append(" ");
					message.append(db.getDatabaseFile());
					message.append(" ");
					message.append(getLocalizedString("exception.notUnique"));
				}
				throw new NonUniqueDatabaseException(message.toString());
			}
		}
	}

	/**
	 * Method removeDbs
	 * 
	 * @param db
	 * @throws NonExistentDatabaseException
	 * @throws IOException
	 */
	public void removeDbs(RegisteredDatabase db)
			throws NonExistentDatabaseException, IOException {
		// Ensure that db is a registered database

		// ensure that a non-null string is present
		if (db.getDatabaseFile() == null)
			db.setDatabaseFile("");

		if (registeredDbs == null)
			throw new NonExistentDatabaseException(db.getDbbuilderName() + " "
					+ getLocalizedString("exception.noSuchDatabase"));

		// place the registered databases in the vector
		Vector vector = new Vector(registeredDbs.length);
		vector.addAll((Collection) Arrays.asList(registeredDbs));

		// find the doomed database
		int index = -1;
		for (int i = 0; i < vector.size(); i++) {
			// Only the first entry equal to db is removed.
			if (db.equals((RegisteredDatabase) vector.elementAt(i))) {
				index = i;
				break;
			}
		}

		// ensure that the doomed database is present in the registered
		// databases
		if (index == -1)
			throw new NonExistentDatabaseException(db.getDbbuilderName() + " "
					+ getLocalizedString("exception.noSuchDatabase"));

		// build a new collection of registered databases
		vector.removeElementAt(index);
		RegisteredDatabase[] newArray = new RegisteredDatabase[vector.size()];
		for (int i = 0; i < newArray.length; i++) {
			newArray[i] = (RegisteredDatabase) vector.elementAt(i);
		}
		// Re-sorting keeps the list in natural order.
		Arrays.sort(newArray);

		// set the new collection of registered databases
		this.setRegisteredDbs(newArray);
		writeRegisteredDatabases(getRegisteredDbs());
	}

	/**
	 * Method listAllDbs
	 * 
	 * @throws IOException
	 */
	public void listAllDbs(OutputStream os) throws IOException {
		if (registeredDbs == null) {
			return;
		}

		for (int i = 0; i < registeredDbs.length; i++) {
			// Each name is written in the platform default charset, followed by the line
			// separator.
			os.write(registeredDbs[i].getDbbuilderName().getBytes());
			os.write(lsep.getBytes());
		}
	}

	/**
	 * Method printDbs
	 * 
	 * @param db
	 * @throws IOException
	 */
	public void printDbs(RegisteredDatabase db, OutputStream os)
			throws IOException {
		os.write((lsep + lsep).getBytes()); // print two newlines
		os.write(db.toString().getBytes());
		os.write((lsep + lsep).getBytes()); // print two newlines
	}

	/**
	 * Method editDbs
	 * 
	 * @param oldDb
	 * @param newDb
	 * @throws NonExistentDatabaseException
	 * @throws IOException
	 */
	public void editDbs(RegisteredDatabase oldDb, RegisteredDatabase newDb)
			throws NonExistentDatabaseException, IOException {
		// Ensure that oldDb is a registered database
		int index = -1;
		// The replacement takes oldDb's position; the array is not re-sorted here.
		for (int i = 0; registeredDbs != null && i < registeredDbs.length; i++) {
			if (oldDb.equals(registeredDbs[i])) {
				index = i;
				break;
			}
		}

		if (index == -1)
			throw new NonExistentDatabaseException(oldDb.getDbbuilderName()
					+ " "
					+ getLocalizedString("exception.noSuchDatabase"));

		// oldDb has been found
		registeredDbs[index] = newDb;

		// Write the modified registered databases to disk
		writeRegisteredDatabases(getRegisteredDbs());
	}

	/**
	 * Method flush
	 * 
	 * @throws IOException
	 */
	public void flush() throws IOException {
		// Rewrites the current list even when nothing has changed.
		writeRegisteredDatabases(getRegisteredDbs());
	}

	/**
	 * Method setBeanProperty
	 * 
	 * @param propertyName
	 * @param value
	 * @param object
	 * @throws IntrospectionException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public void setBeanProperty(String propertyName, Object value, Object object)
			throws IntrospectionException, IllegalAccessException,
			InvocationTargetException {
		Object o[] = new Object[1];
		o[0] = value;
		// The property name is first resolved through the message bundle, and the result must name
		// a bean property with a getter and setter on object's class. Otherwise PropertyDescriptor
		// throws IntrospectionException.
		PropertyDescriptor pd = new PropertyDescriptor(
				getLocalizedString(propertyName), object.getClass());
		Method method = pd.getWriteMethod();
		// The setter is invoked with value as its only argument.
		method.invoke(object, o);
	}

	/**
	 * Static, so all Registration instances share one list.
	 */
	private static RegisteredDatabase[] registeredDbs;
}
