package hr.ellelix.mbotanicar.maps;

import org.simpleframework.xml.Element;

public class KeyValueOfstringstring {
    /**
     * The value of the key element.
     */
    @Element(name = "key")
    public String Key;

    /**
     * The value of the value element.
     */
    @Element(name = "value")
    public String Value;
    /**
     * Constructor for the KeyValueOfstringstring.
     *
     * @param k The value for the key member.
     * @param v The value for the value member.
     */
    public KeyValueOfstringstring(
            @Element(name = "key") String k,
            @Element(name = "value") String v) {
        Key = k;
        Value = v;
    }

    /**
     * Gets the key.
     *
     * @return The key.
     */
    public String getKey() {
        return Key;
    }

    /**
     * Gets the value.
     *
     * @return The value.
     */
    public String getValue() {
        return Value;
    }

}
