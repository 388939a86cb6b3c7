package beldetia.marvin.modules.smarts;

import java.util.ArrayList;
import java.util.List;

/**
 * The node stack of the parser. Opening a scope marks the stack; closing it makes the nodes pushed
 * since the mark children of the scope's node, in the order they were pushed.
 */
public class JJTSmartsAtomTreeParserState {

    private final List<Node> nodes = new ArrayList<>();
    /** Marks of the enclosing open scopes; mark is the current one. */
    private final List<Integer> marks = new ArrayList<>();
    private int mark = 0;

    public void reset() {
        nodes.clear();
        marks.clear();
        mark = 0;
    }

    public void pushNode(Node n) {
        nodes.add(n);
    }

    public Node popNode() {
        if (nodes.size() - 1 < mark) {
            mark = marks.remove(marks.size() - 1);
        }
        return nodes.remove(nodes.size() - 1);
    }

    /** Number of nodes pushed since the current scope was opened. */
    public int nodeArity() {
        return nodes.size() - mark;
    }

    /** Drops the nodes pushed in the current scope and closes it. */
    public void clearNodeScope(Node n) {
        while (nodes.size() > mark) {
            popNode();
        }
        mark = marks.remove(marks.size() - 1);
    }

    public void openNodeScope(Node n) {
        marks.add(mark);
        mark = nodes.size();
    }

    /** Closes the current scope, making the last num nodes children of n, and pushes n. */
    public void closeNodeScope(Node n, int num) {
        mark = marks.remove(marks.size() - 1);
        addChildren(n, num);
    }

    /**
     * Closes the current scope. If condition holds, all nodes of the scope become children of n and
     * n is pushed; otherwise n is dropped and the scope's nodes stay on the stack.
     */
    public void closeNodeScope(Node n, boolean condition) {
        int arity = nodeArity();
        mark = marks.remove(marks.size() - 1);
        if (condition) {
            addChildren(n, arity);
        }
    }

    private void addChildren(Node n, int num) {
        while (num-- > 0) {
            Node c = popNode();
            c.jjtSetParent(n);
            n.jjtAddChild(c, num);
        }
        pushNode(n);
    }
}
