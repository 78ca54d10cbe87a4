/*
 * Tells whether a session context is new and derives its session ID.
 */
package ORG.fenrotra.ops;

public interface SessionInfo {
	public boolean isNewSession(Object sessContext);
	public String getSessionId(Object sessionContext, Object data);
}
