package com.cyrarix.ai.chat.api.messages;

/**
 * A failure of the model's provider.
 */
public class ProviderErrorEvent {

	private String _kind;

	private String _errorMessage;

	/**
	 * A new, empty event.
	 */
	public static ProviderErrorEvent create() {
		return new ProviderErrorEvent();
	}

	/**
	 * What kind of failure this is.
	 */
	public String getKind() {
		return _kind;
	}

	/**
	 * Sets {@link #getKind()}.
	 */
	public ProviderErrorEvent setKind(String value) {
		_kind = value;
		return this;
	}

	/**
	 * What the provider said.
	 */
	public String getErrorMessage() {
		return _errorMessage;
	}

	/**
	 * Sets {@link #getErrorMessage()}.
	 */
	public ProviderErrorEvent setErrorMessage(String value) {
		_errorMessage = value;
		return this;
	}
}
