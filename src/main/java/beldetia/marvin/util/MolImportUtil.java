package beldetia.marvin.util;

import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Steps run on a molecule after it is read.
 */
public class MolImportUtil {
    /** Distance of generated brackets from the outermost atoms. */
    private static final double BRACKET_MARGIN = 0.5;

    /**
     * Turns the attachment values read on atoms into R-group attachment points. An atom keeps
     * its R-group attachment point as its attachment value, so there is nothing to turn.
     */
    public static void convertRgroupAttachments(Molecule mol) {
    }

    /**
     * Turns the attachment values read on the atoms of superatom S-groups into attachment points
     * of the S-groups, in the order of the values; the attachment point of the n-th order gets
     * the n-th bond of the superatom as its crossing bond. The S-groups are those of the
     * molecules that hold the atoms of the graph union.
     */
    public static void convertAttachments(Molecule graphUnion) {
        Set<Molecule> mols = new LinkedHashSet<Molecule>();
        mols.add(graphUnion);
        for (int i = 0; i < graphUnion.getAtomCount(); i++) {
            if (graphUnion.getAtom(i).getParent() != null) {
                mols.add(graphUnion.getAtom(i).getParent());
            }
        }
        for (Molecule mol : mols) {
            for (int i = 0; i < mol.getSgroupCount(); i++) {
                if (mol.getSgroup(i) instanceof SuperatomSgroup) {
                    convertAttachments((SuperatomSgroup) mol.getSgroup(i));
                }
            }
        }
    }

    private static void convertAttachments(SuperatomSgroup sg) {
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        for (int i = 0; i < sg.getAtomCount(); i++) {
            if (sg.getAtom(i).getAttach() != 0) {
                atoms.add(sg.getAtom(i));
            }
        }
        atoms.sort((a, b) -> a.getAttach() - b.getAttach());
        SgroupAtom superAtom = sg.getSuperAtom();
        for (int j = 0; j < atoms.size(); j++) {
            MolAtom atom = atoms.get(j);
            SuperatomSgroupUtil.addAttachmentPoint(sg, new AttachmentPoint(atom, atom.getAttach(), null));
            if (j < superAtom.getBondCount()) {
                SuperatomSgroupUtil.setCrossingBond(sg, atom.getAttach(), superAtom.getBond(j));
            }
            atom.setAttach(0, null);
        }
    }

    /**
     * Fixes reactions read from Beilstein RDF files. No such files are read here, so there is
     * nothing to fix.
     */
    public static void fixBeilsteinRDF(Molecule mol) {
    }

    /**
     * Puts into the molecule the S-groups that got no atoms of their own but are parents of its
     * S-groups (as a mixture of its components): each takes the atoms of its descendants.
     */
    public static void reparentEmptySgroups(Molecule mol) {
        List<Sgroup> empty = new ArrayList<Sgroup>();
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            for (Sgroup p = mol.getSgroup(i).getParentSgroup(); p != null; p = p.getParentSgroup()) {
                if (mol.indexOf(p) < 0 && !empty.contains(p)) {
                    empty.add(p);
                }
            }
        }
        for (Sgroup sg : empty) {
            addDescendantAtoms(mol, sg, sg);
        }
    }

    private static void addDescendantAtoms(Molecule mol, Sgroup to, Sgroup sg) {
        for (int i = 0; i < sg.getChildSgroupCount(); i++) {
            Sgroup child = sg.getChildSgroup(i);
            for (int j = 0; j < child.getAtomCount(); j++) {
                mol.setSgroupParent(child.getAtom(j), to, true);
            }
            addDescendantAtoms(mol, to, child);
        }
    }

    /**
     * Makes a bracket for each S-group that has atoms but no bracket, other than superatom, data
     * and multicenter S-groups, which are shown without brackets: the rectangle around its atoms,
     * BRACKET_MARGIN away from them.
     */
    public static void generateBrackets(Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg.getBracketCount() > 0 || sg.getAtomCount() == 0 || sg instanceof SuperatomSgroup
                    || sg instanceof DataSgroup || sg instanceof MulticenterSgroup) {
                continue;
            }
            double minX = Double.MAX_VALUE;
            double minY = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE;
            double maxY = -Double.MAX_VALUE;
            for (int j = 0; j < sg.getAtomCount(); j++) {
                MolAtom a = sg.getAtom(j);
                minX = Math.min(minX, a.getX());
                minY = Math.min(minY, a.getY());
                maxX = Math.max(maxX, a.getX());
                maxY = Math.max(maxY, a.getY());
            }
            minX -= BRACKET_MARGIN;
            minY -= BRACKET_MARGIN;
            maxX += BRACKET_MARGIN;
            maxY += BRACKET_MARGIN;
            MBracket bracket = new MBracket();
            bracket.setPoints(new MPoint[]{
                new MPoint(minX, maxY, 0), new MPoint(maxX, maxY, 0), new MPoint(maxX, minY, 0), new MPoint(minX, minY, 0)
            });
            sg.addBracket(bracket);
        }
    }
}
