/*
 * Holds the paths of one registered database (database file, description ini, zbase file, backup
 * and log directories) together with its name. Instances are serialized as arrays and sorted with
 * compareTo, which orders them by name. updateIniFile and canonicalizeIniFile rewrite the
 * description ini so its paths are canonical and use forward slashes. A description with a
 * "Partitions" section is partitioned: its per-partition ini files are listed by
 * getPartitionDescriptions and handled one at a time. toString prints one aligned line per bean
 * property, using the descriptors from RegisteredDatabaseBeanInfo.
 */
package ORG.fenrotra.dbbuilder;

import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.util.IniFileSection;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

/**
 * RegisteredDatabase - an object which represents a registered
 * database, holding its database, description, zbase, backup
 * and log locations.
 *
 */
public class RegisteredDatabase implements Serializable, Comparable
{
   /**
    * All six paths start as the empty string, not null, so getters never return null on a freshly
    * built object unless a setter is given null.
    */
   private String databaseFile,
                  descFile,
                  zbaseFile,
                  backupDirectory,
                  dbbuilderName,
                  logDirectory;

   private final String defaultBundle = "DbBuilderMessages";
   private static final String empty = "";
   /**
    * Arrays written to disk by serialization carry this value; changing it makes existing stored
    * arrays fail to deserialize with an InvalidClassException.
    */
   static final long serialVersionUID = 3269954995365739147L;

   public RegisteredDatabase()
   {
      databaseFile = RegisteredDatabase.empty;
      descFile = RegisteredDatabase.empty;
      zbaseFile = RegisteredDatabase.empty;
      backupDirectory = RegisteredDatabase.empty;
      dbbuilderName = RegisteredDatabase.empty;
      logDirectory = RegisteredDatabase.empty;
   } /* RegisteredDatabase */

   public void setDatabaseFile(String databaseFile)
   {
      // Resolved against the working directory, so "temp.pdb" is stored as the current directory
      // joined with "temp.pdb".
      this.databaseFile = ( new File( databaseFile ) ).getAbsolutePath();
   }

   public void setDescFile(String descFile)
   {
      this.descFile = descFile;
   }

   /**
    * Canonicalizes the database file name and writes
    * the name to the ini file.
    *<p>
    * @return true if the functional integrity
    * of the copy is maintained, else false
    */
   public boolean updateIniFile()
   {
      try
      {
         if (descFile==null) return false;
         // A partitioned description has no single DB filename to update, so it counts as success
         // without touching the file.
         if (isPartitioned()) return true;

         IniFile iniFile = new IniFile(descFile, true);
         String file = iniFile.getStringValue("DB", "filename", "");
         File d = new File(databaseFile);
         File f = new File(file);

         // must create a uniform string with a front slash
         // rather than backslash on Windows
         String insert = canonicalizeString(d.getCanonicalPath());

         // If the existing entry already resolves to the same canonical path, nothing is written;
         // for example "./a.pdb" and "/work/a.pdb" with /work as the working directory both match.
         if (file!="" &&
            f.getCanonicalPath().equals(d.getCanonicalPath()))
            return true;

         // A rejected put returns false before the file is written, leaving the ini unchanged on
         // disk.
         if (!iniFile.putValue("DB", "filename", insert))
            return false;

         iniFile.writeIniFile();
         return true;
      } catch( Exception e ) {
         // Missing files and I/O errors surface only as false; callers get no exception.
         return false;
      }
   } /* updateIniFile */


