package test.com.cyrarix.ai.chat;

import com.meterware.httpunit.GetMethodWebRequest;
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
import com.cyrarix.tl.ai.core.provider.LLMService;
import com.cyrarix.tl.ai.core.security.AiToolAccessService;
import com.cyrarix.util.TLContextManager;
import com.cyrarix.util.model.ModelService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestSuite;

import test.com.cyrarix.PersonManagerSetup;
import test.com.cyrarix.basic.BasicTestCase;
import test.com.cyrarix.basic.module.ServiceTestSetup;
import test.com.cyrarix.knowledge.wrap.person.TestPerson;

/**
 * What a chat may hand to the agent catalogue, and what a request may take with it.
 *
 * <p>
 * The whole test rests on {@link AiToolAccessService#isActive()}. It is checked in
 * {@link #testFixture()}, so that a setup without it fails loudly instead of making every denial
 * below pass for the wrong reason.
 * </p>
 *
 * <p>
 * Anna runs an agent whose role grants {@link #ASSIGNED_MODEL}; {@link #OTHER_MODEL} is not
 * granted to her.
 * </p>
 */
public class TestChatRunAccess extends BasicTestCase {

	private static final String ASSIGNED_MODEL = "test-assigned-model";

	private static final String OTHER_MODEL = "test-other-model";

	/**
	 * An agent configured without a summary.
	 */
	private static final String AGENT_WITHOUT_SUMMARY = "TestAgentWithoutSummary";

	/**
	 * A framework agent, which has a display name and a summary.
	 */
	private static final String FRAMEWORK_AGENT = "TL_ModelExplorer";

	private static Person anna;

	private static TLObject annasChat;

	private static ServletRunner runner;

	private TestChatServletOwnership.Probe _servlet;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		if (anna == null) {
			anna = TestPerson.createPerson("anna-who-runs-agents");
			annasChat = ChatHistoryService.createSession("Annas Chat", anna);

			runner = new ServletRunner();
			runner.registerServlet("chat/*", ChatServlet.class.getName());
		}
		_servlet = new TestChatServletOwnership.Probe();

