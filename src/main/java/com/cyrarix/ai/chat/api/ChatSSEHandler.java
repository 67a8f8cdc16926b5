package com.cyrarix.ai.chat.api;

import com.cyrarix.ai.chat.api.messages.MessageCompleteEvent;
import com.cyrarix.ai.chat.api.messages.ProviderErrorEvent;
import com.cyrarix.ai.chat.layout.TaskProgressTracker;
import com.cyrarix.tl.ai.core.agent.event.AgentEvent;
import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.AsyncEvent;
import jakarta.servlet.AsyncListener;

import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * A chat UI in the browser, reached through a server-sent-events stream: each event is queued and
 * written as a frame {@code event: NAME}, {@code data: JSON} and a blank line by a drain thread, in
 * the order handed in.
 */
public class ChatSSEHandler implements ChatEventHandler {

	private static final Map<Class<?>, String> NAMES = Map.ofEntries(
		Map.entry(AgentEvent.RunStarted.class, "run_started"),
		Map.entry(AgentEvent.TurnStarted.class, "turn_started"),
		Map.entry(AgentEvent.TextDelta.class, "text_delta"),
		Map.entry(AgentEvent.ToolCallStarted.class, "tool_started"),
		Map.entry(AgentEvent.ApprovalRequired.class, "approval_required"),
		Map.entry(AgentEvent.ApprovalResolved.class, "approval_resolved"),
		Map.entry(AgentEvent.RunCompleted.class, "run_completed"),
		Map.entry(AgentEvent.SubagentStarted.class, "subagent_started"),
		Map.entry(AgentEvent.SubagentCompleted.class, "subagent_completed"),
		Map.entry(AgentEvent.SubagentFailed.class, "subagent_failed"),
		Map.entry(AgentEvent.SubagentCancelled.class, "subagent_cancelled"));

	private final TaskProgressTracker _tracker;

	private final AsyncContext _async;

	private final PrintWriter _out;

	private final Consumer<String> _written;

	private final ExecutorService _drain = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "chat-sse");
		thread.setDaemon(true);
		return thread;
	});

	private volatile boolean _active = true;

	/**
	 * Creates the stream of {@code tracker} on {@code out}, held open by {@code async} if not null.
	 */
	public ChatSSEHandler(TaskProgressTracker tracker, AsyncContext async, PrintWriter out) {
		this(tracker, async, out, name -> {
			// Only the frame counts.
		});
	}

	private ChatSSEHandler(TaskProgressTracker tracker, AsyncContext async, PrintWriter out, Consumer<String> written) {
		_tracker = tracker;
		_async = async;
		_out = out;
		_written = written;
	}

	/**
	 * A handler without a connection that hands the name of each event it would write to {@code names}.
	 */
	public static ChatSSEHandler recordingForTest(Consumer<String> names) {
		return new ChatSSEHandler(null, null, null, names);
	}

	/**
	 * Registers this stream and keeps it open until the connection ends.
	 */
	public void start() {
		ChatEventHandlerRegistry.register(this);
		if (_async != null) {
			_async.setTimeout(0);
			_async.addListener(new AsyncListener() {
				@Override
				public void onComplete(AsyncEvent event) {
					stop();
				}

				@Override
				public void onError(AsyncEvent event) {
					stop();
				}

				@Override
				public void onTimeout(AsyncEvent event) {
					stop();
				}

				@Override
				public void onStartAsync(AsyncEvent event) {
					// Still the same stream.
				}
			});
		}
	}

	/**
	 * Ends this stream: nothing is written after it returns.
	 */
	public void stop() {
		synchronized (_drain) {
			_drain.shutdown();
		}
		synchronized (this) {
			_active = false;
		}
		ChatEventHandlerRegistry.unregister(this);
	}

	@Override
	public TaskProgressTracker getTracker() {
		return _tracker;
	}

	@Override
	public boolean isActive() {
		return _active;
	}

	@Override
	public void onEvent(AgentEvent event) {
		send(NAMES.get(event.getClass()), event);
	}

	@Override
	public void sendMessageComplete(MessageCompleteEvent event) {
		send("message_complete", event);
	}

	@Override
	public void sendProviderError(ProviderErrorEvent event) {
		send("provider_error", event);
	}

	/**
	 * Handles {@code event} and waits until it is written.
	 */
	public void onEventForTest(AgentEvent event) {
		onEvent(event);
		flushForTest();
	}

	/**
	 * Waits until everything queued is written.
	 */
	public void flushForTest() {
		CompletableFuture.runAsync(() -> {
			// Runs after all that was queued before.
		}, _drain).join();
	}

	private void send(String name, Object data) {
		synchronized (_drain) {
			if (!_drain.isShutdown()) {
				_drain.execute(() -> write(name, data));
			}
		}
	}

	private synchronized void write(String name, Object data) {
		if (!_active) {
			return;
		}
		if (_out != null) {
			try {
				_out.write("event: " + name + "\ndata: " + DtoMapper.JSON.writeValueAsString(data) + "\n\n");
			} catch (JsonProcessingException ex) {
				throw new UncheckedIOException(ex);
			}
			_out.flush();
			if (_out.checkError()) {
				// The browser has gone.
				stop();
			}
		}
		_written.accept(name);
	}
}
