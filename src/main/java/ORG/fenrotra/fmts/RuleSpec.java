package ORG.fenrotra.fmts;

import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.webz.DisplayRule;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One instruction from the format file: its section name, display label, parsed field specs, the
 * shared rule that renders it, and any extra parameters.
 */
public class RuleSpec
	{
	/**
	 * Name of instruction
	 */
	public String		name;

	/**
	 * Name of display item
	 */
	public String		label;

	/**
	 * Contains data for rule
	 */
	public FieldData[]	data;
	
	/**
	 * Rule that produces the display for this instruction
	 */
	DisplayRule rule;
	
	/**
	 * Parsed version of keys and values for this rule
	 */
	public DataPairs ruleParameters;
	
	RuleSpec()
		{
		}
	
	RuleSpec(String name, String label, String infields, boolean convertMarcTags, DisplayRule rule, DataPairs parms)
		{
		Vector saved = new Vector();

		this.rule = rule;
		this.label = label;
		this.name = name;
		this.ruleParameters = parms;	// parsed keys and data from our section in the intructions file
		
		// Field specs arrive joined by ';'. The generator has already escaped any ';' inside
		// quoted labels, so each token here is one whole FieldData.
		StringTokenizer ftokens = new StringTokenizer(infields, ";");
		while (ftokens.hasMoreTokens())
			{
			saved.addElement(new FieldData(ftokens.nextToken(), convertMarcTags));
			}

		// data stays null when infields has no tokens, so readers must null-check it, as toString
		// does.
		if (saved.size() > 0)
			{
			data = new FieldData[saved.size()];
			saved.copyInto(data);
		}
		}
	
	/**
	 * Utility method to get named parameter for this rule from the ini file under this page
	 * @param parm	Name of parameter to retrieve value for
	 * @return		value for this parameter, or an empty string if none
	 */
	public final String getRuleParm(String parm)
		{
		return getRuleParm(parm, "");
		}
	
	/**
	 * Utility method to get named parameter for this rule from the ini file under this page
	 * @param parm	Name of parameter to retrieve value for
	 * @param defaultValue	Value to return if none exists for this parameter
	 * @return		value for this parameter, or defaultValue if none
	 */
	public final String getRuleParm(String parm, String defaultValue)
		{
		if (ruleParameters != null)
			{
			// The parameter name is lower-cased before lookup, so parm must not be null.
			return ruleParameters.get(parm.toLowerCase(), defaultValue);
			}
		return defaultValue;
		}
	
	
	public String toString()
		{
		StringBuffer s = new StringBuffer();
		s.append("Label(" + label + ")\n");
		s.append("Rule(" + rule + ")\n");
		if (ruleParameters != null)
			s.append("Parms: " + ruleParameters + "\n");
		if (data != null)
			{
			for (int i = 0; i < data.length; i++)
				{
				s.append(data[i]);
				}
			}
		return s.toString();
		}
	
	public DisplayRule getRule()
		{
		return rule;
		}
	}
