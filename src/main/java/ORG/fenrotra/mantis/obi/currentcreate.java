package ORG.fenrotra.mantis.obi;

import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.mantis.MantisUtil;

/** Creates the appropriate screen based on whether a template file is set and the database is writable. **/
public class currentcreate implements JavaPage{
	public void runit(RequestManager rMngr){
		UserStateObject user = rMngr.user;
		String dbname = (String)user.get("dbname");
		if (dbname == null) {
			rMngr.makeNext((String)user.get("CurrentSearchScreen"));
		} else {
			MantisUtil mu = MantisUtil.getInfo(user);
			if (mu.templatefile == null || mu.readOnly) rMngr.makeNext("html/mantis/create_no.html");
			else rMngr.makeNext("html/mantis/create.html");
		}
	}
}
