package ORG.fenrotra.jassi;

import ORG.fenrotra.util.IniFile;

/**
    Abstract class (interface) to define the initialization methods needed  by JaSSI Entities. 
*/
public abstract class InitClass
{
    /**
    Init method for the initial configuration of the JaSSI Entity.
    @param ini The ini file for the initial configuration of the Entity. 
    */
    public abstract void init(IniFile ini);

    /**
    Create a String representation of the status of the Entity.
    */
    public abstract String toString();

}
