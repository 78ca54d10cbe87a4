/*
 * Extends FormatRecords so that, before the inherited formatting runs, full records gain the
 * matching records from their database's holdings database. buildit initialises once per instance,
 * calls getHoldings and then super.buildit. getHoldings checks the record format, record list and
 * key format, then calls attachHoldings. For each record, attachHoldings formats a search key,
 * runs a QUERY command and reads the results back from user state. It then adds tagged nodes to
 * the record's directory. The class shares inherited fields such as user, zUserData, zDb, recno
 * and dataWrappers with the superclass.
 */
package ORG.fenrotra.gadgets;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.webz.QUERY;
import ORG.fenrotra.webz.ZUserData;
import ORG.fenrotra.z39.DbPresentData;

import java.util.Vector;

public class FormatRecordsAndAttachHoldings extends FormatRecords 
{
    public String buildit (RequestManager rMngr, String name) 
    {
        String method = "FormatRecordsAndAttachHoldings.buildit()";
        // These fields are refreshed on every request, because init and getHoldings read them.
        user = rMngr.user;
        zUserData = ZUserData.get(user);

        user.out.println( 1, method, "Enter method.");

        // Configuration from init is loaded only on this instance's first call and reused
        // afterwards.
        if (!initted)
        {
            init( user, name);
            initted = true;
        }

        // Holdings are attached before super.buildit, so the records already carry them when the
        // inherited formatting is invoked.
        getHoldings( rMngr, name);

        user.out.println( 1, method, "Exit method.");
        return super.buildit(rMngr, name);
    }

    protected final void getHoldings(RequestManager rMngr, String gadgetName) 
    {
        StringBuffer formatStringData = new StringBuffer();
        //
        // Attach holdings records to the records, unless the search
        // came back with only brief records or no records, or no
        // search key format is configured.
        //

        user.out.println( 1, "GetHoldings", "Enter method.");
        // A format of "B" or "b" skips the lookup, as does a null or empty recordData.
        if (( recordformat != null) && (!recordformat.equalsIgnoreCase( "B"))
            && (recordData != null) && (recordData.size() > 0)
            && ( searchKeyFmt != null))
        {
            Log out = user.out;
            Log out1 = user.out;
            if ( out.traceOn(8))
            {
               user.out.println("HoldingsKeyfmtclass: "+ searchKeyFmt);
            }

            attachHoldings( rMngr, recordData, searchKeyFmt, numHoldings);
        }

        user.out.println( 1, "GetHoldings", "Exit method.");
        return;

    } // getHoldings





    public final boolean attachHoldings(RequestManager rMngr, Vector rawRecords, String searchKeyFmt,
        String numHoldings) 
    {
        DataDir holdnode;
        String command;

        // An empty vector also yields false, since the loop never runs.
        if ( rawRecords == null)
        {
            return false;
        }

        // rootRec holds one record directory at a time for runFormat and is cleared at the end of
        // each pass.
        Vector rootRec = new Vector(1);
        boolean addedData = false;

        user = rMngr.user;
        ZUserData zUserData = ZUserData.get( user);

        for ( int i = 0; i < rawRecords.size(); i++) 
        {
            try
            {
                DbPresentData presentData = (DbPresentData)rawRecords.elementAt( i);
                zDb = zUserData.getZDb( presentData.dbName);
                // A record is skipped unless its database is known, names a holdings database,
                // defines searchKeyFmt, and that holdings database is itself known.
                if ( (zDb == null) || (zDb.holdingsDb() == null) 
                    || (zDb.getFormat( searchKeyFmt) == null) 
                    || (zUserData.getZDb( zDb.holdingsDb()) == null))
                {
                    // No holdings database for this record; skip it.
                    continue;
                }

                DataDir recordDir = (DataDir)presentData.data;
                rootRec.addElement( recordDir);
                String holdingsKey = super.runFormat (zDb,  searchKeyFmt, rootRec, recno,
                    dataWrappers);

                if ((holdingsKey != null) && (holdingsKey.length() > 0))
                {
                    // Nothing is inserted between the parts, so the key must carry its own
                    // separators: holdingsDb "HOLD", key ":x=1:" and numHoldings "5" give
                    // "/QUERY?tdbname=HOLD:x=1:numrecs=5:format=F:".
                    command =  "/QUERY?tdbname=" + zDb.holdingsDb() +
                        holdingsKey + "numrecs=" + numHoldings +
                        ":format=F:";

                    if ( user.out.traceOn( 8))
                    {
                        user.out.println( "Query for holdings: " + command);
                    }

                    // Run the query against the holdings database
                    QUERY holdingsQuery = new QUERY();
                    // The query leaves its results in user state, and the next lines read them
                    // from there.
                    holdingsQuery.runit(rMngr, command);

                    // A missing count reads as 0, which means no holdings are attached.
                    int numrecsReturned     = user.getInt( "treturnednumrecs", 0);

                    if (numrecsReturned != 0)
                    {
                        Vector holdingsRawRecords = (Vector)user.get("tUnformattedRecordData");

                        if (holdingsRawRecords != null)
                        {
                            // Attach the holdings database name and each
                            // holdings record to the record directory.
                            addedData = true;
                            // One 2004 node carries the holdings database name, followed by one
                            // 2003 node per returned holdings record.
                            holdnode = recordDir.daddTag( 2004, (byte) 2);
                            holdnode.daddChar( 1, (byte) 2, zDb.holdingsDb());
                            for (int j=0; j < holdingsRawRecords.size(); j++)
                            {
                                holdnode = recordDir.daddTag( 2003, (byte) 2);
                                holdnode.daddDir( (DataDir)((DbPresentData)holdingsRawRecords.elementAt(j)).data);
                            }
                        }
                    }
                }
            }
            catch(Exception e)
            {
                // A failure on one record is logged, and the loop moves on to the next record.
                user.out.println("Error doing holdings Query");
                e.printStackTrace();

            }

            rootRec.removeAllElements();
        }

        // The result is true if at least one record received holdings.
        return addedData;

    } // attachHoldings()

    public String toString() 
    {
        return "FormatRecordsAndAttachHoldings (Dynamic Object Gadget)";
    }

} // FormatRecordsAndAttachHoldings
