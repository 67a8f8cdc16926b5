// Stand-in for the AI core's provider failure; the AI core is not part of this project.
package com.cyrarix.tl.ai.core.provider;

/**
 * A failure of an LLM provider, of a given kind.
 */
public class ProviderException extends RuntimeException {

	private final String _kind;

	/**
	 * Creates a failure of {@code kind}.
	 */
	public ProviderException(String kind, String message) {
		super(message);
		_kind = kind;
	}

	/**
	 * What kind of failure this is.
	 */
	public String getKind() {
		return _kind;
	}
}
