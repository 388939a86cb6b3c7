package beldetia.marvin.io.formats.cml;

/**
 * A bicyclo stereo descriptor of an atom as read: atom ids of the connection atom and the low
 * and high bridges, and the descriptor.
 */
class BicycloStereo {
    final String connectionAtom;
    final String[] lowBridge;
    final String[] highBridge;
    final String descriptor;

    BicycloStereo(String connectionAtom, String[] lowBridge, String[] highBridge, String descriptor) {
        this.connectionAtom = connectionAtom;
        this.lowBridge = lowBridge;
        this.highBridge = highBridge;
        this.descriptor = descriptor;
    }
}
