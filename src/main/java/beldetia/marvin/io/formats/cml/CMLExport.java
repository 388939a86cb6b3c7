/*
 * Writes molecules and reactions as CML or, when the mrv flag set in the constructor is on, as
 * MRV, through a StAX writer. A file is built by the caller from exportHeader, then one
 * exportMolecule result per record, then exportFooter. exportMolecule sends reactions to
 * writeReaction and anything else to writeMolecule, which uses writeProperties and writeBond. The
 * helpers writeAttribute and writeNonZero leave out absent or zero values, so optional attributes
 * appear only when they carry something. The mrv flag is the only instance state.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.struc.DPoint3;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.TransformerException;

/**
 * CML and MRV export. The version attribute of the cml element holds the file format version,
 * then after white space the version of the generator, for example {@code version="6.0 1.0"}.
 * A record is a molecule or a reaction; in MRV it is wrapped in MDocument and MChemicalStruct.
 * Atoms are written with element, coordinates, charge, isotope, map and radical, bonds with
 * order and wedge or hash, molecules with title and properties, reactions with components and
 * arrow. Of an R-group structure only the root is written; S-groups are not written.
 */
public class CMLExport {
    /** File format version, then generator version. */
    private static final String VERSION = "6.0 1.0";
    private static final String ENCODING = "UTF-8";
    /**
     * Indexed by bond type: type 0 maps to null and writes no order attribute, 4 writes "A", and
     * types of 5 or more also write none (see writeBond).
     */
    private static final String[] BOND_ORDERS = {null, "1", "2", "3", "A"};
    /** Component list elements; the index is the RxnMolecule component type. */
    private static final String[] COMPONENT_LISTS = {"reactantList", "productList", "agentList"};

    private final boolean mrv;

    /**
     * @param format "mrv" or "cml"
     */
    public CMLExport(String format) {
        // The comparison is exact and case-sensitive, so any other text, "MRV" included, selects
        // plain CML; a null format throws NullPointerException.
        mrv = format.equals("mrv");
    }

    /**
     * Returns the file format version of a cml version attribute.
     */
    public static String getFileFormatVersion(String version) {
        // For "6.0 1.0" the parts are "6.0" and "1.0". A blank attribute trims to an empty string,
        // whose single empty part gives null.
        String[] parts = version.trim().split("\\s+");
        return parts[0].isEmpty() ? null : parts[0];
    }

    /**
     * Returns the generator version of a cml version attribute, or null.
     */
    public static String getGenerationVersion(String version) {
        String[] parts = version.trim().split("\\s+");
        // A version holding only "6.0" gives null; tokens after the second are ignored.
        return parts.length > 1 ? parts[1] : null;
    }

    /**
     * Returns the start of a file: the XML declaration and the cml start tag.
     */
    public byte[] exportHeader() {
        // The declared encoding is the same ENCODING the record writer uses, and the text is
        // turned into UTF-8 bytes, so header and records agree.
        String s = "<?xml version=\"1.0\" encoding=\"" + ENCODING + "\"?>\n<cml version=\"" + VERSION + "\">\n";
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public byte[] exportFooter() {
        return "</cml>\n".getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns the record of a molecule or reaction, indented.
     */
    public byte[] exportMolecule(Molecule mol) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // No writeStartDocument is called, so the writer emits no XML declaration of its own.
            XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(bytes, ENCODING);
            if (mrv) {
                w.writeStartElement("MDocument");
                w.writeStartElement("MChemicalStruct");
            }
            if (mol instanceof RxnMolecule) {
                writeReaction(w, (RxnMolecule) mol);
            } else {
                // Of an R-group structure only the root molecule reaches the writer.
                writeMolecule(w, mol instanceof RgMolecule ? ((RgMolecule) mol).getRoot() : mol);
            }
            // writeEndDocument closes every element still open, including MDocument and
            // MChemicalStruct, which get no explicit end call.
            w.writeEndDocument();
            w.close();
            // The raw bytes are indented by MrvPrettyPrinter, and the record is meant to sit
            // between exportHeader and exportFooter output.
            return MrvPrettyPrinter.prettyPrintWithoutXmlTag(bytes.toByteArray(), ENCODING);
        } catch (XMLStreamException | TransformerException e) {
            // Both StAX and transform failures become an IOException that keeps the cause.
            throw new IOException("Cannot export molecule: " + e.getMessage(), e);
        }
    }

    private static void writeReaction(XMLStreamWriter w, RxnMolecule rxn) throws XMLStreamException {
        w.writeStartElement("reaction");
        writeAttribute(w, "title", rxn.getName());
        // The loop index is the component type; a type with no components writes no list element
        // at all.
        for (int type = 0; type < COMPONENT_LISTS.length; type++) {
            if (rxn.getComponentCount(type) > 0) {
                w.writeStartElement(COMPONENT_LISTS[type]);
                for (int i = 0; i < rxn.getComponentCount(type); i++) {
                    writeMolecule(w, rxn.getComponent(type, i));
                }
                w.writeEndElement();
            }
        }
        w.writeStartElement("arrow");
        // The arrow type name is looked up by the arrow type value as an array index.
        w.writeAttribute("type", RxnMolecule.ARROW_TYPE_NAMES[rxn.getReactionArrowType()]);
        DPoint3[] arrow = rxn.getReactionArrow();
        // Only x and y of the two arrow points are written; the z values are dropped.
        if (arrow != null) {
            w.writeAttribute("x1", String.valueOf(arrow[0].x));
            w.writeAttribute("y1", String.valueOf(arrow[0].y));
            w.writeAttribute("x2", String.valueOf(arrow[1].x));
            w.writeAttribute("y2", String.valueOf(arrow[1].y));
        }
        w.writeEndElement();
        // Closes the reaction element opened at the start.
        w.writeEndElement();
    }

