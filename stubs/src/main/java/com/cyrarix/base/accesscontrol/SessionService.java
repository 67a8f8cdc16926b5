// Stand-in for the host framework's session service; the framework itself is not part of this project.
package com.cyrarix.base.accesscontrol;

import com.cyrarix.basic.module.BasicRuntimeModule;
import com.cyrarix.basic.thread.ThreadContext;
import com.cyrarix.knowledge.wrap.person.Person;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

/**
 * Keeps the person logged in on an HTTP session.
 */
public class SessionService {

	private static final String USER = SessionService.class.getName() + ".user";

	/**
	 * The running service.
	 */
	public static SessionService getInstance() {
		return Module.INSTANCE.getImplementationInstance();
	}

	/**
	 * Logs {@code person} in on the session of {@code request}; only a super user may do so.
	 */
	public void loginUser(HttpServletRequest request, HttpServletResponse response, Person person) {
		if (!ThreadContext.isSuperUser()) {
			throw new SecurityException("Only a super user may log a user in.");
		}
		request.getSession().setAttribute(USER, person);
	}

	/**
	 * The person logged in on {@code request}, null if none.
	 */
	public Person getUser(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		return session == null ? null : (Person) session.getAttribute(USER);
	}

	/**
	 * The module of the {@link SessionService}.
	 */
	public static final class Module extends BasicRuntimeModule<SessionService> {

		/** The only instance. */
		public static final Module INSTANCE = new Module();

		private Module() {
			super(SessionService::new);
		}
	}
}
