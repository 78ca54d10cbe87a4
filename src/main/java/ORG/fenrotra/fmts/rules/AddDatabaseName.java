/*
 * Writes one labelled display entry for a record: a label built from the before/after label
 * wrappers, then the current database's long name, then any duplicate database names listed in a
 * user entity, then the field trailer. The duplicate names are taken from the entity named by the
 * dupEntityName rule parameter and are written after the main name, each preceded by ", ".
 */
package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;

import java.util.Vector;

/**
 * Outputs the name of the database, possibly along with duplicate 
 * database names saved in an entity named by the dupEntityName rule parameter.
 */
public class AddDatabaseName extends RuleUtil implements DisplayRule {

    public void doRule(
                       DataDir dir,
                       int recordNumber,
                       RuleSpec ruleSpec,
                       FormatBerUtil fmtUtil,
                       DisplayUserData userData) {
        String beforeLabelWrapper, afterLabelWrapper;
        String fieldTrailer;
        String appendDupEntity;

        beforeLabelWrapper =
            getWrapperDataFromRuleParm(
                ruleSpec,
                "beforeLabelWrapperName",
                "beforeFieldLabel",
                userData);

        afterLabelWrapper =
            getWrapperDataFromRuleParm(
                ruleSpec,
                "afterLabelWrapperName",
                "afterfieldlabel",
                userData);

        fieldTrailer =
            getWrapperDataFromRuleParm(
                ruleSpec,
                "fieldTrailerWrapperName",
                "fieldtrailer",
                userData);

        // Stays null when the rule has no dupEntityName parameter, and then the duplicate-name
        // step below is skipped entirely.
        appendDupEntity = ruleSpec.getRuleParm("dupEntityName", null);

        if (userData.user.out.traceOn(64)) {
            userData.user.out.println("AddDatabaseName.ruleSpec: " + ruleSpec);
            userData.user.out.println(
                "fieldTrailer: '" + fieldTrailer + "'");
            userData.user.out.println(
                "beforeLabel: '" + beforeLabelWrapper + "'");
            userData.user.out.println("afterLabel: '" + afterLabelWrapper + "'");
            userData.user.out.println(
                "appendEntity: '" + appendDupEntity + "'");
        }

        fmtUtil.addText(labelMaker(ruleSpec.label,
                                   beforeLabelWrapper,
                                   afterLabelWrapper));

        fmtUtil.addText(userData.zDb.longName());

        if (appendDupEntity != null) {
            Vector dupdbnames;
            // The vector is removed, not just read, so the list is consumed by this call and a
            // later lookup of the same entity finds nothing.
            dupdbnames = (Vector)userData.user.remove(appendDupEntity);
            if (dupdbnames != null) {
                String s;
                for (int i = 0; i < dupdbnames.size(); i++) {
                    s = (String)dupdbnames.elementAt(i);
                    // Names equal to the current database's long name are skipped so it is not
                    // printed twice; for example, entity [A, B] with current database A yields "A,
                    // B".
                    if (!s.equals(userData.zDb.longName())) {
                        fmtUtil.addText(", ");
                        fmtUtil.addText((String)dupdbnames.elementAt(i));
                        if (userData.user.out.traceOn(64))
                            userData.user.out.println("dupdbname: " + (String)dupdbnames.elementAt(i));
                    }
                }
            }
        }
        // The trailer is written even when there are no duplicate names or no entity.
        fmtUtil.addText(fieldTrailer);

    }
}
