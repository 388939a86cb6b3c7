package beldetia.struc.graphics;

import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

/**
 * The base point of an electron flow arrow at an atom.
 */
public class MEFlowBasePoint extends MPoint {
    private MolAtom atom;

    public MEFlowBasePoint() {
        super(0, 0, 0);
    }

    public MolAtom getAtom() {
        return atom;
    }

    public void setAtom(MolAtom atom) {
        this.atom = atom;
    }
}
