/**
 * Wraps a character buffer with a read cursor for parsing. read returns the next character or -1
 * at the end, and unread steps back but never below 0. mark and reset save and restore the cursor
 * in one of 20 slots, levels 0 to 19.
 */
public class UniString {
	protected StringBuffer sBuf;
	protected int	iPos 	  = 0;
	protected int[]	iMark  	  = new int[20];
	
	public UniString() {
		sBuf = new StringBuffer();
	}
	public UniString(int iLength) {
		sBuf = new StringBuffer(iLength);
	}

    public UniString(String sBuffer) {
    	sBuf = new StringBuffer(sBuffer);
    }
    
    protected void append(char ch)   { sBuf.append(ch); }
    protected void append(String str){ sBuf.append(str);}
    
    protected int read() {
        if (iPos >= sBuf.length()) return -1;
    	  else 
    		return sBuf.charAt(iPos++);
      }
    
    protected void unread() {
    	    if (iPos>0) iPos--;
    }

    protected void mark(int iLevel) {
    	iMark[iLevel] = iPos;
    }
    
    protected void reset(int iLevel) {
    	iPos = iMark[iLevel];
    }
   
}
