// Stand-in for the AI core's configuration; the AI core is not part of this project.
package com.cyrarix.tl.ai.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The settings of the AI core, read from {@code ai-core.properties} on the class path.
 */
public class AiConfiguration {

	private static final Properties SETTINGS = new Properties();

	static {
		try (InputStream in = AiConfiguration.class.getResourceAsStream("/ai-core.properties")) {
			SETTINGS.load(in);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	/**
	 * The setting {@code key}, null if none.
	 */
	public static String get(String key) {
		return SETTINGS.getProperty(key);
	}

	/**
	 * The comma-separated setting {@code key} as a list, empty if none.
	 */
	public static List<String> list(String key) {
		return Arrays.stream(SETTINGS.getProperty(key, "").split(",")).map(String::trim).filter(s -> !s.isEmpty())
			.toList();
	}
}
