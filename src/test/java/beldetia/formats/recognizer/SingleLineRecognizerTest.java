/*
 * Checks the static single-line format guess, which maps SMILES, SMARTS, InChI, three-letter
 * peptide and tab-separated group lines to format names, and the peptide guess for a line that
 * opens with an unclosed parenthesis.
 */
package beldetia.formats.recognizer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class SingleLineRecognizerTest {

    @Test
    void recognizesSingleLines() {
        assertEquals("smiles", SingleLineRecognizer.recognizeSingleLineFormat("CCO"));
        assertEquals("smarts", SingleLineRecognizer.recognizeSingleLineFormat("[#6]~[#7]"));
        assertEquals("inchi", SingleLineRecognizer.recognizeSingleLineFormat("InChI=1S/CH4/h1H4"));
        assertEquals("peptide:3", SingleLineRecognizer.recognizeSingleLineFormat("AlaGlyVal"));
        assertEquals("abbrevgroup", SingleLineRecognizer.recognizeSingleLineFormat("Boc\tC(=O)OC(C)(C)C\t1"));
        // Two words separated by a space match none of the line formats, so the result is null.
        assertNull(SingleLineRecognizer.recognizeSingleLineFormat("hello world"));
    }

    @Test
    void unclosedCustomAminoAcidAtTheStartIsGuessedAsOneLetter() {
        assertEquals("peptide:1", PeptideRecognizer.guessPeptideFormat("(ABCD"));
    }
}
