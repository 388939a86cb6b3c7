/*
 * Wraps one Molecule as a document object; the molecule is fixed at construction and returned
 * exactly as given.
 */
package beldetia.struc.graphics;

import beldetia.struc.MObject;
import beldetia.struc.Molecule;

/**
 * A document object that holds a molecule.
 */
public class MChemicalStruct extends MObject {
    private final Molecule molecule;

    public MChemicalStruct(Molecule molecule) {
        this.molecule = molecule;
    }

    public Molecule getMoleculeGraph() {
        return molecule;
    }
}
