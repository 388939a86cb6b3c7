/*
 * Builds amino-acid superatom groups for the inherited abbreviation-group import, naming each from
 * its abbreviation.
 */
package beldetia.marvin.io.formats.abbrevgroup;

import beldetia.struc.Molecule;
import beldetia.struc.sgroup.AminoAcidSgroup;

import java.io.InputStream;

/**
 * Imports "AminoAcid" group definitions.
 */
public class AminoAcidImport extends AbbrevGroupImport {

    public AminoAcidImport(InputStream is) {
        super(is);
    }

    @Override
    protected AminoAcidSgroup createSuperatomSgroup(Molecule m) {
        AminoAcidSgroup sg = new AminoAcidSgroup(m);
        // Length 1 sets the one-letter name; every other length, even empty, sets the three-letter
        // name.
        if (abbrev.length() == 1) {
            sg.setOneLetterName(abbrev);
        } else {
            sg.setThreeLetterName(abbrev);
        }
        constructGroup(m, sg);
        return sg;
    }

}
