package hr.ellelix.mbotanicar.maps;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class ArrayOfKeyValueOfstringstring {
    @ElementList
    public ArrayList<KeyValueOfstringstring> list = new ArrayList<KeyValueOfstringstring>();

    public ArrayList<KeyValueOfstringstring> getKeyValueOfstringstring()
    {
        // Returns the live field, so callers' edits change this object.
        return list;

    }
    /**
     * Gets the values of the String/String elements.
     *
     * @return - List<String> , the values of the String/String elements.
     */
    public List<String> getValuesList(){
        // Values in list order; keys are dropped and null values kept.
        List<String> list = new ArrayList<String>();
        for (KeyValueOfstringstring k : getKeyValueOfstringstring()) {
            list.add(k.getValue());

        }

        return list;
    }
}
