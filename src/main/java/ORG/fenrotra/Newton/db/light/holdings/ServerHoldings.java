package ORG.fenrotra.Newton.db.light.holdings;

import ORG.fenrotra.HoldingServer.UserHolding;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.z39.Diagnostic1;

import java.util.Vector;

/**
 * The Holdings of a light database whose ini names this class in [Holdings] className: the
 * holdings server's data, asked for through HoldingHandler (HoldingServer.ini) by the records'
 * numbers there. light hands in the user's holdings (a UserHolding; anything else stands for none,
 * and HoldingHandler then asks as the ini's [TestData] user), the holdings type, the records and
 * their record numbers, then its [Holdings] flag and tag paths, which this class does not need.
 * <p>
 * Each record the server answers for gets a field 948 (the server's tag): 2 / 5 library / group
 * owns Y or N, 4 Y when nobody holds it, and one 8 per holding institution, "SYM Name (ST, CC)",
 * the form the record displays read (948/8). Without an answer the records come back unchanged.
 */
public class ServerHoldings implements Holdings {

    public BerString[] getHoldings(Object userData, int holdingsType, BerString[] recs, int[] recNos,
				   boolean hasHoldings, Vector ihbTagV, Vector accessionNoTagV, Vector issnTagV) {
	BerString[] holdings = null;
	try {
	    // ownership only asks whether the user's library owns it; the others for the names
	    holdings = HoldingHandler.getHoldings(recNos, null, HoldingHandler.HOLDING_REQ_TYPE1,
		    holdingsType == OWNERSHIP ? HoldingHandler.HOLDING_INFO_TYPE1 : HoldingHandler.HOLDING_INFO_TYPE2,
		    userData instanceof UserHolding ? userData : null);
	} catch (Diagnostic1 e) {
	    System.out.println("ServerHoldings: " + e);
	}
	if (holdings == null) {
	    return recs;
	}
	BerString[] out = new BerString[recs.length];
	for (int i = 0; i < recs.length; i++) {
	    out[i] = recs[i];
	    if (recs[i] == null || i >= holdings.length || holdings[i] == null) {
		continue;
	    }
	    DataDir rec = new DataDir(recs[i]);
	    DataDir field = rec.daddTag(948, (byte)2);
	    for (DataDir h = new DataDir(holdings[i]).child(); h != null; h = h.next()) {
		if (h.fldid() != 1) {
		    field.daddChar(h.fldid(), (byte)2, h.getString());
		    continue;
		}
		// country { 2 code, 3 state { 4 code, 5 symbol, 7 name, 8 supplier, 5 ... } }
		for (DataDir s = h.find(3); s != null; s = s.findNext(3, (byte)-1)) {
		    for (DataDir inst = s.find(5); inst != null; inst = inst.findNext(5, (byte)-1)) {
			DataDir name = inst.next();
			field.daddChar(8, (byte)2, inst.getString()
			    + (name != null && name.fldid() == 7 ? " " + name.getString() : "")
			    + " (" + s.getData(4) + ", " + h.getData(2) + ")");
		    }
		}
	    }
	    out[i] = new BerString(rec);
	}
	return out;
    }
}
