package beldetia.marvin.modules.smarts;

/**
 * Names of the node ids the parser creates, used when a tree is dumped. Id 3 is never created by
 * the parser: it marks a node whose content has already been applied to an atom.
 */
public interface SmartsAtomTreeParserTreeConstants {

    String[] jjtNodeName = {
        "ExpressionList",
        "AND",
        "OR",
        "Applied",
        "NOT",
        "Property",
        "AtomSymbol",
        "Chiral",
        "Recursive",
        "Map",
    };
}
