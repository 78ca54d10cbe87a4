package ORG.fenrotra.fmts;

import ORG.fenrotra.LocalByteConverter.LocalByteConverter;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.util.IniFileSection;
import ORG.fenrotra.util.Util;
import ORG.fenrotra.webz.DisplayGenerator;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;

import java.io.CharConversionException;
import java.util.Hashtable;
import java.util.Vector;

import sun.io.ByteToCharConverter;

/**
 * Produces display based on configuration as described in a ini file.
 * DisplayRules are stored in a map where each key is the rule/className. Only 1 instance of each
 * rule is used. Rules must have a no-arg constructor and are shared between all rule specs using them.
 * <p>
 * The format section lists its instructions as rule1, rule2, ... each naming a section of the ini file:
 * <ini>
 * <i>&lt;FormatName&gt;Format</i>
 *		rule1=&lt;instruction file section&gt;
 * </ini>
 * An instruction section looks like this:
 * <ini>
 * [&lt;instruction file section&gt;]
 *	 class=ORG.fenrotra.fmts.rules.AddRecordData
 *	 displayname=&lt;label&gt;
 *	 field1=&lt;field spec&gt;
 * </ini>
 * The value of 'class' must be a name of a class with a no-arg constructor that implements
 * ORG.fenrotra.webz.DisplayRule; ORG.fenrotra.fmts.rules.AddRecordData is used if none is given.
 *<p>
 * All non-reserved keys will be saved in a DataPairs object called rule parameters. They can be
 * retrieved by getting the DataPairs directly: ruleSpec.ruleParameters.get("parmname", "default if not found") or
 * ruleSpec.getRuleParm(name), or ruleSpec.getRuleParm(name, defaultIfNotFound);
 */
