package beldetia.marvin.util;

/**
 * A module that answers requests given by name.
 */
public interface CallbackIface {

    /**
     * Answers the request of the given name, or returns null if the name is not known.
     */
    Object callback(String name, Object arg);
}
