/*
 * Serves each template page. It reads the page from the page folder and sends the engine one query
 * holding every request parameter plus the settings of each SECTION tag. It then expands the
 * page's IF, SECTION, INPUT and IMG tags and its $fields against the engine's reply. doGet drives
 * this flow: askEngine opens a socket per request, writes the packet, half-closes it and reads the
 * whole answer; expand walks the tags and calls section, which calls expand again for each record.
 * The static folders set in init are read by LDProcessor, and the static register lets
 * sessionDestroyed sweep session files.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

// Serves the template pages, filled with data from the Unikum engine.
public class us_pyra extends HttpServlet implements HttpSessionListener
{
	// Logs to stderr until the settings are read
	public static UniLog uLog = new UniLog(System.getProperty("java.io.tmpdir"), "us_pyra", 2, "");
	public static String m_fileSep = File.separator;
	public static String m_sTmpImgDir = "tmpimg";		// URL folder of the images
	public static String m_sTmpImgPath = System.getProperty("java.io.tmpdir");	// that folder on disk
	public static String m_sTmpLayoutPath = System.getProperty("java.io.tmpdir");	// saved layouts
	/**
	 * Static so every servlet instance and the session listener callbacks share one register;
	 * LDProcessor.cleanupSession reads it.
	 */
	protected static SessionRegister m_sessions = new SessionRegister();

	protected String m_sHost;
	protected int m_iPort;
	protected int m_iEngine;	// 1 = ask the dispatcher at m_iPort for the engine's port
	protected int m_iTryCount;
	protected int m_iTryWait;
	protected int m_iSocketTimeout;
	protected String m_sPageDir;

	/**
	 * Every setting comes from an init parameter; a missing or non-numeric numeric one makes
	 * Integer.parseInt throw, so init fails.
	 */
	public void init() throws ServletException
	{
		m_sHost = getInitParameter("host");
		m_iPort = getIntParameter("port");
		m_iEngine = getIntParameter("engine");
		m_iTryCount = getIntParameter("trycount");
		m_iTryWait = getIntParameter("trywait");
		m_iSocketTimeout = getIntParameter("sockettimeout");
		m_sPageDir = getInitParameter("pagedir");
		uLog = new UniLog(getInitParameter("logdir"), "us_pyra", getIntParameter("loglevel"), getInitParameter("logtypes"));
		m_sTmpImgDir = getInitParameter("imgdir");
		// The image folder lies inside the web app, so a file written there is served as
		// imgdir/name, as in the tmpimg/ links the tests expect.
		m_sTmpImgPath = getServletContext().getRealPath("/" + m_sTmpImgDir);
		m_sTmpLayoutPath = getInitParameter("layoutdir");
		// Both folders are created up front; mkdirs leaves existing folders alone.
		new File(m_sTmpImgPath).mkdirs();
		new File(m_sTmpLayoutPath).mkdirs();
	}

	protected int getIntParameter(String sName)
	{
		return Integer.parseInt(getInitParameter(sName));
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		doGet(request, response);
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// The servlet path picks the template inside m_sPageDir, e.g. pagedir /pages and path
		// /a.htm give /pages/a.htm.
		InputStream isPage = getServletContext().getResourceAsStream(m_sPageDir + request.getServletPath());
		if (isPage == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String sPage = new String(readAll(isPage), "UTF-8");
		HttpSession session = request.getSession(true);

		// One query per page: the session id, each request parameter, then one wts.SECTION to
		// wts.SECTIONEND group per SECTION tag, so askEngine is called once for all sections.
		UnikumData query = new UnikumData();
		query.setInit(0);
		query.addPar("wts.SESSION", session.getId());
		Enumeration eNames = request.getParameterNames();
		while (eNames.hasMoreElements()) {
			String sName = (String) eNames.nextElement();
			query.addPar(sName, request.getParameter(sName));
		}
		// Scans the raw page, hidden IF branches included, so the engine is also asked for
		// sections that expand may later skip.
		for (int ix = findTag(sPage, "<SECTION", 0); ix >= 0; ix = findTag(sPage, "<SECTION", ix + 1)) {
			SECTIONTag sect = new SECTIONTag(sPage.substring(ix), query, session);
			query.addPar("wts.SECTION", sect.getName());
			// notNull sends an empty value where the tag has no such attribute.
			query.addPar("wts.COMMAND", notNull(sect.getCommand()));
			query.addPar("wts.DATABASE", notNull(sect.getDatabase()));
			query.addPar("wts.INDEX", notNull(sect.getIndex()));
			query.addPar("wts.KEY", notNull(sect.getKey()));
			query.addPar("wts.COUNT", String.valueOf(sect.count()));
			query.addPar("wts.XMLNAME", notNull(sect.getXMLName()));
			query.addPar("wts.SECTIONEND", sect.getName());
		}

		String sAnswer = askEngine(query);
		UnikumReply reply = new UnikumReply(session.getId(), sAnswer, request.isSecure());
		// When askEngine gives null, the reply is marked as an error packet so parsing and
		// expansion still run.
		if (sAnswer == null)
			reply.setPacketERROR();
		reply.parsePacket();

		response.setContentType("text/html; charset=UTF-8");
		// Expansion starts at the main level: no section, record 0, count 0.
		response.getWriter().print(expand(sPage, query, reply, null, 0, 0, request));
	}

	// Sends the query to the engine and gives its answer, or null when it can't be reached
	protected String askEngine(UnikumData query)
	{
		UniAttach attach = new UniAttach(m_iPort, m_sHost, m_iEngine, m_iTryCount, m_iTryWait, m_iSocketTimeout);
		if (!attach.attachToHost())
			return null;
		try {
			// The packet goes out as ISO-8859-1 and the answer is read back the same way, one byte
			// per char.
			attach.m_OutStream.write(query.buildPacket(query.QUERY).getBytes("ISO-8859-1"));
			// Half-closing the output marks the end of the query; readAll stops only when the
			// engine closes its side.
			attach.m_Socket.shutdownOutput();
			return new String(readAll(attach.m_InStream), "ISO-8859-1");
		}
		catch (IOException e) {
			uLog.Log("X", "askEngine: " + e.getMessage());
			return null;
		}
		finally {
			// Runs after both an answer and an I/O error, so the connection is released in either
			// case.
			attach.disconnectHost();
		}
	}

	// Expands a page, or a section's body for record iRecord of sect
	protected String expand(String sText, UnikumData query, UnikumReply reply, SECTIONTag sect, int iRecord, int iCount, HttpServletRequest request) throws IOException
	{
		StringBuffer sOut = new StringBuffer(sText.length());
		// A stack of open IF tags; text and tags are emitted only while every level shows its
		// branch.
		Vector vIf = new Vector();	// the open IF tags
		HttpSession session = request.getSession();
		int ix = 0;
		while (ix < sText.length()) {
			boolean bShow = shown(vIf, vIf.size());
			// Text up to the next '<' is filled when shown; with no '>' after it, the rest of the
			// text is flushed as text and the loop ends.
			int iLt = sText.indexOf('<', ix);
			int iGt = (iLt < 0) ? -1 : sText.indexOf('>', iLt);
			if (bShow)
				sOut.append(fillFields(sText.substring(ix, (iGt < 0) ? sText.length() : iLt), reply, sect, iRecord));
			if (iGt < 0)
				break;
			String sTag = sText.substring(iLt, iGt + 1);
			ix = iGt + 1;

			if (isTag(sTag, 0, "<IF")) {
				// Inside a hidden branch the IF is pushed unevaluated so its </IF> still pops the
				// right level; in a section body it is evaluated on the current record, at the
				// main level on the query.
				if (!bShow)
					vIf.addElement(new IFTag(sTag));
				else if (sect != null)
					vIf.addElement(new IFTag(sTag, reply, iRecord, iCount, bShow, session));
				else
					vIf.addElement(new IFTag(sTag, query, bShow, session));
			}
			else if (isTag(sTag, 0, "<ELIF") || isTag(sTag, 0, "<ELSE")) {
				// ELIF and ELSE act only when every outer level shows, so a branch inside a hidden
				// block never switches on; with no open IF they are ignored.
				if (vIf.size() > 0 && shown(vIf, vIf.size() - 1)) {
					IFTag ifTag = (IFTag) vIf.lastElement();
					if (isTag(sTag, 0, "<ELSE"))
						ifTag.ELSETag();
					else if (sect != null)
						ifTag.ELIFTag(sTag, reply, iRecord, iCount, session);
					else
						ifTag.ELIFTag(sTag, query, session);
				}
			}
			else if (isTag(sTag, 0, "</IF")) {
				// An unmatched </IF> is ignored instead of popping an empty stack.
				if (vIf.size() > 0)
					vIf.removeElementAt(vIf.size() - 1);
			}
			else if (!bShow) {
				// hidden
			}
			else if (isTag(sTag, 0, "<SECTION")) {
				// The first </SECTION after the tag ends the body; with none, the body runs to the
				// end of the text.
				int iEnd = findTag(sText, "</SECTION", ix);
				if (iEnd < 0)
					iEnd = sText.length();
				sOut.append(section(new SECTIONTag(sTag, query, session), sText.substring(ix, iEnd), query, reply, request));
				// Skips the close tag as exactly </SECTION>; past the end of the text the loop
				// condition stops.
				ix = iEnd + "</SECTION>".length();
			}
			else if (isTag(sTag, 0, "<INPUT")) {
				// The record number goes into the input's name, e.g. NAME="$1" in record 3 becomes
				// $1(3).
				INPUTTag input = new INPUTTag(sTag, iRecord);
				if (input.isValueDatafield())
					input.setvalue(fieldValue(reply, sect, iRecord, input.subParameter(input.value())));
				if (input.isSrcDatafield())
					input.setSrcDataValue(fieldValue(reply, sect, iRecord, input.srcDataField()));
				sOut.append(input.toString());
			}
			else if (isTag(sTag, 0, "<IMG")) {
				IMGTag img = new IMGTag(sTag);
				if (img.isSrcDatafield())
					img.setSrcDataValue(fieldValue(reply, sect, iRecord, img.srcDataField()));
				if (img.isAltDatafield())
					img.setAltDataValue(fieldValue(reply, sect, iRecord, img.altDataField()));
				if (img.isTitleDatafield())
					img.setTitleDataValue(fieldValue(reply, sect, iRecord, img.titleDataField()));
				sOut.append(img.toString());
			}
			else
				sOut.append(fillFields(sTag, reply, sect, iRecord));
		}
		return sOut.toString();
	}

	// A section: its body once per record, or for an XML section the engine's layout
	protected String section(SECTIONTag sect, String sBody, UnikumData query, UnikumReply reply, HttpServletRequest request) throws IOException
	{
		String sName = sect.getName();
		if (sect.isXMLSection()) {
			// An XML section ignores its body; a section the reply lacks renders nothing.
			if (reply.m_dp.getSection(sName) == null)
				return "";
			String sXml = reply.findRecordInSection(sName, "wts.XMLDATA", 0);
			LDProcessor ldp = new LDProcessor(request.getSession().getId(), request.isSecure());
			BROWSERTag browser = new BROWSERTag(request.getHeader("User-Agent"));
			// The wts.XMLDATA of record 0 chooses the output: empty gives the saved layout with no
			// data, a SINGLEGRAPHIC packet gives the graphic, anything else the layout filled with
			// data.
			if (sXml.equals(""))
				return ldp.emptyLayout(sect.getXMLName(), browser);
			if (sXml.startsWith("<SINGLEGRAPHIC"))
				return ldp.doXmlGraphic(sXml);
			return ldp.filledLayout(sXml, browser);
		}

		// Makes this the current section for getSectionRecordCount and findinRecord.
		reply.find_SectionInit(sName);
		int iCount = reply.getSectionRecordCount();
		// count caps the records only when positive and smaller, e.g. count 5 with 12 records
		// shows 5, count 0 shows all 12.
		if (sect.count() > 0 && sect.count() < iCount)
			iCount = sect.count();
		sect.setreadrecords(iCount);
		StringBuffer sOut = new StringBuffer();
		// Records are numbered from 1; record 0 holds the section's own pairs.
		for (int iRecord = 1; iRecord <= iCount; iRecord++)
			sOut.append(expand(sBody, query, reply, sect, iRecord, iCount, request));
		return sOut.toString();
	}

	// Replaces each $field with its value
	protected String fillFields(String sText, UnikumReply reply, SECTIONTag sect, int iRecord)
	{
		StringBuffer sOut = new StringBuffer(sText.length());
		for (int ix = 0; ix < sText.length(); ix++) {
			int iEnd = ix + 1;
			// A $ followed by letters or digits is a field name, e.g. "Sum $12!" gives "Sum ", the
			// value of $12 and "!"; a $ with no name character after it is copied as is.
			while (sText.charAt(ix) == '$' && iEnd < sText.length() && UniDnr.CharOK(sText.charAt(iEnd)))
				iEnd++;
			if (iEnd > ix + 1) {
				sOut.append(fieldValue(reply, sect, iRecord, sText.substring(ix, iEnd)));
				// Moves ix to the last name character; the for loop's ix++ steps past it.
				ix = iEnd - 1;
			}
			else
				sOut.append(sText.charAt(ix));
		}
		return sOut.toString();
	}

	// A field's value: from the record inside a section, else from the main level
	protected String fieldValue(UnikumReply reply, SECTIONTag sect, int iRecord, String sName)
	{
		return (sect != null) ? reply.findinRecord(sName, iRecord) : reply.find(sName);
	}

	// Whether the first iDepth IF levels all show their part
	protected static boolean shown(Vector vIf, int iDepth)
	{
		// With iDepth 0 the loop is empty, so the main level counts as shown.
		for (int i = 0; i < iDepth; i++)
			if (!((IFTag) vIf.elementAt(i)).UseSection())
				return false;
		return true;
	}

	// Whether the tag sName (such as "<IF") starts at ix, case ignored
	protected static boolean isTag(String sText, int ix, String sName)
	{
		int iEnd = ix + sName.length();
		// The name must be followed by whitespace or '>', so "<IFRAME src=x>" is not taken for
		// "<IF"; a name ending the text fails because iEnd must lie inside it.
		return sText.regionMatches(true, ix, sName, 0, sName.length()) && iEnd < sText.length()
			&& (Character.isWhitespace(sText.charAt(iEnd)) || sText.charAt(iEnd) == '>');
	}

	// Position of the tag sName from ix on, or -1
	protected static int findTag(String sText, String sName, int ix)
	{
		// Steps from one '<' to the next until one starts the tag; -1 when none does.
		for (ix = sText.indexOf('<', ix); ix >= 0 && !isTag(sText, ix, sName); ix = sText.indexOf('<', ix + 1));
		return ix;
	}

	protected static String notNull(String s)
	{
		return (s == null) ? "" : s;
	}

	protected static byte[] readAll(InputStream is) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Reads until end of stream and closes it, so callers get everything and need not close
		// the stream.
		for (int iLen; (iLen = is.read(buf)) != -1; )
			bos.write(buf, 0, iLen);
		is.close();
		return bos.toByteArray();
	}

	public void sessionCreated(HttpSessionEvent se)
	{
		m_sessions.add(se.getSession().getId());
	}

	// Deletes the session's saved layouts and images
	public void sessionDestroyed(HttpSessionEvent se)
	{
		String sId = se.getSession().getId();
		// cleanupSession also deletes the files of any session missing from the register, as
		// LDProcessorTest shows.
		m_sessions.remove(sId);
		LDProcessor.cleanupSession(sId, m_sessions);
	}
}
