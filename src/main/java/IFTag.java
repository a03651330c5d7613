/*
 * Evaluates the conditions of if, elseif and else tags and tells the caller whether each section
 * is used. A constructor parses the first condition, either one name/op/value term or a chain
 * joined by || or &&, resolves each name from the session, the row index or count, a record reply
 * or a query, and compares it with the value through Expression or its case-sensitive twin
 * Expression881. ELIFTag and ELSETag are then called on the same object for the following
 * branches; they read bIfOk, which records whether the chain is settled, and set bIfDo, which
 * UseSection and SkipSection report. Ops ending in _s&p set m_isS_P, and the query-based overloads
 * evaluate only such conditions, keeping the section otherwise.
 */
import java.io.IOException;
import java.util.Vector;

import javax.servlet.http.HttpSession;

/*
 *  if, elseif, else (asym && and)
 *  ==============================
 *   name=<name>     || name=$val 
 *   value=<value>    value=...
 *   op=<operation>
 *  <else>  => finns bara else alltid sant.
 *  sill <else> ifall inload if=false.
 *
 *  Utökad version på samma värde:
 *  ==============================
 *   name=<name> op=<op> value=<value> && name=<name> op=<op> value=<value> 
 *   name=<name> op=<op> value=<value> || name=<name> op=<op> value=<value> 
 *
 */

public class IFTag {

  /**
   * The name, op and value of the condition last read; in a || or && chain they hold the last term
   * parsed, while the per-term lists live in vName and vValue.
   */
  private String name;
  private String op;
  private String value;

  public  boolean isOR=false;   // angivet || OR operator
  public  boolean isAND=false;  // && operator
  /**
   * Names of the terms of a || or && chain in the order read, created anew by each compound parse.
   * A term is appended before the short-circuit return, so the list ends at the term where parsing
   * stopped: for a || whose first term is true it holds the first two names.
   */
  public  Vector  vName;
  /**
   * Raw value operands matching vName by position, as written in the tag rather than resolved;
   * isValueDatafield scans them for a leading '$'.
   */
  public  Vector  vValue;

  /**
   * bIfDo says whether the current branch is rendered; bIfOk says whether the chain is settled,
   * because a branch was taken or the enclosing level was false. ELIFTag evaluates only while
   * bIfOk is false, and ELSETag (except on a query page without _s&p) renders only then, so
   * setting bIfOk true with bIfDo false hides every later branch.
   */
  private boolean bIfDo=false;   // om skall utföra ifats
  private boolean bIfOk=false;   // om kvalar för ifat

  /**
   * Set by the UnikumData constructor and ELIFTag overload; ELSETag consults it to keep an else
   * section on such pages unless m_isS_P is set.
   */
  private boolean m_isScanPage = false;
  public  boolean m_inQuery    = false;
  /**
   * Set when any op carries the _s&p suffix and not cleared by this class, so once one term or
   * branch has it, later branches and ELSETag treat the whole chain as marked.
   */
  private boolean m_isS_P      = false;   // Scan&pager

  /**
   * Codes that OpNum returns for op names and that Expression and Expression881 switch on.
   */
  public final int EQUAL                = 0;     // op are number,index
  public final int NOT_EQUAL            = 1;
  public final int GREATER              = 2;
  public final int LESS                 = 3;
  public final int GREATER_OR_EQUAL     = 4;
  public final int LESS_OR_EQUAL        = 5;
  public final int STARTSWITH           = 6;
  public final int ENDSWITH             = 7;
  public final int CONTAINS             = 8;
  public final int EMPTY                = 9;
  public final int NOT_EMPTY            = 10;
  public final int EVEN                 = 11;
  public final int ODD                  = 12;
  public final int CONTAINS_PLUS        = 14;
  public final int WILDCARD             = 15;
  public final int EVEN_DIV             = 16;

  /**
   * Constant false, so every debug println guarded by it is skipped; those prints would write HTML
   * comments to standard output.
   */
  private final boolean bDEBUG = false;

