// Stands in for the Unikum engine, a server that can't be had here. The dispatcher port answers
// the engine's port; the engine port answers each query packet with a reply packet computed from
// the tables (DATADIR/<database>.txt) and XML layouts (DATADIR/<xmlname>.xml) of a data folder.
// Run: java stubs/UnikumEngine.java DISPATCHPORT ENGINEPORT DATADIR
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

public class UnikumEngine
{
	static final char SEP = 0x01;

	protected File m_dataDir;
	protected ServerSocket m_dispatcher;
	protected ServerSocket m_engine;

	public static void main(String[] args) throws IOException
	{
		new UnikumEngine(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2]);
	}

	// Port 0 takes a free port
	public UnikumEngine(int iDispatchPort, int iEnginePort, String sDataDir) throws IOException
	{
		m_dataDir = new File(sDataDir);
		m_dispatcher = new ServerSocket(iDispatchPort, 50, InetAddress.getLoopbackAddress());
		m_engine = new ServerSocket(iEnginePort, 50, InetAddress.getLoopbackAddress());
		serve(m_dispatcher, true);
		serve(m_engine, false);
	}

	public void close() throws IOException
	{
		m_dispatcher.close();
		m_engine.close();
	}

	protected void serve(final ServerSocket server, final boolean bDispatcher)
	{
		new Thread() {
			public void run() {
				while (!server.isClosed()) {
					try (Socket socket = server.accept()) {
						String sOut = bDispatcher ? String.valueOf(m_engine.getLocalPort())
							: answer(new String(readAll(socket.getInputStream()), "ISO-8859-1"));
						socket.getOutputStream().write(sOut.getBytes("ISO-8859-1"));
					}
					catch (IOException e) {
						if (!server.isClosed())
							System.err.println("UnikumEngine: " + e.getMessage());
					}
				}
			}
		}.start();
	}

	// The reply to a query: its main-level fields, then each section it asks for
	protected String answer(String sQuery) throws IOException
	{
		StringBuffer sOut = new StringBuffer("2");
		Hashtable<String, String> sect = null;
		String[] fields = sQuery.split("\r");
		for (int i = 1; i < fields.length; i++) {
			int iEq = fields[i].indexOf('=');
			String sName = fields[i].substring(0, iEq);
			if (sName.equals("wts.SECTION"))
				sect = new Hashtable<String, String>();
			else if (sName.equals("wts.SECTIONEND")) {
				section(sOut, fields[i].substring(iEq + 1), sect);
				sect = null;
			}
			else if (sect != null)
				sect.put(sName, fields[i].substring(iEq + 1));
			else
				sOut.append(SEP).append(fields[i]);
		}
		return sOut.toString();
	}

	protected void section(StringBuffer sOut, String sName, Hashtable<String, String> sect) throws IOException
	{
		sOut.append(SEP).append("wts.SECTION=").append(sName);
		Vector<String[]> vRows = rows(sect);
		String sXmlName = sect.get("wts.XMLNAME");
		File fXml = new File(m_dataDir, sXmlName + ".xml");
		if (!sXmlName.equals("") && fXml.isFile()) {
			// XML travels with no line breaks and its quotes as &quot;
			String sXml = read(fXml).replaceAll("\\s*[\r\n]+\\s*", "").replace("\"", "&quot;");
			if (sXml.startsWith("<SINGLEGRAPHIC"))
				sOut.append(SEP).append("wts.XMLDATA=").append(sXml);
			else {
				sOut.append(SEP).append("wts.XMLLAYOUT=").append(sXml);
				sOut.append(SEP).append("wts.XMLDATA=");
				if (vRows.size() > 1) {
					sOut.append("<DATABLOCK layout=&quot;").append(sXmlName).append("&quot;>");
					for (int c = 0; c < vRows.elementAt(0).length; c++)
						sOut.append("<DATA id=&quot;").append(vRows.elementAt(0)[c]).append("&quot;>")
							.append(vRows.elementAt(1)[c].replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"))
							.append("</DATA>");
					sOut.append("</DATABLOCK>");
				}
			}
		}
		for (int n = 1; n < vRows.size(); n++) {
			sOut.append(SEP).append("wts.RECORD=").append(n);
			for (int c = 0; c < vRows.elementAt(0).length; c++)
				sOut.append(SEP).append(vRows.elementAt(0)[c]).append('=').append(vRows.elementAt(n)[c]);
		}
		sOut.append(SEP).append("wts.SECTIONEND=").append(sName);
	}

	// The column names, then the rows of the section's table that its INDEX, KEY and COUNT select
	protected Vector<String[]> rows(Hashtable<String, String> sect) throws IOException
	{
		Vector<String[]> vRows = new Vector<String[]>();
		File fTable = new File(m_dataDir, sect.get("wts.DATABASE") + ".txt");
		if (sect.get("wts.DATABASE").equals("") || !fTable.isFile())
			return vRows;
		String[] lines = read(fTable).split("\r?\n");
		String[] columns = lines[0].split("\t");
		vRows.addElement(columns);
		String sKey = sect.get("wts.KEY");
		boolean bSelect = !sect.get("wts.INDEX").equals("") && !sKey.equals("");
		int iIndex = Arrays.asList(columns).indexOf(sect.get("wts.INDEX"));
		int iMax = Integer.parseInt(sect.get("wts.COUNT"));
		for (int i = 1; i < lines.length && (iMax <= 0 || vRows.size() <= iMax); i++) {
			String[] row = lines[i].split("\t", -1);
			if (!bSelect || (iIndex >= 0 && row[iIndex].equalsIgnoreCase(sKey)))
				vRows.addElement(row);
		}
		return vRows;
	}

	protected static String read(File f) throws IOException
	{
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	protected static byte[] readAll(InputStream is) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int iLen; (iLen = is.read(buf)) != -1; )
			bos.write(buf, 0, iLen);
		return bos.toByteArray();
	}
}
