/*
 * Reads Marvin documents from an XML stream. A record is either a full MDocument with its
 * structures, property list and drawing objects, or a bare CML structure that gets wrapped in a
 * new document. An optional MHead block is read once, lazily, by whichever of readDocument or
 * getGlobalGUIProperties runs first, and its mprop entries fill guiProperties. Structures are
 * built by readChemicalStruct and the inherited molecule and reaction readers, while readBond
 * packs bond attributes into an int order and appends one entry per bond to the shared parse data.
 * On a format error the reader skips to the end of the current record before rethrowing, so the
 * next call starts at the following record.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MEllipse;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.prop.MDoubleArrayProp;
import beldetia.struc.prop.MDoubleProp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

/**
 * Imports the Marvin XML (MRV) file format.
 */
public class MrvImportStax extends CmlImportStax {

    /**
     * Null until the header has been read, and reset to null when MHead holds no MarvinGUI
     * element; otherwise a fresh container filled from the mprop entries.
     */
    private MPropertyContainer guiProperties;
    protected static final String[] MHEAD_TAG = {"MHead"};
    protected static final String[] MARVINGUI_TAG = {"MarvinGUI"};
    protected static final String[] MPROP_TAG = {"mprop"};
    /**
     * Refers to the same array object as CML_START_TAGS, so both formats look for the same record
     * start tags.
     */
    protected static final String[] MRV_START_TAGS = CML_START_TAGS;
    /**
     * readMDocument dispatches on these names with an if chain whose final else builds an
     * MEllipse, so a name added here without its own branch is read as an ellipse.
     */
    protected static final String[] MDOCUMENT_SUBTAGS = {
        "MChemicalStruct", "propertyList",
        "MMoleculeMovie", "MPolyline",
        "MEFlow", "MRectangle",
        "MTextBox", "MBracket",
        "MNameTextBox", "MRoundedRectangle",
        "MEllipse"
    };
    protected static final String[] MAIN_STRUCT_TAGS = {"molecule", "reaction", "Rgroup"};
    protected static final String[] RGROUP_PART_TAGS = {"molecule"};
    protected static final String[] MMOLECULEMOVIE_TAGS = {"MChemicalStruct"};
    protected static final String[] ARRAY_TAG = {"array"};
    protected static final String[] SCALAR_TAG = {"scalar"};
    /**
     * Child elements of a bond that readBond handles: stereo descriptions and bond property
     * scalars.
     */
    protected static final String[] BOND_ARRAY_SUBTAGS = {"bondStereo", "scalar"};

    /**
     * The raw stream is wrapped in MrvInputStream before the superclass sees it; openInputStream
     * then keeps it as is, when it is already a MolInputStream.
     */
    public MrvImportStax(InputStream in) throws IOException {
        super(new MrvInputStream(in));
    }

    public MrvImportStax(InputStream in, String charSet) throws IOException {
        super(new MrvInputStream(in), charSet);

    }

    /**
     * Always true, marking this importer as one that yields whole MDocument objects through
     * readDocument.
     */
    public boolean isDocumentImporter() {
        return true;
    }

    /**
     * Reads the header on the first call if no record has been read yet and clears the readHeader
     * flag, so a later readDocument does not read it again; the result may be null.
     */
    public MPropertyContainer getGlobalGUIProperties() throws IOException {
        if (readHeader) {
            try {
                readHeader();
            } catch (XMLStreamException exception) {
                throw new IOException("Xml format error in input header", exception);
            }
            readHeader = false;
        }
        return guiProperties;
    }

    @Override
    public Molecule read() throws IOException {
        // Returns only the main molecule graph, so drawing objects, movies and document properties
        // of the record are dropped; null means no further record.
        MDocument doc = readDocument();
        if (doc != null) {
            return doc.getMainMoleculeGraph();
        }
        return null;
    }

