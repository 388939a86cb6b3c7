package beldetia.struc;

/**
 * Copies query properties between atoms.
 */
public class ExtraAtomProperties {

    /**
     * Copies the element or query atom code, atom list, alias, mass number, charge, valence,
     * map, aromaticity query, query properties and query string of an atom to another.
     */
    public static void mergeProperties(MolAtom from, MolAtom to) {
        to.setAtno(from.getAtno());
        int[] list = from.getList();
        if (list != null) {
            to.setList(list, list.length);
        }
        to.setAliasstr(from.getAliasstr());
        to.setMassno(from.getMassno());
        to.setCharge(from.getCharge());
        to.setValenceProp(from.getValenceProp());
        to.setAtomMap(from.getAtomMap());
        to.setQueryAromaticity(from.getQueryAromaticity());
        for (String name : from.getQPropNames()) {
            to.setQProp(name, from.getQProp(name));
        }
        to.setQueryString(from.getQueryString());
    }
}
