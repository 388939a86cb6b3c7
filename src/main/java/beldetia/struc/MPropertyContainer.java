package beldetia.struc;

import beldetia.struc.prop.MProp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named properties, kept in the order they were set.
 */
public class MPropertyContainer {
    private final Map<String, MProp> props = new LinkedHashMap<String, MProp>();

    public MPropertyContainer() {
    }

    /**
     * Sets a property; a null value removes it.
     */
    public void set(String key, MProp prop) {
        if (prop == null) {
            props.remove(key);
        } else {
            props.put(key, prop);
        }
    }

    public MProp get(String key) {
        return props.get(key);
    }

    public String[] getKeys() {
        return props.keySet().toArray(new String[0]);
    }

    public int size() {
        return props.size();
    }
}
