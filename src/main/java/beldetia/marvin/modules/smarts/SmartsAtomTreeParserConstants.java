package beldetia.marvin.modules.smarts;

/**
 * Token kinds of the SMARTS atom expression lexer; tokenImage[kind] names a kind in error messages.
 * Kinds 1 to 4 are white space, skipped by the token manager.
 */
public interface SmartsAtomTreeParserConstants {

    String[] tokenImage = {
        "<EOF>",
        "\" \"",
        "\"\\t\"",
        "\"\\n\"",
        "\"\\r\"",
        "\"[\"",
        "\"]\"",
        "<DIGIT>",
        "<BOND>",
        "\"H\"",
        "<AROMATICITY>",
        "<COUNT>",
        "\":\"",
        "<DIRECTION>",
        "\".\"",
        "<CHIRALITY>",
        "<ATOM_SYMBOL>",
        "\"&\"",
        "\";\"",
        "\",\"",
        "\"!\"",
        "\"$(\"",
        "\"(\"",
        "\")\"",
        "<CHARGE>",
        "\"%\"",
    };
}
