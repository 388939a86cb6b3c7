package beldetia.struc.util.atomutil;

import beldetia.struc.MolAtom;

/**
 * Query properties of atoms.
 */
public class QueryUtil {

    /**
     * Returns whether the atom has a query property ("H", "h", "R", "r", "X", "D") whose name is
     * not in excluding.
     */
    public static boolean hasQueryProp(MolAtom atom, String excluding) {
        for (String name : atom.getQPropNames()) {
            if (excluding.indexOf(name) < 0) {
                return true;
            }
        }
        return false;
    }
}