   /**
    * updates each dbbuilder directive in the
    * current configuration file with a <b>canonical</b>
    * file name
    * <p>
    * @return true if the functional integrity
    * of the copy is maintained, else false
    */
   public boolean canonicalizeIniFile()
   {
      try
      {
         boolean retVal = true;


         if( isPartitioned() )
         {
            // One scratch object is reused for every partition; only the backup and log
            // directories are copied from this database.
            RegisteredDatabase partition = new RegisteredDatabase();

            partition.setBackupDirectory( getBackupDirectory() );
            partition.setLogDirectory( getLogDirectory() );

            IniFile[] inis = getPartitionDescriptions();

            String name, file;

            for( int i = 0; i < inis.length; i++ )
            {
               partition.setDescFile( inis[ i ].fileName );
               // Defaults are numbered from one, so the first partition without a name or filename
               // gets "partition_1" and "partition_1.pdb".
               name = inis[i].getStringValue( "DB", "name", "partition_" + ( i + 1 ) );
               file = inis[i].getStringValue( "DB", "filename", "partition_" + ( i + 1 ) + ".pdb" );
               partition.setDatabaseFile( file );
               partition.setDbbuilderName( name );
               // The non-short-circuit &= makes every partition get processed even after an
               // earlier one fails; the result is false if any did.
               retVal &= partition.updateIniFile();
               // Recurses on the partition's own description, so a partition that itself has a
               // Partitions section is walked the same way.
               retVal &= partition.canonicalizeIniFile();
            }
            return retVal;
         }

         if (descFile==null) return false;
         IniFile iniFile = new IniFile(descFile, true);

         Enumeration sections = iniFile.getSections();
         // Every section with a filename key gets that value rewritten to its canonical
         // forward-slash form.
         while (sections.hasMoreElements()) {
            String section = (String)sections.nextElement();
            String temp = iniFile.getStringValue(section, "filename", "");
            if (temp!="") {
               File file = new File(temp);
               retVal &= iniFile.putValue(section, "filename", canonicalizeString(file.getCanonicalPath()));
            }
         }

         // These three Bartlett keys hold paths outside the filename convention and are
         // canonicalized individually.
         String temp = iniFile.getStringValue("Bartlett", "badRecordMessageFile", "");
         if (temp!="")
            retVal &= iniFile.putValue("Bartlett", "badRecordMessageFile", canonicalizeString(new File(temp).getCanonicalPath()));

         temp = iniFile.getStringValue("Bartlett", "transactionJournalName", "");
         if (temp!="")
            retVal &= iniFile.putValue("Bartlett", "transactionJournalName", canonicalizeString(new File(temp).getCanonicalPath()));

         temp = iniFile.getStringValue("Bartlett", "nipOutputFile", "");
         if (temp!="")
            retVal &= iniFile.putValue("Bartlett", "nipOutputFile", canonicalizeString(new File(temp).getCanonicalPath()));

         // The file is written even when some puts failed; the return value alone reports that.
         iniFile.writeIniFile();
         return retVal;
      }
   catch (Exception e) {
         return false;
   }

   } /* canonicalizeIniFile */


   private static String canonicalizeString(String s)
   {
      // On Windows "C:\db\a.pdb" becomes "C:/db/a.pdb"; where the separator is already '/', the
      // string is returned unchanged.
      return s.replace(File.separatorChar, '/');
   } /* canonicalizeString */


   public void setZbaseFile(String zbaseFile)
   {
      this.zbaseFile = zbaseFile;
   }

   public void setBackupDirectory(String backupDir)
   {
      this.backupDirectory = backupDir;
   }

   public void setDbbuilderName(String dbbuilderName)
   {
      this.dbbuilderName = dbbuilderName;
   }

   public void setLogDirectory(String logDirectory)
   {
      this.logDirectory = logDirectory;
   }

   public String getDatabaseFile()
   {
      return databaseFile;
   }

   public String getDescFile()
   {
      return descFile;
   }

   public String getZbaseFile()
   {
      return zbaseFile;
   }

   public String getBackupDirectory()
   {
      return backupDirectory;
   }

   public String getDbbuilderName()
   {
      return dbbuilderName;
   }

   public String getLogDirectory()
   {
      return logDirectory;
   }

