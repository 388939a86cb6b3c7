package beldetia.struc;

import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MMoleculeMovie;

import java.util.ArrayList;
import java.util.List;

/**
 * A document: an ordered list of objects, among them the structure of the main molecule graph
 * and the molecule movie, with properties and page settings.
 */
public class MDocument {
    private MChemicalStruct mainStruct;
    private MMoleculeMovie movie;
    private final List<MObject> objects = new ArrayList<MObject>();
    private final MPropertyContainer properties = new MPropertyContainer();
    private final PageSettings pageSettings = new PageSettings();
    private String inputFormat;
    private String atomSetRGB;
    private String atomSetFont;
    private String bondSetRGB;
    private String extraLabelSetRGB;
    private String bondSetThickness;

    public MDocument(Molecule mainGraph) {
        mainStruct = new MChemicalStruct(mainGraph);
        objects.add(mainStruct);
    }

    public void setInputFormat(String inputFormat) {
        this.inputFormat = inputFormat;
    }

    public Molecule getMainMoleculeGraph() {
        return mainStruct.getMoleculeGraph();
    }

    /**
     * Replaces the main molecule graph; its structure keeps its place among the objects.
     */
    public void setMainMoleculeGraph(Molecule mainGraph) {
        MChemicalStruct struct = new MChemicalStruct(mainGraph);
        objects.set(objects.indexOf(mainStruct), struct);
        mainStruct = struct;
    }

    /**
     * Makes the structure of the main molecule graph the first object.
     */
    public void moveMainMoleculeGraphToFront() {
        objects.remove(mainStruct);
        objects.add(0, mainStruct);
    }

    public MMoleculeMovie getMoleculeMovie() {
        return movie;
    }

    /**
     * Replaces the movie among the objects, or adds it as the last object.
     */
    public void setMoleculeMovie(MMoleculeMovie movie) {
        if (this.movie != null) {
            objects.remove(this.movie);
        }
        this.movie = movie;
        if (movie != null) {
            objects.add(movie);
        }
    }

    /**
     * Makes the movie the first object.
     */
    public void moveMoleculeMovieToFront() {
        if (movie != null) {
            objects.remove(movie);
            objects.add(0, movie);
        }
    }

    public void addObject(MObject o) {
        objects.add(o);
    }

    public int getObjectCount() {
        return objects.size();
    }

    public MObject getObject(int i) {
        return objects.get(i);
    }

    public MPropertyContainer properties() {
        return properties;
    }

    public PageSettings getPageSettings() {
        return pageSettings;
    }

    public void setAtomSetRGB(String atomSetRGB) {
        this.atomSetRGB = atomSetRGB;
    }

    public void setAtomSetFont(String atomSetFont) {
        this.atomSetFont = atomSetFont;
    }

    public void setBondSetRGB(String bondSetRGB) {
        this.bondSetRGB = bondSetRGB;
    }

    public void setExtraLabelSetRGB(String extraLabelSetRGB) {
        this.extraLabelSetRGB = extraLabelSetRGB;
    }

    public void setBondSetThickness(String bondSetThickness) {
        this.bondSetThickness = bondSetThickness;
    }
}
