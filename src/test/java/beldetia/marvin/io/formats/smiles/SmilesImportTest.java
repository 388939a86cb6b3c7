/*
 * Tests SMILES reading, both through MolImporter with format detection on a resource file and
 * through SmilesImport on in-memory text with one molecule per line. The checks cover atomic
 * numbers, charges, isotopes, atom maps, names after the SMILES, bond orders as reported by
 * bondTypes, and recovery after a malformed line. Each read() returns the next molecule or null at
 * the end.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SmilesImportTest {

    private static SmilesImport importer(String text) {
        // The text is encoded as UTF-8 so the importer reads exactly the characters written in the
        // test.
        return new SmilesImport(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String bondTypes(Molecule m) {
        // Appends each bond's type digit in bond order. For example, C=C#N after a CH3 gives
        // "123", and benzene's six ring bonds give "444444".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m.getBondCount(); i++) {
            sb.append(m.getBond(i).getType());
        }
        return sb.toString();
    }

    @Test
    void readsSmilesFileThroughMolImporter() throws Exception {
        // MolImporter opens the resource by file path and reports the detected format as "smiles".
        // Its iteration yields the two molecules in file order.
        String path = Paths.get(getClass().getResource("molecules.smi").toURI()).toString();
        List<Molecule> mols = new ArrayList<>();
        try (MolImporter importer = new MolImporter(path)) {
            assertEquals("smiles", importer.getFormat());
            for (Molecule m : importer) {
                mols.add(m);
            }
        }
        assertEquals(2, mols.size());
        Molecule ethanol = mols.get(0);
        assertEquals("ethanol", ethanol.getName());
        assertEquals(3, ethanol.getAtomCount());
        assertEquals(6, ethanol.getAtom(0).getAtno());
        assertEquals(6, ethanol.getAtom(1).getAtno());
        assertEquals(8, ethanol.getAtom(2).getAtno());
        assertEquals("11", bondTypes(ethanol));
        // Bonds are created in the order they are written, so bond 1 (C–O) starts at atom 1.
        assertSame(ethanol.getAtom(1), ethanol.getBond(1).getAtom1());
        Molecule benzene = mols.get(1);
        assertEquals("benzene", benzene.getName());
        assertEquals(6, benzene.getAtomCount());
        for (int i = 0; i < 6; i++) {
            assertEquals(6, benzene.getAtom(i).getAtno());
            assertEquals(2, benzene.getAtom(i).getBondCount());
        }
        assertEquals("444444", bondTypes(benzene));
    }

    @Test
    void readsAtomPropertiesBondOrdersAndNames() throws Exception {
        // The blank line is skipped, and leading spaces before a SMILES are allowed. Text after a
        // tab is the name with its trailing space removed, and a line without a name gives a null
        // name.
        SmilesImport importer = importer("[NH4+]\n\n  [13CH4]\tmethane 13C \n[CH3:7]C=C#N\nc1ccccc1-c1ccccc1\nc1:c:c:c:c:c:1\n");
        Molecule m = importer.read();
        assertEquals(7, m.getAtom(0).getAtno());
        assertEquals(1, m.getAtom(0).getCharge());
        assertEquals(0, m.getAtom(0).getMassno());
        assertNull(m.getName());
        m = importer.read();
        assertEquals("methane 13C", m.getName());
        assertEquals(13, m.getAtom(0).getMassno());
        assertEquals(0, m.getAtom(0).getCharge());
        m = importer.read();
        assertEquals(7, m.getAtom(0).getAtomMap());
        assertEquals(0, m.getAtom(1).getAtomMap());
        assertEquals("123", bondTypes(m));
        m = importer.read();
        // the bond written between the rings is single
        assertEquals("4444441444444", bondTypes(m));
        // Explicit ':' ring bonds give the same types as implicit aromatic ones.
        assertEquals("444444", bondTypes(importer.read()));
        assertNull(importer.read());
        importer.close();
    }

    @Test
    void reportsBrokenLineAndReadsTheNext() throws Exception {
        SmilesImport importer = importer("CC\nC1CC ring\nCC( branch\nCCC\n");
        assertEquals(2, importer.read().getAtomCount());
        MolFormatException ex = assertThrows(MolFormatException.class, importer::read);
        assertTrue(ex.getMessage().startsWith("Line 2 \"C1CC ring\": "), ex.getMessage());
        ex = assertThrows(MolFormatException.class, importer::read);
        assertTrue(ex.getMessage().startsWith("Line 3 "), ex.getMessage());
        assertEquals(3, importer.read().getAtomCount());
        assertNull(importer.read());
    }
}
