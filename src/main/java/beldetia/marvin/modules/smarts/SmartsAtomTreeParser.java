/*
 * Parses a SMARTS atom expression into a tree of SimpleNode objects through recursive-descent
 * methods, one per grammar rule. Each rule opens a node scope on the shared jjtree stack and, when
 * closed, gathers the nodes its sub-rules pushed as children. Tokens come from the token manager
 * into one linked list starting at token, and both consumption and lookahead walk and extend this
 * list. The lookahead methods scan ahead with a separate cursor without consuming anything. On a
 * syntax error, generateParseException rebuilds the set of expected tokens from recorded choice
 * points and replays the recorded lookaheads.
 */
package beldetia.marvin.modules.smarts;

import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

public class SmartsAtomTreeParser implements SmartsAtomTreeParserConstants, SmartsAtomTreeParserTreeConstants {

  /**
   * Stack of open and finished nodes; closing a scope pops the nodes pushed since it opened, makes
   * them children of the scope's node, and pushes that node.
   */
  protected JJTSmartsAtomTreeParserState jjtree = new JJTSmartsAtomTreeParserState();
  public SmartsAtomTreeParserTokenManager token_source;
  SimpleCharStream charStream;
  /**
   * Last consumed token; its next chain holds tokens already fetched by peeking or lookahead, so
   * later consumption reuses them instead of reading input again.
   */
  public Token token;
  public Token jj_nt;
  /**
   * Kind of the token after token, or -1 when not yet known; every consume or advance resets it so
   * the next peek fetches again.
   */
  private int nextKind;
  /**
   * Scan cursor for lookahead; lookaheadLimit is the furthest token reached, and lookaheadCount is
   * how many more tokens past the limit the scan may still match.
   */
  private Token lookaheadToken;
  private Token lookaheadLimit;
  private int lookaheadCount;
  
  /**
   * Interactive loop on standard input: each bracketed expression typed is parsed and its tree
   * dumped until the input ends.
   */
  public static void main(String args[]) throws ParseException {
    SmartsAtomTreeParser parser = new SmartsAtomTreeParser(System.in);
    parser.ExpressionList();
  }
  
  /**
   * Returns the root of the parsed tree; because of the unwrapping in SmartsAtomExpression this
   * may be the only child rather than a node of type 1.
   */
  public SimpleNode parseSmartsAtomExpression() throws ParseException {
    return SmartsAtomExpression();
  }
  
  /**
   * Parses expressions for as long as the next token has kind 5, then requires kind 0 to end the
   * input.
   */
  final public void ExpressionList() throws ParseException {
  SimpleNode jjtn000 = new SimpleNode(0);
  boolean jjtc000 = true;
  jjtree.openNodeScope(jjtn000);
  try {
      System.out.println("Please type a SMARTS atom expression in \"[\" \"]\" followed by enter or ^D to quit:");
      System.out.println("");
      label_1:
      while (true) {
        switch ((nextKind==-1)?peekNextKind():nextKind) {
        case 5:{
          ;
          break;
          }
        default:
          // Stamping the choice point with the current position lets an error at this token list
          // kind 5 among the expected tokens.
          choiceTokenIndex[0] = tokenIndex;
          break label_1;
        }
        SmartsAtomExpression().dump(" ", false) ;
      System.out.println("");
      System.out.println("Please type a SMARTS atom expression in \"[\" \"]\" followed by enter or ^D to quit:");
      System.out.println("");
      }
    consumeToken(0);
    } catch (Throwable jjte000) {
    if (jjtc000) {
      jjtree.clearNodeScope(jjtn000);
      jjtc000 = false;
    } else {
      jjtree.popNode();
    }
    if (jjte000 instanceof RuntimeException) {
      {if (true) throw (RuntimeException)jjte000;}
    }
    if (jjte000 instanceof ParseException) {
      {if (true) throw (ParseException)jjte000;}
    }
    {if (true) throw (Error)jjte000;}
    } finally {
    if (jjtc000) {
      jjtree.closeNodeScope(jjtn000, true);
    }
    }
  }

