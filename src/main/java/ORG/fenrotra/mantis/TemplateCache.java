/*
 * Loads template documents from local files or http URLs and keeps one parsed entry per file name
 * in the MantisInit global store. get serves the cached entry while the file's modification time
 * is not newer than when it was read, and reloads it otherwise. By default get returns a copy
 * whose document comes from MantisXML.clone rather than the cached one. Local files are read by
 * getXMLRecord, which keeps only the first record, from its opening tag line through the matching
 * closing tag. URL entries have no file and are never reloaded once cached.
 */
package ORG.fenrotra.mantis;

import ORG.fenrotra.kilroy.harvester.MyURL;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.mantisbase.util.XMLTranslater;
import ORG.fenrotra.xml.om.Document;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class TemplateCache implements Cloneable
{
    public Document templatedoc     = null;
    public String   templatefile    = null;
    public File     templatefileFile= null;
    public String   recordSeparator = null;
    /**
     * -1 when no time was recorded, as for URL templates and local files that could not be read.
     */
    public long     lastMod         = (-1);
    /**
     * True when get loaded the entry on this call, false when it came from the cache.
     */
    public boolean  newInstance     = true;

    public String toString()
    {
	return("TemplateCache: "+templatefile);
    }

    public Document templatedoc()
    {
	return(templatedoc);
    }

    private static Object getFromCache( String key )
    {
	return(MantisInit.getFromGlobal("TempalteCache:"+key));
    }

    private static void putInCache( String key, Object o )
    {
	MantisInit.putInGlobal("TempalteCache:"+key,o);
    }

    public static TemplateCache get( String file )
    {
        return(get(file,true,true));
    }

    public static TemplateCache get( String file, boolean doID )
    {
        return(get(file,doID,true));
    }

    /**
     * True when get would load anew: there is no entry yet, or the file is newer than the stored
     * time; URL entries, having no file, report false.
     */
    public static boolean refetch( String file )
    {
	TemplateCache o=(TemplateCache)getFromCache(file);
	if( o!=null )
	{
	    if( o.templatefileFile==null )
		return(false);
	    long lastMod=o.templatefileFile.lastModified();
	    if( lastMod>o.lastMod )
		return(true);
	    return(false);
	}
	return(true);
    }

    /**
     * doID runs XMLTranslater.doIDs on a freshly loaded local file, and a cached entry is returned
     * as it was loaded whatever doID is now; with doClone false, the shared cached entry itself is
     * returned.
     */
    public static TemplateCache get( String file, boolean doID, boolean doClone )
    {
	TemplateCache o=(TemplateCache)getFromCache(file);
	if( o!=null )
	{
	    if( o.templatefileFile==null )
		o.newInstance=false;
	    else
	    {
	        long lastMod=o.templatefileFile.lastModified();
	        if( lastMod>o.lastMod )
		    o=null;
	        else
		    o.newInstance=false;
	    }
	}
	if( o==null )
	{
	    try
	    {
		XMLTranslater trans=
		    new XMLTranslater();
		o=new TemplateCache();
		o.templatefile=file;
		if( o.templatefile.startsWith("http://") )
                {
                    MyURL u=MyURL.fetch(o.templatefile);
		    o.templatedoc=trans.toDoc(u.rdata.toString());
		    o.templatefileFile=null;
		    o.lastMod=(-1);
                }
		else
                {
                    String data=getXMLRecord(o.templatefile);
                    // If the file cannot be read, an entry with a null document is still cached.
                    // It keeps no modification time, so it is reloaded on a later request.
                    o.templatefileFile=new File(o.templatefile);
                    if( data!=null )
		    {
			o.templatedoc=trans.toDoc(data);
			if( doID )
			    XMLTranslater.doIDs(o.templatedoc);
			o.lastMod=o.templatefileFile.lastModified();
		    }
                }
		// The record separator is whatever the translator set while parsing.
		o.recordSeparator=trans.recordSeparator;
		o.newInstance=true;
		putInCache(o.templatefile,o);
	    }
	    catch(Exception e)
	    {
		e.printStackTrace();
		// After a load failure null is returned, with or without doClone.
		o=null;
	    }
	}
	try
	{
	    if( !doClone )
		return(o);
	    // The copy gets its own document from MantisXML.clone, so the cached document is not
	    // handed out.
	    TemplateCache no=(TemplateCache)o.clone();
	    if( no.templatedoc!=null )
	    {
		no.templatedoc=MantisXML.clone(o.templatedoc,true);
	    }
	    return(no);
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	    return(null);
	}
    }

    /**
     * Reads the first record of a file. Lines before the first line that, trimmed, starts with <
     * and ends with > are logged and skipped. That tag's inner text becomes the separator, so
     * <record> gives record, and reading stops after a line equal, ignoring case, to </record>.
     */
    private static String getXMLRecord( String filename )
    {
        String recordSep=null;

        try
        {
            BufferedReader xmlin=new BufferedReader(new FileReader(filename));
            StringBuffer   sb=new StringBuffer();
            try
            {
                String line;

                while( (line=xmlin.readLine())!=null )
                {
                    if( recordSep==null )
                    {
                        String tmp=line.trim();
                        if( !tmp.startsWith("<") || !tmp.endsWith(">") )
                        {
                            Log.out.println("looking for start tag, found '"+line+"'");
                            continue;
                        }
                        recordSep=tmp.substring(1,tmp.length()-1);
                    }
                    sb.append(line);
                    sb.append("\n");
                    if( line.equalsIgnoreCase("</"+recordSep+">") )
                        return(sb.toString());
                }
            }
            catch( IOException ioex )
            {
                // A read error keeps the text gathered so far, which is still returned.
                Log.out.println("Exception: "+ioex);
            }
            finally
            {
                xmlin.close();
            }
            return(sb.toString());
        }
        catch( FileNotFoundException fnex )
        {
            Log.out.println("file not found: "+filename);
        }
        catch( IOException ioex )
        {
            Log.out.println("Exception: "+ioex);
        }
        // Reached when the file cannot be opened or closing it fails.
        return(null);
    }
}