  /**
   * Parses and evaluates an if tag against the record at row iSeq of Reply; only the text of s
   * before the first '>' is used. bIfOkOneLevelUp carries the state of the enclosing section: when
   * false the condition is not evaluated and the chain is marked settled, so none of its branches
   * render.
   */
  public IFTag(String s,UnikumReply Reply,int iSeq,int iCount,boolean bIfOkOneLevelUp,HttpSession session) throws IOException {
    // If s has no '>', indexOf gives -1 and substring throws StringIndexOutOfBoundsException
    // before anything is parsed.
    String at=s.substring(0,s.indexOf('>'));
    String sVal = "";

    // || is checked before &&, so a tag containing both is split on || only and any && stays
    // inside a term's text.
    int iOrPos = at.indexOf("||");             // om > -1 så angivet ||
    int iAndPos = at.indexOf("&&");            // om > -1 så angivet && asym && som utökade ifat

    // iStartPos is where the current term begins in at; iEndPos only decides when the loop stops,
    // since readParameterIx takes no end bound.
    int iEndPos = 0;
    int iStartPos = 0;

    if ( iOrPos > 0 ) {
      this.isOR = true;
      iEndPos   = iOrPos;

      vName  = new Vector(5);
      vValue = new Vector(5);

      // Trace for a || b: the first pass reads a from 0, moves iStartPos past the || and finds no
      // further ||; the second pass sets iEndPos to at.length(), reads b, and the loop ends. The
      // iOrPos recomputed after the last term is not used.
      while ( iEndPos < at.length() ) {
        if ( iOrPos < 0 )
          iEndPos = at.length();
        else
          iEndPos = iOrPos;

        name=readParameterIx(at,"name",iStartPos);
        op=readParameterIx(at,"op",iStartPos);
        value=readParameterIx(at,"value",iStartPos);

        if (op != null) {
          // Example: greater_s&p becomes greater and marks the tag; the cut is at the last
          // underscore, so greater_or_equal_s&p keeps its own underscores and becomes
          // greater_or_equal.
          if (op.endsWith("_s&p")) {
            op = op.substring(0,op.lastIndexOf("_"));
            this.m_isS_P = true;
          }
        }

        // sVal starts empty for each term, so an absent session attribute gives "". The attribute
        // is cast to String, so any other type throws ClassCastException.
        sVal = "";
        // The sess. prefix is case-sensitive and names session attribute X in sess.X; index and
        // count match in any case and give the row number and row count passed in; any other name
        // is passed with iSeq to Reply.findinRecord.
        if (name.startsWith("sess.")) {
          String sessionVar = (String)session.getAttribute(name.substring(5,name.length()));

          if (sessionVar != null) {
            sVal = sessionVar;
          }
        }
        else if (name.toLowerCase().equals("index")) {
          sVal = String.valueOf(iSeq);
        }
        else if (name.toLowerCase().equals("count")) {
          sVal = String.valueOf(iCount);
        }
        else
          sVal=Reply.findinRecord(name,iSeq);

        vName.addElement(name);
        vValue.addElement(value);

        if (bDEBUG)
          System.out.println("<!-- if,sParamName="+name+", op="+op+", value="+value+" -->");

        // The flag is a parameter and does not change inside the loop, so this fires on the first
        // term: the chain is skipped and bIfOk is set true so later elseif and else branches stay
        // hidden too.
        if ( ! bIfOkOneLevelUp ) {
          bIfDo = false;
          bIfOk = true;
          return;
        }

        // Utför ett expandering eller ej (om en tidigare lever är sann)
        if ( bIfDo )
          return;

        // Reached only while every earlier term was false, because the check above returns once
        // bIfDo is true; so bIfDo and bIfOk end as the OR of the terms, and after a true term the
        // next one is read but not evaluated, and none after it.
        if ( name.toLowerCase().equals("$881") )
          bIfDo = bIfOk = Expression881(sVal,op,value);
        else
          bIfDo = bIfOk = Expression(sVal,op,value);

        iStartPos = iOrPos + 2;
        iOrPos    = at.indexOf("||",iOrPos + 2);
      }
    }
    else if ( iAndPos > 0 ) {
      // ifstructur är så här: <if name=c9 op=equal value=200 && name=c10 op=equal value=1>
      this.isAND = true;
      // && chain: bIfDo starts true so a chain whose terms all pass ends true; the first false
      // term returns at once, leaving bIfDo and bIfOk false so an elseif or else can still be
      // taken.
      iEndPos    = iAndPos;

      vName   = new Vector(5);
      vValue  = new Vector(5);

      bIfDo = true;  // inledingsvärde sant sant

      while ( iEndPos < at.length() ) {
        if ( iAndPos < 0 )
          iEndPos    = at.length();
        else
          iEndPos    = iAndPos;

        name=readParameterIx(at,"name",iStartPos);
        op=readParameterIx(at,"op",iStartPos);
        value=readParameterIx(at,"value",iStartPos);

        if (op != null) {
          if (op.endsWith("_s&p")) {
            op = op.substring(0,op.lastIndexOf("_"));
            this.m_isS_P = true;
          }
        }
        sVal = "";
        if (name.startsWith("sess.")) {
          String sessionVar = (String)session.getAttribute(name.substring(5,name.length()));

          if (sessionVar != null) {
            sVal = sessionVar;
          }
        }
        else if (name.toLowerCase().equals("index")) {
          sVal = String.valueOf(iSeq);
        }
        else if (name.toLowerCase().equals("count")) {
          sVal = String.valueOf(iCount);
        }
        else
          sVal=Reply.findinRecord(name,iSeq);

        vName.addElement(name);
        vValue.addElement(value);

        if (bDEBUG)
          System.out.println("<!-- if,sParamName="+name+", op="+op+", value="+value+" -->");

        // As in the || branch, a false enclosing level skips evaluation and marks the chain
        // settled.
        if ( ! bIfOkOneLevelUp ) {
          bIfDo = false;
          bIfOk = true;
          return;
        }

        if ( name.toLowerCase().equals("$881") ) {
          bIfDo = bIfOk = Expression881(sVal,op,value);
        }
        else {
          bIfDo = bIfOk = Expression(sVal,op,value);
        }

        // If a term is false the loop stops here, so later terms are not read, resolved or added
        // to vName.
        if ( ! bIfDo )
          return;

        iStartPos = iAndPos + 2;
        iAndPos   = at.indexOf("&&",iAndPos + 2);
      }

    }
    else {
      // Single-term tag: sVal is not reset here but keeps its initial empty string, which is what
      // a session attribute that is not set yields.
      name=readParameter(at,"name");
      op=readParameter(at,"op");

      if (op.endsWith("_s&p")) {
        op = op.substring(0,op.lastIndexOf("_"));
        this.m_isS_P = true;
      }

      value=readParameter(at,"value");

      if (name.startsWith("sess.")) {
        String sessionVar = (String)session.getAttribute(name.substring(5,name.length()));

        if (sessionVar != null) {
          sVal=sessionVar;
        }
      }
      else if (name.toLowerCase().equals("index")) {
        sVal = String.valueOf(iSeq);
      }
      else if (name.toLowerCase().equals("count")) {
        sVal = String.valueOf(iCount);
      }
      else {
        sVal=Reply.findinRecord(name,iSeq);
      }

      if (bDEBUG)
        System.out.println("<!-- if,sParamName="+name+", op="+op+", value="+value+" -->");

      // bIfOk is set true to hide the remaining branches, as in the chains; the condition itself
      // is not evaluated.
      if ( ! bIfOkOneLevelUp ) {
        bIfDo = false;
        bIfOk = true;
      }
      else {
        // A name of $881 in any case selects Expression881, the case-sensitive comparison; the
        // name still resolves through findinRecord, since only sess., index and count are special.
        if (name.toLowerCase().equals("$881")) {
          bIfDo = bIfOk = Expression881(sVal,op,value);
        }
        else {
          bIfDo = bIfOk = Expression(sVal,op,value);
        }
      }
    }
  }

