package beldetia.struc.graphics;

/**
 * A text box that shows a name.
 */
public class MNameTextBox extends MTextBox {
    private boolean autoResize;

    public boolean isAutoResize() {
        return autoResize;
    }

    public void setAutoResize(boolean autoResize) {
        this.autoResize = autoResize;
    }
}
