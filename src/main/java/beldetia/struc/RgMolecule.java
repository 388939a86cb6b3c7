package beldetia.struc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A root structure with R-groups: members grouped by R-group id.
 */
public class RgMolecule extends Molecule {
    private Molecule root;
    private final Map<Integer, List<Molecule>> rgroups = new TreeMap<Integer, List<Molecule>>();

    public Molecule getRoot() {
        return root;
    }

    public void setRoot(Molecule root) {
        this.root = root;
    }

    public void addRgroup(int rgroupId, Molecule member) {
        rgroups.computeIfAbsent(rgroupId, k -> new ArrayList<Molecule>()).add(member);
    }
}
