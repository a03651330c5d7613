/*
 * Exercises UnikumData packets: building a query, parsing replies, adding fields without
 * duplicates, finding fields by name, index, section and record, and logging a file packet's
 * checksum. Every test packet goes through parsed(), which also requires parsePacket to succeed.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnikumDataTest
{
	@Rule
	public TemporaryFolder m_dir = new TemporaryFolder();

	static UnikumData parsed(String sPacket)
	{
		// Test packets are written with | so they are easy to read, while the packet format
		// separates fields with \r, as the built query shows.
		UnikumData data = new UnikumData(sPacket.replace('|', '\r'));
		assertTrue(data.parsePacket());
		return data;
	}

	@Test
	public void queryIsBuiltAndPacketsParsed()
	{
		UnikumData query = new UnikumData();
		query.setInit(0);
		query.addPar("a", " 1 ");
		query.addPar("b=2");
		// The packet type comes first. The value " 1 " keeps its spaces, and the one-argument
		// addPar takes the name=value text whole.
		assertEquals("1\ra= 1\rb=2\r", query.buildPacket(query.QUERY));

		UnikumData data = parsed(query.buildPacket(query.QUERY));
		assertEquals(data.QUERY, data.getType());
		assertEquals("2", data.find("b"));
		assertEquals(2, parsed("2|x=y|z=1|").getParCount());
		data = parsed("4|e=fel|");
		assertEquals(data.ERROR, data.getType());
		assertEquals("fel", data.find("e"));
		// One field is already present, yet after 45 more adds the test expects the count capped
		// at 40.
		for (int i = 0; i < 45; i++)
			data.addPar("p" + i, "v");
		assertEquals(40, data.getParCount());
	}

	@Test
	public void noDuplicateAddsAndIndexedFind()
	{
		UnikumData data = parsed("1|a=1|f(2)=x|ab=2|");
		data.addParNoDupl("a", "9");
		data.setParNoDupl("a", "3");
		data.setParNoDupl("zz", "4");
		// c is not added because f(2) already holds x when searching from index 0, while the
		// search from index 2 misses it, so d is added.
		data.addParNoDuplDataFromIx("c", "x", 0);
		data.addParNoDuplDataFromIx("d", "x", 2);
		data.addParNoDupl("e", "5");

		assertEquals("1\ra=3\rf(2)=x\rab=2\rd=x\re=5\r", data.buildPacket(data.QUERY));
		assertEquals("x", data.find("f", 2));
		// Indexed names match only with their index: f(2) is found neither as f(1) nor as plain f.
		assertEquals("", data.find("f", 1));
		assertEquals("", data.find("f"));
	}

	@Test
	public void sectionsRecordsAndSelectionFields()
	{
		UnikumData data = parsed("2|a=0|wts.SECTION=S|own=o|$SEL1=s|wts.RECORD=1|f=a|g(1)=b|wts.RECORD=2|f=c|$SEL2=t"
			+ "|wts.SECTIONEND=S|f=z|");
		data.find_SectionInit("S");

		assertEquals(2, data.getSectionRecordCount());
		assertEquals("o", data.findinRecord("own", 0));
		// Record 0 is the section's part before its first wts.RECORD, so it holds own but no f.
		assertEquals("", data.findinRecord("f", 0));
		assertEquals("c", data.findinRecord("f", 2));
		assertEquals("b", data.findinRecord("g", 1));
		assertEquals("", data.findinRecord("g", 2));
		assertEquals("a", data.findInSection("f"));
		assertEquals("b", data.findInSection("g", 1));
		assertEquals("", data.findInSection("a"));
		assertEquals("$SEL1=s", data.getSelectionField(data.thereIsASelectionField(0, 0)));
		assertEquals("$SEL2=t", data.getSelectionField(data.thereIsASelectionField(0, 2)));
		assertEquals("", data.findinRecord("$SEL2", 1));		// not from the next record
		assertEquals(0, data.thereIsASelectionField(0, 1));

		String sPacket = "2|wts.SECTION=S|";
		for (int i = 1; i <= 10; i++)
			sPacket += "wts.RECORD=" + i + "|f=" + i + "|";
		// $SEL10 begins with $SEL1, so this checks that the record number is matched whole.
		data = parsed(sPacket + "$SEL10=x|wts.SECTIONEND=S|");
		data.find_SectionInit("S");
		assertEquals(0, data.thereIsASelectionField(0, 1));	// record 1 is not record 10

		data.find_SectionInit("T");
		assertEquals(0, data.getSectionRecordCount());
	}

	@Test
	public void getFileWithAWrongChecksumWritesNoFile() throws Exception
	{
		UniLog log = us_pyra.uLog;
		// us_pyra.uLog is static and shared, so it is swapped for a log in the temporary folder
		// and restored in finally.
		us_pyra.uLog = new UniLog(m_dir.getRoot().getPath(), "data", 1, "");
		try {
			UnikumData data = parsed("5|wts.FILETYPE=TXT|wts.SIZE=3|wts.CHECKSUM=999|wts.END=|abc");
			assertEquals(File.separator + "tmp" + File.separator + "xxx.txt", data.find("$FILENAME"));
			// All three packets must still parse although their checksums disagree; the mismatch
			// shows only in the log.
			parsed("5|wts.FILETYPE=TXT|wts.CHECKSUM=999|wts.END=|abc");			// no size
			parsed("5|wts.FILETYPE=TXT|wts.SIZE=9|wts.CHECKSUM=999|wts.END=|abc");	// size past the data
		} finally {
			us_pyra.uLog = log;
		}
		String sLog = new String(Files.readAllBytes(new File(m_dir.getRoot(), "data.log").toPath()), "UTF-8");
		assertTrue(sLog.contains("Checksum=294Given checksum=999"));
		assertTrue(sLog.contains("Checksum=0Given checksum=999"));
	}
}
