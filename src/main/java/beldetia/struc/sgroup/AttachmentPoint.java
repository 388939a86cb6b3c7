package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * An attachment point of a superatom S-group: its atom, order, crossing bond and leaving group.
 */
public class AttachmentPoint {
    private final MolAtom atom;
    private final int order;
    private MolBond bond;
    private LeavingGroupAtom leavingGroup;
    private int leavingBondType;

    /**
     * Creates an attachment point; order may be -1 and bond null when not known.
     */
    public AttachmentPoint(MolAtom atom, int order, MolBond bond) {
        this.atom = atom;
        this.order = order;
        this.bond = bond;
    }

    public MolAtom getAtom() {
        return atom;
    }

    public int getOrder() {
        return order;
    }

    public MolBond getBond() {
        return bond;
    }

    public void setBond(MolBond bond) {
        this.bond = bond;
    }

    /**
     * Returns the atom that leaves when the S-group is attached here, or null.
     */
    public LeavingGroupAtom getLeavingGroupAtom() {
        return leavingGroup;
    }

    public void setLeavingGroup(LeavingGroupAtom leavingGroup, int bondType) {
        this.leavingGroup = leavingGroup;
        this.leavingBondType = bondType;
    }
}
