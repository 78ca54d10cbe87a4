package ORG.fenrotra.mantis;

import java.util.Hashtable;

/** 
 * It is essentially a struct.
 **/
public class MantisInfo
{
    /** 
     *  The original record ID
     **/
    public String	recid = null;

    /** 
     *  The original Title
     **/
    public String	title = null;

    /** 
     *  The original URL
     **/
    public String	url   = null;

    /** 
     *  The original institution symbol
     **/
    public String	inst_sym = null;


    /** 
     *  Other stuff
     **/
    public Hashtable	hash = null;
}