    @Override
    protected MolInputStream openInputStream(InputStream in) throws IOException {
        // Reuses an existing MolInputStream, otherwise wraps the stream and names the format mrv.
        return (in instanceof MolInputStream) ? (MolInputStream) in : new MolInputStream(in, "mrv");
    }

    @Override
    protected void readHeader() throws XMLStreamException, IOException {
        // After the superclass header step, an MHead element found at the current position is
        // consumed here.
        super.readHeader();
        readMHead();
    }

    /**
     * Acts only when the reader sits on an MHead start tag; otherwise nothing is consumed and
     * guiProperties keeps its value.
     */
    private void readMHead() throws XMLStreamException, IOException {
        if (isStartingTagOfArrayIgnoreCase(MHEAD_TAG)) {
            // Stored so that error recovery in readDocument can skip to the end of this element.
            recordStartingTag = reader.getLocalName();
            nextTag();
            if (isStartingTagOfArrayIgnoreCase(MARVINGUI_TAG)) {
                readMarvinGUI();
            } else {
                guiProperties = null;
            }
            // Anything in MHead after the GUI block, or any other first child, is skipped so the
            // reader ends on the MHead end tag.
            if (!isEndingTagOfArrayIgnoreCase(MHEAD_TAG)) {
                readUntilEndTagOfIgnoreCase(MHEAD_TAG[0]);
            }
        }
    }

    private void readMarvinGUI() throws XMLStreamException, IOException {
        // Replaces any earlier container, so properties from a previous header are not kept.
        guiProperties = new MPropertyContainer();
        int ret = nextInArray(MPROP_TAG);
        while (ret == XMLStreamConstants.START_ELEMENT) { // read <mprop>*
            readMprop();
            // readMprop only reads attributes, so the reader is moved past the end of
            // the mprop element before looking for the next one.
            readUntilEndTagOfIgnoreCase(MPROP_TAG[0]);
            ret = nextInArray(MPROP_TAG);
        }
    }

