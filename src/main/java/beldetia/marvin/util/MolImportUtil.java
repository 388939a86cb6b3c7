package beldetia.marvin.util;

import beldetia.struc.Molecule;

/**
 * Steps run on a molecule after it is read.
 */
public class MolImportUtil {

    /**
     * Turns the attachment values read on atoms into R-group attachment points. Attachment
     * values are not read yet, so there is nothing to turn.
     */
    public static void convertRgroupAttachments(Molecule mol) {
    }

    /**
     * Turns the attachment values read on atoms into attachment points of their superatom
     * S-groups. Attachment values are not read yet, so there is nothing to turn.
     */
    public static void convertAttachments(Molecule graphUnion) {
    }

    /**
     * Fixes reactions read from Beilstein RDF files. No such files are read here, so there is
     * nothing to fix.
     */
    public static void fixBeilsteinRDF(Molecule mol) {
    }

    /**
     * Gives the S-groups without atoms a parent. Not done yet.
     */
    public static void reparentEmptySgroups(Molecule mol) {
    }

    /**
     * Makes brackets for the S-groups that have none. Not done yet.
     */
    public static void generateBrackets(Molecule mol) {
    }
}
