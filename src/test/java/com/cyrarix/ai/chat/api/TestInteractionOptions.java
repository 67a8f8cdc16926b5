package com.cyrarix.ai.chat.api;

import com.cyrarix.ai.chat.api.messages.InteractionOptionDto;
import com.cyrarix.ai.chat.api.messages.UserInteractionEvent;
import com.cyrarix.tl.ai.core.agent.approval.UserInteractionRequest;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import junit.framework.TestCase;

/**
 * Tests the mapping of raw JSON interaction options to
 * {@link UserInteractionEvent#getOptions() selectable options} in
 * {@link DtoMapper#toUserInteractionEvent(UserInteractionRequest)}.
 */
public class TestInteractionOptions extends TestCase {

	/** A minimal "choice" request with the given raw options. */
	private static UserInteractionRequest choiceRequest(String options) {
		// Only the raw options string differs between the tests; everything else is a fixed
		// "choice" request.
		return new UserInteractionRequest("interaction-test-1",
			"Shall I proceed with updating the tool?", "Approve", "choice", options, false, 0L,
			new CompletableFuture<>());
	}

	/**
	 * The array-of-strings format yields one option per string.
	 */
	public void testStringArrayOptions() {
		UserInteractionEvent event =
			DtoMapper.toUserInteractionEvent(choiceRequest("[\"Approve\", \"Revise\"]"));

		// The options must keep the order of the JSON array.
		List<InteractionOptionDto> options = event.getOptions();
		assertEquals("Both string options must be parsed into selectable options.", 2, options.size());
		assertEquals("Approve", options.get(0).getLabel());
		assertEquals("Revise", options.get(1).getLabel());
	}

	/**
	 * Array-of-objects format with label and description.
	 */
	public void testObjectArrayOptions() {
		// Only the second object has a description, so a missing description must not break
		// parsing.
		UserInteractionEvent event = DtoMapper.toUserInteractionEvent(choiceRequest(
			"[{\"label\":\"Approve\"},{\"label\":\"Revise\",\"description\":\"Change it\"}]"));

		List<InteractionOptionDto> options = event.getOptions();
		assertEquals(2, options.size());
		assertEquals("Approve", options.get(0).getLabel());
		assertEquals("Revise", options.get(1).getLabel());
		assertEquals("Change it", options.get(1).getDescription());
	}

	/**
	 * String and object options mixed in one array.
	 */
	public void testMixedOptions() {
		// Each array element is parsed by its own shape, and the mixed list must keep its order.
		UserInteractionEvent event = DtoMapper.toUserInteractionEvent(
			choiceRequest("[\"Approve\", {\"label\":\"Revise\"}]"));

		List<InteractionOptionDto> options = event.getOptions();
		assertEquals(2, options.size());
		assertEquals("Approve", options.get(0).getLabel());
		assertEquals("Revise", options.get(1).getLabel());
	}

}
