package beldetia.struc.graphics;

import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

/**
 * A point at the weighted center of a set of atoms.
 */
public class MAtomSetPoint extends MPoint {
    private double[] weights;
    private MolAtom[] atoms;

    public MAtomSetPoint() {
        super(0, 0, 0);
    }

    /**
     * Sets the weights of the atoms; null means equal weights.
     */
    public void setWeights(double[] weights) {
        this.weights = weights;
    }

    public MolAtom[] getAtoms() {
        return atoms;
    }

    public void setAtoms(MolAtom[] atoms) {
        this.atoms = atoms;
    }
}
