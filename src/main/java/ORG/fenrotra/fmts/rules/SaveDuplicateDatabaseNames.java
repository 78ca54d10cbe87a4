package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;

import java.util.Vector;

/**
 * This rule saves the long name of the current database in a Vector kept in
 * a user entity. A name is added only if it is not already in the Vector.
 * <p>
 * <strong>Rule Parameters:</strong> <code>saveInEntityName</code> - name of
 * the entity where data is to be saved.
 * 
 */

public class SaveDuplicateDatabaseNames
	extends RuleUtil
	implements DisplayRule
	{
	/**
	 * Keeps a Vector of distinct long database names in the entity. The entity must hold a Vector
	 * or nothing, or the cast fails.
	 */
	public void doRule(DataDir dir, int recordNumber, RuleSpec ruleSpec,
			FormatBerUtil fmtUtil, DisplayUserData userData)
		{
		// The name of the entity in user data that will be used to store
		// the duplicate database records
		String saveInEntity = ruleSpec.getRuleParm("saveInEntityName",
				"tempDupDbnames");
		if (userData.user.out.traceOn(64))
			{
			userData.user.out.println("SaveDuplicateDatabaseNames.ruleSpec: "
					+ ruleSpec);
			userData.user.out.println("entityname : '" + saveInEntity + "'");
			}

		String dbname = userData.zDb.longName();

		// Save the database names of the duplicate records in a Vector. Note
		// that it is actually storing the long database name.
		Vector curnames = (Vector) userData.user.get(saveInEntity);

		if (curnames != null)
			{ // We already have database names, so just add this new one.
			// indexOf compares with equals, so names that differ only in case are both kept.
			if (curnames.indexOf(dbname) == -1)
				{
				curnames.addElement(dbname);
				}
			}
		else
			{ // This is the first time through so we have to create the
			// Vector object.
			curnames = new Vector();
			curnames.addElement(dbname);
			}
		if (userData.user.out.traceOn(64))
			userData.user.out.println("dup dbnames: " + curnames);
		// Needed for a new Vector; re-putting an existing one leaves the entity unchanged.
		userData.user.put(saveInEntity, curnames);
		}
	}
