// Stand-in for the host framework's login service; the framework itself is not part of this project.
package com.cyrarix.base.accesscontrol;

import com.cyrarix.basic.module.BasicRuntimeModule;

/**
 * The login service, of which only its module is used here.
 */
public class Login {

	/**
	 * The module of the {@link Login} service.
	 */
	public static final class Module extends BasicRuntimeModule<Login> {

		/** The only instance. */
		public static final Module INSTANCE = new Module();

		private Module() {
			super(Login::new);
		}
	}
}
