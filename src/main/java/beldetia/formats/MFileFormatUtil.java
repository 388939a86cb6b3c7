package beldetia.formats;

import java.util.Arrays;

/**
 * Static helpers of the format registry.
 */
public class MFileFormatUtil {

    /**
     * Returns a new array of the formats whose flags masked by mask equal value.
     * @param filter not used, callers pass null
     */
    public static MFileFormat[] findFormats(Object filter, long mask, long value) {
        return Arrays.stream(MFileFormat.ALL).filter(f -> f.matches(filter, mask, value)).toArray(MFileFormat[]::new);
    }
}
