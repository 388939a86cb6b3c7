package beldetia.formats.recognizer;

public class PDBRecognizer extends Recognizer {


    public static final int NO = 0;
    public static final int CAN_BE = 1;
    public static final int SURE = 2;

    /**
     * Names are padded with spaces to six characters so they compare equal to substring(0, 6); for
     * example, the entry is "ATOM  " and not "ATOM".
     */
    private static final String[] PDB_RECORD_TYPES_SURE = new String[] {
        "JRNL  ", "OBSLTE", "CAVEAT", "COMPND", "KEYWDS", "EXPDTA", "REVDAT", "SPRSDE",
        "DBREF ", "SEQADV", "SEQRES", "MODRES",
        "FTNOTE", "HETNAM", "HETSYN", "FORMUL",
        "CRYST1", "CRYST2", "CRYST3",
        "ORIGX1", "ORIGX2", "ORIGX3", "SCALE1", "SCALE2", "SCALE3", "SIGATM",
        "HETATM"
    };

    private static final String[] PDB_RECORD_TYPES_CAN_BE = new String[] {
        "HEADER", "TITLE ", "SOURCE", "ATOM  ", "REMARK", "AUTHOR", "HET   ", "USER  "
    };

    private boolean undecided = true;

    public PDBRecognizer(String format) {

    }



    public void tryToRecognize(String line, int lineNo, RecognizerList recognizers) {
        int ab = testLine(line);
        if (ab == SURE || (ab == CAN_BE && lineNo >= 2)) {
            recognizers.removeAllExcept("pdb");
            undecided = false;
        }
        else if (ab == NO) {
            recognizers.remove("pdb");
            undecided = false;
        }
    }

    public boolean needsMore() {
        return undecided;
    }

    public static int testLine(String line) {
        // Upper-casing makes record names case-insensitive; lines shorter than 6 characters,
        // including empty ones, are NO.
        line = line.toUpperCase();

        if (line.length() < 6) {
            return NO;
        }

        String rec = line.substring(0, 6);
        int rt = testRecord(rec);
        if (rt == SURE || rt == CAN_BE) {
            return rt;
        }
        else if (line.startsWith("MODEL     ") && line.length() >= 14) {
            String num = line.substring(10, 14).trim();
            if (num.length() > 0) {
                try {
                    Integer.parseInt(num);
                }
                catch (NumberFormatException e) {
                    return NO;
                }
                return SURE;
            }
        }

        return NO;
    }

    public static int testRecord(String rec) {
        for (int i = 0; i < PDB_RECORD_TYPES_SURE.length; i++) {
            if (rec.equals(PDB_RECORD_TYPES_SURE[i])) {
                return SURE;
            }
        }
        for (int i = 0; i < PDB_RECORD_TYPES_CAN_BE.length; i++) {
            if (rec.equals(PDB_RECORD_TYPES_CAN_BE[i])) {
                return CAN_BE;
            }
        }
        return NO;
    }


}
