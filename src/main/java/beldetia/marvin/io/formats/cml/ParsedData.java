package beldetia.marvin.io.formats.cml;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The parse state of one molecule body. The bond lists bondAtom1Ids to bondQueryAndStereo hold one entry per bond read,
 * in step; bonds are built from them once all atoms are known.
 */
class ParsedData {
    /** Bicyclo stereo descriptors of each atom element, or null if it has none. */
    final Map<MolAtom, List<BicycloStereo>> bicycloStereos = new HashMap<MolAtom, List<BicycloStereo>>();
    /** Bond properties: {title, MProp}, in step with bondPropertyIndices. */
    final List<Object[]> bondProperties = new ArrayList<Object[]>();
    /** Atoms by id. */
    final Map<String, MolAtom> atomsById = new HashMap<String, MolAtom>();
    /** Bonds by id. */
    final Map<String, MolBond> bondsById = new HashMap<String, MolBond>();
    /** The ligandOrder attribute of atoms. */
    final Map<MolAtom, String> ligandOrders = new HashMap<MolAtom, String>();
    /** Atom parities: the four atomRefs4 ids and the parity value. */
    final Map<MolAtom, String[]> atomParities = new LinkedHashMap<MolAtom, String[]>();
    /** S-groups by id. */
    final Map<String, Sgroup> sgroupsById = new HashMap<String, Sgroup>();
    /** The bondList bond ids of repeating unit S-groups by S-group id. */
    final Map<String, List<String>> bondLists = new HashMap<String, List<String>>();
    /** The correspondence bond ids of repeating unit S-groups by S-group id. */
    final Map<String, List<String>> correspondences = new HashMap<String, List<String>>();
    /** First atom id of each bond. */
    final List<String> bondAtom1Ids = new ArrayList<String>();
    /** Second atom id of each bond. */
    final List<String> bondAtom2Ids = new ArrayList<String>();
    /** Bond id, or null. */
    final List<String> bondIds = new ArrayList<String>();
    /** Bond flags. */
    final List<Integer> bondFlags = new ArrayList<Integer>();
    /** {mrvQueryProps or null, and the readDbBondStereo result if any} of each bond. */
    final List<Object[]> bondQueryAndStereo = new ArrayList<Object[]>();
    /** Atoms with a hydrogenCount. */
    final List<MolAtom> hydrogenCountAtoms = new ArrayList<MolAtom>();
    /** For each bond property, the index of its bond in the bond lists. */
    final List<Integer> bondPropertyIndices = new ArrayList<Integer>();
    /** Number of entries of the bond lists already built into bonds. */
    int builtBondCount;
}
