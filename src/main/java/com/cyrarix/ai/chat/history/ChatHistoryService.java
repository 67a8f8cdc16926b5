package com.cyrarix.ai.chat.history;

import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.model.TLObject;
import com.cyrarix.util.model.ModelService;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored chats of each user and their turns, each with a role, a content and a rating.
 */
public class ChatHistoryService {

	/** The role of a turn that the user wrote. */
	public static final String USER = "user";

	/** The role of a turn that an agent answered. */
	public static final String ASSISTANT = "assistant";

	/**
	 * A new, empty chat of {@code owner}.
	 */
	public static TLObject createSession(String title, Person owner) {
		TLObject chat = new TLObject();
		chat.tUpdateByName("title", title);
		chat.tUpdateByName("owner", owner);
		chat.tUpdateByName("turns", new ArrayList<TLObject>());
		return chat;
	}

	/**
	 * The chat {@code sessionId} if {@code person} owns it, else null, whether the id is unknown or
	 * another user's.
	 */
	public static TLObject findOwnedSessionById(String sessionId, Person person) {
		if (sessionId == null || person == null) {
			return null;
		}
		TLObject chat = ModelService.getInstance().resolve(sessionId);
		return chat != null && chat.tValueByName("owner") == person ? chat : null;
	}

	/**
	 * The turns of {@code chat}, in order.
	 */
	public static synchronized List<TLObject> getTurns(TLObject chat) {
		return List.copyOf(turns(chat));
	}

	/**
	 * Appends a turn to {@code chat}.
	 */
	public static synchronized void addTurn(TLObject chat, String role, String content) {
		TLObject turn = new TLObject();
		turn.tUpdateByName("role", role);
		turn.tUpdateByName("content", content);
		turns(chat).add(turn);
	}

	/**
	 * Drops the turns of {@code chat} from the index {@code fromTurn} on.
	 */
	public static synchronized void truncate(TLObject chat, int fromTurn) {
		List<TLObject> turns = turns(chat);
		List<TLObject> dropped = turns.subList(Math.min(fromTurn, turns.size()), turns.size());
		dropped.forEach(TLObject::tDelete);
		dropped.clear();
	}

	/**
	 * Keeps {@code rating} on the turn {@code turnIndex} of {@code chat}; false if there is no such turn.
	 */
	public static synchronized boolean setRating(TLObject chat, int turnIndex, String rating) {
		List<TLObject> turns = turns(chat);
		if (turnIndex < 0 || turnIndex >= turns.size()) {
			return false;
		}
		turns.get(turnIndex).tUpdateByName("rating", rating);
		return true;
	}

	/**
	 * Deletes {@code chat} with its turns.
	 */
	public static synchronized void deleteSession(TLObject chat) {
		truncate(chat, 0);
		chat.tDelete();
	}

	@SuppressWarnings("unchecked")
	private static List<TLObject> turns(TLObject chat) {
		return (List<TLObject>) chat.tValueByName("turns");
	}
}
