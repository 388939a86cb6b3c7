package beldetia.struc.util.atomutil;

/**
 * Aromaticity of elements.
 */
public class AromaticUtil {

    /**
     * Returns whether the element can be aromatic, that is, can be written with a lower-case
     * symbol in SMILES: B, C, N, O, P, S, As and Se.
     */
    public static boolean canBeAromatic(int atno) {
        switch (atno) {
        case 5:
        case 6:
        case 7:
        case 8:
        case 15:
        case 16:
        case 33:
        case 34:
            return true;
        default:
            return false;
        }
    }
}
