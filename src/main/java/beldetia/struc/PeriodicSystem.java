package beldetia.struc;

/**
 * Element symbols and atomic numbers.
 */
public class PeriodicSystem {
    private static final String[] SYMBOLS = {
        null,
        "H", "He",
        "Li", "Be", "B", "C", "N", "O", "F", "Ne",
        "Na", "Mg", "Al", "Si", "P", "S", "Cl", "Ar",
        "K", "Ca", "Sc", "Ti", "V", "Cr", "Mn", "Fe", "Co", "Ni", "Cu", "Zn",
        "Ga", "Ge", "As", "Se", "Br", "Kr",
        "Rb", "Sr", "Y", "Zr", "Nb", "Mo", "Tc", "Ru", "Rh", "Pd", "Ag", "Cd",
        "In", "Sn", "Sb", "Te", "I", "Xe",
        "Cs", "Ba", "La", "Ce", "Pr", "Nd", "Pm", "Sm", "Eu", "Gd", "Tb", "Dy", "Ho", "Er", "Tm", "Yb",
        "Lu", "Hf", "Ta", "W", "Re", "Os", "Ir", "Pt", "Au", "Hg", "Tl", "Pb", "Bi", "Po", "At", "Rn",
        "Fr", "Ra", "Ac", "Th", "Pa", "U", "Np", "Pu", "Am", "Cm", "Bk", "Cf", "Es", "Fm", "Md", "No",
        "Lr", "Rf", "Db", "Sg", "Bh", "Hs", "Mt", "Ds", "Rg", "Cn", "Nh", "Fl", "Mc", "Lv", "Ts", "Og"
    };

    /**
     * Returns the atomic number of an element symbol ("Cl"), also in its lower-case aromatic
     * form ("c", "se"), or 0 for an unknown symbol.
     */
    public static int getAtomicNumber(String symbol) {
        if (symbol == null || symbol.isEmpty()) {
            return 0;
        }
        String s = Character.toUpperCase(symbol.charAt(0)) + symbol.substring(1).toLowerCase();
        if (!symbol.equals(s) && !symbol.equals(symbol.toLowerCase())) {
            return 0;
        }
        for (int i = 1; i < SYMBOLS.length; i++) {
            if (SYMBOLS[i].equals(s)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns the symbol of an element, or null if atno is not an atomic number.
     */
    public static String getSymbol(int atno) {
        return atno > 0 && atno < SYMBOLS.length ? SYMBOLS[atno] : null;
    }

    /**
     * Returns the largest atomic number + 1.
     */
    public static int getElementCount() {
        return SYMBOLS.length;
    }
}
