import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Reads a chemical file, prints its format and, for each record, the molecule's name, atom and
 * bond counts and the molecule in MRV.
 */
public class ImportExport {

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: java -cp \"target/classes:target/lib/*\" examples/ImportExport.java FILE");
            System.exit(2);
        }
        try (MolImporter importer = new MolImporter(args[0])) {
            System.out.println("format: " + importer.getFormat());
            for (Molecule mol : importer) {
                Molecule graph = mol.getGraphUnion(); // all atoms of a reaction's components
                System.out.println(mol.getName() + ": " + graph.getAtomCount() + " atoms, " + graph.getBondCount() + " bonds");
                System.out.print(MolExporter.exportToFormat(mol, "mrv"));
            }
        } catch (IOException e) {
            System.err.println("error: " + e);
            System.exit(1);
        }
    }
}
