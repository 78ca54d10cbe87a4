/*
 * Holds one tag-file entry: the tag name, its number as text and as an Integer, and whether it is
 * flagged blankOK. The three-argument constructor sets that flag to false, and no setters exist.
 * toString joins name, number and flag with spaces, for example "Title 12 false".
 */
package ORG.fenrotra.mantisbase.util;

public class TagEntry
{
    private String tagName = null;
    private String tagNum = null;
    private boolean blankOK = false;
    private Integer tagNumInt = null;

    public TagEntry(String tagName, String tagNum, Integer tagNumInt)
    {
        this(tagName, tagNum, tagNumInt, false);
    }
    
    public TagEntry(String tagName, String tagNum, Integer tagNumInt, boolean blankOK)
    {
        this.tagName = tagName;
        this.tagNum = tagNum;
        this.tagNumInt = tagNumInt;
        this.blankOK = blankOK;
    }
    
    public String getTagName()
    {
        return tagName;
    }
    public String getTagNum()
    {
        return tagNum;
    }
    public Integer getTagNumInt()
    {
        return tagNumInt;
    }

    public boolean getBlankOK()
    {
        return blankOK;
    }

    public String toString()
    {
        return(tagName + " " + tagNum + " "+ blankOK);
    }
}
