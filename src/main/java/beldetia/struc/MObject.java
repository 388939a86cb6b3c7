package beldetia.struc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A document object; keeps its attributes as named strings.
 */
public class MObject {
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }
}
