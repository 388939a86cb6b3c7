package beldetia.struc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An atom of a molecule.
 */
public class MolAtom {
    /** Radical values; the names are those of the CML radical attribute. */
    public static final int RAD_OFF = 0;
    public static final int RAD1 = 1;
    public static final int RAD2 = 2;
    public static final int RAD2_SINGLET = 3;
    public static final int RAD2_TRIPLET = 4;
    public static final int RAD3 = 5;
    public static final int RAD3_DOUBLET = 6;
    public static final int RAD3_QUARTET = 7;

    /** Reaction stereo values. */
    public static final int REACTION_STEREO_NONE = 0;
    public static final int REACTION_STEREO_INVERSION = 1;
    public static final int REACTION_STEREO_RETENTION = 2;

    /** Atomic number code of an R atom: an R-group reference or a contracted superatom. */
    public static final int RGROUP = 130;

    private int atno;
    private double x;
    private double y;
    private double z;
    private int charge;
    private int massno;
    private int valenceProp = -1;
    private int atomMap;
    private int radical;
    private int implicitHcount;
    private int flags;
    private int electronProp;
    private int setSeq;
    private int extraLabelSetSeq;
    private int rgroupAttachmentPointOrder;
    private int rgroup;
    private int minRepetitions;
    private int maxRepetitions;
    private MolAtom[] linkNodeOuters;
    private int parity;
    private int attach;
    private Sgroup attachParentSgroup;
    private int reactionStereo;
    private int stereoGroupType;
    private int stereoGroupNumber;
    private boolean specIsotopeSymbolPreferred;
    private String residueType;
    private int residueSeq;
    private String residueAtomName;
    private String queryProps;
    private String aliasstr;
    private String extraLabel;
    private String pseudoName;
    private boolean selected;
    private MolAtom[] ligandOrder;
    private List<Object[]> bicycloStereos;
    private int[] list;
    private int queryAromaticity;
    private final Map<String, Integer> qProps = new LinkedHashMap<String, Integer>();
    private String queryString;
    private MPropertyContainer properties;
    Molecule parent;
    final List<MolBond> bonds = new ArrayList<MolBond>();

    public MolAtom(int atno) {
        this.atno = atno;
    }

    /**
     * Returns the molecule that holds this atom, or null.
     */
    public Molecule getParent() {
        return parent;
    }

    public int getAtno() {
        return atno;
    }

