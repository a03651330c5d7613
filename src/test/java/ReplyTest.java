import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReplyTest
{
	@Rule
	public TemporaryFolder m_dir = new TemporaryFolder();

	static UnikumReply reply(String sFields)
	{
		UnikumReply reply = new UnikumReply("sess", "2\u0001" + sFields.replace('|', '\u0001'), false);
		assertTrue(reply.parsePacket());
		return reply;
	}

	static String format(String sValue, String... codes)
	{
		return new UnikumReply(false).formatVariable(sValue, new Vector(Arrays.asList(codes)));
	}

	@Test
	public void replyHoldsMainLevelSectionsAndRecords()
	{
		UnikumReply reply = reply("wts.SESSION=sess|a=b=c|wts.SECTION=S|own=o|wts.RECORD=1|f=1|g=2"
			+ "|wts.RECORD=2|g=3|f=4|wts.SECTIONEND=S|after=x");

		assertEquals(2, reply.getType());
		assertEquals("b=c", reply.find("a"));
		assertEquals("x", reply.find("after"));
		assertEquals("", reply.find("own"));
		reply.find_SectionInit("S");
		assertEquals(2, reply.getSectionRecordCount());
		assertEquals("o", reply.findinRecord("own", 0));
		assertEquals("1", reply.findinRecord("f", 1));
		assertEquals("3", reply.findinRecord("f", 2));		// names come from the first record
		assertEquals("", reply.findinRecord("h", 1));
		assertEquals("4", reply.findRecordInSection("S", "g", 2));
		assertEquals("o", reply.findRecordInSection("S", "own", 0));

		reply.find_SectionInit("T");
		assertEquals(0, reply.getSectionRecordCount());

		reply = new UnikumReply(false);
		reply.setPacketERROR();
		assertTrue(reply.parsePacket());
		assertEquals(UnikumReply.ERROR, reply.getType());
	}

	@Test
	public void selectionFieldsAreFoundInTheCurrentSection()
	{
		UnikumReply reply = reply("$SEL0=main|wts.SECTION=S|$SEL1=a|x=1|$SEL2=b|wts.SECTIONEND=S");
		reply.find_SectionInit("S");

		int ix = reply.thereIsASelectionField(0, 0);
		assertEquals("$SEL1=a", reply.getSelectionField(ix));
		ix = reply.thereIsASelectionField(ix + 1, 0);
		assertEquals("$SEL2=b", reply.getSelectionField(ix));
		assertEquals(-1, reply.thereIsASelectionField(ix + 1, 0));
	}

	@Test
	public void xmlLayoutFieldIsSavedAsTheSessionsLayout()
	{
		us_pyra.m_sTmpLayoutPath = m_dir.getRoot().getPath();
		UnikumReply reply = reply("wts.XMLLAYOUT=<LAYOUT name=&quot;ABkund99&quot;><LAYOUTDATA></LAYOUTDATA></LAYOUT>|a=1");

		assertTrue(new File(m_dir.getRoot(), "sess.kund").isFile());
		assertEquals("", reply.find("wts.XMLLAYOUT"));
		assertEquals("1", reply.find("a"));
	}

	@Test
	public void formatCodes()
	{
		assertEquals("", format("", "U"));
		assertEquals("ABC", format("abc", "U"));
		assertEquals("ABC", format("abc", "X1"));
		assertEquals("   ab", format(" AB ", "I5"));
		assertEquals("efg", format("abcdefg", "I3"));
		assertEquals("abc", format("AbC", "X2"));
		assertEquals("Hello", format("hELLO", "X3"));
		assertEquals("", format("0", "Z"));
		assertEquals("10", format("10", "Z"));
		assertEquals("5%% $$", format("5% $", "W0"));
		assertEquals("it\\'s \\\\", format("it's \\", "W1"));
		assertEquals("a%20b%22%23%3d%e9-", format("a b&quot;#=\u00e9-", "W3"));
		assertEquals("a\r\nb<br>", format("a<BR>b<br>", "W4"));
		assertEquals("a&#43;b&quot;&#233; ", format("a+b&quot;\u00e9 ", "W5"));
		assertEquals("<a href=\"x\"> &quot; x", format("<a href=&quot;x&quot;>\r\n[!ubr!]&quot;\nx", "W6"));
		assertEquals("<a href=\"x\"> [!ubr!]&quot;", format("<a href=&quot;x&quot;>\r\n[!ubr!]&quot;", "W7"));
		assertEquals("DEF", format("abcDEF", "I3", "U"));
		assertEquals("def", format("abcdef", "U", "I3"));
	}

	@Test
	public void dpdbCountsWholeRecordsAndWalksItsTags()
	{
		dpdb db = new dpdb(3, 7);
		db.addDesc("a");
		db.addDesc("$SELb");
		db.addDesc("c");
		for (int i = 1; i <= 7; i++)
			db.addData("v" + i);

		assertEquals(2, db.count());
		assertEquals("v6", db.get("c", 1));
		assertEquals("", db.get("c", 2));
		assertEquals("c=v6", db.gettag(5));
		assertEquals("a=v7", db.gettag(6));
		assertNull(db.gettag(7));
		assertEquals(4, db.findBeginsWith(2, "$SEL"));
		assertEquals(-1, db.findBeginsWith(5, "$SEL"));
		assertEquals(0, db.firsttag());
		assertEquals(1, db.nexttag());
		for (int i = 2; i < 7; i++)
			db.nexttag();
		assertEquals(-1, db.nexttag());
		assertEquals(0, new dpdb(1, 1).count());
	}
	@Test
	public void dpReadsBackTwoSectionsAndGivesNullForAnUnknownOne()
	{
		dp MAIN = new dp();
		MAIN.add("wts.SESSION", "XYZ");
		dpsection SECT = MAIN.addSection("TEST");
		SECT.s.add("$10000", "tiotusen");
		SECT.r.addDesc("A1");
		SECT.r.addDesc("A2");
		SECT.r.addData("dataA1");
		SECT.r.addData("dataA2");
		SECT.r.addData("dataA3");
		SECT.r.addData("dataA4");
		MAIN.addSection("TEST2").r.add("A1", "BBBdataA1");

		assertEquals("XYZ", MAIN.get("wts.SESSION"));
		assertEquals("tiotusen", MAIN.getSection("TEST").s.get("$10000"));
		assertEquals("dataA4", MAIN.getSection("TEST").r.get("A2", 1));
		assertEquals("BBBdataA1", MAIN.getSection("TEST2").r.get("A1", 0));
		assertNull(MAIN.getSection("TEST3"));
	}
}