  /**
   * Query-page variant: values come from the session or from Query.find, and index and count are
   * not special here. Only conditions whose op carries _s&p are evaluated; for others both flags
   * are set true and the section is kept.
   */
  public IFTag(String s,UnikumData Query,boolean bIfOkOneLevelUp,HttpSession session) throws IOException {
    String at=s.substring(0,s.indexOf('>'));
    String sVal = "";

    // Marks the tag as coming from a query page; ELSETag consults this to decide whether an else
    // is kept.
    this.m_isScanPage = true;

    int iOrPos = at.indexOf("||");             // om > -1 så angivet ||
    int iAndPos = at.indexOf("&&");            // om > -1 så angivet && asym && som utökade ifat

    int iEndPos = 0;
    int iStartPos = 0;

    if ( iOrPos > 0 ) {
      this.isOR = true;
      iEndPos   = iOrPos;

      vName  = new Vector(5);
      vValue = new Vector(5);

      while ( iEndPos < at.length() ) {
        if ( iOrPos < 0 )
          iEndPos = at.length();
        else
          iEndPos = iOrPos;

        name = readParameterIx(at,"name",iStartPos);
        op = readParameterIx(at,"op",iStartPos);

        if (op.endsWith("_s&p")) {
          op = op.substring(0,op.lastIndexOf("_"));
          this.m_isS_P = true;
        }

        // An unmarked term ends parsing at once, before anything is added to vName, so the chain
        // is kept as a whole and isSrcDatafield sees an empty list. Example: name=a op=equal
        // value=1 || name=b op=equal_s&p value=2 returns here on the first term.
        if ( ! this.m_isS_P ) {
          bIfOk = true;
          bIfDo = true;
          return;
        }

        // value is read only after the suffix check, so for an unmarked tag the field is left
        // unset by this parse.
        value = readParameterIx(at,"value",iStartPos);

        sVal = "";
        if (name.startsWith("sess.")) {
          String sessionVar = (String)session.getAttribute(name.substring(5,name.length()));

          if (sessionVar != null) {
            sVal = sessionVar;
          }
        }
        else
          sVal = Query.find(name);

        vName.addElement(name);
        vValue.addElement(value);

        if (bDEBUG)
          System.out.println("<!-- if,sParamName="+name+", op="+op+", value="+value+" -->");

        if ( ! bIfOkOneLevelUp ) {
          bIfDo = false;
          bIfOk = true;
          return;
        }

        // Utför ett expandering eller ej (om en tidigare lever är sann)
        if ( bIfDo )
          return;

        // Same OR rule as the record constructor: a true earlier term returns above, so this runs
        // only while all earlier terms were false.
        if ( name.toLowerCase().equals("$881") )
          bIfDo = bIfOk = Expression881(sVal,op,value);
        else
          bIfDo = bIfOk = Expression(sVal,op,value);

        iStartPos = iOrPos + 2;
        iOrPos    = at.indexOf("||",iOrPos + 2);
      }
    }
    else if ( iAndPos > 0 ) {
      // ifstructur är så här: <if name=c9 op=equal value=200 && name=c10 op=equal value=1>
      this.isAND = true;
      iEndPos    = iAndPos;

      vName   = new Vector(5);
      vValue  = new Vector(5);

      bIfDo = true;  // inledingsvärde sant sant

      while ( iEndPos < at.length() ) {
        if ( iAndPos < 0 )
          iEndPos    = at.length();
        else
          iEndPos    = iAndPos;

        name = readParameterIx(at,"name",iStartPos);
        op = readParameterIx(at,"op",iStartPos);

        if (op.endsWith("_s&p")) {
          op = op.substring(0,op.lastIndexOf("_"));
          this.m_isS_P = true;
        }

        // A suffix on the first term is enough: m_isS_P stays set, so later unmarked terms in the
        // && chain are still evaluated.
        if ( ! this.m_isS_P ) {
          bIfOk = true;
          bIfDo = true;
          return;
        }

        value = readParameterIx(at,"value",iStartPos);

        sVal = "";
        if (name.startsWith("sess.")) {
          String sessionVar = (String)session.getAttribute(name.substring(5,name.length()));

          if (sessionVar != null) {
            sVal = sessionVar;
          }
        }
        else
          sVal = Query.find(name);

        vName.addElement(name);
        vValue.addElement(value);

        if (bDEBUG)
          System.out.println("<!-- if,sParamName="+name+", op="+op+", value="+value+" -->");

        if ( ! bIfOkOneLevelUp ) {
          bIfDo = false;
          bIfOk = true;
          return;
        }

        if ( name.toLowerCase().equals("$881") )
          bIfDo = bIfOk = Expression881(sVal,op,value);
        else
          bIfDo = bIfOk = Expression(sVal,op,value);

        if ( ! bIfDo )
          return;

        iStartPos = iAndPos + 2;
        iAndPos   = at.indexOf("&&",iAndPos + 2);
      }

    }
    else {
      name=readParameter(at,"name");
      op=readParameter(at,"op");

      if (op.endsWith("_s&p")) {
        op = op.substring(0,op.lastIndexOf("_"));
        this.m_isS_P = true;
      }

      // A single unmarked condition is not evaluated and the section is kept; a marked one is
      // evaluated like the record case, with the enclosing-level check first.
      if ( this.m_isS_P ) {
        value = readParameter(at,"value");

        if (name.startsWith("sess.")) {
          String sessionVar = (String)session.getAttribute(name.substring(5,name.length()));

          if (sessionVar != null) {
            sVal = sessionVar;
          }
        }
        else
          sVal = Query.find(name);

        if (bDEBUG)
          System.out.println("<!-- if,sParamName="+name+", op="+op+", value="+value+" -->");

        if ( ! bIfOkOneLevelUp ) {
          bIfDo = false;
          bIfOk = true;
        }
        else if (name.toLowerCase().equals("$881"))
          bIfDo = bIfOk = Expression881(sVal,op,value);
        else
          bIfDo = bIfOk = Expression(sVal,op,value);
      }
      else {
        bIfOk = true;
        bIfDo = true;
      }
    }
  }

  /**
   * Reads only the name parameter; op and value stay null and both flags keep their false
   * defaults, so UseSection reports false until ELSETag or ELIFTag changes bIfDo.
   */
  public IFTag(String s) throws IOException {
    String at=s.substring(0,s.indexOf('>'));

    name = readParameter(at,"name");
  }

/********************************************************************
 * ELIFTag()
 *
 * Ska agera som en IFTag()
 *
 ********************************************************************/
  public void ELIFTag(String s,UnikumReply Reply,int iSeq,int iCount,HttpSession session) throws IOException {
    // Handles an elseif on the same object that holds the preceding if, evaluating every condition
    // whether marked with _s&p or not. Its condition is tested only while bIfOk is false;
    // otherwise bIfDo is set false. There is no enclosing-level parameter: a false enclosing level
    // already set bIfOk true in the constructor, which hides this branch.
    String at=s.substring(0,s.indexOf('>'));
    String sVal = "";

    if ( ! bIfOk ) {

      int iOrPos = at.indexOf("||");             // om > -1 så angivet ||
      int iAndPos = at.indexOf("&&");            // om > -1 så angivet && asym && som utökade ifat

      int iEndPos = 0;
      int iStartPos = 0;

      if ( iOrPos > 0 ) {
        this.isOR = true;
        iEndPos   = iOrPos;

        vName  = new Vector(5);
        vValue = new Vector(5);

        // After the constructor or an earlier elseif, bIfDo is false whenever bIfOk is false, so
        // the bIfDo check below does not fire on the first term; from the second term on it
        // short-circuits the OR as in the constructor.
        while ( iEndPos < at.length() ) {
          if ( iOrPos < 0 )
            iEndPos = at.length();
          else
            iEndPos = iOrPos;

          name=readParameterIx(at,"name",iStartPos);
          op=readParameterIx(at,"op",iStartPos);
          value=readParameterIx(at,"value",iStartPos);

          if (op != null) {
            if (op.endsWith("_s&p")) {
              op = op.substring(0,op.lastIndexOf("_"));
              this.m_isS_P = true;
            }
          }

          sVal = "";
          if (name.startsWith("sess.")) {
            String sessionVar = (String)session.getAttribute(name.substring(5,name.length()));

            if (sessionVar != null) {
              sVal = sessionVar;
            }
          }
          else if (name.toLowerCase().equals("index")) {
            sVal = String.valueOf(iSeq);
          }
          else if (name.toLowerCase().equals("count")) {
            sVal = String.valueOf(iCount);
          }
          else
            sVal=Reply.findinRecord(name,iSeq);

          vName.addElement(name);
          vValue.addElement(value);

          if (bDEBUG)
            System.out.println("<!-- if,sParamName="+name+", op="+op+", value="+value+" -->");

          // Utför ett expandering eller ej (om en tidigare lever är sann)
          if ( bIfDo )
            return;

          if ( name.toLowerCase().equals("$881") )
            bIfDo = bIfOk = Expression881(sVal,op,value);
          else
            bIfDo = bIfOk = Expression(sVal,op,value);

          iStartPos = iOrPos + 2;
          iOrPos    = at.indexOf("||",iOrPos + 2);
        }
      }
      else if ( iAndPos > 0 ) {
        // ifstructur är så här: <if name=c9 op=equal value=200 && name=c10 op=equal value=1>
        this.isAND = true;
        iEndPos    = iAndPos;

        vName   = new Vector(5);
        vValue  = new Vector(5);

        bIfDo = true;  // inledingsvärde sant sant

        while ( iEndPos < at.length() ) {
          if ( iAndPos < 0 )
            iEndPos = at.length();
          else
            iEndPos = iAndPos;

          name=readParameterIx(at,"name",iStartPos);
          op=readParameterIx(at,"op",iStartPos);
          value=readParameterIx(at,"value",iStartPos);

          if (op != null) {
            if (op.endsWith("_s&p")) {
              op = op.substring(0,op.lastIndexOf("_"));
              this.m_isS_P = true;
            }
          }

          sVal = "";
          if (name.startsWith("sess.")) {
            String sessionVar = (String)session.getAttribute(name.substring(5,name.length()));

            if (sessionVar != null) {
              sVal = sessionVar;
            }
          }
          else if (name.toLowerCase().equals("index")) {
            sVal = String.valueOf(iSeq);
          }
          else if (name.toLowerCase().equals("count")) {
            sVal = String.valueOf(iCount);
          }
          else
            sVal=Reply.findinRecord(name,iSeq);

          vName.addElement(name);
          vValue.addElement(value);

          if (bDEBUG)
            System.out.println("<!-- if,sParamName="+name+", op="+op+", value="+value+" -->");

          if ( name.toLowerCase().equals("$881") )
            bIfDo = bIfOk = Expression881(sVal,op,value);
          else
            bIfDo = bIfOk = Expression(sVal,op,value);

          // A false term returns with bIfOk still false, so the next elseif or else gets its turn.
          if ( ! bIfDo )
            return;

          iStartPos = iAndPos + 2;
          iAndPos   = at.indexOf("&&",iAndPos + 2);
        }

      }
      else {
        name=readParameter(at,"name");
        op=readParameter(at,"op");

        if (op.endsWith("_s&p")) {
          op = op.substring(0,op.lastIndexOf("_"));
          this.m_isS_P = true;
        }

        value=readParameter(at,"value");

        if (name.startsWith("sess.")) {
          String sessionVar = (String)session.getAttribute(name.substring(5,name.length()));

          if (sessionVar != null) {
            sVal = sessionVar;
          }
        }
        else if (name.toLowerCase().equals("index")) {
          sVal = String.valueOf(iSeq);
        }
        else if (name.toLowerCase().equals("count")) {
          sVal = String.valueOf(iCount);
        }
        else
          sVal=Reply.findinRecord(name,iSeq);

        if (bDEBUG)
          System.out.println("<!-- if,sParamName="+name+", op="+op+", value="+value+" -->");

        if ( name.toLowerCase().equals("$881") )
          bIfDo = bIfOk = Expression881(sVal,op,value);
        else
          bIfDo = bIfOk = Expression(sVal,op,value);
      }
    }
    else  // bIfOk
      bIfDo = false;
  }

