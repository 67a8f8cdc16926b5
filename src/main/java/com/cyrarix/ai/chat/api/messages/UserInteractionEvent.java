package com.cyrarix.ai.chat.api.messages;

import java.util.List;

/**
 * A question that an agent asks the user.
 */
public class UserInteractionEvent {

	private String _id;

	private String _question;

	private String _type;

	private List<InteractionOptionDto> _options;

	/**
	 * A new, empty event.
	 */
	public static UserInteractionEvent create() {
		return new UserInteractionEvent();
	}

	/**
	 * The id that the answer refers to.
	 */
	public String getId() {
		return _id;
	}

	/**
	 * Sets {@link #getId()}.
	 */
	public UserInteractionEvent setId(String value) {
		_id = value;
		return this;
	}

	/**
	 * The question.
	 */
	public String getQuestion() {
		return _question;
	}

	/**
	 * Sets {@link #getQuestion()}.
	 */
	public UserInteractionEvent setQuestion(String value) {
		_question = value;
		return this;
	}

	/**
	 * How the question is answered, such as "choice".
	 */
	public String getType() {
		return _type;
	}

	/**
	 * Sets {@link #getType()}.
	 */
	public UserInteractionEvent setType(String value) {
		_type = value;
		return this;
	}

	/**
	 * The answers to choose from, in order.
	 */
	public List<InteractionOptionDto> getOptions() {
		return _options;
	}

	/**
	 * Sets {@link #getOptions()}.
	 */
	public UserInteractionEvent setOptions(List<InteractionOptionDto> value) {
		_options = value;
		return this;
	}
}
