/*
 * Checks that subagent lifecycle agent events map to their SSE event names: each test builds a
 * handler through recordingForTest with a callback appending to a local list, feeds events through
 * onEventForTest, and asserts the expected name is in that list.
 */
package com.cyrarix.ai.chat.api;

import com.cyrarix.tl.ai.core.agent.StopReason;
import com.cyrarix.tl.ai.core.agent.event.AgentEvent;
import com.cyrarix.tl.ai.core.agent.subagent.SubagentResult;
import com.cyrarix.tl.ai.core.message.TokenUsage;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class TestSubagentSSE extends TestCase {
	public void testSubagentStartedMapsToSse() {
		List<String> emitted = new ArrayList<>();
		ChatSSEHandler handler = ChatSSEHandler.recordingForTest(emitted::add);
		handler.onEventForTest(new AgentEvent.SubagentStarted("run1", 1, Instant.now(),
			"sa-1", "TL_ModelExplorer", "find X"));
		// flushForTest is called before each assertion here, so the name is checked only after
		// pending output has been pushed to the callback.
		handler.flushForTest();
		assertTrue("Expected subagent_started event", emitted.contains("subagent_started"));

		handler.onEventForTest(new AgentEvent.SubagentCompleted("run1", 2, Instant.now(),
			"sa-1", new SubagentResult(
				"done", TokenUsage.EMPTY, 12L, 1,
				StopReason.COMPLETE)));
		handler.flushForTest();
		// The list still holds subagent_started from above; contains checks only that
		// subagent_completed was added, not its position.
		assertTrue("Expected subagent_completed event", emitted.contains("subagent_completed"));
	}

	public void testSubagentFailedMapsToSse() {
		List<String> emitted = new ArrayList<>();
		ChatSSEHandler handler = ChatSSEHandler.recordingForTest(emitted::add);
		handler.onEventForTest(new AgentEvent.SubagentFailed("run1", 1, Instant.now(),
			"sa-2", "timeout"));
		// Asserted without a flushForTest call, so this test expects the name to reach the list
		// during onEventForTest itself.
		assertTrue("Expected subagent_failed event", emitted.contains("subagent_failed"));
	}

	public void testSubagentCancelledMapsToSse() {
		List<String> emitted = new ArrayList<>();
		ChatSSEHandler handler = ChatSSEHandler.recordingForTest(emitted::add);
		handler.onEventForTest(new AgentEvent.SubagentCancelled("run1", 1, Instant.now(),
			"sa-3"));
		assertTrue("Expected subagent_cancelled event", emitted.contains("subagent_cancelled"));
	}
}
