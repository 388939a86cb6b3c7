package beldetia.util.iterator;

import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * Iterator over the molecules of a document source.
 */
public interface MoleculeIterator extends Iterator<Molecule> {
}
