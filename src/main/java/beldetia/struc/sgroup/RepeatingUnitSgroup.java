package beldetia.struc.sgroup;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * A polymer repeating unit S-group; its type is an SgroupType ordinal.
 */
public class RepeatingUnitSgroup extends Sgroup {
    private int subType;
    private int connectivity;

    public RepeatingUnitSgroup(Molecule mol, int type) {
        super(mol, type);
    }

    /**
     * Sets the copolymer subtype: 0 none, 1 alternating, 2 random, 3 block.
     */
    public void setSubType(int subType) {
        this.subType = subType;
    }

    /**
     * Sets the connectivity: 0 either unknown, 1 head-to-head, 2 head-to-tail.
     */
    public void setConnectivity(int connectivity) {
        this.connectivity = connectivity;
    }
}
