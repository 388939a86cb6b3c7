package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

/**
 * An S-group whose atoms are bound together through a central atom.
 */
public class MulticenterSgroup extends Sgroup {
    private MolAtom centralAtom;

    public MulticenterSgroup(Molecule mol) {
        super(mol, SgroupType.MULTICENTER.ordinal());
    }

    public MolAtom getCentralAtom() {
        return centralAtom;
    }

    public void setCentralAtom(MolAtom centralAtom) {
        this.centralAtom = centralAtom;
    }
}
