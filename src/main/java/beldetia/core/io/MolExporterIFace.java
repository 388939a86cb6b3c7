package beldetia.core.io;

import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Writes molecules to a file, or to a string or bytes, in a format given by its name.
 */
public interface MolExporterIFace {

    /**
     * Opens the file for writing in the given format, closing the file opened before.
     */
    void setFileAndOptions(String fileName, String options) throws IOException;

    void write(Molecule mol) throws IOException;

    void close() throws IOException;

    String exportToFormat(Molecule mol, String options) throws IOException;

    byte[] exportToBinFormat(Molecule mol, String options) throws IOException;

    /**
     * Returns true once a file has been opened.
     */
    boolean isInitialized();
}
