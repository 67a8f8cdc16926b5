/*
 * Drives ChatServlet as one logged-in person with no access module among the started services,
 * checking send, truncate, regenerate, feedback, delete, provider errors and capabilities. Before
 * each test, setUp registers a fresh tracker for the current sub-session and opens an event stream
 * on it into a recording response, so asynchronous runs have a handler to write to. tearDown stops
 * that stream so it stops counting as the tracker's handler. Answers arrive on other threads, so
 * tests poll the recorded stream with await instead of reading it right after a post.
 */
package test.com.cyrarix.ai.chat;

import com.cyrarix.ai.chat.api.ChatEventHandlerRegistry;
import com.cyrarix.ai.chat.api.ChatSSEHandler;
import com.cyrarix.ai.chat.api.DtoMapper;
import com.cyrarix.ai.chat.api.ChatServlet;
import com.cyrarix.ai.chat.history.ChatHistoryService;
import com.cyrarix.ai.chat.layout.ChatSessionRegistry;
import com.cyrarix.ai.chat.layout.TaskProgressTracker;
import com.cyrarix.base.accesscontrol.Login;
import com.cyrarix.base.accesscontrol.SessionService;
import com.cyrarix.basic.module.BasicRuntimeModule;
import com.cyrarix.basic.thread.ThreadContext;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.model.TLObject;
import com.cyrarix.tl.ai.core.execution.AgentExecutionStore;
import com.cyrarix.tl.ai.core.provider.LLMService;
import com.cyrarix.util.TLContextManager;
import com.cyrarix.util.model.ModelService;
import com.meterware.httpunit.PostMethodWebRequest;
import com.meterware.servletunit.ServletRunner;

import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestSuite;

import test.com.cyrarix.basic.BasicTestCase;
import test.com.cyrarix.basic.module.ServiceTestSetup;
import test.com.cyrarix.knowledge.wrap.person.TestPerson;

/**
 * What {@link ChatServlet} does for the owner of a chat, while no access rules are in force.
 */
public class TestChatServletJobs extends BasicTestCase {

	/**
	 * Static and created once in setUp, then shared with the runner by every test of the suite.
	 */
	private static Person anna;

	private static ServletRunner runner;

	/**
	 * Requests are built through the runner but handled by calling this probe directly.
	 */
	private final TestChatServletOwnership.Probe _servlet = new TestChatServletOwnership.Probe();

	private TaskProgressTracker _tracker;

