package beldetia.marvin.io.formats;

import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * An import module that reads molecules record by record.
 */
public interface MoleculeImporterIface {

    /**
     * Reads the next record; returns null when there are no more.
     */
    Molecule read() throws IOException;

    void close() throws IOException;
}
