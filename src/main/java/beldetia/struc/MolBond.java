package beldetia.struc;

/**
 * A bond between two atoms. Its flags hold the bond type in bits 0-3 (1, 2, 3 = single,
 * double, triple, 4 = aromatic, 5-8 = query types, 9 = coordinate, 10 = hydrogen bond), the
 * StereoConstants wedge bits (6-7) and double bond bits (8-9), the topology (bits 10-11), the
 * reacting center (bits 12-16, signed), the set sequence (bits 24-29), bold (bit 30) and
 * hashed (bit 31).
 */
public class MolBond {
    public static final int TYPE_MASK = 0xf;
    public static final int AROMATIC = 4;
    public static final int SINGLE_OR_DOUBLE = 5;
    public static final int SINGLE_OR_AROMATIC = 6;
    public static final int DOUBLE_OR_AROMATIC = 7;
    public static final int ANY = 8;
    public static final int COORDINATE = 9;
    public static final int HYDROGEN = 10;
    public static final int TOPOLOGY_MASK = 0xc00;
    public static final int TOPOLOGY_RING = 0x400;
    public static final int TOPOLOGY_CHAIN = 0x800;
    public static final int REACTING_CENTER_MASK = 0x1f000;
    public static final int REACTING_CENTER_SHIFT = 12;

    private final MolAtom atom1;
    private final MolAtom atom2;
    private int flags;
    private MolAtom[] stereoReference;
    private String queryProps;
    private MPropertyContainer properties;

    public MolBond(MolAtom atom1, MolAtom atom2, int flags) {
        this.atom1 = atom1;
        this.atom2 = atom2;
        this.flags = flags;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    public MolAtom getOtherAtom(MolAtom atom) {
        return atom == atom1 ? atom2 : atom1;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Sets the bits of mask to those of value.
     */
    public void setFlags(int value, int mask) {
        flags = (flags & ~mask) | (value & mask);
    }

    /**
     * Returns the bond type (bits 0-3 of the flags).
     */
    public int getType() {
        return flags & TYPE_MASK;
    }

    /**
     * Sets the atoms (a neighbour of each end) that the CIS or TRANS bits refer to.
     */
    public void setStereoReference(MolAtom a, MolAtom b) {
        stereoReference = new MolAtom[]{a, b};
    }

    /**
     * Sets the query properties as written in the file.
     */
    public void setQueryProps(String queryProps) {
        this.queryProps = queryProps;
    }

    public MPropertyContainer properties() {
        if (properties == null) {
            properties = new MPropertyContainer();
        }
        return properties;
    }
}
