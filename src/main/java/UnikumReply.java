import java.util.StringTokenizer;
import java.util.Vector;

// Hantering av svarspaket från UNIKUM. Strukturerar data i en DP struktur.
//
class UnikumReply
{
	protected dp m_dp;
	protected dpsection m_dpSect;
	int m_iRecord;

	public int m_Type;
	protected String m_Packet;
	protected int m_record_count;
	char cSep = 0x01;
	/**
	 * StringTokenizer treats the single control character 0x01 as the field separator, so empty
	 * fields between two separators are skipped and never returned.
	 */
	protected final String SEP = String.valueOf(cSep);

	public static final int RESULT  = 2;
	public static final int TIMEOUT = 3;
	public static final int ERROR   = 4;
	public static final int GETFILE = 5;
	private String m_sessionId;

	private boolean m_bSSL = false;

	public UnikumReply(String sessionId, String PacketData, boolean bSSL)
	{
		m_dp       = new dp();
		m_dpSect   = null;
		m_Packet   = null;
		m_record_count = 0;

		m_Packet = PacketData;
		m_sessionId = sessionId;
		m_bSSL = bSSL;
	}

	public UnikumReply(String sessionId, boolean bSSL)
	{
		this(sessionId, "", bSSL);
	}

	public UnikumReply(boolean bSSL)
	{
		this(null, "", bSSL);
	}

	public void setPacket(String PacketData)
	{
		m_Packet = PacketData;
	}

	public void setPacketERROR()
	{
		m_Packet = ERROR + SEP;
	}

	/**
	 * The first token is the reply type. For RESULT, TIMEOUT and ERROR every remaining token is a
	 * name=data parameter, and the method returns true. GETFILE returns false without reading
	 * parameters. A null packet returns false, and a non-numeric type token throws
	 * NumberFormatException.
	 */
	public boolean parsePacket()
	{
		if(m_Packet == null)
			return false;

		LDProcessor ldproc;
		String parameter = "";
		StringTokenizer ParsedPacket = new StringTokenizer(m_Packet, SEP);
		while(ParsedPacket.hasMoreElements())
		{
			// For a type number not in the switch, the next token is read as a type.
			m_Type = getType(ParsedPacket.nextToken());
			switch (m_Type)
			{
				// ERROR and TIMEOUT fall through to the same handling as RESULT.
				case ERROR:   // 4

				case TIMEOUT: // 3

				case RESULT:  // 2
					while(ParsedPacket.hasMoreElements())
					{
						parameter = getString(ParsedPacket);
						if(parameter.startsWith("wts.XMLLAYOUT"))
						{
							// create an LDProcessor object and call the makeLayout method
							// to parse the XML layout
							try
							{
								ldproc = new LDProcessor(m_sessionId, m_bSSL);
								// "wts.XMLLAYOUT" is 13 characters, so offset 14 also drops the
								// character after the name and leaves only the XML. A failure is
								// logged and parsing goes on with the next parameter.
								ldproc.makeLayout(parameter.substring(14));
							}
							catch(Exception e)
							{
								us_pyra.uLog.Log("Exception creating LDProcessor: " + e.getMessage());
								e.printStackTrace(System.out);
							}
						}
						else
							addPar(parameter);
					}
					return true;
				case GETFILE:  // 5
				{
					us_pyra.uLog.Log("UR.ParsePacket m_Type=GETFILE");
					return false;
				}
			} // slut case
		} // slut while
		return false;
	}

	// ------------------------------------------------------------------------

	// Adds a parameter to the records of the current section, to the
	// current section itself, or to the main level.
	//  wts.SECTION     starts a new section
	//  wts.SECTIONEND  ends the current section
	//  wts.RECORD      starts a new record in the current section
	//
	public void addPar(String sTagName, String sTagData)
	{
		// The marker tags are stored too. wts.SECTION goes into the new section's own pairs and
		// wts.SECTIONEND goes to the main level. Inside a section, wts.RECORD becomes the first
		// column of each record.
		if(sTagName.equalsIgnoreCase("wts.SECTION"))
		{
			m_dpSect = m_dp.addSection(sTagData);
			m_iRecord = 0;
		}
		else if(sTagName.equalsIgnoreCase("wts.SECTIONEND"))
		{
			m_dpSect = null;
			m_iRecord = 0;
		}
		else if(sTagName.equalsIgnoreCase("wts.RECORD"))
		{
			m_iRecord++;
		}

		// Column names come only from the first record. Every later record must therefore send the
		// same tags in the same order, or its data is read under the wrong names.
		if(m_dpSect != null && m_iRecord > 0)
		{
			// descriptors are only taken from the first record
			if(m_iRecord == 1)
				m_dpSect.r.addDesc(sTagName);

			m_dpSect.r.addData(sTagData);
		}
		else if(m_dpSect != null)
		{
			m_dpSect.s.add(sTagName, sTagData);
		}
		else
		{
			m_dp.add(sTagName, sTagData);
		}

	}

