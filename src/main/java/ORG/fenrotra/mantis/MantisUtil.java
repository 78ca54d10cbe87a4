/*
 * Holds the settings of one template section of a database, read from the database's ini file,
 * together with its parsed template document and translator. getInfoSection builds such an object
 * from an ini section, caches it in the MantisInit global store under the database name plus
 * template name, and registers it in ordered per-database lists. getInfo later looks the object
 * up, rereads the template when its file is newer, and otherwise falls back to the database's
 * default entry or a bare object. Template documents come from TemplateCache, and their
 * MANTIS:import elements are replaced by the imported templates before the document is turned into
 * a directory. getNextSequentialId hands out record numbers from a counter file while holding a
 * lock-server lock.
 */
package ORG.fenrotra.mantis;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.lock.LockClient;
import ORG.fenrotra.lock.LockResponse;
import ORG.fenrotra.mantisbase.util.TagFile;
import ORG.fenrotra.mantisbase.util.XMLTranslater;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.webz.Db;
import ORG.fenrotra.xml.om.Document;
import ORG.fenrotra.xml.om.Element;
import ORG.fenrotra.xml.util.Name;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Cloneable so that getInfo can refresh a copy without altering the cached instance.
 */
public class MantisUtil implements Cloneable
{
    public  IniFile		ini			= null;
    public  XMLTranslater	trans			= null;
    public  DataDir		templatedir		= null;
    public  Document		templatedoc		= null;
    public  String		dbname			= null;
    public  String		iniFile			= null;
    public  String		templatefile		= null;
    public  String		tagfile			= null;
    public  String		automapfile		= null;
    public  String		updatefile		= null;
    public  String		journalfile		= null;
    public  String		dscfile			= null;
    public  String		dsctemplatefile		= null;
    /**
     * Modification time of templatefileFile when the template was last read, or -1 when no
     * template file was loaded; getInfo compares against it to decide on a reread.
     */
    public  long		lastMod			= (-1);
    /**
     * Null when no template file was loaded; getInfo then returns the cached object without any
     * freshness check.
     */
    public  File		templatefileFile	= null;
    public  boolean		MARC			= false;
    public  boolean		readOnly		= false;
    public  Hashtable	data			= new Hashtable(); // section settings: fieldxml, constantxml, applyConstantData
    public  String		templateName		= null;
    public  boolean		templateReadOnly	= false;
    public  String		restrict		= null;
    public  String		section			= null;
    /**
     * Whitespace-separated names from the database cloneInto setting, one element per token; null
     * when the setting is absent.
     */
    public  Vector		cloneInto		= null;
    public  String		longName		= null;
    public  String		updateType		= "Newton";
    public  String		pdbFile			= null;

    /**
     * Interned tag name so that containsImport can compare with ==; internOK records whether
     * interning succeeded, and equals is used otherwise.
     */
    private static String	MANTISIMPORT;
    private static boolean	internOK	= true;
    static
    {
        try
        {
	    MANTISIMPORT=( "MANTIS:import" ).intern();
        }
        catch( Exception e )
        {
            internOK=false;
        }
    }

    /**
     * Template names of a database in the order of their configured positions; null until a named
     * section has been registered, and slots may hold null where a position was never filled.
     */
    public static Vector getTemplatesForDB( String dbname )
    {
        return((Vector)MantisInit.getFromGlobal("MantisUtil:"+dbname+":TemplateVector"));
    }

    /**
     * MantisUtil objects registered for a database, placed by the same position rule as the
     * template names.
     */
    public static Vector getMUsForDB( String dbname )
    {
        return((Vector)MantisInit.getFromGlobal("MantisUtil:"+dbname+":MUVector"));
    }

