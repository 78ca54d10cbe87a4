package ORG.fenrotra.dbbuilder;

import ORG.fenrotra.pears.Bartlett.Bartlett;
import ORG.fenrotra.util.IniFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

/**
* PearsMenuCommand.java
*<br>
* A base class that offers limited functionality involving the management
* of the Bartlett registry and GUI interaction objects.
* <p>
* @see SSDOT
*
*/

public class PearsMenuCommand
{
   private RegisteredDatabase currentDatabase;
   private String messageBundleName = "DbBuilderMessages";
   protected StringResolver resolver;
   private String language;
   private String country;
   protected Bartlett pearsObj;
   /**
    * Platform line separator, used between the lines of each log entry.
    */
   protected static final String lsep = System.getProperty( "line.separator" );


   /**
      Instantiates the class with the locale default.
      @see java.util.Locale
   */
   public PearsMenuCommand() {
      Locale locale = Locale.getDefault();
      setLanguage(locale.getLanguage());
      setCountry(locale.getCountry());
      initMessageBundle();
   }

   /**
      Instantiates the class with the specified language and country.
      @param language the language code as defined by ISO
      @param country the country code as defined by ISO
   */
   public PearsMenuCommand(String language, String country) {
      // this() first loads a resolver from the default locale. The fields are then replaced and
      // the resolver is loaded again, so construction resolves the bundle twice.
      this();
      this.language = language;
      this.country = country;
      initMessageBundle(new Locale(language,country));
   }

   /**
      Instantiates the class with the specified Locale.
   */
   public PearsMenuCommand(Locale locale) {
      this();
      country = locale.getCountry();
      language = locale.getLanguage();
      initMessageBundle(locale);
   }

   /**
      Returns a localized string. For example,
      <br>&nbsp;&nbsp;&nbsp;&nbsp;<b>getLocalizedString( &quot;stringname&quot; );</b>
      will return the string labeled by &quot;stringname&quot; as resolved
      from the bundle defined by messageBundleName.
      @param  labelName the key in the properties file (unlocalized)
      @return String a localized string
      @see #getMessageBundleName()
   */
   public String getLocalizedString( final String labelName )
   {
      return resolver.resolve( labelName );
   } /* getLocalizedString */


   /**
      Loads the resolver for the current message bundle name.
      @param locale the locale of the bundle to use (currently unused).
      @see #initMessageBundle()
      @see #getMessageBundleName()
   */
   public void initMessageBundle( final Locale locale ) {
      // The resolver is chosen by bundle name alone, so setMessageBundleName has no effect until
      // this runs again.
      resolver = StringResolver.getResolver( getMessageBundleName() );
   } /* initMessageBundle */


   /**
      Initializes the message bundle using the locale built from
      this.language and this.country.
      @see #initMessageBundle( Locale )
      @see #getMessageBundleName()
      @see #getLanguage()
   */
   public void initMessageBundle() {
      initMessageBundle( new Locale( language, country ) );
   } /* initMessageBundle */


  /**
      Reset the bundle name such that the next initialization of the
      message bundle uses the newly set bundle.
      @see #initMessageBundle()
      @see #initMessageBundle(java.util.Locale)
      @param name The message bundle name (without locale suffix)
   */
   public void setMessageBundleName( final String name ) {
	   messageBundleName = name;
   } /* setMessageBundleName */


   /**
      Sets the current selected database at the GUI level.
      @param rd the database selected.
   */
   public void setCurrentDatabase( final RegisteredDatabase rd ) {
      currentDatabase = rd;
   } /* setCurrentDatabase */


   /**
      Sets the language of the localized message bundle.
      @param language the language code
   */
   public void setLanguage(final String language)
   {
   this.language = language;
   } /* setLanguage */


   /**
      Sets the country of the localized message bundle.
      @param country the country as 2-letter caps, e.g., &quot;US&quot;
   */
   public void setCountry(final String country)
   {
   this.country = country;
   } /* setCountry */


   /**
      Gets the messageBundleName in use.
      @return The message bundle name (without locale suffix)
      @see #initMessageBundle()
   */
   protected String getMessageBundleName() {
     return messageBundleName;
   } /* getMessageBundleName */


   /**
      Gets the SSDOT current selected database.
      @return RegisteredDatabase the currently &quot;open&quot; database
   */
   public RegisteredDatabase getCurrentDatabase() {
     return( currentDatabase );
   } /* getCurrentDatabase */


   /**
    * Get the language code in use, else use the system default.
    * @return The language code, e.g., &quot;en&quot; for English
    * @see java.util.Locale
    */
   public String getLanguage() {
	  return language;
   } /* getLanguage */


   /**
    * Get the country code in use, defaulting to system default.
    * @return an 2-letter char country code, e.g., &quot;US&quot;
    */
   public String getCountry()
   {
   return country;
   } /* getCountry */


   /**
      Logs the exception e to the log file and flushes it; the exception
      does not get re-thrown.
      @param e The exception to log
      @param exceptionKey The name of the resource from the profile file.
                          This provides the SSDOT description of the error.
   */
   protected void logEvent(final Exception e, final String exceptionKey)
   {
	   try
	   {
		   // Opened in append mode (true), so earlier entries in SSDOT.LOG_FILE are kept. Each
		   // entry sits between a star line and a dash line.
		   File lf = new File(SSDOT.LOG_FILE);
		   PrintWriter out = new PrintWriter(new FileOutputStream(lf.getAbsolutePath(), true));
			   DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
		   out.print("******************************************");
		   out.print(lsep);
		   out.print(df.format(new java.util.Date()) + " ");
		   out.print(getLocalizedString(exceptionKey));
		   out.print(lsep);
		   out.print(e.getLocalizedMessage());
		   out.print(lsep);
		   // The stack trace goes through the same writer, so it lands inside the entry before the
		   // closing dash line.
		   e.printStackTrace(out);
		   out.print("------------------------------------------");
		   out.print(lsep + lsep);
		   out.flush();
		   out.close();
		   return;
	   } catch (Exception ex) {
		   // Any failure while writing, including from getLocalizedString, becomes an unchecked
		   // exception that carries only the localized text. The original exception is not
		   // attached.
		   throw new RuntimeException(getLocalizedString("exception.loggingError"));
	   }
   } /* logEvent */


