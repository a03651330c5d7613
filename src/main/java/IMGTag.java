/*
 * Parses one IMG tag and rebuilds it with the $datafield tokens in its src, alt and title
 * attributes replaced by supplied values. The constructor cuts the tag at its first '>', asks
 * UniTag where each attribute's data lies and records those offsets. subParameter then takes out
 * each $token name as the starting value. Callers test the isXDatafield methods, read the token
 * from xDataField and store the real value with the matching setter. toString then emits the
 * attributes in the order they occur, sending each through partWithValue.
 */
import java.io.IOException;

public class IMGTag {
    private String at = null;
    private String src = null;
    private String srcValue = null;
    private String alt = null;
    private String altValue = null;
    private String title = null;
    private String titleValue = null;

    /**
     * 10000 marks an attribute as absent. readParameter overwrites it with the found start offset,
     * and toString compares these offsets to choose the emit order and skips any still at 10000.
     */
    private int iSrc = 10000;
    private int iAlt = 10000;
    private int iTitle = 10000;

    private int iSrcEnd;
    private int iAltEnd;
    private int iTitleEnd;

    private final boolean bDEBUG = false;

    public IMGTag(String s) throws IOException {
	// Keeps the tag up to and including the first '>' and drops the rest. Without a '>', indexOf
	// gives -1 and at becomes empty.
	at = s.substring(0, s.indexOf('>') + 1);
	src = readParameter(at, "src");
	alt = readParameter(at, "alt");
	title = readParameter(at, "title");
	// Each value starts as the bare $token name, for example "$pic", or null when the attribute
	// has no '$'. Left unchanged, it rebuilds the same text in toString.
	srcValue = subParameter(src);
	altValue = subParameter(alt);
	titleValue = subParameter(title);
    }

    /**
      * Return part's value
      */

    String readParameter(String tag, String key) {
      UniTag tagPos = new UniTag();

      // A hit also stores its offsets in the field pair for src, alt or title. Other keys return
      // the data without recording positions.
      if (tagPos.getPos(tag, key)) {
        if (key.equals("src"))  {
          iSrc=tagPos.iStartData;
          iSrcEnd=tagPos.iEndData;
        }
        else if (key.equals("alt")) {
          iAlt = tagPos.iStartData;
          iAltEnd = tagPos.iEndData;
        }
        else if (key.equals("title")) {
          iTitle = tagPos.iStartData;
          iTitleEnd = tagPos.iEndData;
        }

        return tag.substring(tagPos.iStartData, tagPos.iEndData);
      } else
        return null;
    }

    /**
     * subParameter, get $param value
     */
    String subParameter(String srctag) {
        int iPos;

        // if empty
        if (srctag == null)
            return null;

        // get at "$"
        iPos = srctag.indexOf('$');     // position "$" as start position
        if (iPos < 0) {
            return null;
        }

        // Keeps the leading '$', then gathers the following characters while UniDnr.CharOK accepts
        // them. It stops at the first rejected character or at the end of the string.
        StringBuffer sBuf = new StringBuffer("$");

        iPos++;
        while (iPos < srctag.length()) {
            char c = srctag.charAt(iPos);
            if (!UniDnr.CharOK(c))      // good chars
                break;
            sBuf.append(c);
            iPos++;
        }
        return sBuf.toString();
    }

    /**
     * True when the src attribute exists and holds a '$' anywhere, not only at its start.
     */
    public boolean isSrcDatafield() {
        if (src == null)
            return false;
        if (src.indexOf('$') >= 0)      // got datafield
            return true;
        return false;
    }

    public boolean isAltDatafield() {
        if (alt == null)
            return false;
        if (alt.indexOf('$') >= 0)      // got datafield
            return true;
        return false;
    }

    public boolean isTitleDatafield() {
        if (title == null)
            return false;
        if (title.indexOf('$') >= 0)      // got datafield
            return true;
        return false;
    }

    public String srcDataField() {
        return srcValue;
    }

    public void setSrcDataValue(String sValue) {
        this.srcValue = sValue;
    }

    public String altDataField() {
        return altValue;
    }

    public void setAltDataValue(String sValue) {
        this.altValue = sValue;
    }

    public String titleDataField() {
        return titleValue;
    }

    public void setTitleDataValue(String sValue) {
        this.titleValue = sValue;
    }

