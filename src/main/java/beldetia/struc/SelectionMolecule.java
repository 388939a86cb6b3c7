package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * A selection of atoms and bonds of other molecules; it does not become their parent.
 */
public class SelectionMolecule {
    final List<MolAtom> atoms = new ArrayList<MolAtom>();
    private final List<MolBond> bonds = new ArrayList<MolBond>();

    public SelectionMolecule() {
    }

    public void add(MolAtom atom) {
        atoms.add(atom);
    }

    public MolAtom[] getAtomArray() {
        return atoms.toArray(new MolAtom[0]);
    }

    public void removeAll() {
        atoms.clear();
        bonds.clear();
    }

    /**
     * Adds the atoms and bonds of a molecule to the selection.
     */
    public void fuse(Molecule m) {
        atoms.addAll(m.atoms);
        bonds.addAll(m.bonds);
    }
}