  /**
   * Query-page elseif. With bIfOk false the condition is evaluated under the same rule as the
   * constructor, keeping unmarked conditions. With bIfOk true and m_isS_P set the branch is
   * hidden; with bIfOk true and m_isS_P clear, which an unmarked if produces, it is kept, so
   * unmarked chains render all their branches.
   */
  public void ELIFTag(String s,UnikumData Query,HttpSession session) throws IOException {
    String at = s.substring(0,s.indexOf('>'));
    String sVal = "";

    this.m_isScanPage = true;

    if ( ! this.bIfOk ) {

      int iOrPos = at.indexOf("||");            // om > -1 så angivet ||
      int iAndPos = at.indexOf("&&");           // om > -1 så angivet &&

      int iEndPos = 0;
      int iStartPos = 0;

      if ( iOrPos > 0 ) {
        this.isOR = true;
        iEndPos   = iOrPos;

        vName  = new Vector(5);
        vValue = new Vector(5);

        while ( iEndPos < at.length() ) {
          if ( iOrPos < 0 )
            iEndPos = at.length();
          else
            iEndPos = iOrPos;

          name = readParameterIx(at,"name",iStartPos);
          op = readParameterIx(at,"op",iStartPos);

          if (op.endsWith("_s&p")) {
            op = op.substring(0,op.lastIndexOf("_"));
            this.m_isS_P = true;
          }

          // Because m_isS_P is not cleared, an elseif after a marked if is evaluated even without
          // its own suffix; only in an unmarked chain does this return keep the branch.
          if ( ! this.m_isS_P ) {
            bIfOk = true;
            bIfDo = true;
            return;
          }

          value = readParameterIx(at,"value",iStartPos);

          sVal = "";
          if (name.startsWith("sess.")) {
            String sessionVar = (String)session.getAttribute(name.substring(5,name.length()));

            if (sessionVar != null) {
              sVal = sessionVar;
            }
          }
          else
            sVal = Query.find(name);

          vName.addElement(name);
          vValue.addElement(value);

          if (bDEBUG)
            System.out.println("<!-- if,sParamName="+name+", op="+op+", value="+value+" -->");

          // Utför ett expandering eller ej (om en tidigare lever är sann)
          if ( bIfDo )
            return;

          if ( name.toLowerCase().equals("$881") )
            bIfDo = bIfOk = Expression881(sVal,op,value);
          else
            bIfDo = bIfOk = Expression(sVal,op,value);

          iStartPos = iOrPos + 2;
          iOrPos    = at.indexOf("||",iOrPos + 2);
        }
      }
      else if ( iAndPos > 0 ) {
        // ifstructur är så här: <if name=c9 op=equal value=200 && name=c10 op=equal value=1>
        this.isAND = true;
        iEndPos    = iAndPos;

        vName   = new Vector(5);
        vValue  = new Vector(5);

        bIfDo = true;  // inledingsvärde sant sant

        while ( iEndPos < at.length() ) {
          if ( iAndPos < 0 )
            iEndPos    = at.length();
          else
            iEndPos    = iAndPos;

          name = readParameterIx(at,"name",iStartPos);
          op = readParameterIx(at,"op",iStartPos);

          if (op.endsWith("_s&p")) {
            op = op.substring(0,op.lastIndexOf("_"));
            this.m_isS_P = true;
          }

          if ( ! this.m_isS_P ) {
            bIfOk = true;
            bIfDo = true;
            return;
          }

          value = readParameterIx(at,"value",iStartPos);

          sVal = "";
          if (name.startsWith("sess.")) {
            String sessionVar = (String)session.getAttribute(name.substring(5,name.length()));

            if (sessionVar != null) {
              sVal = sessionVar;
            }
          }
          else
            sVal = Query.find(name);

          vName.addElement(name);
          vValue.addElement(value);

          if (bDEBUG)
            System.out.println("<!-- if,sParamName="+name+", op="+op+", value="+value+" -->");

          if ( name.toLowerCase().equals("$881") )
            bIfDo = bIfOk = Expression881(sVal,op,value);
          else
            bIfDo = bIfOk = Expression(sVal,op,value);

          if ( ! bIfDo )
            return;

          iStartPos = iAndPos + 2;
          iAndPos   = at.indexOf("&&",iAndPos + 2);
        }
      }
      else {
        name=readParameter(at,"name");
        op=readParameter(at,"op");

        if (op.endsWith("_s&p")) {
          op = op.substring(0,op.lastIndexOf("_"));
          this.m_isS_P = true;
        }

        if ( this.m_isS_P ) {
          value = readParameter(at,"value");

          if (name.startsWith("sess.")) {
            String sessionVar = (String)session.getAttribute(name.substring(5,name.length()));

            if (sessionVar != null) {
              sVal = sessionVar;
            }
          }
          else
            sVal = Query.find(name);

          if (bDEBUG)
            System.out.println("<!-- if,sParamName="+name+", op="+op+", value="+value+" -->");

          if ( name.toLowerCase().equals("$881") )
            bIfDo = bIfOk = Expression881(sVal,op,value);
          else
            bIfDo = bIfOk = Expression(sVal,op,value);
        }
        else {
          bIfOk = true;
          bIfDo = true;
        }
      }
    }
    else if ( this.m_isS_P ) {
      // Algoritmen arbetar på samma sätt som for scan&pager även
      // utanför query-elementet
      // Fast nu om värdet uppnåtts
      bIfDo = false;
    }
    else
      bIfDo = true; // else efter ett sant if

  }

/********************************************************************
 * ELSETag()
 *
 * Är i princip det samma som en else (ELIFTag())
 *
 ********************************************************************/
  public void ELSETag() {
    // On record pages, or on query pages whose chain carried _s&p, the else renders exactly when
    // no earlier branch was taken; a false enclosing level set bIfOk true earlier, which hides it.
    // On a query page with an unmarked chain it is kept.
    if ( ! this.m_isScanPage || this.m_isS_P )
      bIfDo = ! bIfOk;
    else
      bIfDo = true;
  }

