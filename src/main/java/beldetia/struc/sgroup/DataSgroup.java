/*
 * Holds the settings of a data S-group: field name, type and units, placement and display options,
 * query code and operator, and the data text. Each value is stored by its setter. The text is
 * built up line by line through addDataLine and read back whole through getData. The group type
 * passed to Sgroup is fixed to the DATA ordinal.
 */
package beldetia.struc.sgroup;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

import java.util.ArrayList;
import java.util.List;

/**
 * An S-group that attaches a data field to its atoms.
 */
public class DataSgroup extends Sgroup {
    /**
     * Stays null until setFieldName is called.
     */
    private String fieldName;
    private String fieldType;
    private String units;
    private double x;
    private double y;
    /**
     * The boolean flags start false, so until set the data is attached, placed relative to the
     * atoms and shown without units.
     */
    private boolean dataDetached;
    private boolean absolutePlacement;
    private boolean unitDisplayed;
    private int displayedChars;
    private int displayedLines;
    private char tag;
    private int pos;
    private String context;
    private String queryCode;
    private String queryOp;
    /**
     * Keeps lines in the order they were added, duplicates included; the list itself is final and
     * only grows.
     */
    private final List<String> dataLines = new ArrayList<String>();

    public DataSgroup(Molecule mol) {
        // The caller gives only the molecule; the type is always SgroupType.DATA.ordinal().
        super(mol, SgroupType.DATA.ordinal());
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * Sets the field type by code; 4 is a URL.
     */
    public void setFieldType(int code) {
        // Any code other than 4 is stored as its decimal text, so 4 gives "URL" and 7 gives "7".
        this.fieldType = code == 4 ? "URL" : Integer.toString(code);
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setDataDetached(boolean dataDetached) {
        this.dataDetached = dataDetached;
    }

    /**
     * Returns false when the data is placed relative to the atoms.
     */
    public boolean isAbsolutePlacement() {
        return absolutePlacement;
    }

    public void setAbsolutePlacement(boolean absolutePlacement) {
        this.absolutePlacement = absolutePlacement;
    }

    public void setUnitDisplayed(boolean unitDisplayed) {
        this.unitDisplayed = unitDisplayed;
    }

    public void setDisplayedChars(int displayedChars) {
        this.displayedChars = displayedChars;
    }

    public void setDisplayedLines(int displayedLines) {
        this.displayedLines = displayedLines;
    }

    public void setTag(char tag) {
        this.tag = tag;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public void setQueryCode(String queryCode) {
        this.queryCode = queryCode;
    }

    public void setQueryOp(String queryOp) {
        this.queryOp = queryOp;
    }

    /**
     * Empty and repeated lines are kept as they are, so they appear in getData.
     */
    public void addDataLine(String line) {
        dataLines.add(line);
    }

    /**
     * Returns the data lines joined by new lines.
     */
    public String getData() {
        // No lines give the empty string; lines "a" and "b" give "a\nb", with no trailing new
        // line.
        return String.join("\n", dataLines);
    }
}
