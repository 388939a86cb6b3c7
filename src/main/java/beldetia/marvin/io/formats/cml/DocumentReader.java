package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlowBasePoint;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRectanglePoint;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Document level steps of MRV reading: document attributes, page settings, and the references
 * of drawing points, resolved once the whole document is read. The set colors, font and line
 * thickness are kept as their attribute text.
 */
class DocumentReader {

    /**
     * Does for each structure of the document what CmlImportStax.finishMolecule does for a
     * molecule, except the steps readChemicalStruct has already done.
     */
    static void postProcessDocument(MDocument doc, boolean useSgroupAPO) throws IOException {
        for (int i = 0; i < doc.getObjectCount(); i++) {
            if (doc.getObject(i) instanceof MChemicalStruct) {
                Molecule mol = ((MChemicalStruct) doc.getObject(i)).getMoleculeGraph();
                if (!useSgroupAPO) {
                    MolImportUtil.convertRgroupAttachments(mol);
                }
                MolImportUtil.convertAttachments(mol.getGraphUnion());
                mol.setGUIContracted(false);
            }
        }
    }

    /**
     * Joins the drawing points to what they refer to: atom set points and electron flow base
     * points to atoms, mid points to their polyline and rectangle points to their rectangle,
     * found by id in innermostObjects. A reference that names nothing gives null.
     */
    static void endObjectReading(MDocument doc, Map innermostObjects, List<Object> atomSetPoints, List<Object> eFlowBasePoints) {
        if (atomSetPoints != null) {
            for (int i = 0; i < atomSetPoints.size(); i += 2) {
                String[] refs = AtomReader.getRefsArray((String) atomSetPoints.get(i + 1));
                MolAtom[] atoms = new MolAtom[refs.length];
                for (int j = 0; j < refs.length; j++) {
                    atoms[j] = findAtom(doc, refs[j]);
                }
                ((MAtomSetPoint) atomSetPoints.get(i)).setAtoms(atoms);
            }
        }
        if (eFlowBasePoints != null) {
            for (int i = 0; i < eFlowBasePoints.size(); i += 2) {
                ((MEFlowBasePoint) eFlowBasePoints.get(i)).setAtom(findAtom(doc, (String) eFlowBasePoints.get(i + 1)));
            }
        }
        for (int i = 0; i < doc.getObjectCount(); i++) {
            if (doc.getObject(i) instanceof MPolyline) {
                MPoint[] points = ((MPolyline) doc.getObject(i)).getPoints();
                for (int j = 0; j < points.length; j++) {
                    if (points[j] instanceof MTempMidPoint) {
                        MTempMidPoint p = (MTempMidPoint) points[j];
                        Object line = innermostObjects.get(p.text);
                        points[j] = new MMidPoint(line instanceof MPolyline ? (MPolyline) line : null,
                                p.getPositionInPolyline(), p.getX(), p.getY(), p.getZ());
                    } else if (points[j] instanceof MTempRectanglePoint) {
                        MTempRectanglePoint p = (MTempRectanglePoint) points[j];
                        Object rect = innermostObjects.get(p.text);
                        points[j] = new MRectanglePoint(rect instanceof MRectangle ? (MRectangle) rect : null,
                                p.getPositionInRect(), p.getX(), p.getY(), p.getZ());
                    }
                }
            }
        }
    }

    /**
     * Finds the atom of a reference "mK.aN", or "aN" in the main molecule graph: atom N of the
     * K-th structure of the document. The reader keeps no molecule or atom ids, so these are
     * taken as positions, as MRV writers number them.
     */
    private static MolAtom findAtom(MDocument doc, String ref) {
        int dot = ref.indexOf('.');
        Molecule mol = doc.getMainMoleculeGraph();
        if (dot >= 0) {
            int k = readPosition(ref.substring(0, dot), 'm');
            mol = null;
            for (int i = 0; i < doc.getObjectCount(); i++) {
                if (doc.getObject(i) instanceof MChemicalStruct && --k == 0) {
                    mol = ((MChemicalStruct) doc.getObject(i)).getMoleculeGraph();
                }
            }
        }
        int n = readPosition(ref.substring(dot + 1), 'a');
        if (mol == null || n < 1 || n > mol.getGraphUnion().getAtomCount()) {
            return null;
        }
        return mol.getGraphUnion().getAtom(n - 1);
    }

    /**
     * Returns N of an id made of the prefix and the number N, else -1.
     */
    private static int readPosition(String id, char prefix) {
        if (id.length() < 2 || id.charAt(0) != prefix) {
            return -1;
        }
        try {
            return Integer.parseInt(id.substring(1));
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    static String readSetRGB(String value, String attrName, int n) {
        return value;
    }

    static void setAtomSetRGB(MDocument doc, String rgb) {
        doc.setAtomSetRGB(rgb);
    }

    static void setAtomSetFont(MDocument doc, String font) {
        doc.setAtomSetFont(font);
    }

    static void setBondSetRGB(MDocument doc, String rgb) {
        doc.setBondSetRGB(rgb);
    }

    static void setExtraLabelSetRGB(MDocument doc, String rgb) {
        doc.setExtraLabelSetRGB(rgb);
    }

    static void setBondSetThickness(MDocument doc, String thickness) {
        doc.setBondSetThickness(thickness);
    }

    /**
     * The page settings below change only when their attribute is present.
     */
    static void setPageEnabled(PageSettings settings, String value) {
        if (value != null) {
            settings.setEnabled(Boolean.parseBoolean(value.trim()));
        }
    }

    static void setSelectedPage(PageSettings settings, String value) throws MolFormatException {
        Integer n = ReaderUtil.getTagPropertyAsInteger(value);
        if (n != null) {
            settings.setSelectedPage(n);
        }
    }

    static void setColumnCount(PageSettings settings, String value) throws MolFormatException {
        Integer n = ReaderUtil.getTagPropertyAsInteger(value);
        if (n != null) {
            settings.setColumnCount(n);
        }
    }

    static void setRowCount(PageSettings settings, String value) throws MolFormatException {
        Integer n = ReaderUtil.getTagPropertyAsInteger(value);
        if (n != null) {
            settings.setRowCount(n);
        }
    }
}
