package ORG.fenrotra.fmts;

import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.webz.DisplayUserData;
import ORG.fenrotra.webz.RecordFormatter;

import java.util.Vector;

/**
 * Base for record formatters. init loads the result set (DisplayUserData), context, fonts and
 * record positions from the user state into fields that subclasses read.
 */
public class WebZFormatter implements RecordFormatter
	{
	protected UserStateObject user;
	protected StyleTable styles;
	protected FormatBerUtil fmtUtil;
	protected StringBuffer tempRecords;

	protected String defaultTextFont;
	protected String smallTextFont;
	protected String bookMarkFont;
	protected String resultset;
	protected String context;

	// File scope vars
	protected int j;
	protected int currecno;
	protected int toprecno;
	protected int fullrecno;

	protected static final String otherWidgets = "entitytoprecno=1:" +
    	"entitycurrecno=1:" +
    	"numrecs=&defaultnumrecs;:";

	protected static final String queryNext = "&StyleTable.pages.searchResults;";
	protected static final String queryBad = "&StyleTable.pages.badSearch;";
	protected static final String queryTarget = "&StyleTable.targets.searchResults;";

	
	public String doFormat(Object userObject, Vector records)
		{
		// This returns init's result: null when user or records is null, otherwise "".
		return init(userObject, records);
		}

	public final String init(Object userObject, Vector records)
		{
		String method = "WebZFormatter.init()";
	
		this.user = (UserStateObject) userObject;
		// A fresh formatter and buffer are made on every call, so output from an earlier call is
		// not carried over.
		this.fmtUtil = new FormatBerUtil();
		this.tempRecords = new StringBuffer();

		if (user != null)
			{
			user.out.println(1, method, "Enter method.");

			// the result set of the records, which the formatting gadget gives (a temporary
			// search's on its pages)
			resultset = DisplayUserData.get(user).resultset;
			context = (String) user.get("context");
			styles = (StyleTable) user.get("StyleTable");

			// When user is non-null, a StyleTable must be stored under "StyleTable", because the
			// fonts are read from it here.
			defaultTextFont = (String) styles.get("fonts", "defaultRecordText");
			smallTextFont = (String) styles.get("fonts", "smallRecordText");
			bookMarkFont = (String) styles.get("fonts", "bookMarkRecordText");

			// Each record position defaults to 1 when the user state has none.
			currecno = user.getInt("currecno", 1);
			toprecno = user.getInt("toprecno", 1);
			fullrecno = user.getInt("fullrecno", 1);

			if (user.out.traceOn(8))
				user.out.println("resultSet: " + resultset + " sessionId: " + context + " currecno: " + currecno);

			user.out.println(1, method, "Exit method.");
			}
		// The fields are already set from user even when records is null and null is returned.
		if (user == null || records == null)
			return null;

		return "";
		}
	/**
	 * Construct an appropriate bookmark link with resultset and pages based on user
	 * 
	 * @parm recno - record number within the resultset
	 */
	protected final void addBookMark(int recno)
		{
		addBookMark(recno, "&StyleTable.pages.bookmarkFromBrief;", null);
		}

	/**
	 * Construct an appropriate bookmark link with resultset and pages based on user
	 * 
	 * @parm recno - record number within the resultset
	 * @parm nextPage - hardcoded page symbol
	 */
	protected final void addBookMark(int recno, String nextPage)
		{
		addBookMark(recno, nextPage, null);
		}

	/**
	 * Construct an appropriate bookmark link with resultset and pages based on user
	 * 
	 * @parm recno - record number within the resultset
	 * @parm nextPage - hardcoded page symbol
	 * @parm otherInfo - possible hardcoded search args
	 */
	protected final void addBookMark(int recno, String nextPage, String otherInfo)
		{
		// Appends a bookmark link to fmtUtil for record recno in the current result set and
		// context. The link displays the save image.
		fmtUtil.FetchHotLink("/WebZ/BookMark", 
				             recno, 
				             resultset, 
				             "F", 
				             null, 
				             nextPage, 
				             "&StyleTable.pages.badfetch;",
				             context, 
				             otherInfo, 
				             "&StyleTable.targets.BookMark;",
				             "<img border=0 src=\"&StyleTable.images.save;\" alt=\"Add BookMark\">");
		}
	}