    /**
      * toString
      */
    public String toString() {
      // Copies left to right: the text from lastIx up to the next attribute's start, then that
      // attribute with its value substituted, then lastIx jumps to that attribute's end. The
      // branches pick the smallest offset, then the smaller of the other two, and emit the last
      // only if it is below 10000. With src at 10, alt at 20 and no title, src goes first, then
      // alt, and title is skipped. With no attributes, every offset is 10000, no branch matches
      // and the tag comes back unchanged.
      int         lastIx = 0;
      StringBuffer sBuf = new StringBuffer(200); 

      // build output

      if ( (iSrc < iAlt) && (iSrc < iTitle) ) {
        sBuf.append(at.substring(lastIx, iSrc));
        sBuf.append(partWithValue(src, srcValue));
        lastIx = iSrcEnd;
        if (iAlt < iTitle) {
          sBuf.append(at.substring(lastIx, iAlt));
          sBuf.append(partWithValue(alt, altValue));
          lastIx = iAltEnd;
          if (iTitle < 10000) {
            sBuf.append(at.substring(lastIx, iTitle));
            sBuf.append(partWithValue(title, titleValue));
            lastIx = iTitleEnd;
          }
        } else {
          if (iTitle < iAlt) {
            sBuf.append(at.substring(lastIx, iTitle));
            sBuf.append(partWithValue(title, titleValue));
            lastIx = iTitleEnd;
            if (iAlt < 10000) {
              sBuf.append(at.substring(lastIx, iAlt));
              sBuf.append(partWithValue(alt, altValue));
              lastIx = iAltEnd;
            } 
          }
        }
      } else {
        if ( (iAlt < iSrc) && (iAlt < iTitle) ) {
          sBuf.append(at.substring(lastIx, iAlt));
          sBuf.append(partWithValue(alt, altValue));
          lastIx = iAltEnd;
          if (iSrc < iTitle) {
            sBuf.append(at.substring(lastIx, iSrc));
            sBuf.append(partWithValue(src, srcValue));
            lastIx = iSrcEnd;
            if (iTitle < 10000) {
              sBuf.append(at.substring(lastIx, iTitle));
              sBuf.append(partWithValue(title, titleValue));
              lastIx = iTitleEnd;
            }
          } else {
            if (iTitle < iSrc) {
              sBuf.append(at.substring(lastIx, iTitle));
              sBuf.append(partWithValue(title, titleValue));
              lastIx = iTitleEnd;
              if (iSrc < 10000) {
                sBuf.append(at.substring(lastIx, iSrc));
                sBuf.append(partWithValue(src, srcValue));
                lastIx = iSrcEnd;
              }
            }
          }
        } else {       
          if ( (iTitle < iSrc) && (iTitle < iAlt) ) {
            sBuf.append(at.substring(lastIx, iTitle));
            sBuf.append(partWithValue(title, titleValue));
            lastIx = iTitleEnd;
            if (iSrc < iAlt) {
              sBuf.append(at.substring(lastIx, iSrc));
              sBuf.append(partWithValue(src, srcValue));
              lastIx = iSrcEnd;
              if (iAlt < 10000) {
                sBuf.append(at.substring(lastIx, iAlt));
                sBuf.append(partWithValue(alt, altValue));
                lastIx = iAltEnd;
              }
            } else {
              if (iAlt < iSrc) {
                sBuf.append(at.substring(lastIx, iAlt));
                sBuf.append(partWithValue(alt, altValue));
                lastIx = iAltEnd;
                if (iSrc < 10000) {
                  sBuf.append(at.substring(lastIx, iSrc));
                  sBuf.append(partWithValue(src, srcValue));
                  lastIx = iSrcEnd;
                }
              }
            }
          }
        }
      }
            
      // Appends the tail after the last emitted attribute, including the closing '>'.
      sBuf.append(at.substring(lastIx));

      return sBuf.toString();
    }

    /**
     * Replaces the first $token in part with value, keeping the text before the '$' and after the
     * token. With part "img/$pic.gif", value "cat", and CharOK accepting the letters but not '.',
     * the result is "img/cat.gif".
     */
    private String partWithValue(String part, String value) {
      int iPosStart = -1;
      int iPos = -1;

      StringBuffer sBuf = new StringBuffer(100);

      // save to do, attribute without $xxx datafield

      if ( (value == null) || (part.indexOf('$') == -1) )
        return part;

      // else if a datafield

      // get at "$"
      iPosStart=iPos=part.indexOf('$');     // position "$" as start position
      // Skips the token by the same character rule as subParameter, so the replaced span matches
      // the name handed out earlier.
      sBuf.append(part.substring(0, iPosStart));

      iPos++;
      while (iPos < part.length()) {
        char c = part.charAt(iPos);
          if (!UniDnr.CharOK(c))      // good chars
            break;
            iPos++;
        }
        sBuf.append(value);  
        sBuf.append(part.substring(iPos));

        return sBuf.toString();
    }    
}
