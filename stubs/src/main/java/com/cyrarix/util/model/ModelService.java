// Stand-in for the host framework's object store, kept in memory; the framework itself is not part of this project.
package com.cyrarix.util.model;

import com.cyrarix.basic.module.BasicRuntimeModule;
import com.cyrarix.model.TLObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The in-memory store of all {@link TLObject}s, by external id.
 */
public class ModelService {

	private final AtomicLong _lastId = new AtomicLong();

	private final Map<String, TLObject> _objects = new ConcurrentHashMap<>();

	/**
	 * The running store.
	 */
	public static ModelService getInstance() {
		return Module.INSTANCE.getImplementationInstance();
	}

	/**
	 * Stores {@code object} under a fresh id and returns that id.
	 */
	public long store(TLObject object) {
		long id = _lastId.incrementAndGet();
		_objects.put(Long.toString(id), object);
		return id;
	}

	/**
	 * The object with the external id {@code id}, null for an unknown or malformed one.
	 */
	public TLObject resolve(String id) {
		return _objects.get(id);
	}

	/**
	 * Forgets the object with the external id {@code id}.
	 */
	public void remove(String id) {
		_objects.remove(id);
	}

	/**
	 * The module of the {@link ModelService}.
	 */
	public static final class Module extends BasicRuntimeModule<ModelService> {

		/** The only instance. */
		public static final Module INSTANCE = new Module();

		private Module() {
			super(ModelService::new);
		}
	}
}
