// Stand-in for the host framework's context manager; the framework itself is not part of this project.
package com.cyrarix.util;

import com.cyrarix.base.context.TLSubSessionContext;

/**
 * Binds the sub-session that a thread works for.
 */
public class TLContextManager {

	private static final ThreadLocal<TLSubSessionContext> SUB_SESSION = new ThreadLocal<>();

	/**
	 * The sub-session bound to the current thread, null if none.
	 */
	public static TLSubSessionContext getSubSession() {
		return SUB_SESSION.get();
	}

	/**
	 * Binds {@code subSession} to the current thread; null unbinds.
	 */
	public static void setSubSession(TLSubSessionContext subSession) {
		SUB_SESSION.set(subSession);
	}
}
