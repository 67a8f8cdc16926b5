// Stand-in for the host framework's person manager setup; the framework itself is not part of this project.
package test.com.cyrarix;

import junit.framework.Test;

/**
 * Runs a test with the person manager at hand.
 */
public class PersonManagerSetup {

	/**
	 * The test itself: the stand-in keeps persons in the object store, which needs nothing more.
	 */
	public static Test createPersonManagerSetup(Test test) {
		return test;
	}
}
