/*
 * Static helpers used while reading CML S-groups: most of them turn a placeholder Sgroup that
 * already holds atoms into the concrete S-group type named in the input, and move atom membership
 * over to it. Membership moves in one fixed order: each atom is detached from the old S-group with
 * setSgroupParent(..., false), the old one is removed with ungroupSgroup, and the atoms are
 * attached to the new one with setSgroupParent(..., true). Atom id strings are looked up in
 * ParsedData.atomsById first and then in the caller's atMap; an id found in neither raises
 * MolFormatException. The sgroups map, keyed by refId, records replacements so later references
 * find the new object, and rearrangeSgroups uses its "sgN" keys to reorder the molecule's
 * S-groups.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupFactory;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class SgroupReader {

    /**
     * Case-insensitive mapping: "hh" gives 1, "ht" gives 2, "eu" gives 0; a null or any other
     * string leaves the connectivity as it was.
     */
    static void readConnectivity(String s, RepeatingUnitSgroup ruSgroup) {
        if (s != null) {
            if (s.equalsIgnoreCase("hh")) {
                ruSgroup.setConnectivity(1);
            } else if (s.equalsIgnoreCase("ht")) {
                ruSgroup.setConnectivity(2);
            } else if (s.equalsIgnoreCase("eu")) {
                ruSgroup.setConnectivity(0);
            }
        }
    }

    /**
     * The molecule is taken from the first atom's parent, so nothing moves and curSgroup is not
     * ungrouped when the array is empty or that parent is not a Molecule. Atoms are detached
     * before ungrouping and attached to ruSgroup only afterwards.
     */
    static void setParentSgroup(MolAtom[] atoms, RepeatingUnitSgroup ruSgroup, Sgroup curSgroup) {
        if (atoms.length != 0 && atoms[0].getParent() instanceof Molecule) {
            Molecule mol = atoms[0].getParent();

            for (int i = 0; i < atoms.length; i++) {
                mol.setSgroupParent(atoms[i], curSgroup, false);
            }

            mol.ungroupSgroup(curSgroup);

            for (int i = 0; i < atoms.length; i++) {
                mol.setSgroupParent(atoms[i], ruSgroup, true);
            }

        }
    }

    /**
     * The codes are alternating 1, random 2, block 3, anything else 0; getPolymerFromName maps all
     * three names to COPOLYMER, so this subtype is what tells them apart.
     */
    static int getSubTypeFromName(String s) {
        if (s.equals("AlternatingCopolymerSgroup")) {
            return 1;
        } else if (s.equals("BlockCopolymerSgroup")) {
            return 3;
        } else if (s.equals("RandomCopolymerSgroup")) {
            return 2;
        }

        return 0;
    }

    /**
     * The polymer type comes from getPolymerFromName, e.g. "BlockCopolymerSgroup" gives the
     * COPOLYMER ordinal with subtype 3. Subscript and charge location are read from oldSgroup
     * after its atoms have been moved to the new S-group.
     */
    static RepeatingUnitSgroup createRUSgroup(Molecule mol, String type, Sgroup oldSgroup, SelectionMolecule ruAtoms) {
        RepeatingUnitSgroup ruSgroup = new RepeatingUnitSgroup(mol, getPolymerFromName(type));
        ruSgroup.setSubType(getSubTypeFromName(type));
        setParentSgroup(ruAtoms.getAtomArray(), ruSgroup, oldSgroup);
        ruSgroup.setSubscript(oldSgroup.getSubscript());
        ruSgroup.setChargeLocation(oldSgroup.getChargeLocation());
        return ruSgroup;
    }

    /**
     * The old S-group object is reused when it already has the requested type; otherwise a new one
     * is made by the factory. A type name not listed below also keeps oldSgroup. An atom id that
     * cannot be resolved throws before anything changes, and a null atom list gives an empty
     * selection, so no atoms move.
     */
    static Sgroup createSimpleSgroup(Map<String,MolAtom> atMap, ParsedData pd, String atoms, String type, Sgroup oldSgroup, Molecule mol, String refId, Sgroup parent, Map<String,Sgroup> sgroups)
        throws MolFormatException {
        SelectionMolecule molecule = new SelectionMolecule();
        readSelectionMol(atoms, molecule, pd, atMap);

        Sgroup ret = oldSgroup;
        if (type.equals("ComponentSgroup")) {
            if (ret.getType() != SgroupType.COMPONENT.ordinal()) {
                ret = SgroupFactory.createSgroup(mol, SgroupType.COMPONENT);
            }
        } else if (type.equals("MixtureSgroup")) {
            if (ret.getType() != SgroupType.MIXTURE.ordinal()) {
                ret = SgroupFactory.createSgroup(mol, SgroupType.MIXTURE);
            }
        } else if (type.equals("FormulationSgroup")) {
            if (ret.getType() != SgroupType.FORMULATION.ordinal()) {
                ret = SgroupFactory.createSgroup(mol, SgroupType.FORMULATION);
            }
        } else if (type.equals("GenericSgroup")) {
            if (ret.getType() != SgroupType.GENERIC.ordinal()) {
                ret = SgroupFactory.createSgroup(mol, SgroupType.GENERIC);
            }
        } else if (type.equals("MerSgroup")) {
            if (ret.getType() != SgroupType.MER.ordinal()) {
                ret = SgroupFactory.createSgroup(mol, SgroupType.MER);
            }
        } else if (type.equals("MonomerSgroup")) {
            if (ret.getType() != SgroupType.MONOMER.ordinal()) {
                ret = SgroupFactory.createSgroup(mol, SgroupType.MONOMER);
            }
        }

        // Only a replaced S-group has its atoms detached from the old one, is ungrouped, and takes
        // over the old subscript.
        MolAtom[] ats = molecule.getAtomArray();
        if (ret != oldSgroup) {
            for (int i = 0; i < ats.length; i++) {
                mol.setSgroupParent(ats[i], oldSgroup, false);
            }
            mol.ungroupSgroup(oldSgroup);
            ret.setSubscript(oldSgroup.getSubscript());
        }
        if (parent != null) {
            parent.addChildSgroup(ret);
        }

        // Atoms are attached even when ret is still oldSgroup, so the listed atoms end up as its
        // members either way.
        for (int i = 0; i < ats.length; i++) {
            mol.setSgroupParent(ats[i], ret, true);
        }

        ret.setChargeLocation(oldSgroup.getChargeLocation());

        // Stores the result under refId, replacing any entry for the placeholder.
        sgroups.put(refId, ret);

        return ret;
    }

    /**
     * When the atoms attribute is absent (readSelectionMol returns false), the old S-group's own
     * atoms are used instead.
     */
    static DataSgroup createDataSgroup(Molecule mol, String atoms, Map<String,MolAtom> atMap, ParsedData pd, Sgroup oldSgroup)
        throws MolFormatException {

        MolAtom[] ats;
        SelectionMolecule molecule = new SelectionMolecule();
        if (readSelectionMol(atoms, molecule, pd, atMap)) {
            ats = molecule.getAtomArray();
        } else {
            ats = oldSgroup.getAtomArray();
        }
        // The data S-group is created in the molecule that owns the first atom, so it sits beside
        // its atoms; with no atoms it falls back to mol.
        Molecule m = ats.length == 0 ? mol : ats[0].getParent();
        DataSgroup ds = new DataSgroup(m);

        // The new S-group is added to the molecule before the atoms are moved onto it.
        m.addSgroup(ds, true);

        for (int i = 0; i < ats.length; i++) {
            m.setSgroupParent(ats[i], oldSgroup, false);
        }

        m.ungroupSgroup(oldSgroup);

        for (int i = 0; i < ats.length; i++) {
            m.setSgroupParent(ats[i], ds, true);
        }

        return ds;
    }

    /**
     * Copies the atoms visible for sgr into decoratedSgroup, skipping any already there. An
     * expanded Expandable or a non-Expandable S-group contributes all its atoms, a contracted
     * superatom only its superatom, and a contracted multiple S-group only its repeating-unit
     * atoms; any other contracted Expandable adds nothing but is still descended into.
     */
    static void addAtomsRecursively(Sgroup decoratedSgroup, Sgroup sgr) {
        if (sgr instanceof Expandable) {
            if (((Expandable) sgr).isExpanded()) {
                for (int i = 0; i < sgr.getAtomCount(); i++) {
                    if (decoratedSgroup.indexOf(sgr.getAtom(i)) == -1) {
                        decoratedSgroup.add(sgr.getAtom(i));
                    }
                }
            } else if (sgr instanceof SuperatomSgroup) {
                SgroupAtom superAt = ((SuperatomSgroup)sgr).getSuperAtom();
                if (decoratedSgroup.indexOf(superAt) == -1) {
                    decoratedSgroup.add(superAt);
                }
            } else if (sgr instanceof MultipleSgroup) {
                MultipleSgroup multipleSgroup = (MultipleSgroup)sgr;
                for (int i=0; i<multipleSgroup.getRepeatingUnitAtomCount(); i++) {
                    MolAtom at = multipleSgroup.getRepeatingUnitAtom(i);
                    if (decoratedSgroup.indexOf(at) == -1) {
                        decoratedSgroup.add(at);
                    }
                }
            }
        } else {
            for (int i = 0; i < sgr.getAtomCount(); i++) {
                if (decoratedSgroup.indexOf(sgr.getAtom(i)) == -1) {
                    decoratedSgroup.add(sgr.getAtom(i));
                }
            }
        }

        // A contracted superatom hides its children, so recursion stops here rather than adding
        // atoms that are not shown.
        if ((sgr instanceof SuperatomSgroup) && ((SuperatomSgroup) sgr).isContracted()) {
            return;
        }

        for (int i = 0; i < sgr.getChildSgroupCount(); i++) {
            addAtomsRecursively(decoratedSgroup, sgr.getChildSgroup(i));
        }
    }

    /**
     * The fragment graph is fused into the S-group graph first. When bExpandedSuperatom is true,
     * sgr must be a SuperatomSgroup because it is cast without a check.
     */
    static void readSuperatomSgroup(Sgroup sgr, Molecule mol, Molecule fragmentGraph, List<AttachmentPoint> attachments,
        boolean bExpandedSuperatom) {
        SelectionMolecule m = sgr.getSgroupGraph();

        m.fuse(fragmentGraph);

        if (bExpandedSuperatom) {
            SuperatomSgroup ssg = (SuperatomSgroup) sgr;

            ssg.setSgroupGraph(m);

            for (int i = 0; i < sgr.getChildSgroupCount(); i++) {
                SgroupReader.addAtomsRecursively(sgr, sgr.getChildSgroup(i));
            }

            // Old attachment points are replaced by the given list in its order. The j-th point
            // gets a crossing bond only while the superatom has more than j bonds, preferring the
            // point's own bond over the superatom's j-th bond; e.g. 3 points and 2 bonds give
            // crossing bonds to the first two points only.
            if (!attachments.isEmpty()) {
                ssg.removeAllAttachmentPoints();
                SgroupAtom superAtom = ssg.getSuperAtom();
                int actualBondCount = superAtom.getBondCount();
                for (int j = 0; j < attachments.size(); ++j) {
                    AttachmentPoint att = attachments.get(j);
                    SuperatomSgroupUtil.addAttachmentPoint(ssg, att);
                    if (actualBondCount > j) {
                        if (att.getBond() == null) {
                            SuperatomSgroupUtil.setCrossingBond(ssg, att.getOrder(), superAtom.getBond(j));
                        } else {
                            SuperatomSgroupUtil.setCrossingBond(ssg, att.getOrder(), att.getBond());
                        }
                    }
                }
            }
        } else {
            // An empty fragment graph leaves the existing S-group graph in place.
            if (!fragmentGraph.isEmpty()) {
                sgr.setSgroupGraph(m);
            }
            for (int i = 0; i < sgr.getChildSgroupCount(); i++) {
                SgroupReader.addAtomsRecursively(sgr, sgr.getChildSgroup(i));
            }
        }

        // Each child's atoms that are present in mol become members of the child, and also of sgr
        // unless the child is a superatom that is not expanded.
        for (int i = 0; i < sgr.getChildSgroupCount(); i++) {
            Sgroup child = sgr.getChildSgroup(i);
            MolAtom[] ats = child.getSgroupGraph().getAtomArray();
            for (int j = 0; j < ats.length; j++) {
                if (mol.contains(ats[j])) {
                    mol.setSgroupParent(ats[j], child, true);

                    if (!(child instanceof SuperatomSgroup) || ((SuperatomSgroup)child).isExpanded()) {
                        mol.setSgroupParent(ats[j], sgr, true);
                    }
                }
            }
        }
    }

    /**
     * Atom membership moves from oldSgroup to the new MultipleSgroup, whose constructor flag is
     * true exactly when no subscript was given.
     */
    static MultipleSgroup readMultipleSgroup(Map<String, Sgroup> sgroups, Sgroup oldSgroup, String subscript, Molecule mol, String refId, Sgroup parent, SelectionMolecule ruAtoms) {
        MolAtom[] allAtoms = oldSgroup.getAtomArray();
        MolAtom[] ruAts = ruAtoms.getAtomArray();
        for (int i = 0; i < allAtoms.length; i++) {
            mol.setSgroupParent(allAtoms[i], oldSgroup, false);
        }
        mol.ungroupSgroup(oldSgroup);
        MultipleSgroup added = new MultipleSgroup(mol, subscript == null);
        if (subscript != null) {
            added.setSubscript(subscript);
        } else {
            // Without a subscript the multiplier is derived by integer division, e.g. 12 atoms
            // with 4 repeating-unit atoms give 3, and 10 with 4 give 2; ruAtoms must then be
            // non-empty, since its count is the divisor.
            added.setMultiplier(allAtoms.length / ruAts.length);
        }
        for (int i = 0; i < allAtoms.length; i++) {
            mol.setSgroupParent(allAtoms[i], added, true);
        }
        for (int i = 0; i < ruAts.length; i++) {
            added.setRepeatingUnitAtom(ruAts[i], true);
        }

        sgroups.put(refId, added);

        if (parent != null) {
            parent.addChildSgroup(added);
        }

        return added;
    }

    /**
     * Only atoms still contained in mol are detached and reattached. When newsg is oldSgroup,
     * nothing is ungrouped and only the re-attach and map update happen.
     */
    static void replaceSgroup(Sgroup oldSgroup, Molecule mol, String refId, Sgroup parent, Map<String,Sgroup> sgroups, SuperatomSgroup newsg)
        throws MolFormatException {

        MolAtom atoms[] = oldSgroup.getAtomArray();

        if (newsg != oldSgroup) {
            for (int j = 0; j < atoms.length; j++) {
                if (mol.indexOf(atoms[j]) > -1) {
                    mol.setSgroupParent(atoms[j], oldSgroup, false);
                    // An atom whose attach parent is the removed S-group keeps its attach value,
                    // but its attach parent is cleared.
                    if (atoms[j].getAttachParentSgroup() == oldSgroup) {
                        atoms[j].setAttach(atoms[j].getAttach(), null);
                    }
                }
            }
            mol.ungroupSgroup(oldSgroup);
            newsg.setSubscript(oldSgroup.getSubscript());
        }

        for (int j = 0; j < atoms.length; j++) {
            if (mol.indexOf(atoms[j]) > -1) {
                mol.setSgroupParent(atoms[j], newsg, true);
            }
        }

        sgroups.put(refId, newsg);
    }

    /**
     * An S-group already registered under refId is reused. When its stored type conflicts, it is
     * replaced only if SuperatomSgroup is requested; other mismatches keep the existing object. A
     * newly built S-group is returned without being stored in sgroups.
     */
    static Sgroup createSgroup(Sgroup parent, Map<String,Sgroup> sgroups, String type, String refId, Molecule mol)
        throws MolFormatException {
        Sgroup newsg = sgroups.get(refId);
        if (newsg == null) {
            newsg = createSgroup(type, mol);
        } else {
            if (type.equals("SuperatomSgroup") && !(newsg instanceof SuperatomSgroup)) {
                SuperatomSgroup ssg2 = new SuperatomSgroup(newsg.getParentMolecule());
                replaceSgroup(newsg, newsg.getParentMolecule(), refId, parent, sgroups, ssg2);
                newsg = ssg2;
            }
        }

        return newsg;
    }

    /**
     * False when ref or type is null; otherwise true for the listed names and for any name
     * getPolymerFromName recognises.
     */
    static boolean isAcceptableRole(String ref, String type) {
        return ref != null && type != null && (type.equals("Sgroup") || type.equals("SuperatomSgroup") ||
            type.equals("MultipleSgroup") || type.equals("DataSgroup") ||
            type.equals("ComponentSgroup") || type.equals("MixtureSgroup") || type.equals("FormulationSgroup") ||
            type.equals("SruSgroup") || type.equals("MulticenterSgroup") || type.equals("GenericSgroup") ||
            type.equals("MerSgroup") || type.equals("MonomerSgroup") || getPolymerFromName(type) > -1);
    }

    /**
     * Polymer names are turned back into a type through SgroupType.values() at the ordinal
     * getPolymerFromName returns. A name matching no branch throws MolFormatException.
     */
    static Sgroup createSgroup(String type, Molecule mol)
        throws MolFormatException {
        Sgroup sgr;
        if (type.equals("SuperatomSgroup")) {
            sgr = new SuperatomSgroup(mol);
        } else if (type.equals("MultipleSgroup")) {
            sgr = SgroupFactory.createSgroup(mol, SgroupType.MULTIPLE);
        } else if (type.equals("DataSgroup")) {
            sgr = SgroupFactory.createSgroup(mol, SgroupType.DATA);
        } else if (type.equals("ComponentSgroup")) {
            sgr = SgroupFactory.createSgroup(mol, SgroupType.COMPONENT);
        } else if (type.equals("MixtureSgroup")) {
            sgr = SgroupFactory.createSgroup(mol, SgroupType.MIXTURE);
        } else if (type.equals("FormulationSgroup")) {
            sgr = SgroupFactory.createSgroup(mol, SgroupType.FORMULATION);
        } else if (type.equals("SruSgroup")) {
            sgr = SgroupFactory.createSgroup(mol, SgroupType.SRU);
        } else if (type.equals("MulticenterSgroup")) {
            sgr = SgroupFactory.createSgroup(mol, SgroupType.MULTICENTER);
        } else if (type.equals("GenericSgroup")) {
            sgr = SgroupFactory.createSgroup(mol, SgroupType.GENERIC);
        } else if (type.equals("MerSgroup")) {
            sgr = SgroupFactory.createSgroup(mol, SgroupType.MER);
        } else if (type.equals("MonomerSgroup")) {
            sgr = SgroupFactory.createSgroup(mol, SgroupType.MONOMER);
        } else if (getPolymerFromName(type) > -1) {
            sgr = SgroupFactory.createSgroup(mol, SgroupType.values()[getPolymerFromName(type)]);
        } else {
            throw new MolFormatException("Invalid Sgroup type");
        }

        return sgr;
    }

    /**
     * "onAtoms" sets charge location 1 and "onBracket" sets 2; null or any other value leaves it
     * unchanged. The title is returned unchanged to the caller.
     */
    static String readGeneralSgroupAttributes(String title, String chargeLocation, Sgroup sgr) {
        if (title != null) {
            sgr.setSubscript(title);
        }
        if (chargeLocation != null) {
            if (chargeLocation.equals("onAtoms")) {
                sgr.setChargeLocation(1);
            } else if (chargeLocation.equals("onBracket")) {
               sgr.setChargeLocation(2);
            }
        }

        return title;
    }

    /**
     * Returns an SgroupType ordinal, or -1 for a name that is not a polymer type. Four copolymer
     * names collapse to COPOLYMER, and both "ModificationSgrop" and "ModificationSgroup" give
     * MODIFICATION.
     */
    static int getPolymerFromName(String type) {
        if (type.equals("AnyPolymerSgroup")) {
            return SgroupType.ANYPOLYMER.ordinal();
        } else if (type.equals("AlternatingCopolymerSgroup") ||
            type.equals("BlockCopolymerSgroup") ||
            type.equals("RandomCopolymerSgroup") ||
            type.equals("CopolymerSgroup")) {

            return SgroupType.COPOLYMER.ordinal();
        } else if (type.equals("CrosslinkSgroup")) {
            return SgroupType.CROSSLINK.ordinal();
        } else if (type.equals("GraftSgroup")) {
            return SgroupType.GRAFT.ordinal();
        } else if (type.equals("ModificationSgrop") || type.equals("ModificationSgroup")) {
            return SgroupType.MODIFICATION.ordinal();
        } else if (type.equals("SruSgroup")) {
            return SgroupType.SRU.ordinal();
        }
        return -1;
    }

    /**
     * The selection is cleared first, so it holds only the atoms of this list. Ids are
     * whitespace-separated, e.g. "a1 a2" adds two atoms. Returns false for a null list, which lets
     * callers tell an absent attribute from an empty one.
     */
    static boolean readSelectionMol(String subList, SelectionMolecule selection, ParsedData parsedData, Map<String,MolAtom> atMap)
            throws MolFormatException {

        selection.removeAll();

        if (subList != null) {
            StringTokenizer subListST = new StringTokenizer(subList);
            while (subListST.hasMoreTokens()) {
                String at = subListST.nextToken();
                MolAtom ma = parsedData.atomsById.get(at);
                if (ma == null) {
                    ma = atMap.get(at);
                    if (ma == null) {
                        throw new MolFormatException("unknown atom ID \""+at+"\"");
                    }
                }

                selection.add(ma);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Same two-step lookup as readSelectionMol; a null id yields null rather than an exception.
     */
    static MolAtom readCentralAtom(String cAtom, Map<String,MolAtom> atomsById, Map<String,MolAtom> atMap)
            throws MolFormatException {
         MolAtom centralAtom = null;
        if (cAtom != null) {
            centralAtom = atomsById.get(cAtom);
            if (centralAtom == null) {
                centralAtom = atMap.get(cAtom);
                if (centralAtom == null) {
                    throw new MolFormatException("unknown atom ID \""+cAtom+"\"");
                }
            }
        }

        return centralAtom;
    }

    static void readMulticenterSgroup(String subList, String cAtom, Sgroup oldSgroup,
        String refId, Sgroup parent, Map<String,Sgroup> sgroups, ParsedData pd,
        Map<String, MolAtom> atMap, Molecule mol) throws MolFormatException {
        // When the parent is an expanded Expandable, the multicenter S-group is built in the
        // parent's molecule instead of mol.
        Molecule m = mol;
        if (parent != null && parent instanceof Expandable &&
            ((Expandable) parent).isExpanded()) {
            m = parent.getParentMolecule();
        }

        SelectionMolecule molecule = new SelectionMolecule();
        readSelectionMol(subList, molecule, pd, atMap);

        MulticenterSgroup mc = new MulticenterSgroup(m);
        mc.setChargeLocation(oldSgroup.getChargeLocation());
        MolAtom atoms[] = molecule.getAtomArray();

        for (int i = 0; i < atoms.length; i++) {
            m.setSgroupParent(atoms[i], oldSgroup, false);
        }

        m.ungroupSgroup(oldSgroup);

        for (int i = 0; i < atoms.length; i++) {
            m.setSgroupParent(atoms[i], mc, true);
        }


        // The central atom is resolved after membership has moved; it is null when cAtom is
        // absent.
        mc.setCentralAtom(SgroupReader.readCentralAtom(cAtom, pd.atomsById, atMap));

        sgroups.put(refId, mc);

        if (parent != null) {
            parent.addChildSgroup(mc);
        }
    }

    /**
     * The i-th whitespace-separated token is applied to atom index i, with aReverse optional and
     * read per index.
     */
    public static void readSgroupReferences(Molecule mol, Sgroup sgr, ParsedData pd, boolean[] aReverse, String ref)
            throws MolFormatException {
        StringTokenizer st = new StringTokenizer(ref);
        int i = 0;

        try {
            while (st.hasMoreTokens()) {
                String refVal = st.nextToken();
                AtomReader.setAtomSgroupRef(mol, i, refVal, sgr, aReverse != null && aReverse[i],
                        pd);
                i++;
            }
        } catch (IndexOutOfBoundsException ex) {
            throw new MolFormatException(
                    "Reference to non-existing atom index in input in " + "attribute sgroupRef", ex);
        }
    }

    /**
     * Rejects RgMolecule and RxnMolecule, and requires one map entry per S-group in mol.
     */
    static void rearrangeSgroups(Molecule mol, Map<String, Sgroup> sgroups) {

        if (mol instanceof RgMolecule || mol instanceof RxnMolecule) {
            throw new IllegalArgumentException("Molecule has invalid dynamic type,"
                                                + " it can not be RxnMolecule or RgMolecule.");
        }

        int[] gOrd;
        Set<Map.Entry<String, Sgroup>> s = sgroups.entrySet();

        gOrd = new int[sgroups.size()];
        if (gOrd.length != mol.getSgroupCount()) {
            throw new IllegalArgumentException("Reference numbers to S-groups does not match number of S-groups.");
        }

        // Each key "sgN" sets the target order N-1 at the S-group's current position, e.g. "sg2"
        // for the S-group at index 0 sets gOrd[0] = 1. A key without the prefix, with a
        // non-numeric or out-of-range number ends the method without rearranging anything.
        for (Map.Entry<String, Sgroup> e : s) {
            String key = e.getKey();
            Sgroup value = e.getValue();
            if (!key.startsWith("sg")) {
                return;
            }
            int id;
            try {
                id = Integer.parseInt(key.substring(2)) - 1;
            } catch (NumberFormatException ex) {
                return;
            }
            if (id < gOrd.length && id >= 0) {
                gOrd[mol.indexOf(value)] = id;
            } else {
                return;
            }
        }

        mol.rearrangeSgroups(gOrd);
    }
}