	/** The event stream that Anna opened. */
	private final TestChatServletOwnership.Recording _events = new TestChatServletOwnership.Recording();

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		if (anna == null) {
			anna = TestPerson.createPerson("anna-who-chats");
			runner = new ServletRunner();
			runner.registerServlet("chat/*", ChatServlet.class.getName());
		}
		// A new tracker per test keeps the stream and the active chat of one test out of the next.
		_tracker = new TaskProgressTracker();
		ChatSessionRegistry.register(TLContextManager.getSubSession(), _tracker);
		// The stream must be open before any post, or the run's events find no handler and are
		// lost.
		_servlet.get(request("/events", ""), _events.asResponse());
	}

	@Override
	protected void tearDown() throws Exception {
		((ChatSSEHandler) ChatEventHandlerRegistry.find(_tracker)).stop();
		super.tearDown();
	}

	public void testSendStreamsTheAnswerAndRecordsIt() throws Exception {
		String id = answeredChat();

		String wire = _events._body.toString();
		int position = 0;
		// Each search starts where the previous part was found, so the parts must appear in this
		// order, with the two text deltas between start and completion.
		for (String part : List.of("event: run_started", "event: text_delta", "\"text\":\"Hello\"", "\"text\":\" world\"",
			"event: run_completed", "event: message_complete")) {
			position = wire.indexOf(part, position);
			assertTrue("Missing '" + part + "' (in order) in:\n" + wire, position >= 0);
		}
		// Two turns are stored: the user's message and then the answer.
		assertEquals(List.of("user: Hello world", "assistant: Hello world"), turns(id));
	}

	public void testTruncateDropsTheLaterTurns() throws Exception {
		String id = answeredChat();
		// fromTurn 1 keeps only index 0, the user's turn.
		post("/truncate", "{\"sessionId\":\"" + id + "\",\"fromTurn\":1}");

		assertEquals(List.of("user: Hello world"), turns(id));
	}

	public void testRegenerateReplacesTheAnswer() throws Exception {
		String id = answeredChat();
		post("/regenerate", "{\"sessionId\":\"" + id + "\"}");
		// A count of 2, since answeredChat already saw the first message_complete.
		await("event: message_complete", 2);

		// Still two turns: the old answer was dropped before the new one was added.
		assertEquals(List.of("user: Hello world", "assistant: Hello world"), turns(id));
	}

	public void testFeedbackIsKeptOnAnExistingTurn() throws Exception {
		String id = answeredChat();
		// Index 1 is the assistant's turn; index 2 does not exist in a two-turn chat, so the
		// second post must fail.
		post("/feedback", "{\"sessionId\":\"" + id + "\",\"turnIndex\":1,\"rating\":\"up\"}");

		assertEquals("up", ChatHistoryService.getTurns(chat(id)).get(1).tValueByName("rating"));
		String body = post("/feedback", "{\"sessionId\":\"" + id + "\",\"turnIndex\":2,\"rating\":\"up\"}");
		assertTrue(body, body.contains("\"status\":\"error\""));
	}

	public void testOwnerDeletesTheChat() throws Exception {
		// The chat is made directly, without a send, so only the deletion is tested.
		String id = ChatHistoryService.createSession("To go", anna).tHandle().getObjectName().toExternalForm();
		_servlet.delete(request("/sessions/" + id, ""), new TestChatServletOwnership.Recording().asResponse());

		assertNull(chat(id));
	}

	public void testUnknownModelEndsInAProviderError() throws Exception {
		// No access module is started, so permitted lets any model through; the failure arises
		// inside the run and arrives as a provider_error frame.
		post("/send", "{\"text\":\"Hello\",\"model\":\"no-such-model\"}");

		String wire = await("event: provider_error", 1);
		assertTrue(wire, wire.contains("MODEL_NOT_FOUND"));
	}

	public void testCapabilitiesOfferEveryModelWhileAccessIsOff() throws Exception {
		TestChatServletOwnership.Recording response = new TestChatServletOwnership.Recording();
		_servlet.get(request("/capabilities", ""), response.asResponse());

		String body = response._body.toString();
		// While access is off, models() returns the configured list unfiltered and in configured
		// order.
		assertTrue(body, body.contains("\"models\":[\"test-assigned-model\",\"test-other-model\"]"));
	}

	/**
	 * Sends "Hello world" into a new chat, waits for the answer and gives the chat's id.
	 */
	private String answeredChat() throws Exception {
		String answer = post("/send", "{\"text\":\"Hello world\"}");
		await("event: message_complete", 1);
		// The sessionId is read from the POST answer, which is written before the run finishes.
		return DtoMapper.JSON.readTree(answer).path("sessionId").asText();
	}

	/**
	 * Waits until {@code frame} stands {@code count} times in the event stream, and gives the stream.
	 */
	private String await(String frame, int count) throws InterruptedException {
		// Polls every 20 ms for at most 5 seconds.
		long deadline = System.currentTimeMillis() + 5_000L;
		while (System.currentTimeMillis() < deadline) {
			String wire = _events._body.toString();
			// A limit of -1 keeps trailing empty strings, so n matches give n + 1 parts; one frame
			// at the very end splits into two parts, which is more than a count of 1.
			if (wire.split(frame, -1).length > count) {
				return wire;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("Not " + count + " times '" + frame + "' in:\n" + _events._body);
	}

	private static TLObject chat(String id) {
		return ChatHistoryService.findOwnedSessionById(id, anna);
	}

	private static List<String> turns(String id) {
		return ChatHistoryService.getTurns(chat(id)).stream()
			.map(turn -> turn.tValueByName("role") + ": " + turn.tValueByName("content")).toList();
	}

	private String post(String path, String body) throws Exception {
		TestChatServletOwnership.Recording response = new TestChatServletOwnership.Recording();
		_servlet.post(request(path, body), response.asResponse());
		return response._body.toString();
	}

	/**
	 * A request of Anna, logged in.
	 */
	private static HttpServletRequest request(String path, String body) throws Exception {
		// Each request is built as a POST with a JSON body, empty for the GET and DELETE paths.
		HttpServletRequest request = runner.newClient().newInvocation(new PostMethodWebRequest(
			"http://localhost/chat" + path, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)),
			"application/json")).getRequest();
		// Login runs as super user, and the finally pops it even if login throws, so later code
		// runs without it.
		ThreadContext.pushSuperUser();
		try {
			SessionService.getInstance().loginUser(request, null, anna);
		} finally {
			ThreadContext.popSuperUser();
		}
		return request;
	}

	public static Test suite() {
		// These services are started for the whole suite.
		return ServiceTestSetup.createSetup(new TestSuite(TestChatServletJobs.class),
			new BasicRuntimeModule<?>[] {
				ModelService.Module.INSTANCE,
				AgentExecutionStore.Module.INSTANCE,
				LLMService.Module.INSTANCE,
				SessionService.Module.INSTANCE,
				Login.Module.INSTANCE,
			});
	}
}
