package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupFactory;
import beldetia.struc.SgroupType;
import beldetia.struc.StereoConstants;
import beldetia.struc.prop.MProp;
import beldetia.struc.prop.MStringProp;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads atom attributes. The read* methods with a Molecule read the atomArray form: a list
 * separated by white space, token i for atom i; "0" stands for no value in the lists of
 * non-numeric values. The set* methods read one atom element's attribute.
 */
class AtomReader {
    /** CML radical names; the index is the MolAtom radical value. */
    static final String[] RADICAL_NAMES = {
        "none", "monovalent", "divalent", "divalent1", "divalent3", "trivalent", "trivalent2", "trivalent4"
    };

    /** The atom property that keeps the mrvLinkNodeOut ids until the atoms are all read. */
    private static final String LINK_NODE_OUT = "mrvLinkNodeOut";

    private interface AtomValue {
        void set(MolAtom atom, String token) throws MolFormatException;
    }

    private static void readArray(Molecule mol, String s, boolean zeroIsNone, AtomValue value) throws MolFormatException {
        String[] tokens = getRefsArray(s);
        for (int i = 0; i < tokens.length; i++) {
            if (!zeroIsNone || !tokens[i].equals("0")) {
                value.set(mol.getAtom(i), tokens[i]);
            }
        }
    }

