/*
 * Sorts XML-based input among the "cml", "mrv" and "svg" candidates by classifying each line's
 * leading tags. classifyLine tests for an XML declaration, a cml root, an mhead tag, an mdocument,
 * molecule or reaction tag, and an svg tag, in that order. After each match it cuts the text up to
 * the first '>' so a later tag on the same line is also seen, and the last match wins.
 * tryToRecognize stays open after a line-1 declaration and decides at the first recognised tag.
 */
package beldetia.formats.recognizer;

import beldetia.formats.MFileFormat;

public class CMLRecognizer extends Recognizer{

	/**
	 * Line kinds returned by classifyLine; -1 means no tag matched.
	 */
	private static int XMLDECL = 0;
	private static int CMLROOT = 1;
	private static int MRV_TAG = 2;
	private static int SVG_TAG = 3;

	private boolean undecided = true;
	private boolean sawXmlDecl = false;

	public CMLRecognizer(String format) {

	}

	@SuppressWarnings("Duplicates")
	public void tryToRecognize(String line, int lineNo, RecognizerList recognizers) {

		int xmlType = classifyLine(line);

		if(xmlType == XMLDECL){
			if(lineNo ==1){
				// A line-1 declaration narrows the list through MFileFormat.F_XML but leaves
				// undecided true, so a root tag on a later line can still decide.
				recognizers.removeAllExcept(MFileFormat.F_XML, MFileFormat.F_XML);
				sawXmlDecl = true;
			}
			else{
				//not a CML
				recognizers.remove("cml");
				recognizers.remove("mrv");
				recognizers.remove("svg");
				undecided = false;
			}
		}
		else if(xmlType == CMLROOT || xmlType == MRV_TAG){
			// A cml root or an mdocument, molecule or reaction tag keeps both "mrv" and "cml",
			// while an mhead tag keeps only "mrv".
			recognizers.removeAllExcept(xmlType == CMLROOT ? "mrv cml" : "mrv");
			undecided = false;
		}
		else if(xmlType == SVG_TAG){
			recognizers.removeAllExcept("svg");
			undecided = false;
		}
		else if(!sawXmlDecl){
			//not a CML
			recognizers.remove("cml");
			recognizers.remove("mrv");
			recognizers.remove("svg");
			undecided = false;
		}


	}

	private int classifyLine(String line){
		String lowerLine = line.toLowerCase().trim();
		StringBuffer sb = new StringBuffer(lowerLine);
		int indexOf, toRet = -1;

		// Example: if isXMLHeaderLine accepts "<?xml version="1.0"?><cml>", the text is cut after
		// the declaration's '>', and the remaining "<cml>" turns the result into CMLROOT.
		if(RecognizerUtil.isXMLHeaderLine(sb.toString())){
			toRet = XMLDECL;
			indexOf = sb.indexOf(">");
			if(indexOf > -1)
				sb.delete(0,indexOf+1);
		}

		if(isCmlLine(sb.toString())){
			toRet = CMLROOT;
			indexOf = sb.indexOf(">");
			if(indexOf > -1)
				sb.delete(0,indexOf+1);
		}

		if(isMrvHeaderLine(sb.toString())){
			toRet = MRV_TAG;
			indexOf = sb.indexOf(">");
			if(indexOf > -1)
				sb.delete(0,indexOf+1);
		}

		if(isMrvLine(sb.toString())){
			toRet = CMLROOT;
			indexOf = sb.indexOf(">");
			if(indexOf > -1)
				sb.delete(0,indexOf+1);
		}

		if(isSvgLine(sb.toString())){
			toRet = SVG_TAG;
			indexOf = sb.indexOf(">");
			if(indexOf > -1)
				sb.delete(0,indexOf+1);
		}

		return toRet;
	}

	public boolean needsMore() {
		return undecided;
	}

	private static boolean isCmlLine(String line) {
		String ln = line.trim().toLowerCase();

		return ln.startsWith("<cml>") || ln.startsWith("<cml ");
	}

	private static boolean isMrvHeaderLine(String line) {
		String ln = line.trim().toLowerCase();

		return ln.startsWith("<mhead>") || ln.startsWith("<mhead ");
	}

	private static boolean isMrvLine(String line) {
		String ln = line.trim().toLowerCase();

		return ln.startsWith("<mdocument>") || ln.startsWith("<mdocument ") ||
				ln.startsWith("<molecule>") || ln.startsWith("<molecule ") ||
				ln.startsWith("<reaction>") || ln.startsWith("<reaction ");
	}

	private static boolean isSvgLine(String line){
		String ln = line.trim().toLowerCase();

		// Unlike the other tag tests, this one does not check the character after "<svg".
		return ln.startsWith("<svg");
	}

}
