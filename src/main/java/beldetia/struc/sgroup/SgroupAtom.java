/*
 * An atom that stands in for a superatom S-group, carrying its owning group and the label texts
 * drawn to its left and right.
 */
package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;

/**
 * The atom that stands for a contracted superatom S-group.
 */
public class SgroupAtom extends MolAtom {
    /**
     * Final, so the atom stays bound to the group it was created for.
     */
    private final SuperatomSgroup sgroup;
    private String leftName;
    private String rightName;
    /**
     * Starts at -1, so a new atom uses the automatic label center until setLabelCenter is called.
     */
    private int labelCenter = -1;

    public SgroupAtom(SuperatomSgroup sgroup) {
        // Passes 0 as the atno to MolAtom.
        super(0);
        this.sgroup = sgroup;
    }

    public String getLeftName() {
        return leftName;
    }

    public void setLeftName(String leftName) {
        this.leftName = leftName;
    }

    public String getRightName() {
        return rightName;
    }

    public void setRightName(String rightName) {
        this.rightName = rightName;
    }

    /**
     * Sets the label center, -1 for automatic.
     */
    public void setLabelCenter(int labelCenter) {
        this.labelCenter = labelCenter;
    }
}
