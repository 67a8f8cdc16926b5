package com.cyrarix.ai.chat.api;

import com.cyrarix.ai.chat.history.ChatHistoryService;
import com.cyrarix.ai.chat.layout.ChatProcessor;
import com.cyrarix.ai.chat.layout.ChatSessionManager;
import com.cyrarix.ai.chat.layout.ChatSessionRegistry;
import com.cyrarix.ai.chat.layout.TaskProgressTracker;
import com.cyrarix.base.accesscontrol.SessionService;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.model.TLObject;
import com.cyrarix.tl.ai.core.agent.AgentCatalog;
import com.cyrarix.tl.ai.core.agent.AgentCatalog.Agent;
import com.cyrarix.tl.ai.core.provider.LLMService;
import com.cyrarix.tl.ai.core.security.AiToolAccessService;
import com.cyrarix.util.TLContextManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The HTTP API of the chat at {@code /chat/*}: what the logged-in user may run, the event stream of
 * the runs, and the user's chats.
 */
public class ChatServlet extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// user() has already written the 401 answer, so only the return is left to do.
		if (user(req, resp) == null) {
			return;
		}
		// String.valueOf turns a null path info into "null", which matches no case and so ends in
		// the 404 branch instead of failing in the switch.
		switch (String.valueOf(req.getPathInfo())) {
			case "/capabilities" -> capabilities(resp);
			case "/events" -> {
				// Type and encoding are set before getWriter, since the servlet API ignores a
				// character encoding set after the writer is taken.
				resp.setContentType("text/event-stream");
				resp.setCharacterEncoding("UTF-8");
				PrintWriter out = resp.getWriter();
				// startAsync keeps the response open after doGet returns, and start registers the
				// handler under this sub-session's tracker, so each later run of that tracker
				// writes its frames here.
				new ChatSSEHandler(tracker(), req.startAsync(), out).start();
				// Flushing commits the headers, so the browser sees the stream open before the
				// first event.
				out.flush();
			}
			default -> reply(resp, HttpServletResponse.SC_NOT_FOUND, "not_found", "No such request.");
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Person person = user(req, resp);
		if (person == null) {
			return;
		}
		// The body is parsed before dispatch, so even an unknown POST path reads it.
		JsonNode body = DtoMapper.JSON.readTree(req.getInputStream());
		switch (String.valueOf(req.getPathInfo())) {
			case "/send" -> send(body, person, resp);
			case "/truncate" -> {
				TLObject chat = ChatHistoryService.findOwnedSessionById(sessionId(body), person);
				if (!missing(chat, resp)) {
					// A missing fromTurn reads as 0, which drops every turn of the chat.
					ChatHistoryService.truncate(chat, body.path("fromTurn").asInt());
					reply(resp, HttpServletResponse.SC_OK, "ok", null);
				}
			}
			case "/regenerate" -> regenerate(body, person, resp);
			case "/feedback" -> {
				TLObject chat = ChatHistoryService.findOwnedSessionById(sessionId(body), person);
				if (missing(chat, resp)) {
					return;
				}
				// A missing turnIndex reads as -1, which setRating refuses as no such turn; a
				// missing rating is stored as null.
				if (ChatHistoryService.setRating(chat, body.path("turnIndex").asInt(-1), body.path("rating").asText(null))) {
					reply(resp, HttpServletResponse.SC_OK, "ok", null);
				} else {
					// A bad turn is answered with 200 and status "error", not with 404.
					reply(resp, HttpServletResponse.SC_OK, "error", "No such turn.");
				}
			}
			default -> reply(resp, HttpServletResponse.SC_NOT_FOUND, "not_found", "No such request.");
		}
	}

	@Override
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Person person = user(req, resp);
		if (person == null) {
			return;
		}
		String path = String.valueOf(req.getPathInfo());
		// Only paths of the form /sessions/ID name a chat; any other path gives null and so the
		// 404 "No such chat".
		TLObject chat = path.startsWith("/sessions/")
			? ChatHistoryService.findOwnedSessionById(path.substring("/sessions/".length()), person) : null;
		if (!missing(chat, resp)) {
			ChatHistoryService.deleteSession(chat);
			reply(resp, HttpServletResponse.SC_OK, "ok", null);
		}
	}

	private static void capabilities(HttpServletResponse resp) throws IOException {
		ObjectNode answer = DtoMapper.JSON.createObjectNode();
		ArrayNode agents = answer.putArray("agents");
		// A missing label falls back to the agent's name, a missing summary to an empty string.
		for (Agent agent : AgentCatalog.getAgents()) {
			agents.addObject()
				.put("name", agent.name())
				.put("label", Objects.requireNonNullElse(agent.label(), agent.name()))
				.put("summary", Objects.requireNonNullElse(agent.summary(), ""))
				.putPOJO("models", models(agent))
				.putPOJO("mcpServers", mcpServers(agent));
		}
		answer.put("entryPointAgent", AgentCatalog.getEntryPoint().name());
		write(resp, HttpServletResponse.SC_OK, answer);
	}

	private static void send(JsonNode body, Person person, HttpServletResponse resp) throws IOException {
		String sessionId = sessionId(body);
		TaskProgressTracker tracker = tracker();
		ChatSessionManager manager = tracker.getSessionManager();
		// Without a sessionId the view's active chat is used; if the person doesn't own it, chat
		// is null and a new chat is made below rather than answering 404.
		TLObject chat = ChatProcessor.resolveAgentSession(sessionId != null ? sessionId : manager.getActiveSessionId(), person);
		if (sessionId != null && missing(chat, resp)) {
			return;
		}
		// Agent and grants are checked before a chat is created, so a refused request leaves no
		// empty chat behind.
		Agent agent = agent(body, resp);
		if (agent == null || !permitted(agent, body, resp)) {
			return;
		}
		String text = body.path("text").asText();
		if (chat == null) {
			// The new chat takes the message text as its title.
			chat = ChatHistoryService.createSession(text, person);
		}
		String id = chat.tHandle().getObjectName().toExternalForm();
		// Making the chat the active one lets a later send without sessionId continue it.
		manager.switchSession(id, person);
		// The user's turn is recorded before this returns, but the answer comes later over the
		// event stream.
		ChatProcessor.send(tracker, chat, text, agent, model(agent, body), servers(agent, body));
		write(resp, HttpServletResponse.SC_OK, DtoMapper.JSON.createObjectNode().put("status", "ok").put("sessionId", id));
	}

	private static void regenerate(JsonNode body, Person person, HttpServletResponse resp) throws IOException {
		TLObject chat = ChatProcessor.resolveAgentSession(sessionId(body), person);
		if (missing(chat, resp)) {
			return;
		}
		Agent agent = agent(body, resp);
		if (agent == null || !permitted(agent, body, resp)) {
			return;
		}
		List<TLObject> turns = ChatHistoryService.getTurns(chat);
		// Scans back for the newest user turn; for turns user, assistant, user, assistant it stops
		// at 2, the truncate keeps turns 0 to 2 and the run answers that last question again.
		int lastUserTurn = turns.size() - 1;
		while (lastUserTurn >= 0 && !ChatHistoryService.USER.equals(turns.get(lastUserTurn).tValueByName("role"))) {
			lastUserTurn--;
		}
		if (lastUserTurn < 0) {
			reply(resp, HttpServletResponse.SC_OK, "error", "The chat has no message to answer again.");
			return;
		}
		ChatHistoryService.truncate(chat, lastUserTurn + 1);
		// run rather than send, because the user's turn is kept and must not be added twice.
		ChatProcessor.run(tracker(), chat, agent, model(agent, body), servers(agent, body));
		reply(resp, HttpServletResponse.SC_OK, "ok", null);
	}

	/**
	 * The named agent or the entry point; answers 404 and gives null for an unknown one.
	 */
	private static Agent agent(JsonNode body, HttpServletResponse resp) throws IOException {
		String name = body.path("agent").asText(null);
		// Only an absent agent name falls back to the entry point; a named but unknown agent gets
		// 404.
		Agent agent = name == null ? AgentCatalog.getEntryPoint() : AgentCatalog.getAgent(name);
		if (agent == null) {
			reply(resp, HttpServletResponse.SC_NOT_FOUND, "not_found", "No agent '" + name + "' exists.");
		}
		return agent;
	}

	/**
	 * Whether the role of {@code agent} grants the model and MCP servers that the request names;
	 * answers 403 if not.
	 */
	private static boolean permitted(Agent agent, JsonNode body, HttpServletResponse resp) throws IOException {
		// While the access module is inactive, any model and any server is allowed.
		if (!AiToolAccessService.Module.INSTANCE.isActive()) {
			return true;
		}
		AiToolAccessService access = AiToolAccessService.getInstance();
		String model = body.path("model").asText(null);
		// Only a model the request names is checked; without one, model() picks the first offered
		// one, which models() has already filtered by the grants.
		if (model != null && !access.getGrantedModels(agent).contains(model)) {
			reply(resp, HttpServletResponse.SC_FORBIDDEN, "forbidden", "The model '" + model + "' is not granted.");
			return false;
		}
		List<String> grantedServers = access.getGrantedMcpServers(agent);
		// Without mcpOverride the servers are the granted ones themselves, so this loop can refuse
		// only an override list.
		for (String server : servers(agent, body)) {
			if (!grantedServers.contains(server)) {
				reply(resp, HttpServletResponse.SC_FORBIDDEN, "forbidden",
					"The MCP server '" + server + "' is not granted.");
				return false;
			}
		}
		return true;
	}

	/**
	 * The configured models that {@code agent} may run on.
	 */
	private static List<String> models(Agent agent) {
		List<String> configured = LLMService.getInstance().getConfiguredModelNames();
		if (!AiToolAccessService.Module.INSTANCE.isActive()) {
			return configured;
		}
		List<String> granted = AiToolAccessService.getInstance().getGrantedModels(agent);
		// Keeps the configured order and drops ungranted names; configured [a, b, c] with granted
		// [c, a] gives [a, c].
		return configured.stream().filter(granted::contains).toList();
	}

	private static List<String> mcpServers(Agent agent) {
		return AiToolAccessService.Module.INSTANCE.isActive()
			? AiToolAccessService.getInstance().getGrantedMcpServers(agent) : List.of();
	}

	private static String model(Agent agent, JsonNode body) {
		// The request's model if given, else the first offered model, or null if the agent has
		// none.
		return body.path("model").asText(models(agent).stream().findFirst().orElse(null));
	}

	private static List<String> servers(Agent agent, JsonNode body) {
		// Only an explicit true override uses the request's list, an absent list giving no
		// servers; otherwise the agent's granted servers apply, none while the access module is
		// inactive.
		if (!body.path("mcpOverride").asBoolean()) {
			return mcpServers(agent);
		}
		List<String> servers = new ArrayList<>();
		body.path("mcpServers").forEach(server -> servers.add(server.asText()));
		return servers;
	}

	private static String sessionId(JsonNode body) {
		return body.path("sessionId").asText(null);
	}

	private static TaskProgressTracker tracker() {
		return ChatSessionRegistry.getTracker(TLContextManager.getSubSession());
	}

	/**
	 * The person logged in on {@code req}; answers 401 and gives null if there is none.
	 */
	private static Person user(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Person person = SessionService.getInstance().getUser(req);
		if (person == null) {
			reply(resp, HttpServletResponse.SC_UNAUTHORIZED, "unauthorized", "Please log in.");
		}
		return person;
	}

	/**
	 * Whether {@code chat} is missing, an unknown id and another user's alike; answers 404 if so.
	 */
	private static boolean missing(TLObject chat, HttpServletResponse resp) throws IOException {
		if (chat == null) {
			reply(resp, HttpServletResponse.SC_NOT_FOUND, "not_found", "No such chat.");
		}
		return chat == null;
	}

	private static void reply(HttpServletResponse resp, int code, String status, String message) throws IOException {
		// A null message is written as a JSON null.
		write(resp, code, DtoMapper.JSON.createObjectNode().put("status", status).put("message", message));
	}

	private static void write(HttpServletResponse resp, int code, JsonNode answer) throws IOException {
		resp.setStatus(code);
		resp.setContentType("application/json");
		resp.setCharacterEncoding("UTF-8");
		DtoMapper.JSON.writeValue(resp.getWriter(), answer);
	}
}