		TLSubSessionContext subSession = TLContextManager.getSubSession();
		assertNotNull("The test needs a sub-session to hang the tracker on.", subSession);
		ChatSessionRegistry.register(subSession, new TaskProgressTracker());
	}

	/**
	 * The premise the whole test rests on: the security service is active and both models are
	 * configured.
	 */
	public void testFixture() {
		assertTrue("The security service decides here; without it nothing is checked.",
			AiToolAccessService.Module.INSTANCE.isActive());
		assertTrue("Two models must be configured for 'the other one' to mean anything: "
				+ LLMService.getInstance().getConfiguredModelNames(),
			LLMService.getInstance().getConfiguredModelNames()
				.containsAll(List.of(ASSIGNED_MODEL, OTHER_MODEL)));
	}

	/**
	 * Only the assigned model is offered.
	 */
	public void testCapabilitiesOffersOnlyTheAgentsOwnModel() throws Exception {
		String body = capabilities();

		assertTrue(body, body.contains(ASSIGNED_MODEL));
		assertFalse("The model no role grants must not be offered: " + body, body.contains(OTHER_MODEL));
	}

	/**
	 * The capabilities entry of a framework agent carries a display label and a summary, while the
	 * request keeps naming the agent by {@code name}.
	 */
	public void testCapabilitiesCarriesTheDisplayNameAndTheSummary() throws Exception {
		String agent = agentEntry(capabilities(), FRAMEWORK_AGENT);

		assertTrue("The identifier stays what a request names: " + agent, agent.contains("\"name\":\"" + FRAMEWORK_AGENT + "\""));
		assertFalse("A framework agent has a display name: " + agent, agent.contains("\"label\":\"\""));
		assertFalse("A framework agent has a summary: " + agent, agent.contains("\"summary\":\"\""));
	}

	/**
	 * An agent without a summary is still offered, by its name.
	 *
	 * <p>
	 * Its summary is either empty or missing, and the model-facing description must not reach the
	 * client in its place.
	 * </p>
	 */
	public void testAgentWithoutASummaryIsOfferedByNameAlone() throws Exception {
		String agent = agentEntry(capabilities(), AGENT_WITHOUT_SUMMARY);

		assertTrue("An agent without a summary says nothing: " + agent,
			agent.contains("\"summary\":\"\"") || !agent.contains("\"summary\""));
		assertFalse("The model-facing description must not reach the client: " + agent,
			agent.contains("Delegate here"));
	}

	/**
	 * A send naming a model the agent's role does not grant is refused with 403, and the refusal
	 * names the model.
	 */
	public void testSendWithAForeignModelIsRefused() throws Exception {
		TestChatServletOwnership.Recording response = send(anna,
			"{\"text\":\"hallo\",\"agent\":\"" + FRAMEWORK_AGENT + "\",\"model\":\"" + OTHER_MODEL + "\"}");

		assertEquals(HttpServletResponse.SC_FORBIDDEN, response._status);

		String body = response._body.toString();
		assertTrue(body, body.contains("\"status\":\"forbidden\""));
		assertTrue("The client shows this to the user, so it cannot be empty: " + body, body.contains(OTHER_MODEL));
	}

	/**
	 * Attaching an MCP server that is not granted is refused like a foreign model.
	 */
	public void testSendAttachingAForeignServerIsRefused() throws Exception {
		TestChatServletOwnership.Recording response = send(anna,
			"{\"text\":\"hallo\",\"agent\":\"" + FRAMEWORK_AGENT + "\",\"mcpOverride\":true,"
				+ "\"mcpServers\":[\"some-server\"]}");

		assertEquals(HttpServletResponse.SC_FORBIDDEN, response._status);
		assertTrue(response._body.toString(), response._body.toString().contains("some-server"));
	}

	/**
	 * A regenerate with the assigned model passes the gate.
	 *
	 * <p>
	 * Anna's session has no turns, so the request ends in an error status instead of a refusal.
	 * </p>
	 */
	public void testRegenerateWithTheAgentsOwnModelIsNotRefused() throws Exception {
		TestChatServletOwnership.Recording response = post("/regenerate", anna,
			"{\"sessionId\":\"" + id() + "\",\"agent\":\"" + FRAMEWORK_AGENT + "\","
				+ "\"model\":\"" + ASSIGNED_MODEL + "\"}");

		assertEquals("The gate must say no to the wrong request, not to every request.", HttpServletResponse.SC_OK, response._status);
		assertTrue(response._body.toString(), response._body.toString().contains("\"status\":\"error\""));
	}

	/**
	 * A regenerate with a foreign model is refused and removes nothing before doing so.
	 */
	public void testRefusedRegenerateRemovesNothing() throws Exception {
		TestChatServletOwnership.Recording response = post("/regenerate", anna,
			"{\"sessionId\":\"" + id() + "\",\"agent\":\"" + FRAMEWORK_AGENT + "\","
				+ "\"model\":\"" + OTHER_MODEL + "\"}");

		assertEquals(HttpServletResponse.SC_FORBIDDEN, response._status);
		assertTrue(response._body.toString(), response._body.toString().contains("\"status\":\"forbidden\""));
		assertNotNull("The chat must still be there.", ChatHistoryService.findOwnedSessionById(id(), anna));
	}

	/**
	 * The entry point the capabilities call names is one of the agents offered to this account.
	 */
	public void testEntryPointIsAnAgentThisAccountMayRun() throws Exception {
		String body = capabilities();
		String entryPoint = valueOf(body, "entryPointAgent");

		assertFalse("An account with agents to run must be told one: " + body, entryPoint.isEmpty());
		assertTrue("The entry point has to be one of the agents offered: " + body,
			body.contains("\"name\":\"" + entryPoint + "\""));
	}

	/**
	 * Nothing is checked where nothing was asked.
	 */
	public void testSendWithoutAnAgentIsNotRefused() throws Exception {
		TestChatServletOwnership.Recording response = send(anna, "{\"text\":\"hallo\"}");

		assertFalse("A send that names no agent must not be refused: " + response._body,
			HttpServletResponse.SC_FORBIDDEN == response._status);
	}

	/**
	 * A send that names an agent but no model is not refused either.
	 */
	public void testSendWithoutAModelIsNotRefused() throws Exception {
		TestChatServletOwnership.Recording response = send(anna, "{\"text\":\"hallo\",\"agent\":\"" + FRAMEWORK_AGENT + "\"}");

		assertFalse("A send that chooses nothing must not be refused: " + response._body,
			HttpServletResponse.SC_FORBIDDEN == response._status);
	}

	/**
	 * An agent that does not exist is answered with 404, not with a refusal.
	 */
	public void testSendWithAnUnknownAgentIsNotFound() throws Exception {
		TestChatServletOwnership.Recording response = send(anna, "{\"text\":\"hallo\",\"agent\":\"NoSuchAgent\"}");

		assertEquals(HttpServletResponse.SC_NOT_FOUND, response._status);
		assertTrue("The client shows this to the user: " + response._body, response._body.toString().contains("NoSuchAgent"));
	}

	/**
	 * Anna asks what she may start.
	 */
	private String capabilities() throws Exception {
		TestChatServletOwnership.Recording response = new TestChatServletOwnership.Recording();
		InvocationContext invocation = client().newInvocation(
			new GetMethodWebRequest("http://localhost/chat/capabilities"));
		HttpServletRequest request = invocation.getRequest();
		login(request, anna, response);

		_servlet.get(request, response.asResponse());
		return response._body.toString();
	}

	/**
	 * The quoted value that follows {@code "field":} in {@code json}, or empty.
	 */
	private static String valueOf(String json, String field) {
		String key = "\"" + field + "\":\"";
		int start = json.indexOf(key);

		if (start < 0) {
			return "";
		}
		int from = start + key.length();
		return json.substring(from, json.indexOf('"', from));
	}

	/**
	 * The entry the capabilities call writes for one agent, braces and all.
	 */
	private static String agentEntry(String capabilities, String agentName) {
		int start = capabilities.indexOf("\"name\":\"" + agentName + "\"");
		assertTrue("No agent '" + agentName + "' in " + capabilities, start >= 0);

		int open = capabilities.lastIndexOf('{', start);
		int close = capabilities.indexOf('}', start);

		return capabilities.substring(open, close + 1);
	}

	private TestChatServletOwnership.Recording send(Person caller, String body) throws Exception {
		return post("/send", caller, body);
	}

	private TestChatServletOwnership.Recording post(String path, Person caller, String body) throws Exception {
		TestChatServletOwnership.Recording response = new TestChatServletOwnership.Recording();
		InvocationContext invocation = client().newInvocation(
			new PostMethodWebRequest("http://localhost/chat" + path,
				new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), "application/json"));
		HttpServletRequest request = invocation.getRequest();
		login(request, caller, response);

		_servlet.post(request, response.asResponse());
		return response;
	}

	private static void login(HttpServletRequest request, Person caller, TestChatServletOwnership.Recording response)
			throws Exception {
		ThreadContext.pushSuperUser();
		try {
			SessionService.getInstance().loginUser(request, response.asResponse(), caller);
		} finally {
			ThreadContext.popSuperUser();
		}
	}

	private static ServletUnitClient client() {
		return runner.newClient();
	}

	private static String id() {
		return annasChat.tHandle().getObjectName().toExternalForm();
	}

	public static Test suite() {
		return PersonManagerSetup.createPersonManagerSetup(ServiceTestSetup.createSetup(new TestSuite(TestChatRunAccess.class),
			new BasicRuntimeModule<?>[] {
				ModelService.Module.INSTANCE,
				AgentExecutionStore.Module.INSTANCE,
				AiToolAccessService.Module.INSTANCE,
				LLMService.Module.INSTANCE,
				SessionService.Module.INSTANCE,
				Login.Module.INSTANCE,
			}));
	}
}
