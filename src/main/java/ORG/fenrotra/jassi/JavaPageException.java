package ORG.fenrotra.jassi;

import java.util.Date;

public class JavaPageException extends Exception
{
    /**
    Started time
    */
    public Date when;
    
    /**
    Error message code - see JaSSI error messages
    */
    public int code;
    
    /**
    Error message text 
    */
    public String msg;
}