    /**
     * Synchronized because MantisUtilInitThread instances may register sections of the same
     * database at once; the read-then-create of each global vector would otherwise race.
     */
    private static synchronized void addTemplateForDB( String dbname, String templateName, MantisUtil o, int position )
    {
	// position is 1-based and becomes the vector index here.
	--position;
	if( templateName==null )
	    templateName="";
	templateName=templateName.toLowerCase();
	if( templateName.trim().equals("") ) // default dbname, skip this step.
	    return;
        Vector v=((Vector)MantisInit.getFromGlobal("MantisUtil:"+dbname+":TemplateVector"));
        if( v==null )
        {
	    v=new Vector();
            MantisInit.putInGlobal("MantisUtil:"+dbname+":TemplateVector",v);
	}
	// Pads with nulls so the index exists; with an empty vector and position 3, the index is 2,
	// three nulls are added and the name is set at index 2.
	if( position+1>v.size() )
	    for( int j=v.size(); j<position+1; ++j )
		v.addElement(null);
	// A name already present keeps its slot. A null slot is filled in place; an occupied slot gets
	// the new name inserted before it, shifting later entries, so with [a] and position 1 the
	// result is [b, a].
	if( !v.contains(templateName) )
	{
	    Object n=v.elementAt(position);
	    if( n==null )
		v.setElementAt(templateName,position);
	    else
		v.insertElementAt(templateName,position);
	}

        v=((Vector)MantisInit.getFromGlobal("MantisUtil:"+dbname+":MUVector"));
        if( v==null )
        {
	    v=new Vector();
            MantisInit.putInGlobal("MantisUtil:"+dbname+":MUVector",v);
	}
	if( position+1>v.size() )
	    for( int j=v.size(); j<position+1; ++j )
		v.addElement(null);
	// MantisUtil does not override equals, so this is an identity check and the same object is
	// never added twice.
	if( !v.contains(o) )
	{
	    Object n=v.elementAt(position);
	    if( n==null )
		v.setElementAt(o,position);
	    else
		v.insertElementAt(o,position);
	}
    }

    /**
     * Entries live in the global store under keys prefixed with MantisUtil:; callers append
     * :template plus the lowercase template name.
     */
    private static Object getFromCache( String dbname )
    {
        return(MantisInit.getFromGlobal("MantisUtil:"+dbname));
    }

    private static void putInCache( String dbname, Object o )
    {
        MantisInit.putInGlobal("MantisUtil:"+dbname,o);
    }

    public static MantisUtil getInfo( UserStateObject user )
    {
        return(getInfo(user,""));
    }

    public static MantisUtil getInfo( UserStateObject user, String templateName )
    {
        return(getInfo((Hashtable)user,templateName));
    }

    public static MantisUtil getInfo( Hashtable user )
    {
        return(getInfo(user,""));
    }

    /**
     * mydbname overrides the display name for this one call only, because it is removed from the
     * user table after being read; without it displaydbname is used, then dbname.
     */
    public static MantisUtil getInfo( Hashtable user, String templateName )
    {
        String mydbname=(String)user.get("mydbname");
        String dbname=(String)user.get("dbname");
        String displayDBName=(String)user.get("displaydbname");
        if( displayDBName==null )
            displayDBName=dbname;
        dbname.indexOf(' ');
        if( mydbname!=null )
        {
            displayDBName=mydbname;
            user.remove("mydbname");
        }
        return(getInfo(displayDBName,templateName));
    }

    public static MantisUtil getInfo( String displayDBName )
    {
        return(getInfo(displayDBName,""));
    }

    public static MantisUtil getInfo( String displayDBName, String templateName )
    {
        return(getInfo(displayDBName,templateName,true));
    }

    /**
     * Template names are lowercased to match the keys written by getInfoSection;
     * getInfo("db","Main") looks up MantisUtil:db:templatemain, and an empty name looks up
     * MantisUtil:db:template, the default entry.
     */
    public static MantisUtil getInfo( String displayDBName, String templateName, boolean verbose )
    {
        if( templateName==null )
            templateName="";
        templateName=templateName.toLowerCase();
	MantisUtil o=(MantisUtil)getFromCache(displayDBName+":template"+templateName);
        // A name containing a space is answered with its cached entry if one exists, otherwise
        // with a bare object holding only dbname that is not stored.
        if( displayDBName.indexOf(' ')!=(-1) )
        {
    	    if( o!=null )
		return(o);
	    o=new MantisUtil();
	    o.dbname=displayDBName;
        }
	if( o!=null )
	{
	    // No template file means nothing to refresh, which also covers the bare object built
	    // above.
	    if( o.templatefileFile==null )
		return(o);
	    long lastMod=o.templatefileFile.lastModified();
	    if( lastMod>o.lastMod )
	    {
		// must reread all data
		try
		{
		    // The reread works on a clone, so the cached object is left as it was; the clone
		    // shares data and ini with it but gets its own translator built from the old tag file.
		    o=(MantisUtil)o.clone();
		    TagFile oldtf=o.trans.tf;
		    o.trans=new XMLTranslater(oldtf);
		    if( o.MARC )
			o.trans.setMARC(true);
		    // By default TemplateCache.get hands back a copy carrying its own document, and the
		    // import replacement below edits that copy.
		    TemplateCache tco=TemplateCache.get(o.templatefile);
		    o.trans.recordSeparator=tco.recordSeparator;
		    // Imports are resolved before toDir so that the directory is built from the expanded
		    // template.
		    doImport(tco.templatedoc,o.trans);
		    o.templatedoc=tco.templatedoc;
		    o.templatedir=o.trans.toDir(tco.templatedoc);
		    o.lastMod=lastMod;
		}
		catch( Exception e )
		{
		    // On failure the partly refreshed clone is still returned.
		    e.printStackTrace();
		}
	    }
	    return(o);
	}
	// Reached only when nothing is cached under this name.
	if( verbose )
	{
            System.out.println("getInfo("+displayDBName+","+templateName+")");
            System.out.println("Didn't find it in the cache.  Something bad happened.");
            Exception e=new Exception("getInfo()");
            e.printStackTrace();
	}
        // A named template falls back to the database's default entry, with verbose on; if the
        // default is missing too, a bare uncached object with only dbname is returned.
        if( !templateName.equals("") )
            return(getInfo(displayDBName,""));
        else
        {
            o=new MantisUtil();
            o.dbname=displayDBName;
            return(o);
        }
    }