    /**
     * Sets the atomic number, or a query atom code (128 atom list, 129 NOT list, 136 alias query).
     */
    public void setAtno(int atno) {
        this.atno = atno;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    /**
     * Returns the mass number, 0 for the natural isotope mix.
     */
    public int getMassno() {
        return massno;
    }

    public void setMassno(int massno) {
        this.massno = massno;
    }

    /**
     * Returns the valence property, negative when not set.
     */
    public int getValenceProp() {
        return valenceProp;
    }

    public void setValenceProp(int valenceProp) {
        this.valenceProp = valenceProp;
    }

    public int getAtomMap() {
        return atomMap;
    }

    public void setAtomMap(int atomMap) {
        this.atomMap = atomMap;
    }

    /**
     * Returns one of the RAD* values.
     */
    public int getRadical() {
        return radical;
    }

    public void setRadical(int radical) {
        this.radical = radical;
    }

    public int getImplicitHcount() {
        return implicitHcount;
    }

    public void setImplicitHcount(int implicitHcount) {
        this.implicitHcount = implicitHcount;
    }

    /**
     * Returns the number of bonded hydrogen atoms.
     */
    public int getExplicitHcount() {
        int n = 0;
        for (MolBond b : bonds) {
            if (b.getOtherAtom(this).getAtno() == 1) {
                n++;
            }
        }
        return n;
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    /**
     * Sets the bits of mask to those of value.
     */
    public void setFlags(int value, int mask) {
        flags = (flags & ~mask) | (value & mask);
    }

    /**
     * Sets the number of lone pairs.
     */
    public void setElectronProp(int electronProp) {
        this.electronProp = electronProp;
    }

    public void setSetSeq(int setSeq) {
        this.setSeq = setSeq;
    }

    public void setExtraLabelSetSeq(int extraLabelSetSeq) {
        this.extraLabelSetSeq = extraLabelSetSeq;
    }

    public void setRgroupAttachmentPointOrder(int order) {
        this.rgroupAttachmentPointOrder = order;
    }

    /**
     * Returns the R-group number an R atom refers to, 0 for none.
     */
    public int getRgroup() {
        return rgroup;
    }

    public void setRgroup(int rgroup) {
        this.rgroup = rgroup;
    }

    /**
     * Returns the least number of times a link node is repeated, 0 if the atom is no link node.
     */
    public int getMinRepetitions() {
        return minRepetitions;
    }

    public int getMaxRepetitions() {
        return maxRepetitions;
    }

    /**
     * Makes the atom a link node repeated min to max times.
     */
    public void setLinkNodeRepetitions(int min, int max) {
        this.minRepetitions = min;
        this.maxRepetitions = max;
    }

    /**
     * Returns the neighbours that the repeated link node chain is bonded to, or null.
     */
    public MolAtom[] getLinkNodeOuters() {
        return linkNodeOuters;
    }

    public void setLinkNodeOuters(MolAtom[] outers) {
        this.linkNodeOuters = outers;
    }

    /**
     * Returns the parity sign (1 or -1) for the neighbours taken in atom index order, the atom
     * itself standing last for an implicit hydrogen; 0 when not given.
     */
    public int getParity() {
        return parity;
    }

    public void setParity(int parity) {
        this.parity = parity;
    }

    public int getAttach() {
        return attach;
    }

    public Sgroup getAttachParentSgroup() {
        return attachParentSgroup;
    }

    /**
     * Sets the attachment point value and the S-group the attachment belongs to (may be null).
     */
    public void setAttach(int attach, Sgroup parentSgroup) {
        this.attach = attach;
        this.attachParentSgroup = parentSgroup;
    }

    /**
     * Sets one of the REACTION_STEREO_* values.
     */
    public void setReactionStereo(int reactionStereo) {
        this.reactionStereo = reactionStereo;
    }

    /**
     * Sets the stereo group: a StereoConstants.STGRP_* type and its number.
     */
    public void setStereoGroup(int type, int number) {
        this.stereoGroupType = type;
        this.stereoGroupNumber = number;
    }

    public void setSpecIsotopeSymbolPreferred(boolean preferred) {
        this.specIsotopeSymbolPreferred = preferred;
    }

    public void setResidueType(String residueType) {
        this.residueType = residueType;
    }

    public void setResidueSeq(int residueSeq) {
        this.residueSeq = residueSeq;
    }

    public void setResidueAtomName(String residueAtomName) {
        this.residueAtomName = residueAtomName;
    }

    /**
     * Sets the query properties as written in the file.
     */
    public void setQueryProps(String queryProps) {
        this.queryProps = queryProps;
    }

    /**
     * Returns the alias: the displayed label, or the query alias (M, MH, AH, QH, XH) of atno 136.
     */
    public String getAliasstr() {
        return aliasstr;
    }

    public void setAliasstr(String aliasstr) {
        this.aliasstr = aliasstr;
    }

    public void setExtraLabel(String extraLabel) {
        this.extraLabel = extraLabel;
    }

    public void setPseudoName(String pseudoName) {
        this.pseudoName = pseudoName;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Sets the order of the ligands that stereo descriptions of this atom refer to.
     */
    public void setLigandOrder(MolAtom[] ligandOrder) {
        this.ligandOrder = ligandOrder;
    }

    /**
     * Adds a bicyclo stereo descriptor, given with its connection atom and bridges.
     */
    public void addBicycloStereo(MolAtom connectionAtom, MolAtom[] lowBridge, MolAtom[] highBridge, String descriptor) {
        if (bicycloStereos == null) {
            bicycloStereos = new ArrayList<Object[]>();
        }
        bicycloStereos.add(new Object[]{connectionAtom, lowBridge, highBridge, descriptor});
    }

    /**
     * Returns the atomic numbers of an atom list (atno 128) or NOT list (atno 129), or null.
     */
    public int[] getList() {
        return list;
    }

    /**
     * Sets an atom list from the first length atomic numbers of atnos.
     */
    public void setList(int[] atnos, int length) {
        list = new int[length];
        System.arraycopy(atnos, 0, list, 0, length);
    }

    /**
     * Returns the aromaticity query: 0 none, 1 aromatic, 2 aliphatic.
     */
    public int getQueryAromaticity() {
        return queryAromaticity;
    }

    public void setQueryAromaticity(int queryAromaticity) {
        this.queryAromaticity = queryAromaticity;
    }

    /**
     * Returns a query property ("H", "h", "R", "r", "X", "D"), or -1 if it is not set.
     */
    public int getQProp(String name) {
        Integer v = qProps.get(name);
        return v == null ? -1 : v;
    }

    public String[] getQPropNames() {
        return qProps.keySet().toArray(new String[0]);
    }

    public void setQProp(String name, int value) {
        qProps.put(name, value);
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public MPropertyContainer properties() {
        if (properties == null) {
            properties = new MPropertyContainer();
        }
        return properties;
    }
}
