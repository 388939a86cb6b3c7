package beldetia.struc.graphics;

/**
 * An ellipse given by the points of its bounding box.
 */
public class MEllipse extends MPolyline {
}
