package beldetia.struc.graphics;

/**
 * A document object made of electrons.
 */
public interface MElectronContainer {
    void setMElectrons(MElectron[] electrons);

    /**
     * Makes the electrons consistent after they were set.
     */
    void ensureValidity();
}
