package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.isoill.LocationsLoader;

/**
 * Maps holdings locations to lender symbols.
 */
public class LenderString {
    String message = "This is LenderString";
    
    /**
     * Looks up the institution symbol for a location in a database,
     * falling back to the database's default institution.
     * @param dbName the database name.
     * @param location the holdings location.
     * @return "systemId:symbol " or an empty string.
     */
    public static String getInst(String dbName, String location){
        String symbol = null;
        StringBuffer lenderString = new StringBuffer();

        // Both arguments must be non-null; all lookups use lowercase keys.
        String db = dbName.toLowerCase();
        String loc = location.toLowerCase();
        String systemId = null;

	// See if we find the institution for the location indicated
        symbol = LocationsLoader.get(db, loc);

        // When the location has no entry, fall back to the database's "default" entry.
        if ( symbol == null ) {
	    // See if we find the default institution for a Lserver
            symbol = LocationsLoader.get(db, "default");
        }
        
        if (symbol != null){
            // A symbol of "NoInst", in any letter case, means no lender and yields "".
            if (symbol.equalsIgnoreCase("NoInst")){
                lenderString.append("");
            }
            else{
                systemId = LocationsLoader.get(db, "systemid");
                // Without a "systemid" entry the prefix is "OCLC", so symbol ABC gives "OCLC:ABC
                // ". The trailing space lets callers join results into a list.
                if (systemId == null)
                    systemId = "OCLC";
	        lenderString.append(systemId+":"+symbol+" ");
            }
        }
        else
            lenderString.append(""); 
 
       return lenderString.toString();
    }
}
