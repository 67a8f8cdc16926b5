package com.cyrarix.ai.chat.api;

import com.cyrarix.ai.chat.api.messages.InteractionOptionDto;
import com.cyrarix.ai.chat.api.messages.UserInteractionEvent;
import com.cyrarix.tl.ai.core.agent.approval.UserInteractionRequest;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps between the AI core's data and the JSON of the chat API.
 */
public class DtoMapper {

	/** The JSON mapper of the chat API. */
	public static final ObjectMapper JSON = new ObjectMapper().registerModule(new JavaTimeModule());

	/**
	 * The question of {@code request} for the user, with its options taken from a JSON array of
	 * strings and {@code {label, description}} objects, in order.
	 */
	public static UserInteractionEvent toUserInteractionEvent(UserInteractionRequest request) {
		List<InteractionOptionDto> options = new ArrayList<>();
		try {
			for (JsonNode option : JSON.readTree(request.options())) {
				options.add(option.isTextual() ? InteractionOptionDto.create().setLabel(option.asText())
					: InteractionOptionDto.create().setLabel(option.path("label").asText())
						.setDescription(option.path("description").asText(null)));
			}
		} catch (JsonProcessingException ex) {
			throw new UncheckedIOException(ex);
		}
		return UserInteractionEvent.create().setId(request.id()).setQuestion(request.question())
			.setType(request.type()).setOptions(options);
	}
}
