package beldetia.struc;

import beldetia.struc.graphics.MBracket;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of atoms of a molecule; its atoms are those of its S-group graph.
 */
public class Sgroup {
    private final Molecule parentMolecule;
    private final int type;
    private SelectionMolecule graph = new SelectionMolecule();
    private String subscript;
    private int chargeLocation;
    private final List<Sgroup> children = new ArrayList<Sgroup>();
    private Sgroup parentSgroup;
    private final List<MBracket> brackets = new ArrayList<MBracket>();

    /**
     * Creates an S-group of a type code (an SgroupType ordinal) in a molecule; it is added to
     * the molecule with its first atom.
     */
    protected Sgroup(Molecule parent, int type) {
        this.parentMolecule = parent;
        this.type = type;
    }

    public Molecule getParentMolecule() {
        return parentMolecule;
    }

    public int getType() {
        return type;
    }

    public String getSubscript() {
        return subscript;
    }

    public void setSubscript(String subscript) {
        this.subscript = subscript;
    }

    /**
     * Returns where the charge is shown: 0 not set, 1 on atoms, 2 on the bracket.
     */
    public int getChargeLocation() {
        return chargeLocation;
    }

    public void setChargeLocation(int chargeLocation) {
        this.chargeLocation = chargeLocation;
    }

    public void addChildSgroup(Sgroup child) {
        children.add(child);
        child.parentSgroup = this;
    }

    /**
     * Returns the S-group this one is a child of, or null.
     */
    public Sgroup getParentSgroup() {
        return parentSgroup;
    }

    public int getChildSgroupCount() {
        return children.size();
    }

    public Sgroup getChildSgroup(int i) {
        return children.get(i);
    }

    public SelectionMolecule getSgroupGraph() {
        return graph;
    }

    public void setSgroupGraph(SelectionMolecule graph) {
        this.graph = graph;
    }

    public MolAtom[] getAtomArray() {
        return graph.getAtomArray();
    }

    public int getAtomCount() {
        return graph.atoms.size();
    }

    public MolAtom getAtom(int i) {
        return graph.atoms.get(i);
    }

    public int indexOf(MolAtom atom) {
        return graph.atoms.indexOf(atom);
    }

    public void add(MolAtom atom) {
        graph.atoms.add(atom);
    }

    void remove(MolAtom atom) {
        graph.atoms.remove(atom);
    }

    public void addBracket(MBracket bracket) {
        brackets.add(bracket);
    }

    public int getBracketCount() {
        return brackets.size();
    }

    public MBracket getBracket(int i) {
        return brackets.get(i);
    }
}
