package beldetia.formats;

import beldetia.marvin.io.formats.cml.CMLExport;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes molecules to a stream in a format given by its name, through the export module that
 * {@link MFileFormat} names for it.
 */
public class MolExporter {
    private final OutputStream out;
    private final CMLExport module;

    /**
     * Writes the start of the file at once, each molecule at {@link #write}, the end at
     * {@link #close}.
     * @throws MolFormatException if the format is unknown or cannot be exported
     */
    public MolExporter(OutputStream out, String format) throws IOException {
        MFileFormat f = MFileFormat.getFormat(format);
        if (f == null || f.getExportModuleClassName() == null) {
            throw new MolFormatException("Cannot export in format \"" + format + "\"");
        }
        try {
            module = (CMLExport) Class.forName(f.getExportModuleClassName())
                    .getConstructor(String.class).newInstance(f.getName());
        } catch (ReflectiveOperationException e) {
            throw new MolFormatException(f.getName() + " format cannot be exported: " + e, e);
        }
        this.out = out;
        out.write(module.exportHeader());
    }

    public void write(Molecule mol) throws IOException {
        out.write(module.exportMolecule(mol));
    }

    /**
     * Writes the end of the file and closes the stream.
     */
    public void close() throws IOException {
        out.write(module.exportFooter());
        out.close();
    }

    /**
     * Returns the molecule as a whole file in the given format.
     */
    public static String exportToFormat(Molecule mol, String format) throws IOException {
        return new String(exportToBinFormat(mol, format), StandardCharsets.UTF_8);
    }

    /**
     * Returns the molecule as a whole file in the given format, encoded in UTF-8.
     */
    public static byte[] exportToBinFormat(Molecule mol, String format) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MolExporter exporter = new MolExporter(bytes, format);
        exporter.write(mol);
        exporter.close();
        return bytes.toByteArray();
    }
}
