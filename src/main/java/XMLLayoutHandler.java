/*
 * Builds a LayerLayout from layout XML as a SAX handler. startElement makes one object per
 * element: FONT goes into the font block, RECT, LINE and DATA are stored at once, and TEXT and
 * IMAGE are stored in endElement after their character content is gathered. m_charBuff is shared
 * by every characters call and is cleared only when TEXT or IMAGE starts. FONTBLOCK and LAYOUTDATA
 * create the lists that later elements are added to. LAYOUT must come before IMAGE, because the
 * image file is written under the layout name.
 */
import java.util.Date;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

// Implementerar XML formatet för layoutering av HTML-dokument.

public class XMLLayoutHandler extends DefaultHandler
{
	public LayerLayout m_layout = new LayerLayout();
	private LDProcessor m_ldp;
	private String m_sessionId; // Unik nyckel till session
	private Font m_font;
	private Text m_text;
	private Rect m_rect;
	private Image m_image;
	private StringBuffer m_charBuff = new StringBuffer();

	public XMLLayoutHandler(String sessionId, LDProcessor ldp)
	{
		m_sessionId = sessionId;
		m_ldp  = ldp;
	}

	public void startElement( String namespaceURI, String sName, String qName, Attributes attrs)
	{
		//qName contains name of the element
		//attrs contains attributes of the element

		if(qName.equals("LAYOUT"))
		{
			// Lower-cases the name. A name of six or more characters keeps only the characters at
			// positions 2 to 5, so "ABCDEFGH" becomes "cdef", while a shorter name is kept whole.
			// The element needs a name attribute, since the value is used directly.
			String layout = attrs.getValue("name").toLowerCase();
			if(layout.length() >= 6)
				layout = layout.substring(2, 6);

			m_layout.name = layout;
		}
		else if(qName.equals("FONTBLOCK"))
		{
			// Each FONTBLOCK starts a new list, so a second FONTBLOCK drops the fonts collected
			// before it.
			m_layout.fontblock = new Vector<>(50);
		}
		else if(qName.equals("FONT"))
		{
			m_font = new Font();
			// Attributes not listed here are ignored. A size that is not a number throws
			// NumberFormatException out of the handler.
			for(int i=0; i<attrs.getLength(); i++)
			{
				String sAttName = attrs.getQName(i);
				if(sAttName.equals("id"))
					m_font.id = attrs.getValue(i);
				else if(sAttName.equals("name"))
					m_font.name = attrs.getValue(i);
				else if(sAttName.equals("size"))
					m_font.size = Integer.parseInt(attrs.getValue(i));
				else if(sAttName.equals("bold"))
				{
					// Any value that starts with y or Y, such as "yes", counts as true. Every
					// other value, including an empty one, gives false.
					if(attrs.getValue(i).startsWith("y") || attrs.getValue(i).startsWith("Y"))
						m_font.bold = true;
					else
						m_font.bold = false;
				}
				else if(sAttName.equals("italic"))
				{
					if(attrs.getValue(i).startsWith("y") || attrs.getValue(i).startsWith("Y"))
					{
						us_pyra.uLog.Log("parseLayout, italic font, id:" + m_font.id);
						m_font.italic = true;
					}
					else
						m_font.italic = false;
				}
				else if(sAttName.equals("underline"))
				{
					if(attrs.getValue(i).startsWith("y") || attrs.getValue(i).startsWith("Y"))
						m_font.underline = true;
					else
						m_font.underline = false;
				}
			}
			// A font is stored as soon as its start tag is read, because FONT needs no content and
			// has no end handling.
			m_layout.fontblock.addElement(m_font);
		}
		else if(qName.equals("LAYOUTDATA"))
		{
			// Both lists are replaced, so any RECT, LINE, TEXT, IMAGE or DATA seen before
			// LAYOUTDATA is lost.
			m_layout.fixedLayout = new Vector<>(50);
			m_layout.userLayout = new Vector<>(50);
		}
		else if(qName.equals("TEXT"))
		{
			m_text = new Text();
			// Clears the buffer so this TEXT gets only characters that arrive after its start tag.
			// Text inside child elements is still appended, because characters always adds to the
			// buffer.
			m_charBuff = new StringBuffer();
			for(int i=0; i<attrs.getLength(); i++)
			{
				String sAttName = attrs.getQName(i);
				if(sAttName.equals("x"))
					m_text.x = Integer.parseInt(attrs.getValue(i));
				else if(sAttName.equals("y"))
					m_text.y = Integer.parseInt(attrs.getValue(i));
				else if(sAttName.equals("cx"))
					m_text.width = Integer.parseInt(attrs.getValue(i));
				else if(sAttName.equals("cy"))
					m_text.height = Integer.parseInt(attrs.getValue(i));
				else if(sAttName.equals("font"))
					m_text.font = attrs.getValue(i);
				else if(sAttName.equals("align"))
					m_text.align = attrs.getValue(i);
				else if(sAttName.equals("fgcolor"))
					m_text.fgcolor = attrs.getValue(i);
				else if(sAttName.equals("bgcolor"))
					m_text.bgcolor = attrs.getValue(i);
				else if(sAttName.equals("link"))
					m_text.link = attrs.getValue(i);
			}
		}
		else if(qName.equals("RECT") || qName.equals("LINE"))
		{
			m_rect = new Rect();
			for(int i=0; i<attrs.getLength(); i++)
			{
				String sAttName = attrs.getQName(i);
				if(sAttName.equals("x"))
					m_rect.x = Integer.parseInt(attrs.getValue(i));
				else if(sAttName.equals("y"))
					m_rect.y = Integer.parseInt(attrs.getValue(i));
				else if(sAttName.equals("cx"))
					m_rect.width = Integer.parseInt(attrs.getValue(i));
				else if(sAttName.equals("cy"))
					m_rect.height = Integer.parseInt(attrs.getValue(i));
				else if(sAttName.equals("fgcolor"))
					m_rect.fgcolor = attrs.getValue(i);
				else if(sAttName.equals("pen"))
					m_rect.pen = Integer.parseInt(attrs.getValue(i));
			}
			// RECT and LINE both become a Rect. It is stored at start, so it needs no endElement
			// step.
			m_layout.fixedLayout.addElement(m_rect);
		}
		else if(qName.equals("IMAGE"))
		{
			// The millisecond time is appended to the image name. For example, "C:\img\logo.gif"
			// read at 1000 ms becomes "logo.gif1000".
			Date now                  = new Date(); // to name the image uniquely
			m_image                   = new Image();

			m_charBuff = new StringBuffer();
			for(int i=0; i<attrs.getLength(); i++)
			{
				String sAttName = attrs.getQName(i);
				if(sAttName.equals("x"))
					m_image.x = Integer.parseInt(attrs.getValue(i));
				else if(sAttName.equals("y"))
					m_image.y = Integer.parseInt(attrs.getValue(i));
				else if(sAttName.equals("cx"))
					m_image.width = Integer.parseInt(attrs.getValue(i));
				else if(sAttName.equals("cy"))
					m_image.height = Integer.parseInt(attrs.getValue(i));
				else if(sAttName.equals("ox"))
					m_image.origwidth = Integer.parseInt(attrs.getValue(i));
				else if(sAttName.equals("oy"))
					m_image.origheight = Integer.parseInt(attrs.getValue(i));
				else if(sAttName.equals("name"))
				{
					// keep only the part after the last backslash
					if(attrs.getValue(i).indexOf("\\") != -1)
					{
						m_image.name = attrs.getValue(i).substring(attrs.getValue(i).lastIndexOf("\\") + 1);
						m_image.name = m_image.name + now.getTime();
					}
					else
						m_image.name = attrs.getValue(i) + now.getTime();
				}
				else if(sAttName.equals("type"))
					m_image.type = attrs.getValue(i);
			}
		}
		else if(qName.equals("DATA"))
		{
			m_text = new Text();
			for(int i=0; i<attrs.getLength(); i++)
			{
				String sAttName = attrs.getQName(i);
				if(sAttName.equals("id"))
					m_text.id = attrs.getValue(i);
				else if(sAttName.equals("x"))
					m_text.x = Integer.parseInt(attrs.getValue(i));
				else if(sAttName.equals("y"))
					m_text.y = Integer.parseInt(attrs.getValue(i));
				else if(sAttName.equals("cx"))
					m_text.width = Integer.parseInt(attrs.getValue(i));
				else if(sAttName.equals("cy"))
					m_text.height = Integer.parseInt(attrs.getValue(i));
				else if(sAttName.equals("font"))
					m_text.font = attrs.getValue(i);
				else if(sAttName.equals("align"))
					m_text.align = attrs.getValue(i);
				else if(sAttName.equals("fgcolor"))
					m_text.fgcolor = attrs.getValue(i);
				else if(sAttName.equals("bgcolor"))
					m_text.bgcolor = attrs.getValue(i);
				else if(sAttName.equals("link"))
					m_text.link = attrs.getValue(i);
				else if(sAttName.equals("type"))
				{
					// Only "l" or "L" sets logic. Any other type leaves the Text at its default.
					if( attrs.getValue(i) != null && attrs.getValue(i).toUpperCase().equals("L") )
						m_text.logic = true;
				}
			}
			// A DATA element is stored at its start tag, and its character content is never copied
			// into the Text.
			m_layout.userLayout.addElement(m_text);
		}
	}

	public void endElement( String uri, String localName, String qName)
	{
		if( "TEXT".equals(qName) )
		{
			// Uses the Text created by the matching TEXT start tag and everything gathered in the
			// buffer since then.
			m_text.text = m_charBuff.toString();
			m_layout.fixedLayout.addElement(m_text);
		}
		else if( "IMAGE".equals(qName) )
		{
			m_layout.fixedLayout.addElement(m_image);
			// The gathered IMAGE content is turned into bytes by toImgBytes and written under this
			// session, the layout name and the image's unique name and type.
			m_ldp.writeImgToDisk( m_ldp.toImgBytes( m_charBuff.toString() ), m_sessionId,
					LDProcessor.LAYOUT, m_layout.name, m_image.name, m_image.type);
		}
	}

	/**
	 * The parser may split one element's text across several calls. Appending joins the pieces
	 * back together.
	 */
	public void characters(char[] ch, int start, int length)
	{
		m_charBuff.append( ch, start, length );
	}
}
