/*
 * Carries a return code and optional data; rc holds one of the constants below, and SUCCESS is
 * zero.
 */
package ORG.fenrotra.mantisbase.util;

public class Msg
{
    public int rc = 0;
    public String data = null;
    public static final int SUCCESS = 0;
    public static final int NOLOCKBACKUP = 1;
    public static final int NOLOCKUPDATE = 2;
    public static final int NOSEQUENTIALID = 3;
    public static final int UPDATEFAILED = 4;
    
}
