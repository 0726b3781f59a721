/*
 * Simple XML root that wraps a list of integer-keyed string pairs; the constructor starts with an
 * empty list, and the getter returns that same list.
 */
package hr.ellelix.florappc.xmlobjects;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class ArrayOfKeyValueOfintstring {
	@ElementList
	public ArrayList<KeyValueOfintstring> list;

	public ArrayList<KeyValueOfintstring> getKeyValueOfintstring() {
		return list;
	};

	public ArrayOfKeyValueOfintstring() {
		list = new ArrayList<KeyValueOfintstring>();
	}

}
