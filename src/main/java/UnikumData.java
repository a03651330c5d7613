/*
 * Holds a message as a list of "name=value" tags and converts it to and from a packet string. The
 * packet's fields are separated by carriage returns, and the first field is the numeric type.
 * parsePacket fills the tag array through setInit and addPar, and buildPacket writes it back out.
 * find_SectionInit must run before findinRecord, findInSection and thereIsASelectionField, because
 * they read the range it stores in m_find_from and m_find_to. A GETFILE packet also carries file
 * content after its end marker, which is checked and written to disk.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

	class UnikumData {

	protected int m_Type;
	protected int m_iParCount;
	protected int m_iParCountMax;
	/**
	 * Tag slots; only the first m_iParCount are filled, and never more than m_iParCountMax.
	 */
	protected String m_sTag[];
	protected String m_Packet = null;
	protected int m_find_from = 0;
	protected int m_find_to   = 0;
	protected int m_record_count = 0;
	
	public final int DEF_NPARS  = 2000;
	
	protected final String SEP = "\r";

	public final int QUERY = 1;
	public final int RESULT = 2;
	public final int TIMEOUT = 3;
	public final int ERROR = 4;
	public final int GETFILE = 5;

	public static int nCounter=0;

	public UnikumData(String PacketData) {
		m_Packet = PacketData;
	}

	public UnikumData() {
	}


	public void setPacket(String PacketData) {
		m_Packet = PacketData;
	}

	public void setPacketERROR() {
		m_Packet = ERROR + SEP;
	}
	public boolean parsePacket() {
		if (m_Packet == null) return false;
		
		// StringTokenizer skips empty fields, so consecutive separators never produce empty tags.
		StringTokenizer ParsedPacket = new StringTokenizer(m_Packet,SEP);
		while (ParsedPacket.hasMoreElements()) {
			// A non-numeric field throws NumberFormatException. An unknown type falls through to
			// default, and the loop then reads the next field as a type.
			m_Type = getType(ParsedPacket.nextToken());
			String sTag;
			switch (m_Type)  {
				case QUERY : {
				
					// Queries and results get DEF_NPARS slots, while the other types get 40;
					// addPar drops any tags beyond that.
					setInit(0);
					
					while (ParsedPacket.hasMoreElements()) {
					sTag = getString(ParsedPacket);
					addPar(sTag);
				}
				return (true);
				}

				case RESULT : {
				
					setInit(0);
	
					while (ParsedPacket.hasMoreElements()) {
					    sTag = getString(ParsedPacket);
						addPar(sTag);
					}
				return (true);
				} 

				case TIMEOUT : {
					setInit(40);

					while (ParsedPacket.hasMoreElements()) {
						sTag = getString(ParsedPacket);
						addPar(sTag);
					}
					return (true);
				}
				case ERROR : {
					setInit(40);

					while (ParsedPacket.hasMoreElements()) {
						sTag = getString(ParsedPacket);
						addPar(sTag);
					}
					return (true);
				}
				case GETFILE : {
					setInit(40);

					boolean bEnd, bAddPar;
					bEnd= false;

					String sFileName="";
					String sFileType="";

					while (ParsedPacket.hasMoreElements()) {
						sTag = getString(ParsedPacket);
						bAddPar = true;

						// An incoming $FILENAME is dropped, because the name is built only from
						// wts.FILETYPE; for example, wts.FILETYPE=GIF stores $FILENAME as the
						// separator, tmp, separator, then xxx.gif, and the same path is placed
						// under public_html for writing.
						if (sTag.startsWith("$FILENAME")) {
							bAddPar = false;
						}
						else if (sTag.startsWith("wts.FILETYPE")) {
						    sFileType = sTag.substring(sTag.indexOf('=')+1);
							sFileName = System.getProperty("file.separator") +
							            "tmp" + System.getProperty("file.separator") +
							            "xxx" + "." + sFileType.toLowerCase();
							addPar("$FILENAME", sFileName);
							sFileName = System.getProperty("file.separator") + 
							            "JavaWebServer1.1.3" + System.getProperty("file.separator") + 
							            "public_html" + sFileName;
							bAddPar = false;
						}
						else if (sTag.startsWith("wts.END")) {
							bEnd = true;
					  }
					  
					if (bAddPar) addPar(sTag);

					// Fields after wts.END are file content rather than tags, so tokenizing stops
					// here.
					if (bEnd) break;
				}

					if (bEnd) {
						// The content starts right after the last "wts.END=" plus separator in the
						// raw packet string.
						String sEndPattern = "wts.END" + "=" + SEP;

						// A missing or non-numeric wts.SIZE or wts.CHECKSUM leaves the value at 0.
						int iSize = 0;
						try {
							iSize = Integer.parseInt(find("wts.SIZE"));
						}
						catch (Exception e) {
						}
						int iFromPos = m_Packet.lastIndexOf(sEndPattern);

						int iChks=0;
						try {
							iChks = Integer.parseInt(find("wts.CHECKSUM"));
						}
						catch (Exception e) {
						}

						int iCheckSum;
						if (iFromPos > 0) {
							iFromPos = iFromPos + sEndPattern.length();

							// file data follows the end marker; verified only when a checksum was given
							iCheckSum = 0;
							if (iChks != 0) {
								// Sums the char codes of at most wts.SIZE characters from the
								// start of the content; content "AB" with size 2 gives 65+66=131.
								for (int ix=iFromPos;ix<iFromPos+iSize && ix<m_Packet.length();ix++) {
									iCheckSum += (m_Packet.charAt(ix));
								}
							}

							String sFileDir = System.getProperty("file.separator") + 
							            "JavaWebServer1.1.3" + System.getProperty("file.separator") + 
							            "public_html" + System.getProperty("file.separator") + "tmp";

							// On a checksum mismatch, or a path outside the tmp folder, only a log
							// line is written and no file is created.
							if (iCheckSum != iChks && iChks != 0) {
								us_pyra.uLog.Log("X", "Checksum error: " + "file=" + sFileName + 
								  "Checksum=" + iCheckSum + "Given checksum=" + iChks);
							}
							else if (!isInsideFolder(sFileDir, sFileName)) {
								us_pyra.uLog.Log("X", "Error writing to " + sFileName );
							}
							else {
								try (FileWriter fw = new FileWriter(sFileName)) {
									// Everything after the marker is written, not just wts.SIZE
									// characters.
									for (int ix=iFromPos;ix<m_Packet.length();ix++) {
									    fw.write(m_Packet.charAt(ix));
									}
								} catch (IOException e) {
									us_pyra.uLog.Log("X", "Error writing to " + sFileName );
								}
						    }
         }

					} else us_pyra.uLog.Log("A", "Filewrite type 5 error");
						
           
           	// GETFILE returns true even when no file was written.
           	return (true);
          }

          default: {
					}
         

			}
		}
		// False only when no field held a known type, as with an empty packet.
		return (false);
	}

	/**
	 * Only QUERY and RESULT are built, and any other type gives "". Tags a=1 and b=2 built as
	 * RESULT give "2\ra=1\rb=2\r", which parsePacket reads back into the same tags.
	 */
	public String buildPacket(int type) {
 		StringBuffer newPacket = new StringBuffer();
 		

		switch(type) {

			case QUERY  :
			case RESULT : {
				newPacket.append(type + SEP);
				for (int i=0; i < m_iParCount; i++) {
					newPacket.append(m_sTag[i]);
					newPacket.append(SEP);
				}
				break;
			}
         
      }
      return newPacket.toString();
	}



	/**
	 * Discards all earlier tags; a size of 0 means DEF_NPARS.
	 */
	public void setInit(int nPars) {
		if (nPars == 0) nPars = DEF_NPARS;
		m_iParCountMax = nPars;
		m_sTag = new String[nPars];
		m_iParCount = 0;
	}



	public void addPar(String sTag) {
		// When the array is full, the event is logged as type "S" and the tag is dropped; stored
		// tags are trimmed.
		if (m_iParCount >= m_iParCountMax) {
			us_pyra.uLog.Log("S", "MaxParCount reached "+ m_iParCount + 
			                 " Max="+ m_iParCountMax);
			return;
		}
		m_sTag[m_iParCount] = sTag.trim();
		m_iParCount++;
	}

	public void addPar(String sTag, String sTagValue) {
		if (m_iParCount >= m_iParCountMax) {
			us_pyra.uLog.Log("S", "MaxParCount reached "+ m_iParCount + 
			                 " Max="+ m_iParCountMax);
			return;
		}
		m_sTag[m_iParCount] = (sTag + '=' + sTagValue).trim();
		m_iParCount++;
	}

	public void addParNoDupl(String sTag, String sTagValue) {
		if (m_iParCount >= m_iParCountMax) {
			us_pyra.uLog.Log("S", "MaxParCount reached "+ m_iParCount + 
			                 " Max="+ m_iParCountMax);
			return;
		}

		// A duplicate means the same name: any tag starting with "name=" blocks the add, whatever
		// its value.
		for (int ix=0;ix < m_iParCount; ix++) {
			if (m_sTag[ix].startsWith(sTag+"=")) return;
		}

		m_sTag[m_iParCount] = (sTag + '=' + sTagValue).trim();
		m_iParCount++;
	}

	public void addParNoDuplDataFromIx(String sTag, String sTagValue, int iFromIndex) {
		if (m_iParCount >= m_iParCountMax) {
			us_pyra.uLog.Log("S", "MaxParCount reached "+ m_iParCount + 
			                 " Max="+ m_iParCountMax);
			return;
		}

		// Compares values only, from iFromIndex on: with b=3 present, adding c=3 is skipped. A tag
		// without '=' is compared as a whole.
		for (int ix=iFromIndex;ix < m_iParCount; ix++) {
			
			if (sTagValue.equals(m_sTag[ix].substring(m_sTag[ix].indexOf('=')+1))) return;
		}
	
		m_sTag[m_iParCount] = (sTag + '=' + sTagValue).trim();
		m_iParCount++;
	}



	/**
	 * Replaces the first tag with this name and adds nothing if none exists.
	 */
	public void setParNoDupl(String sTag, String sTagValue) {
		for (int i=0;i < m_iParCount; i++) {
			if (m_sTag[i].startsWith(sTag+"=")){
				m_sTag[i] = (sTag + "=" + sTagValue).trim();
				return;
			}
		}
	}

	/**
	 * Returns the text after the first '=' of the first tag with this exact name; "" stands both
	 * for a missing tag and for an empty value.
	 */
	public String find(String sTag) {
		for (int ix=0;ix < m_iParCount; ix++) {
			if (m_sTag[ix].startsWith(sTag+"=")) {
				return (m_sTag[ix].substring(m_sTag[ix].indexOf('=')+1));
			}
		}
		return ("");
	}

	/**
	 * Matches indexed names, so find("x", 2) reads a tag "x(2)=...".
	 */
	public String find(String sTag, int index) {
		for (int ix=0;ix < m_iParCount; ix++) {
			if (m_sTag[ix].startsWith(sTag + "(" + index + ")=")) {
				return (m_sTag[ix].substring(m_sTag[ix].indexOf('=')+1));
			}
		}
		return ("");
	}


	/**
	 * The range is half-open. Tags wts.SECTION=S, a=1, wts.RECORD=1, b=2, wts.RECORD=2, b=3,
	 * wts.SECTIONEND=S at 0..6 give from=1, to=6 and a record count of 2. An unknown section
	 * leaves an empty 0..0 range, and a missing end runs to the last tag.
	 */
	public void find_SectionInit(String sSection) {
		m_find_from = 0;
		m_find_to   = 0;
		m_record_count = 0;

		for (int ix=0;ix < m_iParCount; ix++) {
			if (m_sTag[ix].equals("wts.SECTION=" + sSection)) m_find_from = ix+1;
			if (m_find_from > 0 && m_find_to == 0 && m_sTag[ix].startsWith("wts.RECORD=")) m_record_count++;
			if (m_sTag[ix].equals("wts.SECTIONEND=" + sSection)) {
				m_find_to = ix;
				return;
			}
		}
		if (m_find_from > 0 && m_find_to == 0) m_find_to = m_iParCount;
	}



	public int getSectionRecordCount() {
      return (m_record_count);
	}



	/**
	 * Index 0 searches the section header before the first record, and index n searches the fields
	 * after the n-th wts.RECORD marker. With the example above, ("a", 0) gives "1" and ("b", 2)
	 * gives "3". Names match with "=" or "(", so indexed tags count too.
	 */
	public String findinRecord(String sTag, int index) {
		int counted=0;

		if (index == 0) {
			for (int ix=m_find_from;ix < m_find_to; ix++) {
				if (m_sTag[ix].startsWith("wts.RECORD=")) break;
				if (m_sTag[ix].startsWith("wts.SECTIONEND=")) break;
			

				if (m_sTag[ix].startsWith(sTag+"=") ||
				    m_sTag[ix].startsWith(sTag+"(")) {
				return m_sTag[ix].substring(m_sTag[ix].indexOf('=')+1);
			}
				}
      return "";
      }


		for (int ix=m_find_from;ix < m_find_to; ix++) {
			if (m_sTag[ix].startsWith("wts.RECORD=")) {
				counted++;
				if (counted == index) {
					for (int ik=ix+1;ik < m_find_to; ik++) {
						if (m_sTag[ik].startsWith("wts.RECORD=")) break;
						if (m_sTag[ik].startsWith(sTag+"=") ||
							 m_sTag[ik].startsWith(sTag+"(")) {
							return m_sTag[ik].substring(m_sTag[ik].indexOf('=')+1);
						}
					}
					return "";
				}
			}
		}
		return ("");
	}

	/**
	 * Returns the position of the first $SEL tag, or 0 if none is found. A nonzero iFromWhere
	 * replaces the section start, so passing the last hit plus one continues the search. Index 0
	 * scans the whole range, records included; otherwise the record is picked by the marker value
	 * wts.RECORD=index, not by counting.
	 */
	public int thereIsASelectionField(int iFromWhere, int index) {
		int counted=0;

		int from;
		if (iFromWhere == 0) from = m_find_from;
		else  from = iFromWhere;

		
		if (index == 0) {
			for (int ix=from;ix < m_find_to; ix++) {
				if (m_sTag[ix].startsWith("$SEL")) {
					return ix;
				}
			}
      return (0);
      }

		for (int ix=from;ix < m_find_to; ix++) {
			if (m_sTag[ix].equals("wts.RECORD=" + index)) {
					for (int ik=ix+1;ik < m_find_to; ik++) {
					if (m_sTag[ik].startsWith("wts.RECORD=")) break;
					if (m_sTag[ik].startsWith("$SEL")) {
						return ik;
					}
				}
			}
		}
		return (0);
	}

	public String getSelectionField(int iFromWhere) {
		return (m_sTag[iFromWhere]);
	}


	/**
	 * Works like find, but only within the range set by find_SectionInit.
	 */
	public String findInSection(String sTag) {
		for (int ix=m_find_from;ix < m_find_to; ix++) {
			if (m_sTag[ix].startsWith(sTag+"=")) {
				return (
					m_sTag[ix].substring(m_sTag[ix].indexOf('=')+1));
			}
		}
		return ("");
	}   

	public String findInSection(String sTag, int index) {
		for (int ix=m_find_from;ix < m_find_to; ix++) {
			if (m_sTag[ix].startsWith(sTag+"(" + index+")=")) {
				return (m_sTag[ix].substring(m_sTag[ix].indexOf('=')+1));
			}
		}
		return ("");
	}   

		
	public int getType() {
		return m_Type;
	}

	public int getParCount() {
		return m_iParCount;
	}

   public String getTag(int iIndex) {
		// Positions past the filled count give "".
		if (iIndex >= m_iParCount) return "";
		return (m_sTag[iIndex]);
	}

	private int getType(String Token) {
		return Integer.parseInt(Token);
	}

	private int getLength(String Token) {
		return Integer.parseInt(Token);
	}

	private String getString(StringTokenizer Token) {
		return Token.nextToken();
	}

	/**
	 * Compares canonical paths, so ".." is resolved first; the file must lie strictly below sBase,
	 * and an I/O error counts as outside.
	 */
	private static boolean isInsideFolder(String sBase, String sFile) {
		try {
			String sBasePath = new File(sBase).getCanonicalPath();
			String sFilePath = new File(sFile).getCanonicalPath();
			return sFilePath.startsWith(sBasePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
