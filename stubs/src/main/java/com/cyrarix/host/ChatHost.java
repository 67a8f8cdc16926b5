// The host's part, not the module's: a stand-in for the application that serves the chat module, with a sign-in stand-in.
package com.cyrarix.host;

import com.cyrarix.ai.chat.api.ChatServlet;
import com.cyrarix.ai.chat.layout.ChatSessionRegistry;
import com.cyrarix.ai.chat.layout.TaskProgressTracker;
import com.cyrarix.base.accesscontrol.Login;
import com.cyrarix.base.accesscontrol.SessionService;
import com.cyrarix.base.context.TLSubSessionContext;
import com.cyrarix.basic.module.BasicRuntimeModule;
import com.cyrarix.basic.thread.ThreadContext;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.tl.ai.core.execution.AgentExecutionStore;
import com.cyrarix.tl.ai.core.provider.LLMService;
import com.cyrarix.tl.ai.core.security.AiToolAccessService;
import com.cyrarix.util.TLContextManager;
import com.cyrarix.util.model.ModelService;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.ee11.servlet.FilterHolder;
import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.ee11.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Serves the chat module on 127.0.0.1 at the port of the system property {@code chat.port} (8080 by
 * default), with {@code POST /login?user=NAME} in place of a real sign-in.
 */
public class ChatHost {

	private static final String SUB_SESSION = TLSubSessionContext.class.getName();

	private static final Map<String, Person> PERSONS = new ConcurrentHashMap<>();

	/**
	 * Starts the services and the server.
	 */
	public static void main(String[] args) throws Exception {
		for (BasicRuntimeModule<?> module : new BasicRuntimeModule<?>[] { ModelService.Module.INSTANCE,
			AgentExecutionStore.Module.INSTANCE, AiToolAccessService.Module.INSTANCE, LLMService.Module.INSTANCE,
			SessionService.Module.INSTANCE, Login.Module.INSTANCE }) {
			module.startUp();
		}
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(Integer.getInteger("chat.port", 8080));
		server.addConnector(connector);

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
				login(req, resp);
			}
		}), "/login");
		ServletHolder chat = new ServletHolder(ChatServlet.class);
		chat.setAsyncSupported(true);
		context.addServlet(chat, "/chat/*");
		Filter bind = (req, resp, next) -> {
			HttpSession session = ((HttpServletRequest) req).getSession(false);
			TLContextManager.setSubSession(session == null ? null : (TLSubSessionContext) session.getAttribute(SUB_SESSION));
			try {
				next.doFilter(req, resp);
			} finally {
				TLContextManager.setSubSession(null);
			}
		};
		FilterHolder binding = new FilterHolder(bind);
		binding.setAsyncSupported(true);
		context.addFilter(binding, "/*", EnumSet.of(DispatcherType.REQUEST));
		server.setHandler(context);
		server.start();
		server.join();
	}

	/**
	 * Logs the person named by the parameter {@code user} in, creating it if new, and opens a chat
	 * view for the HTTP session, as the host's chat view would.
	 */
	private static void login(HttpServletRequest req, HttpServletResponse resp) {
		Person person = PERSONS.computeIfAbsent(req.getParameter("user"), Person::new);
		ThreadContext.pushSuperUser();
		try {
			SessionService.getInstance().loginUser(req, resp, person);
		} finally {
			ThreadContext.popSuperUser();
		}
		TLSubSessionContext subSession = new TLSubSessionContext();
		req.getSession().setAttribute(SUB_SESSION, subSession);
		ChatSessionRegistry.register(subSession, new TaskProgressTracker());
	}
}