	// same as above but takes "name=data"
	public void addPar(String sTag)
	{
		int iPos = sTag.indexOf("=");
		// Splits at the first '=' only, so data may itself contain '=': "a=b=c" gives name "a" and
		// data "b=c". A tag with no '=' makes substring throw StringIndexOutOfBoundsException.
		String sTagName = sTag.substring(0,iPos);
		String sTagData = sTag.substring(iPos + 1, sTag.length());

		addPar(sTagName, sTagData);
	}

	// Does nothing
	public void setParNoDupl(String sTag, String sTagValue)
	{
	}


	// Looks up a main level parameter
	public String find(String sTag)
	{
		return m_dp.get(sTag);
	}

	public void find_SectionInit(String sSection)
	{
		// Makes this section current for findinRecord and the selection-field methods. An unknown
		// name leaves no records.
		m_dpSect = m_dp.getSection(sSection);
		m_record_count = (m_dpSect == null) ? 0 : m_dpSect.r.count();
	}

	public int getSectionRecordCount()
	{
		return m_record_count;
	}

	/**
	 * Index 0 reads the section's own pairs. Index n of 1 or more reads record n, which is stored
	 * zero-based, hence index-1.
	 */
	public String findRecordInSection(String sSection, String sTag, int index)
	{
		dpsection dpSect = m_dp.getSection(sSection);
		if(index == 0)
		{
			return dpSect.s.get(sTag);
		}
		return dpSect.r.get(sTag, index-1);
	}
	public String findinRecord(String sTag, int index)
	{
		if(index == 0)
			return m_dpSect.s.get(sTag);
		else
			return m_dpSect.r.get(sTag, index-1);
	}

	/**
	 * Searches the current section's own pairs, from position iFromWhere, for a tag beginning with
	 * "$SEL".
	 */
	public int thereIsASelectionField(int iFromWhere, int index)
	{
		return m_dpSect.s.findBeginsWith(iFromWhere, "$SEL");
	}

	public String getSelectionField(int ix)
	{
		return m_dpSect.s.gettag(ix);
	}

	public int getType()
	{
		return m_Type;
	}

	private int getType(String Token)
	{
		return Integer.parseInt(Token);
	}
	
	private String getString(StringTokenizer Token)
	{
		return Token.nextToken();
	}
	
