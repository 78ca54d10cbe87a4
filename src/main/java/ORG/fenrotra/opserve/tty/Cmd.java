package ORG.fenrotra.opserve.tty;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.opserve.opserve.OpRequestThread;

import java.util.StringTokenizer;

class Cmd {
  /**
   * Sends the command name and its parameters to the server as a
   * "uiCmd" request.
   */
  public boolean invoke(String cmdName, StringTokenizer cmdTokenizer,
			SSAdmin ssadmin) {
    // Always returns true, even though the reply is not checked here.
    DataDir msg = new DataDir(OpRequestThread.OP_ROOT, 1);
    msg.add(OpRequestThread.OP_METHOD, 0, "uiCmd");
    // buildParmStringBuf puts a space before each token, so "stop -t x" is sent as "stop  -t x"
    // with two spaces after the name. A null tokenizer leaves only "stop ".
    msg.add(OpRequestThread.UI_PARMS, 0, cmdName + " "
	    + buildParmStringBuf(cmdTokenizer));
    
    ssadmin.sendRequest(new BerString(msg));
    
    return true;
  }

  /**
   * Builds and returns a StringBuffer holding the remaining tokens of the
   * given tokenizer, each preceded by a space.
   * @param paramToker command string tokenizer.
   * @return StringBuffer with space separated tokens.
   */
  protected StringBuffer buildParmStringBuf(StringTokenizer paramToker) {
    StringBuffer buf = new StringBuffer();

    if (paramToker == null) {
      return buf;
    }

    while (paramToker.hasMoreTokens()) {
      buf.append("" + ' ' + paramToker.nextToken());
    }

    return buf;
  }
}
