package com.cyrarix.ai.chat.layout;

import com.cyrarix.base.context.TLSubSessionContext;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The chat view of each sub-session.
 */
public class ChatSessionRegistry {

	private static final Map<TLSubSessionContext, TaskProgressTracker> TRACKERS =
		Collections.synchronizedMap(new WeakHashMap<>());

	/**
	 * Makes {@code tracker} the chat view of {@code subSession}.
	 */
	public static void register(TLSubSessionContext subSession, TaskProgressTracker tracker) {
		TRACKERS.put(subSession, tracker);
	}

	/**
	 * The chat view of {@code subSession}, null if none.
	 */
	public static TaskProgressTracker getTracker(TLSubSessionContext subSession) {
		return TRACKERS.get(subSession);
	}
}