   public void logDatabaseEvent( String logFile, String logEntry ) throws IOException
   {
      // The entry is appended (second argument true) to the named file inside the log directory.
      logFile = getLogDirectory() + File.separator + logFile;
      FileOutputStream fos = new FileOutputStream( logFile, true );
      try
      {
         StringResolver resolver = StringResolver.getResolver();
         fos.write( "******************************************".getBytes() );
         fos.write( System.getProperty( "line.separator" ).getBytes() );
         // The timestamp is formatted by the default resolver rather than a fixed pattern.
         fos.write( ( resolver.resolve( new Date() ) ).getBytes() );
         fos.write( System.getProperty( "line.separator" ).getBytes() );
         // getBytes uses the platform default charset, so non-ASCII entries depend on the host
         // encoding.
         fos.write( logEntry.getBytes() );
         fos.write( System.getProperty( "line.separator" ).getBytes() );
         fos.write( "------------------------------------------".getBytes() );
         fos.write( System.getProperty( "line.separator" ).getBytes() );
      }
      finally
      {
         // Closed even when a write fails; the IOException still propagates to the caller.
         fos.close();
      }
      fos = null;
   } /* logDatabaseEvent */

   /**
    * Canonicalizes all path information so the members
    * uniformly "look" correct to SSDOT.
    */
   public void commit()
   {
      // Missing backup and log directories are created first; the result of mkdirs is not checked.
      File file = new File( getBackupDirectory() );

      // create if necessary
      if( !file.exists() )
      {
         file.mkdirs();
      }

      // Each stored path is replaced with its absolute form, so after commit the paths no longer
      // depend on later changes to relative locations.
      setBackupDirectory( file.getAbsolutePath() );

      file = new File( getLogDirectory() );

      if( !file.exists() )
      {
         file.mkdirs();
      }

      setLogDirectory( file.getAbsolutePath() );

      file = new File( getDatabaseFile() );
      setDatabaseFile( file.getAbsolutePath() );

      file = new File( getDescFile() );
      setDescFile( file.getAbsolutePath() );
   } /* commit */

   /**
    * Ordering is by name and case-sensitive, while equals ignores case, so "abc" and "ABC" are
    * equal yet compare as nonzero.
    */
   public int compareTo( Object o )
   {
      if( o instanceof RegisteredDatabase )
      {
         return (  this.getDbbuilderName().compareTo( ( ( RegisteredDatabase )o ).getDbbuilderName() ) );
      }
      else
      {
         return this.toString().compareTo( o.toString() );
      }
   } /* compareTo */

   public boolean equals( Object o )
   {
      if( !( o instanceof RegisteredDatabase ) )
      {
         return false;
      }
      else
      {
         RegisteredDatabase rd = ( RegisteredDatabase )o;

         // Two entries are equal when their names match ignoring case, or otherwise when their
         // database files are the same path.
         if( this.getDbbuilderName().equalsIgnoreCase( rd.getDbbuilderName() ) )
         {
            return true;
         }
         else
         {
            // File.equals compares the path strings without resolving them, so a relative and an
            // absolute path to the same file are not equal.
            File file = new File( this.getDatabaseFile() );
            File file2 = new File( rd.getDatabaseFile() );

            if( file.equals( file2 ) )
            {
               return true;
            }
         }
      }

      return false;
   } /* equals */

   public String toString()
   {
      return toString( this.defaultBundle, Locale.getDefault() );
   } /* toString */

