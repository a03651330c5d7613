/*
 * Reads the attributes of one section tag into fields exposed by getters, and keeps a record
 * counter that callers set. Attribute values containing [$name] are resolved through the
 * UnikumData passed to the second constructor. The first constructor has no query object, so such
 * values come out null.
 */
import java.io.IOException;

import javax.servlet.http.HttpSession;

public class SECTIONTag {
    String sName;
    String sFile;
    String sCommand;
    String sDatabase;
    String sIndex;
    String sKey;
    String sBeta;
    private String sXMLName = null;
 
    int count;
    int index;
    int readrecords;

    private UnikumData udQuery = null;
    private HttpSession session = null;

    public SECTIONTag(String s) {
        // Unlike the other tag classes, the text stops before the '>' rather than including it.
        String at = s.substring(0, s.indexOf('>'));

        sName = readParameter(at, "name");
        sFile = readParameter(at, "file");
        sCommand = readParameter(at, "command");
        sDatabase = readParameter(at, "database");
        sIndex = readParameter(at, "index");
        sKey = readParameter(at, "key");
        sBeta = readParameter(at, "beta");
        sXMLName = readParameter(at, "xmlname");
        
        readrecords = 0;
        index = 0;

        try {
            // A missing count makes readParameter return null and parseInt fail, as does a
            // non-numeric count. Both leave count at 0.
            count = Integer.parseInt(readParameter(at, "count"));
        } catch (NumberFormatException e) {
            count = 0;
        } catch (NullPointerException e) {
            count = 0;
        }

    }

    public SECTIONTag(String s, UnikumData q, HttpSession sess) throws IOException {
        // udQuery must be set before the readParameter calls below, because they resolve [$...]
        // values through it.
        udQuery = q;
        session = sess;

        String at = s.substring(0, s.indexOf('>'));

        sName = readParameter(at, "name");
        sFile = readParameter(at, "file");
        sCommand = readParameter(at, "command");
        sDatabase = readParameter(at, "database");
        sIndex = readParameter(at, "index");
        sKey = readParameter(at, "key");
        sBeta = readParameter(at, "beta");
        sXMLName = readParameter(at, "xmlname");

        readrecords = 0;
        index = 0;

        try {
            count = Integer.parseInt(readParameter(at, "count"));
        } catch (NumberFormatException e) {
            count = 0;
        } catch (NullPointerException e) {
            count = 0;
        }

    }

    /**
      * Return part's value
      */

    String readParameter(String tag, String key) {
      int ix;
      UniTag tagPos = new UniTag();

      if (tagPos.getPos(tag, key)) {
        String value = tag.substring(tagPos.iStartData, tagPos.iEndData);
        // For a value like "x[$cust]y", the text from the '$' up to the first ']' ("$cust") is
        // looked up. The whole value is replaced by the lookup result, so the text around the
        // brackets is dropped.
        if ((ix = value.indexOf("[$")) > -1) {
            if (udQuery != null) {
                value = udQuery.find(value.substring(ix + 1,value.indexOf("]")));
            } else
                value = null;
        }
        return value;
      } else
        return null;
    }

    public String getName() {
        return sName;
    }

    public String getFile() {
        return sFile;
    }

    public String getCommand() {
        return sCommand;
    }

    public String getDatabase() {
        return sDatabase;
    }

    public String getIndex() {
        return sIndex;
    }

    public String getKey() {
        return sKey;
    }

    public String getBeta() {
        return sBeta;
    }

    /**
     * Lower-cases the name. An empty or absent xmlname gives null, matching isXMLSection returning
     * false.
     */
    public String getXMLName() {
        if (sXMLName != null && !sXMLName.equals("")) {
            return sXMLName.toLowerCase();
        } else {
            return null;
        }
    }

    public boolean isXMLSection() {
        if (sXMLName != null && !"".equals(sXMLName)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasKey() {
        if (sKey != null && !"".equals(sKey)) {
            return true;
        } else {
            return false;
        }
    }

    public int count() {
        return count;
    }

    public int getreadrecords() {
      return readrecords;
    }

    public void setreadrecords(int iCount) {
      readrecords = iCount;
    }

    /**
     * Null or non-numeric text sets the counter to 0 instead of throwing.
     */
    public void setreadrecords(String sCount) {
        try {
            readrecords = Integer.parseInt(sCount);
        } catch (NumberFormatException e) {
            readrecords = 0;
        } catch (NullPointerException e) {
            readrecords = 0;
        }
    }

    
}