  /**
   * Both alternatives start with kind 5. The first parses the fixed sequence: optional isotope, a
   * kind-9 token, optional charge, optional map, then kind 6. The second parses kind-18-separated
   * OR expressions with an optional map.
   */
  final public SimpleNode SmartsAtomExpression() throws ParseException {
  SimpleNode jjtn000 = new SimpleNode(1);
  boolean jjtc000 = true;
  jjtree.openNodeScope(jjtn000);
  try {
      // The lookahead over up to 6 tokens decides between the forms, since a single token of
      // lookahead cannot tell them apart.
      if (lookaheadBracketAtom(6)) {
        consumeToken(5);
        switch ((nextKind==-1)?peekNextKind():nextKind) {
        case 7:{
          Isotope();
          break;
          }
        default:
          choiceTokenIndex[1] = tokenIndex;
          break;
        }
        H_Atom();
        switch ((nextKind==-1)?peekNextKind():nextKind) {
        case 24:{
          Charge();
          break;
          }
        default:
          choiceTokenIndex[2] = tokenIndex;
          break;
        }
        switch ((nextKind==-1)?peekNextKind():nextKind) {
        case 12:{
          Map();
          break;
          }
        default:
          choiceTokenIndex[3] = tokenIndex;
          break;
        }
        consumeToken(6);
      } else {
        switch ((nextKind==-1)?peekNextKind():nextKind) {
        case 5:{
          consumeToken(5);
          ORExpression();
          label_2:
          while (true) {
            switch ((nextKind==-1)?peekNextKind():nextKind) {
            case 18:{
              ;
              break;
              }
            default:
              choiceTokenIndex[4] = tokenIndex;
              break label_2;
            }
            consumeToken(18);
            ORExpression();
          }
          switch ((nextKind==-1)?peekNextKind():nextKind) {
          case 12:{
            Map();
            break;
            }
          default:
            choiceTokenIndex[5] = tokenIndex;
            break;
          }
          consumeToken(6);
          break;
          }
        default:
          choiceTokenIndex[6] = tokenIndex;
          // consumeToken(-1) never matches, so it restores the position and throws the detailed
          // exception built from the choice points; the following throw only satisfies the
          // compiler's flow rules.
          consumeToken(-1);{if (true) throw new ParseException();}
        }
      }
    // The node is closed with all its children first, then dropped in favour of its child when it
    // has only one. For example, a single OR expression is returned as is, not wrapped.
    jjtree.closeNodeScope(jjtn000, true); jjtc000 = false;
    if (jjtn000.jjtGetNumChildren() > 1) {
      {if (true) return jjtn000;}
    } else {
      {if (true) return (SimpleNode)jjtn000.jjtGetChild(0);}
    }
    } catch (Throwable jjte000) {
    if (jjtc000) {
      jjtree.clearNodeScope(jjtn000);
      jjtc000 = false;
    } else {
      jjtree.popNode();
    }
    if (jjte000 instanceof RuntimeException) {
      {if (true) throw (RuntimeException)jjte000;}
    }
    if (jjte000 instanceof ParseException) {
      {if (true) throw (ParseException)jjte000;}
    }
    {if (true) throw (Error)jjte000;}
    } finally {
    if (jjtc000) {
      jjtree.closeNodeScope(jjtn000, true);
    }
    }
    // Never reached. Java's definite-return check cannot see through the if (true) wrappers above.
    throw new Error("Missing return statement in function");
  }

  /**
   * Parses AND expressions separated by kind 19. The node of type 2 is kept only if it gets more
   * than one child; otherwise the single child stays on the stack unwrapped.
   */
  final public void ORExpression() throws ParseException {
  SimpleNode jjtn000 = new SimpleNode(2);
  boolean jjtc000 = true;
  jjtree.openNodeScope(jjtn000);
  try {
    ANDExpression();
    label_3:
    while (true) {
      switch ((nextKind==-1)?peekNextKind():nextKind) {
      case 19:{
        ;
        break;
        }
      default:
        choiceTokenIndex[7] = tokenIndex;
        break label_3;
      }
      consumeToken(19);
      ANDExpression();
    }
    } catch (Throwable jjte000) {
    if (jjtc000) {
      jjtree.clearNodeScope(jjtn000);
      jjtc000 = false;
    } else {
      jjtree.popNode();
    }
    if (jjte000 instanceof RuntimeException) {
      {if (true) throw (RuntimeException)jjte000;}
    }
    if (jjte000 instanceof ParseException) {
      {if (true) throw (ParseException)jjte000;}
    }
    {if (true) throw (Error)jjte000;}
    } finally {
    if (jjtc000) {
      // The arity condition means an input like one primitive yields just that primitive, while
      // two joined by kind 19 yield a type-2 node with two children.
      jjtree.closeNodeScope(jjtn000, jjtree.nodeArity() > 1);
    }
    }
  }

  /**
   * Primitives joined by an optional kind-17 token, so adjacent primitives with no operator are
   * also combined; it uses node type 1, the same type as the expression root, and is kept only
   * with more than one child.
   */
  final public void ANDExpression() throws ParseException {
  SimpleNode jjtn000 = new SimpleNode(1);
  boolean jjtc000 = true;
  jjtree.openNodeScope(jjtn000);
  try {
    SMARTSPrimitive();
    // A two-token lookahead checks for an optional kind 17 followed by a full primitive before
    // committing to another iteration.
    while (lookaheadAndOperator(2)) {
      switch ((nextKind==-1)?peekNextKind():nextKind) {
      case 17:{
        consumeToken(17);
        break;
        }
      default:
        choiceTokenIndex[8] = tokenIndex;
        break;
      }
      SMARTSPrimitive();
    }
    } catch (Throwable jjte000) {
    if (jjtc000) {
      jjtree.clearNodeScope(jjtn000);
      jjtc000 = false;
    } else {
      jjtree.popNode();
    }
    if (jjte000 instanceof RuntimeException) {
      {if (true) throw (RuntimeException)jjte000;}
    }
    if (jjte000 instanceof ParseException) {
      {if (true) throw (ParseException)jjte000;}
    }
    {if (true) throw (Error)jjte000;}
    } finally {
    if (jjtc000) {
      jjtree.closeNodeScope(jjtn000, jjtree.nodeArity() > 1);
    }
    }
  }

