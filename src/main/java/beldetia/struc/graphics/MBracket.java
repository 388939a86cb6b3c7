package beldetia.struc.graphics;

/**
 * A bracket of an S-group.
 */
public class MBracket extends MPolyline {
}
