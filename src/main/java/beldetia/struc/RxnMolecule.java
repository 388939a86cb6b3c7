package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * A reaction: reactant, product and agent molecules and the reaction arrow.
 */
public class RxnMolecule extends Molecule {
    public static final int REACTANTS = 0;
    public static final int PRODUCTS = 1;
    public static final int AGENTS = 2;
    /** Arrow type names; the index is the arrow type. */
    public static final String[] ARROW_TYPE_NAMES = {"DEFAULT", "RESONANCE", "RETROSYNTHETIC", "EQUILIBRIUM"};

    private final List<List<Molecule>> components = new ArrayList<List<Molecule>>();
    private int arrowType;
    private DPoint3[] arrow;

    public RxnMolecule() {
        for (int i = 0; i < 3; i++) {
            components.add(new ArrayList<Molecule>());
        }
    }

    /**
     * Adds a component of the given type (REACTANTS, PRODUCTS or AGENTS).
     */
    public void addComponent(Molecule m, int type) {
        components.get(type).add(m);
    }

    public int getComponentCount(int type) {
        return components.get(type).size();
    }

    public Molecule getComponent(int type, int i) {
        return components.get(type).get(i);
    }

    public int getReactionArrowType() {
        return arrowType;
    }

    public void setReactionArrowType(int type) {
        arrowType = type;
    }

    /**
     * Sets the arrow type from its name in ARROW_TYPE_NAMES (any case); other names are ignored.
     */
    public void setReactionArrowType(String name) {
        for (int i = 0; i < ARROW_TYPE_NAMES.length; i++) {
            if (ARROW_TYPE_NAMES[i].equalsIgnoreCase(name)) {
                arrowType = i;
            }
        }
    }

    /**
     * Returns the arrow's tail and head, or null if not set.
     */
    public DPoint3[] getReactionArrow() {
        return arrow;
    }

    public void setReactionArrow(DPoint3[] arrow) {
        this.arrow = arrow;
    }

    /**
     * Returns a molecule that holds the atoms and bonds of all components; they keep their
     * parents.
     */
    @Override
    public Molecule getGraphUnion() {
        Molecule union = new Molecule();
        for (List<Molecule> list : components) {
            for (Molecule m : list) {
                union.atoms.addAll(m.atoms);
                union.bonds.addAll(m.bonds);
            }
        }
        return union;
    }
}
