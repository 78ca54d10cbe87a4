/*
 * Sends the user to the search page that the session's style table lists for the session's current
 * database. The database and autho come from the session; only the cookie comes from the request
 * widgets.
 */
package ORG.fenrotra.mantis.obi;

import ORG.fenrotra.ecat.util.Cookie;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.mantis.MantisUtil;

import java.util.Hashtable;

public class SetSearchPage implements JavaPage{

	private Hashtable cookie_data;
	private boolean highlight;
	private String errorMsg;
	private StringBuffer output;

	//  info passed by obi screen
	private String cookie;
	private String autho;
	private String dbname;

	protected UserStateObject user = null;
	protected MantisUtil mu = null;
	protected DataPairs widgets = null;

	public SetSearchPage() {
		highlight  = false;
		errorMsg = "";
		output = new StringBuffer();
	}

	/**
	 * Go to the search page configured for the current database.
	 * @param RequestManager rMngr //interface to a user
	 **/
	public void runit(RequestManager rMngr){
		String method = "SetSearchPage.runit()";
		user = rMngr.user;
		widgets = rMngr.action.widgets;
		mu = MantisUtil.getInfo(user);

		System.out.println("begin SetSearchPage");

		//  load and normalize inputs
		loadInputs(widgets);
		normalizeInputs();
		System.out.println("SetSearchPage: autho = " + autho + ", dbname = " + dbname );
		StyleTable styletable = (StyleTable)user.get("StyleTable");
		// The key is "search" joined with the database name, so dbname "books" looks up
		// pages/searchbooks. When there is no entry, no next page is set.
		String searchPage = (String)styletable.get("pages", "search"+dbname);
		if(searchPage != null) {
			rMngr.makeNext( searchPage );
		}
	}

	/** Load all inputs from request object. **/
	public void loadInputs(DataPairs h){
		cookie = h.get("cookie");
		// Reads the user field, so runit must assign user before this is called.
		autho = (String)user.get("autho");
		dbname = (String)user.get("dbname");
	}

	/** Error check and adjust inputs. **/
	public void normalizeInputs(){
		String msg = null;
		try{
			// A missing cookie gets a new one with empty data; an existing cookie has its stored
			// data loaded.
			if(cookie==null) {
				cookie = Cookie.new_cookie("JAVA_SCORPION");
				cookie_data = new Hashtable();
			} else {
				Cookie.get_cookie_info(cookie);
				cookie_data = Cookie.load_cookie_data(cookie);
			}

			if(autho!=null && autho.trim().equals("")) autho = null;
			if(dbname!=null && dbname.trim().equals("")) dbname = null;

		}catch(Exception ex){
			System.out.println(msg);
			ex.printStackTrace();
		}
	}
}
