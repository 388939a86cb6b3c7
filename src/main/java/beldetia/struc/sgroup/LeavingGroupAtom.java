package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;

/**
 * An atom that leaves when its superatom S-group is attached.
 */
public class LeavingGroupAtom extends MolAtom {
    private String alternativeName;

    public LeavingGroupAtom(int atno) {
        super(atno);
    }

    public void setAlternativeName(String alternativeName) {
        this.alternativeName = alternativeName;
    }
}
