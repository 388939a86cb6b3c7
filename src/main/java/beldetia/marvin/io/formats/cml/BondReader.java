package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.prop.MProp;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Reads bond attributes into the bond flags (layout in MolBond) and builds the bonds.
 */
class BondReader {

    /**
     * Builds the bonds read since the last call; returns true if there were any.
     */
    static boolean processBondArrays(Molecule mol, ParsedData pd) throws MolFormatException {
        int start = pd.builtBondCount;
        List<MolBond> built = new ArrayList<MolBond>();
        for (int i = start; i < pd.bondAtom1Ids.size(); i++) {
            MolBond bond = new MolBond(AtomReader.getAtom(pd, pd.bondAtom1Ids.get(i)), AtomReader.getAtom(pd, pd.bondAtom2Ids.get(i)), pd.bondFlags.get(i));
            Object[] queryAndStereo = pd.bondQueryAndStereo.get(i);
            bond.setQueryProps((String) queryAndStereo[0]);
            if (queryAndStereo.length > 1) {
                String[] dbStereo = (String[]) queryAndStereo[1];
                bond.setFlags(dbStereo[4].equals("C") ? StereoConstants.CIS : StereoConstants.TRANS, StereoConstants.STEREO2_MASK);
                bond.setStereoReference(AtomReader.getAtom(pd, dbStereo[0]), AtomReader.getAtom(pd, dbStereo[3]));
            }
            mol.add(bond);
            if (pd.bondIds.get(i) != null) {
                pd.bondsById.put(pd.bondIds.get(i), bond);
            }
            built.add(bond);
        }
        for (int i = 0; i < pd.bondPropertyIndices.size(); i++) {
            int index = pd.bondPropertyIndices.get(i) - start;
            Object[] prop = pd.bondProperties.get(i);
            if (index >= 0 && index < built.size() && prop[0] != null) {
                built.get(index).properties().set((String) prop[0], (MProp) prop[1]);
            }
        }
        pd.builtBondCount = pd.bondAtom1Ids.size();
        return !built.isEmpty();
    }

    /**
     * Sets the crossing bonds (bondList, pd.bondLists) and their correspondence (pd.correspondences) on the repeating
     * unit S-groups of pd.sgroupsById, the bond ids resolved.
     */
    static void processBondCorrespondence(Molecule mol, ParsedData pd) throws MolFormatException {
        for (Map.Entry<String, Sgroup> e : pd.sgroupsById.entrySet()) {
            if (e.getValue() instanceof RepeatingUnitSgroup) {
                RepeatingUnitSgroup ru = (RepeatingUnitSgroup) e.getValue();
                if (pd.bondLists.get(e.getKey()) != null) {
                    ru.setCrossingBonds(getBonds(pd, pd.bondLists.get(e.getKey())));
                }
                if (pd.correspondences.get(e.getKey()) != null) {
                    ru.setBondCorrespondence(getBonds(pd, pd.correspondences.get(e.getKey())));
                }
            }
        }
    }

    private static MolBond[] getBonds(ParsedData pd, List<String> ids) throws MolFormatException {
        MolBond[] bonds = new MolBond[ids.size()];
        for (int i = 0; i < bonds.length; i++) {
            bonds[i] = pd.bondsById.get(ids.get(i));
            if (bonds[i] == null) {
                throw new MolFormatException("unknown bond ID \"" + ids.get(i) + "\"");
            }
        }
        return bonds;
    }

    /**
     * Reads a CML bond order: 1, 2, 3 or S, D, T, and A for aromatic.
     */
    static int readBondOrder(String order, int flag) throws MolFormatException {
        int type;
        switch (order) {
            case "1": case "S": type = 1; break;
            case "2": case "D": type = 2; break;
            case "3": case "T": type = 3; break;
            case "A": type = MolBond.AROMATIC; break;
            default: throw new MolFormatException("Invalid bond order: " + order);
        }
        return (flag & ~MolBond.TYPE_MASK) | type;
    }

    /**
     * Reads the coordinate ("cxn:coord") and hydrogen ("cxn:hydrogen") bond conventions; others
     * leave the flag as it is.
     */
    static int readBondConvention(String convention, int flag) {
        if (convention.equals("cxn:coord")) {
            return (flag & ~MolBond.TYPE_MASK) | MolBond.COORDINATE;
        } else if (convention.equals("cxn:hydrogen")) {
            return (flag & ~MolBond.TYPE_MASK) | MolBond.HYDROGEN;
        }
        return flag;
    }

