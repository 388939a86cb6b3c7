package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

import java.util.ArrayList;
import java.util.List;

/**
 * An S-group of a repeating unit that occurs a number of times.
 */
public class MultipleSgroup extends Sgroup implements Expandable {
    private final boolean expanded;
    private int multiplier;
    private final List<MolAtom> repeatingUnitAtoms = new ArrayList<MolAtom>();

    public MultipleSgroup(Molecule mol, boolean expanded) {
        super(mol, SgroupType.MULTIPLE.ordinal());
        this.expanded = expanded;
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    public void setMultiplier(int multiplier) {
        this.multiplier = multiplier;
    }

    /**
     * Marks an atom as one of the repeating unit, or unmarks it.
     */
    public void setRepeatingUnitAtom(MolAtom atom, boolean ru) {
        repeatingUnitAtoms.remove(atom);
        if (ru) {
            repeatingUnitAtoms.add(atom);
        }
    }

    public int getRepeatingUnitAtomCount() {
        return repeatingUnitAtoms.size();
    }

    public MolAtom getRepeatingUnitAtom(int i) {
        return repeatingUnitAtoms.get(i);
    }
}
