package ORG.fenrotra.dbbuilder;

import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.Locale;

/**
 * Provides the derived properties support needed to have a GUI display
 * of the registered databases on the system.
 *
 */
public class RegisteredDatabaseBeanInfo extends SimpleBeanInfo
{
   private String bundleName = "DbBuilderMessages";
   private Locale locale = Locale.getDefault();

   public void setBundleName( String bundleName )
   {
      this.bundleName = bundleName;
   } /* setBundleName */

   public void setLocale( Locale locale )
   {
      this.locale = locale;
   } /* setLocale */

   public PropertyDescriptor[] getPropertyDescriptors()
   {
      PropertyDescriptor[] pd = null;

      // Sets the default locale while the bundle is resolved and restores the previous one
      // afterwards.
      Locale previousLocale = Locale.getDefault();
      Locale.setDefault( locale );
      StringResolver resolver = StringResolver.getResolver( bundleName );

      try
      {
         // If lookup or descriptor construction throws, the exception is swallowed, and pd stays
         // null when the array was never built.
         Class classObject = Class.forName( "ORG.fenrotra.dbbuilder.RegisteredDatabase" );
         pd = new PropertyDescriptor[]
         {
            new PropertyDescriptor( resolver.resolve( "rd.dbbuilderName" ), classObject, "getDbbuilderName", "setDbbuilderName" ),
            new PropertyDescriptor( resolver.resolve( "rd.databaseFile" ), classObject, "getDatabaseFile", "setDatabaseFile" ),
            new PropertyDescriptor( resolver.resolve( "rd.descFile" ), classObject, "getDescFile", "setDescFile" ),
            new PropertyDescriptor( resolver.resolve( "rd.backupDirectory" ), classObject, "getBackupDirectory", "setBackupDirectory" ),
            new PropertyDescriptor( resolver.resolve( "rd.logDirectory" ), classObject, "getLogDirectory", "setLogDirectory" ),
            new PropertyDescriptor( resolver.resolve( "rd.zbaseFile" ), classObject, "getZbaseFile", "setZbaseFile" )
         };

         for( int i = 0; i < pd.length; i++ )
         {
            pd[ i ].setHidden( false );
            // The display name is derived from the property name, which here is the resolved
            // bundle text, e.g. "logDirectory" becomes "Log Directory".
            pd[ i ].setDisplayName( getDisplayName( pd[ i ].getName() ) );
         }
      }
      catch( Exception e ){}
      finally
      {
         Locale.setDefault( previousLocale );
      }

      return( pd );
   } /* getPropertyDescriptors */

   /*
   * capitalize the first character and insert a space
   * before each following upper case character
   */
   private String getDisplayName( String name )
   {
      StringBuffer sb = new StringBuffer();
      // An empty name throws here; getPropertyDescriptors swallows it.
      sb.append( Character.toUpperCase( name.charAt( 0 ) ) );

      for( int i = 1; i < name.length(); i++ )
      {
         // Each uppercase letter gets its own space, so "dbURL" becomes "Db U R L".
         if( Character.isUpperCase( name.charAt( i ) ) )
         {
            sb.append( ' ' );
         }

         sb.append( name.charAt( i ) );
      }

      return sb.toString();
   } /* getDisplayName */
} /* RegisteredDatabaseBeanInfo */
