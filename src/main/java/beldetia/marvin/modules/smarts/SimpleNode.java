package beldetia.marvin.modules.smarts;

import java.util.Arrays;
import java.util.Objects;

/**
 * A node of a parsed SMARTS atom expression. The id says what the node is (see
 * SmartsAtomTreeParserTreeConstants.jjtNodeName); leaves hold their text as value. Two nodes are
 * equal when their ids, values and children are.
 */
public class SimpleNode implements Node {

    private int id;
    private String value;
    private Node parent;
    private Node[] children;

    public SimpleNode(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public void jjtSetParent(Node n) {
        parent = n;
    }

    @Override
    public void jjtAddChild(Node n, int i) {
        if (children == null) {
            children = new Node[i + 1];
        } else if (i >= children.length) {
            children = Arrays.copyOf(children, i + 1);
        }
        children[i] = n;
    }

    @Override
    public Node jjtGetChild(int i) {
        return children[i];
    }

    @Override
    public int jjtGetNumChildren() {
        return children == null ? 0 : children.length;
    }

    /**
     * Child j of child i if child i is an AND node (id 1), otherwise child i itself (then j is 0).
     */
    public SimpleNode getANDGrandChild(int i, int j) {
        SimpleNode child = (SimpleNode) children[i];
        return child.id == 1 ? (SimpleNode) child.children[j] : child;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SimpleNode)) {
            return false;
        }
        SimpleNode other = (SimpleNode) o;
        return id == other.id && Objects.equals(value, other.value) && Arrays.equals(children, other.children);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, value, Arrays.hashCode(children));
    }

    @Override
    public String toString() {
        String name = SmartsAtomTreeParserTreeConstants.jjtNodeName[id];
        return value == null ? name : name + " " + value;
    }

    /**
     * Prints the tree, one node a line, each child indented one more space than its parent.
     * @param skipApplied whether nodes already applied to an atom (id 3) are left out
     */
    public void dump(String prefix, boolean skipApplied) {
        if (skipApplied && id == 3) {
            return;
        }
        System.out.println(prefix + this);
        for (int i = 0; i < jjtGetNumChildren(); i++) {
            ((SimpleNode) children[i]).dump(prefix + " ", skipApplied);
        }
    }

    /**
     * Writes the tree as a bracketed SMARTS atom expression that parses back to an equal tree.
     * Nodes already applied to an atom (id 3) are left out; "" is returned if nothing is left.
     */
    public String toSmartsAtom() {
        String s = toSmarts(true);
        return s.length() == 0 ? "" : "[" + s + "]";
    }

    /**
     * An AND node on top joins OR or AND children with the low-precedence ";"; other AND nodes join
     * with "&". A top AND with an atom symbol "H" is the bracket form ([2H+]), written without
     * operators. A map is appended without an operator.
     */
    private String toSmarts(boolean top) {
        switch (id) {
        case 3:
            return "";
        case 1:
        case 2:
            String operator = id == 2 ? "," : top ? topOperator() : "&";
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < jjtGetNumChildren(); i++) {
                SimpleNode child = (SimpleNode) children[i];
                String s = child.toSmarts(false);
                if (s.length() > 0 && sb.length() > 0 && child.id != 9) {
                    sb.append(operator);
                }
                sb.append(s);
            }
            return sb.toString();
        case 4:
            String s = ((SimpleNode) children[0]).toSmarts(false);
            return s.length() == 0 ? "" : "!" + s;
        case 8:
            return "$(" + value + ")";
        case 9:
            return ":" + value;
        default:
            return value;
        }
    }

    private String topOperator() {
        String operator = "&";
        for (int i = 0; i < jjtGetNumChildren(); i++) {
            SimpleNode child = (SimpleNode) children[i];
            if (child.id == 6 && "H".equals(child.value)) {
                return "";
            }
            if (child.id == 1 || child.id == 2) {
                operator = ";";
            }
        }
        return operator;
    }
}