    private static void writeMolecule(XMLStreamWriter w, Molecule mol) throws XMLStreamException {
        w.writeStartElement("molecule");
        writeAttribute(w, "title", mol.getName());
        writeProperties(w, mol.properties());
        w.writeStartElement("atomArray");
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            w.writeStartElement("atom");
            // Atom ids are 1-based positions: the atom at index 0 gets "a1".
            w.writeAttribute("id", "a" + (i + 1));
            writeAttribute(w, "elementType", PeriodicSystem.getSymbol(a.getAtno()));
            // Only a dimension of exactly 3 writes x3, y3 and z3; any other dimension, 0 included,
            // writes 2D coordinates.
            if (mol.getDim() == 3) {
                w.writeAttribute("x3", String.valueOf(a.getX()));
                w.writeAttribute("y3", String.valueOf(a.getY()));
                w.writeAttribute("z3", String.valueOf(a.getZ()));
            } else {
                w.writeAttribute("x2", String.valueOf(a.getX()));
                w.writeAttribute("y2", String.valueOf(a.getY()));
            }
            // Zero values are not written, so a charge, mass number or map of 0 leaves no
            // attribute.
            writeNonZero(w, "formalCharge", a.getCharge());
            writeNonZero(w, "isotope", a.getMassno());
            writeNonZero(w, "mrvMap", a.getAtomMap());
            if (a.getRadical() != MolAtom.RAD_OFF) {
                // The radical name is looked up by the radical value as an index into
                // AtomReader.RADICAL_NAMES.
                w.writeAttribute("radical", AtomReader.RADICAL_NAMES[a.getRadical()]);
            }
            w.writeEndElement();
        }
        w.writeEndElement();
        // The bondArray is left out when there are no bonds, while the atomArray is always
        // written, even when empty.
        if (mol.getBondCount() > 0) {
            w.writeStartElement("bondArray");
            for (int i = 0; i < mol.getBondCount(); i++) {
                writeBond(w, mol, i);
            }
            w.writeEndElement();
        }
        w.writeEndElement();
    }

    private static void writeBond(XMLStreamWriter w, Molecule mol, int i) throws XMLStreamException {
        MolBond b = mol.getBond(i);
        w.writeStartElement("bond");
        w.writeAttribute("id", "b" + (i + 1));
        // Atom references reuse the 1-based position scheme of the atom ids: a bond between the
        // atoms at indices 0 and 2 gives "a1 a3".
        w.writeAttribute("atomRefs2", "a" + (mol.indexOf(b.getAtom1()) + 1) + " a" + (mol.indexOf(b.getAtom2()) + 1));
        writeAttribute(w, "order", b.getType() < BOND_ORDERS.length ? BOND_ORDERS[b.getType()] : null);
        // Only the bits under STEREO1_MASK are kept; UP writes "W", DOWN writes "H", and any other
        // value writes no bondStereo child.
        int stereo = b.getFlags() & StereoConstants.STEREO1_MASK;
        if (stereo == StereoConstants.UP || stereo == StereoConstants.DOWN) {
            w.writeStartElement("bondStereo");
            w.writeCharacters(stereo == StereoConstants.UP ? "W" : "H");
            w.writeEndElement();
        }
        w.writeEndElement();
    }

    /**
     * Writes the properties: scalars, and arrays with the delimiter "|".
     */
    private static void writeProperties(XMLStreamWriter w, MPropertyContainer props) throws XMLStreamException {
        // An empty container writes no propertyList element.
        if (props.size() == 0) {
            return;
        }
        w.writeStartElement("propertyList");
        for (String key : props.getKeys()) {
            Object v = props.get(key).getPropValue();
            // Integer and int[] are xsd:integer, Double and double[] are xsd:double, Boolean is
            // xsd:boolean, and anything else, String[] included, is xsd:string.
            String type = v instanceof Integer || v instanceof int[] ? "xsd:integer"
                    : v instanceof Double || v instanceof double[] ? "xsd:double"
                    : v instanceof Boolean ? "xsd:boolean" : "xsd:string";
            // items is non-null only for the three array kinds; for example int[]{1, 2, 3} becomes
            // an array element with size 3 and text "1|2|3".
            String[] items = v instanceof int[] ? Arrays.stream((int[]) v).mapToObj(String::valueOf).toArray(String[]::new)
                    : v instanceof double[] ? Arrays.stream((double[]) v).mapToObj(String::valueOf).toArray(String[]::new)
                    : v instanceof String[] ? (String[]) v : null;
            w.writeStartElement("property");
            w.writeAttribute("title", key);
            w.writeStartElement(items == null ? "scalar" : "array");
            w.writeAttribute("dataType", type);
            if (items != null) {
                w.writeAttribute("size", String.valueOf(items.length));
                w.writeAttribute("delimiter", "|");
            }
            // Scalars are written with String.valueOf; array items are joined with the same
            // delimiter named in the attribute.
            w.writeCharacters(items == null ? String.valueOf(v) : String.join("|", items));
            w.writeEndElement();
            w.writeEndElement();
        }
        w.writeEndElement();
    }

    /**
     * Used for optional attributes such as title and elementType, which are simply left out when
     * null.
     */
    private static void writeAttribute(XMLStreamWriter w, String name, String value) throws XMLStreamException {
        if (value != null) {
            w.writeAttribute(name, value);
        }
    }

    /**
     * Used for the integer atom attributes where 0 means nothing is set and no attribute is
     * written.
     */
    private static void writeNonZero(XMLStreamWriter w, String name, int value) throws XMLStreamException {
        if (value != 0) {
            w.writeAttribute(name, String.valueOf(value));
        }
    }
}
