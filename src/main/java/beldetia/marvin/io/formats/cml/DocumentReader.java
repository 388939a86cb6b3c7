package beldetia.marvin.io.formats.cml;

import beldetia.struc.MDocument;
import beldetia.struc.PageSettings;

import java.util.List;
import java.util.Map;

/**
 * Document level steps of MRV reading. Document attributes, page settings and the references of
 * drawing points are not read yet; these methods only take them.
 */
class DocumentReader {

    static void postProcessDocument(MDocument doc, boolean useSgroupAPO) {
    }

    static void endObjectReading(MDocument doc, Map innermostObjects, List<Object> atomSetPoints, List<Object> eFlowBasePoints) {
    }

    static String readSetRGB(String value, String attrName, int n) {
        return value;
    }

    static void setAtomSetRGB(MDocument doc, String rgb) {
    }

    static void setAtomSetFont(MDocument doc, String font) {
    }

    static void setBondSetRGB(MDocument doc, String rgb) {
    }

    static void setExtraLabelSetRGB(MDocument doc, String rgb) {
    }

    static void setBondSetThickness(MDocument doc, String thickness) {
    }

    static void setPageEnabled(PageSettings settings, String value) {
    }

    static void setSelectedPage(PageSettings settings, String value) {
    }

    static void setColumnCount(PageSettings settings, String value) {
    }

    static void setRowCount(PageSettings settings, String value) {
    }
}
