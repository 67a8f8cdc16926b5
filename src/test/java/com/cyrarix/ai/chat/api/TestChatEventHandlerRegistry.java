package com.cyrarix.ai.chat.api;

import com.cyrarix.ai.chat.api.messages.MessageCompleteEvent;
import com.cyrarix.ai.chat.api.messages.ProviderErrorEvent;
import com.cyrarix.ai.chat.layout.TaskProgressTracker;
import com.cyrarix.tl.ai.core.agent.StopReason;
import com.cyrarix.tl.ai.core.agent.approval.ApprovalOutcome;
import com.cyrarix.tl.ai.core.agent.event.AgentEvent;
import com.cyrarix.tl.ai.core.message.TokenUsage;
import com.cyrarix.tl.ai.tool.api.ToolMode;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

/**
 * Tests the {@link ChatEventHandlerRegistry} with a non-SSE {@link ChatEventHandler} as the
 * registered interaction UI, and verifies that the {@link ChatSSEHandler} resolves through the
 * same registry.
 */
public class TestChatEventHandlerRegistry extends TestCase {

	/** The tracker of the registered chat UI. */
	private TaskProgressTracker _tracker;

	/** The recording, non-SSE handler registered for {@link #_tracker}. */
	private RecordingHandler _handler;

	/**
	 * A minimal, non-SSE {@link ChatEventHandler} that records everything it is handed.
	 */
	private static final class RecordingHandler implements ChatEventHandler {

		private final TaskProgressTracker _tracker;

		final List<AgentEvent> events = new ArrayList<>();

		final List<MessageCompleteEvent> completions = new ArrayList<>();

		final List<ProviderErrorEvent> errors = new ArrayList<>();

		/**
		 * Mutable so a test can deactivate the handler while it stays registered; the registry is
		 * then expected to skip it in find().
		 */
		boolean _active = true;

		RecordingHandler(TaskProgressTracker tracker) {
			_tracker = tracker;
		}

		public TaskProgressTracker getTracker() {
			return _tracker;
		}

		public boolean isActive() {
			return _active;
		}

		@Override
		public void onEvent(AgentEvent event) {
			events.add(event);
		}

		@Override
		public void sendMessageComplete(MessageCompleteEvent event) {
			completions.add(event);
		}

		@Override
		public void sendProviderError(ProviderErrorEvent event) {
			errors.add(event);
		}
	}

	@Override
	protected void setUp() {
		_tracker = new TaskProgressTracker();
		_handler = new RecordingHandler(_tracker);
		// The registry is static and shared by every test, so each registration here is paired
		// with the unregister in tearDown.
		ChatEventHandlerRegistry.register(_handler);
	}

	@Override
	protected void tearDown() {
		// This also runs after testUnregisterRemovesTheHandler has already removed the handler, so
		// a repeated unregister must not fail.
		ChatEventHandlerRegistry.unregister(_handler);
	}

	/**
	 * A registered non-SSE interaction UI must be resolvable for its tracker.
	 */
	public void testNonSseHandlerIsFound() {
		assertSame("A registered non-SSE chat UI must be found for its tracker.", _handler,
				ChatEventHandlerRegistry.find(_tracker));
	}

	/**
	 * {@link AgentEvent}s forwarded through the registry must reach the registered handler
	 * {@link ChatEventHandler#onEvent(AgentEvent) as-is and in order}.
	 */
	public void testAgentEventsReachTheRegisteredHandler() {
		// The events cover the whole run lifecycle with sequence numbers 0 to 6; the handler must
		// receive these same instances in this order.
		List<AgentEvent> sent = List.of(
			new AgentEvent.RunStarted("run1", 0, Instant.now(), "claude-opus-5"),
			new AgentEvent.TurnStarted("run1", 1, Instant.now()),
			new AgentEvent.TextDelta("run1", 2, Instant.now(), "Hello"),
			new AgentEvent.ToolCallStarted("run1", 3, Instant.now(), "tc-1", "search", "{}", ToolMode.READ),
			new AgentEvent.ApprovalRequired("run1", 4, Instant.now(), "tc-2", "ar-1", "write", "{}", "Writes data", Duration.ofMinutes(30)),
			new AgentEvent.ApprovalResolved("run1", 5, Instant.now(), "tc-2", "ar-1", ApprovalOutcome.APPROVED),
			new AgentEvent.RunCompleted("run1", 6, Instant.now(), StopReason.COMPLETE, TokenUsage.EMPTY));

		for (AgentEvent event : sent) {
			// The handler is looked up again for each event, as a caller would, and every lookup
			// must resolve to the same handler.
			ChatEventHandlerRegistry.find(_tracker).onEvent(event);
		}

		// List equality compares element by element in order, so any dropped, duplicated or
		// reordered event fails.
		assertEquals("Every event routed through the registry must arrive, in order.", sent,
				_handler.events);
	}