    /*
     * <mprop name="" dataType="" value=""/>
     */
    private void readMprop() throws XMLStreamException, IOException {
        // Reads the name, dataType and value attributes of the current mprop element; when an
        // attribute occurs twice the later one wins, and unknown attributes are ignored.
        String name = null;
        String dataType = null;
        String value = null;
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            if (reader.getAttributeLocalName(i).equals("name")) {
                name = reader.getAttributeValue(i);
            } else if (reader.getAttributeLocalName(i).equals("dataType")) {
                dataType = reader.getAttributeValue(i);
            } else if (reader.getAttributeLocalName(i).equals("value")) {
                value = reader.getAttributeValue(i);
            }
        }
        // name and value are required, while dataType may stay null and is passed as is to
        // MPropHandler.stringToScalar together with the string value.
        if (name == null) {
            throw new MolFormatException("Missing name attribute in mprop tag in GUI description.");
        } else if (value == null) {
            throw new MolFormatException("Missing value attribute in mprop tag in GUI description.");
        }
        guiProperties.set(name, MPropHandler.stringToScalar(dataType, value));
    }

    /** 
     * Reads an MRV structure record from the current position. 
     * @return The MDocument representation of the MRV record, 
     * or <code>null</code> if the stream is at EOF or there is no more MRV structure.
     * @throws MolFormatException in case of format error.
     * @throws java.io.IOException in IO error.
     */
    public MDocument readDocument() throws MolFormatException, IOException {
        try {
            if (readHeader) {
                readHeader();   // input buffer is positioned after the file header
                readHeader = false;
            }
            // Reset for every record, since readers of this record may change it and
            // postProcessDocument uses it afterwards.
            useSgroupAPO = false;
            MDocument ret = readMrvContent();
            // Null means no further record; post processing runs only on a document that was
            // actually read.
            if (ret == null) {
                return ret;
            }
            DocumentReader.postProcessDocument(ret, useSgroupAPO);
            return ret;
        } catch (XMLStreamException ex) {
            throw new IOException("Xml format error in MRV input.", ex);
        } catch (NullPointerException ex) {
            try {
                readUntilEndTagOf(recordStartingTag);
            } catch (XMLStreamException ex1) {
                throw new IOException("Xml format error in MRV input.", ex1);
            }
            throw new MolFormatException("Error in MRV import: essential information not found in input.", ex);
        } catch (IndexOutOfBoundsException ex) {
            try {
                readUntilEndTagOf(recordStartingTag);
            } catch (XMLStreamException ex1) {
                throw new IOException("Xml format error in MRV input.", ex1);
            }
            throw new MolFormatException("Error in MRV import: non-consistent arrays or indexing.", ex);
        } catch (MolFormatException exception) {
            try {
                readUntilEndTagOf(recordStartingTag);
            } catch (XMLStreamException ex1) {
                throw new IOException("Xml format error in MRV input.", ex1);
            }
            throw exception;
        }
    }

    private MDocument readMrvContent() throws XMLStreamException, IOException {
        try {
            // False from readUntilTag, or a NoSuchElementException from the reader, means no
            // further record and yields null rather than an error.
            if (readUntilTag(MRV_START_TAGS)) {
                recordStartingTag = reader.getLocalName();
                // An MDocument record is read with all its objects; any other start tag is read as
                // a CML structure and placed alone in a new document.
                if (reader.getLocalName().equals("MDocument")) {
                    return readMDocument();
                } else {
                    Molecule mol = readCML();
                    mol.setInputFormat("mrv");
                    MDocument md = new MDocument(mol);
                    md.setInputFormat("mrv");
                    return md;
                }
            } else {
                return null;
            }
        } catch (NoSuchElementException exception) {
            return null;
        }
    }

    @SuppressWarnings("unchecked") 
    private MDocument readMDocument() throws XMLStreamException, IOException {
        // Empty placeholder main molecule; it is replaced by the first MChemicalStruct and stays
        // empty when the record has none.
        Molecule mol = new Molecule();
        mol.setInputFormat("mrv");
        MDocument md = new MDocument(mol);
        md.setInputFormat("mrv");
        boolean hasMovie = false;
        boolean hasMainStruct = false;

        // Cleared per record so values collected for a previous document are not passed to
        // endObjectReading for this one.
        atomSetPointVector = null;
        eflowBasePointVector = null;
        // Must run while the reader is still on the MDocument start tag, since it reads that
        // element's attributes before nextInArray moves on.
        readDocumentAttributes(md);
        // Filled by initGraphicsObject for each drawing object and handed to
        // DocumentReader.endObjectReading only after the loop, once every child has been read.
        Map innermostObjects = new HashMap();

        int ret;
        ret = nextInArray(MDOCUMENT_SUBTAGS);
        while (ret == XMLStreamConstants.START_ELEMENT) {
            if (reader.getLocalName().equals("MChemicalStruct")) {
                // The returned flag makes the first struct the main graph and every later one an
                // ordinary document object.
                hasMainStruct = addMainStruct(md, readChemicalStruct(), hasMainStruct);
            } else if (reader.getLocalName().equals("propertyList")) {
                readPropertyList(md);
            } else if (reader.getLocalName().equals("MMoleculeMovie")) {
                hasMovie = addMoleculeMovie(md, readMoleculeMovie(), hasMovie);
            } else if (reader.getLocalName().equals("MPolyline")) {
                addGraphicsObject(md, new MPolyline(), innermostObjects);
            } else if (reader.getLocalName().equals("MEFlow")) {
                addGraphicsObject(md, new MEFlow(), innermostObjects);
            } else if (reader.getLocalName().equals("MRectangle")) {
                addGraphicsObject(md, new MRectangle(), innermostObjects);
            } else if (reader.getLocalName().equals("MTextBox")) {
                addGraphicsObject(md, new MTextBox(), innermostObjects);
            } else if (reader.getLocalName().equals("MBracket")) {
                addGraphicsObject(md, new MBracket(), innermostObjects);
            } else if (reader.getLocalName().equals("MNameTextBox")) {
                addGraphicsObject(md, new MNameTextBox(), innermostObjects);
            } else if (reader.getLocalName().equals("MRoundedRectangle")) {
                addGraphicsObject(md, new MRoundedRectangle(), innermostObjects);
            } else { // MEllipse
                addGraphicsObject(md, new MEllipse(), innermostObjects);
            }
            ret = nextInArray(MDOCUMENT_SUBTAGS);
        }
        DocumentReader.endObjectReading(md, innermostObjects, atomSetPointVector, eflowBasePointVector);
        return md;
    }

    private boolean addMainStruct(MDocument doc, MChemicalStruct mchemstruct, boolean hasMainStruct) {
        // The first non-null struct becomes the main molecule graph; later ones go to the document
        // as plain objects. For example three MChemicalStruct children give a main graph plus two
        // added objects.
        if (hasMainStruct || mchemstruct == null) {
            doc.addObject(mchemstruct);
            return hasMainStruct;
        }
        // Only the graph is taken over as main, not the MChemicalStruct passed in.
        doc.setMainMoleculeGraph(mchemstruct.getMoleculeGraph());
        doc.moveMainMoleculeGraphToFront();
        return true;
    }

    private boolean addMoleculeMovie(MDocument doc, MMoleculeMovie movie, boolean hasMovie) {
        // Same rule as addMainStruct: the first movie becomes the document's movie, and later ones
        // are added as plain objects.
        if (hasMovie) {
            doc.addObject(movie);
            return hasMovie;
        }
        doc.setMoleculeMovie(movie);
        doc.moveMoleculeMovieToFront();
        return true;
    }

    private void addGraphicsObject(MDocument doc, MObject mobject,
            Map innermostObjects) throws MolFormatException, XMLStreamException {
        // The object is initialised from the current element before it is added, and the shared
        // map is updated for endObjectReading.
        initGraphicsObject(mobject, innermostObjects);
        doc.addObject(mobject);
    }

    @SuppressWarnings("unchecked") 
    private void readPropertyList(MDocument md) throws XMLStreamException {
        int ret;
        MDoubleArrayProp dap;
        MDoubleProp dp;
        int arraySize;
        // Each pass handles one property entry; only entries whose dictRef equals viewEulerAngles
        // or scale, after modifyPropertyKeyCallback, are kept, and all others are skipped to their
        // end tag.
        ret = nextInArray(PROPERTYLIST_SUB_SUBTAGS);
        while (ret == XMLStreamConstants.START_ELEMENT) {
            // equals is called on the key, so a missing dictRef attribute gives false instead of
            // an exception.
            if (modifyPropertyKeyCallback("viewEulerAngles").equals(
                    reader.getAttributeValue(null, "dictRef"))) {
                ret = nextInArray(ARRAY_TAG);
                if (ret == XMLStreamConstants.START_ELEMENT) {
                    // Without a size attribute the array is skipped and no viewEulerAngles
                    // property is set; a non-numeric size throws NumberFormatException.
                    if (reader.getAttributeValue(null, "size") != null) {
                        arraySize = Integer.valueOf(reader.getAttributeValue(null, "size"));
                        // Moves from the array start tag to its text content, which
                        // MDoubleArrayProp parses using arraySize.
                        reader.next();
                        dap = new MDoubleArrayProp(reader.getText(), arraySize, -1);
                        md.properties().set("viewEulerAngles", dap);
                    }
                    // Skips the rest of the property entry so the next nextInArray starts after
                    // it.
                    readUntilEndTagOf(PROPERTYLIST_SUB_SUBTAGS[0]);
                }
            } else if (modifyPropertyKeyCallback("scale").equals(
                    reader.getAttributeValue(null, "dictRef"))) {
                ret = nextInArray(SCALAR_TAG);
                if (ret == XMLStreamConstants.START_ELEMENT) {
                    // Moves from the scalar start tag to its text, which MDoubleProp parses into
                    // the scale value.
                    reader.next();
                    dp = new MDoubleProp(reader.getText());
                    md.properties().set("scale", dp);
                    readUntilEndTagOf(PROPERTYLIST_SUB_SUBTAGS[0]);
                }
            } else {
                readUntilEndTagOf(PROPERTYLIST_SUB_SUBTAGS[0]); // neither a viewEulerAngles nor a scale property
            }
            ret = nextInArray(PROPERTYLIST_SUB_SUBTAGS);
        }
    }

    private MMoleculeMovie readMoleculeMovie() throws XMLStreamException, IOException {
        // Collects the molecule graph of each MChemicalStruct child in document order; with no
        // children the movie gets an empty array.
        List graphs = new ArrayList();
        int ret = nextInArray(MMOLECULEMOVIE_TAGS);
        while (ret == XMLStreamConstants.START_ELEMENT) {
            graphs.add(readChemicalStruct().getMoleculeGraph());
            ret = nextInArray(MMOLECULEMOVIE_TAGS);
        }
        Molecule[] movies = new Molecule[graphs.size()];
        graphs.toArray(movies);
        return new MMoleculeMovie(movies);
    }

    private MChemicalStruct readChemicalStruct() throws XMLStreamException, IOException {
        int ret;
        Molecule mol = null;
        RxnMolecule rxnmol;
        MChemicalStruct mchemstruct = null;
        // Children are molecule, reaction or Rgroup; a later molecule or reaction replaces the
        // struct built so far, while an Rgroup extends it.
        ret = nextInArray(MAIN_STRUCT_TAGS);
        while (ret == XMLStreamConstants.START_ELEMENT) {
            if (reader.getLocalName().equals("molecule")) {
                mol = readMolecule();
                mol.setInputFormat("mrv");
                mchemstruct = new MChemicalStruct(mol);
            } else if (reader.getLocalName().equals("reaction")) {
                rxnmol = readReaction();
                rxnmol.setInputFormat("mrv");
                mol = rxnmol;
                mchemstruct = new MChemicalStruct(rxnmol);
            } else {
                // An Rgroup needs a root structure to attach to, which only an earlier molecule or
                // reaction in the same struct supplies.
                if (mchemstruct == null) {
                    throw new MolFormatException(
                            "<molecule> or <reaction> tag must precede <Rgroup>");
                }
                mchemstruct = readRgroupStruct(mchemstruct);
                mol = mchemstruct.getMoleculeGraph();
            }
            ret = nextInArray(MAIN_STRUCT_TAGS);
        }
        // Coordinate-dependent properties and the Beilstein fix are applied once, to the final
        // molecule, after all children have been read.
        if (mol != null) {
            mol.revalidateCoordDependentProps();
            MolImportUtil.fixBeilsteinRDF(mol);
        }
        // Never returns null: an empty struct yields a new empty Molecule, which readMoleculeMovie
        // and addMainStruct then handle like any other.
        if (mchemstruct == null) {
            mol = new Molecule();
            mol.setInputFormat("mrv");
            mchemstruct = new MChemicalStruct(mol);
        }
        return mchemstruct;
    }


    private MChemicalStruct readRgroupStruct(MChemicalStruct src) 
        throws XMLStreamException, IOException 
    {
        // The first Rgroup wraps the root into an RgMolecule; later Rgroups find it already
        // wrapped and add to the same one.
        MChemicalStruct mchemstruct = wrapAsRgMolecule(src);
        RgMolecule rgroot = (RgMolecule) mchemstruct.getMoleculeGraph();
        // rgroupID is required; a missing or non-integer value ends in a MolFormatException from
        // parseRgroupId.
        int id = parseRgroupId(reader.getAttributeValue(null, "rgroupID"));
        String thenR = reader.getAttributeValue(null, "thenR");
        String restH = reader.getAttributeValue(null, "restH");
        String rlogicRange = reader.getAttributeValue(null, "rlogicRange");
                
        // Each molecule child becomes one member of group id, and the R-logic attributes of the
        // Rgroup element are applied again after each member is added.
        int ret = nextInArray(RGROUP_PART_TAGS);
        while (ret == XMLStreamConstants.START_ELEMENT) {
            Molecule mol = readMolecule();
            mol.setInputFormat("mrv");
            rgroot.addRgroup(id, mol);
            MoleculeReader.setRlogic(rgroot, id, thenR, restH, rlogicRange);
            ret = nextInArray(RGROUP_PART_TAGS);
        }
        return mchemstruct;
    }

    private int parseRgroupId(String id) throws MolFormatException {
        int ret = 0;
        try {
            // Integer.parseInt throws NumberFormatException for null as well, so a missing
            // attribute gives the message with the text null.
            ret = Integer.parseInt(id);
        } catch (NumberFormatException ex) {
            throw new MolFormatException("Rgroup ID \"" + id + "\" is not an integer");
        }
        return ret;
    }

    private MChemicalStruct wrapAsRgMolecule(MChemicalStruct src) {
        Molecule mol = src.getMoleculeGraph();
        MChemicalStruct mchemstruct = src;
        // An existing RgMolecule is returned with its original struct; otherwise the molecule
        // becomes the root of a new RgMolecule with the same dimension, wrapped in a new
        // MChemicalStruct.
        if (!(mol instanceof RgMolecule)) {
            RgMolecule rgroot = new RgMolecule();
            rgroot.setInputFormat("mrv");
            rgroot.setDim(mol.getDim());
            rgroot.setRoot(mol);
            mchemstruct = new MChemicalStruct(rgroot);
        }
        return mchemstruct;
    }

    private void readDocumentAttributes(MDocument md) throws MolFormatException {
        // All values come from attributes of the MDocument start tag, which is the current
        // element.
        DocumentReader.setAtomSetRGB(md,
                DocumentReader.readSetRGB(reader.getAttributeValue(null, "atomSetRGB"),
                "atomSetRGB", 1));
        DocumentReader.setAtomSetFont(md,
                PropertyReader.readSetFont(reader.getAttributeValue(null, "atomSetFont"),
                "atomSetFont"));
        DocumentReader.setBondSetRGB(md,
                DocumentReader.readSetRGB(reader.getAttributeValue(null, "bondSetRGB"),
                "bondSetRGB", 1));
        DocumentReader.setExtraLabelSetRGB(md,
                DocumentReader.readSetRGB(reader.getAttributeValue(null, "extraLabelSetRGB"),
                "extraLabelSetRGB", 2));
        DocumentReader.setBondSetThickness(md,
                PropertyReader.readSetLT(reader.getAttributeValue(null, "bondSetLineThickness"), 
                "bondSetLineThickness"));
        readPageSettings(md.getPageSettings());
    }

    /**
     * Multipage flags and counts are passed on as raw attribute strings, possibly null, while each
     * size and margin is set only when its attribute is present, so absent ones keep the values
     * already in settings.
     */
    private void readPageSettings(PageSettings settings) throws MolFormatException {
        DocumentReader.setPageEnabled(settings, reader.getAttributeValue(null, "multipageEnabled"));
        DocumentReader.setSelectedPage(settings, reader.getAttributeValue(null, "multipageSelectedPage"));
        DocumentReader.setColumnCount(settings, reader.getAttributeValue(null, "multipageColumnCount"));
        DocumentReader.setRowCount(settings, reader.getAttributeValue(null, "multipageRowCount"));
        if (reader.getAttributeValue(null, "multipageWidth") != null) {
            settings.setWidth(PropertyReader.readDoubleValue(
                    reader.getAttributeValue(null, "multipageWidth"), "multipageWidth"));
        }
        if (reader.getAttributeValue(null, "multipageHeight") != null) {
            settings.setHeight(PropertyReader.readDoubleValue(
                    reader.getAttributeValue(null, "multipageHeight"), "multipageHeight"));
        }
        if (reader.getAttributeValue(null, "multipageLeft") != null) {
            settings.setLeftMargin(PropertyReader.readDoubleValue(
                    reader.getAttributeValue(null, "multipageLeft"), "multipageLeft"));
        }
        if (reader.getAttributeValue(null, "multipageRight") != null) {
            settings.setRightMargin(PropertyReader.readDoubleValue(
                    reader.getAttributeValue(null, "multipageRight"), "multipageRight"));
        }
        if (reader.getAttributeValue(null, "multipageTop") != null) {
            settings.setTopMargin(PropertyReader.readDoubleValue(
                    reader.getAttributeValue(null, "multipageTop"), "multipageTop"));
        }
        if (reader.getAttributeValue(null, "multipageBottom") != null) {
            settings.setBottomMargin(PropertyReader.readDoubleValue(
                    reader.getAttributeValue(null, "multipageBottom"), "multipageBottom"));
        }
    }

    @Override
    protected String modifyPropertyKeyCallback(String key) {
        return key;
    }

    @Override
    protected String getParityValue(String att) {
        // Without a file format version the parity values 1 and -1 are swapped, so 1 becomes -1
        // and -1 becomes 1; any other value, and every value when a version is known, passes
        // unchanged.
        if (fileFormatVersion == null) {
            return att.equals("1") ? "-1" : (att.equals("-1") ? "1" : att);
        }
        return att;
    }

    @Override
    @SuppressWarnings("unchecked") 
    protected void readBond(ParsedData data) throws MolFormatException, 
            XMLStreamException 
    {
        // Builds one bond entry from the current bond element: attributes are folded into the int
        // order, child elements may change order, set stereo4 or add properties, and the bond is
        // appended to data only after all children are read.
        int ret;
        String atomRef1 = null;
        String atomRef2 = null;
        String stereoValue;
        String id = reader.getAttributeValue(null, "id");
        String orderAtt = reader.getAttributeValue(null, "order");
        String conventionAtt = reader.getAttributeValue(null, "convention");
        String queryTypeAtt = reader.getAttributeValue(null, "queryType");
        String mrvQPropsAtt = reader.getAttributeValue(null, "mrvQueryProps");
        String[] stereo4 = null;
        int order = 0;
        String atomRefs2 = reader.getAttributeValue(null, "atomRefs2");
        String topology = reader.getAttributeValue(null, "topology");
        String reactingCenter = reader.getAttributeValue(null, "mrvReactingCenter");
        String boldStr = reader.getAttributeValue(null, "mrvBold");
        String hashedStr = reader.getAttributeValue(null, "mrvHashed");
        // Only the first two whitespace-separated tokens are used; fewer than two is a format error.
        if (atomRefs2 != null) {
            StringTokenizer st = new StringTokenizer(atomRefs2);
            if (st.countTokens() < 2) {
                throw new MolFormatException("Bond needs two atom references: " + atomRefs2);
            }
            atomRef1 = st.nextToken();
            atomRef2 = st.nextToken();
        }
        // Each reader receives the current order and returns a new one, so this sequence of order,
        // convention, topology and query type must be kept, as later steps build on earlier
        // results.
        if (orderAtt != null) {
            order = BondReader.readBondOrder(orderAtt, order);
        }
        if (conventionAtt != null) {
            order = BondReader.readBondConvention(conventionAtt, order);
        }
        if (topology != null) {
            order = BondReader.readBondTopology(topology, order);
        }
        if (queryTypeAtt != null) {
            order = BondReader.readBondQueryType(queryTypeAtt, order);
        }
        String setSeqAtt = reader.getAttributeValue(null, "mrvSetSeq");
        // For example mrvSetSeq="3" clears the six-bit field and ORs in 3 shifted by 24, giving
        // 0x03000000; the value is shifted without a mask, so it must be 0 to 63 to stay in that
        // field, and a non-numeric value throws NumberFormatException.
        if (setSeqAtt != null) {
            // set sequence is stored in bits 24-29
            order = (order & ~(0x3f << 24)) | (Integer.parseInt(setSeqAtt) << 24);
        }
        if (reactingCenter != null) {
            order = BondReader.readReactingCenterProperty(reactingCenter, order);
        }
        // The bold and hashed flags use bits 30 and 31; clearing before setting gives the same as
        // setting the bit, and a false or missing attribute leaves the bit as earlier steps left
        // it. Setting bit 31 makes order negative.
        if (boldStr != null && Boolean.parseBoolean(boldStr)) {
            order = order & ~(1 << 30) | (1 << 30);
        }
        if (hashedStr != null && Boolean.parseBoolean(hashedStr)) {
            order = order & ~(1 << 31) | (1 << 31);
        }
        ret = nextInArray(BOND_ARRAY_SUBTAGS);
        while (ret == XMLStreamConstants.START_ELEMENT) {
            if (reader.getLocalName().equals("bondStereo")) {
                String cv = reader.getAttributeValue(null, "convention");
                String cvv = reader.getAttributeValue(null, "conventionValue");
                // A convention pair is applied straight to order; otherwise the element text holds
                // the stereo value.
                if (cv != null && cvv != null) {
                    order = BondReader.readStereoValue(order, cv, cvv);
                } else {
                    String atomRefs4 = reader.getAttributeValue(null, "atomRefs4");
                    // Moves past the start tag so readElementValue reads the element's content.
                    reader.next();
                    stereoValue = readElementValue();
                    if (stereoValue == null) {
                        throw new MolFormatException("Missing stereo value in atom stereo description");
                    }
                    stereoValue = stereoValue.trim();
                    // With atomRefs4 the value becomes display stereo kept in stereo4 and stored
                    // with the bond's props; without it the value is written into order.
                    if (atomRefs4 != null) {// read as display bond stereo
                        stereo4 = BondReader.readDbBondStereo(
                            AtomReader.getRefsArray(atomRefs4), stereoValue);
                    } else {
                        order = BondReader.setStereoValue(order, stereoValue);
                    }
                }
                // Skips to the bondStereo end tag whichever branch ran.
                readUntilEndTagOf("bondStereo");
            } else if (reader.getLocalName().equals("scalar")) {
                // Records data.bondAtom1Ids.size() before this bond is added to data.bondAtom1Ids, which is the index
                // this bond's atomRef1 will take there, linking the property to the bond.
                data.bondPropertyIndices.add(data.bondAtom1Ids.size());
                PropertyReader.readBondProperties(
                        reader.getAttributeValue(null, "title"),
                        reader.getAttributeValue(null, "dataType"), 
                        reader.getElementText(),
                        data
                );
            }
            ret = nextInArray(BOND_ARRAY_SUBTAGS);
        }
        // The five lists get one value each, in step, so the same index in each belongs to the
        // same bond.
        if (atomRef1 != null && atomRef2 != null) {
            data.bondAtom1Ids.add(atomRef1);
            data.bondAtom2Ids.add(atomRef2);
            data.bondFlags.add(order);  // type of the bond from the file
            data.bondIds.add(id);
            // props holds mrvQueryProps, possibly null, at index 0, and the display stereo array
            // at index 1 only when one was read.
            Object[] props = new Object[stereo4 == null ? 1 : 2];
            props[0] = mrvQPropsAtt;
            if (props.length > 1) {
                props[1] = stereo4;
            }
            data.bondQueryAndStereo.add(props);
        } else {
            throw new MolFormatException("Less than two atomRefs defined");
        }
    }

}
