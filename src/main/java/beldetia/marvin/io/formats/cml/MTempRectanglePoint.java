package beldetia.marvin.io.formats.cml;

import beldetia.struc.graphics.MRectanglePoint;

/**
 * A subclass of the MRectanglePoint which keeps the reference to its parent as text, so it can be resolved later.
 */

class MTempRectanglePoint extends MRectanglePoint {
    private static final long serialVersionUID = 1L;
    String text;

    public MTempRectanglePoint(String text, int positionInRect) {
        super(null, positionInRect, 0, 0, 0);
        this.text = text;
    }

    @Override
    public MRectanglePoint clone() {
        return new MTempRectanglePoint(text, getPositionInRect());
    }
}
