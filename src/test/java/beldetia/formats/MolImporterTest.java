/*
 * Exercises MolImporter end to end on MRV and CML text built in memory or copied from classpath
 * resources, reading it either by file path or by stream. Records come back through nextDoc or
 * through iteration and are compared by molecule name. The tests pin down format detection and
 * record seeking with progress reports and cancellation. They also cover the record-count estimate
 * before and after the end is reached, recovery after a record that fails to parse, and refusal of
 * input that is recognized but cannot be imported or is not recognized at all.
 */
package beldetia.formats;

import beldetia.common.util.MProgressMonitor;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import static org.junit.jupiter.api.Assertions.*;

class MolImporterTest {

    /**
     * JUnit injects a fresh directory for each test, and files written here are what the
     * path-based constructor reads.
     */
    @TempDir
    Path dir;

    /** A molecule record named mN with n carbons in array form. */
    private static String molecule(int i, int n) {
        StringBuilder ids = new StringBuilder();
        StringBuilder els = new StringBuilder();
        StringBuilder xs = new StringBuilder();
        for (int a = 1; a <= n; a++) {
            ids.append(" a").append(a);
            els.append(" C");
            // Each coordinate is a * 1.5, so for n = 3 both x2 and y2 read "1.5 3.0 4.5" once trim
            // removes the leading space of the first token.
            xs.append(' ').append(a * 1.5);
        }
        // All four space-separated lists have n entries, and y2 reuses the x2 text, so every atom
        // sits on the diagonal x = y.
        return "<molecule title=\"m" + i + "\"><atomArray atomID=\"" + ids.toString().trim() + "\" elementType=\""
                + els.toString().trim() + "\" x2=\"" + xs.toString().trim() + "\" y2=\"" + xs.toString().trim()
                + "\"/></molecule>\n";
    }

