package beldetia.struc.graphics;

import beldetia.struc.MPoint;

/**
 * The base point of an electron flow arrow at an atom.
 */
public class MEFlowBasePoint extends MPoint {

    public MEFlowBasePoint() {
        super(0, 0, 0);
    }
}