    /**
     * Builds and caches the object for one ini section. def also stores it as the database's
     * default entry, and position is the 1-based slot used by addTemplateForDB. With a null
     * section only pdbfile and updateType are read, and the object is cached only when def is
     * true.
     */
    public static MantisUtil getInfoSection( String displayDBName, String section, boolean def, String lockServerHost, int lockServerPort, int position )
    {
        MantisUtil o=new MantisUtil();
        o.dbname=displayDBName;
        // A name with a space returns a bare object and skips all caching.
        if( displayDBName.indexOf(' ')!=(-1) )
            return(o);
        Db db=Db.get(o.dbname);
        if( db!=null )
            o.iniFile=db.dbIniFile();
        String data="";
        try
        {
            o.ini=new IniFile(o.iniFile);
            o.section=section;
            o.pdbFile=o.ini.getValue("database","pdbfile");
            // A trailing .pdb is cut off, so cat.pdb becomes cat.
            if( o.pdbFile!=null && o.pdbFile.endsWith(".pdb") )
                o.pdbFile=o.pdbFile.substring(0,o.pdbFile.length()-4);
            o.updateType=o.ini.getValue("database","updateType");
            if( o.updateType==null || o.updateType.trim().equals("") )
                o.updateType="Newton";
            if( section!=null )
            {
                // The first eight characters of the name value are dropped before lowercasing; the
                // result is the template name used in cache keys.
                o.templateName=o.ini.getValue(section,"name").substring(8).toLowerCase();
                o.templatefile=o.ini.getValue(section,"template");
                o.longName=o.ini.getValue(section,"longname");
                String tmpreadonly=o.ini.getValue(section,"readonly");
                if( tmpreadonly!=null )
                    if( tmpreadonly.equalsIgnoreCase("true") )
                        o.templateReadOnly=true;
                String restrict=o.ini.getValue(section,"restrict");
                if( restrict!=null )
                {
                    o.restrict=restrict;
                }
                // longName defaults to the template name.
                if( o.longName==null )
                    o.longName=o.templateName;
                o.tagfile=o.ini.getValue(section,"tagfile");
                o.automapfile=o.ini.getValue(section,"automapfile");
                String marc_string=o.ini.getValue(section,"marc");
                if( marc_string!=null )
                    if( marc_string.equalsIgnoreCase("true") )
                        o.MARC=true;
                String fieldxml=o.ini.getValue(section,"fieldxml");
                if( fieldxml!=null )
                    o.data.put("fieldxml",fieldxml);
                String constantxml=o.ini.getValue(section,"constantxml");
                if( constantxml!=null )
                    o.data.put("constantxml",constantxml);
                // applyConstantData defaults to Manual only when constantxml is set; with neither
                // setting, no entry is stored.
                String applyConstantData=o.ini.getValue(section,"applyConstantData");
                if( applyConstantData!=null )
                    o.data.put("applyConstantData",applyConstantData);
                else if( applyConstantData==null && constantxml!=null )
                    o.data.put("applyConstantData","Manual");
                o.updatefile=o.ini.getValue("database","updatefile");
                o.journalfile=o.ini.getValue("database","journalfile");
                o.dscfile=o.ini.getValue("database","dscfile");
                o.dsctemplatefile=o.ini.getValue("database","dsctemplatefile");

                String cInto=o.ini.getValue("database","cloneInto");
                if( cInto!=null )
                {
                    StringTokenizer st=new StringTokenizer(cInto);
                    o.cloneInto=new Vector();
                    while( st.hasMoreTokens() )
                        o.cloneInto.addElement(st.nextToken());
                }

                String ro_string=o.ini.getValue("database","readOnly");
                if( ro_string!=null )
                    if( ro_string.equalsIgnoreCase("true") )
                        o.readOnly=true;
                // Without a template file no translator or document is built and templatefileFile
                // stays null, so getInfo never rereads this entry.
                if( o.templatefile!=null )
                {
                    // The translator gets the tag file and the lock server passed in; the second
                    // argument is null.
                    o.trans=new XMLTranslater(o.tagfile,
    			                      null,
                                              lockServerHost, lockServerPort);
                    if( o.MARC )
                        o.trans.setMARC(true);
                    TemplateCache tco=TemplateCache.get(o.templatefile);
                    o.trans.recordSeparator=tco.recordSeparator;
                    doImport(tco.templatedoc,o.trans);
                    o.templatedoc=tco.templatedoc;
                    o.templatedir=o.trans.toDir(tco.templatedoc);
                    o.templatefileFile=tco.templatefileFile;
                    // Recorded so that getInfo can detect a newer template file later.
                    o.lastMod=o.templatefileFile.lastModified();
                }
                else
                    o.lastMod=(-1);
            }
        }
        catch( Exception e )
        {
            // Any failure is only printed; the object, possibly partly filled, is still cached and
            // registered below.
            e.printStackTrace();
        }
        if( def )
            putInCache(o.dbname+":template",o);
        if( section!=null )
        {
            putInCache(o.dbname+":template"+o.templateName,o);
	    addTemplateForDB(o.dbname,o.templateName,o,position);
        }
        return(o);
    }

