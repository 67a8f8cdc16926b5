package com.cyrarix.ai.chat.layout;

/**
 * The chat view of one sub-session.
 */
public class TaskProgressTracker {

	private final ChatSessionManager _sessionManager = new ChatSessionManager();

	/**
	 * Which chat this view shows.
	 */
	public ChatSessionManager getSessionManager() {
		return _sessionManager;
	}
}
