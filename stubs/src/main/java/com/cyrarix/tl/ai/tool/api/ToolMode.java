// Stand-in for the AI core's tool modes; the AI core is not part of this project.
package com.cyrarix.tl.ai.tool.api;

/**
 * What a tool does to the application.
 */
public enum ToolMode {
	/** The tool only reads. */
	READ
}