    static int readBondTopology(String topology, int flag) throws MolFormatException {
        int t;
        if (topology.equals("ring")) {
            t = MolBond.TOPOLOGY_RING;
        } else if (topology.equals("chain")) {
            t = MolBond.TOPOLOGY_CHAIN;
        } else {
            throw new MolFormatException("Invalid bond topology: " + topology);
        }
        return (flag & ~MolBond.TOPOLOGY_MASK) | t;
    }

    /**
     * Reads a query bond type: SD, SA, DA or Any.
     */
    static int readBondQueryType(String queryType, int flag) throws MolFormatException {
        int type;
        switch (queryType) {
            case "SD": type = MolBond.SINGLE_OR_DOUBLE; break;
            case "SA": type = MolBond.SINGLE_OR_AROMATIC; break;
            case "DA": type = MolBond.DOUBLE_OR_AROMATIC; break;
            case "Any": type = MolBond.ANY; break;
            default: throw new MolFormatException("Invalid bond query type: " + queryType);
        }
        return (flag & ~MolBond.TYPE_MASK) | type;
    }

    /**
     * Reads the reacting center value, an integer from -1 to 15.
     */
    static int readReactingCenterProperty(String value, int flag) throws MolFormatException {
        int rc;
        try {
            rc = Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            throw new MolFormatException("Invalid reacting center: " + value);
        }
        if (rc < -1 || rc > 15) {
            throw new MolFormatException("Invalid reacting center: " + value);
        }
        return (flag & ~MolBond.REACTING_CENTER_MASK) | ((rc << MolBond.REACTING_CENTER_SHIFT) & MolBond.REACTING_CENTER_MASK);
    }

    /**
     * Reads a bond stereo given by convention and value; only the MDL convention is known
     * (0 none, 1 wedge, 4 either, 6 hash, 3 cis or trans unspecified).
     */
    static int readStereoValue(int flag, String convention, String value) throws MolFormatException {
        if (!convention.equals("MDL")) {
            return flag;
        }
        switch (value.trim()) {
            case "0": return flag & ~(StereoConstants.STEREO1_MASK | StereoConstants.STEREO2_MASK);
            case "1": return (flag & ~StereoConstants.STEREO1_MASK) | StereoConstants.UP;
            case "4": return (flag & ~StereoConstants.STEREO1_MASK) | StereoConstants.WAVY;
            case "6": return (flag & ~StereoConstants.STEREO1_MASK) | StereoConstants.DOWN;
            case "3": return (flag & ~StereoConstants.STEREO2_MASK) | StereoConstants.CTUNSPEC;
            default: throw new MolFormatException("Invalid MDL bond stereo value: " + value);
        }
    }

    /**
     * Reads a double bond stereo C or T given for four atoms; returns the four ids and the value.
     */
    static String[] readDbBondStereo(String[] atomRefs4, String stereo) throws MolFormatException {
        if (atomRefs4.length != 4 || !(stereo.equals("C") || stereo.equals("T"))) {
            throw new MolFormatException("Invalid double bond stereo: " + stereo + " for " + Arrays.toString(atomRefs4));
        }
        String[] ret = Arrays.copyOf(atomRefs4, 5);
        ret[4] = stereo;
        return ret;
    }

    /**
     * Reads a CML bond stereo: W (wedge), H (hash), C (cis) or T (trans).
     */
    static int setStereoValue(int flag, String stereo) throws MolFormatException {
        switch (stereo) {
            case "W": return (flag & ~StereoConstants.STEREO1_MASK) | StereoConstants.UP;
            case "H": return (flag & ~StereoConstants.STEREO1_MASK) | StereoConstants.DOWN;
            case "C": return (flag & ~StereoConstants.STEREO2_MASK) | StereoConstants.CIS;
            case "T": return (flag & ~StereoConstants.STEREO2_MASK) | StereoConstants.TRANS;
            default: throw new MolFormatException("Invalid bond stereo: " + stereo);
        }
    }

    /**
     * Reads a list of bond ids; null if absent.
     */
    static List<String> readBondList(String ids) {
        return ids == null ? null : Arrays.asList(AtomReader.getRefsArray(ids));
    }
}
