package com.cyrarix.ai.chat.api;

import com.cyrarix.ai.chat.api.messages.MessageCompleteEvent;
import com.cyrarix.ai.chat.api.messages.ProviderErrorEvent;
import com.cyrarix.ai.chat.layout.TaskProgressTracker;
import com.cyrarix.tl.ai.core.agent.approval.ApprovalOutcome;
import com.cyrarix.tl.ai.core.agent.event.AgentEvent;
import com.cyrarix.tl.ai.tool.api.ToolMode;

import jakarta.servlet.AsyncContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import junit.framework.TestCase;

/**
 * End-to-end test of the SSE event push: the real {@link ChatSSEHandler} writes the
 * {@link AgentEvent} stream, looked up through the real {@link ChatEventHandlerRegistry}, in the
 * SSE wire format to a {@link PrintWriter}.
 * 
 * <p>
 * Forwarded events and the {@link MessageCompleteEvent}/{@link ProviderErrorEvent} notifications
 * must reach the wire in the order they were handed to the handler.
 * </p>
 */
public class TestChatSSEDelivery extends TestCase {

	/**
	 * This bounds how long awaitFrame polls for the asynchronously drained output before giving
	 * up.
	 */
	private static final long FLUSH_TIMEOUT_MS = 5_000L;

	/** The tracker of the chat UI under test. */
	private TaskProgressTracker _tracker;

	/** The accumulated SSE wire output. */
	private StringWriter _wire;

	/** The started SSE handler under test, writing to {@link #_wire}. */
	private ChatSSEHandler _handler;

