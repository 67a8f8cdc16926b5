// Stand-in for the host framework's service module; the framework itself is not part of this project.
package com.cyrarix.basic.module;

import java.util.function.Supplier;

/**
 * Starts and stops one service of the host framework and hands out its running instance.
 */
public class BasicRuntimeModule<M> {

	private final Supplier<M> _factory;

	private volatile M _instance;

	/**
	 * Creates a module that builds its service with {@code factory} on start-up.
	 */
	protected BasicRuntimeModule(Supplier<M> factory) {
		_factory = factory;
	}

	/**
	 * Starts the service unless it runs already.
	 */
	public synchronized void startUp() {
		if (_instance == null) {
			_instance = _factory.get();
		}
	}

	/**
	 * Stops the service.
	 */
	public synchronized void shutDown() {
		_instance = null;
	}

	/**
	 * Whether the service runs.
	 */
	public boolean isActive() {
		return _instance != null;
	}

	/**
	 * The running service.
	 */
	public M getImplementationInstance() {
		M instance = _instance;
		if (instance == null) {
			throw new IllegalStateException("Service not started: " + getClass().getName());
		}
		return instance;
	}
}
