/*
 * Parses one INPUT tag, keeps its attributes, and rebuilds the tag text in toString using the name
 * index, the current value and the src datafield value. Callers test isDatafield, isValueDatafield
 * or isSrcDatafield and store resolved values through setvalue or setSrcDataValue before calling
 * toString. toString rewrites name, then value, then src. Each step rescans the rebuilt string,
 * because every rewrite shifts the offsets UniTag reports.
 */
import java.io.IOException;

public class INPUTTag {
    private String at=null;
    private String type=null;
    public String name=null;

    private String src=null;
    private String srcValue=null;

    private String size=null;
    private String maxlength=null;
    private String value=null;

    /**
     * Occurrence number. When it is above zero, toString appends it to the name in parentheses, so
     * repeated fields get distinct names.
     */
    private int index;

    private final boolean bDEBUG=false;


    public INPUTTag(String s,int index) throws IOException {
        
        at = s.substring(0,s.indexOf('>')+1);

        this.index=index;

        type=readParameter(at,"type");

        name=readParameter(at,"name");

        src=readParameter(at,"src");
        // Holds the bare $token from src, or null when src has no '$', until setSrcDataValue
        // replaces it.
        srcValue=subParameter(src);

        size=readParameter(at,"size");
        maxlength=readParameter(at,"maxlength");
        value=readParameter(at,"value");
    }

    public static void main(String [] args) throws IOException {
        // Prints the rebuilt tag for a hidden field named $1001 with index 0, so the name stays
        // unchanged.
        INPUTTag it=new INPUTTag("<INPUT TYPE=\"HIDDEN\" NAME=\"$1001\"\tSIZE=-1>",0);
        System.err.println(it.toString());
    }

    /**
      * Return part's value
      */
    String readParameter(String tag, String key) {
      UniTag tagPos = new UniTag();

      if (tagPos.getPos(tag, key)) 
        return tag.substring(tagPos.iStartData, tagPos.iEndData);
      else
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
        iPos=srctag.indexOf('$');     // position "$" as start position
        if (iPos < 0) {
            return null;
        }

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

    public boolean isSrcDatafield() {
        if (src == null)
            return false;
        if (src.indexOf('$') >= 0)      // got datafield
            return true;
        return false;
    }

    public boolean isHidden() {
        // The type check ignores case, so "HIDDEN" and "hidden" both match.
        return (type != null && type.toLowerCase().equals("hidden"));
    }

    public boolean isImage() {
        return (type != null && type.toLowerCase().equals("image"));
    }

    public boolean isDatafield() {
        if (name != null && name.startsWith("$"))
            return true;
        else
            return false;
    }


    public boolean isValueDatafield() {

        if (value != null && value.length() != 0) {
            // A checkbox value counts as a datafield only when it starts with "[$". Any other type
            // needs a value starting with '$'.
            if (type != null && type.toLowerCase().equals("checkbox")) {
                if (value.charAt(0) == '[' && value.charAt(1) == '$')
                    return true;
                else
                    return false;
            }
            else {
                if (value.charAt(0) == '$')
                    return true;
                else
                    return false;
            }
        }
        else
            return false;
    }

    public boolean isValueNull() {
        if (value == null)
            return true;
        else
             return false;
    }

    public String type() {
        return type;
    }

    public String name() {
        return name;
    }

    public String value() {
        return value;
    }

    public void setvalue(String sValue) {
        this.value=sValue;
    }

    public String srcDataField() {
        return srcValue;
    }

    public void setSrcDataValue(String sValue) {
        this.srcValue = sValue;
    }

    /**
      * toString, 2 try, name(0) -> name(index)
      */
    public String toString() {
        UniTag tagPos = new UniTag();
        String s = at;

        // With index 3 and name "$1001", the name attribute becomes $1001(3). It is wrapped in
        // double quotes when UniTag's bFnutt flag is set. Index 0 leaves the name as is.
        if ( (tagPos.getPos(s, "name")) && (index > 0) ) {
            StringBuffer sBuf2 = new StringBuffer(50);
            sBuf2.append(s.substring(0, tagPos.iStart));
            if (tagPos.bFnutt) sBuf2.append("\"");          // add any "
            sBuf2.append(name);        
            sBuf2.append("(");
            sBuf2.append(index);
            sBuf2.append(")");
            if (tagPos.bFnutt) sBuf2.append("\"");          // add any "
            sBuf2.append(s.substring(tagPos.iEnd));    

            s = sBuf2.toString();
        }

        /**
         * replace $params with values
         */
        if (tagPos.getPos(s, "value")) {        // scan in new s

          StringBuffer sBuf2 = new StringBuffer(50);

          sBuf2.append(s.substring(0, tagPos.iStart)); 

          // The value is always written in double quotes, whether or not the original had them. It
          // comes from the value field, so setvalue must run before toString for a datafield to be
          // replaced.
          sBuf2.append("\"");          // add always ""
          sBuf2.append(value);         // add value
          sBuf2.append("\""); 

          sBuf2.append(s.substring(tagPos.iEnd));      // rest
          
          s=sBuf2.toString();
        }

        /**
         * replace $params in src with values
         */
        if (tagPos.getPos(s, "src")) {          // scan in new "s"
          int iPosStart;
          // Finds the '$' in the src field parsed by the constructor, not in s. The token's end is
          // found by the same UniDnr.CharOK rule as subParameter.
          int iPos = iPosStart = src.indexOf('$');

          if (iPos >= 0) {
            StringBuffer sBuf2 = new StringBuffer(50);
            sBuf2.append(s.substring(0, tagPos.iStart));

            if (tagPos.bFnutt) sBuf2.append("\"");          // add any "
            iPos++;
            while (iPos < src.length()) {
              char c = src.charAt(iPos);
              if (!UniDnr.CharOK(c))      // good chars
                break;
              iPos++;
            }

            // Rebuilds the attribute from the src text before the '$', the stored srcValue, and
            // the src text after the token. If src has no '$', the tag keeps its original src.
            sBuf2.append(src.substring(0, iPosStart));
            sBuf2.append(srcValue);
            sBuf2.append(src.substring(iPos));

            if (tagPos.bFnutt) sBuf2.append("\"");          // add any "

            sBuf2.append(s.substring(tagPos.iEnd)); 
            s=sBuf2.toString();
          }
        }
    
        return s;
    }
}
