// Stand-in for the AI core's LLM providers, which cannot be reached here: its model repeats the user.
package com.cyrarix.tl.ai.core.provider;

import com.cyrarix.basic.module.BasicRuntimeModule;
import com.cyrarix.tl.ai.core.AiConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * The configured language models.
 */
public class LLMService {

	/**
	 * The running service.
	 */
	public static LLMService getInstance() {
		return Module.INSTANCE.getImplementationInstance();
	}

	/**
	 * The names of the configured models.
	 */
	public List<String> getConfiguredModelNames() {
		return AiConfiguration.list("models");
	}

	/**
	 * The answer of {@code model} to {@code conversation}, whose last entry is the user's message, as
	 * text pieces in order; the stand-in model answers with that message, word by word.
	 */
	public List<String> complete(String model, List<String> conversation) {
		if (!getConfiguredModelNames().contains(model)) {
			throw new ProviderException("MODEL_NOT_FOUND", "No model '" + model + "' is configured.");
		}
		List<String> pieces = new ArrayList<>();
		for (String word : conversation.get(conversation.size() - 1).trim().split("\\s+")) {
			pieces.add(pieces.isEmpty() ? word : " " + word);
		}
		return pieces;
	}

	/**
	 * The module of the {@link LLMService}.
	 */
	public static final class Module extends BasicRuntimeModule<LLMService> {

		/** The only instance. */
		public static final Module INSTANCE = new Module();

		private Module() {
			super(LLMService::new);
		}
	}
}
