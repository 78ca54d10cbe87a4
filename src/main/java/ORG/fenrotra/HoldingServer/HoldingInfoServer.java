package ORG.fenrotra.HoldingServer;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;

/**
 * The server side of a holding information request: Request() reads the request into the public
 * fields, Response() builds the reply. The wire format, shared with HoldingInfoClient (tags from
 * HoldingASN1, all context class under the application tag):
 * <pre>
 * [APPLICATION 5000]
 *   [5100] request                          [5101] response
 *     [2]  transaction id (optional)          [2]  transaction id (optional)
 *     [10] request type: 1 record numbers,    [22] status code: 1 done, 0 failed
 *          2 ISSNs                            [19] error code
 *     [4]  { [3] record number ... }          [20] error message (optional)
 *     [6]  { [5] ISSN ... }                   [14] { [13] { 948 holdings record } ... }
 *     [12] holding info type (0-3)                 one [13] per item asked, in order;
 *     [7]  holding level (one letter)              empty when the item got none
 *     [21] institution number, [8] institution symbol,
 *     [23] user's state, [9] group symbol (each optional)
 * </pre>
 */
public class HoldingInfoServer {

    public String TransactionID = null;
    /** The number of record numbers or ISSNs asked for (those of the request type). */
    public int RequestNum = 0;
    public long InstNum = 0;
    public String InstSymbol = null;
    /** 1: by record numbers, 2: by ISSNs. */
    public int HoldingInfoRequestType = 0;
    public int[] OCLCRecNos = null;
    public String[] ISSNs = null;
    public int HoldingInfoType = 1;
    public char HoldingLevel = HoldingInfo.MINIMAL;
    public String GroupSymbol = null;
    public String HoldingState = null;

    public HoldingInfoServer() {
    }

    /**
     * Reads a [5100] request. Fields it lacks keep their defaults.
     */
    public void Request(DataDir req) {
        for (DataDir d = req.child(); d != null; d = d.next()) {
            switch (d.fldid()) {
                case HoldingASN1.TRANSACTION_ID:            TransactionID = d.getString(); break;
                case HoldingASN1.HOLDING_INFO_REQUEST_TYPE: HoldingInfoRequestType = d.getInt(); break;
                case HoldingASN1.HOLDING_INFO_TYPE:         HoldingInfoType = d.getInt(); break;
                case HoldingASN1.INST_NUM:                  InstNum = d.getLong(); break;
                case HoldingASN1.INST_SYMBOL:               InstSymbol = d.getString(); break;
                case HoldingASN1.USER_HOLDING_STATE:        HoldingState = d.getString(); break;
                case HoldingASN1.GROUP_SYMBOL:              GroupSymbol = d.getString(); break;
                case HoldingASN1.HOLDING_LEVEL:
                    if (d.getString() != null && d.getString().length() > 0)
                        HoldingLevel = d.getString().charAt(0);
                    break;
                case HoldingASN1.OCLC_REC_NOS:
                    OCLCRecNos = new int[d.count()];
                    int i = 0;
                    for (DataDir n = d.child(); n != null; n = n.next())
                        OCLCRecNos[i++] = n.getInt();
                    break;
                case HoldingASN1.ISSNS:
                    ISSNs = new String[d.count()];
                    int j = 0;
                    for (DataDir n = d.child(); n != null; n = n.next())
                        ISSNs[j++] = n.getString();
                    break;
            }
        }
        if (HoldingInfoRequestType == 1 && OCLCRecNos != null)
            RequestNum = OCLCRecNos.length;
        else if (HoldingInfoRequestType == 2 && ISSNs != null)
            RequestNum = ISSNs.length;
    }

    /**
     * The [5101] reply: one entry per holdingDatas element (null ones empty).
     */
    public BerString Response(String transId, BerString[] holdingDatas, int statusCode, int errorCode,
            String errorMsg) {
        DataDir app = new DataDir(HoldingASN1.HOLDING_APPLICATION, 1);
        DataDir rsp = app.add(HoldingASN1.HOLDING_INFO_RESPONSE, 2);
        if (transId != null)
            rsp.add(HoldingASN1.TRANSACTION_ID, 2, transId);
        rsp.add(HoldingASN1.STATUS_CODE, 2, statusCode);
        rsp.add(HoldingASN1.ERROR_CODE, 2, errorCode);
        if (errorMsg != null)
            rsp.add(HoldingASN1.ERROR_MSG, 2, errorMsg);
        DataDir infos = rsp.add(HoldingASN1.HOLDING_INFOS, 2);
        for (int i = 0; holdingDatas != null && i < holdingDatas.length; i++) {
            DataDir info = infos.add(HoldingASN1.HOLDING_INFO, 2);
            if (holdingDatas[i] != null)
                info.add(new DataDir(holdingDatas[i]));
        }
        return new BerString(app);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("HoldingInfoServer: TransactionID=" + TransactionID);
        sb.append("; RequestType=" + HoldingInfoRequestType + "; RequestNum=" + RequestNum);
        for (int i = 0; i < RequestNum; i++)
            sb.append(i == 0 ? "; items=" : ",").append(HoldingInfoRequestType == 1 ? "" + OCLCRecNos[i] : ISSNs[i]);
        sb.append("; HoldingInfoType=" + HoldingInfoType + "; HoldingLevel=" + HoldingLevel);
        sb.append("; InstNum=" + InstNum + "; InstSymbol=" + InstSymbol);
        sb.append("; HoldingState=" + HoldingState + "; GroupSymbol=" + GroupSymbol);
        return sb.toString();
    }
}