    /**
     * Does nothing for a null document; otherwise resolves imports starting at the root.
     */
    public static void doImport( Document doc, XMLTranslater trans )
    {
        if( doc==null )
            return;
        doImport(doc,doc.getRoot(),trans);
    }

    /**
     * Depth-first search for a MANTIS:import element that has an RDF value. An import element
     * without a value returns false without looking at its children, and the children of an import
     * element are never searched.
     */
    public static boolean containsImport( Document doc, Element el, XMLTranslater trans )
    {
        if( el==null )
            return(false);
        Name   n=el.getTagName();
        if( n==null )
            return(false);
        // Interning lets the comparison below use == against MANTISIMPORT.
        String name=n.toString().intern();
        if( (internOK) ?
	    (name==MANTISIMPORT) :
	    (name.equals("MANTIS:import")) )
        {
            String simport=XMLTranslater.getRDFValue(el);
            if( simport!=null )
		return(true);
        }
        else
        {
            int size=el.numElements();
            for( int i=0; i<size; ++i )
                if( containsImport(doc,el.getChild(i),trans) )
                    return(true);
            return(false);
        }
	return(false);
    }

    /**
     * The containsImport scan runs first, so a template without imports is not touched by the
     * rewriting walk.
     */
    public static void doImport( Document doc, Element el, XMLTranslater trans )
    {
	if( !containsImport(doc,el,trans) )
	    return;
	reallyDoImport(doc,el,trans);
    }

    /**
     * Walks the tree and replaces each MANTIS:import element (name matched ignoring case) that has
     * an RDF value with a copy of the root of the template it names, then resolves imports inside
     * that copy.
     */
    public static void reallyDoImport( Document doc, Element el, XMLTranslater trans )
    {
        if( el==null || el.getTagName()==null )
            return;
        // Children are copied out first because replacing an import removes and adds children of
        // the parent while the walk runs.
        Vector v=new Vector();
        int    size=el.numElements();
        for( int i=0; i<size; ++i )
            v.addElement(el.getChild(i));
        if( el.getTagName().toString().equalsIgnoreCase("MANTIS:import") )
        {
            String simport=XMLTranslater.getRDFValue(el);
            if( simport!=null )
            {
                // The value is passed to TemplateCache.get as the template file or URL.
                TemplateCache tco=TemplateCache.get(simport);
                Element       root=tco.templatedoc().getRoot();
                // The imported root is cloned into this document before it is attached.
                root=XMLTranslater.cloneElement(root,doc);
                // The copy is added to the parent with the import element as reference, and the
                // import element is then removed, so the copy takes its place.
                el.getParent().addChild(root,el);
                el.getParent().removeChild(el);
                // Nested imports inside the imported template are resolved the same way.
                doImport(doc,root,trans);
            }
            // An import without a value is left in place, and its children are not visited.
            return;
        }
        size=v.size();
        for( int i=0; i<size; ++i )
            reallyDoImport(doc,(Element)v.elementAt(i),trans);
    }

