// Stand-in for the host framework's stored object; the framework itself is not part of this project.
package com.cyrarix.model;

import com.cyrarix.util.model.ModelService;

import java.util.HashMap;
import java.util.Map;

/**
 * An object kept in the {@link ModelService} under a fresh numeric id, with named attributes.
 */
public class TLObject {

	private final ObjectName _name;

	private final Map<String, Object> _values = new HashMap<>();

	/**
	 * Creates and stores a new object.
	 */
	public TLObject() {
		_name = new ObjectName(ModelService.getInstance().store(this));
	}

	/**
	 * The stored object itself.
	 */
	public TLObject tHandle() {
		return this;
	}

	/**
	 * The id of this object.
	 */
	public ObjectName getObjectName() {
		return _name;
	}

	/**
	 * The value of the attribute {@code name}, null if unset.
	 */
	public synchronized Object tValueByName(String name) {
		return _values.get(name);
	}

	/**
	 * Sets the attribute {@code name}.
	 */
	public synchronized void tUpdateByName(String name, Object value) {
		_values.put(name, value);
	}

	/**
	 * Removes this object from the store.
	 */
	public void tDelete() {
		ModelService.getInstance().remove(_name.toExternalForm());
	}

	/**
	 * The numeric id of a stored object.
	 */
	public record ObjectName(long id) {

		/**
		 * The id as decimal text.
		 */
		public String toExternalForm() {
			return Long.toString(id);
		}
	}
}
