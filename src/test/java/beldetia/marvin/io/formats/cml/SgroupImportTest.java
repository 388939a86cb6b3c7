/*
 * Tests how CmlImportStax reads S-groups from CML records into Molecule objects. Covered are
 * contracted superatoms with attachment points and leaving group atoms, multiple and
 * repeating-unit groups with brackets, data and multicenter groups, mixtures with their
 * components, R-atoms and link nodes, and an unknown S-group role. Most tests read one record of
 * the shared resource sgroups.cml through record(n), which skips the records before it.
 * checkContractedPhenyl holds the superatom checks shared by two source files, so both are held to
 * the same structure.
 */
package beldetia.marvin.io.formats.cml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolFormatException;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class SgroupImportTest {

    /**
     * The resource name is resolved relative to this class's package, and the importer is built on
     * that stream.
     */
    private static CmlImportStax open(String name) throws IOException {
        return new CmlImportStax(SgroupImportTest.class.getResourceAsStream(name));
    }

    /** Returns record n (from 0) of sgroups.cml. */
    private static Molecule record(int n) throws IOException {
        // Each call opens a new importer and reads and discards the n records before the wanted
        // one, so the tests do not depend on each other's read position. For example, record(2)
        // reads two records and returns the third.
        CmlImportStax importer = open("sgroups.cml");
        for (int i = 0; i < n; i++) {
            importer.read();
        }
        return importer.read();
    }

    /**
     * Checks a contracted Ph superatom S-group in place of atom 1, bonded to atom 0 by bond 0,
     * and the leaving group atom 2.
     */
    private static SuperatomSgroup checkContractedPhenyl(Molecule mol) {
        assertEquals(3, mol.getAtomCount());
        // The leaving group stays in the molecule as a hydrogen atom at index 2 with x = 3. Only
        // the ring atoms leave the molecule.
        assertTrue(mol.getAtom(2) instanceof LeavingGroupAtom);
        assertEquals(1, mol.getAtom(2).getAtno());
        assertEquals(3, mol.getAtom(2).getX());
        assertEquals(1, mol.getSgroupCount());
        SuperatomSgroup sg = (SuperatomSgroup) mol.getSgroup(0);
        assertEquals("Ph", sg.getSubscript());
        assertTrue(sg.isContracted());
        assertEquals(6, sg.getAtomCount());
        // When contracted, all six ring carbons belong to the S-group but not to the molecule,
        // which sees only the superatom.
        for (int i = 0; i < 6; i++) {
            assertEquals(6, sg.getAtom(i).getAtno());
            assertFalse(mol.contains(sg.getAtom(i)));
        }
        // The superatom takes atom index 1, at x = 1.5, and bond 0 now joins atom 0 to that
        // superatom rather than to a ring carbon.
        assertSame(sg.getSuperAtom(), mol.getAtom(1));
        assertEquals(1.5, sg.getSuperAtom().getX());
        assertEquals(1, mol.getBondCount());
        assertSame(sg.getSuperAtom(), mol.getBond(0).getOtherAtom(mol.getAtom(0)));
        assertEquals(1, sg.getAttachmentPointCount());
        AttachmentPoint ap = sg.getAttachmentPoint(0);
        // The single attachment point sits on ring atom 1, has order 1, and refers to the
        // molecule's bond 0, which crosses from the superatom to atom 0.
        assertSame(sg.getAtom(1), ap.getAtom());
        assertEquals(1, ap.getOrder());
        assertSame(mol.getBond(0), ap.getBond());
        return sg;
    }

    @Test
    void readsContractedSuperatom() throws IOException {
        Molecule mol = record(0);
        assertEquals("phenol", mol.getName());
        SuperatomSgroup sg = checkContractedPhenyl(mol);
        // In record 0 the attach value of the ring atom stays 0. The attachment is described only
        // by the attachment point checked above.
        assertEquals(0, sg.getAtom(1).getAttach());
        assertEquals(0, sg.getBracketCount());
    }

    @Test
    void attachmentPointArrayFromVersion6WithLeavingGroup() throws IOException {
        // superatom6.cml holds a single record, which is why the second read() below returns null.
        CmlImportStax importer = open("superatom6.cml");
        Molecule mol = importer.read();
        SuperatomSgroup sg = checkContractedPhenyl(mol);
        // the attachmentPoint attribute on a3 is not read from version 6.0
        assertEquals(0, sg.getAtom(0).getAttach());
        // The attachment point is linked to the molecule's hydrogen at index 2 as its leaving
        // group atom.
        assertSame(mol.getAtom(2), sg.getAttachmentPoint(0).getLeavingGroupAtom());
        assertNull(importer.read());
    }

    @Test
    void multipleAndRepeatingUnitSgroupsWithBrackets() throws IOException {
        Molecule mol = record(1);
        assertEquals(3, mol.getSgroupCount());
        MultipleSgroup mul = (MultipleSgroup) mol.getSgroup(0);
        assertEquals("3", mul.getSubscript());
        // The multiple S-group spans atoms 1 and 2, but only atom 1 is its repeating unit. Its
        // subscript "3" is the multiplier text.
        assertArrayEquals(new MolAtom[]{mol.getAtom(1), mol.getAtom(2)}, mul.getAtomArray());
        assertEquals(1, mul.getRepeatingUnitAtomCount());
        assertSame(mol.getAtom(1), mul.getRepeatingUnitAtom(0));
        assertEquals(1, mul.getBracketCount());
        // Bracket type is kept as a string attribute, and the second bracket point has x = 2.5.
        assertEquals("SQUARE", mul.getBracket(0).getAttribute("type"));
        assertEquals(2.5, mul.getBracket(0).getPoints()[1].getX());

        RepeatingUnitSgroup sru = (RepeatingUnitSgroup) mol.getSgroup(1);
        assertEquals(SgroupType.SRU.ordinal(), sru.getType());
        assertEquals("n", sru.getSubscript());
        assertEquals(2, sru.getConnectivity());
        assertArrayEquals(new MolAtom[]{mol.getAtom(3)}, sru.getAtomArray());
        // The crossing bonds are 2 then 3, and the bond correspondence lists the same two bonds in
        // reverse order.
        assertArrayEquals(new Object[]{mol.getBond(2), mol.getBond(3)}, sru.getCrossingBonds());
        assertArrayEquals(new Object[]{mol.getBond(3), mol.getBond(2)}, sru.getBondCorrespondence());
        // Points 0 and 2 are opposite corners of the bracket box, from (2.5, 0.5) to (3.5, -0.5)
        // around atom 3.
        MPoint[] box = sru.getBracket(0).getPoints();
        assertEquals(2.5, box[0].getX());
        assertEquals(0.5, box[0].getY());
        assertEquals(3.5, box[2].getX());
        assertEquals(-0.5, box[2].getY());

        RepeatingUnitSgroup copolymer = (RepeatingUnitSgroup) mol.getSgroup(2);
        // The copolymer is also read as a RepeatingUnitSgroup, told apart only by its type
        // ordinal, with subtype 2.
        assertEquals(SgroupType.COPOLYMER.ordinal(), copolymer.getType());
        assertEquals(2, copolymer.getSubType());
        assertEquals(1, copolymer.getBracketCount());
    }

    @Test
    void dataAndMulticenterSgroupsComeInIdOrder() throws IOException {
        // The data group comes first and the multicenter group second, which is the order of their
        // ids. Neither has brackets.
        Molecule mol = record(2);
        assertEquals(2, mol.getSgroupCount());
        DataSgroup data = (DataSgroup) mol.getSgroup(0);
        assertEquals("pKa", data.getFieldName());
        assertEquals("4.8", data.getData());
        assertEquals("pH", data.getUnits());
        assertFalse(data.isAbsolutePlacement());
        assertArrayEquals(new MolAtom[]{mol.getAtom(0)}, data.getAtomArray());
        MulticenterSgroup mc = (MulticenterSgroup) mol.getSgroup(1);
        // The multicenter group's central atom is atom 0, the same atom the data group is attached
        // to, and it counts three atoms.
        assertSame(mol.getAtom(0), mc.getCentralAtom());
        assertEquals(3, mc.getAtomCount());
        assertEquals(0, data.getBracketCount());
        assertEquals(0, mc.getBracketCount());
    }

    @Test
    void mixtureWithoutAtomsTakesThoseOfItsComponents() throws IOException {
        // The mixture comes after its two components. It lists them as children in the same order,
        // and each component points back to it as its parent.
        Molecule mol = record(3);
        assertEquals(3, mol.getSgroupCount());
        Sgroup mixture = mol.getSgroup(2);
        assertEquals(SgroupType.MIXTURE.ordinal(), mixture.getType());
        assertEquals(2, mixture.getChildSgroupCount());
        for (int i = 0; i < 2; i++) {
            assertEquals(SgroupType.COMPONENT.ordinal(), mol.getSgroup(i).getType());
            assertSame(mol.getSgroup(i), mixture.getChildSgroup(i));
            assertSame(mixture, mol.getSgroup(i).getParentSgroup());
        }
        assertEquals(2, mol.getSgroup(1).getAtomCount());
        // The mixture has no atoms of its own in the record, so it takes those of its components.
        // Three is their total, two of which come from component 1.
        assertEquals(3, mixture.getAtomCount());
        MPoint corner = mixture.getBracket(0).getPoints()[0];
        assertEquals(-0.5, corner.getX());
        assertEquals(1.5, corner.getY());
    }

    @Test
    void rgroupAndLinkNodeReferences() throws IOException {
        // Atom 2 is an R-atom with R-group 1, while atom 1 is a link node repeated 1 to 3 times
        // between its outer atoms 0 and 3. Atom 0 is not a link node, so its maximum is 0 and it
        // has no outer atoms.
        Molecule mol = record(4);
        MolAtom r = mol.getAtom(2);
        assertEquals(MolAtom.RGROUP, r.getAtno());
        assertEquals(1, r.getRgroup());
        assertEquals(0, mol.getAtom(1).getRgroup());
        // an R atom with an R-group is a member of its S-group, not a superatom
        assertEquals(1, mol.getSgroupCount());
        assertArrayEquals(new MolAtom[]{r}, mol.getSgroup(0).getAtomArray());
        assertEquals("R1 here", ((DataSgroup) mol.getSgroup(0)).getData());

        MolAtom node = mol.getAtom(1);
        assertEquals(1, node.getMinRepetitions());
        assertEquals(3, node.getMaxRepetitions());
        assertArrayEquals(new MolAtom[]{mol.getAtom(0), mol.getAtom(3)}, node.getLinkNodeOuters());
        assertEquals(0, mol.getAtom(0).getMaxRepetitions());
        assertNull(mol.getAtom(0).getLinkNodeOuters());
    }

    @Test
    void unknownRoleNamesIdAndRole() throws IOException {
        // Record 5 has an S-group with an unrecognised role. The error names both its id and its
        // role, and the next read() returns null, so the failing record is the file's last.
        CmlImportStax importer = open("sgroups.cml");
        for (int i = 0; i < 5; i++) {
            importer.read();
        }
        MolFormatException e = assertThrows(MolFormatException.class, importer::read);
        assertTrue(e.getMessage().contains("id = sg1"), e.getMessage());
        assertTrue(e.getMessage().contains("role = FooSgroup"), e.getMessage());
        assertNull(importer.read());
    }
}
