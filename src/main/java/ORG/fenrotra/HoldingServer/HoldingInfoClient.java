package ORG.fenrotra.HoldingServer;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;

/**
 * The client side of a holding information request: Request() builds the request, Response()
 * reads the reply into the public fields. The wire format is described in HoldingInfoServer.
 */
public class HoldingInfoClient {

    public String TransactionID = null;
    /** 1: the server answered every item; 0: it failed (see ErrorCode, ErrorMsg). */
    public int StatusCode = 0;
    public int ErrorCode = 0;
    public String ErrorMsg = null;
    /** The tag-948 holdings record of each item asked for, in order; null where there is none. */
    public BerString[] HoldingDatas = null;

    public HoldingInfoClient() {
    }

    /**
     * Builds a request for the holdings of record numbers (requestType 1) or ISSNs (2). Returns
     * null when there is nothing of that type to ask for. instSym, state and groupSym may be null.
     */
    public BerString Request(String transId, int requestType, int[] oclcRecNos, String[] issns,
            int holdingInfoType, char holdingLevel, long instNum, String instSym, String state,
            String groupSym) {
        if ((requestType == 1 && oclcRecNos == null) || (requestType == 2 && issns == null)
                || (requestType != 1 && requestType != 2))
            return null;
        DataDir app = new DataDir(HoldingASN1.HOLDING_APPLICATION, 1);
        DataDir req = app.add(HoldingASN1.HOLDING_INFO_REQUEST, 2);
        if (transId != null)
            req.add(HoldingASN1.TRANSACTION_ID, 2, transId);
        req.add(HoldingASN1.HOLDING_INFO_REQUEST_TYPE, 2, requestType);
        if (requestType == 1) {
            DataDir recnos = req.add(HoldingASN1.OCLC_REC_NOS, 2);
            for (int i = 0; i < oclcRecNos.length; i++)
                recnos.add(HoldingASN1.OCLC_REC_NO, 2, oclcRecNos[i]);
        } else {
            DataDir issnDir = req.add(HoldingASN1.ISSNS, 2);
            for (int i = 0; i < issns.length; i++)
                issnDir.add(HoldingASN1.ISSN, 2, issns[i]);
        }
        req.add(HoldingASN1.HOLDING_INFO_TYPE, 2, holdingInfoType);
        req.add(HoldingASN1.HOLDING_LEVEL, 2, String.valueOf(holdingLevel));
        req.add(HoldingASN1.INST_NUM, 2, instNum);
        if (instSym != null)
            req.add(HoldingASN1.INST_SYMBOL, 2, instSym);
        if (state != null)
            req.add(HoldingASN1.USER_HOLDING_STATE, 2, state);
        if (groupSym != null)
            req.add(HoldingASN1.GROUP_SYMBOL, 2, groupSym);
        return new BerString(app);
    }

    /**
     * Reads a [5101] reply. Any other reply (the server answers a request it cannot read with a
     * bare no-holdings record) leaves HoldingDatas null and StatusCode 0.
     */
    public void Response(BerString response) {
        HoldingDatas = null;
        StatusCode = 0;
        ErrorCode = 0;
        ErrorMsg = null;
        DataDir dir = new DataDir(response);
        if (dir.fldid() != HoldingASN1.HOLDING_APPLICATION || dir.child() == null
                || dir.child().fldid() != HoldingASN1.HOLDING_INFO_RESPONSE)
            return;
        for (DataDir d = dir.child().child(); d != null; d = d.next()) {
            switch (d.fldid()) {
                case HoldingASN1.TRANSACTION_ID: TransactionID = d.getString(); break;
                case HoldingASN1.STATUS_CODE:    StatusCode = d.getInt(); break;
                case HoldingASN1.ERROR_CODE:     ErrorCode = d.getInt(); break;
                case HoldingASN1.ERROR_MSG:      ErrorMsg = d.getString(); break;
                case HoldingASN1.HOLDING_INFOS:
                    HoldingDatas = new BerString[d.count()];
                    int i = 0;
                    for (DataDir info = d.child(); info != null; info = info.next(), i++)
                        if (info.child() != null)
                            HoldingDatas[i] = new BerString(info.child());
                    break;
            }
        }
    }

    /**
     * Prints the reply and each item's holdings.
     */
    public void dumpHoldingInfo() {
        System.out.println(toString());
        for (int i = 0; HoldingDatas != null && i < HoldingDatas.length; i++) {
            System.out.println("Holdings #" + (i + 1) + ":");
            if (HoldingDatas[i] == null)
                System.out.println("  none");
            else
                dumpHoldings(new DataDir(HoldingDatas[i]));
        }
    }

    /**
     * Prints a tag-948 holdings record as HoldingInfo builds it: ownership (2 library, 5 group),
     * 4 no holdings, 1 a country { 2 code, 3 a state { 4 code, then per institution 5 symbol,
     * 7 name, 8 supplier } }, 3 the holding bits (printed as the numbers of the bits set).
     */
    public static void dumpHoldings(DataDir holding) {
        for (DataDir d = holding.child(); d != null; d = d.next()) {
            switch (d.fldid()) {
                case HoldingASN1.HOLDING_LIB_OWNERSHIP:
                    System.out.println("Library owns: " + d.getString());
                    break;
                case HoldingASN1.HOLDING_GROUP_OWNERSHIP:
                    System.out.println("Group owns: " + d.getString());
                    break;
                case HoldingASN1.NO_HOLDINGS:
                    System.out.println("No holdings");
                    break;
                case HoldingASN1.HOLDING_COUNTRY:
                    System.out.println("Country: " + d.getData(HoldingASN1.HOLDING_COUNTRY_CODE));
                    for (DataDir s = d.find(HoldingASN1.HOLDING_STATE); s != null;
                            s = s.findNext(HoldingASN1.HOLDING_STATE, (byte) -1)) {
                        System.out.println("  State: " + s.getData(HoldingASN1.HOLDING_STATE_CODE));
                        for (DataDir i = s.child(); i != null; i = i.next()) {
                            if (i.fldid() == HoldingASN1.HOLDING_INSTSYM)
                                System.out.println("    Institution: " + i.getString());
                            else if (i.fldid() == HoldingASN1.HOLDING_INSTNAME)
                                System.out.println("      Name: " + i.getString());
                            else if (i.fldid() == HoldingASN1.HOLDING_SUPPLIER_INFO)
                                System.out.println("      Supplier: " + (char) i.getInt());
                        }
                    }
                    break;
                case HoldingASN1.HOLDING_IHBSTRING:
                    StringBuffer bits = new StringBuffer("Holding bits:");
                    byte[] b = d.data();
                    for (int n = 0; b != null && n < b.length * 8; n++)
                        if ((b[n >> 3] & (0x80 >> (n & 7))) != 0)
                            bits.append(" " + n);
                    System.out.println(bits);
                    break;
            }
        }
    }

    public String toString() {
        return "HoldingInfoClient: TransactionID=" + TransactionID + "; StatusCode=" + StatusCode
                + "; ErrorCode=" + ErrorCode + "; ErrorMsg=" + ErrorMsg + "; items="
                + (HoldingDatas == null ? 0 : HoldingDatas.length);
    }
}
