package beldetia.common.util;

/**
 * Receives the progress of a long operation, such as seeking in a document source,
 * and tells it whether the user has cancelled it.
 */
public interface MProgressMonitor {

    void initProgressMonitor(String title, int startValue, int maximum);

    void setMaximum(int maximum);

    int getMaximum();

    void setProgressValue(int value);

    boolean isCanceled();
}
