package beldetia.struc;

/**
 * S-group types; the ordinal is the type code of Sgroup.getType().
 */
public enum SgroupType {
    SUPERATOM,
    MULTIPLE,
    SRU,
    MONOMER,
    MER,
    COPOLYMER,
    CROSSLINK,
    MODIFICATION,
    MIXTURE,
    FORMULATION,
    DATA,
    ANYPOLYMER,
    GENERIC,
    COMPONENT,
    MULTICENTER,
    GRAFT
}
