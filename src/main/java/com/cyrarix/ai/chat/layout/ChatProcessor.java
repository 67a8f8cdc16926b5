package com.cyrarix.ai.chat.layout;

import com.cyrarix.ai.chat.api.ChatEventHandler;
import com.cyrarix.ai.chat.api.ChatEventHandlerRegistry;
import com.cyrarix.ai.chat.api.messages.MessageCompleteEvent;
import com.cyrarix.ai.chat.api.messages.ProviderErrorEvent;
import com.cyrarix.ai.chat.history.ChatHistoryService;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.model.TLObject;
import com.cyrarix.tl.ai.core.agent.AgentCatalog.Agent;
import com.cyrarix.tl.ai.core.agent.AgentRuntime;
import com.cyrarix.tl.ai.core.provider.ProviderException;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Runs agents on chats and hands what happens to the chat UI of the view.
 */
public class ChatProcessor {

	private static final Parser MARKDOWN = Parser.builder().build();

	private static final HtmlRenderer HTML = HtmlRenderer.builder().escapeHtml(true).build();

	/**
	 * The chat {@code sessionId} that a run of {@code person} is recorded into, null unless the person
	 * owns it.
	 */
	public static TLObject resolveAgentSession(String sessionId, Person person) {
		return ChatHistoryService.findOwnedSessionById(sessionId, person);
	}

	/**
	 * Records {@code text} as the user's turn in {@code chat} and answers it, as {@link #run} does.
	 */
	public static void send(TaskProgressTracker tracker, TLObject chat, String text, Agent agent, String model,
			List<String> mcpServers) {
		ChatHistoryService.addTurn(chat, ChatHistoryService.USER, text);
		run(tracker, chat, agent, model, mcpServers);
	}

	/**
	 * Runs {@code agent} on {@code model} with {@code mcpServers} over the turns of {@code chat}, apart
	 * from the caller's thread, handing each step to the chat UI of {@code tracker}, and records the
	 * answer as a turn.
	 */
	public static void run(TaskProgressTracker tracker, TLObject chat, Agent agent, String model,
			List<String> mcpServers) {
		List<String> conversation = ChatHistoryService.getTurns(chat).stream()
			.map(turn -> (String) turn.tValueByName("content")).toList();
		CompletableFuture.runAsync(() -> {
			try {
				String answer = AgentRuntime.run(agent, model, mcpServers, conversation,
					event -> deliver(tracker, handler -> handler.onEvent(event)));
				ChatHistoryService.addTurn(chat, ChatHistoryService.ASSISTANT, answer);
				MessageCompleteEvent complete = MessageCompleteEvent.create().setContentText(answer)
					.setContentHtml(HTML.render(MARKDOWN.parse(answer)));
				deliver(tracker, handler -> handler.sendMessageComplete(complete));
			} catch (ProviderException ex) {
				ProviderErrorEvent error = ProviderErrorEvent.create().setKind(ex.getKind())
					.setErrorMessage(ex.getMessage());
				deliver(tracker, handler -> handler.sendProviderError(error));
			}
		});
	}

	private static void deliver(TaskProgressTracker tracker, Consumer<ChatEventHandler> action) {
		ChatEventHandler handler = ChatEventHandlerRegistry.find(tracker);
		if (handler != null) {
			action.accept(handler);
		}
	}
}
