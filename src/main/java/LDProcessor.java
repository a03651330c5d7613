import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.Date;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LDProcessor extends DefaultHandler {
	private SAXParser m_xmlParser;
	private LayerLayout m_layout=null;
	private String m_xmlsource;
	private StringBuffer m_htmlOutput;
	private BROWSERTag m_browsertag=null;
	private String m_sessionId;
	private Hashtable m_fontClasses=null;
	public static final int LAYOUT=0;
	public static final int DATABLOCK=1;
	public static final int SINGLEGRAPHIC=2;
	private int m_xmltype=DATABLOCK;
	private boolean m_bSSL=false;
	
	private Text m_text;
	private StringBuffer m_charBuff=new StringBuffer();
	private Image m_image;
	private String m_errortext="";
	
	private Hashtable m_dataBuffer;
	
	private static final String defaultClass="{ font-family: Arial; font-size: 12px; }";
	
	
	public LDProcessor(String sessionId, boolean bSSL) {
		m_bSSL=bSSL;
		m_sessionId=sessionId;
		SAXParserFactory factory=SAXParserFactory.newInstance();
		try{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			m_xmlParser=factory.newSAXParser();
		}
		catch(SAXException e){
			us_pyra.uLog.Log("X", "SAXException i LDProcessor: "+e.getMessage());
		}
		catch(ParserConfigurationException e){
			us_pyra.uLog.Log("X", "ParserConfigurationException i LDProcessor: "+e.getMessage());
		}
		catch(Exception e){
			us_pyra.uLog.Log("X", "Other Exception i LDProcessor: "+e.getMessage());
		}
	} 
	
	public String emptyLayout(String layoutname, BROWSERTag browsertag) {
		m_browsertag=browsertag;
		StringBuffer html=new StringBuffer();
		if( (m_layout=getLayout(layoutname, m_sessionId))==null) {
			us_pyra.uLog.Log("X", "unable to retreive saved layout");
			return "";
		}
		html.append(renderStyles());
		html.append(renderAllStatic(m_browsertag));
		
		for(int i=0; i<m_layout.userLayout.size(); i++) {
			Object field=m_layout.userLayout.elementAt(i);
			if("Text".equals(field.getClass().getName())) {
				Text textobj=(Text) field;
				if(textobj.bgcolor!=null && (!textobj.bgcolor.equals(""))) {
					html.append(renderText(textobj, m_browsertag));
				}
			}
		}
		return html.toString();	
	}
	
	public String filledLayout(String xmlsource, BROWSERTag browsertag) {
		Text tmpDataText=null;
		m_browsertag=browsertag;
		m_htmlOutput=new StringBuffer();
		m_dataBuffer=new Hashtable(100);
		
		xmlsource=restoreQuotes(xmlsource);
		
		try{
			m_xmlParser.parse(new ByteArrayInputStream(xmlsource.getBytes()), this);
		}
		catch(IOException e) {
			us_pyra.uLog.Log("X", "IOException i LDProcessor, filledLayout: "+e.getMessage());
		}
		catch(SAXException e) {
			us_pyra.uLog.Log("X", "SAXException i LDProcessor, filledLayout: "+e.getMessage());
		}
		if(m_layout==null) {
			return m_htmlOutput.toString();
		}
		
		for(int i=0; i<m_layout.userLayout.size(); i++) {
			Object field=m_layout.userLayout.elementAt(i);
			if("Text".equals(field.getClass().getName())) {
				m_text=(Text) field;
				if( (tmpDataText=(Text)m_dataBuffer.get(m_text.id))!=null) {
					m_text.text=tmpDataText.text;
					if(tmpDataText.link!=null && (!tmpDataText.link.equals(""))) {
						m_text.link=tmpDataText.link;
					}
					
				}
				m_htmlOutput.append(renderText(m_text, m_browsertag));
			}
		}
		return m_htmlOutput.toString();
	}

	protected void makeLayout(String xmlsource) {
		XMLLayoutHandler lhandler=new XMLLayoutHandler(m_sessionId, this);
		xmlsource=restoreQuotes(xmlsource);
		try {
	  		m_xmlParser.parse(new ByteArrayInputStream(xmlsource.getBytes()), lhandler);
		}
		catch(IOException e) {
			us_pyra.uLog.Log("X", "IOException i LDProcessor, makeLayout: "+e.getMessage());
		}
		catch(SAXException e) {
			us_pyra.uLog.Log("X", "SAXException i LDProcessor, makeLayout: "+e.getMessage());
		}
		saveLayout(lhandler.m_layout, m_sessionId);
	}
	
	public String doXmlGraphic(String xmlsource){
		m_htmlOutput=new StringBuffer();
		xmlsource=restoreQuotes(xmlsource);
		try {
			m_xmlParser.parse(new ByteArrayInputStream(xmlsource.getBytes()), this);
		}
		catch(IOException e) {
			us_pyra.uLog.Log("X", "IOException i LDProcessor, doXmlGraphic: "+e.getMessage());			
		}
		catch(SAXException e) {
			us_pyra.uLog.Log("X", "SAXException i LDProcessor, doXmlGraphic: "+e.getMessage());			
		}
		
		return m_htmlOutput.toString();
	}
	
	public void startElement(String uri, String elementName, String qName, Attributes attrs) throws SAXException {
		if(qName.equals("DATABLOCK")) {
			m_xmltype=DATABLOCK;
			String layoutname=attrs.getValue("layout").toLowerCase();
			if(layoutname.length()>=6) {
				layoutname=layoutname.substring(2, 6);
			}
			if( (m_layout=getLayout(layoutname, m_sessionId))==null) {
				throw new SAXException("unable to retreive saved layout");
			}
			m_htmlOutput.append(renderStyles());
			m_htmlOutput.append(renderAllStatic(m_browsertag));
		}
		else if(qName.equals("SINGLEGRAPHIC")) {
			m_xmltype=SINGLEGRAPHIC;
		}
		else if(qName.equals("ERROR")) {
			for(int i=0; i<attrs.getLength(); i++) {
    			String sAttName=attrs.getQName(i);
    			if(sAttName.equals("text")) {
    				m_errortext=attrs.getValue(i);
    			}
    		}
		}
		else if(qName.equals("DATA")) {
    		m_text=new Text();
    		for(int i=0; i<attrs.getLength(); i++) {
    			String sAttName=attrs.getQName(i);
    			if(sAttName.equals("link")) {
    				m_text.link=attrs.getValue(i);
    			}
    			if(sAttName.equals("id")) {
    				m_text.id=attrs.getValue(i);
    			}
    		}
    		m_charBuff=new StringBuffer();
    	}
    	else if(qName.equals("IMAGE")) {
    		Date now=new Date();
    		m_image=new Image();
    		m_charBuff=new StringBuffer();
    		for(int i=0; i<attrs.getLength(); i++) {
    			String sAttName=attrs.getQName(i);
    			if(sAttName.equals("x")) {
    				m_image.x=Integer.parseInt(attrs.getValue(i));
    			}
    			else if(sAttName.equals("y")) {
    				m_image.y=Integer.parseInt(attrs.getValue(i));
    			}
    			else if(sAttName.equals("cx")) {
    				m_image.width=Integer.parseInt(attrs.getValue(i));
    			}
    			else if(sAttName.equals("cy")) {
    				m_image.height=Integer.parseInt(attrs.getValue(i));
    			}
    			else if(sAttName.equals("oy")) {
    				m_image.origheight=Integer.parseInt(attrs.getValue(i));
    			}
    			else if(sAttName.equals("ox")) {
    				m_image.origwidth=Integer.parseInt(attrs.getValue(i));
    			}
    			else if(sAttName.equals("name")) {
    				if(attrs.getValue(i).indexOf("\\")!=-1) {
    					m_image.name=attrs.getValue(i).substring(attrs.getValue(i).lastIndexOf("\\")+1)+now.getTime();
    				}
    				else {
    					m_image.name=attrs.getValue(i)+now.getTime();
    				}
    			}
    			else if(sAttName.equals("type")) {
    				m_image.type=attrs.getValue(i);
    			}
    		}
    	}
	}
	
	public void endElement(String uri, String localName, String qName) {
		if("DATA".equals(qName)) {
			if(m_text.id!=null) {
				m_text.text=m_charBuff.toString();
				m_dataBuffer.put(m_text.id, m_text);
			}
		}
		else if("IMAGE".equals(qName)) {
			if(m_xmltype==DATABLOCK) {
				writeImgToDisk(toImgBytes(m_charBuff.toString()), m_sessionId, m_xmltype, m_layout.name, m_image.name, m_image.type);
				m_htmlOutput.append(renderImage(m_image, m_xmltype, m_browsertag));
			}
			else if(m_xmltype==SINGLEGRAPHIC) {
				writeImgToDisk(toImgBytes(m_charBuff.toString()), m_sessionId, m_xmltype, null, m_image.name, m_image.type);
				m_htmlOutput.append(renderImage(m_image, m_xmltype, null));
			}
		}
		else if("ERROR".equals(qName)) {
			m_htmlOutput.append(renderError(m_errortext, m_browsertag));
		}
	}
	
	public void characters(char[] ch, int start, int length) {
    	m_charBuff.append(ch, start, length);
    }
	
	private String renderStyles() {
		int i;
		StringBuffer html=new StringBuffer();
		Font font;
		if(m_layout.fontblock!=null && m_layout.fontblock.size()>0) {
			m_fontClasses=new Hashtable(m_layout.fontblock.size());
			html.append("\n<STYLE Type='text/css'>\n<!--\n");
			html.append(".defaultClass "+defaultClass+"\n");
			for(i=0; i<m_layout.fontblock.size(); i++) {
				font=(Font) m_layout.fontblock.elementAt(i);
				m_fontClasses.put(font.id, "");
				html.append(".class_"+font.id+" { font-family: "+getHTMLFonts(font.name, "")+"; font-size: "+font.size+"px; ");
				if(font.bold) {
					html.append("font-weight: bold; ");
				}
				if(font.italic) {
					html.append("font-style: italic; ");
				}
				if(font.underline) {
					html.append("text-decoration: underline; ");
				}				
				html.append("}\n");
			}
			html.append("-->\n</STYLE>\n");
		}
		return html.toString();
	}
	
	private String renderAllStatic(BROWSERTag browser) {
		int i;
		StringBuffer html=new StringBuffer();
		Object field;
		for(i=0; i<m_layout.fixedLayout.size(); i++) {
			field=m_layout.fixedLayout.elementAt(i);
			if("Text".equals(field.getClass().getName())) {
				html.append(renderText((Text)field, browser));
			}
			else if("Rect".equals(field.getClass().getName())) {
				html.append(renderRect((Rect)field, browser));
			}
			else if("Image".equals(field.getClass().getName())) {
				html.append(renderImage((Image)field, LAYOUT, browser));
			}
		}
		return html.toString();
	}
	
	private String renderText(Text textobj, BROWSERTag browser) {
		StringBuffer html=new StringBuffer();
		boolean bLink=false;
		if(textobj.link!=null && (!textobj.link.equals(""))) {
			bLink=true;
		}
		if(browser.m_browser.startsWith("IE")) {
			html.append("<DIV ");
			if(m_fontClasses==null || m_fontClasses.get(textobj.font)==null) {
				html.append("class='defaultClass' ");
			}
			else {
				html.append("class='class_"+textobj.font+"' ");
			}
			html.append("STYLE='position:absolute; left: "+textobj.x+"; top: "+textobj.y+"; width: "+textobj.width+"; height: "+textobj.height+"; z-index: 6;");
			if(textobj.align!=null && (!textobj.align.equals(""))) {
				html.append(" text-align: "+textobj.align+";");
			}
			
			if(textobj.fgcolor!=null && (!textobj.fgcolor.equals(""))) {
				html.append(" color: "+textobj.fgcolor+";");
			}
			if(textobj.bgcolor!=null && (!textobj.bgcolor.equals(""))) {
       			html.append(" background-color: "+textobj.bgcolor+";");
			}
			html.append("'>\n");
			
			if(textobj.logic) {
				if(textobj.text.toUpperCase().equals("N")) {
					html.append("<img src='images/system/o_checku.gif' width='13' height='13' border='0'>\n");
				}
				else if(textobj.text.toUpperCase().equals("J")) {
					html.append("<img src='images/system/o_check.gif' width='13' height='13' border='0'>\n");
				}
			}
			else {
				if(bLink) {
					String sLink=textobj.link.replace("&", "&amp;").replace("'", "&#39;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
					if(textobj.link.indexOf("@")!=-1) {
						html.append("<A HREF='mailto:"+sLink+"'>");
					}
					else if((textobj.link.length()>=7 && textobj.link.substring(0, 7).equals("http://")) || textobj.link.startsWith("https://")) {
						html.append("<A HREF='"+sLink+"' target='_blank'>");
					}
					else {
						html.append("<A HREF='http://"+sLink+"' target='_blank'>");
					}
				}
				
				html.append(HTMLencode(textobj.text));
				if(bLink) {
					html.append("</A>");
				}
			}
			html.append("</DIV>\n");
		}
		else if(browser.m_browser.startsWith("N")) {
			
		}
		return html.toString();
	}
	
	private String renderRect(Rect rectobj, BROWSERTag browser) {
		StringBuffer html=new StringBuffer();
		if(browser.m_browser.startsWith("IE")) {
			if(rectobj.height==0) {
				html.append("<DIV STYLE='position:absolute; left: "+rectobj.x+"; top: "+rectobj.y+"; width: "+rectobj.width+"; height: "+rectobj.pen+"; background-color: "+rectobj.fgcolor+"; z-index:4;'>\n");
				html.append("<img src='images/system/1pixel.gif' width='"+rectobj.width+"' height='"+rectobj.pen+"'>");
				html.append("</DIV>\n");
			}
			else if(rectobj.width==0) {
				html.append("<DIV STYLE='position:absolute; left: "+rectobj.x+"; top: "+rectobj.y+"; width: "+rectobj.pen+"; height: "+rectobj.height+"; background-color: "+rectobj.fgcolor+"; z-index:4;'>\n");
				html.append("<img src='images/system/1pixel.gif' width='"+rectobj.pen+"' height='"+rectobj.height+"'>");
				html.append("</DIV>\n");
			}
			else {
				html.append("<DIV STYLE='position:absolute; left: "+rectobj.x+"; top: "+rectobj.y+"; width: "+rectobj.width+"; height: "+rectobj.height+"; z-index:4;'>\n");
				html.append("<table border='0' cellpadding='0' cellspacing='0' width='"+rectobj.width+"' height='"+rectobj.height+"'>\n");
				html.append("<tr>\n");
				html.append("<td colspan='3' bgcolor="+rectobj.fgcolor+"><img src='images/system/1pixel.gif' width='1' height='"+rectobj.pen+"' border='0'></td>\n");
				html.append("</tr>\n");
				html.append("<tr>\n");
				html.append("<td rowspan='2' bgcolor="+rectobj.fgcolor+"><img src='images/system/1pixel.gif' width='"+rectobj.pen+"' height='1' border='0'></td>\n");
				html.append("<td width="+String.valueOf(rectobj.width-2*rectobj.pen)+" height="+String.valueOf(rectobj.height-2*rectobj.pen)+">");
				html.append("<img src='images/system/1pixel.gif' width='"+String.valueOf(rectobj.width-2*rectobj.pen)+"' height="+String.valueOf(rectobj.height-2*rectobj.pen)+" border='0'></td>\n");
				html.append("<td bgcolor="+rectobj.fgcolor+"><img src='images/system/1pixel.gif' width='"+rectobj.pen+"' height='1' border='0'></td>\n");
				html.append("</tr>\n");
				html.append("<tr>\n");
				html.append("<td colspan='2' bgcolor="+rectobj.fgcolor+"><img src='images/system/1pixel.gif' width='1' height='"+rectobj.pen+"' border='0'></td>\n");
				html.append("</tr>\n");
				html.append("</table>\n");
				html.append("</DIV>\n");
			}
		}
		else if(browser.m_browser.startsWith("N")) {
			
		}
		return html.toString();
	}
	
	private String renderImage(Image imageobj, int type, BROWSERTag browser) {
		StringBuffer html=new StringBuffer();
		String sImgSrc="";
		if(type==DATABLOCK || type==LAYOUT) {
			sImgSrc=us_pyra.m_sTmpImgDir.replace('\\', '/')+"/"+m_sessionId+"."+m_layout.name+"."+imageobj.name+"."+imageobj.type;
		}
		else if(type==SINGLEGRAPHIC) {
			sImgSrc=us_pyra.m_sTmpImgDir.replace('\\', '/')+"/"+m_sessionId+"."+imageobj.name+"."+imageobj.type;
		}
		
		double px=1;
		double py=1;
		int w=0, h=0;
		boolean bOrigsize=false;
		if(imageobj.origwidth!=0 && imageobj.origheight!=0) {
			px=(double)imageobj.width/imageobj.origwidth;
			py=(double)imageobj.height/imageobj.origheight;
			bOrigsize=true;
		}
		else {
			w=imageobj.width;
			h=imageobj.height;
		}
		if(bOrigsize) {
			if(px<py) {
				w=imageobj.width;
				h=(int) Math.floor(px*imageobj.origheight);
			}
			else if(py<px) {
				w=(int) Math.floor(py*imageobj.origwidth);
				h=imageobj.height;
			}
			else {
				w=imageobj.width;
				h=imageobj.height;
			}
		}
			
		if(type==DATABLOCK || type==LAYOUT) {
			if(browser.m_browser.startsWith("IE")) {
				html.append("<DIV STYLE='position:absolute; left: "+imageobj.x+"; top: "+imageobj.y+"; width: "+w+"; height: "+h+"; z-index:2;'>\n");
				html.append("<img src='"+sImgSrc+"'");
				if(w>0) {
					html.append(" width='"+w+"'");
				}
				if(h>0) {
					html.append(" height='"+h+"'");
				}
				html.append(">\n</DIV>\n");
			}
			else if(browser.m_browser.startsWith("N")) {
			
			}
		}
		else if(type==SINGLEGRAPHIC) {
			html.append("result.addGraph('"+imageobj.name+"','"+sImgSrc+"');\n");
		}
		return html.toString();
	}
	
	private String renderError(String errortext, BROWSERTag browser) {
		StringBuffer html=new StringBuffer();
		// escape for use inside a single-quoted JavaScript string
		String safeText=String.valueOf(errortext).replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n").replace("</", "<\\/");
		html.append("<script language='JavaScript'><!--\n");
		html.append("alert('"+safeText+"')\n");
		html.append("//-->\n");
		html.append("</script>\n");
		return html.toString();	
	}
	
	public static String getHTMLFonts(String name, String browser) {
		String HTMLfont;
		if(name.toLowerCase().equals("arial")) {
			HTMLfont="Arial, Helvetica, sans-serif";
		}
		else if(name.toLowerCase().equals("times new roman")) {
			HTMLfont="Times New Roman, Times, serif";
		}
		else if(name.toLowerCase().equals("courier new")) {
			HTMLfont="Courier New, Courier, mono";
		}
		else if(name.toLowerCase().equals("garamond")) {
			HTMLfont="Garamond, Times New Roman, Times, serif";
		}
		else {
				HTMLfont=name+", Arial, Helvetica, sans-serif";
		}
		return HTMLfont;	
	}
	
	private void saveLayout(LayerLayout layout, String sessionId) {
  		File fLayoutFile=new File(us_pyra.m_sTmpLayoutPath+us_pyra.m_fileSep+sessionId+"."+ layout.name);
		try{
  			fLayoutFile.deleteOnExit();
			try(ObjectOutputStream oosLayoutobj=new ObjectOutputStream(new FileOutputStream(fLayoutFile))) {
				oosLayoutobj.writeObject(layout);
				oosLayoutobj.flush();
			}
		}
		catch(SecurityException se) {
			us_pyra.uLog.Log("X", "SecurityException i LDProcessor, saveLayout: "+se.getMessage());
		}
		catch(FileNotFoundException fnf) {
			us_pyra.uLog.Log("X", "FileNotFoundException i LDProcessor, saveLayout: "+fnf.getMessage());
		}
		catch(IOException ioe) {
			us_pyra.uLog.Log("X", "IOException i LDProcessor, saveLayout: "+ioe.getMessage());
		}
	}

  	private LayerLayout getLayout(String layoutName, String sessionId) {
  		try {
  			String sFilename=us_pyra.m_sTmpLayoutPath+us_pyra.m_fileSep+sessionId+"."+layoutName;
  			try(ObjectInputStream oisLayoutobj=new ObjectInputStream(new FileInputStream(sFilename))) {
  				return (LayerLayout) oisLayoutobj.readObject();
  			}
  		}
  		catch(FileNotFoundException fnfE) {
  			us_pyra.uLog.Log("X", "FileNotFoundException i LDProcessor, getLayout: "+fnfE.getMessage());
  		}
  		catch(StreamCorruptedException scE) {
  			us_pyra.uLog.Log("X", "StreamCorruptedException i LDProcessor, getLayout: "+scE.getMessage());
  		}
  		catch(ClassNotFoundException cnfE) {
  			us_pyra.uLog.Log("X", "ClassNotFoundException i LDProcessor, getLayout: "+cnfE.getMessage());
  		}
  		catch(OptionalDataException odE) {
  			us_pyra.uLog.Log("X", "OptionalDataException i LDProcessor, getLayout: "+odE.getMessage());
  		}
  		catch(IOException ioE) {
   			us_pyra.uLog.Log("X", "IOException i LDProcessor, getLayout: "+ioE.getMessage());
  		}
  		return null;
  	}
  	
  	public void writeImgToDisk(byte[] imgbytes, String sessionId, int type, String layoutName, String imgName, String imgType) {
		int ix=0;
  		if(imgName==null || "".equals(imgName)) {
  			imgName="img";
  		}
  		if(imgType==null || "".equals(imgType)) {
  			imgType="jpg";
  		}
  		if(imgName.indexOf("\\")!=-1) {
  			imgName=imgName.substring(imgName.lastIndexOf("\\")+1);
  		}
  		
  		if( (ix=imgName.indexOf("*"))!=-1) {	// drop the first '*' from the name
  			imgName=imgName.substring(0, ix)+imgName.substring(ix+1);
  		}
  		File fImgFile=null;
  		if(type==DATABLOCK || type==LAYOUT) {
			String filename=us_pyra.m_sTmpImgPath+us_pyra.m_fileSep+sessionId+"."+layoutName+"."+imgName+"."+imgType;
			fImgFile=new File(filename);
  			if(fImgFile.exists()) { // already written for this layout
  				return;
  			}
		}
		else if(type==SINGLEGRAPHIC) {
			String filename=us_pyra.m_sTmpImgPath+us_pyra.m_fileSep+sessionId+"."+imgName+"."+imgType;
			fImgFile=new File(filename);			
		}
		try{
  			if(fImgFile!=null && !isInImgDir(fImgFile)) {
  				us_pyra.uLog.Log("X", "Image file outside image directory i LDProcessor, writeImgToDisk: "+fImgFile.getPath());
  				return;
  			}
  			try(BufferedOutputStream bosImg=new BufferedOutputStream(new FileOutputStream(fImgFile),Math.max(imgbytes.length, 1))) {
  				bosImg.write(imgbytes, 0, imgbytes.length);
  				bosImg.flush();
  			}
  		}
  		catch(SecurityException se) {
  			us_pyra.uLog.Log("X", "SecurityException i LDProcessor, writeImgToDisk: "+ se.getMessage());
  		}
  		catch(FileNotFoundException fnfE) {
  			us_pyra.uLog.Log("X", "FileNotFoundException i LDProcessor, writeImgToDisk: "+fnfE.getMessage());
  		}
  		catch(IOException ioE) {
  			us_pyra.uLog.Log("X", "IOException i LDProcessor, writeImgToDisk: "+ ioE.getMessage());
  		}
	}
  	
  	private static boolean isInImgDir(File f) throws IOException {
  		File dir=new File(us_pyra.m_sTmpImgPath+us_pyra.m_fileSep).getCanonicalFile();
  		File parent=f.getCanonicalFile().getParentFile();
  		return dir.equals(parent);
  	}
  	
  	public byte[] toImgBytes(String sCodedImg) {
  		byte[] img=null;
  		int j=0;
  		if(sCodedImg.length()%2==1) {
  			sCodedImg=sCodedImg.substring(0, sCodedImg.length()-1);
  		}
  		try {
  			img=new byte[sCodedImg.length()/2];

  			for(int i=0; i<img.length; i++) {
  				j=i*2;
  				String hex=sCodedImg.substring(j, j+2);
  				img[i]=(Integer.valueOf(hex, 16)).byteValue();
  			}
  			return img;
  		}
  		catch(Exception e) {
  			us_pyra.uLog.Log("X", "Image conversion error. "+ e.getMessage());
  		}
	  	return img;
  	}  	

	
	public synchronized static void cleanupSession(String sessionId, SessionRegister sessreg)
	{
		us_pyra.uLog.Log("S", "Inne i cleanup session, sessid="+sessionId);
		
		String sessid="";
		try {
			File TmpLayoutDir=new File(us_pyra.m_sTmpLayoutPath);
			if(!TmpLayoutDir.exists()) {
				us_pyra.uLog.Log("S", "TmpLayoutDir does not exists");
				return;
			}
			File layouts[]=TmpLayoutDir.listFiles();
			boolean bDel;
			for(int i=0; i<layouts.length; i++) {
				sessid=layouts[i].getName().substring(0, layouts[i].getName().indexOf("."));
				if(sessid.equals(sessionId) || !sessreg.containsSession(sessid)) {
					bDel=layouts[i].delete();
					if(bDel) {
						us_pyra.uLog.Log("S", "deleting layout succeded!"); }
					else {
						us_pyra.uLog.Log("S", "deleting layout failed!"); }
				}			
			}
		}
		catch (SecurityException se) {
			us_pyra.uLog.Log("X", "SecurityException deleting layout: "+se.getMessage());
		}
		catch (Exception e) {
			us_pyra.uLog.Log("X", "Exception deleting layout: "+e.getMessage());
		}					
		try {
			File TmpImgDir=new File(us_pyra.m_sTmpImgPath);
			File images[]=TmpImgDir.listFiles();
			boolean bDel;
			for(int i=0; i<images.length; i++) {
				sessid=images[i].getName().substring(0, images[i].getName().indexOf("."));
				if(sessid.equals(sessionId) || !sessreg.containsSession(sessid)) {
					bDel=images[i].delete();
					if(bDel) {
						us_pyra.uLog.Log("S", "deleting images succeded!"); }
					else {
						us_pyra.uLog.Log("S", "deleting images failed!"); }
				}				
			}
		}
		catch (SecurityException se) {
			us_pyra.uLog.Log("X", "SecurityException deleting image: "+se.getMessage());
		}
		catch (Exception e) {
			us_pyra.uLog.Log("X", "SecurityException deleting image: "+e.getMessage());
		}					
	}

	public String HTMLencode(String in){
		StringBuffer ut=new StringBuffer(in.length()+24);
		char c;
		for(int i=0; i<in.length(); i++){
			c=in.charAt(i);
			if(c=='-'){
				ut.append("&#045;");
			}
			else if(c=='<'){
				ut.append("&lt;");
			}
			else if(c=='>'){
				ut.append("&gt;");
			}
			else if(c=='å'){
				ut.append("&aring;");
			}
			else if(c=='ä'){
				ut.append("&auml;");
			}
			else if(c=='ö'){
				ut.append("&ouml;");
			}
			else if(c=='Å'){
				ut.append("&Aring;");
			}
			else if(c=='Ä'){
				ut.append("&Auml;");
			}
			else if(c=='Ö'){
				ut.append("&Ouml;");
			}
			else{
				ut.append(c);
			}
		}
		return ut.toString();
	}
	
	private String restoreQuotes(String encoded){
		int ix1=0, ix2=0;
		char c='\u0000';
		
		StringBuffer sbuff=new StringBuffer();
		for(int ix=0; ix<encoded.length(); ix++){
			c=encoded.charAt(ix);
			if(c>31 && c<265){
				sbuff.append(c);
			}
		}
		encoded=sbuff.toString(); // cleaned string
		sbuff=new StringBuffer(); // new empty
		
		while(ix2!=-1){
			ix2=encoded.indexOf("&quot;", ix1);
			if(ix2!=-1){
				sbuff.append(encoded.substring(ix1, ix2));
				sbuff.append("\"");
				ix1=ix2+6;
			}
			else{
				sbuff.append(encoded.substring(ix1));
			}
		}
		
		return sbuff.toString();
	}
}
