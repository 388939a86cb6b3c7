/*
 * Tests SmartsAtomQuerifier, which turns a SMARTS atom expression into query members of a MolAtom:
 * atomic number or atom list, alias, aromaticity, charge, mass, map, valence, named query
 * properties and any leftover query string. Each case querifies a fresh atom and compares
 * summary(atom), a compact string of the members that differ from a new atom's defaults.
 * assertQueries runs pairs of expressions and expected summaries under one compatibility mode.
 * Mode 0 reads a lone H as a hydrogen atom, while mode 1 reads it as a hydrogen count. Other tests
 * cover setSMARTS, the SMILES import module callback, property detection and error messages.
 */
package beldetia.marvin.io.formats.smiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import beldetia.formats.MFileFormat;
import beldetia.formats.MolFormatException;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;

class SmartsAtomQuerifierTest {

    /**
     * This NOT list of atomic numbers is recognised as alias M. substring(4) drops the leading
     * "!#1;", so hydrogen is no longer excluded and the alias becomes MH.
     */
    private static final String METALS = "!#1;!#2;!#5;!#6;!#7;!#8;!#9;!#10;!#14;!#15;!#16;!#17;!#18;!#33;!#34;"
            + "!#35;!#36;!#52;!#53;!#54;!#85;!#86";

    /** The query members of an atom that differ from those of a new atom. */
    private static String summary(MolAtom a) {
        // Members are appended in a fixed order, and each is left out at its default: null list
        // and alias, 0 for numbers, and a negative valence. The named query properties come in the
        // order getQPropNames returns them.
        StringBuilder sb = new StringBuilder("atno=" + a.getAtno());
        if (a.getList() != null) {
            sb.append(" list=").append(Arrays.toString(a.getList()));
        }
        if (a.getAliasstr() != null) {
            sb.append(" alias=").append(a.getAliasstr());
        }
        if (a.getQueryAromaticity() != 0) {
            sb.append(" arom=").append(a.getQueryAromaticity());
        }
        if (a.getCharge() != 0) {
            sb.append(" charge=").append(a.getCharge());
        }
        if (a.getMassno() != 0) {
            sb.append(" mass=").append(a.getMassno());
        }
        if (a.getAtomMap() != 0) {
            sb.append(" map=").append(a.getAtomMap());
        }
        if (a.getValenceProp() >= 0) {
            sb.append(" v=").append(a.getValenceProp());
        }
        for (String name : a.getQPropNames()) {
            sb.append(' ').append(name).append('=').append(a.getQProp(name));
        }
        if (a.getQueryString() != null) {
            sb.append(" query=").append(a.getQueryString());
        }
        return sb.toString();
    }

    private static String querify(String query, int compMode) {
        // Each call starts from a new atom with atomic number 0, so no member from an earlier case
        // can leak into the summary.
        MolAtom atom = new MolAtom(0);
        SmartsAtomQuerifier.setQuerystr(atom, query, compMode);
        return summary(atom);
    }

    private static void assertQueries(int compMode, String... queryAndSummary) {
        // Arguments alternate between expression and expected summary, so an odd count would index
        // past the end. The expression is used as the failure message.
        for (int i = 0; i < queryAndSummary.length; i += 2) {
            assertEquals(queryAndSummary[i + 1], querify(queryAndSummary[i], compMode), queryAndSummary[i]);
        }
    }

    @Test
    void setSmartsSetsTheQueryThroughTheSmilesModule() throws MolFormatException {
        MolAtom atom = new MolAtom(7);
        // setSMARTS takes the expression without brackets and overwrites the atom's starting
        // atomic number 7 with 6. An uppercase symbol gives arom=2 here.
        SmartsAtomQuerifier.setSMARTS(atom, "C;H2");
        assertEquals("atno=6 arom=2 H=2", summary(atom));
        assertTrue(SmartsAtomQuerifier.hasSMARTSProps(atom));
        assertFalse(SmartsAtomQuerifier.hasSMARTSProps(new MolAtom(6)));

        // The SMILES import module gives the same result through its "readSmartsAtom" callback,
        // this time with brackets.
        CallbackIface module = (CallbackIface) MFileFormat.SMILES.createImportModule();
        assertEquals("atno=6 arom=2 H=2", summary((MolAtom) module.callback("readSmartsAtom", "[C;H2]")));
    }

    @Test
    void issueExamples() {
        assertQueries(0,
                "[C;H2]", "atno=6 arom=2 H=2",
                "[c,n]", "atno=128 list=[6, 7] arom=1",
                "[!#6;!#7]", "atno=129 list=[6, 7]",
                "[#1,!#6]", "atno=136 alias=QH",
                "[N+;H3:1]", "atno=7 arom=2 charge=1 map=1 H=3",
                "[13C]", "atno=6 arom=2 mass=13",
                "[C;$(C=O)]", "atno=6 arom=2 query=[$(C=O)]",
                // a two-letter symbol starting a recursive expression is not read as its first letter
                "[$(Cl)]", "atno=17 query=[$(Cl)]",
                "[$(BrC)]", "atno=35 query=[$(BrC)]");
    }

