// Stand-in for the host framework's thread context; the framework itself is not part of this project.
package com.cyrarix.basic.thread;

/**
 * The privileges of the current thread.
 */
public class ThreadContext {

	private static final ThreadLocal<Integer> SUPER_USER = ThreadLocal.withInitial(() -> 0);

	/**
	 * Lets the current thread act as super user until the matching {@link #popSuperUser()}.
	 */
	public static void pushSuperUser() {
		SUPER_USER.set(SUPER_USER.get() + 1);
	}

	/**
	 * Ends the innermost {@link #pushSuperUser()}.
	 */
	public static void popSuperUser() {
		SUPER_USER.set(SUPER_USER.get() - 1);
	}

	/**
	 * Whether the current thread acts as super user.
	 */
	public static boolean isSuperUser() {
		return SUPER_USER.get() > 0;
	}
}
