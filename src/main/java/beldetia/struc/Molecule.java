package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * A molecule: atoms and bonds in lists, S-groups, name, dimension and properties.
 */
public class Molecule {
    final List<MolAtom> atoms = new ArrayList<MolAtom>();
    final List<MolBond> bonds = new ArrayList<MolBond>();
    private final List<Sgroup> sgroups = new ArrayList<Sgroup>();
    private final MPropertyContainer properties = new MPropertyContainer();
    private String name;
    private int dim;
    private String inputFormat;
    private boolean absStereo;
    private boolean guiContracted;

    public Molecule() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the dimension of the coordinates: 0, 2 or 3.
     */
    public int getDim() {
        return dim;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    /**
     * Sets the name of the format the molecule was read from.
     */
    public void setInputFormat(String inputFormat) {
        this.inputFormat = inputFormat;
    }

    public void setAbsStereo(boolean absStereo) {
        this.absStereo = absStereo;
    }

    public void setGUIContracted(boolean guiContracted) {
        this.guiContracted = guiContracted;
    }

    public MPropertyContainer properties() {
        return properties;
    }

    /**
     * Adds an atom; the molecule becomes its parent.
     */
    public void add(MolAtom atom) {
        atoms.add(atom);
        atom.parent = this;
    }

    /**
     * Puts an atom in the place of atom i, before the bonds are made; the molecule becomes its
     * parent.
     */
    public void setAtom(int i, MolAtom atom) {
        atoms.set(i, atom);
        atom.parent = this;
    }

    /**
     * Adds a bond and registers it at its two atoms.
     */
    public void add(MolBond bond) {
        bonds.add(bond);
        bond.getAtom1().bonds.add(bond);
        bond.getAtom2().bonds.add(bond);
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public int indexOf(MolAtom atom) {
        return atoms.indexOf(atom);
    }

    public boolean contains(MolAtom atom) {
        return atoms.contains(atom);
    }

    /**
     * Returns true if the molecule has no atoms.
     */
    public boolean isEmpty() {
        return atoms.isEmpty();
    }

    /**
     * Ends reading into this molecule, given the number of atoms read. Molecules are not
     * reused here, so nothing is left to drop.
     */
    public void endReuse(int atomCount) {
    }

    /**
     * Recomputes the properties that depend on the coordinates; this model has none.
     */
    public void revalidateCoordDependentProps() {
    }

    /**
     * Returns the molecule graph that holds all atoms and bonds: this molecule itself.
     */
    public Molecule getGraphUnion() {
        return this;
    }

    public int getSgroupCount() {
        return sgroups.size();
    }

    public Sgroup getSgroup(int i) {
        return sgroups.get(i);
    }

    public int indexOf(Sgroup sgroup) {
        return sgroups.indexOf(sgroup);
    }

    /**
     * Adds the S-group to the molecule once; the flag has no effect in this model.
     */
    public void addSgroup(Sgroup sgroup, boolean checkAtoms) {
        if (!sgroups.contains(sgroup)) {
            sgroups.add(sgroup);
        }
    }

    /**
     * Adds the atom to the S-group (registering the S-group in this molecule), or removes it.
     */
    public void setSgroupParent(MolAtom atom, Sgroup sgroup, boolean add) {
        if (add) {
            addSgroup(sgroup, false);
            if (sgroup.indexOf(atom) < 0) {
                sgroup.add(atom);
            }
        } else {
            sgroup.remove(atom);
        }
    }

    /**
     * Removes the S-group from the molecule; its atoms stay.
     */
    public void ungroupSgroup(Sgroup sgroup) {
        sgroups.remove(sgroup);
    }

    /**
     * Reorders the S-groups: the S-group at index i moves to index order[i].
     */
    public void rearrangeSgroups(int[] order) {
        Sgroup[] arranged = new Sgroup[sgroups.size()];
        for (int i = 0; i < order.length; i++) {
            arranged[order[i]] = sgroups.get(i);
        }
        sgroups.clear();
        for (Sgroup sg : arranged) {
            sgroups.add(sg);
        }
    }
}
