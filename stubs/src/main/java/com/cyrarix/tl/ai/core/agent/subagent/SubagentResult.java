// Stand-in for the AI core's subagent result; the AI core is not part of this project.
package com.cyrarix.tl.ai.core.agent.subagent;

import com.cyrarix.tl.ai.core.agent.StopReason;
import com.cyrarix.tl.ai.core.message.TokenUsage;

/**
 * What a finished subagent hands back.
 */
public record SubagentResult(String text, TokenUsage usage, long durationMillis, int turns, StopReason stopReason) {
}
