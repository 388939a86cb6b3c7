package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.List;

class ReaderUtil {

    /**
     * Returns the integer value of an attribute, or null if the attribute is absent.
     */
    static Integer getTagPropertyAsInteger(String value) throws MolFormatException {
        if (value == null) {
            return null;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            throw new MolFormatException("Invalid integer value: " + value);
        }
    }

    /**
     * Returns the number value, 0 if absent; a bad value is an error with the given message
     * prefix.
     */
    static double readDoubleValue(String value, String errorPrefix) throws MolFormatException {
        if (value == null) {
            return 0;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException ex) {
            throw new MolFormatException(errorPrefix + value);
        }
    }

    /**
     * Makes the implicit hydrogen count of each atom given with a hydrogenCount (its total
     * hydrogen count) leave out the hydrogen atoms bonded to it.
     */
    static void valenceCheck(Molecule mol, List<MolAtom> hAtoms) {
        for (MolAtom atom : hAtoms) {
            atom.setImplicitHcount(Math.max(0, atom.getImplicitHcount() - atom.getExplicitHcount()));
        }
    }
}
