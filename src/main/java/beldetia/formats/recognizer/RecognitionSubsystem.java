package beldetia.formats.recognizer;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;

import java.util.ArrayList;
import java.util.List;

/**
 * A subsystem for file format recognition.
 * This class provides the default interface for recognizer classes to the
 * outside world with methods <code>processLine(String, boolean)</code> and
 * <code>getFormat(String)</code>.
 * A client uses these methods to report chunks of data to this class, then
 * asks this class to drop a final decision on the format of those chunks,
 * optionally helped by the given file extension. If that is succesful, this
 * class returns the name of the recognized format, else it throws a
 * MolFormatException with some useful information for the user.
 * @see MFileFormat
 * @see Recognizer
 * @see RecognizerList
 */
public class RecognitionSubsystem {

    private RecognizerList secondaryList;
    private RecognizerList primaryList;

    private List<String> processedLines;

    private int[] linesPerLevel;

    private StringBuffer contentBuffer;

    private boolean endReached;

    public RecognitionSubsystem() throws MolFormatException {
        this(MFileFormatUtil.findFormats(null, MFileFormat.F_RECOGNIZED, MFileFormat.F_RECOGNIZED));
    }

    public RecognitionSubsystem(MFileFormat f[]) throws MolFormatException {
        MFileFormat fmtList[] = MFileFormatUtil.findFormats(null, MFileFormat.F_EXTENSION_LIST, MFileFormat.F_EXTENSION_LIST);
        endReached = false;
        secondaryList = new RecognizerList(fmtList);
        primaryList = new RecognizerList(f);
        int levelCount = primaryList.getLevelCount();

        if (secondaryList.getLevelCount() > levelCount) {
            levelCount = secondaryList.getLevelCount();
        }

        linesPerLevel = new int[levelCount];
        processedLines = new ArrayList<>();

        for (int i = 0; i < levelCount; i++) {
            linesPerLevel[i] = 0;
        }

        contentBuffer = new StringBuffer();
    }

    public int getNumProcessedLines() {
        return processedLines.size();
    }

    /**
     * Processes a line of input.
     * @param aLine a line of input data.
     * @param lastLine true if this is the last line to process for guessing the
     * format of this data
     * @return true if a recognizer still needs more lines
     * @throws MolFormatException if the recognizers of a level cannot be created
     */
    public boolean processLine(String aLine, boolean lastLine) throws MolFormatException {
        processedLines.add(aLine);

        if (!lastLine || aLine.length() != 0) {
            if (processedLines.size() > 1) {
                contentBuffer.append('\n');
            }

            contentBuffer.append(aLine);
        }

        boolean needsMore = processAtLevel(aLine, lastLine, 0);

        for (int level = 1; level < primaryList.getLevelCount() && !needsMore; level++) {
            if (primaryList.size(level) == 0) {
                continue;
            }

            if (!primaryList.isLevelSorted(level)) {
                primaryList.sortLevel(level);
            }

            for (int i = linesPerLevel[level], n = processedLines.size(); i < n; i++) {
                String line = processedLines.get(i);
                boolean last = lastLine && i == n - 1;
                boolean levelNeedsMore = processAtLevel(line, last, level);

                if (i == n - 1) {
                    needsMore |= levelNeedsMore;
                }
            }
        }

        if (lastLine) {
            if (primaryList.size() != 1) {
                primaryList.removeAllExcept("abbrevgroup smiles smarts name mol mol:V3 peptide peptide:1 peptide:3 dna rna");
            }

            endReached = true;
        }

        return needsMore;
    }

    private boolean processAtLevel(String line, boolean lastLine, int level) {
        linesPerLevel[level]++;

        for (int j = primaryList.size(level) - 1; j >= 0; j--) {
            Recognizer r = primaryList.getRecognizer(level, j);

            if (r.getLastProcessedLineNum() < linesPerLevel[level]) {

                if (lastLine) {
                    r.setLastLine();
                }

                r.tryToRecognize(line, linesPerLevel[level], primaryList);
                // tryToRecognize may remove Recognizers so the last one may
                // be removed so j's value will be invalid
                r.setLastProcessedLineNum(linesPerLevel[level]);

                if (j > primaryList.size(level)) {
                    j = primaryList.size(level);
                }
            }
        }

        for (int i = primaryList.size(level) - 1; i >= 0; i--) {
            if (primaryList.getRecognizer(level, i).needsMore()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gets the format determined from the given filename
     * and the advice of individual Recognizers.
     * @param fname the name of the file containing the data processed by
     * {@linkplain #processLine(java.lang.String, boolean)}, or null if none.
     * @return the name of the recognized format
     * @throws MolFormatException if the content of the file could not be recognized
     * as a valid format as far as this class can tell it
     */
    public String getFormat(String fname) throws MolFormatException {
        RecognizerList curr = primaryList;

        if (curr.size() == 1) {
            return curr.nameAt(0);
        }

        // Filter Recognizers by the given extension
        if (fname != null) {
            RecognizerList secfil = secondaryList.filterByExtension(fname);

            if (secfil.size() == 1) {
                return secfil.nameAt(0);
            } else
             if (secfil.size() == 0) {
                    curr = primaryList;
                } else {
                    curr = primaryList.filterByExtension(fname);
                }
        }

        // Filter Recognizers by best priority
        curr = curr.filterByBestPriority();

        if (curr.size() == 1) {
            return curr.nameAt(0);
        }

        // The remaining candidate formats are listed in the error message
        String competitors = curr.toString();

        // If a file name is given, it is used in the exception
        if (fname != null) {
            throw new MolFormatException(fname + ": Cannot recognize format (" + competitors + "?)");
        }

        // Otherwise the content of the stream is put into the exception
        StringBuffer err = new StringBuffer("Cannot recognize format (");
        err.append(competitors).append("?)");

        if (contentBuffer.length() != 0) {
            err.append("\nUnrecognized file contents:\n");

            if (contentBuffer.length() > 256) {
                err.append(contentBuffer.substring(0, 253));
                err.append("...");
            } else {
                err.append(contentBuffer.toString());
            }

            if (!endReached) {
                err.append("\n...");
            }
        }

        throw new MolFormatException(err.toString());
    }
}