  /**
   * The first branch handles a kind-16 token of two characters followed by a kind-7 token. For
   * example, tokens "Cv" and "4" become an atom node "C" and a property node "v4" under a type-1
   * node, just as if they had been joined with an AND.
   */
  final public void SMARTSPrimitive() throws ParseException {
  // The lookahead with an unlimited budget confirms the kind-16 then kind-7 pair; the character
  // tests then require the first letter to be in the first list and the second character in the
  // second list.
  if (lookaheadSymbolDigitPair(Integer.MAX_VALUE) && getToken(1).image.length() == 2 && "CNOPSFIcnopsfiHBKVYWUhbkvywu".indexOf(getToken(1).image.charAt(0)) != -1
      && "AaHhRr-+DvX".indexOf(getToken(1).image.charAt(1)) != -1) {
      // a two-letter symbol followed by a number is split into an atom symbol
      // and a property (second letter plus number), joined by AND
      Token first = consumeToken(16);
      Token second = consumeToken(7);
      
      SimpleNode jjtn000 = new SimpleNode(1);
      
      SimpleNode n0 = new SimpleNode(6);
      n0.setValue(first.image.substring(0,1));
      
      SimpleNode n1 = new SimpleNode(5);
      n1.setValue(first.image.charAt(1) + second.image);
      jjtn000.jjtAddChild(n0, 0);
      n0.jjtSetParent(jjtn000);
      jjtn000.jjtAddChild(n1, 1);
      n1.jjtSetParent(jjtn000);
      // The hand-built node is pushed directly, with no scope of its own, so the enclosing AND or
      // OR scope collects it like any other primitive.
      jjtree.pushNode(jjtn000);
    } else {
      // Kinds 7, 9, 10, 11 and 24 go to Query, 21 to Recursive, 15 to Chiral and 16 to AtomSymbol;
      // kind 20 is handled inline.
      switch ((nextKind==-1)?peekNextKind():nextKind) {
      case 7:
      case 9:
      case 10:
      case 11:
      case 24:{
        Query();
        break;
        }
      case 21:{
        Recursive();
        break;
        }
      case 15:{
        Chiral();
        break;
        }
      case 16:{
        AtomSymbol();
        break;
        }
      case 20:{
        consumeToken(20);
        // Kind 20 wraps the following primitive in a type-4 node with exactly one child; the
        // recursion allows repeated kind-20 prefixes to nest.
        SimpleNode jjtn001 = new SimpleNode(4);
        boolean jjtc001 = true;
        jjtree.openNodeScope(jjtn001);
        try {
          SMARTSPrimitive();
        } catch (Throwable jjte001) {
    if (jjtc001) {
      jjtree.clearNodeScope(jjtn001);
      jjtc001 = false;
    } else {
      jjtree.popNode();
    }
    if (jjte001 instanceof RuntimeException) {
      {if (true) throw (RuntimeException)jjte001;}
    }
    if (jjte001 instanceof ParseException) {
      {if (true) throw (ParseException)jjte001;}
    }
    {if (true) throw (Error)jjte001;}
        } finally {
    if (jjtc001) {
      jjtree.closeNodeScope(jjtn001, 1);
    }
        }
        break;
        }
      default:
        choiceTokenIndex[9] = tokenIndex;
        consumeToken(-1);{if (true) throw new ParseException();}
      }
    }
  }

  /**
   * Dispatches only and creates no node; each target pushes its own type-5 node.
   */
  final public void Query() throws ParseException {
    switch ((nextKind==-1)?peekNextKind():nextKind) {
    case 24:{
      Charge();
      break;
      }
    case 7:{
      Isotope();
      break;
      }
    case 9:
    case 10:
    case 11:{
      QueryProp();
      break;
      }
    default:
      choiceTokenIndex[10] = tokenIndex;
      consumeToken(-1);{if (true) throw new ParseException();}
    }
  }

  /**
   * Produces a type-5 node whose value is the image of the kind-9, 10 or 11 token.
   */
  final public void QueryProp() throws ParseException {
  SimpleNode jjtn000 = new SimpleNode(5);
  boolean jjtc000 = true;
  jjtree.openNodeScope(jjtn000);
  Token tok;
  try {
    switch ((nextKind==-1)?peekNextKind():nextKind) {
    case 11:{
      tok = consumeToken(11);
      break;
      }
    case 10:{
      tok = consumeToken(10);
      break;
      }
    case 9:{
      tok = consumeToken(9);
      break;
      }
    default:
      choiceTokenIndex[11] = tokenIndex;
      consumeToken(-1);{if (true) throw new ParseException();}
    }
    jjtree.closeNodeScope(jjtn000, true); jjtc000 = false;
    jjtn000.setValue(tok.image);
    } finally {
    if (jjtc000) {
      jjtree.closeNodeScope(jjtn000, true);
    }
    }
  }

  /**
   * Joins consecutive kind-7 tokens into one value, for example "1" and "3" into "13". The
   * do-while runs at least once, so sb is set before it is used.
   */
  final public void Isotope() throws ParseException {
  SimpleNode jjtn000 = new SimpleNode(5);
  boolean jjtc000 = true;
  jjtree.openNodeScope(jjtn000);
  StringBuffer sb = null;
  try {
    Token tok;
    do {
      tok = consumeToken(7);
      if(sb==null) {
        sb = new StringBuffer();
      }
      sb.append(tok.image);
    } while (lookaheadIsotopeRest(2));
    jjtree.closeNodeScope(jjtn000, true); jjtc000 = false;
    
    jjtn000.setValue(sb.toString());
    } finally {
    if (jjtc000) {
      jjtree.closeNodeScope(jjtn000, true);
    }
    }
  }

  /**
   * Produces a type-6 node holding the image of the kind-16 token.
   */
  final public void AtomSymbol() throws ParseException {
  SimpleNode jjtn000 = new SimpleNode(6);
  boolean jjtc000 = true;
  jjtree.openNodeScope(jjtn000);
  Token tok;
  try {
    tok = consumeToken(16);
    jjtree.closeNodeScope(jjtn000, true); jjtc000 = false;
    jjtn000.setValue(tok.image);
    } finally {
    if (jjtc000) {
      jjtree.closeNodeScope(jjtn000, true);
    }
    }
  }