  /**
   * Returns the text UniTag.getPos locates for parameter t in s, as the substring between
   * iStartData and iEndData, or null when getPos reports no match. A fresh UniTag is made per
   * call, so no position carries over between parameters.
   */
  String readParameter(String s,String t) {
    String text=null;
    UniTag tag=new UniTag();

    if (tag.getPos(s,t)) {
      text=s.substring(tag.iStartData, tag.iEndData);
    }

    return(text);
  }

  /**
   * Like readParameter but the search starts at istartix; the chain parsers pass the start of the
   * current term so each term's name, op and value come from that term or beyond.
   */
  String readParameterIx(String s,String t,int istartix) {
  String text=null;
  UniTag tag=new UniTag();

    if (tag.getPos(s,t,istartix)) {
      text=s.substring(tag.iStartData, tag.iEndData);
    }

    return(text);
  }

/********************************************************************
 * Användningsfunktioner, om skall användas eller ej
 ********************************************************************/
  public boolean UseSection() {
    // True when the section after this tag should be rendered; reflects the last constructor,
    // ELIFTag or ELSETag call on this object.
    return bIfDo;
  }

  /**
   * Negation of UseSection, for callers that test for skipping.
   */
  public boolean SkipSection() {
    return ! bIfDo;

  }

/********************************************************************
 * används i record, unikumdata, data expandering
 * ifall name eller value är datafält eller sessionsdatafält
 ********************************************************************/
  public boolean isSrcDatafield() {
    // For a chain, true if any recorded name contains '$' anywhere; only names in vName count, so
    // terms after a short-circuit are not considered.
    if (( this.isOR || this.isAND ) && this.vName != null) {
      for (int i=0; i < vName.size(); i++) {
        String sval = (String) vName.elementAt(i);

        if (sval != null) {
          if ( sval.indexOf('$') >= 0 )
          // is SrcDataField
          return true;
        }
      }
    }
    else {
      // A single condition's name is checked the same way, and a null name gives false.
      if (this.name == null)
        return false;
      else if ( this.name.indexOf('$') >= 0 )
        // is SrcDataField
        return true;
    }


    return false;
  }

  /**
   * Unlike isSrcDatafield, a value counts only if its first character is '$': value=$c5 qualifies,
   * value=a$b does not. Null and empty values are skipped in a chain and give false for a single
   * condition.
   */
  public boolean isValueDatafield() {
    if ( (this.isOR || this.isAND) && this.vValue != null ) {
      for (int i=0; i < vValue.size(); i++) {
        String sval = (String) vValue.elementAt(i);

        if (sval != null && sval.length() != 0) {
          if ( sval.charAt(0) == '$' )
            return true;
        }
      }
    }
    else if ( this.value == null || this.value.length() == 0 )
      return false;

    else if ( this.value.charAt(0) == '$' )
      return true;

    return false;
  }

  /**
   * Returns the single condition's raw value, or null for a chain, whose values are in vValue
   * instead.
   */
  public String valueDataField() {
    if ( ! this.isOR && ! this.isAND )
      return this.value;

    return null;
  }

  /**
   * The single condition's name, or null for a chain, whose names are in vName.
   */
  public String srcDataField() {
    if ( ! this.isOR && ! this.isAND )
      return this.name;

    return null;
  }

 /********************************************************************
  *  Översätter operatornamnet till dess nummer, okänt ger EQUAL
  ********************************************************************/
  public int OpNum(String Op) {

    // Each comparison lowercases Op, so Greater and GREATER both match; an unrecognised name,
    // including equal itself or a misspelling such as grater, falls through to EQUAL. A null Op
    // throws NullPointerException.
    if ( Op.toLowerCase().equals("not_equal") )          // ! =
      return NOT_EQUAL;
    if ( Op.toLowerCase().equals("greater") )            // >
      return GREATER;
    if ( Op.toLowerCase().equals("less") )               // <
      return LESS;
    if ( Op.toLowerCase().equals("greater_or_equal") )   // >=
      return GREATER_OR_EQUAL;
    if ( Op.toLowerCase().equals("less_or_equal") )      // <=
      return LESS_OR_EQUAL;
    if ( Op.toLowerCase().equals("startswith") )         // $$  vänsterbeskurning
      return STARTSWITH;
    if ( Op.toLowerCase().equals("endswith") )           // == högerbeskärning
      return ENDSWITH;
    if ( Op.toLowerCase().equals("contains") )           // @@ sökes efter incontains  i val1
      return CONTAINS;
    if ( Op.toLowerCase().equals("contains_plus") )      // Additionell sökning från val2
      return CONTAINS_PLUS;
    if ( Op.toLowerCase().equals("wildcard") )           // \ Wildcard sökning
      return WILDCARD;
    if ( Op.toLowerCase().equals("empty") )
      return EMPTY;
    if ( Op.toLowerCase().equals("not_empty") )
      return NOT_EMPTY;
    if ( Op.toLowerCase().equals("even") )
      return EVEN;
    if ( Op.toLowerCase().equals("odd") )
      return ODD;
    if ( Op.toLowerCase().equals("even_div") )        // Jämn delbar
      return EVEN_DIV;

    return EQUAL;
  }

 /*******************************************************************
  * Utför expressionen
  ********************************************************************/

