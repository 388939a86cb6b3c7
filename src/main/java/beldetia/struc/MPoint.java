package beldetia.struc;

/**
 * A point of a document object.
 */
public class MPoint {
    private double x;
    private double y;
    private double z;

    public MPoint(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