	/**
	 * The notifications delivered once a run has settled must reach the registered handler.
	 */
	public void testRunCompletionNotificationsReachTheRegisteredHandler() {
		ChatEventHandler found = ChatEventHandlerRegistry.find(_tracker);

		found.sendMessageComplete(MessageCompleteEvent.create()
			.setContentHtml("<p>done</p>")
			.setContentText("done"));
		found.sendProviderError(ProviderErrorEvent.create()
			.setKind("RATE_LIMIT")
			.setErrorMessage("too many requests"));

		assertEquals(1, _handler.completions.size());
		assertEquals("<p>done</p>", _handler.completions.get(0).getContentHtml());
		assertEquals(1, _handler.errors.size());
		assertEquals("RATE_LIMIT", _handler.errors.get(0).getKind());
	}

	/**
	 * Lookup is scoped to the tracker; an unrelated tracker resolves to no handler.
	 */
	public void testLookupIsScopedToTheTracker() {
		// A fresh tracker has never been registered, so this fails if lookup ignores the tracker
		// and returns any handler.
		assertNull("A tracker without a registered chat UI must resolve to nothing.",
				ChatEventHandlerRegistry.find(new TaskProgressTracker()));
	}

	/**
	 * An inactive handler must not be handed events, and a newly registered handler takes over the
	 * tracker.
	 */
	public void testInactiveHandlerIsSkipped() {
		// The handler is deactivated but stays registered; only isActive() distinguishes it from a
		// live one.
		_handler._active = false;

		assertNull("An inactive handler must not be handed events.",
				ChatEventHandlerRegistry.find(_tracker));

		// It is registered for the same tracker as the inactive handler and must win over it.
		RecordingHandler reconnected = new RecordingHandler(_tracker);
		try {
			ChatEventHandlerRegistry.register(reconnected);
			assertSame("The reconnected handler must take over the tracker.", reconnected,
					ChatEventHandlerRegistry.find(_tracker));
		} finally {
			// This runs in finally so a failed assertion cannot leave the second handler in the
			// shared registry.
			ChatEventHandlerRegistry.unregister(reconnected);
		}
	}

	/**
	 * The SSE transport uses the same registry: a registered {@link ChatSSEHandler} resolves for
	 * its tracker and is no longer resolved once stopped.
	 */
	public void testSseHandlerUsesTheSameRegistry() {
		TaskProgressTracker sseTracker = new TaskProgressTracker();
		// The handler is never started and gets no async context, and its output is discarded;
		// only registration and activity are checked.
		ChatSSEHandler sse = new ChatSSEHandler(sseTracker, null, new PrintWriter(new StringWriter()));
		try {
			ChatEventHandlerRegistry.register(sse);
			assertTrue("A fresh SSE handler is active.", sse.isActive());
			assertSame("The SSE handler must resolve through the shared registry.", sse,
					ChatEventHandlerRegistry.find(sseTracker));

			// The handler is stopped but not unregistered, so find() must skip it on isActive()
			// alone.
			sse.stop();
			assertFalse("A stopped SSE handler is no longer active.", sse.isActive());
			assertNull("A stopped SSE handler must not be handed events.",
					ChatEventHandlerRegistry.find(sseTracker));
		} finally {
			ChatEventHandlerRegistry.unregister(sse);
		}
	}

	/**
	 * After unregister, the handler is no longer registered.
	 */
	public void testUnregisterRemovesTheHandler() {
		ChatEventHandlerRegistry.unregister(_handler);
		assertNull("An unregistered handler must not be found.", ChatEventHandlerRegistry.find(_tracker));
	}
}
