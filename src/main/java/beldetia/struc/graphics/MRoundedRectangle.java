package beldetia.struc.graphics;

/**
 * A rectangle with rounded corners.
 */
public class MRoundedRectangle extends MRectangle {
}