    /**
     * Returns the next record number from the database's recnumfile, or -1 on any failure. It
     * needs ini to be loaded, as getInfoSection does. The lock held around the read and write
     * keeps concurrent callers from getting the same number.
     */
    public long getNextSequentialId( UserStateObject user )
    {
        long next_id=(-1);
        String lockServerPort=(String)user.get("lockServerPort");
        String lockServerHost=(String)user.get("lockServerHost");
        LockClient lockClient=new LockClient(lockServerHost,lockServerPort);
        // The lock owner key combines the user's autho and sessionid values.
        String userKey=(String)user.get("autho")+":"+(String)user.get("sessionid");
        // The recnumfile path also serves as the lock key, so every caller numbering the same file
        // contends for one lock.
        String lockKey=ini.getValue("database","recnumfile");
        if( lockKey==null || lockKey.equals("") )
        {
            System.out.println("No recnumfile for db: "+dbname);
            return(next_id);
        }
        LockResponse lr=lockClient.lock(userKey,lockKey,"Creating a new record in " +dbname);
        int          wait;
        // A nonzero status means the lock was not granted; the request is retried up to 200 times
        // with 2 seconds between tries, about 400 seconds at most.
        for( wait=0; lr.status!=0 && wait<200; ++wait )
        {
            try
            {
                Thread.sleep(2000L);
            }
            catch( Exception e )
            {}
            lr=lockClient.lock(userKey,lockKey,"Creating a new record in "+dbname);
        }
        if( lr.status!=0 )
        {
            System.out.println("waited for 200 tries to create a new record in "+dbname+".");
            return(next_id);
        }

	// Each failed check releases the lock before returning -1.
	File f=new File(lockKey);
	if (!f.exists())
	{
            System.out.println("Can not create new records because recnumfile '"+lockKey+"' does not exist!");
            lockClient.unlock(userKey,lockKey);
            return(next_id);
	}
	if (!f.isFile())
	{
            System.out.println("Can not create new records because recnumfile '"+lockKey+"' is not a file!");
            lockClient.unlock(userKey,lockKey);
            return(next_id);
	}
	if (!f.canRead())
	{
            System.out.println("Can not create new records because recnumfile '"+lockKey+"' is not readable!");
            lockClient.unlock(userKey,lockKey);
            return(next_id);
	}
	if (!f.canWrite())
	{
            System.out.println("Can not create new records because recnumfile '"+lockKey+"' is not writable!");
            lockClient.unlock(userKey,lockKey);
            return(next_id);
	}

        BufferedReader br=null;
        RandomAccessFile raf=null;
        try
        {
            br=new BufferedReader(new InputStreamReader(new FileInputStream(f)));
            // Only the first line is read, so a file holding 41 yields 42; an empty file makes
            // readLine return null, which ends in the catch with -1.
            next_id=Long.parseLong(br.readLine().trim())+1;
            br.close();
            raf=new RandomAccessFile(lockKey,"rw");
            String id=String.valueOf(next_id);
            byte[] b=id.getBytes();
            raf.write(b);
            // Truncating to the written length drops leftover bytes, so a file holding 41 followed
            // by a newline becomes exactly 42.
            raf.setLength((long)b.length);
            raf.close();
        }
        catch( Exception e )
        {
            System.out.println(e);
            next_id=(-1);
        }
        finally
        {
            try { if( br!=null ) br.close(); } catch( Exception e ) {}
            try { if( raf!=null ) raf.close(); } catch( Exception e ) {}
        }
        // The lock is released even after an exception. next_id is then -1.
        lockClient.unlock(userKey,lockKey);
        return(next_id);
    }

    /**
     * Lists only the template-related fields, one per line.
     */
    public String toString()
    {
	StringBuffer sb=new StringBuffer();
	sb.append("templateName:  "+templateName         +"\n");
	sb.append("templatefile:  "+templatefile         +"\n");
	sb.append("section:       "+section              +"\n");
	sb.append("tagfile:       "+tagfile              +"\n");
	sb.append("automapfile:   "+automapfile          +"\n");
	sb.append("MARC:          "+MARC                 +"\n");
	return(sb.toString());
    }

    /**
     * Shallow copy: the clone shares data, ini and every other referenced object with the
     * original, so a change to the data table through either one is seen by both.
     */
    public Object clone() throws CloneNotSupportedException
    {
	MantisUtil mu=
	    (MantisUtil)super.clone();
	mu.data=data;
	mu.ini=ini;
	return(mu);
    }
}
