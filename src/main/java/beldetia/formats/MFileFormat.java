package beldetia.formats;

import beldetia.formats.recognizer.AbbrevGroupRecognizer;
import beldetia.formats.recognizer.CDXMLRecognizer;
import beldetia.formats.recognizer.CMLRecognizer;
import beldetia.formats.recognizer.ChimeRecognizer;
import beldetia.formats.recognizer.FastaRecognizer;
import beldetia.formats.recognizer.InchiRecognizer;
import beldetia.formats.recognizer.MDLRecognizer;
import beldetia.formats.recognizer.NucleicAcidRecognizer;
import beldetia.formats.recognizer.PDBRecognizer;
import beldetia.formats.recognizer.PeptideRecognizer;
import beldetia.formats.recognizer.RDfileRecognizer;
import beldetia.formats.recognizer.Recognizer;
import beldetia.formats.recognizer.SKCRecognizer;
import beldetia.formats.recognizer.SMILESRecognizer;
import beldetia.formats.recognizer.SybylRecognizer;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.function.Function;

/**
 * A file format family: its names, file extensions, recognition level and
 * order, flags, recognizer and, where one exists, import and export modules.
 * <p>The level ({@code getPriority(null)}) groups the recognizers of
 * {@link beldetia.formats.recognizer.RecognitionSubsystem}; the order of a name
 * ({@code getPriority(name)}) decides between the names left, lower wins.</p>
 */
public class MFileFormat {

    /** Flag: the format is in the list used to decide by file extension. */
    public static final long F_EXTENSION_LIST = 2;
    /** Flag: the format is recognized by content. */
    public static final long F_RECOGNIZED = 4;
    /** Flag: the format is XML-based. */
    public static final long F_XML = 16384;
    /** Flag: the format can be a single line. */
    public static final long F_SINGLE_LINE = 65536;

    private static final long F_STD = F_EXTENSION_LIST | F_RECOGNIZED;

    private static final String CML_IMPORT = "beldetia.marvin.io.formats.cml.CmlImportStax";
    private static final String MRV_IMPORT = "beldetia.marvin.io.formats.cml.MrvImportStax";
    private static final String SMILES_IMPORT = "beldetia.marvin.io.formats.smiles.SmilesImport";
    private static final String ABBREVGROUP_IMPORT = "beldetia.marvin.io.formats.abbrevgroup.AbbrevGroupImport";
    private static final String CML_EXPORT = "beldetia.marvin.io.formats.cml.CMLExport";

    public static final MFileFormat MOL = new MFileFormat("mol mol:V3 csmol csmdl", new int[] {20, 21, 25, 26},
            "mol mdl", 0, F_STD, MDLRecognizer::new);
    public static final MFileFormat SDF = new MFileFormat("sdf", new int[] {24},
            "sdf sd", 1, F_STD, MDLRecognizer::new);
    public static final MFileFormat SDF_V3 = new MFileFormat("sdf:V3", new int[] {22},
            "sdf sd", 1, F_RECOGNIZED, MDLRecognizer::new);
    public static final MFileFormat CSSDF = new MFileFormat("cssdf", new int[] {27},
            "sdf sd", 1, F_RECOGNIZED, MDLRecognizer::new);
    public static final MFileFormat RXN = new MFileFormat("rxn rxn:V3 csrxn", new int[] {10, 11, 28},
            "rxn", 0, F_STD, MDLRecognizer::new);
    public static final MFileFormat RGF = new MFileFormat("rgf csrgf", new int[] {10, 29},
            "rgf", 0, F_STD, MDLRecognizer::new);
    public static final MFileFormat RDF = new MFileFormat("rdf csrdf", new int[] {10, 11},
            "rdf rdx", 0, F_STD, RDfileRecognizer::new);
    // cml after mrv: a CML root without a file name is read as MRV, which holds CML
    public static final MFileFormat CML = new MFileFormat("cml", new int[] {41},
            "cml", 0, F_STD | F_XML, CMLRecognizer::new, CML_IMPORT, CML_EXPORT);
    public static final MFileFormat MRV = new MFileFormat("mrv", new int[] {40},
            "mrv", 0, F_STD | F_XML, CMLRecognizer::new, MRV_IMPORT, CML_EXPORT);
    public static final MFileFormat SVG = new MFileFormat("svg", new int[] {40},
            "svg", 0, F_STD | F_XML, CMLRecognizer::new);
    public static final MFileFormat CDXML = new MFileFormat("cdxml", new int[] {40},
            "cdxml", 0, F_STD | F_XML, CDXMLRecognizer::new);
    public static final MFileFormat PDB = new MFileFormat("pdb", new int[] {40},
            "pdb ent", 0, F_STD, PDBRecognizer::new);
    public static final MFileFormat DNA = new MFileFormat("dna", new int[] {40},
            "dna", 0, F_STD, NucleicAcidRecognizer::new);
    public static final MFileFormat RNA = new MFileFormat("rna", new int[] {40},
            "rna", 0, F_STD, NucleicAcidRecognizer::new);
    public static final MFileFormat FASTA = new MFileFormat("fasta", new int[] {40},
            "fasta fa", 0, F_STD, FastaRecognizer::new);
    public static final MFileFormat SKC = new MFileFormat("skc", new int[] {40},
            "skc", 0, F_STD, SKCRecognizer::new);
    public static final MFileFormat SYBYL = new MFileFormat("sybyl", new int[] {40},
            "sybyl", 0, F_STD, SybylRecognizer::new);
    public static final MFileFormat INCHI = new MFileFormat("inchi", new int[] {40},
            "inchi", 0, F_STD | F_SINGLE_LINE, InchiRecognizer::new);
    public static final MFileFormat ABBREVGROUP = new MFileFormat("abbrevgroup", new int[] {40},
            "abbrev", 0, F_STD | F_SINGLE_LINE, AbbrevGroupRecognizer::new, ABBREVGROUP_IMPORT, null);
    public static final MFileFormat SMILES = new MFileFormat("smiles cxsmiles", new int[] {30, 31},
            "smi smiles cxsmi", 1, F_STD | F_SINGLE_LINE, SMILESRecognizer::new, SMILES_IMPORT, null);
    public static final MFileFormat SMARTS = new MFileFormat("smarts cxsmarts", new int[] {32, 33},
            "sma smarts cxsma", 1, F_STD, SMILESRecognizer::new);
    public static final MFileFormat PEPTIDE = new MFileFormat("peptide peptide:1 peptide:3", new int[] {50, 51, 52},
            "pep", 2, F_STD | F_SINGLE_LINE, PeptideRecognizer::new);
    public static final MFileFormat CHIME = new MFileFormat("chime", new int[] {60},
            "chm", 2, F_STD, ChimeRecognizer::new);

