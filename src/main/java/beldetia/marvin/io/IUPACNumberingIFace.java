package beldetia.marvin.io;

import beldetia.struc.Molecule;

/**
 * Interface that enables capturing IUPAC numbering functionality
 */

public interface IUPACNumberingIFace {
    public boolean numberMolecule(final Molecule mol, final boolean doAssignNumbering);
}
