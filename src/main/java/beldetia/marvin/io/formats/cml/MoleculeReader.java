package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.util.List;
import java.util.Map;

class MoleculeReader {

    static BicycloStereo readAtomBicycloStereo(String connectionAtom, String[] lowBridge, String[] highBridge, String descriptor) throws MolFormatException {
        if (connectionAtom == null || lowBridge == null || highBridge == null || descriptor == null) {
            throw new MolFormatException("Incomplete atomBicycloStereo");
        }
        return new BicycloStereo(connectionAtom, lowBridge, highBridge, descriptor.trim());
    }

    /**
     * Sets the bicyclo stereo descriptors read on atoms, their atom ids resolved.
     */
    static void setBicycloStereoDescriptors(Molecule mol, ParsedData pd) throws MolFormatException {
        for (Map.Entry<MolAtom, List<BicycloStereo>> e : pd.bicycloStereos.entrySet()) {
            if (e.getValue() != null) {
                for (BicycloStereo bs : e.getValue()) {
                    e.getKey().addBicycloStereo(AtomReader.getAtom(pd, bs.connectionAtom), AtomReader.getAtoms(pd, bs.lowBridge), AtomReader.getAtoms(pd, bs.highBridge), bs.descriptor);
                }
            }
        }
    }

    /**
     * Returns the id of an S-group molecule element: its id, or else its molID.
     */
    static String getMolID(String id, String molID) {
        return id != null ? id : molID;
    }

    static void setRxnAttributes(RxnMolecule rxn, int dimension) {
        rxn.setDim(dimension);
    }

    /**
     * Sets the R-logic of an R-group from the thenR, restH and rlogicRange attributes, each
     * possibly absent.
     */
    static void setRlogic(RgMolecule root, int rgroupId, String thenR, String restH, String rlogicRange) throws MolFormatException {
        int ifThen = 0;
        if (thenR != null) {
            try {
                ifThen = Integer.parseInt(thenR.trim());
            } catch (NumberFormatException ex) {
                throw new MolFormatException("Invalid thenR: " + thenR);
            }
        }
        root.setRlogic(rgroupId, ifThen, "true".equals(restH), rlogicRange);
    }
}