    @Test
    void atomListsAndNotLists() {
        assertQueries(0,
                // aromaticity is kept only where all members agree; #1 goes with aliphatic members
                "[#6,#7]", "atno=128 list=[6, 7]",
                "[#1,C]", "atno=128 list=[1, 6] arom=2",
                "[C,c]", "atno=6",
                "[C,N;H2]", "atno=128 list=[6, 7] arom=2 H=2",
                // a NOT list is an AND of negated atom numbers, whichever AND operator joins them
                "[!#6&!#7]", "atno=129 list=[6, 7]",
                "[!#6;!#7;!#6]", "atno=129 list=[6, 7]",
                "[!#1;!#6]", "atno=132",
                // what is not taken by the list stays in the query string
                "[C,N;!#8]", "atno=128 list=[6, 7] arom=2 query=[!#8]",
                "[!C]", "atno=0 query=[!C]",
                // the part shared by all alternatives is applied, the rest stays
                "[C&H2,C&H3]", "atno=6 arom=2 query=[H2,H3]");
    }

    @Test
    void aliasQueries() {
        assertQueries(0,
                "[#1,!#6]", "atno=136 alias=QH",
                "[*,#1]", "atno=136 alias=AH",
                "[F,Cl,Br,I,#1]", "atno=136 alias=XH",
                "[" + METALS + "]", "atno=136 alias=M",
                "[" + METALS.substring(4) + "]", "atno=136 alias=MH",
                "[F,Cl,Br,#1]", "atno=128 list=[9, 17, 35, 1] arom=2");
    }

    @Test
    void hydrogenIsAnAtomInCompatibilityModeUnlessItFollowsAnAtom() {
        // In mode 0, H on its own or in a list is an element, but after an atom as in "[C;H]" it
        // is a hydrogen count. In mode 1 a lone H becomes H=1, and where it cannot be applied it
        // is rewritten as "H1" in the leftover query.
        assertQueries(0,
                "[H]", "atno=1",
                "[2H+]", "atno=1 charge=1 mass=2",
                "[!H]", "atno=129 list=[1]",
                "[H,C]", "atno=128 list=[1, 6] arom=2",
                "[C;H]", "atno=6 arom=2 H=1",
                "[C;H0]", "atno=6 arom=2 H=0");
        assertQueries(1,
                "[H]", "atno=0 H=1",
                "[2H+]", "atno=0 charge=1 mass=2 H=1",
                "[!H]", "atno=0 query=[!H1]",
                "[H,C]", "atno=0 query=[H1,C]",
                "[C;H]", "atno=6 arom=2 H=1");
    }

    @Test
    void propertyPrimitives() {
        assertQueries(0,
                "[X3;D2;v4;h1]", "atno=0 v=4 h=1 X=3 D=2",
                "[C;R]", "atno=6 arom=2 R=256",
                "[a;r6]", "atno=0 arom=1 r=6",
                "[N---]", "atno=7 arom=2 charge=-3",
                "[Cl]", "atno=17",
                "[*]", "atno=0");
        // In mode 1 the wildcard is not absorbed into atomic number 0 but kept as a query string.
        assertEquals("atno=0 query=[*]", querify("[*]", 1));

        // The same atom is querified twice. Excluding "vH" covers both calls' properties, so the
        // last check holds whether or not v survives the second call.
        MolAtom atom = new MolAtom(0);
        SmartsAtomQuerifier.setQuerystr(atom, "[v4]");
        assertTrue(SmartsAtomQuerifier.hasSMARTSProps(atom));
        assertFalse(SmartsAtomQuerifier.hasSMARTSPropsExcluding(atom, "v"));
        SmartsAtomQuerifier.setQuerystr(atom, "[C;H2]");
        assertFalse(SmartsAtomQuerifier.hasSMARTSPropsExcluding(atom, "vH"));
    }

    @Test
    void badExpressionsAreIllegalArguments() {
        // The cases are a missing term, a missing closing bracket and an unknown character. Each
        // message starts with the quoted expression, and setSMARTS reports a bad expression the
        // same way.
        for (String query : new String[] {"[C;", "[C;H2", "[C?]"}) {
            MolAtom atom = new MolAtom(0);
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> SmartsAtomQuerifier.setQuerystr(atom, query));
            assertTrue(e.getMessage().startsWith("Error in smarts atom expression '" + query + "'"), e.getMessage());
        }
        assertThrows(IllegalArgumentException.class, () -> SmartsAtomQuerifier.setSMARTS(new MolAtom(6), "C;"));
    }
}
