// Stand-in for the AI core's execution store; the AI core is not part of this project.
package com.cyrarix.tl.ai.core.execution;

import com.cyrarix.basic.module.BasicRuntimeModule;

/**
 * The store of agent executions, of which only its module is used here.
 */
public class AgentExecutionStore {

	/**
	 * The module of the {@link AgentExecutionStore}.
	 */
	public static final class Module extends BasicRuntimeModule<AgentExecutionStore> {

		/** The only instance. */
		public static final Module INSTANCE = new Module();

		private Module() {
			super(AgentExecutionStore::new);
		}
	}
}
