package ORG.fenrotra.ecat.util;

import java.util.Hashtable;

/**
 * Cookie.java
 *
 * Session cookies of the form prefix_time_count: a new one for each new session, and the
 * parts of a given one. Nothing in this code base saves data under a cookie, so there is
 * never any to load: load_cookie_data gives an empty table.
 */
public class Cookie {

	private static int count = 0;

	/**
	 * make a new cookie value starting with 'prefix'
	 */
	public static synchronized String new_cookie(String prefix) {
		return prefix + "_" + System.currentTimeMillis() + "_" + (++count);
	}

	/**
	 * the parts of 'cookie': "prefix", and "time" when it has one (the prefix may hold '_')
	 */
	public static Hashtable get_cookie_info(String cookie) {
		Hashtable info = new Hashtable();
		int j = cookie.lastIndexOf('_');
		int i = j < 0 ? -1 : cookie.lastIndexOf('_', j - 1);
		info.put("prefix", i < 0 ? cookie : cookie.substring(0, i));
		if (i >= 0)
			info.put("time", cookie.substring(i + 1, j));
		return info;
	}

	/**
	 * the data saved under 'cookie' (none is ever saved, so an empty table)
	 */
	public static Hashtable load_cookie_data(String cookie) {
		return new Hashtable();
	}
}
