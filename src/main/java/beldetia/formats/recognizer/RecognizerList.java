package beldetia.formats.recognizer;

import beldetia.formats.MFileFormat;
import beldetia.formats.MolFormatException;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * <p>A class for management of a list of Recognizer instances grouped
 * in a hierarchy of levels.</p>
 * <p>The level of a format is its priority; level 0 is sorted when
 * the list is created, the other levels are sorted on demand.</p>
 * @see Recognizer
 */
public class RecognizerList {

    private List[] recognizers;
    private List[] formats;
    private List[] names;
    private boolean[] levelSorted;

    /**
     * Creates an initial list of Recognizers that will be filtered by the
     * {@linkplain Recognizer#tryToRecognize tryToRecognize} methods of individual Recognizers.
     * @param fs an array of MFileFormat instances representing the
     * supported file formats
     * @throws MolFormatException if anything goes wrong
     */
    RecognizerList(MFileFormat fs[]) throws MolFormatException {
        MFileFormat[][] grouped = groupByPriority(fs);
        recognizers = new List[grouped.length];
        formats = new List[grouped.length];
        names = new List[grouped.length];
        levelSorted = new boolean[grouped.length];

        for (int i = 0; i < grouped.length; i++) {
            recognizers[i] = new ArrayList(grouped[i].length);
            formats[i] = new ArrayList(grouped[i].length);
            names[i] = new ArrayList(grouped[i].length);
            levelSorted[i] = false;

            for (int j = 0; j < grouped[i].length; j++) {
                MFileFormat f = grouped[i][j];
                String[] fnames = f.getNames();

                for (int k = 0; k < fnames.length; k++) {
                    recognizers[i].add(null);
                    formats[i].add(f);
                    names[i].add(fnames[k]);
                }
            }
        }

        sortLevel(0);
    }

    private RecognizerList(int levelCount) {
        recognizers = new List[levelCount];
        formats = new List[levelCount];
        names = new List[levelCount];

        for (int i = 0; i < levelCount; i++) {
            recognizers[i] = new ArrayList();
            formats[i] = new ArrayList();
            names[i] = new ArrayList();
        }
    }

    boolean isLevelSorted(int level) {
        return levelSorted[level];
    }

    /**
     * Get the names of all the formats this RecognizerList still wants to
     * check, in a comma-separated list.
     * @return the names of all the formats this RecognizerList still wants to
     * check, in a comma-separated list.
     */
    @Override
    public String toString() {
        int cnt = size();
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < cnt; i++) {
            String fmtName = nameAt(i);

            if (i > 0) {
                buf.append(i == cnt - 1 ? " or " : ", ");
            }

            buf.append(fmtName);
        }

