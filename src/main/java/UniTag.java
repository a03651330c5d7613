/**
 * Finds the value of a named attribute inside a markup tag and records its bounds. iStart and iEnd
 * span the value including any quotes, iStartData and iEndData span the bare text, and bFnutt
 * tells whether the value was quoted.
 */
class UniTag {
	int iStart;
	int iStartData;
	int iEnd;
	int iEndData;
	boolean bFnutt;

	boolean getPos(String tag, String key) {
		return getPos(tag, key, 0);
	}

	/**
	 * Key matching ignores case and skips hits preceded by a letter or digit. For <a HREF="x.htm">
	 * and key "href", the quote is at 8, which gives iStart=8, iStartData=9, iEndData=14 and
	 * iEnd=15. An unquoted value ends at a space, else at '>', else at the end of the tag.
	 */
	boolean getPos(String tag, String key, int startix) {
		int i;
		int n;
		int n2;
		int adj = 0;
		
		key = key.toLowerCase();
		String ltag = tag.toLowerCase();

		n =ltag.indexOf(key + '=',startix);
		while (n > 0 && Character.isLetterOrDigit(ltag.charAt(n-1))) n = ltag.indexOf(key + '=', n+1);
		if (n == -1) {
			n = ltag.indexOf(key + ' ',startix);
			while (n > 0 && Character.isLetterOrDigit(ltag.charAt(n-1))) n = ltag.indexOf(key + ' ', n+1);
			if (n == -1) return false;
			for (n2=ltag.indexOf(' ',n); 
				    ltag.charAt(n2)==' '; n2++);
			if (ltag.charAt(n2) != '=') return false;
		} else {
			n2 = ltag.indexOf('=',n);
		}
		for (i=n2+1; i < tag.length() && tag.charAt(i)==' ' ; i++);
		
		iStart = i;
		iStartData = i;
		try {
			if (i < tag.length() && tag.charAt(i) == '\"') {
				bFnutt = true;
				i++;
				n=tag.indexOf('"',i);
				iStartData++;
				if (n != -1) adj = 1;
			} else {
				bFnutt = false;
				n=tag.indexOf(' ',i);
			}
			if (n == -1) n = tag.indexOf('>', i);
			if (n == -1) n = tag.length();
			iEndData = n;
			iEnd = n;
			if (adj != 0) iEnd += adj;
		}
		catch (StringIndexOutOfBoundsException e) {
		     us_pyra.uLog.Log("X", key + "=" + tag.substring(i));	
		     us_pyra.uLog.Log("X", e.toString());
		     return false;
		}

		return true;
    }
}