	@Override
	protected void setUp() {
		_tracker = new TaskProgressTracker();
		_wire = new StringWriter();

		// A servlet context stub that accepts every call and does nothing.
		AsyncContext asyncContext = (AsyncContext) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] { AsyncContext.class }, (proxy, method, args) -> null);

		_handler = new ChatSSEHandler(_tracker, asyncContext, new PrintWriter(_wire));
		// No explicit register follows; the tests expect find(_tracker) to resolve this handler
		// after start() alone.
		_handler.start();
	}

	@Override
	protected void tearDown() {
		// testStoppedHandlerIsSilent has already stopped the handler, so a second stop() must be
		// harmless.
		_handler.stop();
		ChatEventHandlerRegistry.unregister(_handler);
	}

	/**
	 * Forwarded {@link AgentEvent}s must appear on the SSE wire in emission order.
	 */
	public void testAgentEventsReachTheWire() throws InterruptedException {
		ChatEventHandler resolved = ChatEventHandlerRegistry.find(_tracker);
		assertSame("ChatProcessor must resolve the started SSE handler for its tracker.", _handler, resolved);

		// Several events share sequence number 1, so the expected wire order can only come from
		// the order of the onEvent calls.
		for (AgentEvent event : List.of(
			new AgentEvent.RunStarted("run1", 0, Instant.now(), "claude-opus-5"),
			new AgentEvent.TurnStarted("run1", 1, Instant.now()),
			new AgentEvent.TextDelta("run1", 1, Instant.now(), "Hello"),
			new AgentEvent.ToolCallStarted("run1", 1, Instant.now(), "tc-1", "search", "{}", ToolMode.READ),
			new AgentEvent.ApprovalRequired("run1", 1, Instant.now(), "tc-2", "ar-1", "write", "{}",
					"Writes data", Duration.ofMinutes(30)),
			new AgentEvent.ApprovalResolved("run1", 1, Instant.now(), "tc-2", "ar-1", ApprovalOutcome.APPROVED))) {
			resolved.onEvent(event);
		}

		// Waiting for the last frame is enough, because assertFrames then checks that every
		// earlier frame precedes it.
		String wire = awaitFrame("event: approval_resolved");
		assertFrames(wire,
			"event: run_started", "event: turn_started", "event: text_delta",
			"event: tool_started", "event: approval_required", "event: approval_resolved");
		assertTrue("The streamed text must reach the wire.", wire.contains("Hello"));
		assertTrue("The tool name must reach the wire.", wire.contains("search"));
	}

	/**
	 * The message completion must reach the wire.
	 */
	public void testMessageCompleteReachesTheWire() throws InterruptedException {
		ChatEventHandlerRegistry.find(_tracker).sendMessageComplete(MessageCompleteEvent.create()
			.setContentHtml("<p>done</p>")
			.setContentText("done"));

		assertFrames(awaitFrame("event: message_complete"), "event: message_complete");
	}

	/**
	 * The message completion must not overtake the token stream that preceded it.
	 */
	public void testMessageCompleteDoesNotOvertakeTheDeltas() throws InterruptedException {
		ChatEventHandler resolved = ChatEventHandlerRegistry.find(_tracker);
		resolved.onEvent(new AgentEvent.TextDelta("run1", 1, Instant.now(), "Die Hauptstadt ist"));
		resolved.onEvent(new AgentEvent.TextDelta("run1", 1, Instant.now(), " L"));
		// The completion is handed over immediately after the deltas; with the wire drained
		// asynchronously it must queue behind them.
		resolved.sendMessageComplete(MessageCompleteEvent.create().setContentText("Die Hauptstadt ist Lissabon."));

		String wire = awaitFrame("event: message_complete");
		assertFrames(wire, "event: text_delta", "event: text_delta", "event: message_complete");
	}

	/**
	 * A provider outcome must reach the wire in the same order.
	 */
	public void testProviderErrorKeepsItsPlace() throws InterruptedException {
		ChatEventHandler resolved = ChatEventHandlerRegistry.find(_tracker);
		resolved.onEvent(new AgentEvent.TextDelta("run1", 1, Instant.now(), "Teil"));
		resolved.sendProviderError(ProviderErrorEvent.create()
			.setKind("OVERLOADED")
			.setErrorMessage("busy"));

		assertFrames(awaitFrame("event: provider_error"), "event: text_delta", "event: provider_error");
	}

	/**
	 * A stopped transport is no longer resolved, and a late completion does not reach the closed
	 * connection.
	 */
	public void testStoppedHandlerIsSilent() throws InterruptedException {
		_handler.stop();
		// This snapshot is taken after stop(), so any later write would show up as growth.
		int written = _wire.toString().length();

		assertNull("A stopped handler must not be resolved for its tracker.",
			ChatEventHandlerRegistry.find(_tracker));
		// The stopped handler is called directly because the registry no longer resolves it.
		_handler.sendMessageComplete(MessageCompleteEvent.create().setContentText("late"));
		// Absence of output cannot be awaited, so a fixed pause gives an asynchronous drain the
		// chance to write if it would.
		Thread.sleep(150);

		assertEquals("A stopped handler must not write to a closed connection.", written, _wire.toString().length());
	}

	/** Waits until {@code frame} is contained in the wire output (the queue is drained async). */
	private String awaitFrame(String frame) throws InterruptedException {
		long deadline = System.currentTimeMillis() + FLUSH_TIMEOUT_MS;
		while (System.currentTimeMillis() < deadline) {
			String wire = _wire.toString();
			if (wire.contains(frame)) {
				return wire;
			}
			Thread.sleep(20);
		}
		// On timeout this returns what is present instead of failing, so assertFrames can report
		// the missing frame together with the full wire.
		return _wire.toString();
	}

	/** Asserts that the SSE frame headers appear in {@code wire} completely and in the given order. */
	private static void assertFrames(String wire, String... frames) {
		int position = 0;
		for (String frame : frames) {
			// Searching from after the previous match enforces order and makes each repeated
			// header, such as two text_delta frames, need its own occurrence.
			int found = wire.indexOf(frame, position);
			assertTrue("Missing SSE frame '" + frame + "' (in order) on the wire:\n" + wire, found >= 0);
			position = found + frame.length();
		}
	}
}