  /**
   * Produces a type-7 node holding the image of the kind-15 token.
   */
  final public void Chiral() throws ParseException {
  SimpleNode jjtn000 = new SimpleNode(7);
  boolean jjtc000 = true;
  jjtree.openNodeScope(jjtn000);
  Token tok;
  try {
    tok = consumeToken(15);
    jjtree.closeNodeScope(jjtn000, true); jjtc000 = false;
    jjtn000.setValue(tok.image);
    } finally {
    if (jjtc000) {
      jjtree.closeNodeScope(jjtn000, true);
    }
    }
  }

  /**
   * After the kind-21 token, the raw text up to the matching close is read and stored in a type-8
   * node.
   */
  final public void Recursive() throws ParseException {
  SimpleNode jjtn000 = new SimpleNode(8);
  boolean jjtc000 = true;
  jjtree.openNodeScope(jjtn000);
  StringBuffer sb;
  try {
    consumeToken(21);
    sb = readRecursiveBody();
    jjtree.closeNodeScope(jjtn000, true); jjtc000 = false;
    // Removes the last character of the collected text, which comes from the closing token that
    // ended readRecursiveBody.
    sb.setLength(sb.length() - 1);
    jjtn000.setValue(sb.toString());
    } finally {
    if (jjtc000) {
      jjtree.closeNodeScope(jjtn000, true);
    }
    }
  }

  /**
   * Skips the kind-12 token and joins the kind-7 tokens that follow into the type-9 node's value,
   * in the same way as Isotope.
   */
  final public void Map() throws ParseException {
  SimpleNode jjtn000 = new SimpleNode(9);
  boolean jjtc000 = true;
  jjtree.openNodeScope(jjtn000);
  StringBuffer sb = null;
  try {
    Token tok;
    consumeToken(12);
    do {
      tok = consumeToken(7);
      if(sb==null) {
        sb = new StringBuffer();
      }
      sb.append(tok.image);
    } while (lookaheadMapRest(2));
    jjtree.closeNodeScope(jjtn000, true); jjtc000 = false;
    
    jjtn000.setValue(sb.toString());
    } finally {
    if (jjtc000) {
      jjtree.closeNodeScope(jjtn000, true);
    }
    }
  }

  /**
   * The kind-9 token in the bracket form becomes a type-6 node, the same type AtomSymbol produces,
   * so later code sees it as an atom symbol.
   */
  final public void H_Atom() throws ParseException {
  SimpleNode jjtn000 = new SimpleNode(6);
  boolean jjtc000 = true;
  jjtree.openNodeScope(jjtn000);
  Token tok;
  try {
    tok = consumeToken(9);
    jjtree.closeNodeScope(jjtn000, true); jjtc000 = false;
    jjtn000.setValue(tok.image);
    } finally {
    if (jjtc000) {
      jjtree.closeNodeScope(jjtn000, true);
    }
    }
  }

  /**
   * A repeated sign is normalised to sign plus count, for example "+++" to "+3". Images such as
   * "+2" or "+" are kept unchanged.
   */
  final public void Charge() throws ParseException {
  SimpleNode jjtn000 = new SimpleNode(5);
  boolean jjtc000 = true;
  jjtree.openNodeScope(jjtn000);
  Token tok;
  try {
    tok = consumeToken(24);
    jjtree.closeNodeScope(jjtn000, true); jjtc000 = false;
    if(tok.image.length()>1 && !Character.isDigit(tok.image.charAt(1))) {
      jjtn000.setValue(tok.image.charAt(0)+Integer.toString(tok.image.length()));
    } else {
      jjtn000.setValue(tok.image);
    }
    } finally {
    if (jjtc000) {
      jjtree.closeNodeScope(jjtn000, true);
    }
    }
  }

  // reads raw tokens up to the matching closing parenthesis of a recursive expression
  StringBuffer readRecursiveBody() throws ParseException {
    StringBuffer sb = new StringBuffer();
    Token tok;
    int depth = 1;
    do {
      tok = getNextToken();
      if(tok.image.length()==0) {
        throw new ParseException("\")\" expected after $("+sb);
      }
      sb.append(tok.image);
      if(tok.kind==22 || tok.kind==21) {
        depth++;
      }
    } while (tok.kind!=23 || --depth!=0);
    return sb;
  }
  
  /**
   * Scan methods return true on a mismatch, hence the negation. Reaching the budget of xla matched
   * tokens unwinds through LookaheadSuccess, which also counts as a match. The finally block
   * records the scan in slot 0 so error reporting can replay it.
   */
  final private boolean lookaheadBracketAtom(int xla)
  {
    this.lookaheadCount = xla;
    this.lookaheadToken = this.lookaheadLimit = token;

    try
    {
      return !lookaheadBracketBody();
    }
    catch(LookaheadSuccess ls)
    {
      return true;
    }
    finally
    {
      this.pushLookahead(0, xla);
    }
  }

  /**
   * Same pattern as lookaheadBracketAtom for the optional operator and following primitive,
   * recorded in slot 1.
   */
  final private boolean lookaheadAndOperator(int xla)
  {
    this.lookaheadCount = xla;
    this.lookaheadToken = this.lookaheadLimit = token;

    try
    {
      return !lookaheadAndPrimitive();
    }
    catch(LookaheadSuccess ls)
    {
      return true;
    }
    finally
    {
      this.pushLookahead(1, xla);
    }
  }

