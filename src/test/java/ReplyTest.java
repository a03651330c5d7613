import static org.junit.Assert.*;

import org.junit.Test;

public class ReplyTest
{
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
