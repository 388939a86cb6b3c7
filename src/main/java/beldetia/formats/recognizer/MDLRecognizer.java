package beldetia.formats.recognizer;

public class MDLRecognizer extends Recognizer {

    /*
     * Set to false once no more lines are needed.
     */
    private boolean undecided = true;
    private boolean rxnSeen = false;
    private boolean rgfSeen = false;
    private boolean countsLineSeen = false;
    private String format;

    public MDLRecognizer(String format) {
        this.format = format;
    }

    @SuppressWarnings("Duplicates")
    public void tryToRecognize(String line, int lineNo, RecognizerList recognizers) {
         /*
         * We should discard all MDL candidates when for example the second line not null
         * and the fourth not counts line
         */
        if (lineNo == 1) {
            countsLineSeen = false;
        }
        if (lineNo == 4) {
            if (isMDLCountsLine(line)) {
                countsLineSeen = true;
            }
        }
        if (isLastLine()) {
            if (format.equals("mol") || format.equals("csmol") || format.equals("csmdl")) {
                if (lineNo < 5 || !countsLineSeen) {
                    recognizers.remove(format);
                    return;
                }
            }
            else if (format.equals("mol:V3")) {
                if (lineNo < 10 || !countsLineSeen) {
                    recognizers.remove(format);
                    return;
                }
            }
            else if (format.equals("sdf") || format.equals("cssdf")) {
                if (lineNo < 6 || !countsLineSeen) {
                    recognizers.remove(format);
                    return;
                }
            }
            else if (format.equals("sdf:V3") || format.equals("cssdf")) {
                if (lineNo < 11 || !countsLineSeen) {
                    recognizers.remove(format);
                    return;
                }
            }
            else if (format.equals("rgf") || format.equals("csrgf")) {
                if (lineNo < 11) {
                    recognizers.remove(format);
                    return;
                }
            }
            else if (format.equals("rxn") || format.equals("csrxn")) {
                if (lineNo < 17) {
                    recognizers.remove(format);
                    return;
                }
            }
            else if (format.equals("rxn:V3")) {
                if (lineNo < 20) {
                    recognizers.remove(format);
                    return;
                }
            }
        }

        if (lineNo == 1) {
            int len = line.length();
            if (line.startsWith("$RXN V3000")) {
                recognizers.removeAllExcept("rxn:V3");
                rxnSeen = true;
                markDecided();
            }
            else if (line.startsWith("$RXN")) {
                recognizers.removeAllExcept("rxn");
                rxnSeen = true;
                markDecided();
            }
            else if (format.equals("rxn") || format.equals("rxn:V3") || format.equals("csrxn")) { // remove rxn now
                recognizers.remove("rxn"); recognizers.remove("rxn:V3"); recognizers.remove("csrxn");
                markDecided();
            }

            boolean rgfCondition1, rgfCondition2;

            // A header with either one or two spaces before REV counts; the length tests keep
            // substring in range.
            rgfCondition1 = len >= 8 && line.substring(0, 8).equals("$MDL REV");
            rgfCondition2 = len >= 9 && line.substring(0, 9).equals("$MDL  REV");
            if (rgfCondition1 || rgfCondition2) {
                recognizers.removeAllExcept("rgf csrgf");
                rgfSeen = true;
                markDecided();
            }
            else {
                recognizers.remove("rgf");
                recognizers.remove("csrgf");
            }

            if (canBeSDFLine(line) && (format.equals("sdf") || format.equals("cssdf"))) {
                recognizers.removeAllExcept("sdf cssdf");
                markDecided();
            }
        }
        else if (lineNo == 4) {
            if (!rxnSeen && !rgfSeen) {
                if (format.equals("mol") ||
                        format.equals("mol:V3") ||
                        format.equals("csmol") ||
                        format.equals("sdf") ||
                        format.equals("sdf:V3") ||
                        format.equals("cssdf")) {

                    if (countsLineSeen) {
                        // V3000 counts lines carry "V3000" at zero-based columns 34 to 38.
                        if (isMDLV3CountsLine(line)) { // this is a V3000 file
                            recognizers.remove("mol");
                            recognizers.remove("sdf");
                            recognizers.remove("csmol");
                            recognizers.remove("csmdl");
                            recognizers.remove("cssdf");
                        }
                        else { // it is V2000
                            recognizers.remove("mol:V3");
                            recognizers.remove("sdf:V3");
                        }
                    }
                    else {
                        recognizers.remove("mol");
                        recognizers.remove("mol:V3");
                        recognizers.remove("csmol");
                        recognizers.remove("csmdl");
                        recognizers.remove("sdf");
                        recognizers.remove("sdf:V3");
                        recognizers.remove("cssdf");
                        markDecided();
                    }
                }
            }
        }
        else if (!rxnSeen && !rgfSeen) {
            // Only csmol and cssdf instances act on this line length.
            if (lineNo == 5 && (line.length() == 10 || line.length() == 14)) {
                if (format.equals("csmol") || format.equals("cssdf")) {
                    recognizers.removeAllExcept("csmol cssdf");
                    markDecided();
                }
            }
        }

        // An SDF record separator settles the choice on any line, but only in sdf or cssdf
        // instances.
        if (line.equals("$$$$")) {
            if (format.equals("sdf") || format.equals("cssdf")) {
                recognizers.removeAllExcept("sdf cssdf");
                markDecided();
            }
        }

        if (lineNo > 12) {
            markDecided();
            recognizers.removeAllExcept(
                               "mol mol:V3 csmol csmdl sdf sdf:V3 cssdf rxn rxn:V3 csrxn rgf csrgf csmdl");
        }
    }

    private void markDecided() {
        undecided = false;
    }

    public boolean needsMore() {
        return undecided;
    }


    /*
     * Does the fourth line look like an MDL counts line?
     */
    static boolean isMDLCountsLine(String line) {
        // Atom and bond counts are read from columns 0 to 2 and 3 to 5; for lines shorter than 6
        // both stay 0, which makes the method return false.
        int mdlAtomNum = 0;
        int mdlBondNum = 0;
        if (line.length() >= 6) {
            mdlAtomNum = RecognizerUtil.checkPositiveInteger(line, 0, 3);
            mdlBondNum =
                RecognizerUtil.checkPositiveInteger(line, 3, 3);
        }

        if ((mdlAtomNum & mdlBondNum) == 0) { // not both positive
            return false;
        }
        else {
            return true;
        }
    }

    private static boolean isMDLV3CountsLine(String line) {
        return line.length() >= 39 && line.substring(34, 39).equals("V3000");
    }
    private static boolean canBeSDFLine(String line) {
        /*
         * Extended SDF data header: ">  <name>" where the name starts with a letter.
         */
        if (!line.startsWith(">  <") || !Character.isLetter(line.charAt(4))) {
            return false;
        }


        // The name after ">  <" and a leading letter may use letters, digits, '_', '.' and '-' up
        // to '>'; any other character rejects the line.
        int i = 5;
        for (; i < line.length(); i++) {
            char c = line.charAt(i);
            boolean valid =
                (Character.isLetterOrDigit(c)) ||
                (c == '_' || c == '.' || c == '-');

            if (!valid) {
                if (c == '>') {
                    break;
                }
                return false;
            }
        }
        // Example: for ">  <MolName> (1)" the loop stops at index 11 on '>', and index 12 is a
        // space, so the line passes, while ">  <Mol Name>" fails at the space.
        if (i < line.length() - 1 && line.charAt(i + 1) != ' ') {
            return false;
        }

        return true;
    }

}
