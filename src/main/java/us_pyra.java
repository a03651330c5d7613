import java.io.File;

public class us_pyra
{
	// Logs to stderr until the settings are read
	public static UniLog uLog = new UniLog(System.getProperty("java.io.tmpdir"), "us_pyra", 2, "");
	public static String m_fileSep = File.separator;
	public static String m_sTmpImgDir = "tmpimg";		// URL folder of the images
	public static String m_sTmpImgPath = System.getProperty("java.io.tmpdir");	// that folder on disk
	public static String m_sTmpLayoutPath = System.getProperty("java.io.tmpdir");	// saved layouts
}
