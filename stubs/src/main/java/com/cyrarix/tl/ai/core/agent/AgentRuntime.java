// Stand-in for the AI core's agent runtime; the AI core is not part of this project.
package com.cyrarix.tl.ai.core.agent;

import com.cyrarix.tl.ai.core.agent.AgentCatalog.Agent;
import com.cyrarix.tl.ai.core.agent.event.AgentEvent;
import com.cyrarix.tl.ai.core.message.TokenUsage;
import com.cyrarix.tl.ai.core.provider.LLMService;

import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Runs agents on the models of the {@link LLMService}.
 */
public class AgentRuntime {

	/**
	 * Runs {@code agent} on {@code model} with the MCP servers {@code mcpServers} over
	 * {@code conversation}, whose last entry is the user's message, reports each step to
	 * {@code listener} and returns the answer; the stand-in model calls no tools.
	 */
	public static String run(Agent agent, String model, List<String> mcpServers, List<String> conversation,
			Consumer<AgentEvent> listener) {
		String runId = UUID.randomUUID().toString();
		listener.accept(new AgentEvent.RunStarted(runId, 0, Instant.now(), model));
		listener.accept(new AgentEvent.TurnStarted(runId, 1, Instant.now()));
		List<String> pieces = LLMService.getInstance().complete(model, conversation);
		StringBuilder answer = new StringBuilder();
		long sequence = 2;
		for (String piece : pieces) {
			listener.accept(new AgentEvent.TextDelta(runId, sequence++, Instant.now(), piece));
			answer.append(piece);
		}
		long input = String.join(" ", conversation).trim().split("\\s+").length;
		listener.accept(new AgentEvent.RunCompleted(runId, sequence, Instant.now(), StopReason.COMPLETE,
			new TokenUsage(input, pieces.size())));
		return answer.toString();
	}
}
