package beldetia.struc.graphics;

/**
 * A text box; its text is an attribute.
 */
public class MTextBox extends MRectangle {
}
