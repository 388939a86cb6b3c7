package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MPropHandler;
import beldetia.struc.MolAtom;

class PropertyReader {

    /**
     * Sets a property of the atom from a scalar child; scalars without a title are skipped.
     */
    static void readAtomProperties(String title, String dataType, String value, MolAtom atom) throws MolFormatException {
        if (title != null) {
            atom.properties().set(title, MPropHandler.stringToScalar(dataType, value));
        }
    }

    /**
     * Reads numbers separated by white space; null if the value is absent.
     */
    static double[] getTagPropertyAsDoubleArray(String value) throws MolFormatException {
        if (value == null) {
            return null;
        }
        String[] tokens = AtomReader.getRefsArray(value);
        double[] d = new double[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            d[i] = ReaderUtil.readDoubleValue(tokens[i], "Invalid number: ");
        }
        return d;
    }

    /**
     * Keeps a property of a bond scalar child in step with pd.bondPropertyIndices, for the bond built later.
     */
    static void readBondProperties(String title, String dataType, String text, ParsedData pd) throws MolFormatException {
        pd.bondProperties.add(new Object[]{title, MPropHandler.stringToScalar(dataType, text)});
    }

    static double readDoubleValue(String value, String attrName) throws MolFormatException {
        return ReaderUtil.readDoubleValue(value, "Invalid value of " + attrName + ": ");
    }

    /**
     * Returns the atom set font attribute as it is, or null.
     */
    static String readSetFont(String value, String attrName) {
        return value;
    }

    /**
     * Returns the bond set line thickness attribute as it is, or null.
     */
    static String readSetLT(String value, String attrName) {
        return value;
    }
}
