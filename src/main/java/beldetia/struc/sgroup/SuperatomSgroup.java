/*
 * An S-group that owns exactly one SgroupAtom for its contracted form and a list of attachment
 * points. The expanded flag chooses between the two forms, and isContracted is always its
 * negation. Code outside the package adds attachment points through SuperatomSgroupUtil, since
 * addAttachmentPoint is package-private.
 */
package beldetia.struc.sgroup;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

import java.util.ArrayList;
import java.util.List;

/**
 * An abbreviated group, shown expanded or contracted to its superatom.
 */
public class SuperatomSgroup extends Sgroup implements Expandable {
    /**
     * Created with this group as its owner when the group is built, and final, so each group has
     * one superatom for its whole life.
     */
    private final SgroupAtom superAtom = new SgroupAtom(this);
    private final List<AttachmentPoint> attachmentPoints = new ArrayList<AttachmentPoint>();
    /**
     * Starts false, so a new group is contracted.
     */
    private boolean expanded;

    public SuperatomSgroup(Molecule mol) {
        super(mol, SgroupType.SUPERATOM.ordinal());
    }

    public SgroupAtom getSuperAtom() {
        return superAtom;
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    public boolean isContracted() {
        return !expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    void addAttachmentPoint(AttachmentPoint ap) {
        // Points are kept in the order they were added and duplicates are allowed;
        // getAttachmentPoint(i) follows this order.
        attachmentPoints.add(ap);
    }

    public int getAttachmentPointCount() {
        return attachmentPoints.size();
    }

    public AttachmentPoint getAttachmentPoint(int i) {
        // Throws IndexOutOfBoundsException when i is outside 0 to getAttachmentPointCount() - 1.
        return attachmentPoints.get(i);
    }

    public void removeAllAttachmentPoints() {
        attachmentPoints.clear();
    }
}
