package beldetia.formats.recognizer;

import beldetia.formats.MFileFormat;
import beldetia.formats.MolFormatException;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RecognitionSubsystemTest {

    /** Feeds the lines as an importer does: until no recognizer needs more or the lines end. */
    static String recognize(String content, String fileName) throws MolFormatException {
        RecognitionSubsystem rs = new RecognitionSubsystem();
        List<String> lines = content.lines().toList();
        for (int i = 0; i < lines.size(); i++) {
            if (!rs.processLine(lines.get(i), i == lines.size() - 1)) {
                break;
            }
        }
        return rs.getFormat(fileName);
    }

    static String file(String name) throws IOException {
        try (InputStream in = RecognitionSubsystemTest.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void recognizesMDLFiles() throws IOException {
        assertEquals("mol", recognize(file("ethanol.mol"), null));
        assertEquals("mol", recognize(file("benzene.mol"), null));
        assertEquals("mol:V3", recognize(file("methanol-v3.mol"), null));
        assertEquals("sdf", recognize(file("two.sdf"), null));
        assertEquals("rxn", recognize(file("hydration.rxn"), null));
        assertEquals("rxn:V3", recognize(file("hydration-v3.rxn"), null));
        assertEquals("rgf", recognize(file("rgroup.rgf"), null));
        assertEquals("rdf", recognize(file("methane.rdf"), null));
    }

    @Test
    void recognizesLineFormats() throws IOException {
        assertEquals("smiles", recognize("CCO", null));
        assertEquals("smiles", recognize("c1ccccc1O", null));
        assertEquals("smarts", recognize("[#6]~[#7]", null));
        assertEquals("cxsmiles", recognize("CCO |$R1;;$|", null));
        assertEquals("inchi", recognize("InChI=1S/CH4/h1H4", null));
        assertEquals("peptide:3", recognize("AlaGlyVal", null));
        assertEquals("peptide:3", recognize("H-Ala-Gly-Ser-OH", null));
        assertEquals("dna", recognize("ACGTTGCA", null));
        assertEquals("rna", recognize("ACGUUGCA", null));
        assertEquals("fasta", recognize(">seq1\nMKVLAAGIVALLA", null));
        assertEquals("abbrevgroup", recognize("Boc\tC(=O)OC(C)(C)C\t1", null));
    }

    @Test
    void recognizesXMLAndOtherFiles() throws IOException {
        assertEquals("mrv", recognize(file("methane.mrv"), null));
        assertEquals("svg", recognize("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"10\" height=\"10\"/>", null));
        assertEquals("cdxml", recognize(file("page.cdxml"), null));
        assertEquals("pdb", recognize(file("water.pdb"), null));
        assertEquals("sybyl", recognize("  12 MOL  ethanol\n    3    2", null));
        assertEquals("skc", recognize("\u0001\u0003\u0000\u0004\u0000\u0000skc", null));
    }

    @Test
    void fileNameSettlesSharedContent() throws IOException {
        assertEquals("sdf", recognize(file("benzene.mol"), "x.sdf"));
        assertEquals("smarts", recognize("CCO", "x.sma"));
        String cml = "<?xml version=\"1.0\"?>\n<cml>\n<molecule/>\n</cml>";
        assertEquals("mrv", recognize(cml, null));
        assertEquals("cml", recognize(cml, "x.cml"));
    }

    @Test
    void everyNameToKeepIsKept() throws MolFormatException {
        RecognizerList list = new RecognizerList(new MFileFormat[] {MFileFormat.MOL});
        list.removeAllExcept("mol:V3 mol");
        assertEquals(2, list.size(), list.toString());
    }

    @Test
    void unrecognizedContentIsReported() {
        MolFormatException e = assertThrows(MolFormatException.class, () -> recognize("%%%%", null));
        assertTrue(e.getMessage().startsWith("Cannot recognize format"), e.getMessage());
        assertTrue(e.getMessage().contains("%%%%"), e.getMessage());
    }
}
