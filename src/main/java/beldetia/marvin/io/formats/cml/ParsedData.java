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
 * The parse state of one molecule body. The lists j, k, l, m and n hold one entry per bond read,
 * in step; bonds are built from them once all atoms are known.
 */
class ParsedData {
    /** Bicyclo stereo descriptors of each atom element, or null if it has none. */
    final Map<MolAtom, List<BicycloStereo>> a = new HashMap<MolAtom, List<BicycloStereo>>();
    /** Bond properties: {title, MProp}, in step with p. */
    final List<Object[]> b = new ArrayList<Object[]>();
    /** Atoms by id. */
    final Map<String, MolAtom> c = new HashMap<String, MolAtom>();
    /** Bonds by id. */
    final Map<String, MolBond> d = new HashMap<String, MolBond>();
    /** The ligandOrder attribute of atoms. */
    final Map<MolAtom, String> e = new HashMap<MolAtom, String>();
    /** Atom parities: the four atomRefs4 ids and the parity value. */
    final Map<MolAtom, String[]> f = new LinkedHashMap<MolAtom, String[]>();
    /** S-groups by id. */
    final Map<String, Sgroup> g = new HashMap<String, Sgroup>();
    /** The bondList bond ids of repeating unit S-groups by S-group id. */
    final Map<String, List<String>> h = new HashMap<String, List<String>>();
    /** The correspondence bond ids of repeating unit S-groups by S-group id. */
    final Map<String, List<String>> i = new HashMap<String, List<String>>();
    /** First atom id of each bond. */
    final List<String> j = new ArrayList<String>();
    /** Second atom id of each bond. */
    final List<String> k = new ArrayList<String>();
    /** Bond id, or null. */
    final List<String> l = new ArrayList<String>();
    /** Bond flags. */
    final List<Integer> m = new ArrayList<Integer>();
    /** {mrvQueryProps or null, and the readDbBondStereo result if any} of each bond. */
    final List<Object[]> n = new ArrayList<Object[]>();
    /** Atoms with a hydrogenCount. */
    final List<MolAtom> o = new ArrayList<MolAtom>();
    /** For each bond property, the index of its bond in j..n. */
    final List<Integer> p = new ArrayList<Integer>();
    /** Number of entries of j..n already built into bonds. */
    int q;
}
