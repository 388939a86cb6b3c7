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
    private final Map<Integer, Integer> rlogicIfThen = new TreeMap<Integer, Integer>();
    private final Map<Integer, Boolean> rlogicRestH = new TreeMap<Integer, Boolean>();
    private final Map<Integer, String> rlogicRange = new TreeMap<Integer, String>();

    public Molecule getRoot() {
        return root;
    }

    public void setRoot(Molecule root) {
        this.root = root;
    }

    public void addRgroup(int rgroupId, Molecule member) {
        rgroups.computeIfAbsent(rgroupId, k -> new ArrayList<Molecule>()).add(member);
    }

    public int getRgroupMemberCount(int rgroupId) {
        List<Molecule> members = rgroups.get(rgroupId);
        return members == null ? 0 : members.size();
    }

    public Molecule getRgroupMember(int rgroupId, int i) {
        return rgroups.get(rgroupId).get(i);
    }

    /**
     * Sets the R-logic of an R-group: the R-group that must be present when this one is (0 if
     * none), whether its unfilled sites are hydrogens, and its occurrence range (null if any).
     */
    public void setRlogic(int rgroupId, int ifThen, boolean restH, String range) {
        rlogicIfThen.put(rgroupId, ifThen);
        rlogicRestH.put(rgroupId, restH);
        rlogicRange.put(rgroupId, range);
    }

    public int getRlogicIfThen(int rgroupId) {
        return rlogicIfThen.getOrDefault(rgroupId, 0);
    }

    public boolean isRlogicRestH(int rgroupId) {
        return rlogicRestH.getOrDefault(rgroupId, false);
    }

    public String getRlogicRange(int rgroupId) {
        return rlogicRange.get(rgroupId);
    }
}
