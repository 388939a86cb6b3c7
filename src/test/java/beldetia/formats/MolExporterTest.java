/*
 * Tests molecule export to MRV and CML by writing molecules out and reading them back with the
 * stream importers. Each round trip exports one molecule to bytes, reads exactly one record back,
 * and compares it field by field with assertSameMolecule. The tests cover the exact text layout
 * and escaping, 3D and aromatic records, reactions and an R-group root. They also check that the
 * streaming exporter and the MolExporterIFace path write identical files, and that unknown or
 * non-exportable formats are rejected.
 */
package beldetia.formats;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.core.io.MolExporterIFace;
import beldetia.formats.util.MolExporterUtil;
import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.marvin.io.formats.cml.CmlImportStax;
import beldetia.marvin.io.formats.cml.MrvImportStax;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MolExporterTest {

    private static List<Molecule> read(InputStream in, String format) throws IOException {
        // "mrv" picks the MRV reader, and any other format name falls back to the CML reader.
        MoleculeImporterIface importer = format.equals("mrv") ? new MrvImportStax(in) : new CmlImportStax(in);
        List<Molecule> mols = new ArrayList<Molecule>();
        // Reads until the importer returns null, so every record in the stream is collected in
        // order.
        for (Molecule m = importer.read(); m != null; m = importer.read()) {
            mols.add(m);
        }
        importer.close();
        return mols;
    }

    private static List<Molecule> read(String resource, String format) throws IOException {
        // The resource is resolved relative to this class's package unless it starts with "/".
        return read(MolExporterTest.class.getResourceAsStream(resource), format);
    }

    /** Exports the molecule and reads the one record back. */
    private static Molecule roundTrip(Molecule mol, String format) throws IOException {
        // Requiring exactly one record catches exports that split or duplicate the molecule.
        List<Molecule> mols = read(new ByteArrayInputStream(MolExporter.exportToBinFormat(mol, format)), format);
        assertEquals(1, mols.size());
        return mols.get(0);
    }

    /**
     * Compares name, dimension, atoms, bonds and properties; the failure message includes the
     * molecule name and the atom or bond index.
     */
    private static void assertSameMolecule(Molecule expected, Molecule actual) {
        String name = expected.getName();
        assertEquals(name, actual.getName());
        assertEquals(expected.getDim(), actual.getDim(), name);
        assertEquals(expected.getAtomCount(), actual.getAtomCount(), name);
        for (int i = 0; i < expected.getAtomCount(); i++) {
            MolAtom e = expected.getAtom(i);
            MolAtom a = actual.getAtom(i);
            // Packing the atom fields into one double array lets a single assertion report every
            // field of a mismatched atom.
            assertArrayEquals(new double[]{e.getAtno(), e.getX(), e.getY(), e.getZ(), e.getCharge(), e.getMassno(), e.getAtomMap(), e.getRadical()},
                    new double[]{a.getAtno(), a.getX(), a.getY(), a.getZ(), a.getCharge(), a.getMassno(), a.getAtomMap(), a.getRadical()},
                    name + " atom " + i);
        }
        assertEquals(expected.getBondCount(), actual.getBondCount(), name);
        for (int i = 0; i < expected.getBondCount(); i++) {
            MolBond e = expected.getBond(i);
            MolBond a = actual.getBond(i);
            // Bond ends are compared by atom index, not identity, because the read-back molecule
            // has its own atom objects.
            assertArrayEquals(new int[]{expected.indexOf(e.getAtom1()), expected.indexOf(e.getAtom2()), e.getFlags()},
                    new int[]{actual.indexOf(a.getAtom1()), actual.indexOf(a.getAtom2()), a.getFlags()}, name + " bond " + i);
        }
        MPropertyContainer ep = expected.properties();
        // Keys are compared as arrays, so property order must also survive the round trip.
        assertArrayEquals(ep.getKeys(), actual.properties().getKeys(), name);
        for (String key : ep.getKeys()) {
            // deepEquals compares array values such as double[] by content rather than by
            // reference.
            assertTrue(Objects.deepEquals(ep.get(key).getPropValue(), actual.properties().get(key).getPropValue()), key);
        }
    }

    @Test
    void exportsIndentedMrvAndCmlThatReadBack() throws IOException {
        Molecule mol = read("two.mrv", "mrv").get(0);
        assertEquals("probe & label", mol.getName());
        assertEquals(13, mol.getAtom(1).getMassno());
        assertEquals(2, mol.getAtom(1).getAtomMap());
        assertEquals(1, mol.getAtom(3).getCharge());
        assertEquals(MolAtom.RAD1, mol.getAtom(4).getRadical());
        // Only the STEREO1 bits of the flags are checked, masking out the bond's other flag bits.
        assertEquals(StereoConstants.UP, mol.getBond(0).getFlags() & StereoConstants.STEREO1_MASK);
        assertEquals(StereoConstants.DOWN, mol.getBond(5).getFlags() & StereoConstants.STEREO1_MASK);
        assertEquals(MolBond.AROMATIC, mol.getBond(3).getType());
        assertEquals("made by hand <1>", mol.properties().get("source").getPropValue());
        // Exactly three properties are read, so none are lost or added on import.
        assertEquals(3, mol.properties().size());

        String mrv = MolExporter.exportToFormat(mol, "mrv");
        // The exact prefix checks the XML header, the MDocument and MChemicalStruct wrapping, two
        // spaces of indentation per level, and the escaping of & in the title.
        assertTrue(mrv.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cml version=\"6.0 1.0\">\n<MDocument>\n"
                + "  <MChemicalStruct>\n    <molecule title=\"probe &amp; label\">\n      <propertyList>\n"), mrv);
        // The binary export must equal the UTF-8 bytes of the text export.
        assertArrayEquals(mrv.getBytes(StandardCharsets.UTF_8), MolExporter.exportToBinFormat(mol, "mrv"));
        assertSameMolecule(mol, roundTrip(mol, "mrv"));

        String cml = MolExporter.exportToFormat(mol, "cml");
        // In CML the molecule sits at column zero directly under the root element, with no
        // document wrapper.
        assertTrue(cml.contains("\">\n<molecule title=\"probe &amp; label\">\n  <propertyList>\n"), cml);
        assertFalse(cml.contains("MDocument"), cml);
        assertSameMolecule(mol, roundTrip(mol, "cml"));
    }

    @Test
    void threeDimensionalAndAromaticMoleculesReadBack() throws IOException {
        List<Molecule> mols = read("/beldetia/marvin/io/formats/cml/records.cml", "cml");
        // Every record is round-tripped through both formats, and each result is compared with the
        // record as first read.
        for (String format : new String[]{"mrv", "cml"}) {
            for (Molecule mol : mols) {
                assertSameMolecule(mol, roundTrip(mol, format));
            }
        }
        // Record 1 is three-dimensional, so the round trips above also compared its z coordinates.
        assertEquals(3, mols.get(1).getDim());
    }

    @Test
    void reactionAndRgroupRootReadBack() throws IOException {
        RxnMolecule rxn = (RxnMolecule) read("/beldetia/marvin/io/formats/cml/reaction.cml", "cml").get(0);
        for (String format : new String[]{"mrv", "cml"}) {
            RxnMolecule back = (RxnMolecule) roundTrip(rxn, format);
            assertEquals("esterification", back.getName());
            // Reactants, products and agents are compared component by component, in order.
            for (int type : new int[]{RxnMolecule.REACTANTS, RxnMolecule.PRODUCTS, RxnMolecule.AGENTS}) {
                assertEquals(rxn.getComponentCount(type), back.getComponentCount(type), format);
                for (int i = 0; i < rxn.getComponentCount(type); i++) {
                    assertSameMolecule(rxn.getComponent(type, i), back.getComponent(type, i));
                }
            }
            assertEquals(2, back.getComponentCount(RxnMolecule.REACTANTS));
            assertEquals(3, back.getReactionArrowType(), format);
            // The arrow runs from (4, 0.5) to (6.5, 0.5), and both ends must survive each format.
            assertArrayEquals(new double[]{4, 0.5, 6.5, 0.5}, new double[]{back.getReactionArrow()[0].x,
                    back.getReactionArrow()[0].y, back.getReactionArrow()[1].x, back.getReactionArrow()[1].y}, format);
        }

        List<Molecule> mols = read("two.mrv", "mrv");
        RgMolecule rg = new RgMolecule();
        rg.setRoot(mols.get(1));
        rg.addRgroup(1, mols.get(0));
        // The single record read back from the R-group molecule is compared with its root, the
        // second molecule of two.mrv.
        assertSameMolecule(mols.get(1), roundTrip(rg, "mrv"));
    }

    @Test
    void writesTwoMoleculesThroughExporterAndInterface(@TempDir Path dir) throws IOException {
        List<Molecule> mols = read("two.mrv", "mrv");
        Path first = dir.resolve("first.mrv");
        // Writes both molecules into one MRV file through the streaming exporter.
        MolExporter exporter = new MolExporter(new FileOutputStream(first.toFile()), "mrv");
        exporter.write(mols.get(0));
        exporter.write(mols.get(1));
        exporter.close();
        List<Molecule> back = new ArrayList<Molecule>();
        try (MolImporter importer = new MolImporter(first.toString())) {
            // The importer works out the format from the file it opens, and here must report
            // "mrv".
            assertEquals("mrv", importer.getFormat());
            for (Molecule m : importer) {
                back.add(m);
            }
        }
        assertEquals(2, back.size());
        assertSameMolecule(mols.get(0), back.get(0));
        assertSameMolecule(mols.get(1), back.get(1));

        MolExporterIFace iface = new MolExporterUtil();
        // The interface exporter reports itself initialized only after setFileAndOptions has given
        // it a file and format.
        assertFalse(iface.isInitialized());
        Path second = dir.resolve("second.mrv");
        iface.setFileAndOptions(second.toString(), "mrv");
        assertTrue(iface.isInitialized());
        iface.write(mols.get(0));
        iface.write(mols.get(1));
        iface.close();
        // Both write paths must produce byte-for-byte the same file for the same two molecules.
        assertArrayEquals(Files.readAllBytes(first), Files.readAllBytes(second));
    }

    @Test
    void unknownOrNonExportableFormatIsAnError() {
        MolFormatException e = assertThrows(MolFormatException.class, () -> MolExporter.exportToFormat(new Molecule(), "xyz"));
        // The message must name the rejected format in quotes.
        assertTrue(e.getMessage().contains("\"xyz\""), e.getMessage());
        // "smiles" is rejected when the exporter is constructed, before any molecule is written.
        assertThrows(MolFormatException.class, () -> new MolExporter(new ByteArrayOutputStream(), "smiles"));
    }
}
