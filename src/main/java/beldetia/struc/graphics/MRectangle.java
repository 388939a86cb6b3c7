package beldetia.struc.graphics;

/**
 * A rectangle given by its corner points.
 */
public class MRectangle extends MPolyline {
}
