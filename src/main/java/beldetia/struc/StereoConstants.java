package beldetia.struc;

/**
 * Stereo flag values of bonds and atoms.
 */
public interface StereoConstants {
    /** Bond wedge bits of the bond flags. */
    int STEREO1_MASK = 0xc0;
    /** Wedge: the second atom is above the plane. */
    int UP = 0x40;
    /** Hash: the second atom is below the plane. */
    int DOWN = 0x80;
    /** Wavy bond: either. */
    int WAVY = 0xc0;
    /** Double bond stereo bits of the bond flags. */
    int STEREO2_MASK = 0x300;
    int CIS = 0x100;
    int TRANS = 0x200;
    /** Cis or trans, not specified. */
    int CTUNSPEC = 0x300;

    /** Stereo group types of atoms. */
    int STGRP_NONE = 0;
    int STGRP_ABS = 1;
    int STGRP_OR = 2;
    int STGRP_AND = 3;
}
