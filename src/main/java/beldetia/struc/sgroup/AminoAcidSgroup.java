package beldetia.struc.sgroup;

import beldetia.struc.Molecule;

/**
 * A superatom S-group of an amino acid, with its one- and three-letter names.
 */
public class AminoAcidSgroup extends SuperatomSgroup {
    private String oneLetterName;
    private String threeLetterName;

    public AminoAcidSgroup(Molecule mol) {
        super(mol);
    }

    public String getOneLetterName() {
        return oneLetterName;
    }

    public void setOneLetterName(String name) {
        oneLetterName = name;
    }

    public String getThreeLetterName() {
        return threeLetterName;
    }

    public void setThreeLetterName(String name) {
        threeLetterName = name;
    }
}
