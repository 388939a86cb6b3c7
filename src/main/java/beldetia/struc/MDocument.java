package beldetia.struc;

import beldetia.struc.graphics.MMoleculeMovie;

import java.util.ArrayList;
import java.util.List;

/**
 * A document: a main molecule graph, a molecule movie, other objects, properties and page
 * settings.
 */
public class MDocument {
    private Molecule mainGraph;
    private MMoleculeMovie movie;
    private final List<MObject> objects = new ArrayList<MObject>();
    private final MPropertyContainer properties = new MPropertyContainer();
    private final PageSettings pageSettings = new PageSettings();
    private String inputFormat;

    public MDocument(Molecule mainGraph) {
        this.mainGraph = mainGraph;
    }

    public void setInputFormat(String inputFormat) {
        this.inputFormat = inputFormat;
    }

    public Molecule getMainMoleculeGraph() {
        return mainGraph;
    }

    public void setMainMoleculeGraph(Molecule mainGraph) {
        this.mainGraph = mainGraph;
    }

    /**
     * Moves the main molecule graph before the other objects. It is kept apart from them here,
     * so there is nothing to move.
     */
    public void moveMainMoleculeGraphToFront() {
    }

    public void setMoleculeMovie(MMoleculeMovie movie) {
        this.movie = movie;
    }

    /**
     * Moves the movie before the other objects. It is kept apart from them here, so there is
     * nothing to move.
     */
    public void moveMoleculeMovieToFront() {
    }

    public void addObject(MObject o) {
        objects.add(o);
    }

    public MPropertyContainer properties() {
        return properties;
    }

    public PageSettings getPageSettings() {
        return pageSettings;
    }
}
