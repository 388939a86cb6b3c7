/*
 * A point that keeps the polyline and the position within it that it was made for, besides its own
 * coordinates.
 */
package beldetia.struc.graphics;

import beldetia.struc.MPoint;

/**
 * The midpoint of a segment of a polyline.
 */
public class MMidPoint extends MPoint {
    /**
     * Both links are final, so a midpoint stays tied to one line and one position.
     */
    private final MPolyline line;
    private final int positionInPolyline;

    public MMidPoint(MPolyline line, int positionInPolyline, double x, double y, double z) {
        super(x, y, z);
        this.line = line;
        this.positionInPolyline = positionInPolyline;
    }

    public MPolyline getLine() {
        return line;
    }

    public int getPositionInPolyline() {
        return positionInPolyline;
    }
}
