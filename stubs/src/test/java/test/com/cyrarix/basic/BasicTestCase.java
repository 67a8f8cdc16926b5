// Stand-in for the host framework's test base class; the framework itself is not part of this project.
package test.com.cyrarix.basic;

import com.cyrarix.base.context.TLSubSessionContext;
import com.cyrarix.util.TLContextManager;

import junit.framework.TestCase;

/**
 * A test that runs in a fresh sub-session of its own.
 */
public abstract class BasicTestCase extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		TLContextManager.setSubSession(new TLSubSessionContext());
	}

	@Override
	protected void tearDown() throws Exception {
		TLContextManager.setSubSession(null);
		super.tearDown();
	}
}