   public String toString( String bundleName, Locale locale)
   {
      String sep = System.getProperty( "line.separator" );
      StringBuffer sb = new StringBuffer();
      RegisteredDatabaseBeanInfo rdbi = new RegisteredDatabaseBeanInfo();

      rdbi.setBundleName( bundleName );

      PropertyDescriptor[] pd = rdbi.getPropertyDescriptors();

      // find the longest display name so the lines can be aligned
      int longName = 0;

      // Finds the longest display name so the following loop can pad each line to it.
      for( int i = 0; i < pd.length; i++ )
      {
         if( pd[ i ].getDisplayName().length() > longName )
         {
            longName = pd[ i ].getDisplayName().length();
         }
      }

      // One extra column; with a longest name of 15 characters, every name is padded to 16.
      longName++;

      int offset = 0;
      Method method = null;

      for( int i = 0; i < pd.length; i++ )
      {
         sb.append( pd[ i ].getDisplayName() + " = " );

         for( int j = pd[ i ].getDisplayName().length(); j < longName; j++ )
         {
            // Spaces are inserted at the start of the current line, not after the name, so names
            // end up right-aligned against " = "; a 4-character name gets 12 leading spaces when
            // longName is 16.
            sb.insert( offset, ' ' );
         }

         try
         {
            method = pd[ i ].getReadMethod();
            // Each getter takes no arguments, so a null argument array is passed.
            sb.append( ( String )method.invoke( this, null ) );
         }
         catch (Exception e)
         {
            // Appending a null String adds the literal text "null", so a failed getter still
            // yields a line.
            sb.append( ( String )null );
         }

         sb.append( sep );
         // Records where the next line starts so its padding is inserted there.
         offset = sb.length();
      }

      return sb.toString();
   } /* toString */

   public boolean isPartitioned() throws FileNotFoundException, IOException
   {
      // Re-reads the description on every call; a database counts as partitioned only if the
      // "Partitions" section exists.
      IniFile iniFile = new IniFile( getDescFile(), true );
      IniFileSection section = iniFile.getSection( "Partitions" );

      if( section == null )
      {
         return false;
      }
      else
      {
         return true;
      }
   }

   public IniFile[] getPartitionDescriptions() throws FileNotFoundException,
   IOException
   {
      if( !isPartitioned() )
      {
         IniFile retVal[] = new IniFile[ 0 ];

         return retVal;
      }

      String name, empty = "";
      IniFile iniFile = new IniFile( getDescFile(), true );
      Vector iniFiles = new Vector(4);
      int i = 1;
      boolean moreFiles = true;

      while( moreFiles )
      {
         // Keys are read as Database1, Database2, ... and the scan stops at the first missing
         // number, so a gap hides any later entries.
         name = iniFile.getStringValue( "Partitions", "Database" + i, empty );
         i++;

         if( name == empty )
         {
            // Turns the counter into the number of keys found: if Database3 is missing, i is 4
            // after the increment, and 4 - 2 = 2.
            i -= 2;
            moreFiles = false;
         }
         else
         {
            try
            {
               // A partition ini that cannot be opened is skipped here, and the size check below
               // detects the shortfall.
               iniFiles.addElement( new IniFile( name, true ) );
            }
            catch (Exception e) {}
         }
      }

      if( iniFiles.size() < i )
      {
         // Thrown when fewer ini files were loaded than keys were listed.
         throw new FileNotFoundException( "Cannot find one of the partition description files." );
      }
      else
      {
         Object[] o = iniFiles.toArray();
         IniFile[] retVal = new IniFile[ o.length ];

         for( i = 0; i < o.length; i++ )
         {
            retVal[ i ] = ( IniFile )o[ i ];
         }

         return retVal;
      }
   } /* getPartitionDescriptions */

   /**
    * Takes a description path as args[0] and prints whether it is partitioned and the partition
    * file names. It then canonicalizes that ini, points the database at temp.pdb and prints
    * whether the rewrite succeeded, so running it changes the file on disk.
    */
   public static void main( String[] args ) throws Exception
   {
      RegisteredDatabase rd = new RegisteredDatabase();
      rd.setDescFile( args[ 0 ] );

      if( rd.isPartitioned() )
      {
         System.out.println( "Partitioned" );
         IniFile[] array = rd.getPartitionDescriptions();

         for( int i = 0; i < array.length; i++ )
         {
            System.out.println( array[ i ].origFilename() );
         }
      }
      else
      {
         System.out.println( "Not Partitioned" );
      }

      rd.canonicalizeIniFile();
      rd.setDatabaseFile( "temp.pdb" );
      System.out.println( rd.updateIniFile() );
   } /* main */
} /* RegisteredDatabase */
