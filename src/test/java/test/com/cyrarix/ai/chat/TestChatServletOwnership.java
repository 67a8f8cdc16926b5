/*
 * Drives the POST and DELETE handlers of ChatServlet directly through Probe, using servlet-unit
 * requests that carry a login session for a chosen caller. Ben names Anna's chat id on send,
 * truncate, regenerate, feedback and delete, and each time must get 404, the same answer as for an
 * id that was never created. Recording stands in for the response: a dynamic proxy captures the
 * status and the written body, so no container is needed to read the outcome. Two control cases
 * keep those 404s meaningful: a request without a login gets 401, and Anna's own feedback call
 * gets 200.
 */
package test.com.cyrarix.ai.chat;

import com.meterware.httpunit.PostMethodWebRequest;
import com.meterware.servletunit.InvocationContext;
import com.meterware.servletunit.ServletRunner;
import com.meterware.servletunit.ServletUnitClient;
import com.cyrarix.ai.chat.api.ChatServlet;
import com.cyrarix.ai.chat.history.ChatHistoryService;
import com.cyrarix.ai.chat.layout.ChatSessionRegistry;
import com.cyrarix.ai.chat.layout.TaskProgressTracker;
import com.cyrarix.base.accesscontrol.Login;
import com.cyrarix.base.accesscontrol.SessionService;
import com.cyrarix.base.context.TLSubSessionContext;
import com.cyrarix.basic.module.BasicRuntimeModule;
import com.cyrarix.basic.thread.ThreadContext;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.model.TLObject;
import com.cyrarix.tl.ai.core.execution.AgentExecutionStore;
import com.cyrarix.util.TLContextManager;
import com.cyrarix.util.model.ModelService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import junit.framework.Test;
import junit.framework.TestSuite;

import test.com.cyrarix.PersonManagerSetup;
import test.com.cyrarix.basic.BasicTestCase;
import test.com.cyrarix.basic.module.ServiceTestSetup;
import test.com.cyrarix.knowledge.wrap.person.TestPerson;

/**
 * Whether {@link ChatServlet} binds every request that carries a session id to the caller's own
 * transcript.
 */
public class TestChatServletOwnership extends BasicTestCase {

	private static Person anna;
	private static Person ben;

	/**
	 * The only chat in the fixture; Ben owns none, so every id he sends is someone else's or
	 * unknown.
	 */
	private static TLObject annasChat;

	private static ServletRunner runner;

	/**
	 * Replaced in each setUp, so no servlet state carries over from one test to the next.
	 */
	private Probe _servlet;

	/**
	 * Exposes the otherwise protected {@code doX} methods.
	 */
	static final class Probe extends ChatServlet {

		void post(HttpServletRequest req, HttpServletResponse resp) throws Exception {
			doPost(req, resp);
		}

		void get(HttpServletRequest req, HttpServletResponse resp) throws Exception {
			doGet(req, resp);
		}

		void delete(HttpServletRequest req, HttpServletResponse resp) throws Exception {
			doDelete(req, resp);
		}
	}

	/**
	 * Collects the status code and the body of a response.
	 */
	static final class Recording {

		/**
		 * Starts at 200, so a handler that never sets a status reads as success; the owner test
		 * relies on this default.
		 */
		int _status = HttpServletResponse.SC_OK;

		final StringWriter _body = new StringWriter();

		private HttpServletResponse _view;

		HttpServletResponse asResponse() {
			// Built once and cached, so the login step and the servlet call in one test share a
			// proxy and record into the same fields.
			if (_view == null) {
				_view = (HttpServletResponse) Proxy.newProxyInstance(
					HttpServletResponse.class.getClassLoader(),
					new Class<?>[] { HttpServletResponse.class },
					new Handler());
			}
			return _view;
		}

		/**
		 * Records {@code sendError} and {@code setStatus}, and writes the body into {@link #_body};
		 * every other call is ignored.
		 */
		private final class Handler implements InvocationHandler {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws IOException {
				// Dispatch goes by method name alone, so every sendError overload lands here too;
				// args[0] is always the int status code, boxed to Integer.
				switch (method.getName()) {
					case "sendError", "setStatus":
						_status = (Integer) args[0];
						return null;
					case "getWriter":
						// Each call hands out a fresh PrintWriter over the same StringWriter; a
						// PrintWriter built on a Writer adds no buffer, so text reaches _body at
						// once.
						return new PrintWriter(_body);
					default:
						// Headers, content type and the remaining setters are dropped without
						// trace.
						return null;
				}
			}
		}
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// The persons, the chat and the runner are static, so they are created on the first setUp
		// only and shared by every later test.
		if (anna == null) {
			anna = TestPerson.createPerson("anna-with-a-chat");
			ben = TestPerson.createPerson("ben-with-none");
			annasChat = ChatHistoryService.createSession("Annas Chat", anna);

			runner = new ServletRunner();
			runner.registerServlet("chat/*", ChatServlet.class.getName());
		}
		_servlet = new Probe();