        return buf.toString();
    }

    void sortLevel(int level) throws MolFormatException {
        List sortedRecognizers = new ArrayList(recognizers[level].size());
        List sortedFormats = new ArrayList(formats[level].size());
        List sortedNames = new ArrayList(names[level].size());

        for (int i = 0; i < formats[level].size(); i++) {
            MFileFormat f = (MFileFormat) formats[level].get(i);
            String name = (String) names[level].get(i);
            Recognizer r = f.createRecognizer(name);
            int order = f.getPriority(name);
            boolean inserted = false;

            for (int j = 0; !inserted && j < sortedRecognizers.size(); j++) {
                String name_curr = (String) sortedNames.get(j);
                MFileFormat f_curr = (MFileFormat) sortedFormats.get(j);
                int order_curr = f_curr.getPriority(name_curr);

                if (order > order_curr) {
                    sortedRecognizers.add(j, r);
                    sortedFormats.add(j, f);
                    sortedNames.add(j, name);
                    inserted = true;
                }
            }

            if (!inserted) {
                sortedRecognizers.add(r);
                sortedFormats.add(f);
                sortedNames.add(name);
            }
        }

        recognizers[level] = sortedRecognizers;
        formats[level] = sortedFormats;
        names[level] = sortedNames;
        levelSorted[level] = true;
    }

    /**
     * Returns the size of this RecognizerList.
     */
    public int size() {
        int sum = 0;

        for (int i = 0; i < recognizers.length; i++) {
            sum += recognizers[i].size();
        }

        return sum;
    }

    /**
     * Returns the number of levels in this hierarchy.
     */
    public int getLevelCount() {
        return recognizers.length;
    }

    /**
     * Returns the size of this particular level of this RecognizerList.
     */
    public int size(int level) {
        return recognizers[level].size();
    }

    /**
     * Returns the Recognizer instance at <code>level</code> and <code>index</code>
     * of this RecognizerList.
     * @param level the level of the hierarchy of this RecognizerList
     * @param index the index of this level in this RecognizerList
     */
    public Recognizer getRecognizer(int level, int index) {
        return (Recognizer) recognizers[level].get(index);
    }

    MFileFormat formatAt(int level, int index) {
        return (MFileFormat) formats[level].get(index);
    }

    String nameAt(int i) {
        for (int k = i, m = 0; m < names.length; m++) {
            int levelSize = names[m].size();
            if (k < levelSize)
                return (String) names[m].get(levelSize - k - 1);
            else
                k -= levelSize;
        }
        throw new ArrayIndexOutOfBoundsException("Array index out of bounds " + i + " >= " + size());
    }

    /**
     * Returns the names at <code>index</code> of the <code>level</code> of this
     * RecognizerList.
     * @param level the level of the hierarchy of this RecognizerList
     * @param index the index of this level in this RecognizerList
     */
    String nameAt(int level, int index) {
        return (String) names[level].get(index);
    }

    /**
     * Returns the level and the index of a particular Recognizer in this
     * Recognizer list.
     * @param name
     * @return array of 2 elements.
     * The first element of the array represents the level
     * The second element of hte array represents the index
     * or returns null if name cannot be found
     */
    public int[] indicesOf(String name) {
        for (int i = 0; i < getLevelCount(); i++) {
            for (int j = 0; j < size(i); j++) {
                if (nameAt(i, j).equals(name)) {
                    return new int[]{i, j};
                }
            }
        }

        return null;
    }

    /**
     * Removes a particular format of this RecognizerList.
     * @param name the name of a format
     */
    public void remove(String name) {
        int[] xy = indicesOf(name);

        if (xy != null) {
            removeAt(xy[0], xy[1]);
        }
    }

    /**
     * Removes all recognizers except the ones in the parameter.
     * @param keepNames names to keep - can be a space separated list
     */
    public void removeAllExcept(String keepNames) {
        StringTokenizer st = new StringTokenizer(keepNames);
        int cntStringTokens = st.countTokens();
        List[] allRecognizers = new List[getLevelCount()];
        List[] allFormats = new List[getLevelCount()];
        List[] allNames = new List[getLevelCount()];

        for (int j = 0; j < getLevelCount(); j++) {
            allRecognizers[j] = new ArrayList();
            allFormats[j] = new ArrayList();
            allNames[j] = new ArrayList();
        }

        for (int i = 0; i < cntStringTokens; i++) {
            String name = st.nextToken();

            for (int j = 0; j < getLevelCount(); j++) {
                for (int k = 0; k < size(j); k++) {
                    Recognizer r = getRecognizer(j, k);
                    MFileFormat f = formatAt(j, k);
                    String n = nameAt(j, k);

                    if (allNames[j].contains(n)) {
                        continue;
                    } else
                     if (n.equals(name)) {
                            allRecognizers[j].add(r);
                            allFormats[j].add(f);
                            allNames[j].add(n);
                        }
                }
            }
        }

        for (int j = 0; j < getLevelCount(); j++) {
            recognizers[j].clear();
            formats[j].clear();
            names[j].clear();

            for (int i = 0; i < allRecognizers[j].size(); i++) {
                recognizers[j].add(allRecognizers[j].get(i));
                formats[j].add(allFormats[j].get(i));
                names[j].add(allNames[j].get(i));
            }
        }
    }   // end of removeAllExcept(String keepNames)

    public void removeAllExcept(long mask, long value) {
        for (int j = 0; j < getLevelCount(); j++) {
            for (int k = size(j) - 1; k >= 0; k--) {
                if (!formatAt(j, k).matches(null, mask, value)) {
                    removeAt(j, k);
                }
            }
        }
    }

    private void removeAt(int level, int index) {
        recognizers[level].remove(index);
        formats[level].remove(index);
        names[level].remove(index);
    }

    /**
     * Filter the current list by file extension
     */
    RecognizerList filterByExtension(String fileName) {
        RecognizerList newObj = new RecognizerList(getLevelCount());

        for (int index = 0; index < getLevelCount(); index++) {
            for (int j = 0; j < size(index); j++) {
                Recognizer r = getRecognizer(index, j);
                MFileFormat f = formatAt(index, j);
                String name = nameAt(index, j);
                String[] extensions = f.getExtensions();
                boolean ok = extensions.length == 0;

                for (int i = 0; !ok && i < extensions.length; i++) {
                    if (fileName.toLowerCase().endsWith('.' + extensions[i])) {
                        ok = true;
                    }
                }

                if (ok) {
                    newObj.recognizers[index].add(r);
                    newObj.formats[index].add(f);
                    newObj.names[index].add(name);
                }
            }
        }

        return newObj;
    }

    /**
     * Filter the current list by best priority
     */
    RecognizerList filterByBestPriority() {
        int maxPrio = Integer.MAX_VALUE;
        RecognizerList newObj = null;

        for (int i = 0; i < getLevelCount(); i++) {
            for (int j = 0; j < size(i); j++) {
                if (getRecognizer(i, j) != null) {
                    MFileFormat f = formatAt(i, j);
                    String name = nameAt(i, j);
                    int order = f.getPriority(name);

                    if (order < maxPrio) {
                        maxPrio = order;
                    }
                }
            }
        }

        newObj = new RecognizerList(getLevelCount());

        for (int i = 0; i < getLevelCount(); i++) {
            for (int j = 0; j < size(i); j++) {
                Recognizer r = getRecognizer(i, j);

                if (r != null) {
                    MFileFormat f = formatAt(i, j);
                    String name = nameAt(i, j);

                    if (f.getPriority(name) == maxPrio) {
                        newObj.recognizers[i].add(r);
                        newObj.formats[i].add(f);
                        newObj.names[i].add(name);
                    }
                }
            }
        }

        return newObj;
    }

    private MFileFormat[][] groupByPriority(MFileFormat fs[]) {
        int priorities = countLevels(fs);
        int[] nPerGroup = countRecognizers(fs, priorities);
        MFileFormat[][] grouped = new MFileFormat[priorities][];

        for (int i = 0; i < priorities; i++) {
            int len = nPerGroup[i];
            grouped[i] = new MFileFormat[len];

            if (len == 0) {
                continue;
            }

            int k = 0;  // index of a new format in the new group itself

            for (int j = 0; j < fs.length; j++) {
                MFileFormat f = fs[j];

                if (f.getPriority(null) == i) {
                    grouped[i][k++] = f;
                }
            }
        }

        return grouped;
    }

    private static int[] countRecognizers(MFileFormat fs[], int pCount) {
        int rCnt[] = new int[pCount];

        for (int i = 0; i < fs.length; i++) {
            MFileFormat f = fs[i];
            rCnt[f.getPriority(null)]++;
        }

        return rCnt;
    }

    private static int countLevels(MFileFormat fs[]) {
        int maxPrio = -1;

        for (int i = 0; i < fs.length; i++) {
            int prio = fs[i].getPriority(null);

            if (prio > maxPrio) {
                maxPrio = prio;
            }
        }

        return maxPrio + 1;
    }
}
