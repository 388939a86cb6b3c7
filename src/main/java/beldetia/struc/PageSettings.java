/*
 * Holds a document's page layout as fields filled by setters: paging on or off, selected page,
 * column and row counts, page size and four margins; only the enabled flag, width and left margin
 * can be read back.
 */
package beldetia.struc;

/**
 * Page layout of a document.
 */
public class PageSettings {
    /**
     * Every field keeps its Java default, false or 0, until its setter runs, and no setter checks
     * the value it is given.
     */
    private boolean enabled;
    /**
     * Not checked against the column and row counts.
     */
    private int selectedPage;
    private int columnCount;
    private int rowCount;
    private double width;
    private double height;
    private double leftMargin;
    private double rightMargin;
    private double topMargin;
    private double bottomMargin;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSelectedPage(int selectedPage) {
        this.selectedPage = selectedPage;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public double getLeftMargin() {
        return leftMargin;
    }

    public void setLeftMargin(double leftMargin) {
        this.leftMargin = leftMargin;
    }

    public void setRightMargin(double rightMargin) {
        this.rightMargin = rightMargin;
    }

    public void setTopMargin(double topMargin) {
        this.topMargin = topMargin;
    }

    public void setBottomMargin(double bottomMargin) {
        this.bottomMargin = bottomMargin;
    }
}
