package beldetia.marvin.io.formats.peptide;

import java.util.List;

/**
 * The 3-letter codes of the standard amino acids and the terminal groups H and OH.
 */
public class BasicAminoAcidSource {

    private static final BasicAminoAcidSource INSTANCE = new BasicAminoAcidSource();

    private static final List<String> AMINO_ACIDS_3_LETTER = List.of(
            "Ala", "Arg", "Asn", "Asp", "Cys", "Gln", "Glu", "Gly", "His", "Ile",
            "Leu", "Lys", "Met", "Phe", "Pro", "Ser", "Thr", "Trp", "Tyr", "Val",
            "H", "OH");

    public static BasicAminoAcidSource getInstance() {
        return INSTANCE;
    }

    public List<String> getAminoAcid3Letter() {
        return AMINO_ACIDS_3_LETTER;
    }
}
