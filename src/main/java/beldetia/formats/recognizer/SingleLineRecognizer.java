/*
 * Finds a format name for one line of text by trying each format that has both the single-line and
 * extension-list flags, lowest priority value first, and returning the first name that format's
 * recognizer gives for the line.
 */
package beldetia.formats.recognizer;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Static class to recognize single lines
 */
public class SingleLineRecognizer {

    public static String recognizeSingleLineFormat(String line) {
        MFileFormat[] formats = MFileFormatUtil.findFormats(null, MFileFormat.F_SINGLE_LINE | MFileFormat.F_EXTENSION_LIST,
                MFileFormat.F_SINGLE_LINE | MFileFormat.F_EXTENSION_LIST);
        // Sorts in ascending order of priority, so a format with a smaller priority value is asked
        // first.
        Arrays.sort(formats, new Comparator<MFileFormat>() {
            public int compare(MFileFormat o1, MFileFormat o2) {
                return o1.getPriority(null) - o2.getPriority(null);
            }
        });

        for (MFileFormat format : formats) {
            // A format whose recognizer cannot be made (MolFormatException) or that returns null
            // is passed over; null is returned only when no format claims the line.
            try {
                Recognizer recognizer = format.createRecognizer(format.getName());
                String fm = recognizer.detectFormat(line);
                if (fm == null) {
                    continue;
                }
                return fm;
            } catch (MolFormatException e) {
                continue;
            }
        }
        return null;
    }

}
