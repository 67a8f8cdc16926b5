// Stand-in for the AI core's stop reasons; the AI core is not part of this project.
package com.cyrarix.tl.ai.core.agent;

/**
 * Why a run ended.
 */
public enum StopReason {
	/** The model finished its answer. */
	COMPLETE
}
