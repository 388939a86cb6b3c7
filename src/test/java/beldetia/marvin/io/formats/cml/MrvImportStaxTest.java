/*
 * Verifies the MRV reader at document level on classpath resources. Each readDocument call yields
 * an MDocument whose main molecule graph is its first structure; drawing objects such as
 * polylines, text boxes and electron flows are document objects whose points refer to atoms or to
 * other objects by identity. The tests also cover header GUI properties, page settings, view
 * properties, R-group members and logic, and molecule movies. Recovery after a broken record is
 * checked too, along with MrvInputStream's rewriting of a space character entity when a read
 * splits it.
 */
package beldetia.marvin.io.formats.cml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolFormatException;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MEFlowBasePoint;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.graphics.MTextBox;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MrvImportStaxTest {

    private static MrvImportStax open(String name) throws IOException {
        return new MrvImportStax(MrvImportStaxTest.class.getResourceAsStream(name));
    }

    /**
     * Collects documents until readDocument returns null, and the importer is left open.
     */
    private static List<MDocument> readDocuments(String name) throws IOException {
        MrvImportStax importer = open(name);
        List<MDocument> docs = new ArrayList<MDocument>();
        for (MDocument d = importer.readDocument(); d != null; d = importer.readDocument()) {
            docs.add(d);
        }
        return docs;
    }

    @Test
    void readsDocumentWithDrawingObjectsAndHeader() throws IOException {
        MrvImportStax importer = open("document.mrv");
        MDocument doc = importer.readDocument();
        Molecule mol = doc.getMainMoleculeGraph();
        assertEquals("ethanol", mol.getName());
        assertEquals(3, mol.getAtomCount());
        assertEquals(2, mol.getBondCount());
        assertEquals(5, doc.getObjectCount());
        // The first object is the structure holding the very same molecule instance as the main
        // graph.
        assertSame(mol, ((MChemicalStruct) doc.getObject(0)).getMoleculeGraph());

        MPolyline arrow = (MPolyline) doc.getObject(1);
        assertEquals("0.8", arrow.getAttribute("headLength"));
        assertEquals(2, arrow.getPoints().length);
        // Drawing attributes come back as strings such as "0.8", while point coordinates are
        // numbers.
        assertEquals(5, arrow.getPoints()[1].getX());
        assertEquals("Heat", ((MTextBox) doc.getObject(2)).getAttribute("text"));

        MPoint[] flow = ((MEFlow) doc.getObject(3)).getPoints();
        // Electron-flow points refer to the main molecule's own atoms by identity.
        assertSame(mol.getAtom(0), ((MEFlowBasePoint) flow[0]).getAtom());
        assertArrayEquals(new Object[]{mol.getAtom(1), mol.getAtom(2)}, ((MAtomSetPoint) flow[1]).getAtoms());

        MPropertyContainer gui = importer.getGlobalGUIProperties();
        assertEquals(2, gui.size());
        assertEquals(true, gui.get("showH").getPropValue());
        assertEquals(1.5, gui.get("zoom").getPropValue());

        // A fresh reader's read gives only the main molecule of the first document.
        Molecule read = open("document.mrv").read();
        assertEquals("ethanol", read.getName());
        assertEquals(3, read.getAtomCount());
    }

    @Test
    void firstStructureIsMainGraphOthersAreObjects() throws IOException {
        // The second document has two structures, and its polyline's atom-set point must refer to
        // an atom of the second one.
        MDocument doc = readDocuments("document.mrv").get(1);
        assertEquals("first", doc.getMainMoleculeGraph().getName());
        List<String> structs = new ArrayList<String>();
        Molecule last = null;
        MPolyline line = null;
        for (int i = 0; i < doc.getObjectCount(); i++) {
            if (doc.getObject(i) instanceof MChemicalStruct) {
                last = ((MChemicalStruct) doc.getObject(i)).getMoleculeGraph();
                structs.add(last.getName());
            } else if (doc.getObject(i) instanceof MPolyline) {
                line = (MPolyline) doc.getObject(i);
            }
        }
        assertEquals(List.of("first", "second"), structs);
        assertSame(last.getAtom(1), ((MAtomSetPoint) line.getPoints()[0]).getAtoms()[0]);

        MMoleculeMovie movie = doc.getMoleculeMovie();
        assertEquals(2, movie.getFrameCount());
        assertEquals("frame2", movie.getFrame(1).getName());
    }

    @Test
    void joinsMidAndRectanglePointsToTheirObjects() throws IOException {
        MDocument doc = readDocuments("document.mrv").get(0);
        MPoint[] points = ((MPolyline) doc.getObject(4)).getPoints();
        MMidPoint mid = (MMidPoint) points[0];
        MRectanglePoint corner = (MRectanglePoint) points[1];
        // No MTempMidPoint or MTempRectanglePoint may remain in the finished document; the points
        // must be the final types, linked to objects 1 and 2.
        assertTrue(!(mid instanceof MTempMidPoint) && !(corner instanceof MTempRectanglePoint));
        assertSame(doc.getObject(1), mid.getLine());
        assertEquals(0, mid.getPositionInPolyline());
        assertSame(doc.getObject(2), corner.getRect());
        // The midpoint lies on segment 0 of the arrow, and the corner is position 2 of the text
        // box.
        assertEquals(2, corner.getPositionInRect());
    }

    @Test
    void readsPageSettingsAndViewProperties() throws IOException {
        MDocument doc = readDocuments("document.mrv").get(0);
        PageSettings page = doc.getPageSettings();
        assertTrue(page.isEnabled());
        assertEquals(20, page.getWidth());
        assertEquals(1.5, page.getLeftMargin());
        // viewEulerAngles arrives as a double array of three angles.
        assertArrayEquals(new double[]{10, 20, 30}, (double[]) doc.properties().get("viewEulerAngles").getPropValue());
        assertEquals(0.5, doc.properties().get("scale").getPropValue());
    }

    @Test
    void readsRgroupMembersAndRlogic() throws IOException {
        RgMolecule rg = (RgMolecule) readDocuments("document.mrv").get(2).getMainMoleculeGraph();
        assertEquals("core", rg.getRoot().getName());
        assertEquals(2, rg.getRgroupMemberCount(1));
        assertEquals("methyl", rg.getRgroupMember(1, 0).getName());
        assertEquals("chloro", rg.getRgroupMember(1, 1).getName());
        // R1 logic: if-then target 2, rest-H on, occurrence range ">0".
        assertEquals(2, rg.getRlogicIfThen(1));
        assertTrue(rg.isRlogicRestH(1));
        assertEquals(">0", rg.getRlogicRange(1));
    }

    @Test
    void badRecordFailsAndNextRecordIsRead() throws IOException {
        // records.mrv holds a good document, two that fail (the second with an atom-reference
        // message), a bare one whose only object is its structure, and then the end.
        MrvImportStax importer = open("records.mrv");
        assertEquals("good", importer.readDocument().getMainMoleculeGraph().getName());
        assertThrows(MolFormatException.class, importer::readDocument);
        MolFormatException oneEnd = assertThrows(MolFormatException.class, importer::readDocument);
        assertTrue(oneEnd.getMessage().contains("atom references"), oneEnd.getMessage());
        MDocument bare = importer.readDocument();
        assertEquals("bare", bare.getMainMoleculeGraph().getName());
        assertEquals(1, bare.getObjectCount());
        assertNull(importer.readDocument());

        // An mprop without a value makes the header fail only when the GUI properties are
        // requested.
        String head = "<cml><MHead><MarvinGUI><mprop name=\"zoom\"/></MarvinGUI></MHead></cml>";
        MrvImportStax noValue = new MrvImportStax(new ByteArrayInputStream(head.getBytes(StandardCharsets.UTF_8)));
        assertThrows(MolFormatException.class, noValue::getGlobalGUIProperties);
    }

    @Test
    void spaceEntitySplitByReadsIsDecoded() throws IOException {
        MrvInputStream in = new MrvInputStream(new ByteArrayInputStream("abc&#32;d".getBytes(StandardCharsets.US_ASCII)));
        byte[] b = new byte[5];
        assertEquals(5, in.read(b, 0, 5));
        assertEquals("abc\\u", new String(b, StandardCharsets.US_ASCII));
        assertEquals(5, in.read(b, 0, 5));
        assertEquals("0020d", new String(b, StandardCharsets.US_ASCII));

        // A lone & that does not begin the entity passes through unchanged when read one byte at a
        // time.
        MrvInputStream single = new MrvInputStream(new ByteArrayInputStream("a&b".getBytes(StandardCharsets.US_ASCII)));
        StringBuilder sb = new StringBuilder();
        for (int c = single.read(); c != -1; c = single.read()) {
            sb.append((char) c);
        }
        assertEquals("a&b", sb.toString());
    }
}
