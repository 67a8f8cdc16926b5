// Stand-in for the AI core's agent events; the AI core is not part of this project.
package com.cyrarix.tl.ai.core.agent.event;

import com.cyrarix.tl.ai.core.agent.StopReason;
import com.cyrarix.tl.ai.core.agent.approval.ApprovalOutcome;
import com.cyrarix.tl.ai.core.agent.subagent.SubagentResult;
import com.cyrarix.tl.ai.core.message.TokenUsage;
import com.cyrarix.tl.ai.tool.api.ToolMode;

import java.time.Duration;
import java.time.Instant;

/**
 * What happens during an agent run, numbered by {@code sequence} within the run {@code runId}.
 */
public sealed interface AgentEvent {

	/** The run started on {@code model}. */
	record RunStarted(String runId, long sequence, Instant timestamp, String model) implements AgentEvent {
	}

	/** The model starts a turn. */
	record TurnStarted(String runId, long sequence, Instant timestamp) implements AgentEvent {
	}

	/** The model wrote {@code text}. */
	record TextDelta(String runId, long sequence, Instant timestamp, String text) implements AgentEvent {
	}

	/** The model calls a tool. */
	record ToolCallStarted(String runId, long sequence, Instant timestamp, String toolCallId, String toolName,
			String arguments, ToolMode mode) implements AgentEvent {
	}

	/** A tool call waits for the user's approval. */
	record ApprovalRequired(String runId, long sequence, Instant timestamp, String toolCallId, String approvalId,
			String toolName, String arguments, String description, Duration timeout) implements AgentEvent {
	}

	/** The user decided on an approval. */
	record ApprovalResolved(String runId, long sequence, Instant timestamp, String toolCallId, String approvalId,
			ApprovalOutcome outcome) implements AgentEvent {
	}

	/** The run ended. */
	record RunCompleted(String runId, long sequence, Instant timestamp, StopReason stopReason, TokenUsage usage)
			implements AgentEvent {
	}

	/** A subagent started on {@code task}. */
	record SubagentStarted(String runId, long sequence, Instant timestamp, String subagentId, String agentName,
			String task) implements AgentEvent {
	}

	/** A subagent finished with {@code result}. */
	record SubagentCompleted(String runId, long sequence, Instant timestamp, String subagentId,
			SubagentResult result) implements AgentEvent {
	}

	/** A subagent failed with {@code error}. */
	record SubagentFailed(String runId, long sequence, Instant timestamp, String subagentId, String error)
			implements AgentEvent {
	}

	/** A subagent was cancelled. */
	record SubagentCancelled(String runId, long sequence, Instant timestamp, String subagentId)
			implements AgentEvent {
	}
}
