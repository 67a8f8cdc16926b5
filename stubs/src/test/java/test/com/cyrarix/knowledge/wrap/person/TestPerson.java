// Stand-in for the host framework's test persons; the framework itself is not part of this project.
package test.com.cyrarix.knowledge.wrap.person;

import com.cyrarix.knowledge.wrap.person.Person;

/**
 * Creates persons for tests.
 */
public class TestPerson {

	/**
	 * A new stored person named {@code name}.
	 */
	public static Person createPerson(String name) {
		return new Person(name);
	}
}