  /**
   * Called with Integer.MAX_VALUE, so the budget never runs out and success comes only from every
   * token in the scan matching; recorded in slot 2.
   */
  final private boolean lookaheadSymbolDigitPair(int xla)
  {
    this.lookaheadCount = xla;
    this.lookaheadToken = this.lookaheadLimit = token;

    try
    {
      return !lookaheadSymbolDigit();
    }
    catch(LookaheadSuccess ls)
    {
      return true;
    }
    finally
    {
      this.pushLookahead(2, xla);
    }
  }

  /**
   * Checks whether another kind-7 token follows, to continue Isotope's loop; recorded in slot 3.
   */
  final private boolean lookaheadIsotopeRest(int xla)
  {
    this.lookaheadCount = xla;
    this.lookaheadToken = this.lookaheadLimit = token;

    try
    {
      return !lookaheadIsotopeToken();
    }
    catch(LookaheadSuccess ls)
    {
      return true;
    }
    finally
    {
      this.pushLookahead(3, xla);
    }
  }

  /**
   * Checks whether another kind-7 token follows, to continue Map's loop; recorded in slot 4.
   */
  final private boolean lookaheadMapRest(int xla)
  {
    this.lookaheadCount = xla;
    this.lookaheadToken = this.lookaheadLimit = token;

    try
    {
      return !lookaheadMapDigit();
    }
    catch(LookaheadSuccess ls)
    {
      return true;
    }
    finally
    {
      this.pushLookahead(4, xla);
    }
  }

  final private boolean lookaheadRecursive()
  {
    if (lookaheadRecursiveStart())
    {
      return true;
    }

    return false;
  }

  final private boolean lookaheadIsotopeToken()
  {
    if (scanToken(7))
    {
      return true;
    }

    return false;
  }

  final private boolean lookaheadChiral()
  {
    if (lookaheadChiralToken())
    {
      return true;
    }

    return false;
  }

  /**
   * Matches one or more kind-7 tokens. After the first, it keeps scanning until a mismatch and
   * then rewinds the cursor to just before the token that failed.
   */
  final private boolean lookaheadIsotopeDigits()
  {
    if (lookaheadIsotopeToken())
    {
      return true;
    }

    Token oldToken;

    do
    {
      oldToken = this.lookaheadToken;
    } while (!lookaheadIsotopeToken());
    this.lookaheadToken = oldToken;

    return false;
  }

  final private boolean lookaheadAtomSymbol()
  {
    if (lookaheadAtomToken())
    {
      return true;
    }

    return false;
  }

  final private boolean lookaheadQueryAlternatives()
  {
    if (lookaheadQueryChoices())
    {
      return true;
    }

    return false;
  }

  /**
   * After a match, sets the remaining budget to zero and moves the cursor to the limit.
   */
  final private boolean lookaheadRecursiveStart()
  {
    if (scanToken(21))
    {
      return true;
    }

    this.lookaheadCount = 0;
    this.lookaheadToken = this.lookaheadLimit;

    return false;
  }

  final private boolean lookaheadCharge()
  {
    if (scanToken(24))
    {
      return true;
    }

    return false;
  }

  final private boolean lookaheadSymbolDigit()
  {
    if (scanToken(16))
    {
      return true;
    }

    if (scanToken(7))
    {
      return true;
    }

    return false;
  }

  final private boolean lookaheadMap()
  {
    if (lookaheadMapRepeat())
    {
      return true;
    }

    return false;
  }

  final private boolean lookaheadChargeOptional()
  {
    if (lookaheadCharge())
    {
      return true;
    }

    return false;
  }

  final private boolean lookaheadChiralToken()
  {
    if (scanToken(15))
    {
      return true;
    }

    return false;
  }

  final private boolean lookaheadOptionalIsotope()
  {
    if (lookaheadIsotopeDigits())
    {
      return true;
    }

    return false;
  }

  final private boolean lookaheadHAtomToken()
  {
    if (scanToken(9))
    {
      return true;
    }

    return false;
  }

  /**
   * Tries kinds 11, 9 and 10 from the same start, rewinding between attempts, and reports failure
   * only if all three miss.
   */
  final private boolean lookaheadQueryPropToken()
  {
    Token oldToken = this.lookaheadToken;

    if (scanToken(11))
    {
      this.lookaheadToken = oldToken;

      if (scanToken(9))
      {
        this.lookaheadToken = oldToken;

        if (scanToken(10))
        {
          return true;
        }
      }
    }

    return false;
  }

  final private boolean lookaheadPairSymbolDigit()
  {
    if (scanToken(16))
    {
      return true;
    }

    if (scanToken(7))
    {
      return true;
    }

    return false;
  }

  /**
   * Scans kind 5, optional kind-7 tokens, kind 9, optional charge, optional map and kind 6,
   * following SmartsAtomExpression's first branch. Each optional part rewinds the cursor when it
   * does not match.
   */
  final private boolean lookaheadBracketBody()
  {
    if (scanToken(5))
    {
      return true;
    }

    Token oldToken;

    oldToken = this.lookaheadToken;

    if (lookaheadOptionalIsotope())
    {
      this.lookaheadToken = oldToken;
    }

    if (lookaheadHAtomToken())
    {
      return true;
    }

    oldToken = this.lookaheadToken;

    if (lookaheadChargeOptional())
    {
      this.lookaheadToken = oldToken;
    }

    oldToken = this.lookaheadToken;

    if (lookaheadMap())
    {
      this.lookaheadToken = oldToken;
    }

    if (scanToken(6))
    {
      return true;
    }

    return false;
  }

