package ORG.fenrotra.zbase.server;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.ZBaseFormatter;
import ORG.fenrotra.util.MarcUtil;

/**
 * The MARC (ISO 2709) form of records held as "MARC in BER" (the layout fmts.MarcBuilder reads:
 * field ids through util.MarcUtil), for a database's [Formats] Z39FullMarc / Z39BriefMarc. The
 * formatters in fmts/zbase map the fields of particular record layouts; this one takes each field
 * as it stands, which is what the sample databases need.
 */
public class ZBaseMarcFormatter extends ZBaseFormatter {

    public BerString doFormat(DataDir record) {
        marcRec.init();
        for (DataDir f = record.child(); f != null; f = f.next()) {
            int tag;
            try {
                tag = Integer.parseInt(MarcUtil.frequencyToMarc[f.fldid()]);
            } catch (RuntimeException e) {
                continue;       // a field with no MARC tag is left out
            }
            marcRec.addAllWithOriginalSubfield(tag, f);
        }
        return makeMarcBerString(marcRec.buildIt());
    }

    public BerString[] doFormat(BerString[] records) {
        BerString[] marc = new BerString[records.length];
        for (int i = 0; i < records.length; i++)
            if (records[i] != null)
                marc[i] = doFormat(new DataDir(records[i]));
        return marc;
    }
}
