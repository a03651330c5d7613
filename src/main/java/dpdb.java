/*
 * Stores a flat table: field names go into m_Desc and values into m_Data, filled one record after
 * another, so value position i belongs to field i modulo the field count. Lookups find a value's
 * position from the field count, and m_ix is a cursor that firsttag resets and nexttag advances
 * over value positions.
 */
import java.util.Vector;

class dpdb {
	protected Vector m_Desc;
	// Records stored back to back, one value per entry of m_Desc
	protected Vector m_Data;

	protected int m_ix;

	public dpdb(int iMaxDesc, int iMaxData) {
		m_Desc = new Vector(iMaxDesc);
		m_Data = new Vector(iMaxData);
	}

	public void addDesc(String sName) {
		m_Desc.addElement(sName);
	}

	public void addData(String sData) {
		m_Data.addElement(sData);
	}

	public void add(String sName, String sData) {
		addDesc(sName);
		addData(sData);
	}

	public void trim() {
		m_Desc.trimToSize();
		m_Data.trimToSize();
	}

	public int count() {
		if (m_Desc.size() == 0) {
			return 0;
		}
		// Integer division drops a trailing partial record, so 2 fields and 5 values give a count
		// of 2.
		return m_Data.size() / m_Desc.size();
	}

	public String get(String sName) {
		return get(sName, 0);
	}

	public String get(String sName, int iIndex) {
		int iField = m_Desc.indexOf(sName);

		if (iField < 0) {
			return "";
		}
		// With 3 fields, field index 1 in record 2 is at position 2*3+1 = 7.
		int iRecordField = (iIndex * m_Desc.size()) + iField;

		if (iRecordField >= m_Data.size()) {
			return "";
		}
		return (String) m_Data.elementAt(iRecordField);
	}

	public String gettag(int ix) {
		int iDescRows = m_Desc.size();
		if (iDescRows == 0) {
			return null;
		}
		if (ix >= m_Data.size()) {
			return null;
		}

		return m_Desc.elementAt(ix % iDescRows) + "=" + m_Data.elementAt(ix);
	}

	public int findBeginsWith(int ix, String sPattern) {
		int iDescRows = m_Desc.size();
		if (iDescRows == 0) {
			return -1;
		}
		int iDataRows = m_Data.size();
		// The search starts at ix itself and returns a value position, so passing the last hit
		// plus one continues the scan.
		for (; ix < iDataRows; ix++) {
			String sDesc = (String) m_Desc.elementAt(ix % iDescRows);
			if (sDesc.startsWith(sPattern)) {
				return ix;
			}
		}
		return -1;
	}

	public int firsttag() {
		m_ix = 0;
		return nexttag();
	}

	public int nexttag() {
		int iDescRows = m_Desc.size();
		if (iDescRows == 0) {
			return -1;
		}
		if (m_ix >= m_Data.size()) {
			return -1;
		}
		// Returns the current position and then advances.
		return m_ix++;
	}
}