  final private boolean lookaheadAtomToken()
  {
    if (scanToken(16))
    {
      return true;
    }

    return false;
  }

  /**
   * Result of the two-letter test, computed at the scan cursor during lookahead.
   */
  private boolean isAtomSymbolPair;

  /**
   * Tries the alternatives in the same order as SMARTSPrimitive's dispatch, rewinding to the same
   * start each time, and returns false as soon as one matches.
   */
  final private boolean lookaheadSmartsPrimitive()
  {
    Token oldToken = this.lookaheadToken;

    // Setting lookingAhead makes getToken count from the scan cursor, so the two-letter test
    // examines the token being scanned and not the next unconsumed one.
    lookingAhead=true;
    this.isAtomSymbolPair = getToken(1).image.length() == 2 && "CNOPSFIcnopsfiHBKVYWUhbkvywu".indexOf(getToken(1).image.charAt(0)) != -1
        && "AaHhRr-+DvX".indexOf(getToken(1).image.charAt(1)) != -1;
    lookingAhead=false;
    if (!this.isAtomSymbolPair || lookaheadPairSymbolDigit())
    {
      this.lookaheadToken = oldToken;

      if (lookaheadQueryAlternatives())
      {
        this.lookaheadToken = oldToken;

        if (lookaheadAtomSymbol())
        {
          this.lookaheadToken = oldToken;

          if (lookaheadChiral())
          {
            this.lookaheadToken = oldToken;

            if (lookaheadRecursive())
            {
              this.lookaheadToken = oldToken;

              if (lookaheadNotPrimitive())
              {
                return true;
              }
            }
          }
        }
      }
    }

    return false;
  }

  final private boolean lookaheadIsotopeSkip()
  {
    if (lookaheadIsotopeDigits())
    {
      return true;
    }

    return false;
  }

  final private boolean lookaheadChargeToken()
  {
    if (lookaheadCharge())
    {
      return true;
    }

    return false;
  }

  final private boolean lookaheadQueryPropAlt()
  {
    if (lookaheadQueryPropToken())
    {
      return true;
    }

    return false;
  }

  final private boolean lookaheadQueryChoices()
  {
    Token oldToken = this.lookaheadToken;

    if (lookaheadQueryPropAlt())
    {
      this.lookaheadToken = oldToken;

      if (lookaheadChargeToken())
      {
        this.lookaheadToken = oldToken;

        if (lookaheadIsotopeSkip())
        {
          return true;
        }
      }
    }

    return false;
  }

  final private boolean lookaheadMapDigit()
  {
    if (scanToken(7))
    {
      return true;
    }

    return false;
  }

  /**
   * Optional kind 17, rewound when absent, then a full primitive.
   */
  final private boolean lookaheadAndPrimitive()
  {
    Token oldToken = this.lookaheadToken;

    if (scanToken(17))
    {
      this.lookaheadToken = oldToken;
    }

    if (lookaheadSmartsPrimitive())
    {
      return true;
    }

    return false;
  }

  /**
   * Kind 12 followed by one or more kind-7 tokens, using the same scan-and-rewind loop as
   * lookaheadIsotopeDigits.
   */
  final private boolean lookaheadMapRepeat()
  {
    if (scanToken(12))
    {
      return true;
    }

    if (lookaheadMapDigit())
    {
      return true;
    }

    Token oldToken;

    do
    {
      oldToken = this.lookaheadToken;
    } while (!lookaheadMapDigit());
    this.lookaheadToken = oldToken;

    return false;
  }

  /**
   * Kind 20 followed by a primitive, checked recursively as in SMARTSPrimitive.
   */
  final private boolean lookaheadNotPrimitive()
  {
    if (scanToken(20))
    {
      return true;
    }

    if (lookaheadSmartsPrimitive())
    {
      return true;
    }

    return false;
  }

  public boolean lookingAhead = false;
  /**
   * Count of tokens consumed so far; it stamps choice points and lookahead records so an error can
   * find those taken at its position.
   */
  private int tokenIndex;
  /**
   * For each of the 12 choice points, the tokenIndex at which its default branch was last taken;
   * -1 means never.
   */
  private final int[] choiceTokenIndex = new int[12];
  /**
   * Bit j of entry i marks token kind j as acceptable at choice point i; it is used only when that
   * point was reached at the error position.
   */
  static private int[] expectedTokenMasks;

  static private void initExpectedTokenMasks() {
    expectedTokenMasks = new int[] {
      0x20, 
      0x80, 
      0x1000000, 
      0x1000, 
      0x40000, 
      0x1000, 
      0x20, 
      0x80000, 
      0x20000, 
      0x1318e80, 
      0x1000e80, 
      0xe00, 
    };
  }

  static {
    initExpectedTokenMasks();
  }

  /**
   * One list per lookahead method, storing where each scan started and how far it got, so
   * recoverExpectedTokens can replay it.
   */
  final private JJCalls[] jjCalls = new JJCalls[5];
  private boolean isRecording = false;
  /**
   * Every 100 successful consumes, firstToken is cleared on records behind the current position,
   * so they no longer hold on to old tokens.
   */
  private int callCount = 0;

