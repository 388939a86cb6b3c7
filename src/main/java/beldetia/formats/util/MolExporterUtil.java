/*
 * Writes molecules to one file at a time through a MolExporter that setFileAndOptions opens, write
 * feeds and close releases; the two export methods convert a single molecule and leave that
 * exporter alone.
 */
package beldetia.formats.util;

import beldetia.core.io.MolExporterIFace;
import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * <code>MolExporterIFace</code> implementation
 */
public class MolExporterUtil implements MolExporterIFace {
    MolExporter exporter = null;

    public void setFileAndOptions(String fileName, String options) throws IOException {
        // A second call finishes and closes the file that is already open before the new file is
        // created.
        if (exporter != null)
            close();

        FileOutputStream fos = new FileOutputStream(new File(fileName));
        try {
            exporter = new MolExporter(fos, options);
        } catch (IOException e) {
            fos.close();
            throw e;
        }
    }

    public void write(Molecule mol) throws IOException {
        // Before setFileAndOptions or after close, write does nothing.
        if (exporter != null)
            exporter.write(mol);
    }

    public void close() throws IOException {
        exporter.close();
        // Clearing the field makes isInitialized report false and turns write into a no-op until
        // the next setFileAndOptions.
        exporter = null;
    }

    public String exportToFormat(Molecule mol, String options) throws IOException {
        return MolExporter.exportToFormat(mol, options);
    }

    public byte[] exportToBinFormat(Molecule mol, String options) throws IOException {
        return MolExporter.exportToBinFormat(mol, options);
    }

    public boolean isInitialized() {
        return exporter != null;
    }
}
