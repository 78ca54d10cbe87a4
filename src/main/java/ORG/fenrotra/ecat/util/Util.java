package ORG.fenrotra.ecat.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.CRC32;

public class Util {

	// trace levels
	public static final int TRACE_NONE = 0x00;
	public static final int TRACE_CALLS = 0x01;
	public static final int TRACE_PARMS = 0x04;
	public static final int TRACE_MSGS = 0x08;
	public static final int TRACE_READ_MSGS = 0x10;
	public static final int TRACE_WRITE_MSGS = 0x20;

	/**
	 * Each level is a distinct bit, so this sum equals their OR, 0x3D.
	 */
	public static final int TRACE_ALL = TRACE_CALLS + TRACE_PARMS + TRACE_MSGS
			+ TRACE_READ_MSGS + TRACE_WRITE_MSGS;

	/**
	 * Every entry has '|' on both sides, so a search for "|" + ext + "|" only matches a whole
	 * entry. "|gz|" does not match inside "|tgz|".
	 */
	public static final String badExtensions = "|gif|tgz|gz|z|zip|tar|tif|tiff|ps|eps|bmp|pcx|jpg|jpe|jpeg|mpg|mpe|mpeg|map|dvi|xbm|pbm|pgm|pnm|ppm|xwd|xpm|ras|arc|shar|lzh|lzw|bin|exe|com|bat|lib|a|o|so|dll|hdf|wav|au|midi|mid|snd|h|c|c++|cpp|cpio|gtar|sit|hqx|avi|qt|mov|aif|aiff|aifc|fif|ief|rgb|class|java|ppt|pdf|cgi|";

	// these are the chars that we turn into word separators when searching
	// and lexing for words.
	public static final char[] badchars = { '`', '~', '!', '@', '#', '$', '%',
			'^', '&', '*', '(', ')', '_', '+', '|', '-', '=', '\\', '[', ']',
			'{', '}', ';', ':', '\'', '"', ',', '.', '/', '<', '>', '?' };

	// a table of common word we probably shouldn't use for indexing
	public static final Hashtable stopwords = new Hashtable(32);
	static {
		// Keys are lower case and Hashtable lookups are exact, so "The" is not a stopword.
		stopwords.put("if", "1");
		stopwords.put("of", "1");
		stopwords.put("for", "1");
		stopwords.put("and", "1");
		stopwords.put("a", "1");
		stopwords.put("an", "1");
		stopwords.put("be", "1");
		stopwords.put("as", "1");
		stopwords.put("are", "1");
		stopwords.put("at", "1");
		stopwords.put("by", "1");
		stopwords.put("but", "1");
		stopwords.put("in", "1");
		stopwords.put("he", "1");
		stopwords.put("had", "1");
		stopwords.put("from", "1");
		stopwords.put("have", "1");
		stopwords.put("his", "1");
		stopwords.put("her", "1");
		stopwords.put("it", "1");
		stopwords.put("is", "1");
		stopwords.put("not", "1");
		stopwords.put("the", "1");
		stopwords.put("that", "1");
		stopwords.put("on", "1");
		stopwords.put("or", "1");
		stopwords.put("to", "1");
		stopwords.put("this", "1");
		stopwords.put("with", "1");
		stopwords.put("was", "1");
		stopwords.put("which", "1");
		stopwords.put("you", "1");
	}

	private static SimpleDateFormat Hmmss_format = new SimpleDateFormat(
			"H:mm:ss");
	private static SimpleDateFormat hhmmssa_format = new SimpleDateFormat(
			"hh:mm:ss a");

	// this can be modified
	private static TimeZone tz = TimeZone.getTimeZone("EST");

	/**
	 * print all messages in the SQLException object
	 */
	public static final void
	printSQLError(SQLException ex) {

		System.out.println("\n*** SQLException caught ***\n");

		// Follows the chain of SQLExceptions so every linked error is printed, not only the first.
		while (ex != null) {
			System.out.println("SQLState: " + ex.getSQLState());
			System.out.println("Message:  " + ex.getMessage());
			System.out.println("Vendor:   " + ex.getErrorCode());
			ex.printStackTrace();
			ex = ex.getNextException();
			System.out.println("");
		}
	}

	/**
	 * return the first N chars of String 's'
	 */
	public static final String getCharsUpTo(String s, int max) {

		if (s == null)
			return ("");

		int len = s.length();
		String t;
		if (len > max) {
			// The cut goes back to the last space before max so a word is not split. With no
			// space, the cut is a hard one at max. Example: "hello world foo", max 8 gives
			// "hello".
			int m = s.lastIndexOf(' ', max - 1);
			if (m == -1)
				t = s.substring(0, max);
			else
				t = s.substring(0, m);

			t = t.trim();
			return (t);
		}
		return (s);
	}

	/**
	 * collapse all the lines in string 's' into one line seperated by spaces.
	 */
	public static final String collapseLines(String s) {

		if (s == null)
			return ("");

		BufferedReader dis = new BufferedReader(new StringReader(s));

		String line;
		StringBuffer x = new StringBuffer();
		try {
			while ((line = dis.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0)
					continue;
				x.append(line);
				// Every kept line gets a trailing space, so the result ends in a space unless it
				// is empty.
				x.append(" ");
			}
		} catch (IOException e) {
		}

		return (x.toString());
	}

	/**
	 * remove all of the '\n' and '\r' in string 's'
	 * 
	 */
	public static final String removeLines(String s) {

		if (s == null) {
			return ("");
		}

		char[] ca = s.toCharArray();
		char[] nca = new char[ca.length];
		int ca_len = ca.length;
		int i = 0, j = 0;

		// Both '\n' and '\r' are removed, so the result is never longer than s.
		for (i = 0; i < ca_len; i++) {
			if (ca[i] == '\n') {
				continue;
			}
			if (ca[i] != '\r') {
				nca[j] = ca[i];
				j++;
			}
		}
		return new String(nca, 0, j);
	}

	/**
	 * collapse all blank lines in string 's' into one single '\n'
	 */
	public static final String collapseBlankLines(String s) {

		if (s == null)
			return ("");

		BufferedReader dis = new BufferedReader(new StringReader(s));

		String line;
		StringBuffer x = new StringBuffer();
		try {
			while ((line = dis.readLine()) != null) {
				line = line.trim();
				// Lines are trimmed and blank ones are dropped entirely, not replaced.
				if (line.length() == 0)
					continue;
				x.append(line);
				x.append("\n");
			}
		} catch (IOException e) {
		}

		return (x.toString());
	}

	/**
	 * this removes all of the lines that consist of a single '.'.
	 */
	public static final String removeDot(String s) {

		if (s == null)
			return ("");

		BufferedReader dis = new BufferedReader(new StringReader(s));

		String line;
		StringBuffer x = new StringBuffer();
		try {
			while ((line = dis.readLine()) != null) {
				// Every line is trimmed; blank lines are kept.
				line = line.trim();
				if (!line.equals(".")) {
					x.append(line);
					x.append("\n");
				}
			}
		} catch (IOException e) {
		}

		return (x.toString());
	}

	/**
	 * extract the title of a document out of a buffer. Use the buffer passed in
	 * because we need the original for document extraction, and the lower for
	 * searching and measuring.
	 */
	public static final String getTitle(String content) {

		// content must not be null. lower must be content.toLowerCase() with the same indices.
		// Lowercasing can change length for a few non-ASCII characters, which would shift every
		// index used on content.
		return (getTitle(content, content.toLowerCase()));
	}

	/**
	 * extract the title of a document out of a buffer. Use the buffer passed in
	 * because we need the original for document extraction, and the lower for
	 * searching and measuring.
	 */
	public static final String getTitle(String content, String lower) {

		// if nothing found, return something
		String title = "No Title Found";

		int tagInfo[] = new int[3];

		char[] char_array = lower.toCharArray();

		int theend = char_array.length;
		int start;

		if (lower == null) {
			return (title);
		}

		// just look for <title
		start = lower.indexOf("<title");
		if (start < 0) {
			return (title);
		}

		// if we found our beginning tag, pull out the title
		if (1 == theNextTagIn(start, tagInfo, char_array)) {

			int startend = tagInfo[1];

			// look for ending token
			int end = lower.indexOf("</", startend);
			if (end != -1) {
				// The title runs from just after the '>' of the opening tag to the first "</"
				// after it, whatever tag that closes. It is cut from content so the original case
				// is kept.
				title = content.substring(startend + 1, end);
				// The cap of 254 cuts back to the last space, so the title may come out shorter.
				title = getCharsUpTo(title, 254);
			}
		}

		return (title);
	}

