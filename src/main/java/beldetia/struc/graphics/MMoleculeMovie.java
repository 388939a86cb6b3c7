package beldetia.struc.graphics;

import beldetia.struc.MObject;
import beldetia.struc.Molecule;

/**
 * A sequence of molecules shown one after the other.
 */
public class MMoleculeMovie extends MObject {
    private final Molecule[] frames;

    public MMoleculeMovie(Molecule[] frames) {
        this.frames = frames;
    }

    public int getFrameCount() {
        return frames.length;
    }

    public Molecule getFrame(int i) {
        return frames[i];
    }
}