	/**
	 * Applies the codes in list order, each to the result of the one before. An empty value
	 * returns "" before any code runs.
	 */
	public String formatVariable(String variable, Vector formatcodes)
	{
		if(variable.equals(""))
		return "";
		
		for(int i=0;i<formatcodes.size();i++)
		{
			String fcode = (String) formatcodes.elementAt(i);
			if(fcode.equals("U") || fcode.equals("X1")) // gör om texten till versaler
				variable = variable.toUpperCase();
			else if(fcode.startsWith("I"))  // RAKA AV VARIABELN SÅ MÅNGA STEG
			{
				// "I5" on "AB" gives "   ab", and "I3" on "abcdefg" gives "efg". A non-numeric
				// suffix throws NumberFormatException.
				int iL = Integer.parseInt(fcode.substring(1, fcode.length()));
				variable = variable.toLowerCase().trim();
				if(variable.length() < iL)
				{
					StringBuffer sbuff = new StringBuffer(iL);
					for(int j=0;j<iL-variable.length();j++)
						sbuff.append(" ");

					sbuff.append(variable);
					variable = sbuff.toString();
				}
				else
				{
					variable = variable.substring(variable.length()-iL, variable.length());
				}
			}
			else if(fcode.equals("X2"))  // gör om texten till gemener
				variable = variable.toLowerCase();
			else if(fcode.equals("X3") && variable.length() > 0) // Stor begynnelsebokstav
				variable = variable.substring(0,1).toUpperCase() + variable.substring(1).toLowerCase();
			else if(fcode.equals("Z")) // om noll, returnera tomt
				variable =  variable.equals("0") ? "" : variable;
			else if(fcode.equals("W0")) // ERSÄTT $ OCH % MED $$ OCH %%
			{
				StringBuffer sbuff = new StringBuffer(variable.length() + 25);
				for(int ix=0;ix<variable.length();ix++)
				{
					char c = variable.charAt(ix);
					if(c == '%')
						sbuff.append("%%");
					else if(c == '$')
						sbuff.append("$$");
					else
						sbuff.append(c);
				}
				variable = sbuff.toString();
			}
			else if(fcode.equals("W1")) // ERSÄTT FNUTTEN ' MED \' OCH BACKSLASH \ MED BACKSLASH BACKSLASH
			{
				StringBuffer sbuff = new StringBuffer(variable.length() + 4);
				for(int ix=0;ix<variable.length();ix++)
				{
					char c = variable.charAt(ix);
					if(c == '\'')
						sbuff.append("\\'");
					else if(c == '\\')
						sbuff.append("\\\\");
					else
						sbuff.append(c);
				}
				variable = sbuff.toString();
			}
			else if(fcode.equals("W3")) // URL-KODA &quot;, BLANKSTEG, #$%&"'+=? OCH TECKEN ÖVER 127 SOM %XX
			{
				StringBuffer sbuff = new StringBuffer(variable.length() + 12);
				for(int ix=0;ix<variable.length();ix++)
				{
					int c = variable.charAt(ix);
					if(c == '&' && ix+6 <= variable.length() && variable.substring(ix, ix+6).equals("&quot;"))
					{
						sbuff.append("%22");
						ix+= 5;
					}
					else if(c > 127 || (c > 34 && c < 39) || c == ' ' || c == '"' || c == '\'' || c == '+' || c == '=' || c == '?')
					{
						sbuff.append("%");
						// toHexString gives lowercase digits with no padding: ' ' becomes "%20",
						// '#' becomes "%23" and 233 becomes "%e9".
						sbuff.append(Integer.toHexString(c));
					}
					else
						sbuff.append((char) c);
				}
				variable = sbuff.toString();
			}
			else if(fcode.equals("W4")) // ERSÄTT <BR> MED RETUR OCH NY RAD
			{
				StringBuffer sbuff = new StringBuffer(variable.length() + 25);
				for(int ix=0;ix<variable.length();ix++)
				{
					int c = variable.charAt(ix);
					// Only an exact upper-case "<BR>" matches. ix<length-3 ensures four characters
					// remain, and ix+=3 plus the loop step skips all four.
					if(c == '<' && ix<variable.length()-3 && variable.substring(ix, ix+4).equals("<BR>"))
					{
						sbuff.append("\r\n");
						ix+=3;
					}
					else
						sbuff.append((char) c);
				}
				variable = sbuff.toString();
			}
			else if(fcode.equals("W5")) // #$%&"'+=? OCH TECKEN ÖVER 127 ERSÄTTS MED &#KODNR;
			{
				StringBuffer sbuff = new StringBuffer(variable.length() + 12);
				for(int ix=0;ix<variable.length();ix++)
				{
					int c = variable.charAt(ix);
					// An existing &quot; is copied unchanged so its '&' is not encoded again. The
					// same characters as W3, except space, become decimal references, e.g. '+'
					// gives "&#43;".
					if(c == '&' && ix+6 <= variable.length() && variable.substring(ix, ix+6).equals("&quot;"))
					{
						sbuff.append("&quot;");
						ix+= 5;
					}
					else if (c > 127 || (c > 34 && c < 39) || c == '"' || c == '\'' || c == '+' || c == '=' || c == '?')
					{
						sbuff.append("&#");
						sbuff.append(c);
						sbuff.append(";");
					}
					else
						sbuff.append((char) c);
				}
				variable = sbuff.toString();
			}
			else if(fcode.equals("W6")) // Ersätt radbrytningar med blanksteg, &quot; i taggar med " och ta bort [!ubr!]
			{
				StringBuffer sbuff = new StringBuffer(variable.length() + 25);
				boolean inTag = false;
				for(int ix=0;ix<variable.length();ix++)
				{
					int c = variable.charAt(ix);
					// Code points 139 and 155 open and close a tag just like '<' and '>'. The
					// state changes before the character is handled, so the bracket itself is
					// still copied.
					if(c == '<' || c == 139)
						inTag = true;
					else if(c == '>' || c == 155)
						inTag = false;

					if(c == 0xa || c == 0xd)
					{
						sbuff.append(" ");
						// A CR LF pair becomes one space, and a lone CR or LF also becomes one
						// space.
						if(c == 0xd && ix < variable.length()-1 &&
								variable.substring(ix, ix+2).equals("\r\n"))
							ix++;
					}
					else if(inTag && c == '&' && ix<variable.length()-5 && variable.substring(ix, ix+6).equals("&quot;"))
					{
						sbuff.append("\"");
						ix += 5;
					}
					else if(c == '[' && ix<variable.length()-6 && variable.substring(ix, ix+7).equals("[!ubr!]"))
					{
						ix += 6;
					}
					else
						sbuff.append((char) c);
				}
				variable = sbuff.toString();
			}
			else if(fcode.equals("W7")) // Ersätt radbrytningar med blanksteg och &quot; i taggar med "
			{
				StringBuffer sbuff = new StringBuffer(variable.length() + 25);
				boolean inTag = false;
				for(int ix=0;ix<variable.length();ix++)
				{
					int c = variable.charAt(ix);
					if(c == '<' || c == 139)
						inTag = true;
					else if(c == '>' || c == 155)
						inTag = false;

					if(c == 0xa || c == 0xd)
					{
						sbuff.append(" ");
						if(c == 0xd && ix < variable.length()-1 &&
								variable.substring(ix, ix+2).equals("\r\n"))
							ix++;
					}
					else if(inTag && c == '&' && ix<variable.length()-5 && variable.substring(ix, ix+6).equals("&quot;"))
					{
						sbuff.append("\"");
						ix += 5;
					}
					else
						sbuff.append((char) c);
				}
				variable = sbuff.toString();
			}
		}
		return variable;
	}
}
