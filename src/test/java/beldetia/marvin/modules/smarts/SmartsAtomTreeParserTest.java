/*
 * Tests the generated SMARTS atom parser and its token manager. parse builds a tree of SimpleNode
 * objects, and shape prints it as AND/OR/NOT(children) with leaves as id:value, so whole trees can
 * be compared as strings. Further tests cover the command-line main, writing a tree back to SMARTS
 * and re-parsing it, skipping nodes marked applied, reaching children under an AND, longest-match
 * tokenising, the repeated end-of-input token and the messages of parse and lexical errors.
 */
package beldetia.marvin.modules.smarts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SmartsAtomTreeParserTest {

    /**
     * Each pair is a SMARTS atom and its expected shape. Adjacent primitives join under an
     * implicit AND, and ';' nests that AND inside an outer one, so the ":1" map in "[NH3+:1]" sits
     * outside the implicit AND. A recursive "$( )" expression becomes a single leaf holding only
     * its inner text.
     */
    private static final String[][] EXAMPLES = {
        {"[CH2]", "AND(6:C,5:H2)"},
        {"[c,n;H1]", "AND(OR(6:c,6:n),5:H1)"},
        {"[$(C=O)]", "8:C=O"},
        {"[2H+]", "AND(5:2,6:H,5:+)"},
        {"[!#6&X3]", "AND(NOT(6:#6),5:X3)"},
        {"[NH3+:1]", "AND(AND(6:N,5:H3,5:+),9:1)"},
        {"[C@@H]", "AND(6:C,7:@@,5:H)"},
        {"[Cl-]", "AND(6:Cl,5:-)"},
        {"[13CH4]", "AND(5:13,6:C,5:H4)"},
        {"[R2]", "5:R2"},
        {"[a;r6]", "AND(5:a,5:r6)"},
    };

    private static SimpleNode parse(String smarts) throws ParseException {
        // A new parser is built per string, because the generated parser keeps its input position.
        return new SmartsAtomTreeParser(new StringReader(smarts)).parseSmartsAtomExpression();
    }

    /** Operators as AND/OR/NOT(children), leaves as id:value. */
    private static String shape(SimpleNode node) {
        // Only ids 1, 2 and 4 are operators and recurse into their children. Any other id is
        // printed as a leaf with its value.
        String name = node.getId() == 1 ? "AND" : node.getId() == 2 ? "OR" : node.getId() == 4 ? "NOT" : null;
        if (name == null) {
            return node.getId() + ":" + node.getValue();
        }
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            sb.append(i > 0 ? "," : "").append(shape((SimpleNode) node.jjtGetChild(i)));
        }
        return sb.append(')').toString();
    }

    private static List<String> tokens(String text) {
        // The token manager runs without the parser, and kind 0 marks the end of input that stops
        // the loop.
        SmartsAtomTreeParserTokenManager tm = new SmartsAtomTreeParserTokenManager(
                new SimpleCharStream(new StringReader(text), 1, 1));
        List<String> result = new ArrayList<>();
        for (Token t = tm.getNextToken(); t.kind != 0; t = tm.getNextToken()) {
            result.add(t.kind + ":" + t.image);
        }
        return result;
    }

    @Test
    void parsesIssueExamples() throws ParseException {
        for (String[] example : EXAMPLES) {
            assertEquals(example[1], shape(parse(example[0])), example[0]);
        }
        // '&' binds tighter than ';', so "[C&H2;R]" nests the C&H2 AND under the ';' AND. Three
        // '+' signs collapse into the one value "+3".
        assertEquals("AND(AND(6:C,5:H2),5:R)", shape(parse("[C&H2;R]")));
        assertEquals("5:+3", shape(parse("[+++]")));
    }

    @Test
    void programPrintsEachTreeAndEndsAtEndOfInput() throws ParseException {
        InputStream in = System.in;
        // main reads standard input and writes the trees to standard output, so both streams are
        // swapped and then restored in finally, even when main throws. The expected dump indents
        // one space per tree level.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream("[c,n;H1]\n[R2]\n".getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            SmartsAtomTreeParser.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        String text = printed.toString(StandardCharsets.UTF_8).replace("\r\n", "\n");
        assertTrue(text.contains("\n AND\n  OR\n   AtomSymbol c\n   AtomSymbol n\n  Property H1\n"), text);
        assertTrue(text.contains("\n Property R2\n"), text);
    }

    @Test
    void toSmartsAtomParsesBackToAnEqualTree() throws ParseException {
        for (String[] example : EXAMPLES) {
            SimpleNode tree = parse(example[0]);
            // Writing a tree and parsing it again must give an equal tree with an equal hash code.
            // Implicit ANDs come back with explicit '&', as the "[N&H3&+:1]" case shows.
            SimpleNode again = parse(tree.toSmartsAtom());
            assertEquals(tree, again, example[0] + " -> " + tree.toSmartsAtom());
            assertEquals(tree.hashCode(), again.hashCode());
        }
        assertEquals("[c,n;H1]", parse("[c,n;H1]").toSmartsAtom());
        assertEquals("[2H+]", parse("[2H+]").toSmartsAtom());
        assertEquals("[C&H2;R]", parse("[C&H2;R]").toSmartsAtom());
        assertEquals("[N&H3&+:1]", parse("[NH3+:1]").toSmartsAtom());
        assertNotEquals(parse("[C]"), parse("[c]"));
        assertNotEquals(parse("[C;H2]"), parse("[C;H3]"));
    }

    @Test
    void toSmartsAtomLeavesOutAppliedNodes() throws ParseException {
        SimpleNode tree = parse("[c,n;H1]");
        ((SimpleNode) tree.jjtGetChild(1)).setId(3);
        assertEquals("[c,n]", tree.toSmartsAtom());
        ((SimpleNode) tree.jjtGetChild(0)).setId(3);
        assertEquals("", tree.toSmartsAtom());
    }

    @Test
    void getANDGrandChildLooksIntoAndChildren() throws ParseException {
        SimpleNode or = parse("[C&H2,N]");
        // The tree is OR(AND(C,H2),N). Index (0,1) takes the second child of the first AND, and
        // for the plain leaf N at OR position 1, index 0 gives that leaf itself.
        assertEquals("H2", or.getANDGrandChild(0, 1).getValue());
        assertEquals("N", or.getANDGrandChild(1, 0).getValue());
    }

    @Test
    void lexerTakesLongestMatch() {
        // The longest match wins: "Cl" and "Br" are single symbols, and a lone C or B is matched
        // on its own. A '-' after B is a separate charge token.
        assertEquals(List.of("16:Cl", "16:C", "16:Br", "16:B", "24:-"), tokens("Cl C Br B-"));
        assertEquals(List.of("16:se", "16:s", "16:as", "10:a", "16:Al", "10:A"), tokens("se s as a Al A"));
        // '#' followed by digits is one atomic number token, while a bare '#' before N becomes
        // kind 8, the same kind as '='.
        assertEquals(List.of("16:#6", "16:#17", "8:#", "16:N", "16:*"), tokens("#6 #17 #N*"));
        // A lone H is kind 9, and H or X with digits is property kind 11, but "He" and "Xe" are
        // symbols. "CH2" splits into C and H2.
        assertEquals(List.of("9:H", "11:H12", "16:He", "16:C", "11:H2", "11:X", "11:X3", "16:Xe"),
                tokens("H H12 He CH2 X X3 Xe"));
        // Digits outside a symbol are separate one-digit tokens, so "13" gives 1 then 3. "$(" is a
        // single token, unlike a plain '('.
        assertEquals(List.of("7:1", "7:3", "24:+++", "24:-2", "15:@@", "15:@", "21:$(", "22:(", "23:)"),
                tokens("13 +++ -2 @@ @ $( ( )"));
        // Ring closure "%10" is read as '%' followed by the digits 1 and 0.
        assertEquals(List.of("16:c", "7:1", "16:c", "8:=", "16:O", "13:/", "14:.", "25:%", "7:1", "7:0"),
                tokens("c1c=O/.%10"));
    }

    @Test
    void endOfInputIsAnEmptyTokenReturnedAgain() {
        SmartsAtomTreeParserTokenManager tm = new SmartsAtomTreeParserTokenManager(
                new SimpleCharStream(new StringReader("C\n"), 1, 1));
        assertEquals(16, tm.getNextToken().kind);
        for (int i = 0; i < 2; i++) {
            Token eof = tm.getNextToken();
            assertEquals(0, eof.kind);
            assertEquals("", eof.image);
            assertEquals(2, eof.beginLine);
            assertEquals(1, eof.beginColumn);
        }
    }

    @Test
    void malformedExpressionsFail() {
        // A cut-off expression fails at column 4, past its end, and the message lists an atom
        // symbol among the expected tokens.
        ParseException incomplete = assertThrows(ParseException.class, () -> parse("[C;"));
        assertTrue(incomplete.getMessage().startsWith("Encountered <EOF> at line 1, column 4."), incomplete.getMessage());
        assertTrue(incomplete.getMessage().contains("<ATOM_SYMBOL>"), incomplete.getMessage());

        ParseException wrong = assertThrows(ParseException.class, () -> parse("[C,]"));
        assertTrue(wrong.getMessage().startsWith("Encountered \"]\" at line 1, column 4."), wrong.getMessage());

        ParseException unclosed = assertThrows(ParseException.class, () -> parse("[$(C=O]"));
        assertTrue(unclosed.getMessage().contains("\")\" expected"), unclosed.getMessage());

        // Unknown characters fail in the lexer with TokenMgrError, not ParseException. A '$' not
        // followed by '(' counts as unknown, and the position is counted from the leading newline.
        TokenMgrError unknown = assertThrows(TokenMgrError.class, () -> parse("[C?]"));
        assertEquals("Lexical error at line 1, column 3. Encountered: \"?\"", unknown.getMessage());
        TokenMgrError dollar = assertThrows(TokenMgrError.class, () -> parse("\n [$C]"));
        assertEquals("Lexical error at line 2, column 3. Encountered: \"$\"", dollar.getMessage());
    }
}
