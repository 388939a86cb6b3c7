package beldetia.marvin.modules.smarts;

/**
 * A node of the parse tree, as the node stack builds it.
 */
public interface Node {

    void jjtSetParent(Node n);

    void jjtAddChild(Node n, int i);

    Node jjtGetChild(int i);

    int jjtGetNumChildren();
}
