package beldetia.struc.graphics;

/**
 * An electron flow arrow between its source and target points.
 */
public class MEFlow extends MPolyline {
}
