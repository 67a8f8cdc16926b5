// Stand-in for the AI core's access rules; the AI core is not part of this project.
package com.cyrarix.tl.ai.core.security;

import com.cyrarix.basic.module.BasicRuntimeModule;
import com.cyrarix.tl.ai.core.AiConfiguration;
import com.cyrarix.tl.ai.core.agent.AgentCatalog.Agent;

import java.util.List;

/**
 * What an agent may use, as its role grants it.
 */
public class AiToolAccessService {

	/**
	 * The running service.
	 */
	public static AiToolAccessService getInstance() {
		return Module.INSTANCE.getImplementationInstance();
	}

	/**
	 * The models that the role of {@code agent} grants.
	 */
	public List<String> getGrantedModels(Agent agent) {
		return AiConfiguration.list("role." + agent.role() + ".models");
	}

	/**
	 * The MCP servers that the role of {@code agent} grants.
	 */
	public List<String> getGrantedMcpServers(Agent agent) {
		return AiConfiguration.list("role." + agent.role() + ".mcpServers");
	}

	/**
	 * The module of the {@link AiToolAccessService}; while it is inactive, nothing is checked.
	 */
	public static final class Module extends BasicRuntimeModule<AiToolAccessService> {

		/** The only instance. */
		public static final Module INSTANCE = new Module();

		private Module() {
			super(AiToolAccessService::new);
		}
	}
}
