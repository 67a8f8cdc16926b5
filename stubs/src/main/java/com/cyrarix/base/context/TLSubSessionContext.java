// Stand-in for the host framework's sub-session; the framework itself is not part of this project.
package com.cyrarix.base.context;

/**
 * One user's open view of the application.
 */
public class TLSubSessionContext {
	// Identity is all that the stand-in needs.
}
