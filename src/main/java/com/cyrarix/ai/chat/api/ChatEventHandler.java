package com.cyrarix.ai.chat.api;

import com.cyrarix.ai.chat.api.messages.MessageCompleteEvent;
import com.cyrarix.ai.chat.api.messages.ProviderErrorEvent;
import com.cyrarix.ai.chat.layout.TaskProgressTracker;
import com.cyrarix.tl.ai.core.agent.event.AgentEvent;

/**
 * A chat UI that shows the runs of one {@link TaskProgressTracker}.
 */
public interface ChatEventHandler {

	/**
	 * The chat view that this UI shows.
	 */
	TaskProgressTracker getTracker();

	/**
	 * Whether this UI still takes events.
	 */
	boolean isActive();

	/**
	 * Shows a step of a run.
	 */
	void onEvent(AgentEvent event);

	/**
	 * Shows the finished answer of a run.
	 */
	void sendMessageComplete(MessageCompleteEvent event);

	/**
	 * Shows that the model's provider failed.
	 */
	void sendProviderError(ProviderErrorEvent event);
}
