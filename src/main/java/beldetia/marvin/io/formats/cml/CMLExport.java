package beldetia.marvin.io.formats.cml;

/**
 * CML and MRV export. The version attribute of the cml element holds the file format version,
 * then after white space the version of the generator, for example {@code version="6.0 1.0"}.
 */
public class CMLExport {

    /**
     * Returns the file format version of a cml version attribute.
     */
    public static String getFileFormatVersion(String version) {
        String[] parts = version.trim().split("\\s+");
        return parts[0].isEmpty() ? null : parts[0];
    }

    /**
     * Returns the generator version of a cml version attribute, or null.
     */
    public static String getGenerationVersion(String version) {
        String[] parts = version.trim().split("\\s+");
        return parts.length > 1 ? parts[1] : null;
    }
}
