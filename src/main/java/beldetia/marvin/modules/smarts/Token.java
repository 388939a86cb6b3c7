package beldetia.marvin.modules.smarts;

/**
 * A token read by the token manager: its kind, its text and where it begins. The parser links the
 * tokens it has fetched through next.
 */
public class Token {

    public int kind;
    public String image;
    public int beginLine;
    public int beginColumn;
    public Token next;
}
