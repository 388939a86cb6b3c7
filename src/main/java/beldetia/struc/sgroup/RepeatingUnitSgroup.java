package beldetia.struc.sgroup;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * A polymer repeating unit S-group; its type is an SgroupType ordinal.
 */
public class RepeatingUnitSgroup extends Sgroup {
    private int subType;
    private int connectivity;
    private MolBond[] crossingBonds;
    private MolBond[] bondCorrespondence;

    public RepeatingUnitSgroup(Molecule mol, int type) {
        super(mol, type);
    }

    public int getSubType() {
        return subType;
    }

    /**
     * Sets the copolymer subtype: 0 none, 1 alternating, 2 random, 3 block.
     */
    public void setSubType(int subType) {
        this.subType = subType;
    }

    public int getConnectivity() {
        return connectivity;
    }

    /**
     * Sets the connectivity: 0 either unknown, 1 head-to-head, 2 head-to-tail.
     */
    public void setConnectivity(int connectivity) {
        this.connectivity = connectivity;
    }

    /**
     * Returns the bonds that cross the brackets, or null.
     */
    public MolBond[] getCrossingBonds() {
        return crossingBonds;
    }

    public void setCrossingBonds(MolBond[] bonds) {
        this.crossingBonds = bonds;
    }

    /**
     * Returns the crossing bonds that correspond to each other (head and tail), or null.
     */
    public MolBond[] getBondCorrespondence() {
        return bondCorrespondence;
    }

    public void setBondCorrespondence(MolBond[] bonds) {
        this.bondCorrespondence = bonds;
    }
}
