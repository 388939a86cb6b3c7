/*
 * Verifies the streaming CML reader against classpath resources and directly checks the static
 * helpers beside it. Each record is compared atom by atom and bond by bond, covering coordinates,
 * charges, isotopes, radicals, atom maps, parity, stereo flags, typed properties, and reaction
 * components with their arrow. A broken record raises MolFormatException, and the next read
 * continues with the following record; read returns null after the last one. Bond-order and stereo
 * parsing, property type conversion, version-string splitting and comparison, and MolInputStream's
 * encoding detection are tested with small literal inputs.
 */
package beldetia.marvin.io.formats.cml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MPropHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;
import beldetia.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CmlImportStaxTest {

    private static CmlImportStax open(String name) throws IOException {
        // Opens a resource that sits next to this class; readAll closes the importer it gets,
        // while the other tests leave theirs open.
        return new CmlImportStax(CmlImportStaxTest.class.getResourceAsStream(name));
    }

    private static List<Molecule> readAll(String name) throws IOException {
        CmlImportStax importer = open(name);
        List<Molecule> mols = new ArrayList<Molecule>();
        // Reads until the first null, and the assertion below requires a second read to stay null,
        // so the end state persists.
        for (Molecule m = importer.read(); m != null; m = importer.read()) {
            mols.add(m);
        }
        assertNull(importer.read());
        importer.close();
        return mols;
    }

    @Test
    void readsMoleculeInArrayForm() throws IOException {
        List<Molecule> mols = readAll("molecule.cml");
        assertEquals(1, mols.size());
        Molecule mol = mols.get(0);
        assertEquals("acetate", mol.getName());
        assertEquals(2, mol.getDim());
        assertEquals(4, mol.getAtomCount());
        // Expected values by atom index: two carbons, then two oxygens, the last of which carries
        // charge -1.
        int[] atnos = {6, 6, 8, 8};
        double[] x = {0, 1.3, 2, 2};
        double[] y = {0, 0, 1.1, -1.1};
        int[] charges = {0, 0, 0, -1};
        for (int i = 0; i < 4; i++) {
            MolAtom a = mol.getAtom(i);
            assertEquals(atnos[i], a.getAtno());
            assertEquals(x[i], a.getX());
            assertEquals(y[i], a.getY());
            assertEquals(charges[i], a.getCharge());
        }
        assertEquals(3, mol.getBondCount());
        int[] types = {1, 2, 1};
        for (int i = 0; i < 3; i++) {
            assertEquals(types[i], mol.getBond(i).getType());
        }
        // STEREO1_MASK isolates the wedge bits: the double bond has none, and the third bond is UP
        // and ends at the charged oxygen.
        assertEquals(0, mol.getBond(1).getFlags() & StereoConstants.STEREO1_MASK);
        assertEquals(StereoConstants.UP, mol.getBond(2).getFlags() & StereoConstants.STEREO1_MASK);
        assertEquals(mol.getAtom(3), mol.getBond(2).getAtom2());
        assertEquals("made by hand", mol.properties().get("source").getPropValue());
        // Properties keep their declared types, a string and a double.
        assertEquals(59.04, mol.properties().get("weight").getPropValue());
    }

    @Test
    void readsEachRecordThenNullAndAromaticBondsOfAtomElements() throws IOException {
        List<Molecule> mols = readAll("records.cml");
        assertEquals(3, mols.size());
        Molecule benzene = mols.get(0);
        assertEquals(6, benzene.getAtomCount());
        assertEquals(6, benzene.getBondCount());
        for (int i = 0; i < 6; i++) {
            assertEquals(6, benzene.getAtom(i).getAtno());
            assertEquals(MolBond.AROMATIC, benzene.getBond(i).getType());
            // With six aromatic bonds and exactly two bonds on each carbon, the ring is closed and
            // no bond is doubled.
            assertEquals(2, benzene.getAtom(i).getBondCount());
        }
        // Atom 4's y coordinate is checked as -0.7 to confirm the reader keeps the coordinate's
        // sign and value.
        assertEquals(-0.7, benzene.getAtom(4).getY());
    }

    @Test
    void atomElementsAndAtomArraysGiveTheSameAtoms() throws IOException {
        List<Molecule> mols = readAll("records.cml");
        // Records 1 and 2 describe the same atoms, one with atom elements and one with atom
        // arrays, so one loop checks both.
        for (Molecule mol : mols.subList(1, 3)) {
            String name = mol.getName();
            assertEquals(3, mol.getDim(), name);
            MolAtom c = mol.getAtom(0);
            MolAtom n = mol.getAtom(1);
            assertEquals(17, mol.getAtom(3).getAtno(), name);
            assertEquals(13, c.getMassno(), name);
            assertEquals(0, n.getMassno(), name);
            assertEquals(1, c.getImplicitHcount(), name);
            assertEquals(MolAtom.RAD2_TRIPLET, n.getRadical(), name);
            assertEquals(MolAtom.RAD_OFF, c.getRadical(), name);
            assertEquals(4, n.getAtomMap(), name);
            assertEquals(0, c.getAtomMap(), name);
            assertEquals(0.5, n.getZ(), name);
            // A negative x coordinate must survive the reading too.
            assertEquals(-1, mol.getAtom(3).getX(), name);
        }
        MolAtom c = mols.get(1).getAtom(0);
        // atomRefs4 "a2 a3 a1 a4" is one swap from the neighbour order a2 a3 a4, then a1 itself
        assertEquals(-1, c.getParity());
        // The atom-level "note" property is read as an integer.
        assertEquals(7, c.properties().get("note").getPropValue());
    }

    @Test
    void readsReactionComponentsAndArrow() throws IOException {
        List<Molecule> mols = readAll("reaction.cml");
        assertEquals(1, mols.size());
        RxnMolecule rxn = (RxnMolecule) mols.get(0);
        assertEquals("esterification", rxn.getName());
        assertEquals(2, rxn.getComponentCount(RxnMolecule.REACTANTS));
        assertEquals(1, rxn.getComponentCount(RxnMolecule.AGENTS));
        assertEquals(1, rxn.getComponentCount(RxnMolecule.PRODUCTS));
        assertEquals(2, rxn.getComponent(RxnMolecule.REACTANTS, 0).getAtomCount());
        assertEquals(8, rxn.getComponent(RxnMolecule.REACTANTS, 1).getAtom(0).getAtno());
        assertEquals(16, rxn.getComponent(RxnMolecule.AGENTS, 0).getAtom(0).getAtno());
        assertEquals(2, rxn.getComponent(RxnMolecule.PRODUCTS, 0).getBond(0).getType());
        // Arrow type 3, tail at x 4, head at (6.5, 0.5).
        assertEquals(3, rxn.getReactionArrowType());
        assertEquals(4, rxn.getReactionArrow()[0].x);
        assertEquals(6.5, rxn.getReactionArrow()[1].x);
        assertEquals(0.5, rxn.getReactionArrow()[1].y);
    }

    @Test
    void badCoordinateFailsItsRecordOnly() throws IOException {
        // Each of the three broken records throws on its own read, the second quoting its bad
        // value "one" and the third mentioning atom references, before the last record is read
        // normally.
        CmlImportStax importer = open("errors.cml");
        assertEquals("first", importer.read().getName());
        MolFormatException e1 = assertThrows(MolFormatException.class, importer::read);
        assertNotNull(e1.getMessage());
        MolFormatException e2 = assertThrows(MolFormatException.class, importer::read);
        assertTrue(e2.getMessage().contains("one"), e2.getMessage());
        MolFormatException e3 = assertThrows(MolFormatException.class, importer::read);
        assertTrue(e3.getMessage().contains("atom references"), e3.getMessage());
        Molecule last = importer.read();
        assertEquals("last", last.getName());
        assertEquals(7, last.getAtom(0).getAtno());
        assertNull(importer.read());
    }

    @Test
    void bondFlagRules() throws IOException {
        assertEquals(3, BondReader.readBondOrder("T", 0));
        // Reading "A" drops the old order 2 but keeps the bits from 24 up: 2 | (5 << 24) becomes
        // AROMATIC | (5 << 24).
        assertEquals(MolBond.AROMATIC | (5 << 24), BondReader.readBondOrder("A", 2 | (5 << 24)));
        assertThrows(MolFormatException.class, () -> BondReader.readBondOrder("5", 0));
        assertEquals(MolBond.ANY, BondReader.readBondQueryType("Any", 1));
        // Setting "H" over UP gives DOWN with order 1 intact, so the UP bits do not survive.
        assertEquals(1 | StereoConstants.DOWN, BondReader.setStereoValue(1 | StereoConstants.UP, "H"));
        // Stereo value "6" maps to DOWN under the "MDL" convention; under any other convention
        // name the flags come back unchanged.
        assertEquals(1 | StereoConstants.DOWN, BondReader.readStereoValue(1, "MDL", "6"));
        assertEquals(1, BondReader.readStereoValue(1, "other", "6"));
        // Double-bond stereo appends the value after the four atom references.
        assertArrayEquals(new String[]{"a1", "a2", "a3", "a4", "T"},
                BondReader.readDbBondStereo(new String[]{"a1", "a2", "a3", "a4"}, "T"));
        assertThrows(MolFormatException.class, () -> BondReader.setStereoValue(0, "X"));
    }

    @Test
    void propertyDataTypesAndVersions() throws IOException {
        // Type names are accepted with or without the xsd: prefix, and a null type keeps the text
        // as a string.
        assertEquals(3, MPropHandler.stringToScalar("xsd:integer", "3").getPropValue());
        assertEquals(true, MPropHandler.stringToScalar("boolean", "true").getPropValue());
        assertEquals("x", MPropHandler.stringToScalar(null, "x").getPropValue());
        // The text is split on the given delimiter and must hold exactly the stated count: "1;2.5"
        // gives two doubles, while three values asked of "1 2" fail.
        assertArrayEquals(new double[]{1, 2.5}, (double[]) MPropHandler
                .stringToArray("xsd:double", "1;2.5", 2, ';').getPropValue());
        assertThrows(MolFormatException.class, () -> MPropHandler.stringToArray("xsd:double", "1 2", 3, -1));
        assertThrows(MolFormatException.class, () -> MPropHandler.stringToScalar("xsd:double", "x"));
        assertThrows(MolFormatException.class, () -> MPropHandler.stringToScalar("xsd:date", "x"));
        // "6.0 1.0" splits into file-format version "6.0" and generation version "1.0", and a
        // single token has no generation version.
        assertEquals("6.0", CMLExport.getFileFormatVersion("6.0 1.0"));
        assertEquals("1.0", CMLExport.getGenerationVersion("6.0 1.0"));
        assertNull(CMLExport.getGenerationVersion("5.2"));
        // null sorts lowest, parts compare as numbers (10.0 after 6.0), and a missing part counts
        // as zero (6 equals 6.0).
        assertEquals(-1, StringUtil.compareVersions(null, "6.0"));
        assertEquals(1, StringUtil.compareVersions("10.0", "6.0"));
        assertEquals(0, StringUtil.compareVersions("6", "6.0"));
        assertEquals(-1, StringUtil.compareVersions("5.12.1", "6.0"));
    }

    @Test
    void encodingFromDeclarationOrByteOrderMark() throws IOException {
        String cml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><cml><molecule title=\"\u00c4ther\"/></cml>";
        byte[] latin1 = cml.getBytes(StandardCharsets.ISO_8859_1);
        // The charset comes from the XML declaration, and without a declaration or byte-order mark
        // getEncoding returns null.
        assertEquals(StandardCharsets.ISO_8859_1, new MolInputStream(new ByteArrayInputStream(latin1), "cml").getEncoding());
        assertEquals("\u00c4ther", new CmlImportStax(new ByteArrayInputStream(latin1)).read().getName());
        byte[] utf8 = "<cml><molecule title=\"\u00c4ther\"/></cml>".getBytes(StandardCharsets.UTF_8);
        assertNull(new MolInputStream(new ByteArrayInputStream(utf8), "cml").getEncoding());
        byte[] bom = new byte[utf8.length + 3];
        // Adding these three bytes in front is what makes getEncoding report UTF-8.
        bom[0] = (byte) 0xef;
        bom[1] = (byte) 0xbb;
        bom[2] = (byte) 0xbf;
        System.arraycopy(utf8, 0, bom, 3, utf8.length);
        assertEquals(StandardCharsets.UTF_8, new MolInputStream(new ByteArrayInputStream(bom), "cml").getEncoding());
        assertEquals("\u00c4ther", new CmlImportStax(new ByteArrayInputStream(bom)).read().getName());
    }
}
