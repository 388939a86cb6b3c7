package beldetia.struc.sgroup;

import beldetia.struc.MolBond;

/**
 * Attachment point handling of superatom S-groups.
 */
public class SuperatomSgroupUtil {

    /**
     * Sets the leaving group atom of an attachment point and the type of the bond it leaves.
     */
    public static void setLeavingGroup(AttachmentPoint ap, LeavingGroupAtom atom, int bondType) {
        ap.setLeavingGroup(atom, bondType);
    }

    public static void addAttachmentPoint(SuperatomSgroup sg, AttachmentPoint ap) {
        sg.addAttachmentPoint(ap);
    }

    /**
     * Sets the crossing bond of the attachment point with the given order.
     */
    public static void setCrossingBond(SuperatomSgroup sg, int order, MolBond bond) {
        for (int i = 0; i < sg.getAttachmentPointCount(); i++) {
            if (sg.getAttachmentPoint(i).getOrder() == order) {
                sg.getAttachmentPoint(i).setBond(bond);
            }
        }
    }
}
