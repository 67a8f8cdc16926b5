package com.cyrarix.ai.chat.api;

import com.cyrarix.ai.chat.layout.TaskProgressTracker;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The chat UIs that are open, by tracker.
 */
public class ChatEventHandlerRegistry {

	private static final List<ChatEventHandler> HANDLERS = new CopyOnWriteArrayList<>();

	/**
	 * Adds {@code handler} as the newest UI of its tracker.
	 */
	public static void register(ChatEventHandler handler) {
		HANDLERS.add(handler);
	}

	/**
	 * Removes {@code handler}, if it is registered.
	 */
	public static void unregister(ChatEventHandler handler) {
		HANDLERS.remove(handler);
	}

	/**
	 * The newest active UI of {@code tracker}, null if none.
	 */
	public static ChatEventHandler find(TaskProgressTracker tracker) {
		ChatEventHandler[] handlers = HANDLERS.toArray(new ChatEventHandler[0]);
		for (int n = handlers.length - 1; n >= 0; n--) {
			ChatEventHandler handler = handlers[n];
			if (handler.getTracker() == tracker && handler.isActive()) {
				return handler;
			}
		}
		return null;
	}
}
