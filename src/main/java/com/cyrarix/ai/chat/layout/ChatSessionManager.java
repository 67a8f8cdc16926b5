package com.cyrarix.ai.chat.layout;

import com.cyrarix.ai.chat.history.ChatHistoryService;
import com.cyrarix.knowledge.wrap.person.Person;

/**
 * The chat that a view shows, and whose it is.
 */
public class ChatSessionManager {

	private String _activeSessionId;

	private Person _activeOwner;

	/**
	 * Shows the chat {@code sessionId} if {@code person} owns it; else changes nothing and answers false.
	 */
	public synchronized boolean switchSession(String sessionId, Person person) {
		if (ChatHistoryService.findOwnedSessionById(sessionId, person) == null) {
			return false;
		}
		_activeSessionId = sessionId;
		_activeOwner = person;
		return true;
	}

	/**
	 * The id of the chat shown, null if none.
	 */
	public synchronized String getActiveSessionId() {
		return _activeSessionId;
	}

	/**
	 * The owner of the chat shown, null if none.
	 */
	public synchronized Person getActiveOwner() {
		return _activeOwner;
	}
}
