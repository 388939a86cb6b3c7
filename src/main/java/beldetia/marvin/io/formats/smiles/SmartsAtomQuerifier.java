/*
 * Parses one SMARTS atom expression into a tree, walks that tree to collect query properties into
 * a per-instance array indexed by the I_ constants, and then writes them onto a MolAtom. The
 * static setQuerystr creates a fresh querifier and calls query, which wraps querify. querify
 * parses the text, seeds queryProps from the atom's atomic number, runs the passes of
 * normalizeNode in a fixed order, calls applyToAtom, and returns the SMARTS rebuilt from the tree.
 * Passes mark the tree nodes they have fully consumed by setting their id to 3, and they share
 * queryProps, atomNumbers, listLength, queryStrings, aromaticKind and aliasString. setSMARTS first
 * tries the SMILES import module and falls back to setQuerystr.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MFileFormat;
import beldetia.formats.MolFormatException;
import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParser;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParserTreeConstants;
import beldetia.marvin.modules.smarts.TokenMgrError;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.ExtraAtomProperties;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.util.atomutil.AromaticUtil;
import beldetia.struc.util.atomutil.QueryUtil;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Vector;

/**
 * Implements the parser's tree constants interface, but the node ids tested below are written as
 * literal numbers.
 */
public class SmartsAtomQuerifier
	implements SmartsAtomTreeParserTreeConstants
{
	/**
	 * Atomic numbers collected for a list query. The array is created lazily with 256 slots and
	 * only the first listLength entries are meaningful. applyAtomList may replace it with an array
	 * of exact size.
	 */
	private int[] atomNumbers;
	/**
	 * Text items gathered by collectQueryStrings, such as "!#6" for a negated atom number. As with
	 * atomNumbers, only the first listLength entries are valid.
	 */
	private String[] queryStrings;
	/**
	 * Count shared by atomNumbers and queryStrings. The passes that collect into those arrays
	 * reset it to 0 before they start.
	 */
	private int listLength;
	/**
	 * Holds -1 until extractAtomNumbers sees its first item. After that it holds the combined
	 * aromaticity code of the list, which applyAtomList writes to I_A.
	 */
	private int aromaticKind = -1;	
	/**
	 * Capacity of the lazily created atomNumbers and queryStrings arrays. The negation collectors
	 * skip further items once listLength reaches it.
	 */
	private static final int MAX_NOTLISTARRAY_LENGTH = 256;
	/**
	 * One slot per I_ index, with UNDEF meaning not set. initQueryProps creates it anew for each
	 * parse, and setQueryProp mostly fills only slots that still hold UNDEF.
	 */
	private int[] queryProps;
	/**
	 * Alias name recorded by replaceWithAlias. applyToAtom copies it to the atom when the atom
	 * symbol code is 136.
	 */
	private String aliasString;	

	//allowed SMARTS keys
	private static final int UNDEF = -10000;
	/**
	 * Size of queryProps, matching the thirteen I_ indices 0 through 12.
	 */
	private static final int INITIALIZEDLENGTH = 13;
	/**
	 * This slot holds either an atomic number or one of the codes 128, 129, 131, 132 or 136 that
	 * this class uses for lists, '*' and aliases.
	 */
	private static final int I_ATOMSYMBOL = 0;
	private static final int I_CHARGE = 1;
	private static final int I_MAP = 2;
	private static final int I_MASS = 3;
	/**
	 * Aromaticity slot. It gets 1 from "a" and lowercase symbols, 2 from "A" and most uppercase
	 * symbols, and UNDEF when both are allowed.
	 */
	private static final int I_A = 4;
	private static final int I_HCAPITAL = 5;
	private static final int I_RCAPITAL = 6;
	private static final int I_RSMALL = 7;
	private static final int I_V = 8;
	private static final int I_X = 9;
	private static final int I_D = 10;
	private static final int I_HSMALL = 11;
	private static final int I_ALIASSTRING = 12;
	
	
	/**
	 * When true, a bare "H" in leading or list position is read as hydrogen ("#1") and a warning
	 * is printed. setQuerystr turns it off for compMode 1, and then "H" means an H count.
	 */
	private boolean marvinCompMode = true;	
	/**
	 * Raw expression, kept so that warnAmbiguousH can quote it.
	 */
	private String sourceString = null;
	
	public boolean isMarvinCompMode()
	{
		return this.marvinCompMode;
	}

	/**
	 * Order matters here. sourceString must be stored before normalizing so that warnings can
	 * quote it, and queryProps must exist before any pass calls setQueryProp or isPropSet. A null
	 * source returns null without touching the atom. Because the atom's current atomic number
	 * seeds I_ATOMSYMBOL, an atom that already has an element makes the list and alias passes
	 * return early. The returned string is rebuilt from the tree after the passes have relabelled
	 * its nodes.
	 */
	private static String querify(SmartsAtomQuerifier querifier, MolAtom atom, String sourceString) throws ParseException
	{
		if(sourceString == null)
			return null;

		StringReader reader = new StringReader(sourceString);
		SmartsAtomTreeParser parser = new SmartsAtomTreeParser(reader);
		SimpleNode parsedExpression = parser.parseSmartsAtomExpression();
		querifier.sourceString = sourceString;
		querifier.initQueryProps(atom.getAtno());
		querifier.normalizeNode(parsedExpression, atom);
		querifier.applyToAtom(atom);
		return parsedExpression.toSmartsAtom();
	}
	
	/**
	 * Normalizes the parsed atom expression and collects its query properties.
	 */
	private void normalizeNode(SimpleNode node, MolAtom atom) throws ParseException
	{
		//handle H on negative position
		processHydrogens(node, false);
		//recognize M, MH, AH, QH, XH aliases
		applyQueryAliases(node);
		//element symbols and atom lists
		applyAtomExpression(node, atom);
		//atom number lists
		setAtomicListQuery(node, atom);
		//recursively parsing the tree of atom expressions
		applyPrimitives(node, atom);
				
		//ax
		applyAromaticPair(node, atom);
		// Runs after the single-property passes, so each OR combination is normalized against the
		// properties already collected. normalizeNode is re-entered from expandAlternatives and
		// parseBracketlessNode, and these recursive calls share the same queryProps.
		// mergeAtomicNumbers comes last and acts only if no atom symbol has been set by then.
		applyOrCombinations(node, atom);
		mergeAtomicNumbers(node, atom);
	}

	/**
	 * Handles an OR node whose children are all element or atom-number nodes naming one atomic
	 * number. It stores that number and derives the aromaticity from letter case. For "c,C" both
	 * items give 6, both case flags are raised, I_A gets UNDEF, and the node is marked done. Mixed
	 * numbers such as "C,N" stop the loop and leave the node unchanged.
	 */
	private void mergeAtomicNumbers(SimpleNode node, MolAtom atom)
	{
		if(isPropSet(I_ATOMSYMBOL))
			return;
		
		switch(node.getId())
		{
		case 1:
			for(int i = 0; i < node.jjtGetNumChildren(); i++)
			{
				mergeAtomicNumbers((SimpleNode)node.jjtGetChild(i), atom);
			}
			break;
		case 2:
			boolean allOfThemAreAtoNo = true;
			int theAtomicNumber = -1;
			boolean containsAromatic = false;
			boolean containsAlifatic = false;
			for(int i = 0; i < node.jjtGetNumChildren(); i++)
			{
				SimpleNode child = (SimpleNode)node.jjtGetChild(i);
				if(child.getId() != 6)
				{
					allOfThemAreAtoNo = false;
					break;
				}
				// '*' maps to code 131. An atom number raises both flags because it carries no
				// case. A symbol raises the flag that matches the case of its first letter.
				String atno = child.getValue();
				int atomicNumber = 0;
				if("*".equals(atno))
					atomicNumber = 131;
				else if(atno.charAt(0) == '#')
				{
					atomicNumber = Integer.parseInt(atno.substring(1));
					containsAromatic = true;
					containsAlifatic = true;
				}
				else // valid atom symbolic 
				{
					atomicNumber = PeriodicSystem.getAtomicNumber(atno);
					if(Character.isUpperCase(atno.charAt(0)))
						containsAlifatic = true;
					else if(Character.isLowerCase(atno.charAt(0)))
						containsAromatic = true;
				}
				// The first item fixes the number, and any later item with a different number
				// cancels the merge.
				if(theAtomicNumber == -1)
					theAtomicNumber = atomicNumber;
				else if(theAtomicNumber != atomicNumber)
				{
					allOfThemAreAtoNo = false;
					break;
				}
			}
			if(allOfThemAreAtoNo)
			{
				setQueryProp(I_ATOMSYMBOL, theAtomicNumber);
				boolean setAr = false;
				if(containsAromatic && containsAlifatic)
					setAr = setQueryProp(I_A, UNDEF);
				else
				{
					if(containsAromatic)
						setAr = setQueryProp(I_A, 1);
					else if(containsAlifatic)
						setAr = setQueryProp(I_A, 2);
				}
				// The node is marked done only when the aromaticity slot accepted the value, so a
				// conflicting aromaticity keeps the items in the rebuilt text.
				if(setAr)
					node.setId(3);
			}
			break;
		}
	}

	/**
	 * Descends through kind-1 nodes and hands each kind-2 node to expandAlternatives. Nodes of
	 * other kinds are left alone.
	 */
	private void applyOrCombinations(SimpleNode node, MolAtom atom) throws ParseException
	{
		if(node.getId() == 1)
		{
			for(int i = 0; i < node.jjtGetNumChildren(); i++)
				applyOrCombinations((SimpleNode)node.jjtGetChild(i), atom);
		}
		else if(node.getId() == 2)
		{
			expandAlternatives(node, atom);
		}
	}

	/**
	 * Enumerates every combination that picks one term from each branch of the OR node, like an
	 * odometer whose last digit turns fastest. getANDGrandChild(branch, index) fetches each term,
	 * and a branch that is not a kind-1 node counts as one term. Whenever all picked terms are
	 * equal, the shared term is normalized once, and if that marks it done, every copy is marked
	 * done. With two branches of 2 and 3 terms, the indices run 0,0 0,1 0,2 1,0 1,1 1,2, and the
	 * loop ends when the carry falls off the first branch.
	 */
	private void expandAlternatives(SimpleNode node, MolAtom atom) throws ParseException
	{
		SimpleNode[] seqs = new SimpleNode[node.jjtGetNumChildren()];
		int[] selectedIndices = new int[seqs.length];
		int[] lengths = new int[selectedIndices.length];
		for(int i = 0; i < seqs.length; i++)
		{
			selectedIndices[i] = 0;
			SimpleNode child = (SimpleNode) node.jjtGetChild(i);
			if(child.getId() == 1){
				lengths[i] = child.jjtGetNumChildren();
			}else
				lengths[i] = 1;
			seqs[i] = node.getANDGrandChild(i, 0);
		}

		boolean ended = false;
		while(ended == false)
		{
			// check if all sequences are same and normalize it if yes
			boolean allAreSame = true;
			for(int i = 0; i < seqs.length-1; i++)
				if(seqs[i].equals(seqs[i+1])== false)
				{
					allAreSame = false;
					break;
				}
			if(allAreSame)
			{
				normalizeNode(seqs[0], atom); // recursion
				if(seqs[0].getId() == 3)
					for(int i = 0; i < seqs.length; i++)
						seqs[i].setId(3);
			}

			// proceed to another combination, the last element of this is index increased
			int cursorIndex = seqs.length-1;
			// Advances the last index. The inner loop carries any overflow leftwards and resets
			// each wrapped branch to its first term.
			selectedIndices[cursorIndex]++;
			while(cursorIndex >= 0 && selectedIndices[cursorIndex] == lengths[cursorIndex])
			{
				selectedIndices[cursorIndex]= 0;
				seqs[cursorIndex] = node.getANDGrandChild(cursorIndex, 0);

				cursorIndex--;
				if(cursorIndex >= 0)
				{
					selectedIndices[cursorIndex]++;
				}
			}
			// if all combinations are surfed, the cursor index will become -1
			ended = cursorIndex == -1;
			if(ended)
				continue;
			// After a carry, only the branch at cursorIndex needs a new term, because the branches
			// to its right were already reset to index 0 inside the loop.
			seqs[cursorIndex] = node.getANDGrandChild(cursorIndex, selectedIndices[cursorIndex]);
		}
	}

	/**
	 * Turns the negated atom numbers found under kind-1 nodes into a list query. After duplicates
	 * are removed, exactly the pair 1 and 6 (in either order) gets code 132, and any other
	 * non-empty set gets 129. For example, negated #6 and #7 give [6,7] with code 129. Nothing is
	 * set when no numbers were found.
	 */
	private void setAtomicListQuery(SimpleNode node, MolAtom atom)
	{
		if(isPropSet(I_ATOMSYMBOL))
			return;
				
		// Reset because atomNumbers and listLength were already used by the alias pass that ran
		// earlier.
		listLength = 0;
		collectAtomNumbers(node);
		if(listLength != 0)
		{
			removeDuplicateNumbers();
			if(listLength == 2
				&& ((atomNumbers[0] == 1 && atomNumbers[1] == 6) || (atomNumbers[0] == 6 && atomNumbers[1] == 1)))
			{
				setQueryProp(I_ATOMSYMBOL, 132);
			}
			else setQueryProp(I_ATOMSYMBOL, 129);
		}
	}

	/**
	 * Appends the number under each kind-4 node reached through kind-1 nodes and marks that node
	 * done. In compatibility mode a negated "H" counts as 1 and triggers the warning. Kind-4 nodes
	 * over a symbol rather than a '#' number are left untouched, and items past 256 are ignored.
	 */
	private void collectAtomNumbers(SimpleNode node)
	{
		if(isPropSet(I_ATOMSYMBOL))
			return;
		
		if(node.getId() == 4)
		{
			SimpleNode child = (SimpleNode) node.jjtGetChild(0);
			if(child.getId() == 6)
			{
				String atno = child.getValue();
				if(atno.charAt(0) == '#' && listLength < MAX_NOTLISTARRAY_LENGTH)
				{
					int atomicNumber = Integer.parseInt(atno.substring(1));
					node.setId(3);
					if(atomNumbers == null)
						atomNumbers = new int[MAX_NOTLISTARRAY_LENGTH];
					atomNumbers[listLength] = atomicNumber;
					listLength++;
				}
			}
			else if(marvinCompMode && child.getId() == 5 && "H".equals(child.getValue()) && listLength < MAX_NOTLISTARRAY_LENGTH)
			{
				node.setId(3);
				warnAmbiguousH();
				//compatibility mode: "H" is taken as atom number 1
				if(atomNumbers == null)
					atomNumbers = new int[MAX_NOTLISTARRAY_LENGTH];
				atomNumbers[listLength] = 1;
				listLength++;
			}
		}
		else if(node.getId() == 1)
		{
			for(int i = 0; i < node.jjtGetNumChildren(); i++)
			{
				collectAtomNumbers((SimpleNode)node.jjtGetChild(i));
			}
		}
	}

	/**
	 * Builds the text items used in the alias check from an OR node. A kind-4 node over an atom
	 * number becomes "!#n", a kind-6 node contributes its value as written, and nested kind-2
	 * nodes are flattened in order.
	 */
	private void collectQueryStrings(SimpleNode node)
	{
		if(isPropSet(I_ATOMSYMBOL))
		return;

		if(node.getId() == 4)
		{
			SimpleNode child = (SimpleNode) node.jjtGetChild(0);
			if(child.getId() == 6 && child.getValue().charAt(0) == '#' && listLength < MAX_NOTLISTARRAY_LENGTH)
			{
				if(queryStrings == null)
					queryStrings = new String[MAX_NOTLISTARRAY_LENGTH];
				queryStrings[listLength] = "!" + child.getValue();
				listLength++;
			}
		}
		else if(node.getId() == 6)
		{
			if(queryStrings == null)
				queryStrings = new String[MAX_NOTLISTARRAY_LENGTH];
			queryStrings[listLength] = node.getValue(); 
			listLength++;
		}
		else if(node.getId() == 2)
		{
			for(int i = 0; i < node.jjtGetNumChildren(); i++)
			{
				collectQueryStrings((SimpleNode)node.jjtGetChild(i));
			}
		}
	}

	/**
	 * Walks a kind-1 node's children in order and collects numbers from its negated items into
	 * atomNumbers. It returns the kind-1 node itself only when every child matched. Otherwise it
	 * returns the last child that matched before the first failure, or null if the first child
	 * fails. A negated element symbol clears the collected list. The result is the node that
	 * replaceWithAlias relabels.
	 */
	private SimpleNode findAtomNumberNode(SimpleNode node)
	{
		if(isPropSet(I_ATOMSYMBOL))
			return null;

		if(node.getId() == 4)
		{
			SimpleNode child = (SimpleNode) node.jjtGetChild(0);
			if(child.getId() == 6)
			{
				String atno = child.getValue();
				if(atno.charAt(0) == '#' && listLength < MAX_NOTLISTARRAY_LENGTH)
				{
					int atomicNumber = Integer.parseInt(atno.substring(1));
					if(atomNumbers == null)
						atomNumbers = new int[MAX_NOTLISTARRAY_LENGTH];
					atomNumbers[listLength] = atomicNumber;
					listLength++;
					return child;
				}
				else
				{
					atomNumbers = null;
					listLength = 0;
					return null;
				}
			}
			else if(marvinCompMode && child.getId() == 5
				&& "H".equals(child.getValue())
				&& listLength < MAX_NOTLISTARRAY_LENGTH)
			{
				if(atomNumbers == null)
					atomNumbers = new int[MAX_NOTLISTARRAY_LENGTH];
				atomNumbers[listLength] = 1;
				listLength++;
				return child;
			}
		}
		else if(node.getId() == 1)
		{
			SimpleNode foundNode = null;
			for(int i = 0; i < node.jjtGetNumChildren(); i++)
			{
				if(findAtomNumberNode((SimpleNode)node.jjtGetChild(i)) != null)
				{
					foundNode = (SimpleNode)node.jjtGetChild(i);
					if(i == node.jjtGetNumChildren() - 1)
						return node;
				}
				else
					return foundNode;
			}
		}
		return null;
	}

	/**
	 * Dispatches on node kind below kind-1 nodes: kind 5 goes to applyAtomPrimitive, kind 8 to
	 * parseBracketlessNode, and kind 9 to the map slot. A map of 0 or below is ignored, and a map
	 * node is marked done only if the map slot was still free.
	 */
	private void applyPrimitives(SimpleNode node, MolAtom atom) throws ParseException
	{
		switch(node.getId())
		{
			case 1:
				for(int i = 0; i < node.jjtGetNumChildren(); i++)
					applyPrimitives((SimpleNode)node.jjtGetChild(i), atom);
				break;
			case 5:
				applyAtomPrimitive(node, atom);
				break;
			case 8:
				parseBracketlessNode(node, atom);
				break;
			case 9:
				int map = Integer.parseInt(node.getValue());
				if(map > 0 && setQueryProp(I_MAP, map))
					node.setId(3);
				break;
		}
	}

	/**
	 * Parses the node's text again as a bracketed expression and normalizes it into the same
	 * queryProps, so nested properties merge with the outer ones. The nested tree is then
	 * discarded, and the outer node keeps its id. A ParseException propagates to query.
	 */
	private void parseBracketlessNode(SimpleNode node, MolAtom atom) throws ParseException
	{
		String squared = bracketize(node.getValue());
		StringReader sReader = new StringReader(squared);
		SimpleNode node2 = new SmartsAtomTreeParser(sReader).parseSmartsAtomExpression();
		normalizeNode(node2, atom);
	}

	/**
	 * Two-letter symbols are listed before their one-letter prefixes so that startsWith matches
	 * "Cl" before "C".
	 */
	private static String[] bracketlessSymbols = new String[]{"*", "Cl", "cl", "Br", "br", "B", "b", "C", "c", "N", "n", "O", "o", "P", "p", "S", "s", "F", "f", "I", "i"};
	/**
	 * These letters are tried only when no element symbol matched.
	 */
	private static String[] bracketlessQueries = new String[]{"a", "A", "r", "R", "H", "h"};
	/**
	 * Skips leading '(' characters and returns text that already starts with '[' unchanged.
	 * Otherwise it wraps only the first recognised symbol or query letter in brackets and drops
	 * the rest. For example, "((Cl)C" becomes "[Cl]". Text that starts with nothing recognised is
	 * returned as given, parentheses included.
	 */
	private String bracketize(String smarts)
	{
		int cursor = 0;
		while(smarts.charAt(cursor) == '(' && cursor < smarts.length()) cursor++;
		String start = (cursor > 0 && cursor < smarts.length()) ? smarts.substring(cursor) : smarts;
		if(start.startsWith("["))
			return start;

		for(int i = 0; i < bracketlessSymbols.length; i++){
			if(start.startsWith(bracketlessSymbols[i]))
				return "[" + bracketlessSymbols[i] + "]";
		}

		for(int i = 0; i < bracketlessQueries.length; i++){
			if(start.startsWith(bracketlessQueries[i]))
				return "[" + bracketlessQueries[i] + "]";
		}
		return smarts;
	}

	/**
	 * Applies a single property primitive (charge, mass, aromaticity, H count,
	 * ring, connectivity, valence or degree).
	 */
	private void applyAtomPrimitive(SimpleNode node, MolAtom atom)
	{
		int value;
		String lbl = node.getValue();
		// Dispatches on the first character. Characters not listed leave both the node and
		// queryProps unchanged.
		switch(lbl.charAt(0))
		{
			case 'a':	// arBaType
				setQueryProp(I_A, 1);
				node.setId(3);
				break;
			case 'A':	// arBaType
				setQueryProp(I_A, 2);
				node.setId(3);
				break;
			// A bare "r" stores 256 in the capital-R slot, not the small-r slot. "r5" stores 5 in
			// the small-r slot. A bare "R" also stores 256.
			case 'r':
				if(node.getValue().length() == 1) {
					setQueryProp(I_RCAPITAL, 256);
				}else{
					setQueryProp(I_RSMALL, Integer.parseInt(node.getValue().substring(1)));
				}
				node.setId(3);
				break;
			case 'R':
				if(node.getValue().length() == 1) {
					setQueryProp(I_RCAPITAL, 256);
				}else{
					setQueryProp(I_RCAPITAL, Integer.parseInt(node.getValue().substring(1)));
				}
				node.setId(3);
				break;
			case 'X':				// counts the neighbors
				if(node.getValue().length() == 1){
					value = 1;		// implicit value for true
				}else{
					value = Integer.parseInt(node.getValue().substring(1));
				}
				setQueryProp(I_X, value);
				node.setId(3);
				break;
			// A bare "v" means valence 1.
			case 'v':
				if(node.getValue().length() == 1){
					value = 1;
				}else{
					value = Integer.parseInt(node.getValue().substring(1));
				}
				setQueryProp(I_V, value);
				node.setId(3);
				break;
			case 'h':
				if(node.getValue().length() == 1){
					value = 1;
				}else{
					value = Integer.parseInt(node.getValue().substring(1));
				}
				setQueryProp(I_HSMALL, value);
				node.setId(3);
				break;
			// In compatibility mode, a bare "H" on an atom with no symbol yet becomes hydrogen.
			// Otherwise "H" means count 1 and "H2" means count 2. processHydrogens has already
			// rewritten most bare "H" nodes to "H1" or "#1" before this runs.
			case 'H':									
				if(marvinCompMode && "H".equals(lbl) && ! isPropSet(I_ATOMSYMBOL))
				{
					//compatibility mode: "H" is taken as atom number 1
					setQueryProp(I_ATOMSYMBOL, 1);
					node.setId(3);
					warnAmbiguousH();
				}
				else
				{
					if(node.getValue().length() == 1){
						value = 1;
					}else{
						value = Integer.parseInt(node.getValue().substring(1));
					}
					setQueryProp(I_HCAPITAL, value);
					node.setId(3);
				}
				break;
			// Traces: "+" gives 1, "-3" gives -3, "++" gives 2 from the string length, and "--"
			// gives -2. "+0" gives 0.
			case '+':	// charge
			case '-':
				value = (lbl.charAt(0) == '+') ? 1 : -1;
				if(node.getValue().length() != 1)
				{
					if("+-".indexOf(node.getValue().charAt(1)) == -1){
						value = value * Integer.parseInt(node.getValue().substring(1));
					}else{
						value = value * node.getValue().length();
					}
				}
				// A zero charge is not stored, so the node stays in the rebuilt text.
				if(value != 0)
				{
					setQueryProp(I_CHARGE, value);
					node.setId(3);
				}
				break;
			// A bare "D" means degree 1.
			case 'D':									// degree assertion feature
				int degree = (node.getValue().length() == 1) ? 1 : Integer.parseInt(node.getValue().substring(1));
				setQueryProp(I_D, degree);
				node.setId(3);
				break;
			// A leading digit means a mass number, so "13" stores 13.
			case '0': case '1': case '2': case '3': case '4':
			case '5': case '6': case '7': case '8': case '9':
				setQueryProp(I_MASS, Integer.parseInt(node.getValue()));
				node.setId(3);
				break;
		}
	}

	/**
	 * Prints to standard error and quotes sourceString. Several passes call it, so one expression
	 * can print it more than once.
	 */
	private void warnAmbiguousH()
	{
		System.err.println("WARNING: smarts import: ambiguous meaning of \"H\" in " + sourceString + ". \n" +
			"\"H\" is now interpreted as Hydrogen atom, not total H count!" +
			"\nTo avoid this warning message, please use \"H1\" for hydrogen count and" +
			"\n\"#1\" for H atom. Or to force H count in this situation, " +
			"please use import option \"d\".");
	}

	/**
	 * Below kind-1 nodes, sends single element nodes to applyElementSymbol and OR nodes to
	 * applyAtomList. Other kinds are left for later passes.
	 */
	private void applyAtomExpression(SimpleNode node, MolAtom atom)
	{
		switch(node.getId())
		{
		case 1:
			for(int i = 0; i < node.jjtGetNumChildren(); i++)
				applyAtomExpression((SimpleNode)node.jjtGetChild(i), atom);
			break;
		case 6:
			applyElementSymbol(node, atom);
			break;
		case 2:
			applyAtomList(node, atom);
			break;
		}
	}

	/**
	 * Sets the atomic number and aromaticity from one element node. Lowercase symbols give 1,
	 * uppercase symbols that AromaticUtil says can be aromatic give 2, and other symbols and "#n"
	 * give UNDEF. For "N" on an unset atom, 7 is stored, I_A gets 2, and the node is marked done.
	 * In compatibility mode "*" only records code 131.
	 */
	private void applyElementSymbol(SimpleNode node, MolAtom atom)
	{
		int atno;
		String symbol = node.getValue();
		int aromaticType;
		if("*".equals(symbol))
		{
			if(marvinCompMode && setQueryProp(I_ATOMSYMBOL, 131))
				node.setId(3);
			return;
		}
		
		if(symbol.charAt(0) == '#')
		{
			atno = Integer.parseInt(symbol.substring(1));
			aromaticType = UNDEF;
		}
		else
		{
			atno = PeriodicSystem.getAtomicNumber(symbol);
			if(Character.isLowerCase(symbol.charAt(0)))
				aromaticType = 1;
			else
			{
				if (AromaticUtil.canBeAromatic(atno))
					aromaticType = 2;
				else
					aromaticType = UNDEF;
			}
		}
		// A non-positive atomic number changes nothing and leaves the node unmarked.
		if(atno <= 0)
			return;

		int result = 0;
		// A pre-set atomic number that equals this one counts as accepted, so "C" on a carbon atom
		// can still be marked done.
		if(setQueryProp(I_ATOMSYMBOL, atno) || queryProps[I_ATOMSYMBOL] == atno)
			result ++;
		if(setQueryProp(I_A, aromaticType))
			result++;
		if(result == 2)
			node.setId(3);
	}

	/**
	 * A single distinct number is stored directly. Several numbers store code 128 and keep the
	 * list array. The node is marked done only when both the number and the aromaticity were
	 * accepted, and the return value tells whether either was. For example, "C,N" gives [6,7],
	 * code 128 and aromaticity 2.
	 */
	private boolean applyAtomList(SimpleNode node, MolAtom atom)
	{
		int[] atomnums = extractAtomNumbers(node, atom);
		if(atomnums == null)
			return false;
		
		int result = 0;
		if(atomnums.length == 1)
		{
			if(setQueryProp(I_ATOMSYMBOL, atomnums[0]))
				result++;
		}
		else if(setQueryProp(I_ATOMSYMBOL, 128))
		{
			atomNumbers = atomnums;
			listLength = atomnums.length;
			result++;
		}
		if(setQueryProp(I_A, aromaticKind))
			result ++;
		if(result == 2)
			node.setId(3);
		return result > 0;
	}

	/**
	 * Collects the atomic numbers of an OR list of element symbols and atom numbers
	 * and sets the aromaticity of the list in aromaticKind.
	 * @return the distinct atomic numbers, or null if
	 *   - one of the items is not a valid element symbol or atom number,
	 *   - the aromaticity of the items cannot be combined.
	 * A warning is printed if "H" is found in the list.
	 * @see #aromaticKind
	 */
	private int[] extractAtomNumbers(SimpleNode node, MolAtom atom)
	{
		Vector largeList = null;
		boolean realHappened = false;
		for(int i = 0; i < node.jjtGetNumChildren(); i++)
		{
			SimpleNode child = (SimpleNode)node.jjtGetChild(i);
			int atno;
			int aromaticType;
			switch(child.getId())
			{
				// A kind-1 item is accepted only if it has exactly two children: "#1" together
				// with "a" or "A", in either order.
				case 1:
					if(child.jjtGetNumChildren() != 2)
						return null;
					SimpleNode symbolNode = (SimpleNode) child.jjtGetChild(0);
					SimpleNode aromaticityNode = (SimpleNode) child.jjtGetChild(1);

					if(symbolNode.getId() != 6)
					{
						SimpleNode swap = symbolNode;
						symbolNode = aromaticityNode;
						aromaticityNode = swap;
					}
					if(symbolNode.getId() == 6 && "#1".equals(symbolNode.getValue()) && aromaticityNode.getId() == 5)
					{
						atno = 1;
						if("a".equals(aromaticityNode.getValue()))
							aromaticType = 1;
						else if("A".equals(aromaticityNode.getValue()))
							aromaticType = 2;
						else
							return null;
					}
					else
						return null;
					break;
				case 6:
					String symbol = child.getValue();
					if("*".equals(symbol))
						return null;

					if(symbol.charAt(0) == '#')
					{
						// "#1" carries kind 100 so it can join an uppercase list. A bare "H" in
						// compatibility mode is counted as uppercase kind 2 instead.
						if (symbol.equals("#1"))
						{
							atno = 1;
							aromaticType = 100;
						}
						else
						{
							atno = Integer.parseInt(symbol.substring(1));
							aromaticType = UNDEF;
						}
					}
					else
					{
						if(Character.isLowerCase(symbol.charAt(0)))
						{
							atno = PeriodicSystem.getAtomicNumber(symbol);
							aromaticType = 1;
						}
						else
						{
							atno = PeriodicSystem.getAtomicNumber(symbol);
							aromaticType = 2;
						}
					}
					break;
				case 5:	// only "H" is accepted here
					if("H".equals(child.getValue()) && marvinCompMode)
					{
						atno = 1;
						aromaticType = 2;
						realHappened = true;
					}
					else
						return null;
					break;
				default:
					return null;
			}
			
			// Traces: "#1" then "C" gives 100 then 2, and the minimum keeps 2. "#1,c" fails the
			// aromatic rule and returns null. "C,c" has no 100 and returns null. "#1,#6" gives
			// min(100, UNDEF), which is UNDEF.
			if(aromaticKind == -1)		//not set
			{
				aromaticKind = aromaticType;
			}
			else if(aromaticKind != aromaticType)
			{
				//differing kinds can only be combined if one of them is 100 ("#1")
				if (aromaticKind != 100
					&& aromaticType != 100)
				{
					return null;
				}
				
				//aromatic cannot be combined with anything else
				if (aromaticKind == 1
					|| aromaticType == 1)
				{
					return null;
				}
				
				aromaticKind = Math.min(aromaticKind, aromaticType);
			}
			
			if(largeList == null)
				largeList = new Vector();
			largeList.addElement(new Integer(atno));
		}
		//warning for "H" in the list
		if(realHappened) warnAmbiguousH();
		
		if(largeList != null)
		{
			// Removes the earlier copies of repeated numbers and keeps the last occurrence, so
			// [6,7,6] becomes [7,6].
			for(int i = 0; i < largeList.size(); i++)
				if(largeList.indexOf(largeList.elementAt(i), i+1) != -1)
				{
					largeList.removeElementAt(i);
					i--;
				}
			int[] atomnums = new int[largeList.size()];
			for(int i = 0; i < largeList.size(); i++)
				atomnums[i] = ((Integer)largeList.elementAt(i)).intValue();
			return atomnums;
		}
		else
			return null;
	}

	/**
	 * A two-child OR of exactly "a" and "A" allows both aromaticities. It requests UNDEF for I_A
	 * and marks the node done even when the slot already held a value and so was not changed.
	 */
	private void applyAromaticPair(SimpleNode node, MolAtom atom){
		if(node.getId() == 2 && node.jjtGetNumChildren() == 2){
			SimpleNode first = (SimpleNode) node.jjtGetChild(0);
			SimpleNode second = (SimpleNode) node.jjtGetChild(1);
			if(first.getId() == 5 && second.getId() == 5){
				String firstValue = first.getValue();
				String secondValue = second.getValue();
				if(("a".equals(firstValue) && "A".equals(secondValue) || ("a".equals(secondValue) && "A".equals(firstValue) )))
				{
					node.setId(3);
					setQueryProp(I_A, UNDEF);
				}
			}
		}else if(node.getId() == 1){
			for(int i = 0; i < node.jjtGetNumChildren(); i++){
				applyAromaticPair((SimpleNode)node.jjtGetChild(i), atom);
			}
		}
	}
		
	/**
	 * Recognises negated-number sets and OR lists that match fixed alias patterns, and replaces
	 * them with an alias node and atom code 136. For a kind-1 node, the collected numbers are
	 * sorted and joined as "!#n" with no separator, so input order does not matter. Other node
	 * kinds are searched recursively, and the method stops as soon as an atom symbol is set.
	 */
	private void applyQueryAliases(SimpleNode node)
	{
		if(isPropSet(I_ATOMSYMBOL))
			return;
		
		switch(node.getId())
		{
		case 1:
			listLength = 0;
			SimpleNode foundNode = findAtomNumberNode(node);
			removeDuplicateNumbers(); // atomNumbers-ben vannak beolvasva az "#num"-ok
			if(listLength > 0)
			{
				Arrays.sort(atomNumbers, 0, listLength);
				StringBuffer sb = new StringBuffer();
				for(int i = 0; i < listLength; i++)
				{
					sb.append("!#").append(atomNumbers[i]);
				}
				//sorted atom numbers in a string
				String queryStr = sb.toString();
				// Compares exact strings, and "MH" is tried only when "M" did not match.
				if(!replaceWithAlias(foundNode, "M", "!#1!#2!#5!#6!#7!#8!#9!#10!#14!#15!#16!#17!#18!#33!#34!#35!#36!#52!#53!#54!#85!#86", queryStr))
				replaceWithAlias(foundNode, "MH", "!#2!#5!#6!#7!#8!#9!#10!#14!#15!#16!#17!#18!#33!#34!#35!#36!#52!#53!#54!#85!#86", queryStr);
			}
			break;
		case 2:
			//looking for not element atom expressions: "!#1"
			listLength = 0;
			collectQueryStrings(node);
			// OR items are joined with commas in input order, so they must appear in the same
			// order as the pattern. For example, "#1,*" does not match the pattern "*,#1".
			StringBuffer queryStr = new StringBuffer();
			for(int i = 0; i < listLength; i++)
			{
				if(i > 0)	queryStr.append(",");
				queryStr.append(queryStrings[i]);
			}
			String joined = queryStr.toString();
			// The patterns are tried in the order AH, QH, XH, and the first match wins.
			if(!replaceWithAlias(node, "AH", "*,#1", joined)
				&& !replaceWithAlias(node, "QH", "#1,!#6", joined))
			{
				replaceWithAlias(node, "XH", "F,Cl,Br,I,#1", joined);
			}
			break;
		default:
			for(int i = 0; i < node.jjtGetNumChildren(); i++)
				applyQueryAliases((SimpleNode)node.jjtGetChild(i));
			break;
		}
	}
	
	/**
	 * On an exact match, stores code 136, allows any aromaticity, records the alias, and relabels
	 * the node so the rebuilt SMARTS carries the alias text.
	 */
	private boolean replaceWithAlias(SimpleNode node, String alias, String pattern, String queryStr)
	{
		if(pattern.equals(queryStr))
		{
			setQueryProp(I_ATOMSYMBOL, 136);
			setQueryProp(I_A, UNDEF);
			aliasString = alias;

			//modify tree node
			node.setId(3);
			node.setValue(alias);
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Decides the meaning of each bare "H" before the other passes run. Inside a kind-1 node, an
	 * "H" that follows an element node (or a child subtree that returned true) becomes an H count.
	 * An "H" before any such node becomes "#1" in compatibility mode. The return value tells later
	 * siblings whether an element was seen, but flags set inside nested non-kind-1 nodes are not
	 * passed back. With children C then H, the H becomes "H1"; an H on its own becomes "#1".
	 */
	private boolean processHydrogens(SimpleNode node, boolean connectorOcced)
	{
		if(node.getId() == 1)
		{
			for(int i = 0; i < node.jjtGetNumChildren(); i++)
			{
				SimpleNode child = (SimpleNode) node.jjtGetChild(i);
				if("H".equals(child.getValue()))
					setHydrogenNode(child, connectorOcced);
				else if(child.getId() == 6)
					connectorOcced = true;
				else
					connectorOcced = processHydrogens(child, connectorOcced);
			}
		}
		else
		{
			if("H".equals(node.getValue()))
				setHydrogenNode(node, connectorOcced);
			else
			{
				for(int i = 0; i < node.jjtGetNumChildren(); i++)
					processHydrogens((SimpleNode) node.jjtGetChild(i), connectorOcced);
			}
		}
		return connectorOcced;
	}

	/**
	 * Rewrites the node in place, either as the property "H1" or as the element "#1".
	 */
	private void setHydrogenNode(SimpleNode node, boolean connectorOcced)
	{
		if(connectorOcced || ! marvinCompMode)
		{
			node.setId(5);
			node.setValue("H1");
		}
		else
		{
			//compatibility mode: "H" is taken as atom number 1
			node.setId(6);
			node.setValue("#1");
		}
	}

	/**
	 * Converts both kinds of parser failure into an IllegalArgumentException that carries the
	 * source text and the parser's message.
	 */
	private static String query(SmartsAtomQuerifier querifier, MolAtom atom, String source)
	{
		try
		{
			return querify(querifier, atom, source);
		}
		catch(ParseException ex)
		{
			throw new IllegalArgumentException("Error in smarts atom expression '" + source + "':\n" + ex.getMessage());
		}
		catch(TokenMgrError ex)
		{
			throw new IllegalArgumentException("Error in smarts atom expression '" + source + "':\n" + ex.getMessage());
		}
	}

	/**
	 * Compacts atomNumbers in place, keeping first occurrences and shrinking listLength. i2 is
	 * stepped back so the element shifted into its place is checked too. With length 4, [6,7,6,6]
	 * becomes [6,7] with length 2.
	 */
	private void removeDuplicateNumbers()
	{
		for (int i1 = 0; i1 < listLength; i1++)
		{
			for (int i2 = i1+1; i2 < listLength; i2++)
			{
				if(atomNumbers[i1] == atomNumbers[i2])
				{
					System.arraycopy(atomNumbers,i2+1,atomNumbers,i2,listLength-i2);
					listLength--;
					i2--;
				}
			}
		}
	}

	/**
	 * Initializes to UNDEF for every property.
	 */
	private void initQueryProps(int atno)
	{
		queryProps = new int[INITIALIZEDLENGTH];
		// Index 0 is skipped because the line below always sets it.
		for(int i = 1; i < INITIALIZEDLENGTH; i++)
			queryProps[i] = UNDEF;
		// Only an atomic number strictly between 0 and the element count seeds the slot. Any other
		// value, such as 0, leaves it unset.
		queryProps[I_ATOMSYMBOL] = atno > 0 && atno < PeriodicSystem.getElementCount() ? atno : UNDEF;
	}

	/**
	 * Returns true if the key is a SMARTS property that is set,
	 * or is not a known SMARTS property.
	 */
	private boolean isQueryKeySet(String key)
	{
		// Maps the key through propIndexOf, so a bare "r" checks the capital-R slot, the same slot
		// applyAtomPrimitive fills for it.
		int index = propIndexOf(key);
		if(index != -1)
			return isPropSet(index);
		else //Maybe a queryProp, what can be arbitrary
			return true;
	}

	/**
	 * Returns the initialized state of the desired query property.
	 * @param which the code of the property
	 */
	private boolean isPropSet(int which)
	{
		// Here a value of 3 counts as unset, but setQueryProp still refuses to overwrite it,
		// because that method only replaces UNDEF, or 0 for I_A.
		if(which == I_A)
			return queryProps[which] != UNDEF && queryProps[which] != 3;	//ANY value
		else
			return queryProps[which] != UNDEF;
	}

	/**
	 * Method for setting smarts atom properties.
	 * Returns true if successfull.
	 */
	private boolean setQueryProp(int which, int value)
	{
		// The first value wins for every slot, and later calls return false unless one of the
		// special cases below applies.
		if(queryProps[which] == UNDEF)
		{
			queryProps[which] = value;
			return true;
		}
		else if(which == I_A)
		{
			// For I_A, a stored 0 may be replaced, and a request for 0 is reported as success
			// without changing the slot.
			if(queryProps[I_A] == 0)
			{
				queryProps[I_A] = value;
				return true;
			}
			else if(value == 0)
				return true;
		}
		//instructions regarding atom type
		else if(which == I_ATOMSYMBOL)
		{
			// Code 131 gives way to any later value other than 1, 128 or 129. A later 131 is
			// accepted silently unless the slot holds 1, 128 or 129. For example, "*" then "C"
			// stores 6, while "C" then "*" keeps 6 and returns true.
			int actualValue = queryProps[which];
			if(actualValue == 131 && (value != 1 && value != 129 && value != 128))
			{
				queryProps[I_ATOMSYMBOL] = value;
				return true;
			}
			else if(value == 131 && (actualValue != 1 && actualValue != 129 && actualValue != 128))
				return true;
		}
		return false;
	}

	/**
	 * Applies parsed properties to the atom object.
	 */
	private void applyToAtom(MolAtom atom)
	{
		// Code 131 is never written to the atom. Codes 128 and 129 also pass the list array with
		// its used length, and 136 also passes the alias.
		int code = queryProps[I_ATOMSYMBOL];
		if(code != UNDEF && code != 131)
		{
			atom.setAtno(code);
			if(code == 128 || code == 129)
				atom.setList(atomNumbers, listLength);
			else if(code == 136)
			{
				atom.setAtno(136);
				atom.setAliasstr(aliasString);
			}
		}

		if(isPropSet(I_MASS))
			atom.setMassno(queryProps[I_MASS]);
		if(isPropSet(I_CHARGE))
			atom.setCharge(queryProps[I_CHARGE]);
		if(isPropSet(I_V))
			atom.setValenceProp(queryProps[I_V]);
		if(isPropSet(I_MAP))
			atom.setAtomMap(queryProps[I_MAP]);

		// Written whenever it is not UNDEF, including 3, which isPropSet treats as unset.
		if(queryProps[I_A] != UNDEF)
			atom.setQueryAromaticity(queryProps[I_A]);

		// The remaining counts are stored as named query properties keyed by their SMARTS letter.
		applyNamedProp(I_HCAPITAL, "H", atom);
		applyNamedProp(I_HSMALL, "h", atom);
		applyNamedProp(I_RCAPITAL, "R", atom);
		applyNamedProp(I_RSMALL, "r", atom);
		applyNamedProp(I_X, "X", atom);
		applyNamedProp(I_D, "D", atom);
	}

	/**
	 * Copies valid prop query to atom.
	 */
	private void applyNamedProp(int which, String name, MolAtom atom)
	{
		if(queryProps[which] != UNDEF)
			atom.setQProp(name, queryProps[which]);
	}

	/**
	 * Returns the constant for a certain query property.
	 * @return the constant or -1 if this is not identified.
	 */
	private int propIndexOf(String key)
	{
		// Maps a key by its first character only, so "R" and "R2" share a slot. A bare "r" maps to
		// capital R and "r5" maps to small r. The key must not be empty.
		char ch = key.charAt(0);
		switch(ch){
			case 'R': return I_RCAPITAL;
			case 'X': return I_X;
			case 'D': return I_D;
			case 'H': return I_HCAPITAL;
			case 'h': return I_HSMALL;
			case 'A':
			case 'a': return I_A;
			case 'r':
				if(key.length() == 1)
					return I_RCAPITAL;
				else 
					return I_RSMALL;
			case 'v': return I_V;
			case '-':
			case '+': return I_CHARGE;
			case '0': case '1': case '2': case '3': case '4':
			case '5': case '6': case '7': case '8': case '9':
				return I_MASS;
			case ':': return I_MAP;
			default: return -1;
		}
	}

	/**
	 * Returns the text with every space character removed, or null when nothing remains, as for ""
	 * or "   ".
	 */
	private String removeSpaces(String as)
	{
		as.replace(" ", "");
		char[] acharacters = as.toCharArray();
		StringBuffer buffer = new StringBuffer();
		int i = 0;
		while(i < acharacters.length)
		{
			if(acharacters[i] != ' ')
				buffer.append(acharacters[i]);
			i++;
		}
		return buffer.length() == 0 ? null : buffer.toString();
	}

	/**
	 * A non-negative valence counts as a SMARTS property unless "v" appears in the excluding
	 * string. Otherwise the check is deferred to QueryUtil.hasQueryProp with "c" prefixed to the
	 * exclusions.
	 */
	public static final boolean hasSMARTSPropsExcluding(MolAtom atom, String excluding)
	{
		if(atom.getValenceProp() >= 0 && excluding.indexOf("v") < 0)
			return true;
		return QueryUtil.hasQueryProp(atom, "c"+excluding);
	}

	public static final boolean hasSMARTSProps(MolAtom atom)
	{
		return hasSMARTSPropsExcluding(atom, "");
	}

	/**
	 * Trims the query and wraps it in brackets, so " C " becomes "[C]". It then asks the SMILES
	 * import module to parse it and merges the parsed atom's properties into the given atom. If
	 * the module returns null or cannot be loaded, it falls back to setQuerystr with the bracketed
	 * text. A null query goes straight to setQuerystr, which ignores it.
	 */
	public static void setSMARTS(MolAtom atom, String query) throws SecurityException
	{
		if(query != null)
		{
			query = query.trim();
			if(!query.startsWith("["))
				query = "[" + query;
			if(!query.endsWith("]"))
				query += "]";
			try
			{
				CallbackIface smilesImport = (CallbackIface)MFileFormat.SMILES.createImportModule();
				MolAtom parsedAtom = (MolAtom)smilesImport.callback("readSmartsAtom", query);
				if(parsedAtom != null)
				{
					ExtraAtomProperties.mergeProperties(parsedAtom, atom);
					return;
				}
			}
			catch(MolFormatException ex)
			{
				System.err.println("Cannot load SmilesImport module\n");
			}
		}
		setQuerystr(atom, query);
	}

	/**
	 * Takes effect only if it is called before parsing, because the passes read the flag while
	 * they run.
	 */
	public void setMarvinCompMode(boolean marvinCompMode)
	{
		this.marvinCompMode = marvinCompMode;
	}

	/**
	 * compMode 1 switches compatibility mode off, and any other value keeps it on. A null query
	 * leaves the atom untouched. "[]" is stored as it is without parsing, and an empty string or
	 * an empty parse result clears the query string to null. Parse errors surface as
	 * IllegalArgumentException from query.
	 */
	public static void setQuerystr(MolAtom atom, String query, int compMode)
	{
		if(query != null)
		{
			String queryString = null;
			if(query != null && !"[]".equals(query) && !"".equals(query))
			{
				SmartsAtomQuerifier q = new SmartsAtomQuerifier();
				if( compMode == 1 )
				{
					q.setMarvinCompMode(false);
				}
				queryString = SmartsAtomQuerifier.query(q, atom, query);
			}
			else
				queryString = query;
			atom.setQueryString((queryString != null && queryString.length() != 0) ? queryString : null);
		}
	}

	/**
	 * Passes compMode 0, so compatibility mode stays on.
	 */
	public static void setQuerystr(MolAtom atom, String query)
	{
		setQuerystr(atom, query, 0);
	}
}
