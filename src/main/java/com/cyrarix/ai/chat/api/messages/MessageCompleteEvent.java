package com.cyrarix.ai.chat.api.messages;

/**
 * The finished answer of a run, as HTML and as text.
 */
public class MessageCompleteEvent {

	private String _contentHtml;

	private String _contentText;

	/**
	 * A new, empty event.
	 */
	public static MessageCompleteEvent create() {
		return new MessageCompleteEvent();
	}

	/**
	 * The answer as HTML.
	 */
	public String getContentHtml() {
		return _contentHtml;
	}

	/**
	 * Sets {@link #getContentHtml()}.
	 */
	public MessageCompleteEvent setContentHtml(String value) {
		_contentHtml = value;
		return this;
	}

	/**
	 * The answer as text.
	 */
	public String getContentText() {
		return _contentText;
	}

	/**
	 * Sets {@link #getContentText()}.
	 */
	public MessageCompleteEvent setContentText(String value) {
		_contentText = value;
		return this;
	}
}
