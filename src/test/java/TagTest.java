/*
 * Tests the tag helpers: UniTag finding attribute values, INPUTTag and IMGTag replacing the $field
 * parts of their attributes, SECTIONTag reading its attributes and the query, and the INPUTTag
 * self-test output.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TagTest
{
	@Test
	public void uniTagFindsQuotedAndUnquotedValues()
	{
		// Spaces around '=' and quoted values are allowed, and attribute names match
		// case-insensitively.
		String sTag = "<X Name = \"a b\" size=5 alt=\"c\" title=t>";
		UniTag pos = new UniTag();

		assertTrue(pos.getPos(sTag, "name"));
		// bFnutt marks a quoted value; iStart and iEnd include the quotes, iStartData and iEndData
		// do not.
		assertTrue(pos.bFnutt);
		assertEquals("a b", sTag.substring(pos.iStartData, pos.iEndData));
		assertEquals("\"a b\"", sTag.substring(pos.iStart, pos.iEnd));
		assertTrue(pos.getPos(sTag, "size"));
		assertFalse(pos.bFnutt);
		assertEquals("5", sTag.substring(pos.iStartData, pos.iEndData));
		assertTrue(pos.getPos(sTag, "title"));
		assertEquals("t", sTag.substring(pos.iStartData, pos.iEndData));
		assertFalse(pos.getPos(sTag, "src"));
		sTag = "<IF name=a op=equal value=1 || name=b op=equal value=2>";
		// The third argument starts the search after ||, so the name of the second term is found.
		assertTrue(pos.getPos(sTag, "name", sTag.indexOf("||")));
		assertEquals("b", sTag.substring(pos.iStartData, pos.iEndData));
	}

	@Test
	public void inputTagNamesItsRecordAndTakesItsValues() throws Exception
	{
		// toString drops the text after '>' and adds the record number 3 to the NAME.
		INPUTTag input = new INPUTTag("<INPUT TYPE=\"text\" NAME=\"$1\" VALUE=\"$1\" SIZE=5> rest", 3);
		assertTrue(input.isValueDatafield());
		input.setvalue("x y");
		assertEquals("<INPUT TYPE=\"text\" NAME=\"$1(3)\" VALUE=\"x y\" SIZE=5>", input.toString());

		input = new INPUTTag("<INPUT type=image name=b src=\"img/$5.gif\">", 0);
		assertTrue(input.isSrcDatafield());
		assertEquals("$5", input.srcDataField());
		input.setSrcDataValue("ok");
		assertEquals("<INPUT type=image name=b src=\"img/ok.gif\">", input.toString());

		// For a checkbox only a bracketed [$7] counts as a data value, a bare $7 does not.
		input = new INPUTTag("<INPUT type=checkbox name=c value=[$7]>", 2);
		assertTrue(input.isValueDatafield());
		assertEquals("$7", input.subParameter(input.value()));
		assertFalse(new INPUTTag("<INPUT type=checkbox name=c value=$7>", 2).isValueDatafield());

		// With no type an input counts as text, so a bare $7 is a data value.
		input = new INPUTTag("<INPUT value=$7>", 2);			// a text input with no type or name
		assertTrue(input.isValueDatafield());
		assertFalse(input.isHidden() || input.isImage() || input.isDatafield());
	}

	@Test
	public void imgTagFillsItsAttributesInAnyOrder() throws Exception
	{
		// Each attribute is filled where it stands, whatever the order and whatever text surrounds
		// the field.
		IMGTag img = new IMGTag("<IMG title=\"$3\" border=0 alt=\"Bild: $2!\" src=\"bilder/$1.gif\">");
		img.setSrcDataValue("logo");
		img.setAltDataValue("Logo");
		img.setTitleDataValue("T");
		assertEquals("<IMG title=\"T\" border=0 alt=\"Bild: Logo!\" src=\"bilder/logo.gif\">", img.toString());

		img = new IMGTag("<IMG src=\"$1\" alt=fast>");
		assertFalse(img.isAltDatafield());
		img.setSrcDataValue("a.gif");
		assertEquals("<IMG src=\"a.gif\" alt=fast>", img.toString());
	}

	@Test
	public void sectionTagReadsFieldsFromTheQuery() throws Exception
	{
		UnikumData query = new UnikumData();
		query.setInit(0);
		query.addPar("$1001", "42");

		// The bracketed key is looked up in the query, giving 42; index keeps its text, count x
		// reads as 0 and xmlname is lower-cased.
		SECTIONTag sect = new SECTIONTag("<SECTION name=s database=kund index=$2001 key=[$1001] xmlname=Kund count=x>", query, null);
		assertEquals("42", sect.getKey());
		assertEquals("$2001", sect.getIndex());
		assertEquals(0, sect.count());
		assertTrue(sect.isXMLSection());
		assertEquals("kund", sect.getXMLName());

		// With no query the bracketed key stays null.
		sect = new SECTIONTag("<SECTION name=s key=[$1001] count=7>");
		assertNull(sect.getKey());
		assertEquals(7, sect.count());
		assertFalse(sect.isXMLSection());
	}

	@Test
	public void inputTagSelfTestPrintsItsTagAsGiven() throws Exception
	{
		// System.err is swapped inside try/finally, so a failing main still gets it restored.
		PrintStream err = System.err;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		System.setErr(new PrintStream(bos, true));
		try {
			INPUTTag.main(new String[0]);
		} finally {
			System.setErr(err);
		}
		assertEquals("<INPUT TYPE=\"HIDDEN\" NAME=\"$1001\"\tSIZE=-1>", bos.toString().trim());
	}
}
