/*
 * Runs MantisUtil.getInfoSection on its own thread with the constructor's arguments; the result is
 * dropped, since the call's effect is caching and registering the section.
 */
package ORG.fenrotra.mantis;

class MantisUtilInitThread extends Thread
{
    String  dbname;
    String  section;
    boolean def;
    int     lockServerPort;
    String  lockServerHost;
    int     position;

    public MantisUtilInitThread( String dbname, String section, boolean def, String host, int port, int position )
    {
        this.dbname=dbname;
        this.section=section;
        this.def=def;
        this.lockServerPort=port;
        this.lockServerHost=host;
        this.position=position;
    }

    public void run()
    {
        ORG.fenrotra.mantis.MantisUtil.getInfoSection(dbname,section,def,lockServerHost,lockServerPort,position);
    }
}