   /**
   *  Reads the registered.dbs file into RegisteredDatabase[]
   *  and returns it sorted.  If a registered.dbs file is not
   *  located, returns null.
   */
   protected RegisteredDatabase[] readRegisteredDbs() throws IOException, FileNotFoundException,
   ClassNotFoundException
   {
      // The registry path is resolved through the message bundle key, so it follows whatever
      // bundle is loaded.
      File file = new File( getLocalizedString( "registered.dbs.file" ) );

      if( !file.exists() )
      {
         // A missing registry yields null, not an empty array, so callers must test for null.
         return( null );
      }
      else
      {
         RegisteredDatabase[] dbs = null;
         FileInputStream fis = new FileInputStream( file );
         try {
         ObjectInputStream ois = new ObjectInputStream( fis );

         // The file must hold one serialized RegisteredDatabase[]. Any other object type throws
         // ClassCastException.
         dbs = ( RegisteredDatabase[] )ois.readObject();
         ois.close();
         } finally {
            fis.close();
         }
         // Sorted by RegisteredDatabase.compareTo, i.e. by dbbuilder name.
         if( dbs != null ) Arrays.sort( dbs );
         return( dbs );
      }
   } /* readRegisteredDbs */


   /**
      Overwrite the existing registry preferences.
      Desired database(s) are sorted according to database name prior to
      being written to the registered.dbs file.
      @param dbs the databases registered with this copy of Bartlett
      registered for use
      @throws IOException
   */
   protected void writeRegisteredDatabases(RegisteredDatabase[] dbs)
      throws IOException {

      // A null argument is stored as an empty array, so a later read returns an array rather than
      // null.
      if (dbs==null) {
         dbs = new RegisteredDatabase[0];
      }
      // Sorts the caller's array in place.
      Arrays.sort(dbs);
      File file = new File(getLocalizedString("registered.dbs.file"));
      // Truncates any existing file; the whole registry is replaced, not merged.
      FileOutputStream fos = new FileOutputStream(file);
      try {
      ObjectOutputStream oos = new ObjectOutputStream(fos);
      oos.writeObject(dbs);
      oos.flush();

      // Forces the bytes to disk before closing. A failed sync is ignored and the write still
      // counts as done.
      try {fos.getFD().sync();} catch (Exception e) {}
      } finally {
      fos.close();
      }
   } /* writeRegisteredDatabases */


   /**
    * Acquire the SiteSearch LockServer values and write them to the ini file.
    */
   public void setLockServer(String iniFile, RegisteredDatabase rd)
      throws IOException
   {
      /*********************************************************************
      * Consult lock.load, set host/port in the ini file.
      *********************************************************************/
      IniFile ini = new IniFile(iniFile, true);
      // Host and port come from <webz.root>/ops/lock.load.
      String[] vals = PearsMenuCommand.getSiteSearchLockServer(getLocalizedString("webz.root"));
      if (vals==null)
      {
         // Without lock data, a fresh IOException is logged and the ini file is left unwritten.
         logEvent(new IOException(), "exception.lockFailed");
         return;
      }

      ini.putValue("LockServer", "host", vals[0]);
      ini.putValue("LockServer", "port", vals[1]);

      try
      {
         // Optional step: any failure here, such as an unreadable zbase file, leaves Key unset
         // while host and port are still written.
         IniFile zbase = new IniFile (rd.getZbaseFile());
         String key = zbase.getStringValue("ExtendedServcesDbUpdate", "lockKey", "");
         // An empty lockKey means none is configured, and Key is not touched.
         if (!key.equals(""))
         {
            ini.putValue("LockServer", "Key", key);
         }
      }
      catch (Exception e)
      {
      }

      ini.writeIniFile();
   } /* setLockServer */


   /**
      Gets the lock server directive from Site Search, if it exists.
      @param webzroot the &quot;WEBZ_ROOT&quot; environment variable
      @return String array &lt;host, port&gt; or null is none exists
   */
   public static String[] getSiteSearchLockServer(String webzroot)
   {
      File file = new File(webzroot, "ops");
      file = new File(file, "lock.load");
      if (!file.exists())
      {
         return null;
      }

      try
      {
         BufferedReader in = new BufferedReader(
            new InputStreamReader(new FileInputStream(file)));

         // Only the first line is used. It needs at least three comma-separated fields: the first
         // is ignored, the second is the host, the third is the port. Example: "a,lockhost,8000"
         // gives {"lockhost", "8000"}.
         String line = in.readLine();
         String[] retVals = new String[2];
         in.close();
         // An empty file (null line) or fewer than three fields throws, and the catch below turns
         // that into null. The port is not checked to be numeric.
         StringTokenizer st = new StringTokenizer(line, ",");
         int count = 0;
         //skip the first field
         st.nextToken();

         //host
         retVals[0]= st.nextToken();

         //port
         retVals[1]= st.nextToken();
         return( retVals );
      }
      catch (Exception ex)
      {
         return null;
      }
   } /* getSiteSearchLockServer */


   protected void exitSsdot()
   {
      // Always exits with status 0.
      System.exit(0);
   } /* exitSsdot */
} /* PearsMenuCommand */
