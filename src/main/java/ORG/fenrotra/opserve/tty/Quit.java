/*
 * Ends the whole JVM with status 0, so the return after it is never reached.
 */
package ORG.fenrotra.opserve.tty;

import java.util.StringTokenizer;

public class Quit extends Cmd {
@Override
public boolean invoke(String cmdName, StringTokenizer cmdTokenizer, SSAdmin ssadmin) {
	System.exit(0);
	return true; // should never get here
}
}
