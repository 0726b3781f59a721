/*
 * Simple XML root object with url and minValue string elements; Simple builds it through the
 * annotated constructor, and the getters return both strings unchanged.
 */
package hr.ellelix.florappc.xmlobjects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class CSettings {
	@Element(name = "url")
	public String url;
	@Element(name = "minValue")
	public String minValue;

	public CSettings(@Element(name = "url") String url,
			@Element(name = "minValue") String minValue) {
		this.url = url;
		this.minValue = minValue;
	}

	public String getURL() {
		return url;
	}

	public String getMinValue() {
		return minValue;
	}

}
