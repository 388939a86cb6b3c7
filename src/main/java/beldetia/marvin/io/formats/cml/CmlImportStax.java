/*
 * Reads CML documents with a StAX pull parser and turns each molecule or reaction record into a
 * Molecule or RxnMolecule, one record per read() call. read() consumes an optional cml header
 * once, then readCML skips ahead to the next molecule, reaction or MDocument start tag and
 * dispatches on it. readMolecule walks the atomArray, bondArray, nested molecule (S-group), name,
 * propertyList and AttachmentPointArray children into a per-level ParsedData, then builds bonds,
 * stereo and the S-group hierarchy from it. finishMolecule applies the attachment conversions and
 * sets the dimension-dependent state. Child iteration throughout relies on nextInArray, which
 * returns each wanted child start tag, skips unknown children whole, and stops at the parent's end
 * tag; the reader position, dimension, flags and S-group table are instance state shared by all
 * the methods.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.marvin.util.MolImportUtil;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;
import beldetia.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Instances are stateful: the XML reader position carries over from one read() call to the next,
 * so one instance reads the records of one stream strictly in order.
 */
public class CmlImportStax implements MoleculeImporterIface, StereoConstants {
    /**
     * Coordinate dimension of the molecule being read. readMolecule sets it to 0, readAtom raises
     * it to 2 for a non-zero x or y and to 3 for a non-zero z, and an empty molecule is forced to
     * 2. readReaction passes the value left by the last component to setRxnAttributes.
     */
    private int dimension = 2;
    /**
     * Set when any atom uses the sgroupAttachmentPoint attribute; finishMolecule clears it before
     * each record and skips MolImportUtil.convertRgroupAttachments when it is set.
     */
    protected boolean useSgroupAPO = false;
    /**
     * Cleared by readMolecule and replaced by the value AtomReader returns for each mrvLinkNodeOut
     * attribute; setLinkNodeOuters reads it at the end of each readMoleculeChildren pass.
     */
    private boolean hasLinkNodeOuters = false;
    /**
     * Handed to MObjectReader with each MAtomSetPoint and replaced by the list it returns, so it
     * accumulates over the instance's lifetime; no method in this class resets it.
     * eflowBasePointVector follows the same pattern for MEFlowBasePoint.
     */
    protected java.util.List<Object> atomSetPointVector;
    protected java.util.List<Object> eflowBasePointVector;
    /**
     * Scratch map for the graphics object being read: its tag attributes plus the named Field
     * values. initGraphicsObject clears it first, so it only ever holds one object's data.
     */
    protected Map<String, String> attrHash = new HashMap<String, String>();
    /**
     * The stream given to the constructor. close() closes it explicitly because closing an
     * XMLStreamReader does not close its underlying source.
     */
    protected InputStream inputStream;
    protected XMLStreamReader reader;
    /**
     * Derived from the version attribute of a cml root element via CMLExport; both stay null when
     * there is no cml root or it has no version attribute.
     */
    protected String fileFormatVersion = null;
    protected String generationVersion = null;
    /**
     * True until the first read() has consumed the document prolog and optional cml element; later
     * calls go straight to the next record.
     */
    protected boolean readHeader = true;
    /**
     * True when the file format version compares at or above multipleApoVersion. It selects the
     * AttachmentPointArray element form of attachment points over the older per-atom attributes.
     */
    protected boolean versionAtLeast6 = false;

    /**
     * Children of a molecule element that readMoleculeChildren handles; nextInArray skips any
     * other child together with its whole subtree.
     */
    protected static final String[] MAIN_MOLECULE_TAGS = {
            "atomArray",
            "bondArray",
            "molecule",
            "name",
            "propertyList",
            "AttachmentPointArray"
    };

    /**
     * The only child of atomArray read element by element; atoms given as attribute arrays on
     * atomArray itself are handled separately by readAtomAttributes.
     */
    protected static final String[] ATOM_ARRAY_TAGS = {
            "atom"
    };

    /**
     * Children of an atom (or a leavingGroup) that readAtomChildren handles; any match other than
     * atomParity or scalar is read as a bicyclo stereo descriptor.
     */
    protected static final String[] ATOM_ARRAY_SUBTAGS = {
            "atomParity",
            "scalar",
            "atomBicycloStereo"

    };

    protected static final String[] BOND_ARRAY_TAGS = {
            "bond"
    };

    /**
     * Only bondStereo children of a bond are read; anything else inside a bond is skipped.
     */
    protected static final String[] BOND_ARRAY_SUBTAGS = {
            "bondStereo"
    };

    /**
     * Elements that begin a record. readUntilTag skips every other top-level element, and readCML
     * rejects MDocument with an IOException.
     */
    protected static final String[] CML_START_TAGS = {
            "molecule",
            "reaction",
            "MDocument"
    };

    protected static final String[] VALID_ROOT_TAGS = {
            "molecule",
            "MDocument",
            "reaction",
            "reactionScheme"
    };

    protected static final String[] CML_TAG = {
            "cml"
    };

    /**
     * Children of a reaction element. propertyList goes to readReactionArrowProperties, which
     * pulls the arrow settings out of it and stores the remaining properties on the reaction.
     */
    protected static final String[] MAIN_REACTION_TAGS = {
            "propertyList",
            "reactantList",
            "agentList",
            "productList",
            "arrow"
    };

    protected static final String[] PROPERTYLIST_SUB_SUBTAGS = {
            "property"
    };

    protected static final String[] PROPERTY_SUBTAGS = {
            "scalar",
            "array"
    };

    protected static final String[] SCALAR_TAG = {
            "scalar"
    };

    /**
     * Only molecule children of reactantList, agentList and productList become reaction
     * components.
     */
    protected static final String[] REACTION_PART_TAGS = {"molecule"};
    /**
     * readSgroupChildren stops when it meets a nested molecule start tag, so that readSgroup can
     * recurse into it as a child S-group.
     */
    protected static final String[] SGROUP_MAIN_TAGS = {
            "molecule"

    };

    protected static final String[] MBRACKET_TAG = {
            "MBracket"
    };

    protected static final String[] GRAPHICS_OBJECT_TAGS = {
            "MBracket",
            "MPolyline",
            "MEFlow",
            "MRectangle",
            "MTextBox",
            "MNameTextBox",
            "MRoundedRectangle",
            "MEllipse"
    };

    /**
     * Child elements of a graphics object: the point kinds are collected into an MPoint array,
     * while Field children put name/value pairs into attrHash.
     */
    protected static final String[] GRAPHICS_OBJECT_SUBTAGS = {
            "MAtomSetPoint",
            "MEFlowBasePoint",
            "MMidPoint",
            "MRectanglePoint",
            "MPoint",
            "Field"
    };

    /**
     * Element forms used by the version 6 attachment point layout, read by readAttachmentPoints.
     */
    protected static final String[] ATTACHMENTPOINT_ARRAY_SUBTAGS = {"attachmentPoint"};
    protected static final String[] LEAVINGGROUP_ARRAY_SUBTAGS = {"leavingGroupAtom"};
    /**
     * Local name of the element that started the current record. After a format error read() skips
     * to its end tag so that the next call resumes at the following record.
     */
    protected String recordStartingTag = null;

    /**
     * S-groups of the whole current molecule across all nesting levels, merged from each level's
     * ParsedData at the end of readMoleculeChildren, cleared by readMolecule and handed to
     * SgroupReader.rearrangeSgroups.
     */
    private HashMap<String, Sgroup> sgroupsById = new HashMap<String, Sgroup>();

    protected static final String multipleApoVersion = "6.0";

    /**
     * Wraps the input in a MolInputStream (unless it already is one) and uses the encoding it
     * reports, if any; otherwise the StAX factory detects the encoding from the XML declaration or
     * byte order mark.
     */
    public CmlImportStax(InputStream in) throws IOException {
        MolInputStream min = openInputStream(in);
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // Turns off external entity support in the factory, so external parsed entities are not
        // resolved while reading.
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        inputStream = in;

        try {
            if (min.getEncoding() != null) {
                reader = factory.createXMLStreamReader(min, min.getEncoding().name());
            } else {
                reader = factory.createXMLStreamReader(min);
            }

        } catch (XMLStreamException ex) {
            throw new IOException("Error in initializing XML reader.", ex);
        }
    }

    /**
     * Reuses an existing MolInputStream rather than wrapping it twice; protected so a subclass can
     * supply a different wrapper.
     */
    protected MolInputStream openInputStream(InputStream in) throws IOException {
        return (in instanceof MolInputStream) ? (MolInputStream) in : new MolInputStream(in, "cml");
    }

    /**
     * Takes the encoding exactly as given and passes the raw stream to the factory without the
     * MolInputStream wrapper.
     */
    public CmlImportStax(InputStream in, String encoding) throws IOException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        inputStream = in;

