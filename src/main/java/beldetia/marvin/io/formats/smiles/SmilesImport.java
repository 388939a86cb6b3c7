package beldetia.marvin.io.formats.smiles;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;

/**
 * The import module of the SMILES format. So far it only answers the "readSmartsAtom" request.
 */
public class SmilesImport implements CallbackIface {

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
