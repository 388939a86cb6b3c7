package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import uk.ac.ebi.beam.Atom;
import uk.ac.ebi.beam.Bond;
import uk.ac.ebi.beam.Edge;
import uk.ac.ebi.beam.Graph;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The import module of the SMILES format: one SMILES a line, the text after white space is the
 * molecule's name. It also answers the "readSmartsAtom" request.
 */
public class SmilesImport implements CallbackIface, MoleculeImporterIface {
    private BufferedReader reader;
    private int lineNo = 0;

    /**
     * Creates a module that only answers callbacks.
     */
    public SmilesImport() {
    }

    public SmilesImport(InputStream is) {
        reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
    }

    /**
     * Reads the molecule of the next non-empty line.
     * @throws MolFormatException if the SMILES of the line cannot be parsed; the next call reads
     * the following line
     */
    @Override
    public Molecule read() throws IOException {
        String line;
        do {
            line = reader.readLine();
            if (line == null) {
                return null;
            }
            ++lineNo;
            line = line.trim();
        } while (line.isEmpty());
        String[] parts = line.split("\\s+", 2);
        try {
            Molecule mol = readMolecule(parts[0]);
            mol.setName(parts.length > 1 ? parts[1] : null);
            return mol;
        } catch (MolFormatException ex) {
            throw new MolFormatException("Line " + lineNo + " \"" + line + "\": " + ex.getMessage(), ex);
        }
    }

    @Override
    public void close() throws IOException {
        if (reader != null) {
            reader.close();
        }
    }

    /**
     * Reads a SMILES string into a new molecule: elements, charges, mass numbers, atom maps and
     * bond orders; bonds between aromatic atoms written without a symbol are aromatic.
     * @throws MolFormatException if the SMILES cannot be parsed
     */
    public static Molecule readMolecule(String smiles) throws MolFormatException {
        Graph g;
        try {
            g = Graph.fromSmiles(smiles);
        } catch (IOException ex) {
            // the further lines of the message show the SMILES with a mark under the fault
            throw new MolFormatException(ex.getMessage().split("\n")[0], ex);
        }
        Molecule mol = new Molecule();
        for (int i = 0; i < g.order(); i++) {
            Atom a = g.atom(i);
            MolAtom atom = new MolAtom(a.element().atomicNumber());
            atom.setCharge(a.charge());
            atom.setMassno(Math.max(a.isotope(), 0));
            atom.setAtomMap(a.atomClass());
            mol.add(atom);
        }
        for (Edge e : g.edges()) {
            int u = e.either();
            int v = e.other(u);
            Bond b = e.bond();
            boolean aromatic = b == Bond.AROMATIC || b == Bond.IMPLICIT_AROMATIC
                    || (b == Bond.IMPLICIT && g.atom(u).aromatic() && g.atom(v).aromatic());
            mol.add(new MolBond(mol.getAtom(u), mol.getAtom(v), aromatic ? MolBond.AROMATIC : b.order()));
        }
        return mol;
    }

    /**
     * "readSmartsAtom" with a bracketed SMARTS atom expression returns a new atom that holds the
     * query; other names return null.
     */
    @Override
    public Object callback(String name, Object arg) {
        if ("readSmartsAtom".equals(name)) {
            MolAtom atom = new MolAtom(0);
            SmartsAtomQuerifier.setQuerystr(atom, (String) arg);
            return atom;
        }
        return null;
    }
}
