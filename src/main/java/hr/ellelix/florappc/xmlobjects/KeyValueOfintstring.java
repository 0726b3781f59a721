/*
 * A single integer key and string value pair for Simple XML, filled from key and value elements
 * through the annotated constructor and read back by getters.
 */
package hr.ellelix.florappc.xmlobjects;

import org.simpleframework.xml.Element;

public class KeyValueOfintstring {
	@Element(name = "key")
	public int Key;
	@Element(name = "value")
	public String Value;

	public KeyValueOfintstring(@Element(name = "key") int key,
			@Element(name = "value") String value) {
		Key = key;
		Value = value;
	}

	public int getKey() {
		return Key;
	};

	public String getValue() {
		return Value;
	};
}
