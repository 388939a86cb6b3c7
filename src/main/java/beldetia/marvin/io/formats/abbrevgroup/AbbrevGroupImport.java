package beldetia.marvin.io.formats.abbrevgroup;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Imports abbreviation group definitions, one a line: the group name, TAB, its SMILES, then
 * optional TAB-separated tokens:
 * <ul>
 * <li>an atom number (1-based): the next attachment point (orders 1, 2, ... as written);</li>
 * <li>{@code leftName=NAME}, {@code rightName=NAME}: the names of the superatom;</li>
 * <li>{@code center=AUTO}: the label is centered automatically;</li>
 * <li>{@code leavingGroup=K:SYMBOL}: the element of the atom that leaves at attachment point K;</li>
 * <li>{@code crossingBondType=K:TYPE}: the type (1-3) of the bond at attachment point K, 1 if not
 *     given;</li>
 * <li>{@code alternativeName=K:NAME}: another name of the leaving group of attachment point K,
 *     written after it.</li>
 * </ul>
 * The tokens with K follow the atom numbers. Each line is read as a molecule, named by the group,
 * that holds one superatom S-group of all its atoms.
 */
public class AbbrevGroupImport implements MoleculeImporterIface {

    /** The name of the group being read. */
    protected String abbrev;
    private final BufferedReader reader;
    private int lineNo = 0;

    public AbbrevGroupImport(InputStream is) {
        reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
    }

    /**
     * Reads the group of the next non-empty line.
     * @throws MolFormatException if the line cannot be read; the next call reads the following line
     */
    @Override
    public Molecule read() throws IOException {
        String line;
        do {
            line = reader.readLine();
            if (line == null) {
                return null;
            }
            ++lineNo;
        } while (line.trim().isEmpty());
        try {
            return readGroup(line.split("\t"));
        } catch (MolFormatException ex) {
            throw new MolFormatException("Line " + lineNo + " \"" + line + "\": " + ex.getMessage(), ex);
        }
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    private Molecule readGroup(String[] tokens) throws MolFormatException {
        if (tokens.length < 2) {
            throw new MolFormatException("no SMILES after the group name");
        }
        abbrev = tokens[0];
        Molecule m = SmilesImport.readMolecule(tokens[1]);
        m.setName(abbrev);
        SuperatomSgroup sg = createSuperatomSgroup(m);
        SgroupAtom superAtom = sg.getSuperAtom();
        // leaving group atoms and bond types by attachment point order
        LeavingGroupAtom[] leaving = new LeavingGroupAtom[tokens.length];
        int[] bondTypes = new int[tokens.length];
        Arrays.fill(bondTypes, 1);
        for (int i = 2; i < tokens.length; i++) {
            String key = tokens[i].substring(0, tokens[i].indexOf('=') + 1);
            String value = tokens[i].substring(key.length());
            if (key.isEmpty()) {
                AttachmentPoint ap = new AttachmentPoint(m.getAtom(number(value, m.getAtomCount()) - 1),
                        sg.getAttachmentPointCount() + 1, null);
                SuperatomSgroupUtil.addAttachmentPoint(sg, ap);
            } else if (key.equals("leftName=")) {
                superAtom.setLeftName(value);
            } else if (key.equals("rightName=")) {
                superAtom.setRightName(value);
            } else if (tokens[i].equals("center=AUTO")) {
                superAtom.setLabelCenter(-1);
            } else if (key.equals("leavingGroup=") || key.equals("crossingBondType=")
                    || key.equals("alternativeName=")) {
                int colon = value.indexOf(':');
                int k = number(value.substring(0, Math.max(colon, 0)), sg.getAttachmentPointCount());
                value = value.substring(colon + 1);
                if (key.equals("leavingGroup=")) {
                    int atno = PeriodicSystem.getAtomicNumber(value);
                    if (atno <= 0) {
                        throw new MolFormatException("unknown element " + value);
                    }
                    leaving[k] = new LeavingGroupAtom(atno);
                } else if (key.equals("crossingBondType=")) {
                    bondTypes[k] = number(value, 3);
                } else if (leaving[k] != null) {
                    leaving[k].setAlternativeName(value);
                } else {
                    throw new MolFormatException("no leaving group " + k + " before " + tokens[i]);
                }
                SuperatomSgroupUtil.setLeavingGroup(sg.getAttachmentPoint(k - 1), leaving[k], bondTypes[k]);
            } else {
                throw new MolFormatException("unexpected token " + tokens[i]);
            }
        }
        return m;
    }

    /**
     * Parses a number from 1 to max.
     */
    private static int number(String s, int max) throws MolFormatException {
        try {
            int n = Integer.parseInt(s);
            if (n >= 1 && n <= max) {
                return n;
            }
        } catch (NumberFormatException ex) {
            // reported below
        }
        throw new MolFormatException("\"" + s + "\" is not a number from 1 to " + max);
    }

    /**
     * Creates the superatom S-group of the group read into m.
     */
    protected SuperatomSgroup createSuperatomSgroup(Molecule m) {
        SuperatomSgroup sg = new SuperatomSgroup(m);
        constructGroup(m, sg);
        return sg;
    }

    /**
     * Names the S-group by the abbreviation and puts all atoms of m into it.
     */
    protected void constructGroup(Molecule m, SuperatomSgroup sg) {
        sg.setSubscript(abbrev);
        for (int i = 0; i < m.getAtomCount(); i++) {
            m.setSgroupParent(m.getAtom(i), sg, true);
        }
    }
}