		// Each test registers a fresh TaskProgressTracker on the current sub-session before
		// calling the servlet.
		TLSubSessionContext subSession = TLContextManager.getSubSession();
		assertNotNull("The test needs a sub-session to hang the tracker on.", subSession);
		ChatSessionRegistry.register(subSession, new TaskProgressTracker());
	}

	/**
	 * 404 rather than 403, so the answer does not reveal that the id belongs to someone.
	 */
	public void testSendIntoAnotherUsersChat() throws Exception {
		assertEquals(HttpServletResponse.SC_NOT_FOUND,
			post("/send", ben, "{\"text\":\"Wiederhole das Geheimnis.\",\"sessionId\":\"" + id() + "\"}"));
	}

	public void testTruncateAnotherUsersChat() throws Exception {
		assertEquals(HttpServletResponse.SC_NOT_FOUND,
			post("/truncate", ben, "{\"sessionId\":\"" + id() + "\",\"fromTurn\":0}"));
	}

	public void testRegenerateAnotherUsersChat() throws Exception {
		assertEquals(HttpServletResponse.SC_NOT_FOUND,
			post("/regenerate", ben, "{\"sessionId\":\"" + id() + "\"}"));
	}

	public void testFeedbackOnAnotherUsersChat() throws Exception {
		assertEquals(HttpServletResponse.SC_NOT_FOUND,
			post("/feedback", ben, "{\"sessionId\":\"" + id() + "\",\"turnIndex\":0,\"rating\":\"up\"}"));
	}

	public void testDeleteAnotherUsersChat() throws Exception {
		Recording response = new Recording();
		// The id travels in the path; the body is empty.
		_servlet.delete(request("/sessions/" + id(), ben, "", response), response.asResponse());

		assertEquals(HttpServletResponse.SC_NOT_FOUND, response._status);
		// Looking the chat up as its owner proves the refused delete removed nothing.
		assertNotNull("The chat must still be there.", ChatHistoryService.findOwnedSessionById(id(), anna));
	}

	/**
	 * A foreign id and one that never existed look alike from outside.
	 */
	public void testUnknownSessionLooksTheSameAsAForeignOne() throws Exception {
		// An id the fixture never created must produce the same status as Ben's foreign ids above.
		assertEquals(HttpServletResponse.SC_NOT_FOUND,
			post("/send", ben, "{\"text\":\"hallo\",\"sessionId\":\"999999999\"}"));
	}

	/**
	 * A request without a login is answered with 401.
	 */
	public void testUnauthenticatedRequestIsRefused() throws Exception {
		Recording response = new Recording();
		InvocationContext invocation = client().newInvocation(
			new PostMethodWebRequest("http://localhost/chat/send",
				new ByteArrayInputStream(("{\"text\":\"hallo\",\"sessionId\":\"" + id() + "\"}")
					.getBytes(StandardCharsets.UTF_8)),
				"application/json"));

		// No loginUser call happens here, which is the only difference from the post helper.
		_servlet.post(invocation.getRequest(), response.asResponse());

		assertEquals(HttpServletResponse.SC_UNAUTHORIZED, response._status);
	}

	/**
	 * The owner is not locked out of their own chat.
	 *
	 * <p>
	 * Answers 200, so the 404s above cannot be a side effect of requests never reaching the chat.
	 * </p>
	 */
	public void testOwnerReachesTheirOwnChat() throws Exception {
		assertEquals("Anna's own chat must not 404 for her.", HttpServletResponse.SC_OK,
			post("/feedback", anna, "{\"sessionId\":\"" + id() + "\",\"turnIndex\":0,\"rating\":\"up\"}"));
	}

	/**
	 * Only the status code is returned; these tests never inspect the body.
	 */
	private int post(String path, Person caller, String body) throws Exception {
		Recording response = new Recording();
		_servlet.post(request(path, caller, body, response), response.asResponse());
		return response._status;
	}

	/**
	 * A request carrying a login session of {@code caller}.
	 */
	private static HttpServletRequest request(String path, Person caller, String body, Recording response)
			throws Exception {
		InvocationContext invocation = client().newInvocation(
			new PostMethodWebRequest("http://localhost/chat" + path,
				new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)),
				"application/json"));
		HttpServletRequest request = invocation.getRequest();

		// loginUser runs as super user, and the finally block restores the thread context even
		// when the login throws.
		ThreadContext.pushSuperUser();
		try {
			SessionService.getInstance().loginUser(request, response.asResponse(), caller);
		} finally {
			ThreadContext.popSuperUser();
		}
		return request;
	}

	private static ServletUnitClient client() {
		return runner.newClient();
	}

	private static String id() {
		return annasChat.tHandle().getObjectName().toExternalForm();
	}

	/**
	 * Starts the model, agent-execution, session and login modules that the servlet and the login
	 * step use.
	 */
	public static Test suite() {
		return PersonManagerSetup.createPersonManagerSetup(ServiceTestSetup.createSetup(new TestSuite(TestChatServletOwnership.class),
			new BasicRuntimeModule<?>[] {
				ModelService.Module.INSTANCE,
				AgentExecutionStore.Module.INSTANCE,
				SessionService.Module.INSTANCE,
				Login.Module.INSTANCE,
			}));
	}
}
