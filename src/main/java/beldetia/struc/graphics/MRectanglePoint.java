package beldetia.struc.graphics;

import beldetia.struc.MPoint;

/**
 * A point of a rectangle given by its position in the rectangle.
 */
public class MRectanglePoint extends MPoint {
    private final MRectangle rect;
    private final int positionInRect;

    public MRectanglePoint(MRectangle rect, int positionInRect, double x, double y, double z) {
        super(x, y, z);
        this.rect = rect;
        this.positionInRect = positionInRect;
    }

    public MRectangle getRect() {
        return rect;
    }

    public int getPositionInRect() {
        return positionInRect;
    }
}
