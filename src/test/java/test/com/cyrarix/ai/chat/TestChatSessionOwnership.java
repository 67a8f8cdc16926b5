/*
 * Calls ChatHistoryService.findOwnedSessionById, ChatSessionManager.switchSession and
 * ChatProcessor.resolveAgentSession directly, without any servlet, and checks that each resolves
 * Anna's chat id only for Anna. Ben, a null caller, a null or empty id and an id the fixture never
 * created all get a null or false answer. The two persons and the single chat are created on the
 * first setUp and kept in static fields for the whole suite.
 */
package test.com.cyrarix.ai.chat;

import com.cyrarix.ai.chat.history.ChatHistoryService;
import com.cyrarix.ai.chat.layout.ChatProcessor;
import com.cyrarix.ai.chat.layout.ChatSessionManager;
import com.cyrarix.basic.module.BasicRuntimeModule;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.model.TLObject;
import com.cyrarix.tl.ai.core.execution.AgentExecutionStore;
import com.cyrarix.util.model.ModelService;

import junit.framework.Test;
import junit.framework.TestSuite;

import test.com.cyrarix.PersonManagerSetup;
import test.com.cyrarix.basic.BasicTestCase;
import test.com.cyrarix.basic.module.ServiceTestSetup;
import test.com.cyrarix.knowledge.wrap.person.TestPerson;

/**
 * Whether {@link ChatHistoryService} binds a session ID to the user who created it.
 */
public class TestChatSessionOwnership extends BasicTestCase {

	private static Person anna;
	private static Person ben;

	private static TLObject annasChat;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		if (anna == null) {
			anna = TestPerson.createPerson("anna-owns-chats");
			ben = TestPerson.createPerson("ben-owns-none");

			annasChat = ChatHistoryService.createSession("Annas Chat", anna);
		}
		// Checked before every test, so a failed creation surfaces as a fixture error instead of
		// misleading null results below.
		assertNotNull("The fixture needs a persisted chat.", annasChat);
	}

	public void testOwnerFindsTheirChat() {
		// The lookup returns the very object createSession produced.
		assertEquals(annasChat, ChatHistoryService.findOwnedSessionById(id(annasChat), anna));
	}

	/**
	 * The core requirement: a valid ID is not enough, the requester must own it.
	 */
	public void testAnotherUserFindsNothing() {
		assertNull("Ben must not reach Anna's chat.",
			ChatHistoryService.findOwnedSessionById(id(annasChat), ben));

		// An id the fixture never created; the null matches Ben's answer for Anna's real id.
		assertNull("An unknown ID answers exactly the same way.",
			ChatHistoryService.findOwnedSessionById("999999999", ben));
	}

	/**
	 * Without a logged in user there is no owner to compare against.
	 */
	public void testNobodyOwnsNothing() {
		// A null caller, a null id and an empty id each yield null rather than an exception.
		assertNull(ChatHistoryService.findOwnedSessionById(id(annasChat), null));
		assertNull(ChatHistoryService.findOwnedSessionById(null, anna));
		assertNull(ChatHistoryService.findOwnedSessionById("", anna));
	}

	/**
	 * The same check when switching to a session.
	 */
	public void testSwitchingToAnotherUsersChatIsRefused() {
		// A fresh manager has no active session, so any non-null value afterwards could only come
		// from the switch below.
		ChatSessionManager manager = new ChatSessionManager();

		assertFalse("Ben must not be able to open Anna's chat.",
			manager.switchSession(id(annasChat), ben));

		// A refused switch must leave both the active id and the owner unset.
		assertNull("Nothing was activated.", manager.getActiveSessionId());
		assertNull(manager.getActiveOwner());

		// The same manager is reused, so this also shows that one refusal leaves nothing behind
		// for the next call.
		assertFalse("Nor may an unauthenticated caller.",
			manager.switchSession(id(annasChat), null));

		assertNull(manager.getActiveSessionId());
	}

	public void testSwitchingToOwnChatWorks() {
		ChatSessionManager manager = new ChatSessionManager();

		assertTrue(manager.switchSession(id(annasChat), anna));
		// A successful switch records both the id and the caller as owner.
		assertEquals(id(annasChat), manager.getActiveSessionId());
		assertEquals(anna, manager.getActiveOwner());
	}

	/**
	 * An agent run is only recorded into a session the caller owns.
	 */
	public void testRunIsNotRecordedIntoAnotherUsersChat() {
		// The owner's call resolves to a session, so the nulls below come from the ownership check
		// and not from a bad id.
		assertNotNull("Anna's own run is recorded.",
			ChatProcessor.resolveAgentSession(id(annasChat), anna));

		assertNull("Ben's run must not append to Anna's transcript.",
			ChatProcessor.resolveAgentSession(id(annasChat), ben));

		assertNull("Neither may an unauthenticated one.",
			ChatProcessor.resolveAgentSession(id(annasChat), null));
	}

	/**
	 * The external form of the object name is the id string that every check in this class uses.
	 */
	private static String id(TLObject session) {
		return session.tHandle().getObjectName().toExternalForm();
	}

	/**
	 * No SessionService or Login module is started, because nothing here logs in over HTTP.
	 */
	public static Test suite() {
		return PersonManagerSetup.createPersonManagerSetup(ServiceTestSetup.createSetup(new TestSuite(TestChatSessionOwnership.class),
			new BasicRuntimeModule<?>[] {
				ModelService.Module.INSTANCE,
				AgentExecutionStore.Module.INSTANCE,
			}));
	}
}
