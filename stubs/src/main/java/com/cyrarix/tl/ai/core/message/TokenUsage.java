// Stand-in for the AI core's token usage; the AI core is not part of this project.
package com.cyrarix.tl.ai.core.message;

/**
 * The tokens a run read and wrote.
 */
public record TokenUsage(long inputTokens, long outputTokens) {

	/** No tokens at all. */
	public static final TokenUsage EMPTY = new TokenUsage(0, 0);
}
