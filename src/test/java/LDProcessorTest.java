/*
 * Tests how LDProcessor turns a layout saved per session into absolutely positioned HTML, both
 * empty and filled with data. It also checks that hex IMAGE contents become files in the image
 * folder, that a single graphic is rendered, and that files of dead sessions are deleted. A
 * @Before step points us_pyra's static folders at a fresh temporary folder, so each test reads and
 * writes only there.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LDProcessorTest
{
	/**
	 * A User-Agent without Mozilla/4 counts as IE, which gets positioned DIVs.
	 */
	static final BROWSERTag IE = new BROWSERTag("Mozilla/5.0 (X11; Linux x86_64)");
	/**
	 * Saved under "test", the name emptyLayout later asks for; the IMAGE content is hex, expected
	 * on disk as the bytes 47 49 46, and DATA $3 of type l is a check box.
	 */
	static final String LAYOUT = "<LAYOUT name='ABtest99'><FONTBLOCK>"
		+ "<FONT id='1' name='Garamond' size='10' bold='true' underline='Y'/></FONTBLOCK><LAYOUTDATA>"
		+ "<TEXT x='1' y='2' cx='30' cy='10' font='1' align='center' fgcolor='red'>a&lt;b-&#229;</TEXT>"
		+ "<LINE x='0' y='5' cx='40' cy='0' pen='2' fgcolor='blue'/>"
		+ "<RECT x='0' y='0' cx='10' cy='8' pen='1' fgcolor='black'/>"
		+ "<IMAGE x='3' y='4' cx='20' cy='10' ox='4' oy='4' name='c:\\bilder\\logo' type='gif'>474946</IMAGE>"
		+ "<DATA id='$1' x='1' y='20' cx='50' cy='10' font='9' bgcolor='yellow'/>"
		+ "<DATA id='$2' x='1' y='30' cx='50' cy='10'/>"
		+ "<DATA id='$3' x='1' y='40' cx='13' cy='13' type='l'/>"
		+ "</LAYOUTDATA></LAYOUT>";

	@Rule
	public TemporaryFolder m_dir = new TemporaryFolder();
	File m_imgDir;

	@Before
	public void folders()
	{
		m_imgDir = new File(m_dir.getRoot(), "img");
		m_imgDir.mkdir();
		new File(m_dir.getRoot(), "layouts").mkdir();
		// These are static, so each test resets them to its own folder.
		us_pyra.m_sTmpImgDir = "tmpimg";
		us_pyra.m_sTmpImgPath = m_imgDir.getPath();
		us_pyra.m_sTmpLayoutPath = m_dir.getRoot() + "/layouts";
	}

	static LDProcessor layout()
	{
		LDProcessor ldp = new LDProcessor("s1", false);
		// Quotes become &quot; and spaces are put between tags, so parsing meets escaped
		// attributes and text between elements.
		ldp.makeLayout(LAYOUT.replace("'", "&quot;").replace("><", "> <"));
		return ldp;
	}

	@Test
	public void savedLayoutRendersEmpty() throws Exception
	{
		String sHtml = layout().emptyLayout("test", IE);

		assertTrue(sHtml.contains(".class_1 { font-family: Garamond, Times New Roman, Times, serif; font-size: 10px; text-decoration: underline; }"));
		// Text is escaped: '-' as &#045; and å as &aring;.
		assertTrue(sHtml.contains("<DIV class='class_1' STYLE='position:absolute; left: 1; top: 2; width: 30; height: 10;"
			+ " z-index: 6; text-align: center; color: red;'>\na&lt;b&#045;&aring;</DIV>"));
		// The LINE becomes a DIV whose height is its pen, 2, not its cy of 0.
		assertTrue(sHtml.contains("width: 40; height: 2; background-color: blue; z-index:4;'>"));
		assertTrue(sHtml.contains("<table border='0' cellpadding='0' cellspacing='0' width='10' height='8'>"));
		Matcher m = Pattern.compile("width: 10; height: 10; z-index:2;'>\n<img src='tmpimg/(s1\\.test\\.logo[0-9]+\\.gif)' width='10' height='10'>").matcher(sHtml);
		assertTrue(m.find());
		assertArrayEquals(new byte[] { 0x47, 0x49, 0x46 }, Files.readAllBytes(new File(m_imgDir, m.group(1)).toPath()));
		assertTrue(sHtml.contains("<DIV class='defaultClass' STYLE='position:absolute; left: 1; top: 20; width: 50; height: 10; z-index: 6; background-color: yellow;'>\n</DIV>"));
		// DATA $2, with no bgcolor, gets no DIV while the layout is empty.
		assertFalse(sHtml.contains("top: 30;"));

		// Netscape 4 gets the style block but no DIVs.
		sHtml = new LDProcessor("s1", false).emptyLayout("test", new BROWSERTag("Mozilla/4.7 [en] (WinNT; I)"));
		assertTrue(sHtml.contains(".class_1"));
		assertFalse(sHtml.contains("<DIV"));

		// Session s2 has no saved layout, so both renderings are empty.
		assertEquals("", new LDProcessor("s2", false).emptyLayout("test", IE));	// no saved layout
		assertEquals("", new LDProcessor("s2", false).filledLayout("<DATABLOCK layout='XYtest'><DATA id='$2'>x</DATA></DATABLOCK>", IE));
	}

	@Test
	public void savedLayoutRendersFilledWithLinksAndChecks()
	{
		String sHtml = layout().filledLayout("<DATABLOCK layout=&quot;XYtest&quot;> <DATA id=&quot;$1&quot; link=&quot;a@b.se&quot;>"
			+ "\u00c5sa</DATA><DATA id='$2' link='www.x.se'>x</DATA><DATA id='$3'>j</DATA></DATABLOCK>", IE);

		assertTrue(sHtml.contains(".class_1 {"));
		assertTrue(sHtml.contains("a&lt;b&#045;&aring;</DIV>"));
		// An address with @ becomes a mailto link, one with www an http link in a new window.
		assertTrue(sHtml.contains("background-color: yellow;'>\n<A HREF='mailto:a@b.se'>&Aring;sa</A></DIV>"));
		assertTrue(sHtml.contains("<A HREF='http://www.x.se' target='_blank'>x</A>"));
		// The value j in the l-type box $3 becomes the image o_check.gif.
		assertTrue(sHtml.contains("<img src='images/system/o_check.gif' width='13' height='13' border='0'>"));

		sHtml = layout().filledLayout("<DATABLOCK layout='XYtest'><DATA id='$1' link=\"https://x.se/?a=1&amp;b='2'\">x</DATA></DATABLOCK>", IE);
		// Single quotes in the link become &#39; inside the single-quoted HREF, while &amp; is
		// kept.
		assertTrue(sHtml.contains("<A HREF='https://x.se/?a=1&amp;b=&#39;2&#39;' target='_blank'>x</A>"));
	}

	@Test
	public void singleGraphicAndErrorAlert() throws Exception
	{
		String sHtml = new LDProcessor("s1", false).doXmlGraphic("<SINGLEGRAPHIC><IMAGE name=&quot;graf&quot; type=&quot;png&quot;>"
			+ "4142</IMAGE><ERROR text=&quot;Fel 'x'&quot;></ERROR></SINGLEGRAPHIC>");

		Matcher m = Pattern.compile("result\\.addGraph\\('graf[0-9]+','tmpimg/(s1\\.graf[0-9]+\\.png)'\\);\n").matcher(sHtml);
		assertTrue(m.find());
		assertEquals("AB", new String(Files.readAllBytes(new File(m_imgDir, m.group(1)).toPath()), "UTF-8"));
		// The quote in the ERROR text is escaped inside the alert's string.
		assertTrue(sHtml.contains("alert('Fel \\'x\\'')"));
	}

	@Test
	public void imageNameLeavingTheImageFolderIsRefused()
	{
		// A name holding ../ must write no file outside the image folder, and none inside it.
		new LDProcessor("s1", false).writeImgToDisk(new byte[] { 1 }, "s1", LDProcessor.SINGLEGRAPHIC, null, "/../../evil", "gif");

		assertFalse(new File(m_dir.getRoot(), "evil.gif").exists());
		assertEquals(0, m_imgDir.list().length);
	}

	@Test
	public void cleanupKeepsTheFilesOfRegisteredSessions() throws Exception
	{
		for (String sName : new String[] { "a", "b", "c" }) {
			new File(us_pyra.m_sTmpLayoutPath, sName + ".test").createNewFile();
			new File(m_imgDir, sName + ".test.logo.gif").createNewFile();
		}
		// Only a and b are registered; c stands for a session that is gone.
		SessionRegister register = new SessionRegister();
		register.add("a");
		register.add("b");

		// Cleanup for a deletes the files of a and also of c, which no register holds, keeping
		// only those of b.
		LDProcessor.cleanupSession("a", register);
		assertArrayEquals(new String[] { "b.test" }, new File(us_pyra.m_sTmpLayoutPath).list());
		assertArrayEquals(new String[] { "b.test.logo.gif" }, m_imgDir.list());
	}
}