    /** Ten MRV documents of 2000 atoms each, large enough to be read in many buffers. */
    private static byte[] tenRecords() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n<cml version=\"6.0 1.0\">\n");
        for (int i = 1; i <= 10; i++) {
            // Record i wraps molecule mi in its own MDocument, so the ten records are named m1 to
            // m10 in file order.
            sb.append("<MDocument><MChemicalStruct>").append(molecule(i, 2000)).append("</MChemicalStruct></MDocument>\n");
        }
        return sb.append("</cml>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Walks the importer through its Iterable contract and collects each molecule's name; after
     * this walk the first test expects another call to iterator on the same importer to throw
     * UnsupportedOperationException.
     */
    private static List<String> names(Iterable<Molecule> importer) {
        List<String> names = new ArrayList<>();
        for (Molecule m : importer) {
            names.add(m.getName());
        }
        return names;
    }

    private static String name(MolImporter importer) throws IOException {
        // Returns the name of the next document's main graph; the cast assumes a Molecule, and a
        // null from nextDoc at end of input would throw NullPointerException here.
        return ((Molecule) importer.nextDoc().getMainMoleculeGraph()).getName();
    }

    @Test
    void readsRecognizedFileByNameAndByStream() throws IOException {
        Path file = dir.resolve("ten.mrv");
        Files.write(file, tenRecords());
        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= 10; i++) {
            expected.add("m" + i);
        }
        MolImporter byName = new MolImporter(file.toString());
        // Opening by path on a .mrv file reports the format as "mrv".
        assertEquals("mrv", byName.getFormat());
        assertEquals(expected, names(byName));
        assertThrows(UnsupportedOperationException.class, byName::iterator);

        // A stream without any file name still has to be detected as "mrv" from its content alone.
        MolImporter byStream = new MolImporter(new ByteArrayInputStream(tenRecords()));
        assertEquals("mrv", byStream.getFormat());
        assertEquals(expected, names(byStream));
    }

    @Test
    void readsPlainCmlAsMrvOrAsCml() throws IOException {
        Path file = dir.resolve("records.xml");
        // The resource is saved under a .xml name, so the file name gives no hint of cml.
        try (InputStream in = getClass().getResourceAsStream("/beldetia/marvin/io/formats/cml/records.cml")) {
            Files.copy(in, file);
        }
        List<String> expected = List.of("benzene", "elements", "arrays");
        // By path, the plain CML file is reported as "mrv", and read as a stream with an explicit
        // "cml" format it yields the same three names.
        MolImporter mrv = new MolImporter(file.toString());
        assertEquals("mrv", mrv.getFormat());
        assertEquals(expected, names(mrv));
        MolImporter cml = new MolImporter(Files.newInputStream(file), "cml");
        assertEquals(expected, names(cml));
    }

    @Test
    void seeksAndEstimates() throws IOException {
        MolImporter importer = new MolImporter(new ByteArrayInputStream(tenRecords()));
        // Only three of the ten records are read before estimating, so the estimate is an
        // extrapolation and may miss by up to two either way.
        for (int i = 0; i < 3; i++) {
            importer.nextDoc();
        }
        assertFalse(importer.isEndReached());
        int estimate = importer.estimateNumRecords();
        assertTrue(estimate >= 8 && estimate <= 12, "estimate " + estimate);

        while (importer.nextDoc() != null) {
            // read all
        }
        // Once nextDoc has returned null the end is reached, and the estimate becomes the exact
        // count of 10.
        assertTrue(importer.isEndReached());
        assertEquals(10, importer.estimateNumRecords());
        // Fraction 0.5 of ten records gives zero-based index 5, so the next document read is m6.
        importer.seekRecordAtFraction(0.5, 0, 0, 1, null);
        assertEquals("m6", name(importer));
        // seekRecord is zero-based and can move backwards: index 2 makes the next record m3, after
        // which getRecordCount reports 3.
        importer.seekRecord(2, null);
        assertEquals("m3", name(importer));
        assertEquals(3, importer.getRecordCount());
    }

    @Test
    void seekForwardReportsProgressAndStopsWhenCancelled() throws IOException {
        // With Integer.MAX_VALUE as the threshold, isCanceled stays false for the whole seek.
        Monitor monitor = new Monitor(Integer.MAX_VALUE);
        MolImporter importer = new MolImporter(new ByteArrayInputStream(tenRecords()));
        // seekForward returns the number of records skipped; after skipping 7 the next record is
        // m8, and progress value 6 was reported along the way.
        assertEquals(7, importer.seekForward(7, monitor, 0, null));
        assertEquals(7, importer.getRecordCount());
        assertEquals("m8", name(importer));
        assertTrue(monitor.values.contains(6));

        // This monitor reports cancelled once it holds two progress values, so the seek has to
        // stop short of 7.
        Monitor cancelling = new Monitor(2);
        importer = new MolImporter(new ByteArrayInputStream(tenRecords()));
        int reached = importer.seekForward(7, cancelling, 0, null);
        assertTrue(reached < 7 && importer.getRecordCount() < 7, "reached " + reached);
    }

    @Test
    void brokenRecordIsReportedAndSkipped() throws IOException {
        String content = "<?xml version=\"1.0\"?>\n<cml>\n" + molecule(1, 2) + molecule(2, 2)
                + "<molecule title=\"m3\"><atomArray atomID=\"a1\" elementType=\"C\" x2=\"one\" y2=\"0\"/></molecule>\n"
                + molecule(4, 2) + molecule(5, 2) + "</cml>\n";
        Iterator<Molecule> it = new MolImporter(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)))
                .iterator();
        assertEquals("m1", it.next().getName());
        assertEquals("m2", it.next().getName());
        // The iterator reports the failed record as NoSuchElementException with a "Cannot read
        // next molecule:" message instead of ending, and the next call continues with m4.
        NoSuchElementException ex = assertThrows(NoSuchElementException.class, it::next);
        assertTrue(ex.getMessage().startsWith("Cannot read next molecule:"), ex.getMessage());
        assertEquals("m4", it.next().getName());
        assertEquals("m5", it.next().getName());
        assertFalse(it.hasNext());
    }

    @Test
    void readsDeclaredEncodings() throws IOException {
        // The title holds two é characters, so decoding with the wrong charset would change the
        // name.
        String body = "<cml>\n<molecule title=\"Ca\u00e9f\u00e9ine\"><atomArray atomID=\"a1\" elementType=\"C\"/></molecule>\n</cml>\n";
        // UTF-16 big-endian bytes that start with a U+FEFF byte-order mark and carry a matching
        // declaration.
        byte[] utf16 = ("\uFEFF<?xml version=\"1.0\" encoding=\"UTF-16\"?>\n" + body).getBytes(StandardCharsets.UTF_16BE);
        // Latin-1 bytes, in which é is a single byte, with the charset declared in the XML prolog.
        byte[] latin1 = ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n" + body).getBytes(Charset.forName("ISO-8859-1"));
        for (byte[] data : new byte[][] {utf16, latin1}) {
            MolImporter importer = new MolImporter(new ByteArrayInputStream(data));
            assertEquals("mrv", importer.getFormat());
            assertEquals("Ca\u00e9f\u00e9ine", name(importer));
        }
    }

    @Test
    void unreadableFormatsAreRefused() throws IOException {
        InputStream mol = getClass().getResourceAsStream("/beldetia/formats/recognizer/ethanol.mol");
        // A recognized MDL molfile is refused with a message that names the mol format.
        MolFormatException ex = assertThrows(MolFormatException.class, () -> new MolImporter(mol));
        assertTrue(ex.getMessage().contains("mol format cannot be imported"), ex.getMessage());
        // Content matching no format fails with "Cannot recognize format".
        ex = assertThrows(MolFormatException.class,
                () -> new MolImporter(new ByteArrayInputStream("%%%%\n".getBytes(StandardCharsets.UTF_8))));
        assertTrue(ex.getMessage().startsWith("Cannot recognize format"), ex.getMessage());
    }

    /** Records the progress values; says it is cancelled after the given number of them. */
    private static class Monitor implements MProgressMonitor {
        /**
         * Holds every value passed to setProgressValue in call order; its size drives isCanceled.
         */
        final List<Integer> values = new ArrayList<>();
        final int cancelAfter;
        /**
         * Only stored and returned; no test checks it.
         */
        int maximum;

        Monitor(int cancelAfter) {
            this.cancelAfter = cancelAfter;
        }

        public void initProgressMonitor(String title, int startValue, int maximum) {
            this.maximum = maximum;
        }

        public void setMaximum(int maximum) {
            this.maximum = maximum;
        }

        public int getMaximum() {
            return maximum;
        }

        public void setProgressValue(int value) {
            values.add(value);
        }

        public boolean isCanceled() {
            // With cancelAfter 2 this turns true after the second progress value.
            return values.size() >= cancelAfter;
        }
    }
}
