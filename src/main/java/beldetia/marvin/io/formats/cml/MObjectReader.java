/*
 * Static helpers that a CML reader calls while parsing graphics objects. Each read method builds
 * one point and adds it to the shared points list only when transparent is true. The atom-set,
 * flow-base and electron readers also append the point followed by its alias to a list, which they
 * create on first use and return. Mid and rectangle points keep their parent reference as text for
 * later resolution. initGraphicsObject then applies the parsed attributes to an object and hands
 * it the collected points, which toArray turns into an array.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MEFlowBasePoint;
import beldetia.struc.graphics.MElectron;
import beldetia.struc.graphics.MElectronContainer;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MPolyline;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Contains static methods to construct various MObjects.
 */
public class MObjectReader {

    /**
     * The returned list alternates point and alias; a null list is replaced by a new one, so
     * callers must keep the return value instead of the argument.
     */
    static List<Object> readMAtomSetPoint(List<Object> atomSetPoints, boolean transparent, List<MPoint> points, String alias, double[] weights) throws MolFormatException {
        MAtomSetPoint atomSetPoint = new MAtomSetPoint();
        atomSetPoint.setWeights(weights);
        if (transparent) {
            points.add(atomSetPoint);
        }
        if (atomSetPoints == null) {
            atomSetPoints = new ArrayList<Object>();
        }
        atomSetPoints.add(atomSetPoint);
        atomSetPoints.add(alias);
        return atomSetPoints;
    }

    /**
     * Unlike the atom-set reader, no weights are set, and the pair is appended before the optional
     * add to points.
     */
    static List<Object> readMEFlowBasePoint(List<Object> eFlowBasePoints, boolean transparent, List<MPoint> points, String alias) {
        MEFlowBasePoint eFlowBasePoint = new MEFlowBasePoint();
        if (eFlowBasePoints == null) {
            eFlowBasePoints = new ArrayList<Object>();
        }
        eFlowBasePoints.add(eFlowBasePoint);
        eFlowBasePoints.add(alias);
        if (transparent) {
            points.add(eFlowBasePoint);
        }
        return eFlowBasePoints;
    }

    static void readMMidPoint(boolean transparent, List<MPoint> points, String positionInPolyline, String lineRef) {
        // A missing or unparsable position leaves 0; the exception is swallowed.
        int pos = 0;

        try {
            if (positionInPolyline != null) {
                pos = Integer.parseInt(positionInPolyline);
            }
        } catch (NumberFormatException e) {
        }

        if (transparent) {
            points.add(new MTempMidPoint(lineRef, pos));
        }
    }


    static void readMRectanglePoint(boolean transparent, List<MPoint> points, String positionInRect, String rectRef) {
        // No null check here: Integer.parseInt(null) throws NumberFormatException, which is
        // caught, so missing and unparsable positions both stay -1.
        int pos = -1;
        try {
            pos = Integer.parseInt(positionInRect);
        } catch (NumberFormatException e) {
        }

        if (transparent) {
            points.add(new MTempRectanglePoint(rectRef, pos));
        }

    }

    /**
     * Each coordinate falls back to 0 when null or unparsable, e.g. x "1.5", y "abc", z null
     * yields MPoint(1.5, 0, 0).
     */
    static void readMPoint(boolean transparent, List<MPoint> points, String x, String y, String z) {
        double cx = 0;
        double cy = 0;
        double cz = 0;

        try {
            if (x != null) {
                cx = Double.valueOf(x);
            }
        } catch (NumberFormatException e) {
        }

        try {
            if (y != null) {
                cy = Double.valueOf(y);
            }
        } catch (NumberFormatException e) {
        }

        try {
            if (z != null) {
                cz = Double.valueOf(z);
            }
        } catch (NumberFormatException e) {
        }
        if (transparent) {

            points.add(new MPoint(cx, cy, cz));
        }
    }

    static void initGraphicsObject(
            Map<String, String> attributes,
            MObject o,
            Map<String, MObject> objectsById,
            MPoint[] pts) throws MolFormatException {

        Iterator<String> it = attributes.keySet().iterator();
        String att;
        String val;

        try {
            while (it.hasNext()) {
                att = it.next();
                val = attributes.get(att);
                // The id key matches in any case and registers the object only when a map is
                // given; other keys go to setAttribute, with an exact "color" renamed lineColor.
                if (att.equalsIgnoreCase("id")) {
                    if (objectsById != null) {
                        objectsById.put(val, o);
                    }
                } else {
                    if (att.equals("color")) {
                        att = "lineColor";
                    }
                    o.setAttribute(att, val);
                }
            }
        } catch (IllegalArgumentException iae) {
            // Rejected attributes surface as MolFormatException carrying the same message.
            throw new MolFormatException(iae.getMessage());
        }

        if (o instanceof MPolyline) {
            // Auto-resize is read before setPoints and written back after, so setting the points
            // leaves the flag as the attributes set it.
            boolean autoResize = false;
            if (o instanceof MNameTextBox) {
                autoResize = ((MNameTextBox) o).isAutoResize();
            }
            ((MPolyline) o).setPoints(pts);
            if (o instanceof MNameTextBox) {
                ((MNameTextBox) o).setAutoResize(autoResize);
            }
        } else if (o instanceof MElectronContainer) {
            MElectronContainer elemContainer = (MElectronContainer) o;
            // Each point must be an MElectron or the cast throws ClassCastException.
            MElectron[] elems = new MElectron[pts.length];
            for (int i = 0; i < pts.length; i++) {
                elems[i] = (MElectron) pts[i];
            }
            elemContainer.setMElectrons(elems);
            elemContainer.ensureValidity();
        }

    }

    /**
     * Helper. Convert a list of MPoints to an array
     */
    static MPoint[] toArray(List<MPoint> l) {
        MPoint[] arr = new MPoint[l.size()];
        l.toArray(arr);
        return arr;
    }

    /**
     * Records difLoc on the electron, then pairs it with its alias like the other read methods.
     */
    static List<Object> readMElectron(List<Object> mElectrons, boolean transparent, List<MPoint> points, String alias, double[] difLoc) {
        MElectron mElem = new MElectron();
        mElem.setDifLoc(difLoc);

        if (transparent) {
            points.add(mElem);
        }
        if (mElectrons == null) {
            mElectrons = new ArrayList<Object>();
        }
        mElectrons.add(mElem);
        mElectrons.add(alias);
        return mElectrons;
    }
}
