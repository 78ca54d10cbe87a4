package ORG.fenrotra.db;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;

/**
 * Turns BER records into another record syntax (MARC, text) for a Z39.50 present; named in a
 * database's <code>[Formats]</code> (Z39FullMarc, Z39BriefMarc, Z39FullText, Z39BriefText,
 * Z39BriefBer).
 */
public interface Z39Formatter
{ public BerString doFormat(DataDir record);

  public BerString[] doFormat(BerString[] records);
}
