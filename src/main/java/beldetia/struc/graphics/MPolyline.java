/*
 * Holds the ordered points of a line as one array.
 */
package beldetia.struc.graphics;

import beldetia.struc.MObject;
import beldetia.struc.MPoint;

/**
 * A line through points.
 */
public class MPolyline extends MObject {
    /**
     * Starts empty, so getPoints returns an empty array, not null, before setPoints is called.
     */
    private MPoint[] points = new MPoint[0];

    public MPoint[] getPoints() {
        return points;
    }

    public void setPoints(MPoint[] points) {
        this.points = points;
    }
}