  public boolean Expression(String Val1,String op,String ValCompareTo)
  {
    // Compares the resolved field value Val1 with the tag's value operand. Text comparisons are
    // case-insensitive because both sides are lowercased; Expression881 is the same switch without
    // lowercasing.
    switch ( OpNum(op) )
    {
      // Example: Val1 Yes against value yes is equal.
      case EQUAL : //    =
        if ( Val1.toLowerCase().equals(ValCompareTo.toLowerCase()) )
          return true;
        else
          return false;
      case NOT_EQUAL : //  !
        if ( !Val1.toLowerCase().equals(ValCompareTo.toLowerCase()) )
          return true;
        else
          return false;
      case GREATER : //  >
        // An operand of "" or "0" skips number parsing and compares text: against "0", -5 is not
        // greater because '-' sorts before '0', 12 is greater, and 0.5 is greater because the
        // longer string wins after an equal prefix.
        if (ValCompareTo.equals("") || ValCompareTo.equals("0")) {
          if ( Val1.toLowerCase().compareTo(ValCompareTo.toLowerCase()) > 0 )
            return true;
          else
            return false;
        } else if (ValCompareTo.indexOf(".") != -1 || Val1.indexOf(".") != -1) {
          // A '.' in either value selects Float parsing; without one, Integer is used. Any
          // parse failure, including an int out of range, falls back to case-insensitive text
          // order. Example: "9" > "10" is false as integers, "9a" > "10" is true as text, and
          // "3000000000" > "5" compares as text and is false.
          try {
            if ( Float.valueOf(Val1).compareTo(Float.valueOf(ValCompareTo)) > 0 )
              return true;
            else
              return false;

          } catch (Exception e) {
            if ( Val1.toLowerCase().compareTo(ValCompareTo.toLowerCase()) > 0 )
              return true;
            else
              return false;
          }
        } else {
          try {
            if ( Integer.valueOf(Val1).compareTo(Integer.valueOf(ValCompareTo)) > 0 )
              return true;
            else
              return false;

          } catch (Exception e) {
            if ( Val1.toLowerCase().compareTo(ValCompareTo.toLowerCase()) > 0 )
              return true;
            else
              return false;
          }
        }
      // Same three-way choice as GREATER with the opposite test. Example: 9.5 less 10 parses as
      // Float because of the dot and is true, whereas text order would put 9.5 after 10.
      case LESS : //  <
        if (ValCompareTo.equals("") || ValCompareTo.equals("0")) {
          if ( Val1.toLowerCase().compareTo(ValCompareTo.toLowerCase()) < 0 )
            return true;
          else
            return false;
        } else if (ValCompareTo.indexOf(".") != -1 || Val1.indexOf(".") != -1) {
          try {
            if ( Float.valueOf(Val1).compareTo(Float.valueOf(ValCompareTo)) < 0 )
              return true;
            else
              return false;

          } catch (Exception e) {
            if ( Val1.toLowerCase().compareTo(ValCompareTo.toLowerCase()) < 0 )
              return true;
            else
              return false;
          }
        } else {
          try {
            if ( Integer.valueOf(Val1).compareTo(Integer.valueOf(ValCompareTo)) < 0 )
              return true;
            else
              return false;

          } catch (Exception e) {
            if ( Val1.toLowerCase().compareTo(ValCompareTo.toLowerCase()) < 0 )
              return true;
            else
              return false;
          }
        }
      // Example: with operand 2.50, Val1 2.5 is equal as Float and passes >=, though the strings
      // differ.
      case GREATER_OR_EQUAL : //  >=
        if (ValCompareTo.equals("") || ValCompareTo.equals("0")) {
          if ( Val1.toLowerCase().compareTo(ValCompareTo.toLowerCase()) >= 0 )
            return true;
          else
            return false;
        } else if (ValCompareTo.indexOf(".") != -1 || Val1.indexOf(".") != -1) {
          try {
            if ( Float.valueOf(Val1).compareTo(Float.valueOf(ValCompareTo)) >= 0 )
              return true;
            else
              return false;

          } catch (Exception e) {
            if ( Val1.toLowerCase().compareTo(ValCompareTo.toLowerCase()) >= 0 )
              return true;
            else
              return false;
          }
        } else {
          try {
            if ( Integer.valueOf(Val1).compareTo(Integer.valueOf(ValCompareTo)) >= 0 )
              return true;
            else
              return false;

          } catch (Exception e) {
            if ( Val1.toLowerCase().compareTo(ValCompareTo.toLowerCase()) >= 0 )
              return true;
            else
              return false;
          }
        }
      // A non-numeric Val1 such as n/a against 5 has no dot, fails Integer parsing, falls back to
      // text and is false because 'n' sorts after '5'.
      case LESS_OR_EQUAL : //  <=
        if (ValCompareTo.equals("") || ValCompareTo.equals("0")) {
          if ( (Val1.toLowerCase().compareTo(ValCompareTo.toLowerCase())) <= 0 )
            return true;
          else
            return false;
        } else if (ValCompareTo.indexOf(".") != -1 || Val1.indexOf(".") != -1) {
          try {
            if ( Float.valueOf(Val1).compareTo(Float.valueOf(ValCompareTo)) <= 0 )
              return true;
            else
              return false;

          } catch (Exception e) {
            if ( Val1.toLowerCase().compareTo(ValCompareTo.toLowerCase()) <= 0 )
              return true;
            else
              return false;
          }
        } else {
          try {
            if ( Integer.valueOf(Val1).compareTo(Integer.valueOf(ValCompareTo)) <= 0 )
              return true;
            else
              return false;

          } catch (Exception e) {
            if ( Val1.toLowerCase().compareTo(ValCompareTo.toLowerCase()) <= 0 )
              return true;
            else
              return false;
          }
        }
      // An empty operand matches every Val1 for STARTSWITH, ENDSWITH and CONTAINS, since every
      // string starts with, ends with and contains "".
      case STARTSWITH : //  $$ vänsterbeskärning
        if ( Val1.toLowerCase().startsWith(ValCompareTo.toLowerCase())  )
          return true;
        else
          return false;
      case ENDSWITH : //  == högerbeskärning
        if ( Val1.toLowerCase().endsWith(ValCompareTo.toLowerCase())  )
          return true;
        else
          return false;
      case CONTAINS : //  @@ sökes efter i val1
        if ( Val1.toLowerCase().indexOf(ValCompareTo.toLowerCase()) >= 0 )
          return true;
        else
          return false;
      // Both strings are lowercased before advanced parses the operand into + , - and plain words,
      // so those searches ignore case here but not in Expression881.
      case CONTAINS_PLUS : //  Additionell sökning ingå i i modulen
        return advanced(Val1.toLowerCase(),ValCompareTo.toLowerCase());
      // Example: order-12 against the pattern ORDER-* matches after lowercasing.
      case WILDCARD : //  Wildcard sökning ingår i modulen
        return wildcard(Val1.toLowerCase(), ValCompareTo.toLowerCase());
      // Only the exact empty string counts; a value of one space is not empty.
      case EMPTY :
        if ( Val1.equals("") )
          return true;
        else
          return false;
      case NOT_EMPTY :
        if ( ! Val1.equals("") )
          return true;
        else
          return false;
      case EVEN : // Val1 tolkas som heltal, 0 om ogiltigt
        int iv;
        try {
          iv = Integer.parseInt(Val1);
        }catch (NumberFormatException ne) {
          iv=0;
        }
        // An unparseable Val1 becomes 0 and so counts as even: abc is even and not odd.
        if (iv % 2 == 0)
          return true;
        return false;
      case ODD : // Val1 tolkas som heltal, 0 om ogiltigt
        try {
          iv = Integer.parseInt(Val1);
        }catch (NumberFormatException ne) {
          iv = 0;
        }
        // Java's % keeps the sign, so -3 % 2 is -1, which is non-zero, and -3 is odd.
        if (iv % 2 != 0)
          return true;
        return false;
      case EVEN_DIV :
        try {
          // Example: "12" even_div "4" is true and "12" even_div "5" is false. A parse failure
          // or a divisor of "0" gives false.
          if (0 == (Integer.parseInt(Val1) % Integer.parseInt(ValCompareTo)))
            return true;
          else 
            return false;
      
        } catch (NumberFormatException | ArithmeticException ne) {
          return false;
        }

    }
    return false;
  }