	/**
	 * returns true if c is an ASCII letter.
	 */
	public static final boolean isalpha(char c) {
		if (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z'))
			return (true);
		return (false);
	}

	/**
	 * removes all of the SGML comments from the string passed in. It seems this
	 * works.
	 */
	public static final String removeSGMLCommentsFrom(String buf) {
		if (buf == null)
			return ("");

		int t = 0;
		int e;
		char ary[] = buf.toCharArray();
		int ee = ary.length;
		int s;

		StringBuffer sb = new StringBuffer();

		// while we are finding <!--, we need to keep hacking in segments
		// of the original into the tokenized version.
		for (s = buf.indexOf("<!--", t); (s >= 0) && (t < ee); s = buf.indexOf(
				"<!--", t)) {
			// find next -->
			e = buf.indexOf("-->", s);
			int skip = 3;

			// if this is not paired, just try to find next '>'
			if (e < 0) {
				e = buf.indexOf(">", s);
				skip = 1;
			}

			// if we found something after this, append the beginning of the
			// string up to the next comment, then skip ahead
			if (e > s) {
				// Text before the comment is copied, and t moves past the closing "-->" or '>'. t
				// is capped at the end of the buffer so the next copy stays in range.
				sb.append(ary, t, s - t);
				t = e + skip;
				if (t > ee) {
					t = ee;
				}
			} else {
				// copy everything that's left over and quit working
				sb.append(ary, t, ee - t);
				t = ee;
			} // end if else
		}

		// if there is left over to process
		if ((t <= ee) && (s == -1)) {
			// This runs only when the loop ended because no further "<!--" was found. That copies
			// the tail after the last comment: "a<!--x-->b" gives "ab".
			sb.append(ary, t, ee - t);
		}
		return (sb.toString());
	}

	/**
	 * remove the DOCTYPE declaration from an html file.
	 */
	public static final String removeDoctypeFrom(String buf) {
		return (removeDoctypeFrom(buf, buf.toLowerCase()));
	}

	/**
	 * remove the DOCTYPE declaration from an html file.
	 */
	public static final String removeDoctypeFrom(String buf, String lower) {

		if (buf == null)
			return ("");

		int s;
		int e;
		int ee = buf.length();

		// search for beginning of string
		s = lower.indexOf("<!doctype");
		if (s != -1) {
			// The '>' search uses buf with an index found in lower, so lower must have the same
			// length as buf.
			e = buf.indexOf(">", s);
			if (e != -1) {
				if (s == 0) {
					if (e == ee) {
						return ("");
					}
					return (buf.substring(e + 1));
				}
				if (e == ee)
					return (buf.substring(0, s));
				return (buf.substring(0, s) + buf.substring(e + 1));
			}
		}
		return (buf);
	}

	/**
	 * find and return the next tag set that is in mybuf beginning from
	 * start_here. returns 1 if it finds a tag, returns 0 if no more tags
	 * were found. The array values are set as follows: res[0] - index of the
	 * tag's '<', res[1] - index of the tag's '>', res[2] - 0 if a begin tag,
	 * 1 if an end tag, -1 if no tag was found.
	 * 
	 * this method checks the closest '<' and '>'.
	 */
	public static final int theNextTagIn(int start_here, int[] res,
			String mybuf) {
		return (theNextTagIn(start_here, res, mybuf.toCharArray()));
	}

	/**
	 * find and return the next tag set that is in mybuf beginning from
	 * start_here. returns 1 if it finds a tag, returns 0 if no more tags
	 * were found. The array values are set as follows: res[0] - index of the
	 * tag's '<', res[1] - index of the tag's '>', res[2] - 0 if a begin tag,
	 * 1 if an end tag, -1 if no tag was found.
	 * 
	 * this method checks the closest '<' and '>'.
	 */
	public static final int theNextTagIn(int start_here, int[] res,
			char[] char_array) {
		// start_here must be 0 or more; a start past the end finds nothing and returns 0.
		int internal = start_here;
		int mystart = -1;
		int myend = -1;
		int nextstart = 0;
		int theend = 0;
		int i;
		int goodTag = 0;

		theend = char_array.length - 1;

		while (true) {

			// find first instance of <
			mystart = -1;
			for (i = internal; i <= theend; i++) {
				if (char_array[i] == '<') {
					mystart = i;
					break;
				}
			}

			// make sure < was before a >
			if (mystart >= 0 && mystart < theend
					&& (!isalpha(char_array[mystart + 1]))
					&& (char_array[mystart + 1] != '/')) {
				// A '<' not followed by a letter or '/' (as in "a < b") is not a tag start, so the
				// scan resumes after it. mystart < theend keeps mystart + 1 inside the array.
				internal = mystart + 1;
			} else {
				break;
			}
		}

		// find the first > after <
		if (mystart >= 0) {
			internal = mystart + 1;
			myend = -1;
			for (i = internal; i <= theend; i++) {
				if (char_array[i] == '>') {
					myend = i;
					break;
				}
			}
		}

		// if > is here, make sure < is also here
		if (mystart >= 0 && myend >= 0) {
			// find the next < after the beginning of this tag
			internal = mystart + 1;
			nextstart = -1;
			for (i = internal; i <= theend; i++) {
				if (char_array[i] == '<') {
					nextstart = i;
					break;
				}
			}
			// if we found more '<', check to see if it's before current end
			if (nextstart >= 0 && nextstart < myend) {
				// If another '<' comes before the '>', as in "<a <b>", the tag is rejected. In
				// that case res[0] still holds the first '<' and res[1] is -1, and the method does
				// not advance past it. Callers must move on themselves.
				myend = -1;
			}
		}

		if (mystart >= 0 && myend >= 0 && myend > mystart) {
			goodTag = 1;
			// End tags are told apart only by '/' directly after '<'.
			if (char_array[mystart + 1] == '/') {
				res[2] = 1;
			} else {
				res[2] = 0;
			}
		} else {
			goodTag = 0;
			res[2] = -1;
		}

		res[0] = mystart;
		res[1] = myend;

		return (goodTag);
	}

	/**
	 * remove all of the tags and the text of anchors from this string. tags
	 * are the <\/..> crap in the html file.
	 */
	public static final String stripAllTagsAndAnchors(String content) {

		if (content == null)
			return ("");

		// anchor marks the start of text not yet copied. open_anchor_tag_start is the '<' of the
		// first unclosed "<a href", or -1. While it is set, nothing is appended, so link text is
		// dropped.
		int start = 0; // start of where we start processing for content
		// assigned at the end of the loop.
		int anchor = 0; // start of current run of text.
		int open_anchor_tag_start = -1; // start index of anchor (<a href...>)
		// if nested links, does nested <a
		// href> mess up select highlighting?
		int[] tagInfo = new int[3];
		StringBuffer x = new StringBuffer();
		String newContent;

		// remove all tags
		while (start < content.length()) {
			if (1 == theNextTagIn(start, tagInfo, content)) {

				// if we found a non-closing <a tag, just set up for ending
				// anchor tag
				if ((tagInfo[2] == 0)
						&& (content.substring(tagInfo[0], tagInfo[1])
								.startsWith("<a href"))) {
					// The match is case-sensitive and needs exactly one space: "<A HREF" or "<a
					// href" is treated as an ordinary tag. A nested "<a href" keeps the first
					// start.
					if (open_anchor_tag_start < 0) {
						open_anchor_tag_start = tagInfo[0];
					}
					start = tagInfo[1] + 1;
					continue;
				}

				// if we found an ending </a> tag
				if ((1 == tagInfo[2])
						&& (content.substring(tagInfo[0], tagInfo[1])
								.startsWith("</a"))) {

					// copy all from last anchor
					if (open_anchor_tag_start < 0) {
						x.append(content.substring(anchor, tagInfo[0]));
						// otherwise copy up to beginning of beginning anchor
						// tag if
						// current anchor tag is after beginning anchor tag
					} else if (anchor != open_anchor_tag_start) {
						// This copies the text that came before the anchor tag, which was held
						// back when the anchor opened. Example: "x <a href=u>link</a> y" becomes
						// "x  y".
						x.append(content
								.substring(anchor, open_anchor_tag_start));
					}
					// otherwise do not copy anything

					// reset variables & start processing again from next char
					start = tagInfo[1] + 1;
					anchor = start;
					open_anchor_tag_start = -1;
					continue;
				}

				// if we are not in a link at this point, copy the text in case
				// we are in an anchor, we'll copy it from the ending anchor
				if (open_anchor_tag_start < 0) {
					// Outside an anchor, text up to each tag is copied at once. anchor then moves
					// past the tag.
					x.append(content.substring(start, tagInfo[0]));
					anchor = tagInfo[1] + 1;
				}

				// continue processing regardless of whether or not anchor is
				// active
				start = tagInfo[1] + 1;
				continue;

			} // end if we found a tag

			// if content is NOT a start tag, only copy text if in no anchor

			int next;
			if ((start + 1) < content.length()) {
				next = content.indexOf('<', (start + 1));
			} else {
				next = -1;
			}

			// if we found end of string, end while loop
			if (next == -1) {
				// if not in anchor
				if (open_anchor_tag_start < 0) {
					// If an anchor is never closed, nothing from it to the end is kept.
					x.append(content.substring(start));
				}
				// end while loop
				start = content.length();
				continue;
			}

			// found another '<'

			// if not in anchor
			if (open_anchor_tag_start < 0) {
				x.append(content.substring(start, next));
			}

			start = next;
		}

		newContent = x.toString();
		x.setLength(0);

		// i need to remove all the spaces and the period on a line.
		BufferedReader dis = new BufferedReader(new StringReader(newContent));

		String line;
		try {
			while ((line = dis.readLine()) != null) {
				line = line.trim();
				// The final pass trims every line and drops blank lines and lines that are only
				// ".".
				if ((line.length() == 0) || (line.equals(".")))
					continue;
				x.append(line);
				x.append("\n");
			}
		} catch (IOException e) {
		}

		return (x.toString());
	}

	/**
	 * Get the meta data out of the html file and stick it into the hashtable
	 */
	public static final Hashtable getMetadataFrom(String content) {

		return getMetadataFrom(content, content.toLowerCase());
	}

	/**
	 * Get the meta data out of the html file and stick it into the hashtable
	 */
	public static final Hashtable getMetadataFrom(String content, String lower) {

		Hashtable metatable = new Hashtable();
		if (content == null)
			return (metatable);

		// use a simple technique - state = looking for <\meta
		int start, end;
		String tagdata;
		String name;
		String value;
		start = 0;
		while (true) {

			// try to find a start
			start = lower.indexOf("<meta", start);
			if (start <= -1)
				break; // no more meta data in the file

			end = lower.indexOf(">", start);
			if (end <= -1)
				break; // returns

			// Tag text is taken from the lowercased copy, so both the meta names used as keys and
			// their values come out in lower case.
			tagdata = lower.substring(start, end + 1);
			tagdata = collapseLines(tagdata);

			name = findNameValue("NAME", tagdata);
			value = findNameValue("CONTENT", tagdata);
			if (!name.equals("")) {
				// A tag with no NAME is skipped. A later tag with the same name replaces the
				// earlier value.
				metatable.put(name, value);
			}

			start = end;
		}

		return (metatable);
	}

	/**
	 * remove all of the tags from this string.
	 */
	public static final String removeAllTagsFrom(String content) {

		if (content == null)
			return ("");

		int next;
		int start = 0;
		int[] tagInfo = new int[3];
		StringBuffer s = new StringBuffer();

		int clen = content.length();
		while (start < clen) {

			if (1 == theNextTagIn(start, tagInfo, content)) {
				// A space is added before each text run so words on either side of a tag do not
				// fuse: "a<b>c" gives " a c".
				s.append(" ");
				s.append(content.substring(start, tagInfo[0]));
				start = tagInfo[1] + 1;
			} else {
				// When no valid tag starts here, the text up to the next '<' is kept, including a
				// stray '<' itself.
				if ((start + 1) < clen) {
					next = content.indexOf('<', (start + 1));
				} else {
					next = -1;
				}

				// if no more tags found, stick the rest and leave
				if (next == -1) {
					s.append(" ");
					s.append(content.substring(start));
					start = clen;
					continue;
				}

				// if another a '<' found, put stuff between the tags only and
				// continue processing
				s.append(" ");
				s.append(content.substring(start, next));
				start = next;
			}
		}

		return (s.toString());
	}

	/**
	 * removes all of the blanks from the content string.
	 */
	public static final String removeBlanksFrom(String content) {

		if (content == null) {
			return ("");
		}

		// StringTokenizer splits on space, tab, newline, carriage return and form feed, so every
		// run of these becomes one space.
		StringTokenizer st = new StringTokenizer(content);
		if (st == null)
			return (content);

		String s;
		StringBuffer sb = new StringBuffer();
		while (st.hasMoreTokens()) {
			s = st.nextToken();
			s = s.trim();
			if (s.length() == 0)
				continue;
			if (sb.length() > 0)
				sb.append(" ");
			sb.append(s);
		}

		return (sb.toString());
	}

	/**
	 * removes all of the stopwords from the content
	 */
	public static final String removeStopWordsFrom(String content,
			Hashtable stopwords) {

		if (content == null) {
			return ("");
		}

		StringTokenizer st = new StringTokenizer(content);
		if (st == null)
			return (content);

		String s;
		StringBuffer sb = new StringBuffer();
		while (st.hasMoreTokens()) {
			s = st.nextToken();
			s = s.trim();
			if (s.equals("") || (stopwords.containsKey(s)))
				continue;
			if (sb.length() > 0)
				sb.append(" ");
			sb.append(s);
		}

		return (sb.toString());
	}

	/**
	 * remove words less than length n
	 */
	public static final String removeWordsLessThanNChars(String content, int n) {

		if (content == null) {
			return ("");
		}

		StringTokenizer st = new StringTokenizer(content);
		String s;
		StringBuffer sb = new StringBuffer();

		while (st.hasMoreTokens()) {
			s = st.nextToken();
			s = s.trim();
			if (s.length() >= n) {
				if (sb.length() > 0)
					sb.append(" ");
				sb.append(s);
			}
		}

		return (sb.toString());
	}

	/**
	 * removes all of the numbers from the content
	 */
	public static final String removeNumbersFrom(String content) {

		if (content == null) {
			return ("");
		}

		StringTokenizer st = new StringTokenizer(content);
		String s;
		StringBuffer sb = new StringBuffer();

		while (st.hasMoreTokens()) {
			s = st.nextToken();
			s = s.trim();
			if (s.equals(""))
				continue;
			try {
				// Same rule: only tokens that parse as an int are dropped.
				int i = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				if (sb.length() > 0)
					sb.append(" ");
				sb.append(s);
			}
		}

		return (sb.toString());
	}

	/**
	 * removes all numbers, stop words, and small words
	 */
	public static final String removeStopWordsAndNumbersAndWordsLessThanNCharsFrom(
			String content, Hashtable stopwords, int n) {

		if (content == null) {
			return ("");
		}

		char[] ca = content.toCharArray();
		int ca_len = ca.length;
		StringBuffer sb = new StringBuffer();
		int i = 0;
		int len;
		int start = 0, end = -1;
		String s;
		boolean ftt = true;

		while (true) {

			start = end + 1;
			// skip all the spaces
			while ((start < ca_len)
					&& ((ca[start] == ' ') || (ca[start] == '\n')
							|| (ca[start] == '\r') || (ca[start] == '\t'))) {
				start++;
			}
			if (start >= ca_len) {
				break;
			}
			// look for next space
			for (i = start; i < ca_len; i++) {
				if ((ca[i] == ' ') || (ca[i] == '\n') || (ca[i] == '\r')
						|| (ca[i] == '\t')) {
					end = i;
					break;
				}
			}
			// No separator before the end means the token runs to the end of the array.
			if (i == ca_len) {
				end = i;
			}

			len = end - start;

			// Tokens are split only on space, newline, carriage return and tab. Stopword checks
			// are exact and case-sensitive, and n of 0 or less keeps every length.
			if (len >= n) {
				s = new String(ca, start, len);

				// check for stopword
				if (stopwords.containsKey(s))
					continue;

				// check for number
				try {
					// A number is whatever Integer.parseInt accepts. "99999999999" is out of int
					// range, so it is kept as a word.
					int l = Integer.parseInt(s);
				} catch (NumberFormatException e) {
					if (!ftt)
						sb.append(" ");
					else
						ftt = false;
					sb.append(s);
				}
			}
		}

		return (sb.toString());
	}

	/**
	 * removes all small words and stop words
	 */
	public static final String removeStopWordsAndWordsLessThanNCharsFrom(
			String content, Hashtable stopwords, int n) {

		if (content == null) {
			return ("");
		}

		char[] ca = content.toCharArray();
		int ca_len = ca.length;
		StringBuffer sb = new StringBuffer();
		int i = 0;
		int len;
		int start = 0, end = -1;
		String s;
		boolean ftt = true;

		while (true) {

			start = end + 1;
			// skip all the spaces
			while ((start < ca_len)
					&& ((ca[start] == ' ') || (ca[start] == '\n')
							|| (ca[start] == '\r') || (ca[start] == '\t'))) {
				start++;
			}
			if (start >= ca_len) {
				break;
			}
			// look for next space
			for (i = start; i < ca_len; i++) {
				if ((ca[i] == ' ') || (ca[i] == '\n') || (ca[i] == '\r')
						|| (ca[i] == '\t')) {
					end = i;
					break;
				}
			}
			if (i == ca_len) {
				end = i;
			}

			len = end - start;

			if (len >= n) {
				s = new String(ca, start, len);

				// check for stopword
				if (stopwords.containsKey(s))
					continue;
				if (!ftt)
					sb.append(" ");
				else
					ftt = false;
				sb.append(s);
			}
		}

		return (sb.toString());
	}

	/**
	 * remove all of the characters listed in the bad[] from the content. we
	 * assume an ascii character set. we maintain all chars between a-z, A-Z
	 */
	public static final String removeCharactersFrom(String content, char[] bad) {

		if (content == null) {
			return ("");
		}

		char[] char_array = content.toCharArray();
		int i, j;
		char c;
		for (i = 0; i < char_array.length; i++) {
			c = char_array[i];
			// ASCII letters are never replaced, even if listed in bad.
			if (('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z')) {
				continue;
			}
			for (j = 0; j < bad.length; j++) {
				if (bad[j] == c) {
					// Replacing with a space keeps the length unchanged and keeps neighbouring
					// words apart.
					char_array[i] = ' ';
				}
			}
		}
		return (new String(char_array));
	}

	public static final String removeCharactersInRangeFrom(String content,
			int start, int stop) {

		if (content == null) {
			return ("");
		}

		char[] char_array = content.toCharArray();
		int i;
		char c;
		for (i = 0; i < char_array.length; i++) {
			c = char_array[i];
			// start and stop are compared as character codes, with both ends inclusive.
			if ((c >= start) && (c <= stop)) {
				char_array[i] = ' ';
			}
		}
		return (new String(char_array));
	}

	public static final String removeCharactersAndCharactersInRangeFrom(
			String content, char[] bad, int start, int stop) {

		if (content == null) {
			return ("");
		}

		char[] char_array = content.toCharArray();
		int i, j;
		char c;
		for (i = 0; i < char_array.length; i++) {
			c = char_array[i];
			// Letters and digits are kept even when they fall inside the range.
			if (('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z')
					|| ('0' <= c && c <= '9')) {
				continue;
			}
			if ((c >= start) && (c <= stop)) {
				char_array[i] = ' ';
			}
			for (j = 0; j < bad.length; j++) {
				if (bad[j] == c) {
					char_array[i] = ' ';
				}
			}
		}
		return (new String(char_array));
	}

	/**
	 * remove all of the &...; entities from the content
	 */
	public static final String removeEntitiesFrom(String content) {
		if (content == null) {
			return ("");
		}

		int start = 0;
		int start_text = 0;
		int end = 0;
		char c;
		int len = content.length();
		StringBuffer s = new StringBuffer();

		start = content.indexOf('&');
		if (start == -1)
			return (content); // short circuit

		while ((start < len) && (start > -1)) {
			int i = 1;
			while ((start + i) < len) {
				c = content.charAt(start + i);
				// A space or another '&' before any ';' means this '&' is not an entity. The text
				// is kept as it stands, so "AT&T" survives.
				if ((c == ' ') || (c == '&')) {
					s.append(content.substring(start_text, start + i));
					start_text = start + i;
					start = content.indexOf('&', start + i);
					i = 0;
					break;
				} else if (c == ';') {
					// An entity from '&' through ';' is dropped without a replacement: "a &amp; b"
					// becomes "a  b".
					s.append(content.substring(start_text, start));
					start_text = start + i + 1;
					start = content.indexOf('&', start + i);
					i = 0;
					break;
				} else {
					i++;
				}
			}
			if ((start + i) >= len)
				start = len;
		}

		// An '&' with no ';' before the end is kept along with the rest of the text.
		if (start_text < len) {
			s.append(content.substring(start_text));
		}

		return (s.toString());
	}

	/**
	 * parse a URL string into its parts.
	 * 
	 * returns a vector of: scheme string, port Integer, host string, file
	 * string, extension string, ref string and cgi parameter string, or null
	 * if there is no ':' in the string. Parts that could not be found are
	 * "unparsed".
	 */
	public static final Vector parseUrlString(String s) {

		// s must not be null. The result order is scheme, port (Integer, -1 if none), host, file,
		// ext, ref, cgi params. Missing scheme, host, file or ext become "unparsed", and missing
		// ref or cgi become "".
		Vector v = new Vector(6);

		String scheme = "";
		String host = "";
		String file = "";
		String ref = "";
		String ext = "";
		Integer port = new Integer(-1);
		String cgi_parms = "";
		int index;

		index = s.indexOf(':');

		if (index < 0) {
			return (null);
		}

		// get protocol
		scheme = s.substring(0, index).toLowerCase();

		// move past all '/'s
		while (((index + 1) < s.length()) && ('/' == s.charAt(index + 1))) {
			// Any number of slashes after the ':' is skipped.
			index++;
		}

		if ((index + 1) < s.length()) {

			String rest = s.substring(index + 1);

			if (scheme.equals("http")) {
				// remove params
				index = rest.indexOf('?');
				if ((index >= 0) && (index < rest.length())) {
					if ((index + 1) < rest.length()) {
						cgi_parms = rest.substring(index + 1);
					}
					rest = rest.substring(0, index);
				}

				// remove ref of reference
				index = rest.indexOf('#');
				if ((index >= 0) && (index < rest.length())) {
					if ((index + 1) < rest.length()) {
						ref = rest.substring(index + 1);
					}
					rest = rest.substring(0, index);
				}

				// set indexes
				int first_slash = rest.indexOf('/');
				if (first_slash < 0) {
					first_slash = rest.length();
					file = "/";
				} else {
					file = rest.substring(first_slash);
				}
				int last_slash = file.lastIndexOf('/');
				index = file.lastIndexOf('.') + 1;
				if ((index > 0) && (index > last_slash)
						&& (index < rest.length())) {
					ext = file.substring(index);
				}
				index = rest.indexOf(':');
				if ((index > 0) && (index < first_slash)) {

					index = index + 1;
					int start_of_port = index;
					while ((index < rest.length())
							&& ((rest.charAt(index) >= '0') && (rest
									.charAt(index) <= '9'))) {
						index++;
					}

					// Only the digits right after ':' form the port. The host still ends at the
					// ':' even when no digits follow.
					if (index > start_of_port)
						port = new Integer(rest
								.substring(start_of_port, index));
					host = rest.substring(0, start_of_port - 1);
				} else {
					host = rest.substring(0, first_slash);
				}
			} else if (scheme.equals("ftp") || scheme.equals("telnet")) {

				int last_slash;

				last_slash = rest.lastIndexOf('/');
				if (last_slash < 0)
					last_slash = rest.length();
				index = rest.lastIndexOf('.') + 1;
				if ((index > 0) && (index > last_slash)
						&& (index < rest.length()))
					ext = rest.substring(index);

				int first_slash = rest.indexOf('/');
				if (first_slash < 0) {
					first_slash = rest.length();
					file = "/";
				} else if (scheme.equals("ftp")) {
					file = rest.substring(first_slash);
				}
				// User info before an '@' is skipped both when finding the host and when searching
				// for the port ':'.
				int at = rest.indexOf('@');
				if ((at >= 0) && (at < first_slash))
					index = rest.indexOf(':', at);
				else
					index = rest.indexOf(':');
				if ((index > 0) && (index < first_slash)) {

					index = index + 1;
					int start_of_port = index;

					while ((index < rest.length())
							&& ((rest.charAt(index) >= '0') && (rest
									.charAt(index) <= '9'))) {
						index++;
					}

					if (index > start_of_port)
						port = new Integer(rest
								.substring(start_of_port, index));
					if ((at >= 0) && (at < first_slash))
						host = rest.substring(at + 1, start_of_port - 1);
					else
						host = rest.substring(0, start_of_port - 1);
				} else {
					if ((at >= 0) && (at < first_slash))
						host = rest.substring(at + 1, first_slash);
					else
						host = rest.substring(0, first_slash);
				}
			} else if (scheme.equals("file")) {

				index = rest.indexOf('?');
				if ((index >= 0) && (index < rest.length())) {
					if ((index + 1) < rest.length()) {
						cgi_parms = rest.substring(index + 1);
					}
					rest = rest.substring(0, index);
				}

				index = rest.indexOf('#');
				if ((index >= 0) && (index < rest.length())) {
					if ((index + 1) < rest.length()) {
						ref = rest.substring(index + 1);
					}
					rest = rest.substring(0, index);
				}

				int last_slash = rest.lastIndexOf('/');
				index = rest.lastIndexOf('.') + 1;
				if ((index > 0) && (index > last_slash)
						&& (index < rest.length()))
					ext = rest.substring(index);

				index = rest.indexOf('/');
				if (index >= 0) {
					// can this be empty? doesn't seem so
					if (index > 0) {
						host = rest.substring(0, index);
						file = "/";
					}
					file = rest.substring(index);
				}
			} else if (scheme.equals("mailto")) {
				// For mailto, only the host after '@' is filled in, capped at 255 characters. file
				// stays "unparsed".
				index = rest.indexOf('@');
				if (index >= 0) {
					host = rest.substring(index + 1);
					if (host.length() > 255)
						host = host.substring(0, 255);
				}
			} else if (scheme.equals("gopher") || scheme.equals("nntp")
					|| scheme.equals("wais") || scheme.equals("prospero")) {

				int first_slash = rest.indexOf('/');
				if (first_slash < 0) {
					first_slash = rest.length();
					file = "/";
				} else {
					file = rest.substring(first_slash);
				}
				index = rest.indexOf(':');
				if ((index > 0) && (index < first_slash)) {

					index = index + 1;
					int start_of_port = index;
					while ((index < rest.length())
							&& ((rest.charAt(index) >= '0') && (rest
									.charAt(index) <= '9'))) {
						index++;
					}

					if (index > start_of_port)
						port = new Integer(rest
								.substring(start_of_port, index));
					host = rest.substring(0, start_of_port - 1);
				} else {
					host = rest.substring(0, first_slash);
				}
			} else {
				// An unknown scheme with a body still gets a vector, with the scheme reported as
				// "unparsed".
				scheme = new String("unparsed");
			}
		} else {
			if (scheme.equals("http") || scheme.equals("mailto")
					|| scheme.equals("ftp") || scheme.equals("file")
					|| scheme.equals("gopher") || scheme.equals("wais")
					|| scheme.equals("nntp") || scheme.equals("news")
					|| scheme.equals("prospero") || scheme.equals("telnet")
					|| scheme.equals("tn3270")) {} else {
				scheme = new String("unparsed");
			}
		}

		if (scheme.length() > 0)
			v.addElement(scheme);
		else
			v.addElement("unparsed");

		v.addElement(port); // port
		if (host.length() > 0)
			v.addElement(host); // host name for socket
		else
			v.addElement("unparsed");
		if (file.length() > 0)
			v.addElement(file);
		else
			v.addElement("unparsed");
		if (ext.length() > 0) {
			v.addElement(ext);
		} else {
			v.addElement("unparsed");
		}
		v.addElement(ref);
		v.addElement(cgi_parms);
		return (v);
	}

	/**
	 * Convert = Sun, 31 Aug 1997 19:45:52 GMT
	 */
	public static final int convertClientDateToSeconds(String cdate) {

		// The input must follow "Day, DD Mon YYYY HH:MM:SS ZONE" exactly, with single spaces and a
		// three-letter English month. Any other shape throws from substring or from Integer
		// parsing.
		int i, j;

		// get names of days and month, to make sure they are delimited correctly
		i = cdate.indexOf(',');
		String myday = cdate.substring(0, i);
		j = cdate.indexOf(' ', i + 2);
		int mydom = new Integer(cdate.substring(i + 2, j)).intValue();

		i = cdate.indexOf(' ', j + 1);
		String mymon = cdate.substring(j + 1, i);
		j = cdate.indexOf(' ', i + 1);
		int myyr = new Integer(cdate.substring(i + 1, j)).intValue();

		i = cdate.indexOf(':', j + 1);
		int myhr = new Integer(cdate.substring(j + 1, i)).intValue();
		j = cdate.indexOf(':', i + 1);
		int mymin = new Integer(cdate.substring(i + 1, j)).intValue();

		i = cdate.indexOf(' ', j + 1);
		int mysec = new Integer(cdate.substring(j + 1, i)).intValue();

		String myzone = cdate.substring(i + 1);

		// start from 1970
		int numyrs = myyr - 1970;

		// figure out number of leap years between today's date and the previous
		// date.
		int numleaps = (numyrs + 2) / 4;

		// if we are month of Jan or Feb of a leap year, that year's leap day
		// has not happened yet
		if ((myyr % 4 == 0) && (mymon.equals("Jan") || mymon.equals("Feb"))) {
			// Leap days are counted from 1972, the first leap year after 1970: (numyrs + 2) / 4
			// gives 7 for 1997 (1972 through 1996). For January or February of a leap year, that
			// count already includes the current year's 29 February, which has not happened yet,
			// so one is taken off. Every fourth year counts as a leap year.
			numleaps--;
		}

		// get number of days from the yrs and leaps above
		int numdays = (numyrs * 365) + numleaps;

		// get additional days in the year
		if (mymon.equals("Feb")) {
			// Offsets are the cumulative day counts of a non-leap year before each month, for
			// example Mar = 31 + 28. A month name not listed adds nothing, so it is treated as
			// January.
			numdays += 31;
		} else if (mymon.equals("Mar")) {
			numdays += 59;
		} else if (mymon.equals("Apr")) {
			numdays += 90;
		} else if (mymon.equals("May")) {
			numdays += 120;
		} else if (mymon.equals("Jun")) {
			numdays += 151;
		} else if (mymon.equals("Jul")) {
			numdays += 181;
		} else if (mymon.equals("Aug")) {
			numdays += 212;
		} else if (mymon.equals("Sep")) {
			numdays += 243;
		} else if (mymon.equals("Oct")) {
			numdays += 273;
		} else if (mymon.equals("Nov")) {
			numdays += 304;
		} else if (mymon.equals("Dec")) {
			numdays += 334;
		}

		// The day of month is 1-based, so the 1st adds no days.
		numdays += (mydom - 1);

		// Worked example: "Sun, 31 Aug 1997 19:45:52 GMT" gives numyrs 27, numleaps 7, days 27*365
		// + 7 + 212 + 30 = 10104. That makes 10104*86400 + 19*3600 + 45*60 + 52 = 873056752.
		int numsec = (86400 * numdays) + (3600 * myhr) + (60 * mymin) + mysec;

		return (numsec);
	}

	/**
	 * convert an "unsigned seconds" back to yyyymmdd Format
	 * 
	 * seconds = number of unsigned seconds (January 1, 1970) yyyymmdd = return
	 * string in form of yyyymmdd
	 */
	public static final String convertSecondsToYYYYMMDD(int seconds) {
		String yyyymmdd = null;

		int days = (int) java.lang.Math.floor(seconds / 86400);
		System.out.println("days: " + days);

		int leaps = (int) java.lang.Math.floor((days + 730) / 1461);
		System.out.println("leaps: " + leaps);

		int years = (int) java.lang.Math.floor((days - leaps) / 365);
		String yyyy = String.valueOf(1970 + years);

		int odd_days = (days - leaps - (years * 365)) + 1;
		System.out.println("odd_days: " + odd_days);

		// this isn't quite worked out yet: month lengths ignore leap years
		String mm = "01";
		String dd = String.valueOf(odd_days);
		if (odd_days > 31 && odd_days < 60) {
			mm = "02";
			dd = String.valueOf(odd_days - 31);
		} else if (odd_days > 59 && odd_days < 91) {
			mm = "03";
			dd = String.valueOf(odd_days - 59);
		} else if (odd_days > 90 && odd_days < 121) {
			mm = "04";
			dd = String.valueOf(odd_days - 90);
		} else if (odd_days > 120 && odd_days < 152) {
			mm = "05";
			dd = String.valueOf(odd_days - 120);
		} else if (odd_days > 151 && odd_days < 182) {
			mm = "06";
			dd = String.valueOf(odd_days - 151);
		} else if (odd_days > 181 && odd_days < 213) {
			mm = "07";
			dd = String.valueOf(odd_days - 181);
		} else if (odd_days > 212 && odd_days < 244) {
			mm = "08";
			dd = String.valueOf(odd_days - 212);
		} else if (odd_days > 243 && odd_days < 274) {
			mm = "09";
			dd = String.valueOf(odd_days - 243);
		} else if (odd_days > 273 && odd_days < 305) {
			mm = "10";
			dd = String.valueOf(odd_days - 273);
		} else if (odd_days > 304 && odd_days < 335) {
			mm = "11";
			dd = String.valueOf(odd_days - 304);
		} else if (odd_days > 334 && odd_days < 366) {
			mm = "12";
			dd = String.valueOf(odd_days - 334);
		}

		// get date into correct format
		if (dd.length() < 2)
			dd = "0" + dd;

		// assemble date in yyyymmdd format and return
		return yyyy + mm + dd;
	}

	/**
	 * same algorithm as String.hashCode()
	 */
	public static final int hashCode(String s) {
		int h = 0;
		int off = 0;
		int len = s.length();

		for (int i = 0; i < len; i++) {
			// int arithmetic wraps on overflow, exactly as String.hashCode does. Example: "ab"
			// gives 97*31 + 98 = 3105.
			h = 31 * h + s.charAt(off++);
		}
		return (h);
	}

	/**
	 * create a unique, indexable url
	 */
	public static final String makeUniqueIndexableUrl(String s) {

		CRC32 crc = new CRC32();
		crc.update(s.getBytes());

		// The result has the form "hash:crc". The hash may be negative, but the CRC32 value is an
		// unsigned 32-bit number held in a long, so it never is. getBytes uses the platform
		// default charset, so the CRC of non-ASCII text depends on it.
		return new String(hashCode(s) + ":" + crc.getValue());
	}

	/**
	 * this will break down the URL into a proper select string, delimited by
	 * and.
	 */
	public static final String breakdownUrlForSelect(String s) {

		// s must not be null: a null s makes the escape return null, and the truncate call needs a
		// buffer. The URL is spread over at most four 255-character columns. Anything left after
		// the fourth chunk is not used.
		StringBuffer u1 = Util.escapeStringForDbInsertion(s);
		StringBuffer u2 = new StringBuffer("null");
		StringBuffer u3 = new StringBuffer("null");
		StringBuffer u4 = new StringBuffer("null");

		// call truncate until no longer over 255 chars
		String rest = Util.truncateEscapedUrl(u1, 255);
		// Columns not needed are written as the SQL keyword null, not as a quoted string. The u2
		// to u4 "null" buffers are only replaced when a chunk exists.
		String retval = "url1 = '" + u1 + "' and url2 = null and url3 = null and url4 = null";

		if (rest != null) {

			u2 = new StringBuffer(rest);
			rest = Util.truncateEscapedUrl(u2, 255);
			retval = "url1 = '" + u1 + "' and url2 =  '" + u2
					+ "' and url3 = null and url4 = null";

			if (rest != null) {

				u3 = new StringBuffer(rest);
				rest = Util.truncateEscapedUrl(u3, 255);
				retval = "url1 = '" + u1 + "' and url2 = '" + u2
						+ "' and url3 = '" + u3 + "' and url4 = null";

				if (rest != null) {

					u4 = new StringBuffer(rest);
					rest = Util.truncateEscapedUrl(u4, 255);
					retval = "url1 = '" + u1 + "' and url2 = '" + u2
							+ "' and url3 = '" + u3 + "' and url4 = '" + u4
							+ "'";
				}
			}
		}

		return (retval);
	}

	/**
	 * this will break down the URL into a vector and escape it if needed.
	 * vector cannot hold null elements
	 */
	public static final Vector breakdownUrlIntoVectorAndEscape(String s) {

		StringBuffer u1 = Util.escapeStringForDbInsertion(s);
		StringBuffer u2 = new StringBuffer("null");
		StringBuffer u3 = new StringBuffer("null");
		StringBuffer u4 = new StringBuffer("null");
		Vector v = new Vector(4);

		// call truncate until no longer over 255 chars
		String rest = Util.truncateEscapedUrl(u1, 255);
		// The vector always holds exactly four strings, with "" for unused columns, because a
		// Vector here cannot carry null.
		v.addElement(u1.toString());
		if (rest != null) {
			u2 = new StringBuffer(rest);
			rest = Util.truncateEscapedUrl(u2, 255);
			v.addElement(u2.toString());

			if (rest != null) {
				u3 = new StringBuffer(rest);
				rest = Util.truncateEscapedUrl(u3, 255);
				v.addElement(u3.toString());
				if (rest != null) {
					u4 = new StringBuffer(rest);
					rest = Util.truncateEscapedUrl(u4, 255);
					v.addElement(u4.toString());
				} else {
					v.addElement("");
				}
			} else {
				v.addElement("");
				v.addElement("");
			}
		} else {
			v.addElement("");
			v.addElement("");
			v.addElement("");
		}
		return (v);
	}

	/**
	 * this will break down the URL into a vector
	 */
	public static final Vector breakdownUrlIntoVector(String s) {

		Vector v = new Vector(4);

		// No escaping and no quote-aware cutting here: chunks are raw 255-character slices.
		// Example: 600 chars give 255, 255, 90, "". Characters beyond 1020 are not kept.
		if (s.length() > 255) {
			v.addElement(s.substring(0, 255));
			String rest = s.substring(255);
			if (rest.length() > 255) {
				v.addElement(rest.substring(0, 255));
				rest = rest.substring(255);
				if (rest.length() > 255) {
					v.addElement(rest.substring(0, 255));
					rest = rest.substring(255);
					if (rest.length() > 255) {
						v.addElement(rest.substring(0, 255));
					} else {
						v.addElement(rest);
					}
				} else {
					v.addElement(rest);
					v.addElement("");
				}
			} else {
				v.addElement(rest);
				v.addElement("");
				v.addElement("");
			}
		} else {
			v.addElement(s);
			v.addElement("");
			v.addElement("");
			v.addElement("");
		}

		return (v);
	}

	/**
	 * this will break down the URL into a string for insert.
	 */
	public static final String breakdownUrlForInsert(String s) {

		StringBuffer u1 = Util.escapeStringForDbInsertion(s);
		StringBuffer u2 = new StringBuffer("null");
		StringBuffer u3 = new StringBuffer("null");
		StringBuffer u4 = new StringBuffer("null");

		// call truncate until no longer over 255 chars
		String rest = Util.truncateEscapedUrl(u1, 255);
		// Same chunking as the select form, but emitted as a comma-separated value list for an
		// insert.
		String retval = "'" + u1 + "', null, null, null";
		if (rest != null) {
			u2 = new StringBuffer(rest);
			rest = Util.truncateEscapedUrl(u2, 255);
			retval = "'" + u1 + "', '" + u2 + "', null, null";

			if (rest != null) {
				u3 = new StringBuffer(rest);
				rest = Util.truncateEscapedUrl(u3, 255);
				retval = "'" + u1 + "', '" + u2 + "', '" + u3 + "', null";

				if (rest != null) {
					u4 = new StringBuffer(rest);
					rest = Util.truncateEscapedUrl(u4, 255);
					retval = "'" + u1 + "', '" + u2 + "', '" + u3 + "', '"
							+ u4 + "'";
				}
			}
		}
		return (retval);
	}

	/**
	 * this will break down the URL into a string for BCP insert. don't need
	 * quotes.
	 */
	public static final String breakdownUrlForBCP(String s) {

		StringBuffer u1 = Util.escapeStringForDbInsertion(s);
		StringBuffer u2 = new StringBuffer("null");
		StringBuffer u3 = new StringBuffer("null");
		StringBuffer u4 = new StringBuffer("null");

		// call truncate until no longer over 255 chars
		String rest = Util.truncateEscapedUrl(u1, 255);
		// Fields are newline-separated and unquoted, and unused ones are the literal text null.
		String retval = u1 + "\nnull\nnull\nnull";
		if (rest != null) {
			u2 = new StringBuffer(rest);
			rest = Util.truncateEscapedUrl(u2, 255);
			retval = u1 + "\n" + u2 + "\nnull\nnull";

			if (rest != null) {
				u3 = new StringBuffer(rest);
				rest = Util.truncateEscapedUrl(u3, 255);
				retval = u1 + "\n" + u2 + "\n" + u3 + "\nnull";

				if (rest != null) {
					u4 = new StringBuffer(rest);
					rest = Util.truncateEscapedUrl(u4, 255);
					retval = u1 + "\n" + u2 + "\n" + u3 + "\n" + u4;
				}
			}
		}
		return (retval);
	}

	/**
	 * escape all of the ' characters in the string (older version).
	 */
	public static final StringBuffer escapeStringForDbInsertionOld(String s) {

		int i = 0, j = 0;

		char c;

		StringBuffer es = new StringBuffer(s);

		for (i = 0; i < s.length(); i++) {

			c = s.charAt(i);

			if ('\'' == c) { // single quote

				// j counts how many characters have been inserted so far, so i + j maps position i
				// of s onto es. Example: "a'b" inserts at 1 and gives "a''b".
				es.insert(i + j, '\'');
				j++;
			} else if ('\n' == c) { // newline

				es.insert(i + j, '\\');
				j++;
			} else if (c == '\000') {
				es.setCharAt(i + j, ' ');
			} else if ('\222' == c) { // right single quote

				es.insert(i + j, "&#146;");
				j += 6;
			} else if ('\264' == c) { // acute accent (right)

				es.insert(i + j, "&#180;");
				j += 6;
			}
		}
		return (es);
	}

	/**
	 * escape all of the ' characters in the string. this is the CORRECT way to
	 * escape in SQL
	 */
	public static final StringBuffer escapeStringForDbInsertion(String s) {

		StringBuffer es = new StringBuffer();
		char c;

		if (s == null) {
			return (null);
		}

		for (int i = 0; i < s.length(); i++) {

			c = s.charAt(i);

			// A quote is doubled, so "O'Neil" becomes "O''Neil". This is why the truncate methods
			// look for quote pairs at the cut.
			if ('\'' == c) { // single quote

				es.append('\'');
				es.append(c);
			} else if (c == '\000') {
				es.append(' ');
			} else if ('\222' == c) { // right single quote

				es.append("&#146;");
			} else if ('\264' == c) { // acute accent (right)

				es.append("&#180;");
			} else {
				es.append(c);
			}
		}
		return (es);
	}

	/**
	 * truncate the string to some len, but tack on the ending characters if
	 * there were several '''
	 */
	public static final String truncateEscapedUrl(StringBuffer s, int len) {

		if (s.length() > len) {

			// get location at len then search backwards.
			int k = len - 1;
			int j = s.charAt(k);
			int i = s.charAt(k - 1);
			// Steps the cut point back while both s[k] and s[k-1] are quotes. The loop ends as
			// soon as either of them is not a quote. len must be at least 2, because charAt(k - 1)
			// is read.
			while ((j == '\'') && (i == '\'')) {
				k--;
				j = s.charAt(k);
				i = s.charAt(k - 1);
			}
			// a quote still at the cut starts a pair, so it goes to the rest
			if (j == '\'') {
				k--;
			}

			// The buffer keeps k + 1 characters, which is at most len, and everything after that
			// is returned. The return value is null only when s already fit within len.
			String rest = s.toString().substring(k + 1, s.length());
			s.setLength(k + 1);
			return (rest);
		}
		return (null);
	}

	/**
	 * truncate the string to some len, but tack on the ending characters if
	 * there were several '''
	 */
	public static final String truncateEscapedString(StringBuffer s, int len) {

		if (s.length() > len) {

			// get location at len then search backwards.
			int j;
			int i;
			int k = len - 1;
			j = s.charAt(k);
			i = s.charAt(k - 1);
			// This variant keeps stepping back while either of the last two kept characters is a
			// quote. So the kept part never ends in a quote or in a quote followed by one
			// character.
			while ((j == '\'') || (i == '\'')) {
				k--;
				j = s.charAt(k);
				i = s.charAt(k - 1);
			}

			String rest = s.toString().substring(k + 1, s.length());
			s.setLength(k + 1);
			return (rest);
		}
		return (null);
	}

	/**
	 * just log the messages
	 */
	static synchronized public final void
				logMsg(String msg, boolean debug) {
		if (debug) {
			// Both overloads lock the class so lines from different threads do not interleave. The
			// timestamp is in tenths of a second.
			System.out.println(Thread.currentThread().getName() + ":"
					+ (System.currentTimeMillis() / 100L) + ":" + msg);
			System.out.flush();
		}
	}
	
	/**
	 * just log the messages
	 */
	static synchronized public final void
				logMsg(String msg) {
		System.out.println(Thread.currentThread().getName() + ":"
				+ (System.currentTimeMillis() / 100L) + ":" + msg);
		System.out.flush();
	}

	/**
	 * find the value of the attribute 'name' (upper case) in data
	 */
	public static final String findNameValue(String name, String data) {

		return (findNameValue(name, data, true));
	}

	/**
	 * find the value of the attribute 'name' (upper case) in data
	 */
	public static final String findNameValue(String name, String data,
			boolean replace_newlines_with_spaces) {

		String value;
		int start, end, i;
		int ind = 0;
		char[] ca = data.toCharArray();
		String updata = data.toUpperCase();

		int len_name = name.length();
		int length = ca.length;

		while (true) {

			// name must be upper case, since data is searched in upper case. The match is by
			// substring, so "XNAME=" also matches "NAME". An occurrence not followed by optional
			// blanks and '=' is skipped and the search goes on.
			ind = updata.indexOf(name, ind);
			if (ind < 0)
				return ("");

			// need to walk past name
			ind = ind + len_name;
			if (ind >= length)
				return ("");

			// walk past blanks
			while ((ind < length)
					&& ((ca[ind] == ' ') || (ca[ind] == '\n')
							|| (ca[ind] == '\r') || (ca[ind] == '\t'))) {
				ind++;
			}
			// make sure we're in bounds
			if (ind >= length)
				return ("");

			// see if we've found what we're looking for
			if (ca[ind] == '=')
				break;
		}

		// forward past '=' sign
		ind++;
		if (ind >= length)
			return ("");

		// walk past more blanks
		while ((ind < length)
				&& ((ca[ind] == ' ') || (ca[ind] == '\n') || (ca[ind] == '\r') || (ca[ind] == '\t'))) {
			ind++;
		}
		if (ind >= length)
			return ("");

		// look for quote or not
		char quote;
		// A value may be in single or double quotes. Without quotes it ends at the first space or
		// at the end of data. An unclosed quote runs to the end of data.
		if ((ca[ind] == '\'') || (ca[ind] == '\"')) {
			quote = ca[ind];
			ind++;
		} else {
			quote = ' ';
		}

		// we just walked past the first quote, now get
		// till than next quote (of the same type)
		start = ind;
		while ((ind < length) && (ca[ind] != quote)) {
			ind++;
		}
		end = ind;

		// if we need to remove lines
		if (replace_newlines_with_spaces) {
			// ca is a copy from toCharArray, so this edit does not touch data. With the flag set,
			// line breaks become spaces; without it, they are removed.
			for (i = start; i < end; i++) {
				if ((ca[i] == '\n') || (ca[i] == '\r')) {
					ca[i] = ' ';
				}
			}

			value = new String(ca, start, end - start);
			return (value);
		}

		value = new String(ca, start, end - start);
		value = removeLines(value);
		return (value);
	}

	/**
	 * quicksort a vector full of strings in ascending order.
	 * 
	 * order is not used
	 */
	public static final void sortStringVector(Vector in, int order) {

		QuickSortStringVector(in, 0, in.size() - 1);
	}

	/**
	 * quicksort a stringarray in ascending order.
	 * 
	 * order is not used
	 */
	public static final void sortStringArray(String[] in, int order) {

		QuickSortStringArray(in, 0, in.length - 1);
	}

	/**
	 * Given a string 's', take and return the wordwraped version.
	 */
	public static final String wrapLines(String s, int w) {

		StringBuffer ret = new StringBuffer();
		int start, end, len;
		start = 0;
		end = -1;
		len = s.length();

		// if start + w <over length, then break
		if ((start + w) < len)
			end = s.indexOf(' ', start + w);
		else
			end = -1;

		// while (start + w) <over length
		while (end > 0) { // we always have to add the rest if we got here
			// The break comes at the first space at or after start + w, so a line can be longer
			// than w. Example: "aaa bbb ccc" with w 4 gives "aaa bbb\nccc\n".
			ret.append(s.substring(start, end).trim());
			ret.append('\n');
			start = end;
			if ((start + w) < len)
				end = s.indexOf(' ', start + w);
			else
				end = -1;
		}

		// The output always ends with '\n', even for an empty s.
		ret.append(s.substring(start).trim());
		ret.append('\n');

		return (ret.toString());
	}

	public static final int parseTraceLevel(String traceString) {

		int traceLevel = 0;

		if (traceString == null)
			return (TRACE_NONE);

		// Names may be separated by spaces, '+' or ','. Matching ignores case and unknown names
		// are ignored. Example: "trace_calls+trace_msgs" gives 1 + 8 = 9.
		traceString = traceString.replace('+', ' ');
		traceString = traceString.replace(',', ' ');
		StringTokenizer tu = new StringTokenizer(traceString);

		while (tu.hasMoreTokens()) {

			String tmpString = tu.nextToken();

			if (tmpString.equalsIgnoreCase("TRACE_NONE"))
				traceLevel = traceLevel + TRACE_NONE;
			if (tmpString.equalsIgnoreCase("TRACE_CALLS"))
				traceLevel = traceLevel + TRACE_CALLS;
			if (tmpString.equalsIgnoreCase("TRACE_PARMS"))
				traceLevel = traceLevel + TRACE_PARMS;
			if (tmpString.equalsIgnoreCase("TRACE_MSGS"))
				traceLevel = traceLevel + TRACE_MSGS;
			if (tmpString.equalsIgnoreCase("TRACE_READ_MSGS"))
				traceLevel = traceLevel + TRACE_READ_MSGS;
			if (tmpString.equalsIgnoreCase("TRACE_WRITE_MSGS"))
				traceLevel = traceLevel + TRACE_WRITE_MSGS;
			// TRACE_ALL ends parsing, and the result is exactly TRACE_ALL whatever came before.
			if (tmpString.equalsIgnoreCase("TRACE_ALL")) {
				traceLevel = Util.TRACE_ALL;
				break;
			}
		}
		return (traceLevel);
	}

	/**
	 * recursive quicksort of a[lo0..hi0]
	 */
	public static final void QuickSortStringArray(String[] a, int lo0, int hi0) {

		int lo = lo0;
		int hi = hi0;

		String mid;

		if (hi0 > lo0) {
			// The pivot is the middle value. Elements must be non-null Strings, and an empty range
			// (hi0 of -1) does nothing.
			mid = a[(lo0 + hi0) / 2];
			while (lo <= hi) {
				while ((lo < hi0) && (a[lo].compareTo(mid) < 0)) {
					++lo;
				}
				while ((hi > lo0) && (a[hi].compareTo(mid) > 0)) {
					--hi;
				}
				// Equal elements are swapped too, so both indices always advance and the loop
				// ends.
				if (lo <= hi) {
					String T = a[lo];
					a[lo] = a[hi];
					a[hi] = T;
					++lo;
					--hi;
				}
			}
			if (lo0 < hi)
				QuickSortStringArray(a, lo0, hi);
			if (lo < hi0)
				QuickSortStringArray(a, lo, hi0);
		}
	}

	/**
	 * recursive quicksort of the strings in a, from lo0 to hi0
	 */
	public static final void QuickSortStringVector(Vector a, int lo0, int hi0) {

		int lo = lo0;
		int hi = hi0;

		String mid;

		if (hi0 > lo0) {
			// Vector elements must be Strings, or the cast throws.
			mid = (String) (a.elementAt((lo0 + hi0) / 2));
			while (lo <= hi) {
				while ((lo < hi0) && (((String) (a.elementAt(lo))).compareTo(mid) < 0)) {
					++lo;
				}
				while ((hi > lo0) && (((String) (a.elementAt(hi))).compareTo(mid) > 0)) {
					--hi;
				}
				if (lo <= hi) {
					Object T = a.elementAt(lo);
					Object U = a.elementAt(hi);
					a.setElementAt(U, lo);
					a.setElementAt(T, hi);
					++lo;
					--hi;
				}
			}
			if (lo0 < hi)
				QuickSortStringVector(a, lo0, hi);
			if (lo < hi0)
				QuickSortStringVector(a, lo, hi0);
		}
	}

	/**
	 * returns the stemming level given the database id.
	 */
	public static final int getStemLevel(String db) {

		int stem = 1;
		if (db == null)
			return (stem);

		// Ids not listed get 1. Only the three ids in the second group get 0.
		if (db.equals("021") || db.equals("024") || db.equals("026")
				|| db.equals("900") || db.equals("999")) {
			stem = 1;
		} else if (db.equals("018") || db.equals("020") || db.equals("023")) {
			stem = 0;
		}

		return (stem);
	}

	/**
	 * returns true if s2 occurs in s1 starting at s1start
	 */
	public static final boolean compareCharArray(char[] s1, int s1start,
												 char[] s2) {

		// This checks the length first so the loop never reads past s1. An empty s2 always
		// matches.
		if ((s1start + s2.length) > s1.length) {
			return (false);
		}

		for (int i = 0; i < s2.length; i++) {

			if (s1[i + s1start] != s2[i]) {
				return (false);
			}
		}

		return (true);
	}

	/**
	 * remove and return the last character of val
	 */
	public static final char chop(StringBuffer val) {

		// val must not be empty, or charAt(-1) throws.
		int len = val.length() - 1;
		char lastChar = val.charAt(len);
		val.setLength(len);
		return (lastChar);
	}

	/**
	 * get the current date as yyyyMMdd in EST. retries up to 10 times if the
	 * Date code throws a NullPointerException.
	 * 
	 */
	public static String current_yyyymmdd() {

		String dateString = null;
		Date now;
		int j = 0;

		// If all ten tries throw, the method returns null.
		while (j < 10) {
			try {
				TimeZone tz = TimeZone.getTimeZone("EST");
				// A new formatter is built on every call because SimpleDateFormat is not safe to
				// share between threads. Java's "EST" zone is a fixed five-hour offset with no
				// daylight saving.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
				formatter.setTimeZone(tz);
				now = new Date();
				dateString = formatter.format(now);
				int index = dateString.indexOf("+01:00");
				if (index > 0)
					dateString = dateString.substring(0, index);
				break;
			} catch (NullPointerException ep) {
				System.out.println("NullPointerException in Date code.  Try "
						+ j + " of 10");
				j++;
			}
		}
		return dateString;
	}

	/**
	 * get the current time as hh:mm:ss a z in EST. retries up to 10 times if
	 * the Date code throws a NullPointerException.
	 * 
	 */
	public static String current_hhmmss() {

		String dateString = null;
		Date now;
		int j = 0;

		while (j < 10) {
			try {
				TimeZone tz = TimeZone.getTimeZone("EST");
				SimpleDateFormat formatter = new SimpleDateFormat(
						"hh:mm:ss a z");
				formatter.setTimeZone(tz);
				now = new Date();
				dateString = formatter.format(now);
				int index = dateString.indexOf("+01:00");
				if (index > 0)
					dateString = dateString.substring(0, index);
				break;
			} catch (NullPointerException ep) {
				System.out.println("NullPointerException in Date code.  Try "
						+ j + " of 10");
				j++;
			}
		}
		return dateString;
	}

	/**
	 * get the current time as HHmmss in EST. retries up to 10 times if the
	 * Date code throws a NullPointerException.
	 * 
	 */
	public static String current_HHmmss() {

		String dateString = null;
		Date now;
		int j = 0;

		while (j < 10) {
			try {
				TimeZone tz = TimeZone.getTimeZone("EST");
				SimpleDateFormat formatter = new SimpleDateFormat(
						"HHmmss");
				formatter.setTimeZone(tz);
				now = new Date();
				dateString = formatter.format(now);
				break;
			} catch (NullPointerException ep) {
				System.out.println("NullPointerException in Date code.  Try "
						+ j + " of 10");
				j++;
			}
		}
		return dateString;
	}

	/**
	 * 
	 * format the time in ms as a full date string in EST.
	 * retries up to 10 times if the Date code throws a NullPointerException.
	 * 
	 * @param curTimeMs - ms time
	 * @return formatted time string
	 */
	public static String ms2hhmmss(long curTimeMs) {

		String dateString = null;
		Date now;
		int j = 0;

		while (j < 10) {
			try {
				TimeZone tz = TimeZone.getTimeZone("EST");
				SimpleDateFormat formatter = new SimpleDateFormat(
						"hh:mm:ss a z MMMM d, yyyy");
				formatter.setTimeZone(tz);
				now = new Date(curTimeMs);
				dateString = formatter.format(now);
				int index = dateString.indexOf("+01:00");
				if (index > 0)
					dateString = dateString.substring(0, index);
				break;
			} catch (NullPointerException ep) {
				System.out.println("NullPointerException in Date code.  Try "
						+ j + " of 10");
				j++;
			}
		}
		return dateString;
	}
	
	/**
	 * convert the milliseconds into a time string of the form hh:mm:ss a.
	 * 
	 * @param curTimeMs
	 * @return string of the time 
	 */
	public static String ms2hhmmss_smart(long curTimeMs) {
		return( ms2hhmmss_smart(curTimeMs, false));
	}
	
	/**
	 * convert the milliseconds into a time string. If diffOnly is TRUE,
	 * the form is H:mm:ss, otherwise hh:mm:ss a.
	 * 
	 * @param curTimeMs
	 * @param diffOnly boolean to return H:mm:ss instead of hh:mm:ss a
	 * @return string of the time 
	 */
	public static String ms2hhmmss_smart(long curTimeMs, boolean diffOnly) {

		String dateString = null;
		Date then;
		SimpleDateFormat formatter = null;
		
		int j = 0;

		while (j < 10) {
			try {
				then = new Date(curTimeMs);

				if (diffOnly) {
					formatter = new SimpleDateFormat("H:mm:ss");
				} else {
					formatter = new SimpleDateFormat("hh:mm:ss a");
				}

				// tz is the shared static zone, so changing it affects every later call of this
				// method.
				formatter.setTimeZone(tz);

				dateString = formatter.format(then);

				int index = dateString.indexOf("+01:00");
				if (index > 0)
					dateString = dateString.substring(0, index);
				break;
			} catch (NullPointerException ep) {
				System.out.println("NullPointerException in Date code.  Try "
						+ j + " of 10");
				j++;
			}
		}
		return dateString;
	}
}
