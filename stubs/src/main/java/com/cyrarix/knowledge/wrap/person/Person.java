// Stand-in for the host framework's person; the framework itself is not part of this project.
package com.cyrarix.knowledge.wrap.person;

import com.cyrarix.model.TLObject;

/**
 * A stored account of a user, with a name.
 */
public class Person extends TLObject {

	/**
	 * Creates and stores the person {@code name}.
	 */
	public Person(String name) {
		tUpdateByName("name", name);
	}
}