public class RulesBasedDisplayGenerator implements DisplayGenerator
	{
	public String		typeOfFormat;
	public RuleSpec[]	ruleSpecs;
	/**
	 * charset is for field processing
	 */
	int					charset			= FormatBerUtil.ASCII;

	// buffer for field data converted by lbc or btcc
	protected char[] charBuffer = null;

	/**
	 * Tag style passed on to the field specs of each rule.
	 */
	boolean				convertMarcTag;
	boolean				doHtmlDiacritics;
	boolean				trace			= false;
	LocalByteConverter lbc = null;
	ByteToCharConverter btcc = null;
	

	public void init(IniFile ini, String typeOfFormat)
		{
		this.typeOfFormat = typeOfFormat;
		Vector savedRS = new Vector();
		String fieldSection;
		String tmp = ini.getValue(typeOfFormat, "characterset", "ASCII");
		// Codes are ASCII 1, EBCDIC 2, ASIS 3 and UTF8 4. Any other value leaves charset at 1.
		if (tmp.toUpperCase().equals("ASCII"))
			charset = FormatBerUtil.ASCII;
		else if (tmp.toUpperCase().equals("EBCDIC"))
			charset = FormatBerUtil.EBCDIC;
		else if (tmp.toUpperCase().equals("UTF8"))
			charset = FormatBerUtil.UTF8;
		else if (tmp.toUpperCase().equals("ASIS"))
			charset = FormatBerUtil.ASIS;
		// This is always true, so every FieldData here is built with MARC tag conversion.
		convertMarcTag = true;
		tmp = ini.getValue(typeOfFormat, "doHtmlDiacritics", "true");
		// Only "false", in any case, turns diacritic conversion off. Any other value leaves it on.
		if (tmp.toLowerCase().equals("false"))
			doHtmlDiacritics = false;
		else
			doHtmlDiacritics = true;

		// A converter that fails to load is only reported on stdout and stays null. If both
		// converters load, convertCharSet uses lbc.
		tmp = ini.getValue(typeOfFormat, "localByteConverter");
		if (tmp != null)
			{
			try
				{
				Class c = Class.forName(tmp);
				lbc = (LocalByteConverter) c.newInstance();
				lbc.setIgnoreRecoverableErrors(true);
				}
			catch (Exception e)
				{
				System.out.println("Could not load converter class: " + tmp);
				}
			}
		tmp = ini.getValue(typeOfFormat, "byteToCharConverter");
		if (tmp != null)
			{
			try
				{
				Class c = Class.forName(tmp);
				btcc = (ByteToCharConverter) c.newInstance();
				}
			catch (Exception e)
				{
				System.out.println("Could not load converter class: " + tmp);
				}
			}

		
		String f;
		RuleSpec rs;
		int j, k, p;
		String label, rule;
		StringBuffer spec = new StringBuffer();
		String[] keys;
		Hashtable currentRules = new Hashtable(5);
		DisplayRule ruleObj;
		DataPairs dp;
		IniFileSection is;
		boolean inLabel;
		// Instructions are read as rule1, rule2, and so on. Reading stops at the first missing
		// number, so a gap hides every later rule.
		for (j = 1; true; j++)
			{
			fieldSection = ini.getValue(typeOfFormat, "rule" + j);
			if (fieldSection == null)
				break;
			ruleObj = null;
			dp = null;
			label = "";
			spec.setLength(0);
			is = ini.getSection(fieldSection);
			// A ruleN that names a missing section produces no RuleSpec.
			if (is != null)
				{
				// field1, field2, and so on also stop at the first gap. The specs are joined with
				// ';' and RuleSpec splits them again.
				for (k = 1; true; k++)
					{
					f = ini.getValue(fieldSection, "field" + k);
					if (f == null)
						break;
					if (spec.length() > 0)
						spec.append(";");
					// A spec containing ';' is rewritten character by character. Inside a label
					// opened by a quote right after '=', ';' becomes "\?"; elsewhere it becomes
					// '^'. A quote preceded by a backslash does not close the label. For example,
					// a='x;y' becomes a='x\?y', so the later split only sees the separators added
					// here.
					p = f.indexOf(';');
					// deal with embedded ';'s (label) yuck.
					if (p != -1)
						{
						inLabel = false;
						for (p = 0; p < f.length(); p++)
							{
							if (f.charAt(p) == '\'')
								{
								// handle unlikely case of a embedded quote at extreme beginning of field
								if (p > 0)
									{
									// start of label
									if (!inLabel && f.charAt(p - 1) == '=')
										{
										inLabel = true;
										spec.append("'");
										}
									// end of label
									else if (inLabel)
										{
										// need to check for escaped quotes
										if (f.charAt(p - 1) != '\\')
											inLabel = false;
										spec.append("'");
										}
									else
										spec.append("'");
									}
								else
									spec.append(f.charAt(p));
								}
							else if (f.charAt(p) == ';')
								{
								if (inLabel)
									spec.append("\\?");
								else
									spec.append("^");
								}
							else
								spec.append(f.charAt(p));
							}
						}
					else
						spec.append(f);
					}
				keys = is.getKeys();
				rule = "ORG.fenrotra.fmts.rules.AddRecordData";
				// Keys other than displayname, class and fieldN go into the rule parameters. A key
				// such as fieldx, whose sixth character is a letter, counts as a parameter.
				for (k = 0; k < keys.length; k++)
					{
					f = ini.getValue(fieldSection, keys[k]);
					// look for special keys (fieldx, class, displayname)
					if (keys[k].equals("displayname"))
						label = ini.getValue(fieldSection, "displayname");
					else if (keys[k].equals("class"))
						rule = ini.getValue(fieldSection, "class", "ORG.fenrotra.fmts.rules.AddRecordData");
					else if (
						!keys[k].startsWith("field") || keys[k].startsWith("field")
							&& (keys[k].length() == 5 || Character.isLetter(keys[k].charAt(5))))
						{
						// any non reserved keys go into ruleparams
						if (dp == null)
							dp = new DataPairs();
						dp.addElement(keys[k], f);
						}
					}
				// create instance or use current instance of rule
				ruleObj = (DisplayRule) currentRules.get(rule);
				// One instance per class name is created and shared by every spec in this format
				// that uses it. If the class fails to load, the rule is null and generate skips
				// the spec.
				if (ruleObj == null)
					{
					try 
						{
						Class r = Class.forName(rule);
						ruleObj = (DisplayRule) r.newInstance();
						currentRules.put(rule, ruleObj);
						} 
					catch (Exception e)
						 {
						System.out.println("Could not load rule: " + rule);
						}
					}
				
				// The section name becomes the spec name that getInstruction and deleteInstruction
				// match.
				rs = new RuleSpec(fieldSection, label, spec.toString(), convertMarcTag, ruleObj, dp);
				savedRS.addElement(rs);
				}
			}
		// With no rules, ruleSpecs stays null and generate returns "".
		if (savedRS.size() > 0)
			{
			ruleSpecs = new RuleSpec[savedRS.size()];
			savedRS.copyInto(ruleSpecs);
			savedRS = null;
			}
		if (Log.out.traceOn(64))
			Log.out.println(this);
		}

	/**
	 * Produces formatted output for the given records. Uses userData.wrapperData for line length and indent.
	 */
	public String generate(Vector data, int startRecno, DisplayUserData userData)
		{
		// Output accumulates in the shared formatter from userData, which is reset and set up for
		// this format.
		FormatBerUtil fmtter = userData.fmtUtil;
		fmtter.reset();
		fmtter.setCharSet(charset);
		fmtter.doHtmlDiacritics = doHtmlDiacritics;
		
		if (userData.wrapperData == null)
			userData.wrapperData = new DataPairs();
		int lineLength = userData.wrapperData.getInt("linelength", 0);
		String indent = null;
		// With a positive linelength, each rule writes into a separate formatter. Its text is
		// wrapped at lineLength with indent, then appended to the shared one.
		if (lineLength > 0)
			{
			fmtter = new FormatBerUtil();
			fmtter.doHtmlDiacritics = doHtmlDiacritics;
			fmtter.setCharSet(charset);
			indent = userData.wrapperData.get("indent", "");
			}
		
		
		// trace is a field, so it holds the setting of the latest generate call.
		trace = userData.user.out.traceOn(8);
		// check for empty formats
		if (ruleSpecs == null)
			return "";

		int i, j;
		DataDir dir;
		
		for (j = 0; j < data.size(); j++)
			{
			dir = (DataDir) data.elementAt(j);
			if (trace)
				userData.user.out.println("Generate: record to format:\n" + dir);
			// The record's fields are converted in place. charBuffer is reallocated for each
			// record at its record length.
			if (lbc != null || btcc != null)
				{
				// allocate space for us to muck with field data
				try { charBuffer = new char[dir.recLen()]; convertCharSet(dir, userData); }
				catch (Exception e) { System.out.println("Exception thrown converting data charset") ; }
				if (trace)
					userData.user.out.println("Generate: converted record to format:\n" + dir);
				}
			for (i = 0; i < ruleSpecs.length; i++)
				{
				// skip any rules that could not load
				if (ruleSpecs[i].rule == null)
					continue;
				if (trace)
					userData.user.out.println("Doing rule for: " + ruleSpecs[i].name);
				// do the rule on the current record
				if (lineLength > 0)
					{
					fmtter.reset();
					}
				// Record numbers are startRecno plus the position in data. For example, startRecno
				// 11 with three records gives 11, 12 and 13.
				ruleSpecs[i].rule.doRule(dir, startRecno + j, ruleSpecs[i], fmtter, userData);
				if (lineLength > 0)
					{
					// must use new fmtter here, might have sub-field completions left from
					// previous rule call
					userData.fmtUtil.addText(FormatBerUtil.splitLine(fmtter.toString(), lineLength, indent));
					}
				}
			}
		// When lines are wrapped, NUL characters in the output become spaces.
		if (lineLength > 0)
			return userData.fmtUtil.toString().replace((char)0, ' ');
		else
			return userData.fmtUtil.toString();
		}
	

	public RuleSpec getInstruction(String instructionName)
		{
		int i;
		// Names are matched against the lower-cased argument. ruleSpecs must be non-null, so at
		// least one rule must have loaded.
		String inst = instructionName.toLowerCase();
		for (i = 0; i < ruleSpecs.length; i++)
			{
			if (ruleSpecs[i].name.equals(inst))
				{
				return ruleSpecs[i];
				}
			}
		return null;
		}
	
	public RuleSpec deleteInstruction(String instructionName)
		{
		int i;
		String inst = instructionName.toLowerCase();
		// Only the first matching spec is removed, and the array shrinks by one. Returns null if
		// nothing matches.
		for (i = 0; i < ruleSpecs.length && !ruleSpecs[i].name.equals(inst); i++)
			;
		if (i >= ruleSpecs.length)
			return null;
		RuleSpec[] f = new RuleSpec[ruleSpecs.length - 1];
		int j, k;
		RuleSpec deletedOne = null;
		for (j = k = 0; j < ruleSpecs.length; j++)
			if (j != i)
				f[k++] = ruleSpecs[j];
			else
				{
				deletedOne = ruleSpecs[j];
				}
		ruleSpecs = f;
		return deletedOne;
		}

	public synchronized Object clone()
		{
		// Only the array is new. The RuleSpec objects and their rule instances are shared with the
		// clone.
		RulesBasedDisplayGenerator dg = new RulesBasedDisplayGenerator();
		dg.typeOfFormat = typeOfFormat;
		dg.charset = charset;
		dg.convertMarcTag = convertMarcTag;
		dg.doHtmlDiacritics = doHtmlDiacritics;
		dg.lbc = lbc;
		dg.btcc = btcc;
		dg.ruleSpecs = new RuleSpec[ruleSpecs.length];
		for (int i = 0; i < ruleSpecs.length; i++)
			dg.ruleSpecs[i] = ruleSpecs[i];
		return dg;
		}
	
	public String toString()
		{
		StringBuffer s = new StringBuffer();
		s.append("FormatSpecification for Type(" + typeOfFormat + ")\n");
		if (convertMarcTag)
			s.append("TagStyle(MARC)\n");
		else
			s.append("TagStyle(BER)\n");
		s.append("Do Html Diacritics(" + doHtmlDiacritics + ")\n");
		if (charset == FormatBerUtil.ASCII)
			s.append("Characterset(ASCII)\n");
		else if (charset == FormatBerUtil.ASIS)
			s.append("Characterset(ASIS)\n");
		else if (charset == FormatBerUtil.UTF8)
			s.append("Characterset(UTF8)\n");
		else
			s.append("Characterset(EBCDIC)\n");
		for (int i = 0; i < ruleSpecs.length; i++)
			s.append(ruleSpecs[i]);
		return s.toString();
		}

	/**
	 * Recursively converts the field data of the record to Unicode using the configured converter.
	 * 
	 * @param dir
	 * @param userData
	 * @throws CharConversionException
	 */
	protected void convertCharSet(DataDir dir, DisplayUserData userData) throws CharConversionException
		{
		int len;

		
		if (trace && dir != null)
			{
			userData.user.out.println("convertCharSet: dir fieldid: " + dir.fldid());
			userData.user.out.println("convertCharSet: dir form: " + dir.form());
			}
		// Walks the sibling chain. Nodes of form 1 recurse into their children; the others hold
		// data that is converted.
		for (DataDir child = dir; child != null; child = child.next())
			{
			if (child.form() == 1)
				{
				convertCharSet(child.child(), userData);
				}
			else
				{
				byte[] bytes = child.getBytes();
				
				if (trace)
					userData.user.out.println("Data to format: " + Util.byteArrayToString(bytes, 0, bytes.length));

				len = 0;
				
				// A field that fails conversion is reported and keeps its original bytes.
				try {
					if (lbc != null)
						{
						len = lbc.convert(bytes, 0, bytes.length, charBuffer, 0, bytes.length * 3);
						child.replaceUTF(new String(charBuffer, 0, len));
						}
					else if (btcc != null)
						{
						len = btcc.convert(bytes, 0, bytes.length, charBuffer, 0, bytes.length * 3);
						child.replaceUTF(new String(charBuffer, 0, len));
						}
				}
				catch (CharConversionException e)
					{
					System.out.println("Error processing field\n" + Util.byteArrayToString(bytes, 0, bytes.length));
					userData.user.out.println("Error processing field !!\n" );
					}
				}
			}
		}
	}
