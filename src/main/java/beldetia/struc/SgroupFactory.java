/*
 * Maps each SgroupType to the Sgroup class built for it in the given molecule, passing the type's
 * ordinal as the type code where one class serves several types.
 */
package beldetia.struc;

import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Creates S-groups of a type.
 */
public class SgroupFactory {

    public static Sgroup createSgroup(Molecule mol, SgroupType type) {
        switch (type) {
            case SUPERATOM:
                return new SuperatomSgroup(mol);
            case MULTIPLE:
                return new MultipleSgroup(mol, true);
            case DATA:
                return new DataSgroup(mol);
            case MULTICENTER:
                return new MulticenterSgroup(mol);
            case SRU:
            case COPOLYMER:
            case CROSSLINK:
            case MODIFICATION:
            case ANYPOLYMER:
            case GRAFT:
                // The six polymer types share one class and are told apart by the ordinal, e.g.
                // COPOLYMER passes 5.
                return new RepeatingUnitSgroup(mol, type.ordinal());
            default:
                // MONOMER, MIXTURE and the other types not listed get a plain Sgroup.
                return new Sgroup(mol, type.ordinal());
        }
    }
}
