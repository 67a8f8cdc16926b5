package com.cyrarix.ai.chat.api.messages;

/**
 * One answer that the user may choose.
 */
public class InteractionOptionDto {

	private String _label;

	private String _description;

	/**
	 * A new, empty option.
	 */
	public static InteractionOptionDto create() {
		return new InteractionOptionDto();
	}

	/**
	 * What the option says.
	 */
	public String getLabel() {
		return _label;
	}

	/**
	 * Sets {@link #getLabel()}.
	 */
	public InteractionOptionDto setLabel(String value) {
		_label = value;
		return this;
	}

	/**
	 * What choosing the option means, null if not told.
	 */
	public String getDescription() {
		return _description;
	}

	/**
	 * Sets {@link #getDescription()}.
	 */
	public InteractionOptionDto setDescription(String value) {
		_description = value;
		return this;
	}
}
