// Stand-in for the AI core's approval outcomes; the AI core is not part of this project.
package com.cyrarix.tl.ai.core.agent.approval;

/**
 * How the user decided on a tool call.
 */
public enum ApprovalOutcome {
	/** The call may run. */
	APPROVED
}
