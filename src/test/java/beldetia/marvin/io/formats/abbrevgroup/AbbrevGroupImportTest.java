/*
 * Reads tab-separated abbreviated-group lines into molecules that carry one superatom or
 * amino-acid S-group, through MolImporter by path and through AbbrevGroupImport and
 * AminoAcidImport directly. The tests check each group's name, atom count, attachment points and
 * names. A bad line must raise MolFormatException whose message starts with its one-based line
 * number and the line text, and the next read must continue with the following line.
 */
package beldetia.marvin.io.formats.abbrevgroup;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SuperatomSgroup;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.*;

class AbbrevGroupImportTest {

    private static AbbrevGroupImport importer(String text) {
        // Wraps the text as UTF-8 bytes for the group importer.
        return new AbbrevGroupImport(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The attachment points as "order:atom number", atom numbers 1-based. */
    private static String attachments(Molecule m, SuperatomSgroup sg) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sg.getAttachmentPointCount(); i++) {
            AttachmentPoint ap = sg.getAttachmentPoint(i);
            // indexOf is zero-based, hence the + 1; an attachment of order 2 on the fourth atom
            // prints as "2:4".
            sb.append(' ').append(ap.getOrder()).append(':').append(m.indexOf(ap.getAtom()) + 1);
        }
        return sb.toString().trim();
    }

    @Test
    void readsGroupFileThroughMolImporter() throws Exception {
        // Turns the resource URL into a file path so MolImporter opens it by name; the test
        // expects "abbrevgroup" as the detected format.
        String path = Paths.get(getClass().getResource("groups.abbrev").toURI()).toString();
        try (MolImporter importer = new MolImporter(path)) {
            assertEquals("abbrevgroup", importer.getFormat());
            Molecule m = (Molecule) importer.nextDoc().getMainMoleculeGraph();
            assertEquals("Boc", m.getName());
            assertEquals(7, m.getAtomCount());
            assertEquals(1, m.getSgroupCount());
            SuperatomSgroup sg = (SuperatomSgroup) m.getSgroup(0);
            assertEquals("Boc", sg.getSubscript());
            assertEquals(7, sg.getAtomCount());
            // One attachment point, of order 1, on the first atom.
            assertEquals("1:1", attachments(m, sg));
            assertEquals("BocO", sg.getSuperAtom().getLeftName());
            m = (Molecule) importer.nextDoc().getMainMoleculeGraph();
            assertEquals("SO2Tol", ((SuperatomSgroup) m.getSgroup(0)).getSuperAtom().getRightName());
            // The file holds two groups, so the third read gives null.
            assertNull(importer.nextDoc());
        }
    }

    @Test
    void readsAminoAcidsAndGoesOnAfterBrokenLine() throws Exception {
        AminoAcidImport importer = new AminoAcidImport(getClass().getResourceAsStream("aminoacids.abbrev"));
        Molecule m = importer.read();
        AminoAcidSgroup ala = (AminoAcidSgroup) m.getSgroup(0);
        assertEquals("Ala", ala.getThreeLetterName());
        assertNull(ala.getOneLetterName());
        assertEquals(5, ala.getAtomCount());
        // Alanine's five atoms carry the order-1 attachment on atom 1 and the order-2 attachment
        // on atom 4.
        assertEquals("1:1 2:4", attachments(m, ala));
        AminoAcidSgroup a = (AminoAcidSgroup) importer.read().getSgroup(0);
        assertEquals("A", a.getOneLetterName());
        assertNull(a.getThreeLetterName());
        // The third line is broken; its message quotes the line with its tab, and the next read
        // still returns the fourth line's Gly.
        MolFormatException ex = assertThrows(MolFormatException.class, importer::read);
        assertTrue(ex.getMessage().startsWith("Line 3 \"X\tC1CC\t1\": "), ex.getMessage());
        m = importer.read();
        assertEquals("Gly", ((AminoAcidSgroup) m.getSgroup(0)).getThreeLetterName());
        assertNull(importer.read());
        importer.close();
    }

    @Test
    void rejectsBadTokens() throws Exception {
        // Each entry is one bad line, so bad[i] must be reported as line i + 1; they cover a zero,
        // out-of-range or non-numeric attachment atom, too few fields, and unknown or malformed
        // key=value options.
        String[] bad = {
            "Me\tC\t0", "Me\tC\t2", "Me\tC\tx", "Me\tC\t1\tfoo=bar", "Me",
            "Me\tC\t1\tleavingGroup=2:H", "Me\tC\t1\tleavingGroup=1:Qq", "Me\tC\t1\tleavingGroup=H",
            "Me\tC\t1\tcrossingBondType=1:4", "Me\tC\t1\talternativeName=1:OH", "Me\tC\t1\tcenter=2"
        };
        StringBuilder text = new StringBuilder();
        for (String line : bad) {
            text.append(line).append('\n');
        }
        // A valid line follows the bad ones, with attachment atoms 2 then 1, so order 1 sits on
        // atom 2 and order 2 on atom 1, as the final assertion expects.
        AbbrevGroupImport importer = importer(text.append("Et\tCC\t2\t1\tleavingGroup=2:Cl\n").toString());
        for (int i = 0; i < bad.length; i++) {
            // The bad line itself is the assertion message, so a failure names the input that
            // caused it.
            MolFormatException ex = assertThrows(MolFormatException.class, importer::read, bad[i]);
            assertTrue(ex.getMessage().startsWith("Line " + (i + 1) + " "), ex.getMessage());
        }
        Molecule m = importer.read();
        assertEquals("1:2 2:1", attachments(m, (SuperatomSgroup) m.getSgroup(0)));
    }
}
