/*
 * Starts Jetty once for the class with two contexts of the us_pyra servlet on *.htm pages. The
 * root context gets data from a UnikumEngine serving stubs/data; the /down context points at a
 * port where nothing listens. Tests fetch the copied kund.htm over HTTP and check the expanded
 * tags, the layout and graph output with its image files, the cleanup when a session ends, and the
 * answers when the engine is down or a page is missing. The folder, engine, server and root
 * context are static and shared by the tests.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The servlet as web.xml joins it, in Jetty, with the engine stand-in on free ports
public class us_pyraTest
{
	/**
	 * As a class rule, the folder exists before start() runs and is deleted after stop().
	 */
	@ClassRule
	public static TemporaryFolder m_dir = new TemporaryFolder();
	static UnikumEngine m_engine;
	static Server m_server;
	static ServletContextHandler m_context;

	@BeforeClass
	public static void start() throws Exception
	{
		File fPages = new File(m_dir.getRoot(), "WEB-INF/pages");
		fPages.mkdirs();
		// The page is copied from the webapp sources by a relative path, so the tests must run
		// from the project root.
		Files.copy(new File("src/main/webapp/WEB-INF/pages/kund.htm").toPath(), new File(fPages, "kund.htm").toPath());
		m_engine = new UnikumEngine(0, 0, "stubs/data");
		int iDeadPort;
		try (ServerSocket s = new ServerSocket(0)) {
			// The port is closed again before use, leaving nothing to answer on it.
			iDeadPort = s.getLocalPort();
		}
		m_context = context("/", m_engine.m_dispatcher.getLocalPort());
		ContextHandlerCollection contexts = new ContextHandlerCollection();
		contexts.addHandler(m_context);
		contexts.addHandler(context("/down", iDeadPort));
		// Port 0 lets Jetty pick a free port, which open() reads back from the first connector.
		m_server = new Server(0);
		m_server.setHandler(contexts);
		m_server.start();
	}

	static ServletContextHandler context(String sPath, int iPort)
	{
		// SESSIONS gives a first request a session cookie, which the layout and cleanup tests
		// depend on.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath(sPath);
		context.setResourceBase(m_dir.getRoot().getPath());
		ServletHolder holder = context.addServlet(us_pyra.class, "*.htm");
		String[] settings = { "host", "localhost", "port", "" + iPort, "engine", "1", "trycount", "2",
			"trywait", "10", "sockettimeout", "5000", "logdir", m_dir.getRoot().getPath(), "loglevel", "0",
			"logtypes", "", "pagedir", "/WEB-INF/pages", "imgdir", "tmpimg", "layoutdir", m_dir.getRoot() + "/layouts" };
		// settings holds name, value pairs, so its length must stay even.
		for (int i = 0; i < settings.length; i += 2)
			holder.setInitParameter(settings[i], settings[i + 1]);
		// A us_pyra instance is also registered as an event listener; the ended-session test
		// expects the session's files gone after invalidate.
		context.addEventListener(new us_pyra());
		return context;
	}

	@AfterClass
	public static void stop() throws Exception
	{
		m_server.stop();
		m_engine.close();
	}

	static HttpURLConnection open(String sPath, String sCookie) throws Exception
	{
		int iPort = ((ServerConnector) m_server.getConnectors()[0]).getLocalPort();
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + iPort + sPath).openConnection();
		if (sCookie != null)
			con.setRequestProperty("Cookie", sCookie);
		return con;
	}

	static String body(HttpURLConnection con) throws Exception
	{
		assertEquals(200, con.getResponseCode());
		return new String(us_pyra.readAll(con.getInputStream()), "UTF-8");
	}

	static String cookie(HttpURLConnection con)
	{
		String sCookie = con.getHeaderField("Set-Cookie");
		// Keeps the name=value part before the first ';'. getHeaderField gives null when the
		// response set no cookie, so this fails on a request that already had a session.
		return sCookie.substring(0, sCookie.indexOf(';'));
	}

	// How many files of a folder belong to the cookie's session
	static int files(String sFolder, String sCookie)
	{
		// The id is the text between '=' and the first '.'. For example, JSESSIONID=abc.node0
		// gives abc, and the session's files start with "abc.".
		String sId = sCookie.substring(sCookie.indexOf('=') + 1, sCookie.indexOf('.'));
		return new File(m_dir.getRoot(), sFolder).list((dir, sName) -> sName.startsWith(sId + ".")).length;
	}

	@Test
	public void pageShowsTheEngineDataWithItsTagsExpanded() throws Exception
	{
		// %24 encodes $, so the request carries $1001=1002.
		String sPage = body(open("/kund.htm?%241001=1002", null));

		assertTrue(sPage.contains("<P>Vald kund: 1002</P>"));
		assertFalse(sPage.contains("Ingen kund vald"));
		assertTrue(sPage.contains("<TD class=forst>1001</TD>"));
		assertTrue(sPage.contains("<TD class=stor>1002</TD>"));
		assertTrue(sPage.contains("<TD>1003</TD>"));
		assertTrue(sPage.contains("<TD>Cilla Lind & Co</TD>"));
		assertTrue(sPage.contains("<INPUT type=text name=$2003(2) value=\"Uppsala\">"));
		assertTrue(sPage.contains("<IMG src=\"images/system/o_checku.gif\" alt=\"Bo Ek\">"));
	}

	@Test
	public void layoutSectionsShowTheLayoutFilledThenEmptyAndWriteTheirImages() throws Exception
	{
		HttpURLConnection con = open("/kund.htm?%241001=1002", null);
		String sPage = body(con);
		assertTrue(sPage.contains(".class_1 { font-family: Arial, Helvetica, sans-serif; font-size: 14px; font-weight: bold; }"));
		assertTrue(sPage.contains("z-index: 6;'>\nKundkort</DIV>"));
		assertTrue(sPage.contains("z-index: 6; background-color: #ffffcc;'>\nBo Ek</DIV>"));
		// The logo image name ends in .kund.logo<n>.gif and must exist as a file under tmpimg.
		Matcher m = Pattern.compile("src='tmpimg/([^']*\\.kund\\.logo[0-9]+\\.gif)'").matcher(sPage);
		assertTrue(m.find());
		assertTrue(new File(m_dir.getRoot(), "tmpimg/" + m.group(1)).isFile());
		m = Pattern.compile("result\\.addGraph\\('graf[0-9]+','tmpimg/([^']*)'\\);").matcher(sPage);
		assertTrue(m.find());
		assertEquals(43, new File(m_dir.getRoot(), "tmpimg/" + m.group(1)).length());

		// a customer the engine lacks: the layout saved for this session, its data boxes empty
		sPage = body(open("/kund.htm?%241001=9999", cookie(con)));
		assertTrue(sPage.contains("Kundkort</DIV>"));
		assertTrue(sPage.contains("background-color: #ffffcc;'>\n</DIV>"));
		assertFalse(sPage.contains("Bo Ek</DIV>"));
	}

	@Test
	public void endedSessionLosesItsLayoutsAndImages() throws Exception
	{
		HttpURLConnection con = open("/kund.htm?%241001=1001", null);
		body(con);
		String sCookie = cookie(con);
		assertEquals(1, files("layouts", sCookie));
		// One page leaves one layout file and two images, the logo and the graph, named after the
		// session id.
		assertEquals(2, files("tmpimg", sCookie));

		String sId = sCookie.substring(sCookie.indexOf('=') + 1, sCookie.indexOf('.'));
		// Invalidating through the session handler ends the session without any request.
		m_context.getSessionHandler().getSession(sId).invalidate();
		assertEquals(0, files("layouts", sCookie));
		assertEquals(0, files("tmpimg", sCookie));
	}

	@Test
	public void pageAnswersWhenTheEngineIsDownAndAMissingPageIsNotFound() throws Exception
	{
		// The /down context reaches no engine, yet the page must still come back with status 200
		// and its customer left empty.
		String sPage = body(open("/down/kund.htm?%241001=1002", null));
		assertTrue(sPage.contains("<P>Vald kund: </P>"));
		assertFalse(sPage.contains("<TD"));
		assertFalse(sPage.contains("Kundkort"));

		// A page missing from pagedir is expected to give 404.
		assertEquals(404, open("/saknas.htm", null).getResponseCode());
	}
}