  public SmartsAtomTreeParser(InputStream stream) {
     this(stream, null);
  }
  public SmartsAtomTreeParser(InputStream stream, String encoding) {
    try {  charStream = new SimpleCharStream(stream, encoding, 1, 1);
    } catch(UnsupportedEncodingException e) { throw new RuntimeException(e); }
    token_source = new SmartsAtomTreeParserTokenManager(charStream);
    token = new Token();
    nextKind = -1;
    tokenIndex = 0;

    // -1 can never equal tokenIndex, which starts at 0, so no choice point is reported until one
    // is actually reached.
    for (int i = 0; i < 12; i++) choiceTokenIndex[i] = -1;
    for (int i = 0; i < jjCalls.length; i++) jjCalls[i] = new JJCalls();
 }

  public void ReInit(InputStream stream) {
    ReInit(stream, null);
  }
  /**
   * Besides the input, this resets the node stack and all error-tracking state, so one parser
   * instance can be reused for a new expression.
   */
  public void ReInit(InputStream stream, String encoding) {
    try { charStream.ReInit(stream, encoding, 1, 1); } catch(UnsupportedEncodingException e) { throw new RuntimeException(e); }
    token_source.ReInit(charStream);
    token = new Token();
    nextKind = -1;
    jjtree.reset();
    tokenIndex = 0;

    for (int i = 0; i < 12; i++) choiceTokenIndex[i] = -1;
    for (int i = 0; i < jjCalls.length; i++) jjCalls[i] = new JJCalls();
  }

 public SmartsAtomTreeParser(Reader stream) {
    charStream = new SimpleCharStream(stream, 1, 1);
    token_source = new SmartsAtomTreeParserTokenManager(charStream);
    token = new Token();
    nextKind = -1;
    tokenIndex = 0;

    for (int i = 0; i < 12; i++) choiceTokenIndex[i] = -1;
    for (int i = 0; i < jjCalls.length; i++) jjCalls[i] = new JJCalls();
  }

  public void ReInit(Reader stream) {
    charStream.ReInit(stream, 1, 1);
    token_source.ReInit(charStream);
    token = new Token();
    nextKind = -1;
    jjtree.reset();
    tokenIndex = 0;

    for (int i = 0; i < 12; i++) choiceTokenIndex[i] = -1;
    for (int i = 0; i < jjCalls.length; i++) jjCalls[i] = new JJCalls();
  }

 public SmartsAtomTreeParser(SmartsAtomTreeParserTokenManager tm) {
    token_source = tm;
    token = new Token();
    nextKind = -1;
    tokenIndex = 0;

    for (int i = 0; i < 12; i++) choiceTokenIndex[i] = -1;
    for (int i = 0; i < jjCalls.length; i++) jjCalls[i] = new JJCalls();
  }

  public void ReInit(SmartsAtomTreeParserTokenManager tm) {
    token_source = tm;
    token = new Token();
    nextKind = -1;
    jjtree.reset();
    tokenIndex = 0;

    for (int i = 0; i < 12; i++) choiceTokenIndex[i] = -1;
    for (int i = 0; i < jjCalls.length; i++) jjCalls[i] = new JJCalls();
  }