  /**
   * Case-sensitive twin of Expression, chosen when the condition name is $881 in any case; every
   * branch uses Val1 and ValCompareTo unchanged.
   */
  public boolean Expression881(String Val1,String op,String ValCompareTo)
  {
    switch ( OpNum(op) )
    {
      case EQUAL : //    =
        // Example: ABC against abc is not equal here but is in Expression.
        if ( Val1.equals(ValCompareTo) )
          return true;
        else
          return false;
      case NOT_EQUAL : //  !
        if ( !Val1.equals(ValCompareTo) )
          return true;
        else
          return false;
      case GREATER : //  >
        // Text fallbacks use raw String.compareTo, so uppercase letters sort before lowercase: B
        // greater a is false.
        if (ValCompareTo.equals("") || ValCompareTo.equals("0")) {
          if ( Val1.compareTo(ValCompareTo) > 0 )
            return true;
          else
            return false;
        } else if (ValCompareTo.indexOf(".") != -1 || Val1.indexOf(".") != -1) {
          try {
            if ( Float.valueOf(Val1).compareTo(Float.valueOf(ValCompareTo)) > 0 )
              return true;
            else
              return false;

          } catch (Exception e) {
            if ( Val1.compareTo(ValCompareTo) > 0 )
              return true;
            else
              return false;
          }
        } else {
          try {
            if ( Integer.valueOf(Val1).compareTo(Integer.valueOf(ValCompareTo)) > 0 )
              return true;
            else
              return false;

          } catch (Exception e) {
            if ( Val1.compareTo(ValCompareTo) > 0 )
              return true;
            else
              return false;
          }
        }
      case LESS : //  <
        if (ValCompareTo.equals("") || ValCompareTo.equals("0")) {
            if ( Val1.compareTo(ValCompareTo) < 0 )
              return true;
            else
              return false;
        } else if (ValCompareTo.indexOf(".") != -1 || Val1.indexOf(".") != -1) {
          try {
            if ( Float.valueOf(Val1).compareTo(Float.valueOf(ValCompareTo)) < 0 )
              return true;
            else
              return false;

          } catch (Exception e) {
            if ( Val1.compareTo(ValCompareTo) < 0 )
              return true;
            else
              return false;
          }
        } else {
          try {
            if ( Integer.valueOf(Val1).compareTo(Integer.valueOf(ValCompareTo)) < 0 )
              return true;
            else
              return false;

          } catch (Exception e) {
            if ( Val1.compareTo(ValCompareTo) < 0 )
              return true;
            else
              return false;
          }
        }
      case GREATER_OR_EQUAL : //  >=
        if (ValCompareTo.equals("") || ValCompareTo.equals("0")) {
          if ( Val1.compareTo(ValCompareTo) >= 0 )
            return true;
          else
            return false;
        } else if (ValCompareTo.indexOf(".") != -1 || Val1.indexOf(".") != -1) {
          try {
            if ( Float.valueOf(Val1).compareTo(Float.valueOf(ValCompareTo)) >= 0 )
              return true;
            else
              return false;

          } catch (Exception e) {
            if ( Val1.compareTo(ValCompareTo) >= 0 )
              return true;
            else
              return false;
          }
        } else {
          try {
            if ( Integer.valueOf(Val1).compareTo(Integer.valueOf(ValCompareTo)) >= 0 )
              return true;
            else
              return false;

          } catch (Exception e) {
            if ( Val1.compareTo(ValCompareTo) >= 0 )
              return true;
            else
              return false;
          }
        }
      case LESS_OR_EQUAL : //  <=
        if (ValCompareTo.equals("") || ValCompareTo.equals("0")) {
          if ( (Val1.compareTo(ValCompareTo)) <= 0 )
            return true;
          else
            return false;
        } else if (ValCompareTo.indexOf(".") != -1 || Val1.indexOf(".") != -1) {
          try {
            if ( Float.valueOf(Val1).compareTo(Float.valueOf(ValCompareTo)) <= 0 )
              return true;
            else
              return false;

          } catch (Exception e) {
            if ( Val1.compareTo(ValCompareTo) <= 0 )
              return true;
            else
              return false;
          }
        } else {
          try {
            if ( Integer.valueOf(Val1).compareTo(Integer.valueOf(ValCompareTo)) <= 0 )
              return true;
            else
              return false;

          } catch (Exception e) {
            if ( Val1.compareTo(ValCompareTo) <= 0 )
              return true;
            else
              return false;
          }
        }
      case STARTSWITH : //  $$ vänsterbeskärning
        if ( Val1.startsWith(ValCompareTo)  )
          return true;
        else
          return false;
      case ENDSWITH : //  == högerbeskärning
        if ( Val1.endsWith(ValCompareTo)  )
          return true;
        else
          return false;
      case CONTAINS : //  @@ sökes efter i val1
        if ( Val1.indexOf(ValCompareTo) >= 0 )
          return true;
        else
          return false;
      case CONTAINS_PLUS : //  Additionell sökning ingå i i modulen
        // The strings are passed as written, so + and - words must match case exactly.
        return advanced(Val1, ValCompareTo);
      case WILDCARD : //  Wildcard sökning ingår i modulen
        return wildcard(Val1, ValCompareTo);
      case EMPTY :
        if ( Val1.equals("") )
          return true;
        else
          return false;
      case NOT_EMPTY :
        if ( ! Val1.equals("") )
          return true;
        else
          return false;
      case EVEN : // Val1 tolkas som heltal, 0 om ogiltigt
        int iv;
        try {
          iv = Integer.parseInt(Val1);
        }catch (NumberFormatException ne) {
          iv=0;
        }
        if (iv % 2 == 0)
          return true;
        return false;
      case ODD : // Val1 tolkas som heltal, 0 om ogiltigt
        try {
          iv = Integer.parseInt(Val1);
        }catch (NumberFormatException ne) {
          iv = 0;
        }
        if (iv % 2 != 0)
          return true;
        return false;
      case EVEN_DIV :
        try {
          if (0 == (Integer.parseInt(Val1) % Integer.parseInt(ValCompareTo)))
            return true;
            else 
            return false;

        } catch (NumberFormatException | ArithmeticException ne) {
          return false;
        }

    }
    return false;
  }

/****************************************************************************
 *  Wildcard-matchning: '*' matchar valfri följd av tecken, '?' ett tecken
 *
 ****************************************************************************/
  private boolean wildcard(String sp, String wc)
  {
      // Walks sp with spl and wc with wcl together, returning false at the first literal mismatch;
      // case must be handled by the caller.
      int spl = 0;
      int wcl = 0;
      int splength = sp.length();
      int wclength = wc.length();

      while(wcl < wclength && spl < splength)
      {
         switch(wc.charAt(wcl))
         {
          // For *, each remaining suffix of sp, starting at the current position so the star may
          // match nothing, is tried against the rest of the pattern. Trace: abc against a*c tries
          // bc with c, which fails, then c with c, which matches. If none matches, spl has reached
          // the end and the final check fails unless only stars remain.
          case '*':
              wcl++;
              while( spl < splength )
              {
                  if(wildcard(sp.substring(spl++), wc.substring(wcl)))
                  return true;
              }
              continue;
          // ? consumes one character without comparing it, so it cannot match past the end of sp:
          // a against a? is false.
          case '?':
              break;
          default:
              if(wc.charAt(wcl) != sp.charAt(spl))
              return false;
          }
          spl++;
          wcl++;
      }

      // Stars left over once sp is used up match the empty rest, so abc matches abc*.
      while(wcl < wclength && wc.charAt(wcl) == '*')
      wcl++;

      // Both cursors must reach the end: ab against abc fails with pattern left over, and abc
      // against ab fails with text left over.
      return (wcl == wclength && spl == splength);
  }

/****************************************************************************
 *  Utför jämnförelse
 *
 *  Svarsvärdet
 *    0    träff med '-' eller ingen träff med '+'
 *    1    träff med '+'
 *    2    ingen träff med '-'
 *    3    träff utan operator (OR)
 *    4    ingen träff utan operator (OR)
 ****************************************************************************/
  private int compareAdvanced(String Val1,int iOp,String ValCompareTo)
  {
    // iOp holds the operator character read by advanced, or 0 when the word had none, which lands
    // in default. Matching is a plain substring test, so +red also matches bored.
    switch( iOp )
    {
      case '+': //    +
        boolean bComp = Val1.indexOf(ValCompareTo) >= 0;

        if (bComp)
          return 1;
        else
          return 0;

      case '-': //    -
        bComp = Val1.indexOf(ValCompareTo) >= 0;

        if (bComp)
          return 0;
        else
          return 2;

      default:
        bComp = Val1.indexOf(ValCompareTo) >= 0;

        if (bComp)
          return 3;
        else
          return 4;
    }
  }

/****************************************************************************
 *  Utför den utökade jämnförelsen av ord
 ****************************************************************************/
  private boolean advanced(String sVal,String sMulti)
  {
    // Words prefixed + must all occur in sVal, words prefixed - must all be absent, and plain
    // words need at least one occurrence if any are given; double-quoted text is one word with its
    // spaces. With sMulti +red -blue green tea: red green car gives true, red car gives false
    // since no plain word occurs, and red blue green gives false at -blue.
    StringBuffer sBuf = new StringBuffer(40);
    boolean bNextIsString = false;
    boolean bSpace=false;
    boolean bCompAND=false;
    boolean bCompNOT=false;
    boolean bCompOR=false;
    boolean bCompOrFound=false;
    int     iComp=0;
    int     iOp=0;

    char    ch;

    for (int ix = 0, il = sMulti.length(); ix < il; ix++) {
      ch = sMulti.charAt(ix);

      // A space outside quotes only flags that a word has ended; the word is compared when the
      // next non-space character arrives, or after the loop for the last one. Leading and repeated
      // spaces are ignored because the buffer is empty then.
      if ( ch==' ' && ! bNextIsString ) {   // mellanslag utanför citat avslutar ett ord
        if (sBuf.length() > 0)
          bSpace = true;            // sätt bSpace om skall utföra operator
        continue;
      }

      // A + or - outside quotes also ends the current word, so e-mail is read as the plain word e
      // followed by the excluded word mail.
      if(!bNextIsString && (ch=='+' || ch=='-' || bSpace) && sBuf.length() > 0) {
        iComp = compareAdvanced(sVal,iOp,sBuf.toString());

        // Code 0 ends the search at once, as a + word not found or a - word found; case 3 falls
        // through to 4, so bCompOrFound records that a plain word was seen and bCompOR that one
        // matched.
        switch(iComp) {
          case 0: return false;
          case 1: bCompAND = true;
                  break;
          case 2: bCompNOT = true;
                  break;
          case 3: bCompOR = true;
          case 4: bCompOrFound = true;
        }
        sBuf.setLength(0);  // Ta bort buffertsträngen
        bSpace = false;     // nollställ whitespace
        iOp = 0;
      }

      switch(ch) {
        case ' ' :
          if(bNextIsString)
            sBuf.append(' ');
        break;
        // An opening quote only switches to phrase mode; the closing quote compares the collected
        // phrase, spaces included, with the operator typed before the opening quote, as in -"red
        // car". An empty pair "" compares the empty string, which every sVal contains.
        case '"' :

          if(bNextIsString) {
            iComp = compareAdvanced(sVal,iOp,sBuf.toString());

            switch(iComp) {
              case 0: return false;
              case 1: bCompAND = true;
                      break;
              case 2: bCompNOT = true;
                      break;
              case 3: bCompOR = true;
              case 4: bCompOrFound = true;
            }
          sBuf.setLength(0);  // Ta bort buffertsträngen
          bSpace = false;     // nollställ whitespace
          iOp = 0;

          bNextIsString = false;
          }
          else
            bNextIsString = true;
        break;
        // Outside quotes + and - set the operator for the next word instead of being stored; if
        // both come before a word, the later one wins.
        case '+' :
          if(bNextIsString)
            sBuf.append('+');
          else
            iOp = '+';
        break;
        case '-' :
          if(bNextIsString)
            sBuf.append('-');
          else
            iOp='-';
        break;
        default :
          sBuf.append(ch);
      }
    }
// Sista ordet jämförs efter loopen

    if (sBuf.length() > 0) {
      // The last word has no trailing delimiter, so it is compared here; this switch uses explicit
      // breaks but records the same flags as the ones in the loop. A quote left open puts its
      // phrase here as well.
      iComp = compareAdvanced(sVal,iOp,sBuf.toString());

      switch(iComp) {
        case 0: return false;
        case 1: bCompAND = true;
                break;
        case 2: bCompNOT = true;
                break;
        case 3: bCompOR = true;
                bCompOrFound = true;
                break;
        case 4: bCompOrFound = true;
                break;
      }
    }

    // With no plain words the result rests on the + and - words alone, which already returned
    // false on failure, so an operand whose + and - words all pass, or an empty operand, gives
    // true.
    if ( bCompOrFound )
      return bCompOR;

      return true;
  }

}
