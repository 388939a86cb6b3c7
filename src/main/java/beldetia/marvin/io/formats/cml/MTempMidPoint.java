package beldetia.marvin.io.formats.cml;

import beldetia.struc.graphics.MMidPoint;

/**
 * A subclass of the MMidPoint which keeps the reference to its parent as text, so it can be resolved later.
 */
class MTempMidPoint extends MMidPoint {
    private static final long serialVersionUID = 1L;

    String text;

    public MTempMidPoint(String text, int position) {
        super(null, position, 0, 0, 0);
        this.text = text;
    }

    @Override
    public MTempMidPoint clone() {
        return new MTempMidPoint(text, getPositionInPolyline());
    }

}
