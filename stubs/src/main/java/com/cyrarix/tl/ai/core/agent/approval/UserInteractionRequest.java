// Stand-in for the AI core's question to the user; the AI core is not part of this project.
package com.cyrarix.tl.ai.core.agent.approval;

import java.util.concurrent.CompletableFuture;

/**
 * A question that an agent asks the user, with its options as raw JSON and the future answer.
 */
public record UserInteractionRequest(String id, String question, String header, String type, String options,
		boolean multiSelect, long timeoutMillis, CompletableFuture<String> response) {
}
