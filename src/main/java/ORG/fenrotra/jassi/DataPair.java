package ORG.fenrotra.jassi;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * This class is used to hold a name value pair.  It is mainly used to store
 * the name/value information coming in with the uri as it aids in retreival
 * of this information once the Application Server has need for it.
 */
public class DataPair
{

  ///////////////////////////////////////////////////////////////////////////
   ///////////////////////////////////////////////////////////////////////////
   //
   //      Data Members.
   //
   ///////////////////////////////////////////////////////////////////////////
   ///////////////////////////////////////////////////////////////////////////

   private String name = null;
   private String value = null;

   ///////////////////////////////////////////////////////////////////////////
   ///////////////////////////////////////////////////////////////////////////
   //
   //      Constructors.
   //
   ///////////////////////////////////////////////////////////////////////////
   ///////////////////////////////////////////////////////////////////////////

   /**
    * Constructor with empty name and value
    */
   public DataPair()
   {
           this("", "");
   }

   /**
    * Constructor takes name param
    *
    * @param name java.lang.String The param name
    */
   public DataPair( String name )
   {
           this(name, "");
   }

   /**
    * Constructor takes name and value params
    */
   public DataPair( String name, String value )
   {
           this.name = name;
           this.value = value;
   }

   ///////////////////////////////////////////////////////////////////////////
   ///////////////////////////////////////////////////////////////////////////
   //
   //      Public Methods.
   //
   ///////////////////////////////////////////////////////////////////////////
   ///////////////////////////////////////////////////////////////////////////

   /**
    * Returns the Name and Value pair as string
    *
    * @return java.lang.String 
    */
   public String toString()
   {
           return toString("=", false);
   }

   /**
    * Returns the Name and Value pair as string
    *
    * @return java.lang.String 
    */
   public String toString( String separator )
   {
           return toString(separator, false);
   }

   /**
      * Returns the Name and Value pair as string
      *
      * @return java.lang.String 
      */
   public String toString( String separator, boolean encode )
   {
     // one byte per char, as Action.unescape reads it back
     if( encode )
       return URLEncoder.encode(name, StandardCharsets.ISO_8859_1) + separator + URLEncoder.encode(value, StandardCharsets.ISO_8859_1);
     else
       return name + separator + value;
   }

   /**
    * Sets the value
    *
    * @param v java.lang.String The new value
    */
   public void setValue( String v )
   {
           value = v;
   }

   /**
    * Returns the widget value
    *
    * @return java.lang.String
    */
   public String get()
   {
           return value;
   }

   /**
    * Method name ...
    *
    * @return java.lang.String
    */
   public String name()
   {
           return name;
   }

   /**
    * Return if it is empty of not
    *
    * @return boolean
    */
   public boolean isEmpty()
   {
           if ( value == null || value.equals("") )
                   return true;
           else
                   return false;
   }


   /**
    * Check if the value equals the given string
    *
    * @param v java.lang.String The value to compare
    *
    * @return boolean
    */
   public boolean equals( String v )
   {
           return value.equals(v);
   }



}
