package beldetia.struc.graphics;

import beldetia.struc.MPoint;

/**
 * An electron drawn near an atom; difLoc is its offset.
 */
public class MElectron extends MPoint {
    private double[] difLoc;

    public MElectron() {
        super(0, 0, 0);
    }

    public void setDifLoc(double[] difLoc) {
        this.difLoc = difLoc;
    }
}