  /**
   * Advances to the cached or newly fetched token. On a kind match it counts the token and returns
   * it. On a mismatch it moves back to the previous token, so nothing is consumed, and notes the
   * wanted kind in pendingKind for the error message.
   */
  final private Token consumeToken(int kind) throws ParseException {
    Token oldToken;
    if ((oldToken = token).next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    nextKind = -1;
    if (token.kind == kind) {
      tokenIndex++;
      if (++callCount > 100) {
        callCount = 0;
        for (int i = 0; i < jjCalls.length; i++) {
          for (JJCalls c = jjCalls[i]; c != null; c = c.next) {
            if (c.index < tokenIndex) c.firstToken = null;
          }
        }
      }
      return token;
    }
    token = oldToken;
    pendingKind = kind;
    throw generateParseException();
  }

  /**
   * Advances one token without checking its kind; readRecursiveBody relies on this to read tokens
   * of any kind.
   */
  final public Token getNextToken() 
  {
    if (token.next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    nextKind = -1;
    tokenIndex++;
    return token;
  }

  /**
   * Index 0 returns the base token and 1 the one after it. Tokens fetched here are linked into the
   * chain, so consumption reuses them.
   */
  final public Token getToken(int index) {
    Token t = lookingAhead ? lookaheadToken : token;
    for (int i = 0; i < index; i++) {
      if (t.next != null) t = t.next;
      else t = t.next = token_source.getNextToken();
    }
    return t;
  }

  final private int peekNextKind() { return (nextKind = ((jj_nt=token.next)==null) ? (token.next=token_source.getNextToken()).kind : jj_nt.kind); }

  @SuppressWarnings("serial")
  static private final class LookaheadSuccess extends java.lang.Error { }
  private final LookaheadSuccess successSignal = new LookaheadSuccess();
  /**
   * Returns true on a mismatch. At the limit each step uses one unit of budget and moves the limit
   * forward; behind the limit it only moves the cursor. With a budget of 2, two matching tokens
   * bring the count to 0 and throw success.
   */
  final private boolean scanToken(int kind) {
    if (lookaheadToken == lookaheadLimit) {
      lookaheadCount--;
      if (lookaheadToken.next == null) {
        lookaheadToken.next = token_source.getNextToken();
        lookaheadLimit = lookaheadToken = lookaheadToken.next;
      } else {
        lookaheadLimit = lookaheadToken = lookaheadToken.next;
      }
    } else {
      lookaheadToken = lookaheadToken.next;
    }
    // While replaying, each tried kind is recorded at its distance from token, which gives its
    // position in an expected sequence.
    if (isRecording) {
      int offset = 0;
      Token t;
      for (t = token; t != null && t != lookaheadToken; t = t.next) offset++;
      if (t != null) recordExpansion(kind, offset);
    }
    if (lookaheadToken.kind != kind) return true;
    if (lookaheadCount == 0 && lookaheadToken == lookaheadLimit) throw successSignal;
    return false;
  }

  private Vector expectedList = new Vector();
  private int[] currentExpansion;
  private int pendingKind = -1;
 private int[] expansionBuffer = new int[100];
  private int expansionLength;
  /**
   * Builds expected token sequences by position. A kind at the next position extends the buffer.
   * Any other position ends the buffered sequence, adds it to expectedList unless an equal one is
   * already there, and starts a new sequence ending at that position. Offsets of 100 or more are
   * ignored to fit the buffer.
   */
  private void recordExpansion(int kind, int offset) {
    if (offset >= 100) return;
    if (offset == expansionLength+1) {
      expansionBuffer[expansionLength++] = kind;
    } else if (expansionLength != 0) {
      currentExpansion = new int[expansionLength];
      for (int i = 0; i < expansionLength; i++) {
        currentExpansion[i] = expansionBuffer[i];
      }
      boolean equal = false;
      for (Enumeration enumeration = expectedList.elements(); enumeration.hasMoreElements(); ) {
                      int[] e = (int[])enumeration.nextElement();
        if (e.length == currentExpansion.length) {
          equal = true;
          for (int i = 0; i < currentExpansion.length; i++) {
            if (e[i] != currentExpansion[i]) {
              equal = false;
              break;
            }
          }
          if (equal) {
            break;
          }
        }
      }
      if (!equal) {
        expectedList.addElement(currentExpansion);
      }
      if (offset != 0) {
        expansionBuffer[(expansionLength = offset)-1] = kind;
      }
    }
  }

  /**
   * Collects single expected kinds from pendingKind and from the choice points reached at the
   * current tokenIndex, then adds longer sequences by replaying lookaheads. Example: if choice
   * point 5 was stamped at the current position, every kind set in its mask is listed.
   */
  public ParseException generateParseException() {
    expectedList.removeAllElements();
    boolean[] la1tokens = new boolean[26];
    for (int i = 0; i < 26; i++) {
      la1tokens[i] = false;
    }
    if (pendingKind >= 0) {
      la1tokens[pendingKind] = true;
      pendingKind = -1;
    }
    for (int i = 0; i < 12; i++) {
      if (choiceTokenIndex[i] == tokenIndex) {
        for (int j = 0; j < 32; j++) {
          if ((expectedTokenMasks[i] & (1<<j)) != 0) {
            la1tokens[j] = true;
          }
        }
      }
    }
    for (int i = 0; i < 26; i++) {
      if (la1tokens[i]) {
        currentExpansion = new int[1];
        currentExpansion[0] = i;
        expectedList.addElement(currentExpansion);
      }
    }
    expansionLength = 0;
    recoverExpectedTokens();
    // Offset 0 flushes the last buffered sequence into expectedList.
    recordExpansion(0, 0);
    int[][] exptokseq = new int[expectedList.size()][];
    for (int i = 0; i < expectedList.size(); i++) {
      exptokseq[i] = (int[])expectedList.elementAt(i);
    }
    return new ParseException(token, exptokseq, tokenImage);
  }

  /**
   * Tracing has no effect; both methods are empty.
   */
  final public void enable_tracing() {
  }

  final public void disable_tracing() {
  }

  /**
   * Replays only the recorded scans whose index is past the current position, meaning those that
   * looked beyond the failing token, with recording on. A LookaheadSuccess ends the replay for
   * that method's list.
   */
  final private void recoverExpectedTokens() {
    isRecording = true;
    for (int i = 0; i < 5; i++) {
      try {
        JJCalls c = jjCalls[i];
        do {
          if (c.index > tokenIndex) {
            lookaheadCount = c.amount;
            lookaheadToken = lookaheadLimit = c.firstToken;
            switch (i) {
              case 0: lookaheadBracketBody(); break;
              case 1: lookaheadAndPrimitive(); break;
              case 2: lookaheadSymbolDigit(); break;
              case 3: lookaheadIsotopeToken(); break;
              case 4: lookaheadMapDigit(); break;
            }
          }
          c = c.next;
        } while (c != null);
      } catch(LookaheadSuccess ls) { }
    }
    isRecording = false;
  }

  /**
   * Reuses the first record at or behind the current position, or appends a new one. The index is
   * where the scan stopped: with tokenIndex 3, amount 6 and 2 left, it is 7. With an amount of
   * Integer.MAX_VALUE the sum wraps, but the subtraction undoes the wrap because int arithmetic is
   * modular.
   */
  final private void pushLookahead(int key, int amount) {
    JJCalls p = jjCalls[key];
    while (p.index > tokenIndex && p.next != null) p = p.next;
    if (p.index > tokenIndex) p = p.next = new JJCalls();
    p.index = tokenIndex + amount - lookaheadCount;
    p.firstToken = token;
    p.amount = amount;
  }

  /**
   * One recorded lookahead: the start token, the budget it had, the position it reached, and the
   * next record for the same method.
   */
  static final class JJCalls {
    int index;
    Token firstToken;
    int amount;
    JJCalls next;
  }

}