        try {
            reader = factory.createXMLStreamReader(in, encoding);
        } catch (XMLStreamException ex) {
            throw new IOException("Error in initializing XML reader.", ex);
        }
    }

    /**
     * Returns the next record, or null once no further molecule or reaction start tag exists.
     * Parse failures surface as IOException; missing data, bad indexing and format errors surface
     * as MolFormatException after the rest of the record has been skipped.
     */
    @Override
    public Molecule read() throws IOException {
        try {
            // The header is read only on the first call; the flag is cleared after a successful
            // readHeader.
            if (readHeader) {
                readHeader();
                readHeader = false;
            }

            return finishMolecule();
        } catch (XMLStreamException ex) {
            throw new IOException("Xml format error in CML input.", ex);
        } catch (NullPointerException ex) {
            try {
                readUntilEndTagOf(recordStartingTag);
            } catch (XMLStreamException e) {
                throw new IOException("Xml format error in CML input.", e);
            }

            throw new MolFormatException("Error in CML import: essential information not found in input.", ex);
        } catch (IndexOutOfBoundsException ex) {
            try {
                readUntilEndTagOf(recordStartingTag);
            } catch (XMLStreamException e) {
                throw new IOException("Xml format error in CML input.", e);
            }

            throw new MolFormatException("Error in CML import: non-consistent arrays or indexing.", ex);
        } catch (MolFormatException ex) {
            try {
                readUntilEndTagOf(recordStartingTag);
            } catch (XMLStreamException e) {
                throw new IOException("Xml format error in CML input.", e);
            }

            throw ex;
        }
    }

    /**
     * Called with the reader at the start of the document. One next() moves to the first event
     * after it; when that is a cml element its version is parsed and nextTag steps to its first
     * child or end tag, otherwise the reader is left where it is for readUntilTag.
     */
    protected void readHeader() throws IOException, XMLStreamException {
        reader.next();

        if (isStartingTagOfArray(CML_TAG)) {
            String version = reader.getAttributeValue(null, "version");

            if (version != null) {
                fileFormatVersion = CMLExport.getFileFormatVersion(version);
                generationVersion = CMLExport.getGenerationVersion(version);
            }

            nextTag();
        }

        // Evaluated even when no version was found, so versionAtLeast6 reflects whatever
        // compareVersions gives for a null fileFormatVersion.
        versionAtLeast6 = StringUtil.compareVersions(fileFormatVersion, multipleApoVersion) > -1;
    }

    /**
     * Post-processes a parsed record. useSgroupAPO is reset first because readCML sets it while
     * reading atoms; its final value decides whether R-group attachments are converted.
     */
    private Molecule finishMolecule() throws IOException, XMLStreamException {
        useSgroupAPO = false;
        Molecule mol = readCML();

        if (mol != null) {
            if (!useSgroupAPO) {
                MolImportUtil.convertRgroupAttachments(mol);
            }
            // Attachment conversion runs on the graph union, so S-group and fragment atoms are
            // covered as well as the top-level ones.
            MolImportUtil.convertAttachments(mol.getGraphUnion());

            MolImportUtil.fixBeilsteinRDF(mol);

            // Marks the structure as expanded in the GUI and recomputes coordinate-dependent
            // properties once all atoms have their final coordinates.
            mol.setGUIContracted(false);
            mol.revalidateCoordDependentProps();

            mol.setInputFormat("cml");
            return mol;
        }
        return null;
    }

    /**
     * Returns null both when the document ends without another record start tag and when the
     * reader runs out of events (NoSuchElementException from next()).
     */
    protected Molecule readCML() throws IOException, XMLStreamException {
        Molecule mol;

        try {
            if (!readUntilTag(CML_START_TAGS)) {
                return null;
            }
            // Stored before parsing so that read() can skip to this tag's end if the record turns
            // out to be invalid.
            recordStartingTag = reader.getLocalName();

            if (reader.getLocalName().equals("MDocument")) {
                throw new IOException("CMLImport cannot parse MRV, use MrvImport");
            } else if (reader.getLocalName().equals("molecule")) {
                mol = readMolecule();
            } else {
                mol = readReaction();
            }
        } catch (NoSuchElementException ex) {
            return null;
        }

        return mol;
    }

    /**
     * Reads one molecule element, including nested S-groups, and returns with the reader on its
     * end tag. The flags and S-group table are reset here because readReactionComponents calls
     * this once per component.
     */
    protected Molecule readMolecule() throws XMLStreamException, IOException {
        Molecule mol = new Molecule();
        hasLinkNodeOuters = false;
        sgroupsById.clear();
        readMoleculeAttributes(mol);
        // Starting from 0 lets readAtom raise the dimension only when it sees non-zero
        // coordinates; e.g. an atom with x2="1.5" y2="0" makes it 2.
        dimension = 0;
        mol.setDim(0);
        readMoleculeBody(mol, null);

        // A molecule without atoms has no coordinates to decide from, so 2 is used.
        if (mol.isEmpty()) {
            dimension = 2;
        }
        mol.setDim(dimension);
        // Empty S-groups are reparented and brackets generated before the S-group hierarchy is
        // rearranged by id.
        MolImportUtil.reparentEmptySgroups(mol);
        MolImportUtil.generateBrackets(mol);

        if (mol.getSgroupCount() > 0) {
            SgroupReader.rearrangeSgroups(mol, sgroupsById);
        }
        return mol;
    }

    /**
     * absStereo is true only for the exact string "true"; a title attribute sets the molecule
     * name, which a later name child can overwrite.
     */
    private Molecule readMoleculeAttributes(Molecule mol) {
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            if (reader.getAttributeLocalName(i).equals("title")) {
                mol.setName(reader.getAttributeValue(i));
            }

            if (reader.getAttributeLocalName(i).equals("absStereo")) {
                mol.setAbsStereo(reader.getAttributeValue(i).equals("true"));
            }
        }

        return mol;
    }

    private void readMoleculeBody(Molecule mol, Sgroup parentSgroup) throws IOException, XMLStreamException {
        readMoleculeChildren(mol, parentSgroup, null, null, null, null);
    }

    private void readMoleculeChildren(Molecule mol, Sgroup parentSgroup, Map<String, MolAtom> masterAtomTable, Map<String, Sgroup> sgroupTable, List<AttachmentPoint> attachmentPoints, Map<String, MolBond> masterBondTable) throws IOException, XMLStreamException {
        // A nested <molecule> tag is an S-group; superatom S-groups read their contents through this method again.
        boolean bondsFound = false;
        ParsedData parsedData = new ParsedData();

        // Copies the enclosing level's bonds so that S-groups and attachment points inside a
        // superatom can reference outer bonds by id.
        if (masterBondTable != null) {
            parsedData.bondsById.putAll(masterBondTable);
        }

        // Sum of atoms from every atomArray at this level; passed to endReuse after bonds are
        // built.
        int atomCount = 0;

        // Each pass handles one recognised child; the loop ends when nextInArray returns the end
        // tag of this molecule element.
        for (int ev = nextInArray(MAIN_MOLECULE_TAGS); ev == XMLStreamConstants.START_ELEMENT; ev = nextInArray(MAIN_MOLECULE_TAGS)) {
            String tagName = reader.getLocalName();

            if (tagName.equals("atomArray")) {
                // No <atom> tags allowed under <molecule>, we always have <atom> under
                // <atomArray>.
                atomCount += readAtomArray(mol, parentSgroup, parsedData);
            } else if (tagName.equals("bondArray")) {
                // bondsFound is set once bonds have been built ahead of a nested S-group; a
                // bondArray after that point is rejected instead of being merged.
                if (bondsFound) {
                    throw new MolFormatException("bonds already specified");
                }
                readBondArray(parsedData);
            } else if (tagName.equals("molecule")) {
                // Bonds are built before the first S-group is read so that S-group bond lists and
                // ids can resolve against real MolBond objects.
                bondsFound = BondReader.processBondArrays(mol, parsedData);
                readSgroup(mol, parentSgroup, parsedData, masterAtomTable, sgroupTable, parsedData.bondsById);
            } else if (tagName.equals("name")) {
                //sets mol name
                readName(mol);
            } else if (tagName.equals("propertyList")) {
                //sets molprops
                readPropertyList(mol);
            } else if (tagName.equals("AttachmentPointArray")) {
                // Attachment points may refer to atoms from the enclosing level and from this
                // level, so this level's atoms are merged into the shared master table first.
                masterAtomTable.putAll(parsedData.atomsById);
                readAttachmentPoints(attachmentPoints, masterAtomTable, mol, parsedData);
            }
        }

        // Builds any bonds not yet built (for example when there was no nested S-group), then
        // applies the correspondence and bond lists stored by repeating-unit S-groups.
        BondReader.processBondArrays(mol, parsedData);
        BondReader.processBondCorrespondence(mol, parsedData);
        mol.endReuse(atomCount);

        // Parities, bicyclo stereo, link node outers and ligand orders are applied only after the
        // bonds exist, since they are resolved from the ids collected in parsedData.
        AtomReader.setAtomParities(mol, parsedData);
        MoleculeReader.setBicycloStereoDescriptors(mol, parsedData);
        AtomReader.setLinkNodeOuters(mol, parsedData, hasLinkNodeOuters);
        AtomReader.processLigandOrderHash(mol, parsedData);

        // This level's S-groups are merged into the molecule-wide table; the valence check uses
        // the atoms that carried an explicit hydrogenCount.
        sgroupsById.putAll(parsedData.sgroupsById);
        ReaderUtil.valenceCheck(mol, parsedData.hydrogenCountAtoms);
    }

    /**
     * In format 6 and above, each attachmentPoint gives an atom id, an order, a crossing bond type
     * and a bond id, plus an optional leavingGroup child. For older versions the whole array is
     * skipped, because those files carry attachment points as atom attributes.
     */
    private void readAttachmentPoints(List<AttachmentPoint> attachmentPoints, Map<String, MolAtom> molAtomMap, Molecule mol, ParsedData parsedData) throws XMLStreamException, MolFormatException {
        if (versionAtLeast6) {
            for (int ev = nextInArray(ATTACHMENTPOINT_ARRAY_SUBTAGS); ev == XMLStreamConstants.START_ELEMENT; ev = nextInArray(ATTACHMENTPOINT_ARRAY_SUBTAGS)) {
                if (reader.getLocalName().equals("attachmentPoint")) {
                    MolAtom molAtom = null;
                    // -1 marks a value that was not given; a missing crossingBondType is only an
                    // error when a leaving group is present.
                    int order = -1;
                    int bondType = -1;
                    MolBond molBond = null;

                    for (int i = 0; i < reader.getAttributeCount(); ++i) {
                        String attrName = reader.getAttributeLocalName(i);
                        String attrValue = reader.getAttributeValue(i);

                        if (attrName.equals("atom")) {
                            molAtom = molAtomMap.get(attrValue);
                        } else if (attrName.equals("order")) {
                            order = Integer.parseInt(attrValue);
                        } else if (attrName.equals("crossingBondType")) {
                            bondType = Integer.parseInt(attrValue);
                        } else if (attrName.equals("bond")) {
                            molBond = parsedData.bondsById.get(attrValue);
                        }
                    }

                    // Moves to the first child tag, or to the attachmentPoint end tag if there is
                    // none; only a leavingGroup child is read here.
                    reader.nextTag();
                    LeavingGroupAtom newLeavingAtom = null;

                    if (reader.getLocalName().equals("leavingGroup")) {
                        newLeavingAtom = readLeavingGroupAtom(molAtomMap, mol, parsedData);
                        // The reader is left on the leavingGroup end tag, so this walk stops at
                        // the enclosing attachmentPoint end tag.
                        readUntilEndTagOf("attachmentPoint");
                    }

                    // A point whose atom id is not in the table is dropped without an error.
                    if (molAtom != null) {
                        addAttachmentPoint(attachmentPoints, bondType, new AttachmentPoint(molAtom, order, molBond), newLeavingAtom);
                    }
                } else {
                    reader.nextTag();
                }
            }
        } else {
            // if AttachmentPointArray is in the old format, skip it
            readUntilEndTagOf("AttachmentPointArray");
        }
    }

    /**
     * Starts from a new leaving group atom, but when atomID names an atom already in the table
     * that atom is reused, so several attachment points can share one leaving group atom. Ends on
     * the leavingGroup end tag after its children are read.
     */
    private LeavingGroupAtom readLeavingGroupAtom(Map<String, MolAtom> molAtomMap, Molecule mol, ParsedData parsedData) throws MolFormatException, XMLStreamException {
        LeavingGroupAtom leavingAtom = new LeavingGroupAtom(1);
        String id = null;

        for (int i = 0; i < reader.getAttributeCount(); ++i) {
            String attrName = reader.getAttributeLocalName(i);
            String attrValue = reader.getAttributeValue(i);

            if (attrName.equals("atomID")) {
                id = attrValue;

                if (molAtomMap.containsKey(id)) {
                    leavingAtom = (LeavingGroupAtom) molAtomMap.get(id);
                } else {
                    // Only a newly created atom gets its attributes applied and is registered
                    // under its id.
                    readLeavingGroupAttributes(leavingAtom, parsedData);
                    molAtomMap.put(id, leavingAtom);
                }
            } else if (attrName.equals("alternativeName")) {
                leavingAtom.setAlternativeName(attrValue);
            }
        }

        readAtomChildren(leavingAtom, parsedData);
        return leavingAtom;
    }

    /**
     * Wraps the single atom in a new one-atom Molecule so the same AtomReader routines used for
     * atomArray attribute arrays can be applied to it. A missing formalCharge initialises the
     * charge instead of leaving it unset.
     */
    private void readLeavingGroupAttributes(LeavingGroupAtom molAtom, ParsedData parsedData) throws MolFormatException {
        Molecule mol = new Molecule();
        mol.add(molAtom);

        if (reader.getAttributeValue(null, "elementType") != null) {
            AtomReader.readElementTypes(mol, reader.getAttributeValue(null, "elementType"));
        }

        if (reader.getAttributeValue(null, "isotope") != null) {
            AtomReader.readIsotopes(mol, reader.getAttributeValue(null, "isotope"));
        }

        if (reader.getAttributeValue(null, "formalCharge") != null) {
            AtomReader.readFormalCharges(mol, reader.getAttributeValue(null, "formalCharge"));
        } else {
            AtomReader.initCharges(mol);
        }

        if (reader.getAttributeValue(null, "hydrogenCount") != null) {
            AtomReader.readHydrogenCounts(mol, parsedData.hydrogenCountAtoms, reader.getAttributeValue(null, "hydrogenCount"));
        }

        if (reader.getAttributeValue(null, "mrvValence") != null) {
            AtomReader.readMrvValences(mol, reader.getAttributeValue(null, "mrvValence"));
        }

        if (reader.getAttributeValue(null, "mrvMap") != null) {
            AtomReader.readMrvMappings(mol, reader.getAttributeValue(null, "mrvMap"));
        }

        if (reader.getAttributeValue(null, "reactionStereo") != null) {
            AtomReader.readReactionStereos(mol, reader.getAttributeValue(null, "reactionStereo"));
        }

        if (reader.getAttributeValue(null, "mrvStereoGroup") != null) {
            AtomReader.readMrvStereoGroups(mol, reader.getAttributeValue(null, "mrvStereoGroup"));
        }

        if (reader.getAttributeValue(null, "mrvSpecIsotopeSymbolPreferred") != null) {
            AtomReader.readMrvSpecIsotopes(mol, reader.getAttributeValue(null, "mrvSpecIsotopeSymbolPreferred"));
        }

        if (reader.getAttributeValue(null, "radical") != null) {
            AtomReader.readRadicals(mol, reader.getAttributeValue(null, "radical"));
        }

        if (reader.getAttributeValue(null, "lonePair") != null) {
            AtomReader.readLonePairs(mol, reader.getAttributeValue(null, "lonePair"));
        }

        if (reader.getAttributeValue(null, "mrvQueryProps") != null) {
            AtomReader.readMrvQueryProps(mol, reader.getAttributeValue(null, "mrvQueryProps"));
        }

        if (reader.getAttributeValue(null, "mrvAlias") != null) {
            AtomReader.readMrvAliasValues(mol, reader.getAttributeValue(null, "mrvAlias"));
        }

        if (reader.getAttributeValue(null, "mrvExtraLabel") != null) {
            AtomReader.readMrvExtraLabels(mol, reader.getAttributeValue(null, "mrvExtraLabel"));
        }

        if (reader.getAttributeValue(null, "mrvPseudo") != null) {
            AtomReader.readMrvPseudos(mol, reader.getAttributeValue(null, "mrvPseudo"));
        }

        if (reader.getAttributeValue(null, "mrvSetSeq") != null) {
            AtomReader.readMrvSetSeq(mol, reader.getAttributeValue(null, "mrvSetSeq"));
        }

        if (reader.getAttributeValue(null, "mrvSetExtraLabelSeq") != null) {
            AtomReader.readMrvSetExtraLabelSeq(mol, reader.getAttributeValue(null, "mrvSetExtraLabelSeq"));
        }

        if (reader.getAttributeValue(null, "mrvLinkNodeRep") != null) {
            AtomReader.readMrvLinkNodeRepetitions(mol, reader.getAttributeValue(null, "mrvLinkNodeRep"));
        }

        if (reader.getAttributeValue(null, "mrvLinkNodeOut") != null) {
            // The link-node flag is shared with the main atom reading, so leaving group atoms can
            // set it for the whole molecule.
            hasLinkNodeOuters = AtomReader.readMrvLinkNodeOutValues(mol, reader.getAttributeValue(null, "mrvLinkNodeOut"), hasLinkNodeOuters);
        }

        if (reader.getAttributeValue(null, "isSelected") != null) {
            AtomReader.readIsSelected(mol, reader.getAttributeValue(null, "isSelected"));
        }

        this.readCoordinateAttributes(mol);
    }

    /**
     * A leaving group requires a crossing bond type; an IllegalArgumentException from
     * SuperatomSgroupUtil is rethrown as a MolFormatException so read() handles it like other
     * format errors.
     */
    private void addAttachmentPoint(List<AttachmentPoint> attachmentPoints, int bondType, AttachmentPoint newPoint, LeavingGroupAtom leavingAtom) throws MolFormatException {
        if (newPoint != null) {
            if (leavingAtom != null) {
                if (bondType == -1) {
                    throw new MolFormatException("Bondtype attribute is missing from the attachmentPoint element.");
                }

                try {
                    SuperatomSgroupUtil.setLeavingGroup(newPoint, leavingAtom, bondType);
                } catch (IllegalArgumentException ex) {
                    throw new MolFormatException(ex);
                }
            }

            attachmentPoints.add(newPoint);
        }
    }

    /**
     * Each property child is read by readProperty; other children of propertyList are skipped, and
     * the loop ends on the propertyList end tag.
     */
    private void readPropertyList(Molecule mol) throws XMLStreamException, IOException {
        for (int ev = nextInArray(PROPERTYLIST_SUB_SUBTAGS); ev == XMLStreamConstants.START_ELEMENT; ev = nextInArray(PROPERTYLIST_SUB_SUBTAGS)) {
            readProperty(mol);
        }
    }

    /**
     * The key comes from dictRef, with title as fallback; a property with neither is still
     * consumed but not stored.
     */
    private void readProperty(Molecule mol) throws XMLStreamException, IOException {
        String propKey = reader.getAttributeValue(null, "dictRef");

        if (propKey == null) {
            propKey = reader.getAttributeValue(null, "title");
        }

        // Moves to the first scalar or array child; when there is none, the reader is already on
        // the property end tag and nothing more is read.
        int ev = nextInArray(PROPERTY_SUBTAGS);

        if (ev == XMLStreamConstants.START_ELEMENT) {
            if (reader.getLocalName().equals("scalar")) {
                String dataType = reader.getAttributeValue(null, "dataType");
                String scalar = readUnescapedText();

                if (propKey != null) {
                    // substring(7) removes the first seven characters, the length of "marvin:", so
                    // "marvin:pKa" is stored as "pKa".
                    if (propKey.contains("marvin:")) {
                        propKey = propKey.substring(7);
                    }

                    mol.properties().set(propKey, MPropHandler.stringToScalar(dataType, scalar));
                }
            } else if (reader.getLocalName().equals("array")) {
                String dataType = reader.getAttributeValue(null, "dataType");
                String delimiter = reader.getAttributeValue(null, "delimiter");
                String size = reader.getAttributeValue(null, "size");
                int sizeValue;

                try {
                    // A missing or non-numeric size, including null, becomes -1; the delimiter is
                    // passed as the code of its first character, or -1 when absent.
                    sizeValue = Integer.parseInt(size);
                } catch (NumberFormatException ex) {
                    sizeValue = -1;
                }

                String value = readUnescapedText();

                if (propKey != null) {
                    if (propKey.contains("marvin:")) {
                        propKey = propKey.substring(7);
                    }

                    mol.properties().set(propKey, MPropHandler.stringToArray(dataType, value, sizeValue, delimiter != null ? (int) delimiter.charAt(0) : -1));
                }
            }

            // getElementText left the reader on the scalar or array end tag, so this walk finishes
            // at the property end tag.
            this.readUntilEndTagOf(PROPERTYLIST_SUB_SUBTAGS[0]);
        }
    }

    /**
     * Steps onto the text event, takes it as the name, then steps once more toward the end tag; an
     * element without text gives a null name.
     */
    private void readName(Molecule mol) throws XMLStreamException {
        reader.next();
        mol.setName(readElementValue());
        reader.next();
    }

    /**
     * Exact, case-sensitive match of the current start tag's local name; any other event type
     * gives false.
     */
    protected boolean isStartingTagOfArray(String[] array) {
        if (reader.getEventType() != XMLStreamConstants.START_ELEMENT) {
            return false;
        }
        String name = reader.getLocalName();

        for (int i = 0; i < array.length; ++i) {
            if (name.equals(array[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true if the current XML parser element is a starting tag of one of the tags
     * in the specified array.
     */
    protected boolean isStartingTagOfArrayIgnoreCase(String[] array) {
        // Same exact comparison of local names as isStartingTagOfArray.
        if (reader.getEventType() != XMLStreamConstants.START_ELEMENT) {
            return false;
        }

        String name = reader.getLocalName();

        for (int i = 0; i < array.length; ++i) {
            if (name.equals(array[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Counterpart for end tags: true only when the current event is an END_ELEMENT whose local
     * name equals an entry.
     */
    protected boolean isEndingTagOfArrayIgnoreCase(String[] array) {
        if (reader.getEventType() != XMLStreamConstants.END_ELEMENT) {
            return false;
        }

        String name = reader.getLocalName();

        for (int i = 0; i < array.length; ++i) {
            if (name.equals(array[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Moves the reader to the next start or end tag and returns the event type.
     */
    protected int nextTag() throws XMLStreamException {
        // skip text and whitespace
        int type = reader.next();

        // Unlike XMLStreamReader.nextTag, this skips non-whitespace text, comments and processing
        // instructions instead of failing on them. Calling next() past the end of the document
        // throws NoSuchElementException, which readCML turns into a null result.
        while ((type != XMLStreamConstants.START_ELEMENT) && (type != XMLStreamConstants.END_ELEMENT)) {
            type = reader.next();
        }

        return type;
    }

    protected boolean readUntilTag(String[] tags) throws XMLStreamException {
        // try to go until next start element
        // if it is not one of the tags specified and its name is not among the array
        // then readUntilEndTagOf the found tag
        // else stop
        while (!reader.isStartElement() && !isAtEndDocument()) {
            reader.next();
        }

        // Each non-matching start element is skipped with its whole subtree, so matches are only
        // found among siblings at the current level or after it.
        while (reader.isStartElement()) {
            String elementName = reader.getLocalName();

            for (int i = 0; i < tags.length; i++) {
                if (elementName.equals(tags[i])) {
                    return true;
                }
            }

            // readUntilEndTagOf leaves the reader on the skipped element's end tag, so the loop
            // below moves on to the next start tag or the end of the document.
            readUntilEndTagOf(elementName);

            while (!reader.isStartElement() && !isAtEndDocument()) {
                reader.next();
            }
        }

        return false;
    }

    private boolean isAtEndDocument() {
        return reader.getEventType() == XMLStreamConstants.END_DOCUMENT;
    }


    /**
     * Must be called with the reader on the start tag of elementName. depth counts same-named
     * nested elements, so for <a><a/></a> starting at the outer tag it goes 1, 2, 1, 0 and stops
     * on the outer end tag.
     */
    protected int readUntilEndTagOf(String elementName) throws XMLStreamException {
        int ev, depth = 1;

        do {
            ev = nextTag();

            if (ev == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equals(elementName)) {
                depth++;
            } else if (ev == XMLStreamConstants.END_ELEMENT && reader.getLocalName().equals(elementName)) {
                depth--;
            }
        } while (depth > 0);

        return ev;
    }

    /**
     * Returns START_ELEMENT positioned on the next child whose local name is listed, or
     * END_ELEMENT when the enclosing end tag is reached first. Every loop over child elements in
     * this class is built on this contract.
     */
    protected int nextInArray(String[] array) throws XMLStreamException {
        int ev = nextTag();

        while (ev == XMLStreamConstants.START_ELEMENT) {
            String name = reader.getLocalName();

            for (int i = 0; i < array.length; ++i) {
                if (name.equals(array[i])) {
                    return ev;
                }
            }

            // Unwanted children are skipped with their whole subtree, so names inside them can
            // never be mistaken for wanted siblings.
            readUntilEndTagOf(name);
            ev = nextTag();
        }

        return ev;
    }

    /**
     * Same depth-counting walk as readUntilEndTagOf, comparing local names with equals.
     */
    protected int readUntilEndTagOfIgnoreCase(String elementName) throws XMLStreamException {
        int ev, depth = 1;

        do {
            ev = nextTag();

            if (ev == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equals(elementName)) {
                depth++;
            } else if (ev == XMLStreamConstants.END_ELEMENT && reader.getLocalName().equals(elementName)) {
                depth--;
            }
        } while (depth > 0);

        return ev;
    }

    /**
     * Atoms can arrive in two forms: space-separated attribute arrays on atomArray itself and
     * individual atom children. Both are read, and the returned count covers both.
     */
    private int readAtomArray(Molecule mol, Sgroup parentSgroup, ParsedData parsedData) throws MolFormatException, XMLStreamException {
        // Maps residue id strings to integer sequence codes, shared by both atom forms of this one
        // atomArray.
        HashMap<String, Integer> resCodeTable = new HashMap<String, Integer>();
        int counter = readAtomAttributes(mol, parentSgroup, parsedData, resCodeTable);

        for (int ev = nextInArray(ATOM_ARRAY_TAGS); ev == XMLStreamConstants.START_ELEMENT; ev = nextInArray(ATOM_ARRAY_TAGS)) {
            readAtom(mol, parentSgroup, resCodeTable, parsedData);
            counter++;
        }

        return counter;
    }

    /**
     * Reads the array form, where every attribute lists one value per atom, and returns the number
     * of atoms created from atomID. The other arrays are applied only after atomID has created the
     * atoms.
     */
    private int readAtomAttributes(Molecule mol, Sgroup currentSgroup, ParsedData parsedData, Map<String, Integer> resCodeTable) throws MolFormatException {
        int counter = 0;

        if (reader.getAttributeValue(null, "atomID") != null) {
            counter = AtomReader.readAtomIdentifiers(mol, parsedData, reader.getAttributeValue(null, "atomID"));
        }

        if (reader.getAttributeValue(null, "atomType") != null) {
            AtomReader.readLeavingAtom(mol, reader.getAttributeValue(null, "atomType"), parsedData);
        }

        if (reader.getAttributeValue(null, "elementType") != null) {
            AtomReader.readElementTypes(mol, reader.getAttributeValue(null, "elementType"));
        }

        boolean[] rgroupRefFlags = null;

        // The R-group flags returned here are passed to the S-group reference reading, so
        // sgroupRef must be processed after rgroupRef.
        if (reader.getAttributeValue(null, "rgroupRef") != null) {
            rgroupRefFlags = AtomReader.readRgroupReferences(mol, reader.getAttributeValue(null, "rgroupRef"));
        }

        if (reader.getAttributeValue(null, "sgroupRef") != null) {
            SgroupReader.readSgroupReferences(mol, currentSgroup, parsedData, rgroupRefFlags, reader.getAttributeValue(null, "sgroupRef"));
        }

        // Version 6 files list attachment points in AttachmentPointArray, so the attribute forms
        // are read only for older versions.
        if (reader.getAttributeValue(null, "attachmentPoint") != null && !versionAtLeast6) {
            AtomReader.readAttachmentPoints(mol, reader.getAttributeValue(null, "attachmentPoint"));
        }

        if (reader.getAttributeValue(null, "sgroupAttachmentPoint") != null && !versionAtLeast6) {
            // Record that S-group attachment points were used, which keeps finishMolecule from
            // converting R-group attachments.
            useSgroupAPO = true;
            AtomReader.readAttachmentPoints(mol, reader.getAttributeValue(null, "sgroupAttachmentPoint"));
        }

        if (reader.getAttributeValue(null, "attachmentOrder") != null) {
            AtomReader.readAttachmentOrders(mol, reader.getAttributeValue(null, "attachmentOrder"));
        }

        if (reader.getAttributeValue(null, "isotope") != null) {
            AtomReader.readIsotopes(mol, reader.getAttributeValue(null, "isotope"));
        }

        // Without formalCharge the charges are initialised explicitly rather than left as they
        // were.
        if (reader.getAttributeValue(null, "formalCharge") != null) {
            AtomReader.readFormalCharges(mol, reader.getAttributeValue(null, "formalCharge"));
        } else {
            AtomReader.initCharges(mol);
        }

        if (reader.getAttributeValue(null, "hydrogenCount") != null) {
            AtomReader.readHydrogenCounts(mol, parsedData.hydrogenCountAtoms, reader.getAttributeValue(null, "hydrogenCount"));
        }

        if (reader.getAttributeValue(null, "mrvValence") != null) {
            AtomReader.readMrvValences(mol, reader.getAttributeValue(null, "mrvValence"));
        }

        if (reader.getAttributeValue(null, "residueType") != null) {
            AtomReader.readResidueTypes(mol, reader.getAttributeValue(null, "residueType"));
        }

        if (reader.getAttributeValue(null, "residueId") != null) {
            AtomReader.readResidueIdentifiers(mol, resCodeTable, reader.getAttributeValue(null, "residueId"));
        }

        if (reader.getAttributeValue(null, "residueAtomName") != null) {
            AtomReader.readResidueAtomNames(mol, reader.getAttributeValue(null, "residueAtomName"));
        }

        if (reader.getAttributeValue(null, "mrvMap") != null) {
            AtomReader.readMrvMappings(mol, reader.getAttributeValue(null, "mrvMap"));
        }

        if (reader.getAttributeValue(null, "reactionStereo") != null) {
            AtomReader.readReactionStereos(mol, reader.getAttributeValue(null, "reactionStereo"));
        }

        if (reader.getAttributeValue(null, "mrvStereoGroup") != null) {
            AtomReader.readMrvStereoGroups(mol, reader.getAttributeValue(null, "mrvStereoGroup"));
        }

        if (reader.getAttributeValue(null, "mrvSpecIsotopeSymbolPreferred") != null) {
            AtomReader.readMrvSpecIsotopes(mol, reader.getAttributeValue(null, "mrvSpecIsotopeSymbolPreferred"));
        }

        if (reader.getAttributeValue(null, "radical") != null) {
            AtomReader.readRadicals(mol, reader.getAttributeValue(null, "radical"));
        }

        if (reader.getAttributeValue(null, "lonePair") != null) {
            AtomReader.readLonePairs(mol, reader.getAttributeValue(null, "lonePair"));
        }

        if (reader.getAttributeValue(null, "mrvQueryProps") != null) {
            AtomReader.readMrvQueryProps(mol, reader.getAttributeValue(null, "mrvQueryProps"));
        }

        if (reader.getAttributeValue(null, "mrvAlias") != null) {
            AtomReader.readMrvAliasValues(mol, reader.getAttributeValue(null, "mrvAlias"));
        }

        if (reader.getAttributeValue(null, "mrvExtraLabel") != null) {
            AtomReader.readMrvExtraLabels(mol, reader.getAttributeValue(null, "mrvExtraLabel"));
        }

        if (reader.getAttributeValue(null, "mrvPseudo") != null) {
            AtomReader.readMrvPseudos(mol, reader.getAttributeValue(null, "mrvPseudo"));
        }

        if (reader.getAttributeValue(null, "mrvSetSeq") != null) {
            AtomReader.readMrvSetSeq(mol, reader.getAttributeValue(null, "mrvSetSeq"));
        }

        if (reader.getAttributeValue(null, "mrvSetExtraLabelSeq") != null) {
            AtomReader.readMrvSetExtraLabelSeq(mol, reader.getAttributeValue(null, "mrvSetExtraLabelSeq"));
        }

        if (reader.getAttributeValue(null, "mrvLinkNodeRep") != null) {
            AtomReader.readMrvLinkNodeRepetitions(mol, reader.getAttributeValue(null, "mrvLinkNodeRep"));
        }

        if (reader.getAttributeValue(null, "mrvLinkNodeOut") != null) {
            hasLinkNodeOuters = AtomReader.readMrvLinkNodeOutValues(mol, reader.getAttributeValue(null, "mrvLinkNodeOut"), hasLinkNodeOuters);
        }

        if (reader.getAttributeValue(null, "isSelected") != null) {
            AtomReader.readIsSelected(mol, reader.getAttributeValue(null, "isSelected"));
        }

        readCoordinateAttributes(mol);
        return counter;
    }

    /**
     * Reads one atom element: it creates the atom, reads all attributes up front, reads child
     * elements, then applies the values. The attribute values are captured before readAtomChildren
     * because moving the reader past the start tag makes them unavailable.
     */
    private void readAtom(Molecule mol, Sgroup currentSgroup, Map<String, Integer> resCodeTable, ParsedData parsedData) throws MolFormatException, XMLStreamException {
        // createAtom registers the new atom under its id in parsedData, so bonds and references
        // can resolve it later.
        MolAtom molAtom = AtomReader.createAtom(mol, parsedData, reader.getAttributeValue(null, "id"));
        String atomType = reader.getAttributeValue(null, "atomType");
        String elementType = reader.getAttributeValue(null, "elementType");
        Integer formalCharge = ReaderUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "formalCharge"));
        Integer hydrogenCount = ReaderUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "hydrogenCount"));
        Integer mrvValence = ReaderUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "mrvValence"));
        Integer isotope = ReaderUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "isotope"));
        String residueType = reader.getAttributeValue(null, "residueType");
        String residueId = reader.getAttributeValue(null, "residueId");
        String residueAtomName = reader.getAttributeValue(null, "residueAtomName");
        String x2 = reader.getAttributeValue(null, "x2");
        String y2 = reader.getAttributeValue(null, "y2");
        String x3 = reader.getAttributeValue(null, "x3");
        String y3 = reader.getAttributeValue(null, "y3");
        String z3 = reader.getAttributeValue(null, "z3");
        Integer atomMapping = ReaderUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "mrvMap"));
        String reactionStereo = reader.getAttributeValue(null, "reactionStereo");
        String mrvStereoGroup = reader.getAttributeValue(null, "mrvStereoGroup");
        String mrvSpecIsotopeSymbolPreferred = reader.getAttributeValue(null, "mrvSpecIsotopeSymbolPreferred");
        String radical = reader.getAttributeValue(null, "radical");
        String lonePair = reader.getAttributeValue(null, "lonePair");
        String rgroupRef = reader.getAttributeValue(null, "rgroupRef");
        String sgroupRef = reader.getAttributeValue(null, "sgroupRef");
        String attachmentPoint = reader.getAttributeValue(null, "attachmentPoint");
        String sgroupAttachmentPoint = reader.getAttributeValue(null, "sgroupAttachmentPoint");
        String mrvQueryProps = reader.getAttributeValue(null, "mrvQueryProps");
        String mrvAlias = reader.getAttributeValue(null, "mrvAlias");
        String mrvExtraLabel = reader.getAttributeValue(null, "mrvExtraLabel");
        String mrvPseudo = reader.getAttributeValue(null, "mrvPseudo");
        String mrvSetSeq = reader.getAttributeValue(null, "mrvSetSeq");
        String mrvSetExtraLabelSeq = reader.getAttributeValue(null, "mrvSetExtraLabelSeq");
        String mrvLinkNodeRep = reader.getAttributeValue(null, "mrvLinkNodeRep");
        String mrvLinkNodeOut = reader.getAttributeValue(null, "mrvLinkNodeOut");
        String ligandOrder = reader.getAttributeValue(null, "ligandOrder");
        String attachmentOrder = reader.getAttributeValue(null, "attachmentOrder");
        String isSelected = reader.getAttributeValue(null, "isSelected");
        // Coordinates default to whatever the created atom already holds and are overwritten only
        // by attributes that are present.
        double x = molAtom.getX();
        double y = molAtom.getY();
        double z = molAtom.getZ();

        try {
            if (x2 != null) {
                x = Double.valueOf(x2);
            }

            if (y2 != null) {
                y = Double.valueOf(y2);
            }

            // The 3D values are assigned after the 2D ones, so they take precedence: x2="1" x3="4"
            // gives x = 4.
            if (x3 != null) {
                x = Double.valueOf(x3);
            }

            if (y3 != null) {
                y = Double.valueOf(y3);
            }

            if (z3 != null) {
                z = Double.valueOf(z3);
            }
        } catch (NumberFormatException ex) {
            throw new MolFormatException("invalid property value");
        }

        // Child elements are consumed here, leaving the reader on the atom's end tag before the
        // remaining values are applied.
        readAtomChildren(molAtom, parsedData);

        if (elementType != null) {
            AtomReader.setElementType(molAtom, elementType);
        }

        // Setting a leaving group type can return a different atom object; every later setter
        // works on the returned one.
        if (atomType != null) {
            molAtom = AtomReader.setLeavingGroupAtom(molAtom, mol, parsedData);
        }

        boolean isRGroup = false;

        if (rgroupRef != null) {
            isRGroup = AtomReader.setAtomRgroupRef(molAtom, rgroupRef, false);
        }

        // The atom may also be replaced when it joins an S-group, so the index is taken from the
        // current molAtom before the call.
        if (sgroupRef != null) {
            //add atom to sgroup
            molAtom = AtomReader.setAtomSgroupRef(mol, mol.indexOf(molAtom), sgroupRef, currentSgroup, isRGroup, parsedData);
        }

        if (attachmentPoint != null) {
            AtomReader.setAtomAttach(molAtom, attachmentPoint, mol);
        }

        if (sgroupAttachmentPoint != null) {
            AtomReader.setAtomAttach(molAtom, sgroupAttachmentPoint, mol);
            useSgroupAPO = true;
        }

        if (formalCharge != null) {
            molAtom.setCharge(formalCharge);
        } else {
            // With no formalCharge attribute the charge is left untouched and the 65536 flag bit
            // is set on the atom instead.
            molAtom.setFlags(65536, 65536);
        }

        // hydrogenCount is the total hydrogen count, so the implicit part is total minus explicit:
        // hydrogenCount="3" with one explicit H gives 2 implicit. The atom is recorded for the
        // later valence check.
        if (hydrogenCount != null) {
            int explicitHcountValue = molAtom.getExplicitHcount();
            molAtom.setImplicitHcount(hydrogenCount - explicitHcountValue);
            parsedData.hydrogenCountAtoms.add(molAtom);
        }

        if (mrvValence != null) {
            molAtom.setValenceProp(mrvValence);
        }

        if (isotope != null) {
            molAtom.setMassno(isotope);
        }

        if (residueType != null) {
            AtomReader.setResidueType(molAtom, residueType);
        }

        if (residueId != null) {
            AtomReader.setResidueSeq(molAtom, residueId, resCodeTable);
        }

        if (residueAtomName != null) {
            AtomReader.setResidueAtomId(molAtom, residueAtomName);
        }

        if (atomMapping != null) {
            molAtom.setAtomMap(atomMapping);
        }

        if (reactionStereo != null) {
            AtomReader.setAtomRxnStereo(molAtom, reactionStereo);
        }

        if (mrvStereoGroup != null) {
            AtomReader.setAtomStereoGroup(molAtom, mrvStereoGroup);
        }

        if (mrvSpecIsotopeSymbolPreferred != null) {
            AtomReader.setSpecIsotopeSymbolPreferred(molAtom, mrvSpecIsotopeSymbolPreferred);
        }

        if (radical != null) {
            AtomReader.setAtomRadical(molAtom, radical);
        }

        if (lonePair != null) {
             // Integer.valueOf throws NumberFormatException on a non-numeric lonePair value, which
             // read() does not catch as a format error.
             molAtom.setElectronProp(Integer.valueOf(lonePair));
        }

        if (mrvQueryProps != null) {
            AtomReader.setAtomQueryProps(molAtom, mrvQueryProps);
        }

        if (mrvAlias != null) {
            AtomReader.setAtomAlias(molAtom, mrvAlias);
        }

        if (mrvExtraLabel != null) {
            AtomReader.setAtomExtraLabel(molAtom, mrvExtraLabel);
        }

        if (mrvPseudo != null) {
            AtomReader.setPseudoAtomName(molAtom, mrvPseudo);
        }

        if (mrvSetSeq != null) {
            molAtom.setSetSeq(Integer.parseInt(mrvSetSeq));
        }

        if (mrvSetExtraLabelSeq != null) {
            molAtom.setExtraLabelSetSeq(Integer.parseInt(mrvSetExtraLabelSeq));
        }

        if (mrvLinkNodeRep != null) {
            AtomReader.setLinkNodeRep(molAtom, mrvLinkNodeRep);
        }

        if (mrvLinkNodeOut != null) {
            hasLinkNodeOuters = AtomReader.storeLinkNodeOuters(molAtom, mrvLinkNodeOut, hasLinkNodeOuters);
        }

        if (ligandOrder != null) {
            parsedData.ligandOrders.put(molAtom, ligandOrder);
        }

        if (attachmentOrder != null) {
            molAtom.setRgroupAttachmentPointOrder(Integer.parseInt(attachmentOrder));
        }

        // The dimension only ever rises here: a non-zero x or y lifts 0 to 2 without lowering a 3,
        // and a non-zero z sets 3.
        if ((x != 0 || y != 0) && dimension < 2) {
            dimension = 2;
        }

        if (z != 0) {
            dimension = 3;
        }

        // Selection, dimension and coordinates are applied last, after the atom may have been
        // replaced by a leaving group or S-group atom.
        AtomReader.setSelection(molAtom, isSelected);
        mol.setDim(dimension);
        molAtom.setXYZ(x, y, z);
    }

    /**
     * Visits the attribute names x2, y2, z2, x3, y3, z3 in that order ('x' + j gives x, y, z);
     * e.g. i = 3, j = 1 gives "y3". AtomReader returns the updated dimension.
     */
    private void readCoordinateAttributes(Molecule mol) throws MolFormatException {
        for (int i = 2; i <= 3; i++) {
            for (int j = 0; j < 3; j++) {
                char c = (char) ('x' + j);
                String attrName = String.valueOf(c) + i;

                if (reader.getAttributeValue(null, attrName) != null) {
                    dimension = AtomReader.readCoordinates(mol, dimension, i, j, reader.getAttributeValue(null, attrName));
                }
            }
        }
    }

    /**
     * Reads the parity, scalar property and bicyclo stereo children of one atom and stops on the
     * atom's end tag; parity and stereo references are kept as ids for resolution after bonds
     * exist.
     */
    private void readAtomChildren(MolAtom molAtom, ParsedData parsedData) throws MolFormatException, XMLStreamException {
        ArrayList<BicycloStereo> stereos = new ArrayList<BicycloStereo>();

        for (int i = nextInArray(ATOM_ARRAY_SUBTAGS); i == XMLStreamConstants.START_ELEMENT; i = nextInArray(ATOM_ARRAY_SUBTAGS)) {
            if (reader.getLocalName().equals("atomParity")) {
                String atomRefs4 = reader.getAttributeValue(null, "atomRefs4");
                String[] neighborRefs = AtomReader.getRefsArray(atomRefs4);
                reader.next();
                // getParityValue lets a subclass translate the parity text before it is stored.
                String parity = getParityValue(readElementValue());
                AtomReader.readAtomParity(neighborRefs, parity, molAtom, parsedData.atomParities);
                readUntilEndTagOf("atomParity");
            } else if (reader.getLocalName().equals("scalar")) {
                // A scalar either has its value in a value attribute or as text content.
                // getElementText already stops on the end tag, so only the attribute form needs
                // the explicit skip.
                if (reader.getAttributeValue(null, "value") == null) {
                    PropertyReader.readAtomProperties(reader.getAttributeValue(null, "title"), reader.getAttributeValue(null, "dataType"), reader.getElementText(), molAtom);
                } else {
                    PropertyReader.readAtomProperties(reader.getAttributeValue(null, "title"), reader.getAttributeValue(null, "dataType"), reader.getAttributeValue(null, "value"), molAtom);
                    readUntilEndTagOf("scalar");
                }
            } else {    //stereo
                String connectionAtom = reader.getAttributeValue(null, "connectionAtom");
                String lowBridge = reader.getAttributeValue(null, "lowBridge");
                String highBridge = reader.getAttributeValue(null, "highBridge");
                String[] lowAtoms = AtomReader.getRefsArray(lowBridge);
                String[] highAtoms = AtomReader.getRefsArray(highBridge);
                reader.next();
                String descriptor = readElementValue();
                stereos.add(MoleculeReader.readAtomBicycloStereo(connectionAtom, lowAtoms, highAtoms, descriptor));
                readUntilEndTagOf("atomBicycloStereo");
            }
        }

        // Each atom read through here gets an entry, holding null rather than an empty list when
        // it has no bicyclo stereo.
        parsedData.bicycloStereos.put(molAtom, (stereos.size() > 0) ? stereos : null);
    }

    /**
     * Returns the text unchanged; protected so subclasses can map other parity notations.
     */
    protected String getParityValue(String str) {
        return str;
    }

    private void readBondArray(ParsedData parsedData) throws MolFormatException, XMLStreamException {
        for (int i = nextInArray(BOND_ARRAY_TAGS); i == XMLStreamConstants.START_ELEMENT; i = nextInArray(BOND_ARRAY_TAGS)) {

            readBond(parsedData);
        }
    }

    /**
     * Reads one bond into the parallel lists of parsedData; the MolBond objects are created later
     * by BondReader.processBondArrays. Order, convention, topology and query type are each folded
     * into one int flag.
     */
    protected void readBond(ParsedData parsedData) throws MolFormatException, XMLStreamException {
        String from = null;
        String to = null;
        String order = reader.getAttributeValue(null, "order");
        String id = reader.getAttributeValue(null, "id");
        String convention = reader.getAttributeValue(null, "convention");
        String queryType = reader.getAttributeValue(null, "queryType");
        String mrvQueryProps = reader.getAttributeValue(null, "mrvQueryProps");
        String[] db2dStereo = null;
        int flag = 0;
        String atomRefs2 = reader.getAttributeValue(null, "atomRefs2");
        String topology = reader.getAttributeValue(null, "topology");
        String mrvSetSeq = reader.getAttributeValue(null, "mrvSetSeq");
        String mrvReactingCenter = reader.getAttributeValue(null, "mrvReactingCenter");
        String mrvBold = reader.getAttributeValue(null, "mrvBold");
        String mrvHashed = reader.getAttributeValue(null, "mrvHashed");

        // Only the first two tokens are used, so extra atom references are ignored; fewer than two
        // is an error.
        if (atomRefs2 != null) {
            StringTokenizer st = new StringTokenizer(atomRefs2);
            if (st.countTokens() < 2) {
                throw new MolFormatException("Bond needs two atom references: " + atomRefs2);
            }
            from = st.nextToken();
            to = st.nextToken();
        }

        if (order != null) {
            flag = BondReader.readBondOrder(order, flag);
        }

        if (convention != null) {
            flag = BondReader.readBondConvention(convention, flag);
        }

        if (topology != null) {
            flag = BondReader.readBondTopology(topology, flag);
        }

        if (queryType != null) {
            flag = BondReader.readBondQueryType(queryType, flag);
        }

        if (mrvSetSeq != null) {
            // Clear bits 24-29 of the flag, then store the set sequence number there.
            flag = (flag & 0xc0ffffff) | (Integer.parseInt(mrvSetSeq) << 24);
        }

        if (mrvReactingCenter != null) {
            flag = BondReader.readReactingCenterProperty(mrvReactingCenter, flag);
        }

        // Clears bit 30 and sets it when mrvBold is "true" (case-insensitive, per
        // Boolean.parseBoolean).
        if ((mrvBold != null) && Boolean.parseBoolean(mrvBold)) {
            flag = (flag & 0xbfffffff) | 0x40000000;
        }

        // Sets bit 31, the sign bit, when mrvHashed is "true"; a set-sequence value of 128 or more
        // shifted to bit 24 also reaches these top bits.
        if (mrvHashed != null && Boolean.parseBoolean(mrvHashed)) {
            flag = (flag & 0x7fffffff) | 0x80000000;
        }

        for (int i = nextInArray(BOND_ARRAY_SUBTAGS); i == XMLStreamConstants.START_ELEMENT; i = nextInArray(BOND_ARRAY_SUBTAGS)) {
            if (reader.getLocalName().equals("bondStereo")) {
                String stereoConvention = reader.getAttributeValue(null, "convention");
                String convValue = reader.getAttributeValue(null, "conventionValue");

                // A convention/conventionValue pair sets wedge stereo in the flag directly;
                // otherwise the text content is used, as double-bond stereo over four atoms when
                // atomRefs4 is present and as a flag value when not.
                if (stereoConvention != null && convValue != null) {
                    flag = BondReader.readStereoValue(flag, stereoConvention, convValue);
                } else {
                    String atomRefs4 = reader.getAttributeValue(null, "atomRefs4");
                    reader.next();
                    String stereoValue = readElementValue();

                    if (stereoValue == null) {
                        throw new MolFormatException("Missing stereo value in atom stereo description");
                    }

                    stereoValue = stereoValue.trim();

                    if (atomRefs4 != null) {
                        db2dStereo = BondReader.readDbBondStereo(AtomReader.getRefsArray(atomRefs4), stereoValue);
                    } else {
                        flag = BondReader.setStereoValue(flag, stereoValue);
                    }
                }

                readUntilEndTagOf("bondStereo");
            }
        }

        // Checked after the children are read, so a bond without atomRefs2 still has its children
        // consumed before the error is raised.
        if (from == null || to == null) {
            throw new MolFormatException("Less than two atomRefs defined");
        } else {
            parsedData.bondAtom1Ids.add(from);
            parsedData.bondAtom2Ids.add(to);
            parsedData.bondFlags.add(flag);
            parsedData.bondIds.add(id);
            // The entry holds the query properties and, only when present, the double-bond stereo
            // array; the same index in all five lists describes one bond.
            Object[] miscProps = new Object[db2dStereo == null ? 1 : 2];
            miscProps[0] = mrvQueryProps;

            if (miscProps.length > 1) {
                miscProps[1] = db2dStereo;
            }

            parsedData.bondQueryAndStereo.add(miscProps);
        }
    }

    /**
     * Reads one nested molecule element as an S-group, dispatching on its role, then reads
     * S-groups nested inside it with this one as parent. It returns with the reader on this
     * element's end tag.
     */
    private void readSgroup(Molecule mol, Sgroup parentSgroup, ParsedData parsedData, Map<String, MolAtom> molAtomMap, Map<String, Sgroup> sgroupMap, Map<String, MolBond> molBondMap) throws XMLStreamException, IOException {
        // Uses the caller's S-group table while this level has none of its own yet, so S-groups
        // inside superatom contents register in the enclosing table.
        Map<String, Sgroup> maskedSgroupMap = (parsedData.sgroupsById.isEmpty() && sgroupMap != null) ? sgroupMap : parsedData.sgroupsById;
        String role = reader.getAttributeValue(null, "role");
        // The S-group id comes from the id and molID attributes combined by
        // MoleculeReader.getMolID, and must pass isAcceptableRole with the role.
        String instanceMolID = MoleculeReader.getMolID(reader.getAttributeValue(null, "id"), reader.getAttributeValue(null, "molID"));

        if (!SgroupReader.isAcceptableRole(instanceMolID, role)) {
            throw new MolFormatException("Wrong definition of S-group with id = " + instanceMolID + " and role = " + role);
        }

        Sgroup sgroup = SgroupReader.createSgroup(parentSgroup, maskedSgroupMap, role, instanceMolID, mol);
        String title = SgroupReader.readGeneralSgroupAttributes(reader.getAttributeValue(null, "title"), reader.getAttributeValue(null, "charge"), sgroup);

        // Superatom labels are read for every SuperatomSgroup, and amino acid S-groups also get
        // their one- and three-letter names.
        if (sgroup instanceof SuperatomSgroup) {
            readSuperatomAttributes(sgroup);

            if (sgroup instanceof AminoAcidSgroup) {
                AminoAcidSgroup aminoAcidSgroup = (AminoAcidSgroup) sgroup;
                aminoAcidSgroup.setThreeLetterName(reader.getAttributeValue(null, "threeLetterName"));
                aminoAcidSgroup.setOneLetterName(reader.getAttributeValue(null, "oneLetterName"));
            }
        }

        if (role.equals("MultipleSgroup")) {
            readMultipleSgroup(parsedData, molAtomMap, maskedSgroupMap, sgroup, title, mol, instanceMolID, parentSgroup);
        } else if (role.equals("SuperatomSgroup") || role.equals("AminoAcidSgroup")) {
            if (molAtomMap == null) {
                molAtomMap = new HashMap<String, MolAtom>();
            }

            // The superatom body is read with the outer atom and bond tables merged in, so its
            // content can reference atoms and bonds from outside it.
            parsedData.atomsById.putAll(molAtomMap);
            parsedData.bondsById.putAll(molBondMap);
            readSuperatomSgroup(parentSgroup, sgroup, maskedSgroupMap, instanceMolID, parsedData, mol);
        } else if (role.equals("DataSgroup")) {
            readDataSgroup(mol, molAtomMap, parsedData, sgroup, maskedSgroupMap, instanceMolID, parentSgroup);
            // Data and multicenter S-groups take everything from attributes, so one next() steps
            // off the start tag and leaves nested content to the loop below.
            reader.next();
        } else if (role.equals("ComponentSgroup") || role.equals("MixtureSgroup") || role.equals("FormulationSgroup") || role.equals("GenericSgroup") || role.equals("MerSgroup") || role.equals("MonomerSgroup")) {
            readSimpleSgroup(molAtomMap, parsedData, role, sgroup, mol, instanceMolID, parentSgroup, maskedSgroupMap);
        } else if (SgroupReader.getPolymerFromName(role) > -1) {
            readRepeatingUnitSgroup(molAtomMap, parsedData, mol, role, sgroup, instanceMolID, maskedSgroupMap, parentSgroup);
        } else if (role.equals("MulticenterSgroup")) {
            SgroupReader.readMulticenterSgroup(reader.getAttributeValue(null, "atomRefs"), reader.getAttributeValue(null, "center"), sgroup, instanceMolID, parentSgroup, maskedSgroupMap, parsedData, molAtomMap, mol);
            reader.next();
        }

        // read nested S-groups recursively
        if (!reader.isEndElement() || !reader.getLocalName().equals("molecule")) {
            // goToNext also checks the current event, so when it stops on this element's own end
            // tag the loop ends; each start tag found is read as a child S-group.
            int ev = goToNext("molecule");

            while (ev == XMLStreamConstants.START_ELEMENT) {
                // The parent is looked up by id, so the child is attached to the S-group object
                // registered under this id; next() then steps past the child's end tag before the
                // search resumes.
                readSgroup(mol, maskedSgroupMap.get(instanceMolID), parsedData, molAtomMap, sgroupMap, molBondMap);
                reader.next();
                ev = goToNext("molecule");
            }
        }
    }

    /**
     * Advances event by event, starting with the current one, until a start or end tag named
     * searchedTagName, and returns that event type.
     */
    protected int goToNext(final String searchedTagName) throws XMLStreamException {
        int currentEventType = reader.getEventType();

        do {
            if ((currentEventType == XMLStreamConstants.START_ELEMENT || currentEventType == XMLStreamConstants.END_ELEMENT) && reader.getLocalName().equals(searchedTagName)) {
                break;
            }

            currentEventType = reader.next();
        } while (true);

        return currentEventType;
    }

    /**
     * labelCenter "AUTO" is stored as -1; any other value must parse as an int.
     */
    private void readSuperatomAttributes(Sgroup sgroup) {
        SuperatomSgroup superatomSgroup = (SuperatomSgroup) sgroup;
        SgroupAtom superAtom = superatomSgroup.getSuperAtom();
        superAtom.setLeftName(reader.getAttributeValue(null, "leftName"));
        superAtom.setRightName(reader.getAttributeValue(null, "rightName"));
        String labelCenter = reader.getAttributeValue(null, "labelCenter");

        if (labelCenter != null) {
            if (labelCenter.equals("AUTO")) {
                superAtom.setLabelCenter(-1);
            } else {
                superAtom.setLabelCenter(Integer.parseInt(labelCenter));
            }
        }
    }

    /**
     * The atoms come from the atomRefs list, resolved through parsedData and the supplied atom
     * table; the S-group returned by SgroupReader then receives its bracket children.
     */
    private void readMultipleSgroup(ParsedData parsedData, Map<String, MolAtom> molAtomMap, Map<String, Sgroup> maskedSgroupMap, Sgroup sgroup, String title, Molecule mol, String instanceMolID, Sgroup parentSgroup) throws MolFormatException, XMLStreamException {
        //THIS GUY IS DONE WITHOUT A READSGROUP CALL
        SelectionMolecule selMol = new SelectionMolecule();
        String atomRefs = reader.getAttributeValue(null, "atomRefs");
        SgroupReader.readSelectionMol(atomRefs, selMol, parsedData, molAtomMap);
        readSgroupChildren(SgroupReader.readMultipleSgroup(maskedSgroupMap, sgroup, title, mol, instanceMolID, parentSgroup, selMol));
    }

    /**
     * Bracket geometry and attributes are read by initGraphicsObject, which leaves the reader on
     * the MBracket end tag.
     */
    private void readBracket(Sgroup sgroup) throws MolFormatException, XMLStreamException {
        MBracket bracket = new MBracket();
        initGraphicsObject(bracket, null);
        sgroup.addBracket(bracket);
    }

    /**
     * Reads MBracket children as brackets and skips unknown children; it stops on a nested
     * molecule start tag (left for readSgroup) or on the first end tag, normally the S-group's
     * own.
     */
    private void readSgroupChildren(Sgroup sgroup) throws MolFormatException, XMLStreamException {
        for (nextTag(); reader.isStartElement();) {
            if (isStartingTagOfArray(MBRACKET_TAG)) {
                readBracket(sgroup);
            } else {
                if (isStartingTagOfArray(SGROUP_MAIN_TAGS)) {
                    break;
                }

                readUntilEndTagOf(reader.getLocalName());
            }

            nextTag();
        }
    }

    /**
     * Collects the current element's attributes and its Field children into attrHash and its point
     * children into an array, then lets MObjectReader build the object from both.
     */
    protected void initGraphicsObject(MObject obj, Map<String, MObject> fields) throws MolFormatException, XMLStreamException {
        attrHash.clear();
        addTagProperties();
        MPoint[] points = readGraphicsPoints(true);
        MObjectReader.initGraphicsObject(attrHash, obj, fields, points);
    }

    protected void addTagProperties() {
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            attrHash.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
        }
    }

    /**
     * Loops over the point and Field children of a graphics object and returns the collected
     * points, ending on the object's end tag.
     */
    private MPoint[] readGraphicsPoints(boolean preferIntegerCoords) throws MolFormatException, XMLStreamException {
        ArrayList<MPoint> vec = new ArrayList<MPoint>();

        for (int ev = nextInArray(GRAPHICS_OBJECT_SUBTAGS); ev == XMLStreamConstants.START_ELEMENT; ev = nextInArray(GRAPHICS_OBJECT_SUBTAGS)) {
            if (reader.getLocalName().equals("MAtomSetPoint")) {
                atomSetPointVector = MObjectReader.readMAtomSetPoint(atomSetPointVector, preferIntegerCoords, vec, reader.getAttributeValue(null, "atomRefs"), PropertyReader.getTagPropertyAsDoubleArray(reader.getAttributeValue(null, "weights")));
                readUntilEndTagOf("MAtomSetPoint");
            } else if (reader.getLocalName().equals("MEFlowBasePoint")) {
                eflowBasePointVector = MObjectReader.readMEFlowBasePoint(eflowBasePointVector, preferIntegerCoords, vec, reader.getAttributeValue(null, "atomRef"));
                readUntilEndTagOf("MEFlowBasePoint");
            } else if (reader.getLocalName().equals("MMidPoint")) {
                MObjectReader.readMMidPoint(preferIntegerCoords, vec, reader.getAttributeValue(null, "pos"), reader.getAttributeValue(null, "lineRef"));
                readUntilEndTagOf("MMidPoint");
            } else if (reader.getLocalName().equals("MRectanglePoint")) {
                MObjectReader.readMRectanglePoint(preferIntegerCoords, vec, reader.getAttributeValue(null, "pos"), reader.getAttributeValue(null, "rectRef"));
                readUntilEndTagOf("MRectanglePoint");
            } else if (reader.getLocalName().equals("MPoint")) {
                MObjectReader.readMPoint(preferIntegerCoords, vec, reader.getAttributeValue(null, "x"), reader.getAttributeValue(null, "y"), reader.getAttributeValue(null, "z"));
                readUntilEndTagOf("MPoint");
            } else {
                // A Field with text stores the unescaped text under its name attribute; an element
                // child is skipped; an empty Field leaves the reader on its own end tag, which
                // nextInArray then moves past.
                String dataName = reader.getAttributeValue(null, "name");
                reader.next();

                if (reader.isCharacters()) {
                    attrHash.put(dataName, EncodingUtil.unescape(readElementValue()));
                    readUntilEndTagOf("Field");
                } else if (!reader.isEndElement()) {
                    readUntilEndTagOf("Field");
                }
            }
        }

        return MObjectReader.toArray(vec);
    }

    /**
     * The superatom contents are read into a separate Molecule through readMoleculeChildren,
     * reusing this level's atom and bond tables, and SgroupReader then merges it into mol with its
     * attachment points. The S-group is registered by id only after that.
     */
    private void readSuperatomSgroup(Sgroup parentSgroup, Sgroup sgroup, Map<String, Sgroup> maskedSgroupMap, String instanceMolID, ParsedData parsedData, Molecule mol) throws XMLStreamException, IOException {
        if (parentSgroup != null) {
            parentSgroup.addChildSgroup(sgroup);
        }

        Molecule superatomMol = new Molecule();
        LinkedList<AttachmentPoint> attachmentPoints = new LinkedList<AttachmentPoint>();
        readMoleculeChildren(superatomMol, sgroup, parsedData.atomsById, maskedSgroupMap, attachmentPoints, parsedData.bondsById);
        SgroupReader.readSuperatomSgroup(sgroup, mol, superatomMol, attachmentPoints, StringUtil.compareVersions(fileFormatVersion, multipleApoVersion) > -1);
        maskedSgroupMap.put(instanceMolID, sgroup);
    }

    /**
     * Data S-groups are built entirely from attributes; the caller steps past the start tag
     * afterwards.
     */
    private void readDataSgroup(Molecule mol, Map<String, MolAtom> molAtomMap, ParsedData parsedData, Sgroup sgroup, Map<String, Sgroup> maskedSgroupMap, String instanceMolID, Sgroup parentSgroup) throws IOException {
        DataSgroup dataSgroup = SgroupReader.createDataSgroup(mol, reader.getAttributeValue(null, "atomRefs"), molAtomMap, parsedData, sgroup);
        dataSgroup.setFieldName(reader.getAttributeValue(null, "fieldName"));
        dataSgroup.setFieldType(reader.getAttributeValue(null, "fieldType"));
        dataSgroup.setUnits(reader.getAttributeValue(null, "units"));
        dataSgroup.setX(ReaderUtil.readDoubleValue(reader.getAttributeValue(null, "x"), "Invalid data S-group coordinate(x): "));
        dataSgroup.setY(ReaderUtil.readDoubleValue(reader.getAttributeValue(null, "y"), "Invalid data S-group coordinate(y): "));
        // Defaults: data is detached unless "false", placement is absolute unless "Relative", and
        // units are displayed only for the exact text "Unit displayed".
        dataSgroup.setDataDetached(!"false".equals(reader.getAttributeValue(null, "dataDetached")));
        dataSgroup.setAbsolutePlacement(!"Relative".equals(reader.getAttributeValue(null, "placement")));
        dataSgroup.setUnitDisplayed("Unit displayed".equals(reader.getAttributeValue(null, "unitsDisplayed")));
        Integer displayedChars = ReaderUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "displayedChars"));

        if (displayedChars != null) {
            dataSgroup.setDisplayedChars(displayedChars);
        }

        Integer displayedLines = ReaderUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "displayedLines"));

        if (displayedLines != null) {
            dataSgroup.setDisplayedLines(displayedLines);
        }

        String tagSetting = reader.getAttributeValue(null, "tag");

        // Only the first character of tag is used.
        if (tagSetting != null) {
            dataSgroup.setTag(tagSetting.charAt(0));
        }

        Integer pos = ReaderUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "pos"));

        if (pos != null) {
            dataSgroup.setPos(pos);
        }

        String context = reader.getAttributeValue(null, "context");

        if (context != null) {
            dataSgroup.setContext(context);
        }

        dataSgroup.setQueryCode(reader.getAttributeValue(null, "queryType"));
        dataSgroup.setQueryOp(reader.getAttributeValue(null, "queryOp"));
        dataSgroup.setChargeLocation(sgroup.getChargeLocation());
        // Data lines are read from fieldData, fieldData1, fieldData2 and so on until the first
        // missing name; with fieldData and fieldData2 but no fieldData1, only one line is read.
        String numberSuffix = "";
        String fieldData = reader.getAttributeValue(null, "fieldData" + numberSuffix);
        int cnt = 0;

        while (fieldData != null) {
            dataSgroup.addDataLine(fieldData);
            numberSuffix = Integer.toString(++cnt);
            fieldData = reader.getAttributeValue(null, "fieldData" + numberSuffix);
        }

        // Field type 4 is applied only when no fieldType attribute was given and the data passes
        // StringUtil.isURL.
        if (reader.getAttributeValue(null, "fieldType") == null && StringUtil.isURL(dataSgroup.getData())) {
            dataSgroup.setFieldType(4);
        }

        maskedSgroupMap.put(instanceMolID, dataSgroup);
        if (parentSgroup != null) {
            parentSgroup.addChildSgroup(dataSgroup);
        }
    }

    /**
     * Builds the S-group from its atomRefs through SgroupReader, then reads its bracket children.
     */
    private Sgroup readSimpleSgroup(Map<String, MolAtom> molAtomMap, ParsedData parsedData, String role, Sgroup sgroup, Molecule mol, String instanceMolID, Sgroup parentSgroup, Map<String, Sgroup> sgroupMap) throws MolFormatException, XMLStreamException {
        Sgroup simpleSgroup = SgroupReader.createSimpleSgroup(molAtomMap, parsedData, reader.getAttributeValue(null, "atomRefs"), role, sgroup, mol, instanceMolID, parentSgroup, sgroupMap);

        readSgroupChildren(simpleSgroup);
        return simpleSgroup;
    }

    /**
     * The atoms from atomRefs become the S-group graph before the repeating unit is created from
     * it.
     */
    private Sgroup readRepeatingUnitSgroup(Map<String, MolAtom> molAtomMap, ParsedData parsedData, Molecule mol, String role, Sgroup sgroup, String instanceMolID, Map<String, Sgroup> sgroupMap, Sgroup parentSgroup) throws MolFormatException, XMLStreamException {
        SelectionMolecule selMol = new SelectionMolecule();
        SgroupReader.readSelectionMol(reader.getAttributeValue(null, "atomRefs"), selMol, parsedData, molAtomMap);
        sgroup.setSgroupGraph(selMol);
        RepeatingUnitSgroup rusgroup = SgroupReader.createRUSgroup(mol, role, sgroup, selMol);
        // The correspondence and bond lists are stored by S-group id and applied by
        // BondReader.processBondCorrespondence at the end of readMoleculeChildren, once the bonds
        // exist.
        parsedData.correspondences.put(instanceMolID, BondReader.readBondList(reader.getAttributeValue(null, "correspondence")));
        parsedData.bondLists.put(instanceMolID, BondReader.readBondList(reader.getAttributeValue(null, "bondList")));
        SgroupReader.readConnectivity(reader.getAttributeValue(null, "connect"), rusgroup);
        readSgroupChildren(rusgroup);
        sgroupMap.put(instanceMolID, rusgroup);

        if (parentSgroup != null) {
            parentSgroup.addChildSgroup(rusgroup);
        }

        return rusgroup;
    }

    /**
     * getElementText leaves the reader on the end tag of the current element; when not on a start
     * tag the result is the empty string.
     */
    private String readUnescapedText() throws XMLStreamException {
        if (reader.isStartElement()) {
            return EncodingUtil.unescape(reader.getElementText());
        }
        return "";
    }

    /**
     * Reads a reaction element: each molecule in the three component lists becomes a separate
     * component, and the arrow comes either from an arrow element or from marvin: properties in a
     * propertyList.
     */
    protected RxnMolecule readReaction() throws XMLStreamException, IOException {
        RxnMolecule mol = new RxnMolecule();
        String title = reader.getAttributeValue(null, "title");

        if (title != null) {
            mol.setName(title);
        }

        if (reader.getAttributeValue(null, "absStereo") != null) {
            mol.setAbsStereo(reader.getAttributeValue(null, "absStereo").equals("true"));
        }

        for (int i = nextInArray(MAIN_REACTION_TAGS); i == XMLStreamConstants.START_ELEMENT; i = nextInArray(MAIN_REACTION_TAGS)) {
            if (reader.getLocalName().equals("arrow")) {
                readArrow(mol);
            } else if (reader.getLocalName().equals("reactantList")) {
                readReactionComponents(RxnMolecule.REACTANTS, mol);
            } else if (reader.getLocalName().equals("agentList")) {
                readReactionComponents(RxnMolecule.AGENTS, mol);
            } else if (reader.getLocalName().equals("productList")) {
                readReactionComponents(RxnMolecule.PRODUCTS, mol);
            } else {
                readReactionArrowProperties(mol);
            }
        }

        // dimension here is whatever the last readMolecule call left, because each component
        // resets it.
        MoleculeReader.setRxnAttributes(mol, dimension);
        return mol;
    }

    /**
     * Every component is read with readMolecule, which resets the S-group table and link node
     * flag, so components do not share that state.
     */
    private void readReactionComponents(int type, RxnMolecule mol) throws XMLStreamException, IOException {
        for (int i = nextInArray(REACTION_PART_TAGS); i == XMLStreamConstants.START_ELEMENT; i = nextInArray(REACTION_PART_TAGS)) {
            Molecule m = readMolecule();
            m.setInputFormat("cml");
            mol.addComponent(m, type);
        }
    }

    /**
     * The arrow is replaced only when x1, x2, y1 and y2 are all given; z values are optional and
     * default to 0. Any children of the arrow element are skipped.
     */
    private void readArrow(RxnMolecule mol) throws XMLStreamException, IOException {
        boolean x1IsSet = false;
        boolean x2IsSet = false;
        boolean y1IsSet = false;
        boolean y2IsSet = false;
        DPoint3[] arrow = new DPoint3[]{new DPoint3(), new DPoint3()};

        if (reader.getAttributeValue(null, "type") != null) {
            mol.setReactionArrowType(reader.getAttributeValue(null, "type"));
        }

        if (reader.getAttributeValue(null, "x1") != null) {
            arrow[0].x = ReaderUtil.readDoubleValue(reader.getAttributeValue(null, "x1"), "Invalid reaction arrow coordinate(x1): ");
            x1IsSet = true;
        }

        if (reader.getAttributeValue(null, "x2") != null) {
            arrow[1].x = ReaderUtil.readDoubleValue(reader.getAttributeValue(null, "x2"), "Invalid reaction arrow coordinate(x2): ");
            x2IsSet = true;
        }

        if (reader.getAttributeValue(null, "y1") != null) {
            arrow[0].y = ReaderUtil.readDoubleValue(reader.getAttributeValue(null, "y1"), "Invalid reaction arrow coordinate(y1): ");
            y1IsSet = true;
        }

        if (reader.getAttributeValue(null, "y2") != null) {
            arrow[1].y = ReaderUtil.readDoubleValue(reader.getAttributeValue(null, "y2"), "Invalid reaction arrow coordinate(y2): ");
            y2IsSet = true;
        }

        if (reader.getAttributeValue(null, "z1") != null) {
            arrow[0].z = ReaderUtil.readDoubleValue(reader.getAttributeValue(null, "z1"), "Invalid reaction arrow coordinate(z1): ");
        }

        if (reader.getAttributeValue(null, "z2") != null) {
            arrow[1].z = ReaderUtil.readDoubleValue(reader.getAttributeValue(null, "z2"), "Invalid reaction arrow coordinate(z2): ");
        }

        if (x1IsSet && x2IsSet && y1IsSet && y2IsSet) { // if coordinates are not set, keep the default arrow coordinates
            mol.setReactionArrow(arrow);
        }

        readUntilEndTagOf("arrow");
    }

    /**
     * Arrow coordinates and type come from properties whose dictRef is one of the marvin: arrow
     * keys; a property without dictRef is skipped, and any other property is stored on the
     * reaction through readProperty.
     */
    private void readReactionArrowProperties(RxnMolecule mol) throws XMLStreamException, IOException {
        boolean x1IsSet = false;
        boolean x2IsSet = false;
        boolean y1IsSet = false;
        boolean y2IsSet = false;
        DPoint3[] arrow = new DPoint3[]{new DPoint3(), new DPoint3()};

        for (int i = nextInArray(PROPERTYLIST_SUB_SUBTAGS); i == XMLStreamConstants.START_ELEMENT; i = nextInArray(PROPERTYLIST_SUB_SUBTAGS)) {
            if (reader.getAttributeValue(null, "dictRef") == null) {
                readUntilEndTagOf("property");
            } else if (reader.getAttributeValue(null, "dictRef").equals("marvin:arrowType")) {
                readArrowType(mol);
                readUntilEndTagOf("property");
            } else if (reader.getAttributeValue(null, "dictRef").equals("marvin:x1")) {
                arrow[0].x = readArrowCoordinate();
                x1IsSet = true;
                readUntilEndTagOf("property");
            } else if (reader.getAttributeValue(null, "dictRef").equals("marvin:x2")) {
                arrow[1].x = readArrowCoordinate();
                x2IsSet = true;
                readUntilEndTagOf("property");
            } else if (reader.getAttributeValue(null, "dictRef").equals("marvin:y1")) {
                arrow[0].y = readArrowCoordinate();
                y1IsSet = true;
                readUntilEndTagOf("property");
            } else if (reader.getAttributeValue(null, "dictRef").equals("marvin:y2")) {
                arrow[1].y = readArrowCoordinate();
                y2IsSet = true;
                readUntilEndTagOf("property");
            } else if (reader.getAttributeValue(null, "dictRef").equals("marvin:z1")) {
                arrow[0].z = readArrowCoordinate();
                readUntilEndTagOf("property");
            } else if (reader.getAttributeValue(null, "dictRef").equals("marvin:z2")) {
                arrow[1].z = readArrowCoordinate();
                readUntilEndTagOf("property");
            } else {
                readProperty(mol);
            }
        }

        if (x1IsSet && x2IsSet && y1IsSet && y2IsSet) { // if coordinates are not set, keep the default arrow coordinates
            mol.setReactionArrow(arrow);
        }
    }

    /**
     * Expects a scalar child whose text is the number; a property without one is rejected with an
     * IOException.
     */
    private double readArrowCoordinate() throws XMLStreamException, IOException {
        double retValue = 0d;
        int ev2 = nextInArray(SCALAR_TAG);

        if (ev2 == XMLStreamConstants.START_ELEMENT) {
            reader.next();
            retValue = ReaderUtil.readDoubleValue(readElementValue(), "Invalid reaction arrow coordinate: ");
            readUntilEndTagOf("scalar");
        } else {
            throw new IOException("Invalid reaction arrow coordinate.");
        }

        return retValue;
    }

    /**
     * Only the integer types 0 to 3 are accepted; a non-numeric value, another number or a missing
     * scalar each raise an IOException.
     */
    private void readArrowType(RxnMolecule mol) throws XMLStreamException, IOException {
        nextInArray(SCALAR_TAG);
        int arrowType = 0;

        if (reader.isStartElement()) {
            reader.next();

            try {
                arrowType = Integer.parseInt(readElementValue());
            } catch (NumberFormatException ex) {
                // The reader is still on the text event, so readElementValue returns the same text
                // again for the message.
                String msg = "Invalid reaction arrow type: " + readElementValue();
                throw new IOException(msg);
            }

            if (isValidArrowType(arrowType)) {
                mol.setReactionArrowType(arrowType);
                readUntilEndTagOf("scalar");
            } else {
                String msg = "Invalid reaction arrow type: " + arrowType;
                throw new IOException(msg);
            }
        } else {
            String msg = "Invalid reaction arrow type";
            throw new IOException(msg);
        }
    }

    private boolean isValidArrowType(int type) {
        return type == 0
                || type == 2
                || type == 1
                || type == 3;
    }

    /**
     * Returns the text of the current event only, or null when that event carries no text; the
     * caller has to have stepped onto the text event already.
     */
    protected String readElementValue() {
        if (reader.hasText()) {
            return reader.getText();
        }
        return null;
    }

    /**
     * Prefixes the given property key with "marvin:".
     */
    protected String modifyPropertyKeyCallback(final String propKey) {
        // A "marvin:" key prefixed here is the form readProperty strips back off when reading.
        return "marvin:" + propKey;
    }

    /**
     * The finally block closes the input stream even when closing the XML reader fails.
     */
    @Override
    public void close() throws IOException {
        try {
            reader.close();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        } finally {
            inputStream.close();
        }
    }
}