    static final MFileFormat[] ALL = {
        MOL, SDF, SDF_V3, CSSDF, RXN, RGF, RDF, CML, MRV, SVG, CDXML, PDB, DNA, RNA, FASTA, SKC, SYBYL,
        INCHI, ABBREVGROUP, SMILES, SMARTS, PEPTIDE, CHIME
    };

    private final String[] names;
    private final int[] orders;
    private final String[] extensions;
    private final int level;
    private final long flags;
    private final Function<String, Recognizer> recognizer;
    private final String importModule;
    private final String exportModule;

    private MFileFormat(String names, int[] orders, String extensions, int level, long flags,
            Function<String, Recognizer> recognizer) {
        this(names, orders, extensions, level, flags, recognizer, null, null);
    }

    private MFileFormat(String names, int[] orders, String extensions, int level, long flags,
            Function<String, Recognizer> recognizer, String importModule, String exportModule) {
        this.names = names.split(" ");
        this.orders = orders;
        this.extensions = extensions.split(" ");
        this.level = level;
        this.flags = flags;
        this.recognizer = recognizer;
        this.importModule = importModule;
        this.exportModule = exportModule;
    }

    /**
     * Returns the format that has the given name (case-insensitive), or null.
     */
    public static MFileFormat getFormat(String name) {
        for (MFileFormat f : ALL) {
            for (String n : f.names) {
                if (n.equalsIgnoreCase(name)) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Returns the primary name.
     */
    public String getName() {
        return names[0];
    }

    public String[] getNames() {
        return names;
    }

    /**
     * Returns the file extensions, lower-case, without the dot.
     */
    public String[] getExtensions() {
        return extensions;
    }

    /**
     * Returns the recognition level if name is null, else the order of that
     * name (lower wins).
     */
    public int getPriority(String name) {
        return name == null ? level : orders[Arrays.asList(names).indexOf(name)];
    }

    /**
     * Tests whether the flags of this format masked by mask equal value.
     * @param filter not used, callers pass null
     */
    public boolean matches(Object filter, long mask, long value) {
        return (flags & mask) == value;
    }

    public Recognizer createRecognizer(String name) throws MolFormatException {
        return recognizer.apply(name);
    }

    /**
     * Creates the import module with its no-argument constructor.
     * @throws MolFormatException if the format cannot be imported
     */
    public Object createImportModule() throws MolFormatException {
        return createImportModule(new Class<?>[0]);
    }

    /**
     * Creates the import module reading the given stream.
     * @throws MolFormatException if the format cannot be imported
     */
    public Object createImportModule(InputStream in) throws MolFormatException {
        return createImportModule(new Class<?>[] {InputStream.class}, in);
    }

    private Object createImportModule(Class<?>[] types, Object... args) throws MolFormatException {
        if (importModule == null) {
            throw new MolFormatException(getName() + " format cannot be imported");
        }
        try {
            return Class.forName(importModule).getConstructor(types).newInstance(args);
        } catch (InvocationTargetException e) {
            throw new MolFormatException(getName() + " format cannot be imported: " + e.getCause(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new MolFormatException(getName() + " format cannot be imported: " + e, e);
        }
    }

    /**
     * Returns the class name of the export module, or null if the format cannot be exported.
     */
    public String getExportModuleClassName() {
        return exportModule;
    }
}
