// Stand-in for the AI core's agent catalogue; the AI core is not part of this project.
package com.cyrarix.tl.ai.core.agent;

import com.cyrarix.tl.ai.core.AiConfiguration;

import java.util.List;

/**
 * The configured agents.
 */
public class AgentCatalog {

	/**
	 * All agents, in their configured order.
	 */
	public static List<Agent> getAgents() {
		return AiConfiguration.list("agents").stream().map(AgentCatalog::agent).toList();
	}

	/**
	 * The agent {@code name}, null if none is configured.
	 */
	public static Agent getAgent(String name) {
		return AiConfiguration.list("agents").contains(name) ? agent(name) : null;
	}

	/**
	 * The agent that a chat runs unless it names another.
	 */
	public static Agent getEntryPoint() {
		return getAgent(AiConfiguration.get("entryPoint"));
	}

	private static Agent agent(String name) {
		String prefix = "agent." + name + ".";
		return new Agent(name, AiConfiguration.get(prefix + "label"), AiConfiguration.get(prefix + "summary"),
			AiConfiguration.get(prefix + "description"), AiConfiguration.get(prefix + "role"));
	}

	/**
	 * An agent; {@code description} is meant for models, {@code role} decides what it may use.
	 */
	public record Agent(String name, String label, String summary, String description, String role) {
	}
}
