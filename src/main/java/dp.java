//
// Specialized class for handling parameter lists:
// one header block of name/data pairs plus a list of named sections.
//
class dp 
{
	/**
	 * Holds the main-level names and data, which are added in pairs with addDesc and addData.
	 */
	protected dpdb     m_Header;
	/**
	 * Reuses dpdb: m_Desc holds the section names and m_Data holds the dpsection objects at the
	 * same index.
	 */
	protected dpdb     m_Sections;

	public dp()
	{
		m_Header   = new dpdb(20,20);
		m_Sections = new dpdb(10,10);
	}

	public void add(String sName, String sData)
	{
		m_Header.addDesc(sName);
		m_Header.addData(sData);
	}
    
	public String get(String sName)
	{
		return m_Header.get(sName);
	}
    
	public int firsttag()
	{
		return m_Header.firsttag();
	}
    
	public int nexttag()
	{
		return m_Header.nexttag();
	}
    
	public String gettag(int ix)
	{
		return m_Header.gettag(ix);
	}
    
	public void trim()
	{
		m_Header.trim();
	}

	public dpsection addSection(String sName)
	{
		dpsection sect = new dpsection();

		// Name and section are appended at the same position, which keeps both vectors aligned for
		// getSection. For a repeated name, indexOf finds the first section, so later ones can be
		// reached only through getSectionObject.
		m_Sections.m_Desc.addElement(sName);
		m_Sections.m_Data.addElement(sect);

		return sect;
	}

	public dpsection getSection(String sName)
	{
		// An unknown name gives null
		int iIndex = m_Sections.m_Desc.indexOf(sName);
		if(iIndex < 0)
			return null;
		// Relies on the two vectors staying aligned by addSection.
		return (dpsection) m_Sections.m_Data.elementAt(iIndex);
	}

	public int getSectionIndex(String sName)
	{
		// Returns -1 for an unknown name.
		return m_Sections.m_Desc.indexOf(sName);
	}

	public dpsection getSectionObject(int iIndex)
	{
		// An index outside 0 to count-1 makes Vector.elementAt throw
		// ArrayIndexOutOfBoundsException.
		return (dpsection) m_Sections.m_Data.elementAt(iIndex);
	}

	public static void main(String args[])
	{
		// Builds two sections, reads values back, shows that an unknown section gives null, and
		// then times one million lookups.
		dp MAIN = new dp();
		MAIN.add("wts.SESSION", "XYZ");

		MAIN.trim();

		dpsection SECT = MAIN.addSection("TEST");
		System.err.println("data is " + MAIN.get("wts.SESSION"));

		SECT.s.add("$10000", "tiotusen");
		SECT.s.add("$10001", "tiotusen och ett");
		SECT.s.add("$10002", "tiotusen och tv\u00e5");
		SECT.s.trim();

		SECT.r.addDesc("A1"); // descriptors
		SECT.r.addDesc("A2");
		SECT.r.addData("dataA1"); // record 1
		SECT.r.addData("dataA2");
		SECT.r.addData("dataA3");
		SECT.r.addData("dataA4"); // record 2
		SECT.r.addData("dataA5");
		SECT.r.addData("dataA6");

		SECT.r.trim();


		// Okay let's add some more
		SECT = MAIN.addSection("TEST2");
		SECT.s.add("$10000", "BBBtiotusen");
		SECT.s.add("$10001", "BBBtiotusen och ett");
		SECT.s.add("$10002", "BBBtiotusen och tv\u00e5");
		SECT.s.trim();

		SECT.r.addDesc("A1"); // descriptors
		SECT.r.addDesc("A2");
		SECT.r.addData("BBBdataA1"); // record 1
		SECT.r.addData("BBBdataA2");
		SECT.r.addData("BBBdataA3");
		SECT.r.addData("BBBdataA4"); // record 2
		SECT.r.addData("BBBdataA5");
		SECT.r.addData("BBBdataA6");
		SECT.r.trim();



		// Get that puppy
		SECT = MAIN.getSection("TEST2");
		System.err.println("SECT=" + SECT.s.get("$10001"));
		System.err.println("SECT=" + SECT.r.get("A1", 0));

		SECT = MAIN.getSection("TEST");
		System.err.println("SECT=" + SECT.s.get("$10002"));
		System.err.println("SECT=" + SECT.r.get("A1", 0));

		System.err.println("SECT=" + MAIN.getSection("TEST2").r.get("A2", 1));

		// This section is non existing
		System.err.println("SECT=" + MAIN.getSection("TEST3"));

		int iN=0;
		int iCol=0;
		int iMax = 1000000;
		System.err.println("START " + iMax);
		System.err.flush();

		int ix;
		for(ix=0;ix<iMax;ix++)
		{
			// Even passes read from TEST2 and odd passes from TEST.
			if((ix%2)==0)
				SECT = MAIN.getSection("TEST2");
			else
				SECT = MAIN.getSection("TEST");

			SECT.r.get("A2", iCol++);

			// iCol cycles through 0, 1, 2, so every lookup stays inside the data added above.
			if(iCol>2)iCol=0;
			iN++;

			System.err.print("" + iN + ",");

		}
	System.err.println("STOP "+iN );
	}

}
