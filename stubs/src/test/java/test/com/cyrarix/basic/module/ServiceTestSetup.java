// Stand-in for the host framework's service test setup; the framework itself is not part of this project.
package test.com.cyrarix.basic.module;

import com.cyrarix.basic.module.BasicRuntimeModule;

import junit.extensions.TestSetup;
import junit.framework.Test;

/**
 * Runs a test with services started around it.
 */
public class ServiceTestSetup {

	/**
	 * Wraps {@code test} so that {@code modules} are started in order before it and shut down after it.
	 */
	public static Test createSetup(Test test, BasicRuntimeModule<?>[] modules) {
		return new TestSetup(test) {
			@Override
			protected void setUp() {
				for (BasicRuntimeModule<?> module : modules) {
					module.startUp();
				}
			}

			@Override
			protected void tearDown() {
				for (int n = modules.length - 1; n >= 0; n--) {
					modules[n].shutDown();
				}
			}
		};
	}
}
