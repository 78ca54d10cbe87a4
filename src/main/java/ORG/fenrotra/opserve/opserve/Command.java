/*
 * Contract for ops commands: read arguments from the tokenizer, act through OpServe.
 */
package ORG.fenrotra.opserve.opserve;

import java.util.StringTokenizer;

public interface Command {
	public Object invoke(StringTokenizer tok, OpServe opserve) 
		throws Exception;
}
