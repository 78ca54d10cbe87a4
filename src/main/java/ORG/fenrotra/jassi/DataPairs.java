package ORG.fenrotra.jassi;

import java.util.Vector;

/**
 * An ordered list of <code>DataPair</code> name/value entries: the headers of an
 * HTTP message, the widgets of a request, the headers of a response.
 * A name may occur more than once. Names are matched case-sensitively, so callers
 * that do not know the case try each spelling ("Referer", "referer").
 *
 * @see DataPair
 */
public class DataPairs extends Vector
{
    private final static String nL = System.getProperty("line.separator");

    /**
     * Create an empty list.
     */
    public DataPairs()
    {
        super();
    }

    /**
     * Create an empty list with room for <code>initialCapacity</code> pairs.
     *
     * @param initialCapacity The initial number of pairs.
     */
    public DataPairs( int initialCapacity )
    {
        super( initialCapacity );
    }

    /**
     * Add a pair at the end of the list.
     *
     * @param name  The name of the pair
     * @param value The value of the pair
     */
    public void addElement( String name, String value )
    {
        addElement( new DataPair( name, value ) );
    }

    /**
     * Returns the value of the first pair with this name.
     *
     * @param name The name to look for
     * @return The value, or null if no pair has this name
     */
    public String get( String name )
    {
        DataPair dp = find( name );
        return dp == null ? null : dp.get();
    }

    /**
     * Returns the value of the first pair with this name, or a default.
     *
     * @param name The name to look for
     * @param dflt The value returned when no pair has this name
     * @return The value, or dflt
     */
    public String get( String name, String dflt )
    {
        String value = get( name );
        return value == null ? dflt : value;
    }

    /**
     * Returns the values of all pairs with this name, joined by a space (a list of
     * database names, for example, is one space-separated value).
     *
     * @param name The name to look for
     * @return The joined values, or null if no pair has this name
     */
    public String getAll( String name )
    {
        StringBuffer buf = null;

        for ( int i = 0; i < size(); i++ )
        {
            DataPair dp = (DataPair)elementAt( i );
            if ( dp.name().equals( name ) )
            {
                if ( buf == null )
                    buf = new StringBuffer( dp.get() );
                else
                    buf.append( ' ' ).append( dp.get() );
            }
        }
        return buf == null ? null : buf.toString();
    }

    /**
     * Returns the value of the first pair with this name as an int.
     *
     * @param name The name to look for
     * @param dflt The value returned when no pair has this name or it is not a number
     * @return The int value, or dflt
     */
    public int getInt( String name, int dflt )
    {
        String value = get( name );
        if ( value == null )
            return dflt;
        try
        {
            return Integer.parseInt( value.trim() );
        }
        catch ( NumberFormatException e )
        {
            return dflt;
        }
    }

    /**
     * Returns true if a pair has this name.
     *
     * @param name The name to look for
     * @return true if found
     */
    public boolean contains( String name )
    {
        return find( name ) != null;
    }

    /**
     * Removes the first pair with this name.
     *
     * @param name The name of the pair to remove
     */
    public void removeElement( String name )
    {
        DataPair dp = find( name );
        if ( dp != null )
            super.removeElement( dp );
    }

    /**
     * Removes every pair with this name.
     *
     * @param name The name of the pairs to remove
     */
    public void removeAll( String name )
    {
        for ( int i = size() - 1; i >= 0; i-- )
        {
            if ( ( (DataPair)elementAt( i ) ).name().equals( name ) )
                removeElementAt( i );
        }
    }

    /**
     * Sets the value of the first pair with this name, or adds the pair if there is none.
     *
     * @param name  The name of the pair
     * @param value The new value
     */
    public void replaceElement( String name, String value )
    {
        DataPair dp = find( name );
        if ( dp == null )
            addElement( name, value );
        else
            dp.setValue( value );
    }

    /**
     * Returns the pairs one to a line, each as name, separator, value.
     *
     * @param separator Put between each name and its value
     * @return java.lang.String
     */
    public String toString( String separator )
    {
        return toString( separator, nL, false );
    }

    /**
     * Returns the pairs as delimiter, name, separator, value for each pair
     * (e.g. ":a=1:b=2" for "=" and ":").
     *
     * @param separator Put between each name and its value
     * @param delimiter Put before each pair
     * @return java.lang.String
     */
    public String toString( String separator, String delimiter )
    {
        return toString( separator, delimiter, false );
    }

    /**
     * Returns the pairs as delimiter, name, separator, value for each pair.
     * The delimiter goes before each pair, the first too, so a command can be
     * built as "/QUERY" + widgets.toString("=", "?", true).
     *
     * @param separator Put between each name and its value
     * @param delimiter Put before each pair
     * @param encode    If true, names and values are URL-encoded
     * @return java.lang.String
     */
    public String toString( String separator, String delimiter, boolean encode )
    {
        StringBuffer buf = new StringBuffer();

        for ( int i = 0; i < size(); i++ )
        {
            buf.append( delimiter );
            buf.append( ( (DataPair)elementAt( i ) ).toString( separator, encode ) );
        }
        return buf.toString();
    }

    /**
     * Returns the first pair with this name, or null.
     */
    private DataPair find( String name )
    {
        for ( int i = 0; i < size(); i++ )
        {
            DataPair dp = (DataPair)elementAt( i );
            if ( dp.name().equals( name ) )
                return dp;
        }
        return null;
    }
}
