package beldetia.marvin.modules.smarts;

import java.io.IOException;

/**
 * Lexer of SMARTS atom expressions. Each token is the longest text that forms one of the kinds
 * named in SmartsAtomTreeParserConstants.tokenImage; of two kinds with the same length, the lower
 * one wins, so a lone "H" is kind 9 and not the element symbol. White space (kinds 1 to 4) is
 * skipped. At the end of the input it keeps returning the EOF token (kind 0, image "").
 */
public class SmartsAtomTreeParserTokenManager {

    /** Element symbols and the lower-case symbols of aromatic atoms, each between blanks. */
    private static final String SYMBOLS = " H He Li Be B C N O F Ne Na Mg Al Si P S Cl Ar K Ca"
            + " Sc Ti V Cr Mn Fe Co Ni Cu Zn Ga Ge As Se Br Kr Rb Sr Y Zr Nb Mo Tc Ru Rh Pd Ag Cd"
            + " In Sn Sb Te I Xe Cs Ba La Ce Pr Nd Pm Sm Eu Gd Tb Dy Ho Er Tm Yb Lu Hf Ta W Re Os"
            + " Ir Pt Au Hg Tl Pb Bi Po At Rn Fr Ra Ac Th Pa U Np Pu Am Cm Bk Cf Es Fm Md No Lr"
            + " Rf Db Sg Bh Hs Mt Ds Rg Cn Nh Fl Mc Lv Ts Og b c n o p s se as te ";

    private SimpleCharStream input_stream;

    public SmartsAtomTreeParserTokenManager(SimpleCharStream stream) {
        input_stream = stream;
    }

    public void ReInit(SimpleCharStream stream) {
        input_stream = stream;
    }

    public Token getNextToken() {
        Token t = new Token();
        char c;
        try {
            do {
                c = input_stream.BeginToken();
            } while (c == ' ' || c == '\t' || c == '\n' || c == '\r');
            t.kind = kindOf(c);
            t.image = input_stream.GetImage();
        } catch (IOException e) {
            t.kind = 0;
            t.image = "";
        }
        t.beginLine = input_stream.getBeginLine();
        t.beginColumn = input_stream.getBeginColumn();
        return t;
    }

    /**
     * Reads the rest of the token that starts with c and returns its kind.
     */
    private int kindOf(char c) {
        switch (c) {
        case '[':
            return 5;
        case ']':
            return 6;
        case '=':
        case '~':
            return 8;
        case ':':
            return 12;
        case '/':
        case '\\':
            return 13;
        case '.':
            return 14;
        case '@':
            readIf('@');
            return 15;
        case '*':
            return 16;
        case '#':
            // "#" with a number is an atomic number, a lone "#" a triple bond
            if (readDigits()) {
                return 16;
            }
            return 8;
        case '&':
            return 17;
        case ';':
            return 18;
        case ',':
            return 19;
        case '!':
            return 20;
        case '$':
            if (readIf('(')) {
                return 21;
            }
            break;
        case '(':
            return 22;
        case ')':
            return 23;
        case '+':
        case '-':
            // a sign with a number, or a repeated sign
            if (!readDigits()) {
                while (readIf(c)) {
                }
            }
            return 24;
        case '%':
            return 25;
        default:
            if (c >= '0' && c <= '9') {
                return 7;
            }
            if (Character.isLetter(c)) {
                return letterKind(c);
            }
        }
        throw error();
    }

    /**
     * A two-letter symbol is longer than any one-letter token; a property letter with a number
     * is longer than a one-letter symbol.
     */
    private int letterKind(char c) {
        int next = read();
        if (next != -1) {
            if (SYMBOLS.contains(" " + c + (char) next + " ")) {
                return 16;
            }
            input_stream.backup(1);
        }
        if ("DHRXhrv".indexOf(c) != -1 && readDigits()) {
            return 11;
        }
        if (c == 'H') {
            return 9;
        }
        if (c == 'a' || c == 'A') {
            return 10;
        }
        if ("DRXhrv".indexOf(c) != -1) {
            return 11;
        }
        if (SYMBOLS.contains(" " + c + " ")) {
            return 16;
        }
        throw error();
    }

    /** Returns the next character, or -1 at the end of the input (then nothing is read). */
    private int read() {
        try {
            return input_stream.readChar();
        } catch (IOException e) {
            return -1;
        }
    }

    private boolean readIf(char wanted) {
        int next = read();
        if (next == wanted) {
            return true;
        }
        if (next != -1) {
            input_stream.backup(1);
        }
        return false;
    }

    /** Reads all digits that follow; returns whether there was one. */
    private boolean readDigits() {
        boolean any = false;
        int next;
        while ((next = read()) >= '0' && next <= '9') {
            any = true;
        }
        if (next != -1) {
            input_stream.backup(1);
        }
        return any;
    }

    private TokenMgrError error() {
        return new TokenMgrError("Lexical error at line " + input_stream.getBeginLine() + ", column "
                + input_stream.getBeginColumn() + ". Encountered: \"" + input_stream.GetImage() + "\"");
    }
}