    private static int parseInt(String s, String what) throws MolFormatException {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            throw new MolFormatException("Invalid " + what + ": " + s);
        }
    }

    /**
     * Returns the atom of an id.
     */
    static MolAtom getAtom(ParsedData pd, String id) throws MolFormatException {
        MolAtom atom = pd.atomsById.get(id);
        if (atom == null) {
            throw new MolFormatException("unknown atom ID \"" + id + "\"");
        }
        return atom;
    }

    /**
     * Returns the atoms of ids.
     */
    static MolAtom[] getAtoms(ParsedData pd, String[] ids) throws MolFormatException {
        MolAtom[] atoms = new MolAtom[ids.length];
        for (int i = 0; i < ids.length; i++) {
            atoms[i] = getAtom(pd, ids[i]);
        }
        return atoms;
    }

    /**
     * Splits a list of ids separated by white space; null if the list is absent.
     */
    static String[] getRefsArray(String refs) {
        return refs == null ? null : refs.trim().split("\\s+");
    }

    /**
     * Creates an atom for each id, in mol and pd.atomsById; returns their number.
     */
    static int readAtomIdentifiers(Molecule mol, ParsedData pd, String atomIDs) {
        String[] ids = getRefsArray(atomIDs);
        for (String id : ids) {
            MolAtom atom = new MolAtom(0);
            mol.add(atom);
            pd.atomsById.put(id, atom);
        }
        return ids.length;
    }

    /**
     * Creates the atom of an atom element in mol, and in pd.atomsById if it has an id.
     */
    static MolAtom createAtom(Molecule mol, ParsedData pd, String id) {
        MolAtom atom = new MolAtom(0);
        mol.add(atom);
        if (id != null) {
            pd.atomsById.put(id, atom);
        }
        return atom;
    }

    /**
     * Puts an atom in the place of atom i of mol, also under its id and in the atom data kept so
     * far.
     */
    private static void replaceAtom(Molecule mol, int i, MolAtom by, ParsedData pd) {
        MolAtom old = mol.getAtom(i);
        mol.setAtom(i, by);
        for (Map.Entry<String, MolAtom> e : pd.atomsById.entrySet()) {
            if (e.getValue() == old) {
                e.setValue(by);
            }
        }
        if (pd.bicycloStereos.containsKey(old)) {
            pd.bicycloStereos.put(by, pd.bicycloStereos.remove(old));
        }
        if (pd.atomParities.containsKey(old)) {
            pd.atomParities.put(by, pd.atomParities.remove(old));
        }
    }

    /**
     * Makes each atom with an atomType other than "0" a leaving group atom.
     */
    static void readLeavingAtom(Molecule mol, String atomTypes, ParsedData pd) {
        String[] tokens = getRefsArray(atomTypes);
        for (int i = 0; i < tokens.length; i++) {
            if (!tokens[i].equals("0")) {
                replaceAtom(mol, i, new LeavingGroupAtom(mol.getAtom(i).getAtno()), pd);
            }
        }
    }

    /**
     * Puts a leaving group atom in the place of the atom of an atom element with an atomType;
     * returns it.
     */
    static MolAtom setLeavingGroupAtom(MolAtom atom, Molecule mol, ParsedData pd) {
        LeavingGroupAtom lg = new LeavingGroupAtom(atom.getAtno());
        replaceAtom(mol, mol.indexOf(atom), lg, pd);
        return lg;
    }

    static void readElementTypes(Molecule mol, String s) throws MolFormatException {
        readArray(mol, s, false, AtomReader::setElementType);
    }

    static void setElementType(MolAtom atom, String s) throws MolFormatException {
        if (s.equals("R")) {
            atom.setAtno(MolAtom.RGROUP);
            return;
        }
        int atno = PeriodicSystem.getAtomicNumber(s);
        if (atno <= 0) {
            throw new MolFormatException("Unknown element type: " + s);
        }
        atom.setAtno(atno);
    }

    /**
     * Reads the R-group numbers; returns for each atom whether it refers to an R-group.
     */
    static boolean[] readRgroupReferences(Molecule mol, String s) throws MolFormatException {
        boolean[] isRGroup = new boolean[mol.getAtomCount()];
        String[] tokens = getRefsArray(s);
        for (int i = 0; i < tokens.length; i++) {
            isRGroup[i] = setAtomRgroupRef(mol.getAtom(i), tokens[i], false);
        }
        return isRGroup;
    }

    /**
     * Sets the R-group number the atom refers to, "0" for none; returns true if it refers to
     * one, else isRGroup.
     */
    static boolean setAtomRgroupRef(MolAtom atom, String rgroupRef, boolean isRGroup) throws MolFormatException {
        int rgroup = parseInt(rgroupRef, "rgroupRef");
        if (rgroup == 0) {
            return isRGroup;
        }
        atom.setRgroup(rgroup);
        return true;
    }

    /**
     * Puts atom atomIndex into the S-group with the id sgroupRef ("0" for none), which is made
     * in pd.sgroupsById as a generic S-group until its own element is read. An R atom that refers to no
     * R-group stands for a contracted superatom S-group: its superatom takes the atom's place
     * and is returned.
     */
    static MolAtom setAtomSgroupRef(Molecule mol, int atomIndex, String sgroupRef, Sgroup currentSgroup, boolean isRGroup, ParsedData pd) {
        MolAtom atom = mol.getAtom(atomIndex);
        if (sgroupRef.equals("0")) {
            return atom;
        }
        Sgroup sg = pd.sgroupsById.get(sgroupRef);
        if (atom.getAtno() == MolAtom.RGROUP && !isRGroup) {
            SuperatomSgroup ssg = sg instanceof SuperatomSgroup ? (SuperatomSgroup) sg : new SuperatomSgroup(mol);
            pd.sgroupsById.put(sgroupRef, ssg);
            mol.addSgroup(ssg, false);
            replaceAtom(mol, atomIndex, ssg.getSuperAtom(), pd);
            return ssg.getSuperAtom();
        }
        if (sg == null) {
            sg = SgroupFactory.createSgroup(mol, SgroupType.GENERIC);
            pd.sgroupsById.put(sgroupRef, sg);
        }
        mol.setSgroupParent(atom, sg, true);
        return atom;
    }

    static void readAttachmentPoints(Molecule mol, String s) throws MolFormatException {
        readArray(mol, s, false, (a, t) -> setAtomAttach(a, t, mol));
    }

    /**
     * Sets the attachment point value of the atom (0 for none), belonging to the S-group of mol
     * that holds the atom, if any.
     */
    static void setAtomAttach(MolAtom atom, String s, Molecule mol) throws MolFormatException {
        Sgroup sg = null;
        for (int i = 0; i < mol.getSgroupCount() && sg == null; i++) {
            if (mol.getSgroup(i).indexOf(atom) >= 0) {
                sg = mol.getSgroup(i);
            }
        }
        atom.setAttach(parseInt(s, "attachment point"), sg);
    }

    static void readAttachmentOrders(Molecule mol, String s) throws MolFormatException {
        readArray(mol, s, false, (a, t) -> a.setRgroupAttachmentPointOrder(parseInt(t, "attachmentOrder")));
    }

    static void readIsotopes(Molecule mol, String s) throws MolFormatException {
        readArray(mol, s, false, (a, t) -> a.setMassno(parseInt(t, "isotope")));
    }

    static void readFormalCharges(Molecule mol, String s) throws MolFormatException {
        readArray(mol, s, false, (a, t) -> a.setCharge(parseInt(t, "formalCharge")));
    }

    /**
     * Marks every atom as having no formalCharge given.
     */
    static void initCharges(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setFlags(65536, 65536);
        }
    }

    static void readHydrogenCounts(Molecule mol, List<MolAtom> hAtoms, String s) throws MolFormatException {
        readArray(mol, s, false, (a, t) -> {
            a.setImplicitHcount(parseInt(t, "hydrogenCount") - a.getExplicitHcount());
            hAtoms.add(a);
        });
    }

    static void readMrvValences(Molecule mol, String s) throws MolFormatException {
        readArray(mol, s, false, (a, t) -> a.setValenceProp(parseInt(t, "mrvValence")));
    }

    static void readResidueTypes(Molecule mol, String s) throws MolFormatException {
        readArray(mol, s, true, AtomReader::setResidueType);
    }

    static void readResidueIdentifiers(Molecule mol, Map<String, Integer> resCodeTable, String s) throws MolFormatException {
        readArray(mol, s, true, (a, t) -> setResidueSeq(a, t, resCodeTable));
    }

    static void readResidueAtomNames(Molecule mol, String s) throws MolFormatException {
        readArray(mol, s, true, AtomReader::setResidueAtomId);
    }

    static void readMrvMappings(Molecule mol, String s) throws MolFormatException {
        readArray(mol, s, false, (a, t) -> a.setAtomMap(parseInt(t, "mrvMap")));
    }

    static void readReactionStereos(Molecule mol, String s) throws MolFormatException {
        readArray(mol, s, true, AtomReader::setAtomRxnStereo);
    }

    static void readMrvStereoGroups(Molecule mol, String s) throws MolFormatException {
        readArray(mol, s, true, AtomReader::setAtomStereoGroup);
    }

    static void readMrvSpecIsotopes(Molecule mol, String s) throws MolFormatException {
        readArray(mol, s, false, AtomReader::setSpecIsotopeSymbolPreferred);
    }

    static void readRadicals(Molecule mol, String s) throws MolFormatException {
        readArray(mol, s, true, AtomReader::setAtomRadical);
    }

    static void readLonePairs(Molecule mol, String s) throws MolFormatException {
        readArray(mol, s, false, (a, t) -> a.setElectronProp(parseInt(t, "lonePair")));
    }

    static void readMrvQueryProps(Molecule mol, String s) throws MolFormatException {
        readArray(mol, s, true, AtomReader::setAtomQueryProps);
    }

    static void readMrvAliasValues(Molecule mol, String s) throws MolFormatException {
        readArray(mol, s, true, AtomReader::setAtomAlias);
    }

    static void readMrvExtraLabels(Molecule mol, String s) throws MolFormatException {
        readArray(mol, s, true, AtomReader::setAtomExtraLabel);
    }

    static void readMrvPseudos(Molecule mol, String s) throws MolFormatException {
        readArray(mol, s, true, AtomReader::setPseudoAtomName);
    }

    static void readMrvSetSeq(Molecule mol, String s) throws MolFormatException {
        readArray(mol, s, false, (a, t) -> a.setSetSeq(parseInt(t, "mrvSetSeq")));
    }

    static void readMrvSetExtraLabelSeq(Molecule mol, String s) throws MolFormatException {
        readArray(mol, s, false, (a, t) -> a.setExtraLabelSetSeq(parseInt(t, "mrvSetExtraLabelSeq")));
    }

    static void readMrvLinkNodeRepetitions(Molecule mol, String s) throws MolFormatException {
        readArray(mol, s, true, AtomReader::setLinkNodeRep);
    }

    static boolean readMrvLinkNodeOutValues(Molecule mol, String s, boolean hasLinkNodeOuters) {
        String[] tokens = getRefsArray(s);
        for (int i = 0; i < tokens.length; i++) {
            if (!tokens[i].equals("0")) {
                hasLinkNodeOuters = storeLinkNodeOuters(mol.getAtom(i), tokens[i], hasLinkNodeOuters);
            }
        }
        return hasLinkNodeOuters;
    }

    static void readIsSelected(Molecule mol, String s) throws MolFormatException {
        readArray(mol, s, false, AtomReader::setSelection);
    }

    /**
     * Reads the coordinate attribute x2, y2, z2, x3, y3 or z3 (i = 2 or 3, j = 0, 1, 2 for x,
     * y, z); returns the dimension: 2 when an x or y is not 0, 3 when a z is not 0.
     */
    static int readCoordinates(Molecule mol, int dimension, int i, int j, String s) throws MolFormatException {
        String[] tokens = getRefsArray(s);
        for (int n = 0; n < tokens.length; n++) {
            double v;
            try {
                v = Double.parseDouble(tokens[n]);
            } catch (NumberFormatException ex) {
                throw new MolFormatException("Invalid coordinate " + (char) ('x' + j) + i + ": " + tokens[n]);
            }
            MolAtom atom = mol.getAtom(n);
            atom.setXYZ(j == 0 ? v : atom.getX(), j == 1 ? v : atom.getY(), j == 2 ? v : atom.getZ());
            if (v != 0) {
                if (j == 2) {
                    dimension = 3;
                } else if (dimension < 2) {
                    dimension = 2;
                }
            }
        }
        return dimension;
    }

    static void setResidueType(MolAtom atom, String s) {
        atom.setResidueType(s);
    }

    /**
     * Sets the residue sequence number: a numeric residue id, or else the number of the id in
     * resCodeTable, where new ids get the next number.
     */
    static void setResidueSeq(MolAtom atom, String residueId, Map<String, Integer> resCodeTable) {
        Integer seq = resCodeTable.get(residueId);
        if (seq == null) {
            try {
                seq = Integer.valueOf(residueId);
            } catch (NumberFormatException ex) {
                seq = resCodeTable.size() + 1;
            }
            resCodeTable.put(residueId, seq);
        }
        atom.setResidueSeq(seq);
    }

    static void setResidueAtomId(MolAtom atom, String residueAtomName) {
        atom.setResidueAtomName(residueAtomName);
    }

    /**
     * Reads the reaction stereo: Inv (inversion) or Ret (retention).
     */
    static void setAtomRxnStereo(MolAtom atom, String s) throws MolFormatException {
        if (s.equals("Inv")) {
            atom.setReactionStereo(MolAtom.REACTION_STEREO_INVERSION);
        } else if (s.equals("Ret")) {
            atom.setReactionStereo(MolAtom.REACTION_STEREO_RETENTION);
        } else {
            throw new MolFormatException("Invalid reaction stereo: " + s);
        }
    }

    /**
     * Reads the stereo group: abs, andN or orN.
     */
    static void setAtomStereoGroup(MolAtom atom, String s) throws MolFormatException {
        if (s.equals("abs")) {
            atom.setStereoGroup(StereoConstants.STGRP_ABS, 0);
        } else if (s.startsWith("and")) {
            atom.setStereoGroup(StereoConstants.STGRP_AND, parseInt(s.substring(3), "stereo group"));
        } else if (s.startsWith("or")) {
            atom.setStereoGroup(StereoConstants.STGRP_OR, parseInt(s.substring(2), "stereo group"));
        } else {
            throw new MolFormatException("Invalid stereo group: " + s);
        }
    }

    /**
     * Reads whether the isotope symbol (D, T) is preferred: "1" means yes.
     */
    static void setSpecIsotopeSymbolPreferred(MolAtom atom, String s) {
        atom.setSpecIsotopeSymbolPreferred(s.equals("1"));
    }

    static void setAtomRadical(MolAtom atom, String s) throws MolFormatException {
        for (int i = 0; i < RADICAL_NAMES.length; i++) {
            if (RADICAL_NAMES[i].equals(s)) {
                atom.setRadical(i);
                return;
            }
        }
        throw new MolFormatException("Invalid radical: " + s);
    }

    static void setAtomQueryProps(MolAtom atom, String s) {
        atom.setQueryProps(s);
    }

    static void setAtomAlias(MolAtom atom, String s) {
        atom.setAliasstr(s);
    }

    static void setAtomExtraLabel(MolAtom atom, String s) {
        atom.setExtraLabel(s);
    }

    static void setPseudoAtomName(MolAtom atom, String s) {
        atom.setPseudoName(s);
    }

    /**
     * Reads the repetitions of a link node: "min-max".
     */
    static void setLinkNodeRep(MolAtom atom, String s) throws MolFormatException {
        int dash = s.indexOf('-');
        if (dash < 0) {
            throw new MolFormatException("Invalid mrvLinkNodeRep: " + s);
        }
        atom.setLinkNodeRepetitions(parseInt(s.substring(0, dash), "mrvLinkNodeRep"), parseInt(s.substring(dash + 1), "mrvLinkNodeRep"));
    }

    /**
     * Keeps the outer atom ids of a link node (separated by commas) on the atom until
     * setLinkNodeOuters; returns true.
     */
    static boolean storeLinkNodeOuters(MolAtom atom, String s, boolean hasLinkNodeOuters) {
        atom.properties().set(LINK_NODE_OUT, new MStringProp(s));
        return true;
    }

    /**
     * Sets the outer atoms of the link nodes of mol from the ids kept by storeLinkNodeOuters.
     */
    static void setLinkNodeOuters(Molecule mol, ParsedData pd, boolean hasLinkNodeOuters) throws MolFormatException {
        if (!hasLinkNodeOuters) {
            return;
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            MProp ids = atom.properties().get(LINK_NODE_OUT);
            if (ids != null) {
                atom.setLinkNodeOuters(getAtoms(pd, ((String) ids.getPropValue()).trim().split("\\s*,\\s*")));
                atom.properties().set(LINK_NODE_OUT, null);
            }
        }
    }

    /**
     * Selects the atom for "true"; the value may be null.
     */
    static void setSelection(MolAtom atom, String isSelected) {
        atom.setSelected("true".equals(isSelected));
    }

    /**
     * Keeps an atomParity of the atom until the bonds are built; an empty parity is ignored.
     */
    static void readAtomParity(String[] atomRefs4, String parity, MolAtom atom, Map<MolAtom, String[]> store) throws MolFormatException {
        if (parity == null || parity.trim().isEmpty()) {
            return;
        }
        if (atomRefs4 == null || atomRefs4.length != 4) {
            throw new MolFormatException("atomParity needs four atomRefs4");
        }
        store.put(atom, new String[]{atomRefs4[0], atomRefs4[1], atomRefs4[2], atomRefs4[3], parity.trim()});
    }

    /**
     * Sets the parities kept in pd.atomParities. The sign given for the atomRefs4 order is turned into the
     * sign for the neighbours in atom index order, the atom itself last for an implicit hydrogen.
     */
    static void setAtomParities(Molecule mol, ParsedData pd) throws MolFormatException {
        for (Map.Entry<MolAtom, String[]> e : pd.atomParities.entrySet()) {
            MolAtom atom = e.getKey();
            String[] v = e.getValue();
            int sign;
            try {
                sign = (int) Math.signum(Double.parseDouble(v[4]));
            } catch (NumberFormatException ex) {
                throw new MolFormatException("Invalid atom parity: " + v[4]);
            }
            List<MolAtom> order = new ArrayList<MolAtom>();
            for (int i = 0; i < atom.getBondCount(); i++) {
                order.add(atom.getBond(i).getOtherAtom(atom));
            }
            order.sort((a, b) -> mol.indexOf(a) - mol.indexOf(b));
            if (order.size() == 3) {
                order.add(atom);
            }
            int[] perm = new int[4];
            int seen = 0;
            for (int i = 0; i < 4; i++) {
                perm[i] = order.indexOf(getAtom(pd, v[i]));
                seen |= 1 << perm[i];
            }
            if (order.size() != 4 || seen != 15) {
                throw new MolFormatException("atomParity atoms " + String.join(" ", v[0], v[1], v[2], v[3]) + " are not the neighbours of the atom");
            }
            for (int i = 0; i < 4; i++) {
                for (int j = i + 1; j < 4; j++) {
                    if (perm[i] > perm[j]) {
                        sign = -sign;
                    }
                }
            }
            atom.setParity(sign);
        }
    }

    /**
     * Sets the ligand order read on atoms, its atom ids resolved.
     */
    static void processLigandOrderHash(Molecule mol, ParsedData pd) throws MolFormatException {
        for (Map.Entry<MolAtom, String> e : pd.ligandOrders.entrySet()) {
            e.getKey().setLigandOrder(getAtoms(pd, getRefsArray(e.getValue())));
        }
    }
}
